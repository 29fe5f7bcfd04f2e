/*
 * Stacks three card views and turns horizontal drags, flings and button taps into animated left,
 * right or upward (skip) exits over a profile list from a DataSource, with TraitStore quiz cards
 * and an out-of-swipes card slotted into the stack. onTouchEvent drives a small state machine in
 * swipeState: a move past 20 px picks either vertical scrolling of the top card or a drag.
 * updateDrag moves the top card and reshapes the two behind it, and endDrag then either commits
 * through swipeLeft/swipeRight or springs back through animateCardsBack. Each committed swipe
 * records the swiped profile for undoSwipe, advances the data source, counts the swipe on the
 * user's tracker and notifies the SwipeListener. It then calls bindCards, which rebuilds all three
 * cards from the data source and quiz state. bindCards and every swipe read dataSource directly,
 * so a data source has to be applied before they run.
 */
package com.obrora.swipeview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.managers.SubscriptionState;
import com.managers.TraitStore;
import com.quiz.views.QuizEndView;
import com.quiz.views.QuizQuestionView;
import com.quiz.views.QuizStartView;
import com.localhookupdating.android.R;
import com.zentera.AppUserManager;
import com.zentera.Profile;
import com.zentera.SwipeType;

import java.util.List;

/**
 * Intercepts every touch from its children and forwards only selected events to the top card
 * itself, so the cards never handle raw input on their own.
 */
public class SwipeView extends FrameLayout {

    /**
     * bindCards shows getProfiles().get(0) on the top card and get(1) and get(2) behind it, and a
     * finished swipe reads get(0) as the swiped profile before calling advance.
     */
    public static interface DataSource {
        /**
         * Called once per finished swipe of a profile card, after lastSwiped has been read, and
         * never for restoreProfile swipes or quiz cards.
         */
        void advance();

        List<Profile> getProfiles();

        /**
         * Called only by undoSwipe, with lastSwiped, just before the stack is rebound.
         */
        void removeProfile(Profile profile);

        /**
         * When true and no quiz is active, bindCards puts the out-of-swipes card on top instead of
         * a profile; onFling also declines to commit a swipe while it is true.
         */
        boolean isLimitReached();

        /**
         * bindCards compares this with 1 and 2 to place the out-of-swipes card second or third
         * while the subscription reset time is still in the future.
         */
        int getRemainingSwipes();
    }

    /**
     * Positions and hides the like and skip indicators; SwipeView calls updateIndicators on every
     * drag frame and every animation tick with the top card's horizontal offset.
     */
    public static interface IndicatorAnimator {

        void updateIndicators(View likeIndicator, View skipIndicator, float dragDistanceX, int indicatorWidth);

        void hideSkipIndicator(View indicator);
        void hideLikeIndicator(View indicator);
    }

    /**
     * Fired on every return path of bindCards, including the early exits for an empty or limited
     * stack.
     */
    public static interface OnCardsLoadListener {
        void onCardsLoaded();
    }

    /**
     * onSwipeRight and onSwipeLeft fire after the exit animation ends and the bookkeeping is done,
     * just before the rebind. onNoMoreProfiles fires only from a non-silent bind that finds no
     * profiles while no quiz is active and the limit is not reached.
     */
    public static interface SwipeListener {
        void onSwipeRight();
        void onSwipeLeft();
        void onNoMoreProfiles();
    }

    /** Private field definitions **/
    private float halfScreenWidth;
    /**
     * Top card, the only one that is dragged and receives forwarded touch events; secondCard and
     * thirdCard rest behind it, shrunk and shifted down by one and two steps.
     */
    private ProfileCardView firstCard;
    private ProfileCardView secondCard;
    private ProfileCardView thirdCard;

    /**
     * Taken from likeIndicator's width after its next layout pass in setLikeIndicator; it stays 0
     * until then.
     */
    private int indicatorWidth;

    private View likeIndicator;
    private View skipIndicator;
    private int cardWidth;

    /**
     * Layout passed to whichever card setupOutOfSwipes is called on.
     */
    private View outOfSwipesView;

    /** Rotation will be in degrees **/
    private float maxRotation = 22;
    /**
     * Shrink per depth: the second card rests at 1 - 0.075 = 0.925 scale and the third at 0.85.
     */
    private float scaleStep = .075f;
    /**
     * Screen height minus two immersive action bar heights, set in setupViews; resting vertical
     * offsets are multiples of it.
     */
    private int availableHeight;
    /**
     * Vertical offset per depth as a fraction of availableHeight; with availableHeight 2000 the
     * second card rests 100 px down and the third 200 px.
     */
    private float translationStep = .05f;

    /**
     * Once it is 2, touches and new swipes are ignored, and it returns to 0 only through
     * animateCardsBack's end listener or through bindCards.
     */
    private int swipeState = 0;  // 0 = none, 1 = dragging, 2 = animating, 3 = scrolling the card vertically

    /**
     * Origin of the current gesture, taken from ACTION_DOWN; drag offsets and the 20 px slop tests
     * are measured from it.
     */
    private float touchDownX;
    private float touchDownY;

    private GestureDetectorCompat gestureDetector;

    private DataSource dataSource;
    private AttachIndicatorDelegate attachIndicatorDelegate;
    private IndicatorAnimator indicatorAnimator;
    private SwipeListener swipeListener;
    private OnCardsLoadListener onCardsLoadListener;
    /**
     * Time the last swipe or skip animation finished; onTouchEvent swallows all events for 250 ms
     * after it.
     */
    private long lastSwipeTime;

    /**
     * Direction of the last committed swipe, or null after a restoreProfile swipe; undoSwipe acts
     * only when both this and lastSwiped are set.
     */
    SwipeType lastSwipeType;
    /**
     * Profile that was at index 0 when the last swipe of a profile card finished; a quiz-card
     * swipe and undoSwipe set it to null.
     */
    Profile lastSwiped;

    /**
     * Animation functions
     */

    private IndicatorAnimator defaultIndicatorAnimator = new IndicatorAnimator() {

        @Override
        public void updateIndicators(View likeIndicator, View skipIndicator, float dragDistanceX, int indicatorWidth) {
            // Slides the like indicator in from the left: its translation is dragDistanceX -
            // indicatorWidth, clamped to [-indicatorWidth, 0]. With a width of 200, a drag of 50
            // gives -150, a drag of 300 gives 0 (fully in) and a drag of -50 gives -200 (fully
            // out).
            if (likeIndicator != null) {
                // Reads the indicatorWidth field, measured in setLikeIndicator, rather than the
                // parameter of the same name.
                float likeTranslateX = dragDistanceX - SwipeView.this.indicatorWidth;
                if (likeTranslateX > 0) {
                    likeTranslateX = 0;
                }

                if (likeTranslateX < -(SwipeView.this.indicatorWidth)) {
                    likeTranslateX = -(SwipeView.this.indicatorWidth);
                }

                likeIndicator.setTranslationX(likeTranslateX);
            }
            if (skipIndicator != null) {
                // Mirror image for skip: indicatorWidth + dragDistanceX, clamped to [0,
                // indicatorWidth], so with a width of 200 a drag of -50 gives 150 and a drag of
                // -300 gives 0.
                float skipTranslateX = SwipeView.this.indicatorWidth + dragDistanceX;
                if (skipTranslateX < 0) {
                    skipTranslateX = 0;
                }

                if (skipTranslateX > SwipeView.this.indicatorWidth) {
                    skipTranslateX = SwipeView.this.indicatorWidth;
                }
                skipIndicator.setTranslationX(skipTranslateX);
            }
        }

        @Override
        public void hideSkipIndicator(View indicator) {
            // Only visibility changes, and nothing in this class sets either indicator back to
            // VISIBLE; updateIndicators only moves them.
            indicator.setVisibility(View.GONE);
        }

        @Override
        public void hideLikeIndicator(View indicator) {
            indicator.setVisibility(View.GONE);
        }
    };

    /**
     * Constructors
     */

    public SwipeView(Context context, AttributeSet attrs) {
        // Only the two-argument inflation constructor exists, and it builds the card stack, the
        // gesture detector and the screen-derived sizes at once.
        super(context, attrs);
        setupViews();
    }

    /**
     * API Methods
     */
    public void applyDataSource(DataSource dataSource, final int restoredPosition) {
        // Stores the source now but binds after the next layout pass via post, once firstCard has
        // a width. restoredPosition chooses the starting picture on the top card when the profile
        // has enough images.
        this.dataSource = dataSource;
        firstCard.post(new Runnable() {
            @Override
            public void run() {
                cardWidth = firstCard.getWidth();
                bindCards(true, restoredPosition);
            }
        });
    }

    public List<Profile> getDataSet() {
        // Throws NullPointerException if no data source has been applied yet.
        return dataSource.getProfiles();
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    public ProfileCardView getFirstCard() {
        return firstCard;
    }

    public int getIndicatorWidth() {
        return indicatorWidth;
    }

    public SwipeType getLastSwipeType() {
        return lastSwipeType;
    }

    public Profile getLastSwiped() {
        return lastSwiped;
    }

    public OnCardsLoadListener getOnCardsLoadListener() {
        return onCardsLoadListener;
    }

    public View getOutOfSwipesLayout() {
        return outOfSwipesView;
    }

    public int getPictureIndex() {
        // Asks the top card's gallery layout manager for the first visible item; RecyclerView
        // reports NO_POSITION (-1) when nothing is laid out, which is clamped to 0 below.
        int index = ((LinearLayoutManager)firstCard.getPicturesGallery().getPicturesView().getLayoutManager()).findFirstVisibleItemPosition();

        if (index < 0) {
            index = 0;
        }

        return index;
    }

    public ProfileCardView getSecondCard() {
        return secondCard;
    }

    public ProfileCardView getThirdCard() {
        return thirdCard;
    }

    /**
     * Delegates to the current IndicatorAnimator and falls back to plain GONE only when that
     * animator has been set to null; missing indicators are skipped.
     */
    public void hideIndicators() {
        if (likeIndicator != null) {
            if (indicatorAnimator != null) {
                indicatorAnimator.hideLikeIndicator(likeIndicator);
            } else {
                likeIndicator.setVisibility(View.GONE);
            }
        }

        if (skipIndicator != null) {
            if (indicatorAnimator != null) {
                indicatorAnimator.hideSkipIndicator(skipIndicator);
            } else {
                skipIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event, the up included, is dropped for 250 ms after a swipe or skip finishes, so a
        // tap or drag begun in that window does nothing.
        if (System.currentTimeMillis() - lastSwipeTime < 250) {
            return true;
        }

        // No input is taken during a swipe, skip or spring-back animation.
        if (swipeState == 2) {
            return true;
        }

        // The detector sees every event that gets past the guards, and its onFling may commit a
        // swipe while swipeState is 1.
        gestureDetector.onTouchEvent(ev);

        // Records the down point and forwards the down to the top card so that card's own handling
        // starts with the gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = ev.getX();
            touchDownY = ev.getY();

            firstCard.onTouchEvent(ev);
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {

            // While the quiz intro card (question 0) is on top, moves are swallowed, so it can be
            // neither dragged nor scrolled.
            if (TraitStore.getInstance().isQuizActive() && TraitStore.getInstance().getQuestionIndex() == 0) {
                return true;
            }

            // The first axis to pass 20 px from the down point decides the gesture, and vertical
            // is tested first: a move of (25, 30) becomes a vertical scroll and a move of (25, 10)
            // becomes a drag. Under 20 px on both axes nothing happens yet.
            if (swipeState == 0) {
                if (Math.abs(ev.getY() - touchDownY) > 20) {
                    firstCard.onTouchEvent(ev);
                    swipeState = 3;
                } else if (Math.abs(ev.getX() - touchDownX) > 20) {
                    // startDrag enters state 1 only if the top card is visible; otherwise the
                    // state stays 0 and later moves retry.
                    startDrag();
                }
            } else {
                if (swipeState == 1) {
                    updateDrag(ev.getX(), ev.getY());
                } else if (swipeState == 3) {
                    firstCard.onTouchEvent(ev);
                }
            }
        }

        // On release a drag is resolved by endDrag; any other state that is not animating returns
        // to idle.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (swipeState == 1) {
                endDrag(ev.getX());
            } else if (swipeState != 2) {
                swipeState = 0;
            }

            // A release within 20 px of the down point on both axes counts as a tap, but only
            // while a profile is showing. The event's y in this view is compared with the info
            // layout's top in its parent: taps below it click the info layout, others click the
            // top layout.
            if (swipeState == 0) {
                if (Math.abs(touchDownX - ev.getX()) < 20 && Math.abs(touchDownY - ev.getY()) < 20) {
                    int[] pt = new int[2];
                    if (firstCard.isShowingProfile()) {
                        firstCard.getProfileInfoLayout().getLocationOnScreen(pt);
                        if (ev.getY() > firstCard.getProfileInfoLayout().getTop()) {
                            getFirstCard().getProfileInfoLayout().performClick();
                        } else {
                            getFirstCard().getProfileTopLayout().performClick();
                        }
                    }
                }
            }

            touchDownX = -1;
            touchDownY = -1;

            // The up reaches the top card last, after any click above has been performed.
            firstCard.onTouchEvent(ev);
        }

        return true;
    }

    /**
     * Rebinds all three cards from the data source, starting at picture 0; silent suppresses
     * onNoMoreProfiles.
     */
    public void refresh(boolean silent) {
        bindCards(silent, 0);
    }

    public void setDataSource(DataSource dataSource) {
        applyDataSource(dataSource, 0);
    }

    /**
     * Indicators are attached only inside setLikeIndicator and setSkipIndicator, so this must be
     * set before them for the attach to happen.
     */
    public void setAttachIndicatorDelegate(AttachIndicatorDelegate delegate) {
        this.attachIndicatorDelegate = delegate;
    }

    public void setIndicatorAnimator(IndicatorAnimator indicatorAnimator) {
        this.indicatorAnimator = indicatorAnimator;
    }

    /**
     * Until the posted width read runs, indicatorWidth is 0 and the default animator clamps both
     * indicators to a zero offset.
     */
    public void setLikeIndicator(final View likeIndicator) {
        this.likeIndicator = likeIndicator;

        likeIndicator.post(new Runnable() {
            @Override
            public void run() {
                indicatorWidth  = likeIndicator.getWidth();
            }
        });

        if (attachIndicatorDelegate != null) {
            attachIndicatorDelegate.attachLikeIndicator(firstCard, this.likeIndicator);
        }
    }

    public void setOnCardsLoadListener(OnCardsLoadListener listener) {
        this.onCardsLoadListener = listener;
    }

    public void setOutOfSwipesLayout(View view) {
        outOfSwipesView = view;
    }

    /**
     * No width is measured here; indicatorWidth comes only from the like indicator, and the
     * default animator uses it for the skip indicator too.
     */
    public void setSkipIndicator(View skipIndicator) {
        this.skipIndicator = skipIndicator;

        if (attachIndicatorDelegate != null) {
            attachIndicatorDelegate.attachSkipIndicator(firstCard, this.skipIndicator);
        }
    }

    public void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    /**
     * Needs both lastSwiped and lastSwipeType, so it does nothing after a quiz-card swipe, a
     * restoreProfile swipe or a previous undo. It hands the profile to removeProfile and rebinds.
     * Then it places the new top card off screen and fully tilted on the side it left by, and
     * after 200 ms springs it back with animateCardsBack.
     */
    public void undoSwipe() {
        if (lastSwiped != null && lastSwipeType != null) {
            dataSource.removeProfile(lastSwiped);
            lastSwiped = null;

            refresh(false);

            if (lastSwipeType.equals(SwipeType.LEFT)) {
                // The off-screen start is one full screen width plus 150 px: with halfScreenWidth
                // 540 that is -(540 * 2) - 150 = -1230.
                firstCard.setTranslationX(-halfScreenWidth * 2 - 150);
                firstCard.setRotation(-maxRotation);
            } else if (lastSwipeType.equals(SwipeType.RIGHT)) {
                firstCard.setTranslationX(halfScreenWidth * 2 + 150);
                firstCard.setRotation(maxRotation);
            }

            // The second card is pushed to full size and opacity, where the top card rests, so the
            // spring-back shrinks it to depth one while the restored card slides in.
            secondCard.setScaleX(1);
            secondCard.setScaleY(1);
            secondCard.setTranslationY(0);
            secondCard.setAlpha(1);

            // The third card likewise starts at depth-one values and recedes to depth two during
            // the spring-back.
            thirdCard.setScaleX(1 - scaleStep);
            thirdCard.setScaleY(1 - scaleStep);
            thirdCard.setTranslationY(availableHeight * translationStep);
            thirdCard.setAlpha(.5f);

            // new Handler() posts on the calling thread's looper; animateCardsBack returns early
            // if another animation holds swipeState by the time the 200 ms delay has passed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateCardsBack();
                }
            }, 200);
        }
    }

    private void advanceDataSource() {
        dataSource.advance();
    }

    /**
     * Springs the stack back to rest with the default AnimatorSet duration. The top card returns
     * to zero offset and rotation, the second card to depth one (scale 0.925, alpha 0.5, one step
     * down) and the third to depth two (scale 0.85, alpha 0, two steps down). The indicators
     * return to the zero-drag position.
     */
    private void animateCardsBack() {
        if (swipeState == 2) {
            return;
        }

        swipeState = 2;

        ObjectAnimator firstCardTransX = ObjectAnimator.ofFloat(firstCard, "translationX", new float[]{firstCard.getTranslationX(), 0f});
        ObjectAnimator firstCardTransY = ObjectAnimator.ofFloat(firstCard, "translationY", new float[]{firstCard.getTranslationY(), 0f});
        ObjectAnimator firstCardRotation = ObjectAnimator.ofFloat(firstCard, "rotation", new float[]{firstCard.getRotation(), 0f});

        ObjectAnimator secondCardScaleX = ObjectAnimator.ofFloat(secondCard, "scaleX", new float[]{secondCard.getScaleX(), 1 - scaleStep});
        ObjectAnimator secondCardScaleY = ObjectAnimator.ofFloat(secondCard, "scaleY", new float[]{secondCard.getScaleY(), 1 - scaleStep});
        ObjectAnimator secondCardTranslationY = ObjectAnimator.ofFloat(secondCard, "translationY", new float[]{secondCard.getTranslationY(), translationStep * availableHeight});
        ObjectAnimator secondCardAlpha = ObjectAnimator.ofFloat(secondCard, "alpha", new float[]{secondCard.getAlpha(), .5f});

        ObjectAnimator thirdCardScaleX = ObjectAnimator.ofFloat(thirdCard, "scaleX", new float[]{thirdCard.getScaleX(), 1 - scaleStep * 2});
        ObjectAnimator thirdCardScaleY = ObjectAnimator.ofFloat(thirdCard, "scaleY", new float[]{thirdCard.getScaleY(), 1 - scaleStep * 2});
        ObjectAnimator thirdCardTranslationY = ObjectAnimator.ofFloat(thirdCard, "translationY", new float[]{thirdCard.getTranslationY(), translationStep * 2 * availableHeight});
        ObjectAnimator thirdCardAlpha = ObjectAnimator.ofFloat(thirdCard, "alpha", new float[]{thirdCard.getAlpha(), 0f});

        // This local shadows the indicatorAnimator field, which the listener reaches through
        // SwipeView.this.
        ValueAnimator indicatorAnimator = ValueAnimator.ofFloat(firstCard.getTranslationX(), 0f);

        indicatorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SwipeView.this.indicatorAnimator.updateIndicators(likeIndicator, skipIndicator, (float) animation.getAnimatedValue(), getContext().getResources().getDisplayMetrics().widthPixels / 4);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(firstCardTransX, firstCardTransY, firstCardRotation, secondCardScaleX, secondCardScaleY, secondCardTranslationY, secondCardAlpha, thirdCardScaleX, thirdCardScaleY, thirdCardTranslationY, thirdCardAlpha, indicatorAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                swipeState = 0;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        animatorSet.start();
    }

    /**
     * Rebuilds the stack in three passes, top card then second then third, each chosen from quiz
     * state, the swipe limit and the profile list. Any early return hides the cards that would
     * have come after, and every exit calls onCardsLoaded. With the quiz off, profile i goes on
     * card i unless a quiz start card or the out-of-swipes card is due at that depth.
     */
    public void bindCards(boolean silent, int restoredPosition) {
        Log.d("SWIPEGAME_DEBUG", "SWIPE PROFILES IN CACHE: " + dataSource.getProfiles().size());
        Log.d("SWIPEGAME_DEBUG", "SWIPE PROFILES2 IN CACHE: " + SubscriptionState.getInstance().getData().size());

        Log.d("SWIPEGAME_DEBUG", "SWIPES LEFT: " + dataSource.getRemainingSwipes());
        Log.d("SWIPEGAME_DEBUG", "SWIPES2 LEFT: " + SubscriptionState.getInstance().getSwipesLeft());
        // With no quiz running, an empty list or a reached limit ends the bind with at most one
        // card. If the limit is reached, the out-of-swipes card is shown on top at rest; otherwise
        // there is no card, and onNoMoreProfiles fires unless the bind is silent.
        if (TraitStore.getInstance().isQuizActive() == false && (dataSource.getProfiles() == null || dataSource.getProfiles().isEmpty() || dataSource.isLimitReached() == true)) {

            if (dataSource.isLimitReached()) {
                firstCard.setTranslationX(0);
                firstCard.setTranslationY(0);
                firstCard.setRotation(0);
                firstCard.setVisibility(View.VISIBLE);

                firstCard.setupOutOfSwipes(outOfSwipesView);
            } else {
                firstCard.setVisibility(View.GONE);
                if (swipeListener != null 
                        && !silent) {
                    swipeListener.onNoMoreProfiles();
                }
            }

            secondCard.setVisibility(View.GONE);
            thirdCard.setVisibility(View.GONE);

            swipeState = 0;

            if (onCardsLoadListener != null) {
                onCardsLoadListener.onCardsLoaded();
            }
            return;
        }

        // Returns the top card to rest, since after a swipe it is still off screen from the exit
        // animation.
        firstCard.setTranslationX(0);
        firstCard.setTranslationY(0);
        firstCard.setRotation(0);
        firstCard.setVisibility(View.VISIBLE);

        // Always true right after the reset above, so every bind that gets this far leaves
        // swipeState at 0.
        if (firstCard.getTranslationX() == 0) {
            swipeState = 0;
        }

        // Question index 0 is the quiz intro card, size + 1 the closing card
        if (TraitStore.getInstance().isQuizActive()) {
            // For a question index q from 1 up to the trait count, the top card shows trait q - 1;
            // with 5 traits, index 3 shows trait 2 and index 6 shows the end card.
            if (TraitStore.getInstance().getQuestionIndex() == 0) {
                setupFirstQuizCard(firstCard);
            } else if (TraitStore.getInstance().getQuestionIndex() == TraitStore.getInstance().getTraits().size() + 1) {
                QuizEndView quizTraitEndView = new QuizEndView(getContext());
                firstCard.setupQuizQuestion(quizTraitEndView);
            } else {
                setupQuizCard(firstCard, TraitStore.getInstance().getQuestionIndex() - 1);
            }
        }
        else {
            // restoredPosition is used only when the profile has more images than that position;
            // otherwise setup is called without a position.
            if (dataSource.getProfiles().get(0).getImages().size() > restoredPosition) {
                firstCard.bindProfile(dataSource.getProfiles().get(0), restoredPosition);
            } else {
                firstCard.setup(dataSource.getProfiles().get(0));
            }
        }

        int traitCount = TraitStore.getInstance().getTraits().size();

        // The second card is put at depth one before its content is chosen; the vertical offset is
        // skipped while availableHeight is not positive.
        secondCard.setScaleX(1 - scaleStep);
        secondCard.setScaleY(1 - scaleStep);
        if (availableHeight > 0) {
            secondCard.setTranslationY(availableHeight * translationStep);
        }
        secondCard.setAlpha(.5f);

        // During the quiz the second card runs one question ahead. With 5 traits, index 4 puts
        // trait 4 here, index 5 the end card, and index 6 (end card on top) profile 0 or the
        // out-of-swipes card.
        if (TraitStore.getInstance().isQuizActive()) {
            if (TraitStore.getInstance().getQuestionIndex() + 1 <= traitCount) {
                setupQuizCard(secondCard, TraitStore.getInstance().getQuestionIndex());
            } else if (TraitStore.getInstance().getQuestionIndex() == TraitStore.getInstance().getTraits().size()) {
                QuizEndView quizTraitEndView = new QuizEndView(getContext());
                secondCard.setupQuizQuestion(quizTraitEndView);
            } else {
                if (dataSource.isLimitReached()) {
                    secondCard.setupOutOfSwipes(outOfSwipesView);
                    thirdCard.setVisibility(GONE);

                    if (onCardsLoadListener != null) {
                        onCardsLoadListener.onCardsLoaded();
                    }
                    return;
                }

                // Profile 0, not 1: the top card holds a quiz card here, so the head of the list
                // has not been shown yet.
                if (dataSource.getProfiles().size() > 0) {
                    secondCard.setup(dataSource.getProfiles().get(0));
                } else {
                    secondCard.setVisibility(GONE);
                    thirdCard.setVisibility(GONE);
                    if (onCardsLoadListener != null) {
                        onCardsLoadListener.onCardsLoaded();
                    }
                    return;
                }
            }
        } else {
            // Outside the quiz, a start card goes second when the next swipe would make the
            // tracker total a multiple of the quiz interval: with an interval of 10 and a total of
            // 9, (9 + 1) % 10 == 0.
            if (traitCount > 0 && ((AppUserManager.getInstance().getProfile().getTracker().total + 1) % TraitStore.getInstance().getQuizInterval() == 0)) {
                setupFirstQuizCard(secondCard);
            } else {
                // With exactly one swipe left and the reset time still ahead, the out-of-swipes
                // card goes right behind the last profile and no third card is shown.
                if (dataSource.getRemainingSwipes() == 1 && SubscriptionState.getInstance().getSwipesResetTime() - System.currentTimeMillis() > 0) {
                    secondCard.setAlpha(.5f);
                    secondCard.setVisibility(View.VISIBLE);
                    secondCard.setupOutOfSwipes(outOfSwipesView);
                    thirdCard.setVisibility(GONE);
                    if (onCardsLoadListener != null) {
                        onCardsLoadListener.onCardsLoaded();
                    }
                    return;
                }

                // A second profile card needs at least two profiles; with only one, the stack ends
                // at the top card.
                if (dataSource.getProfiles().size() > 1) {
                    secondCard.setVisibility(View.VISIBLE);
                    secondCard.setup(dataSource.getProfiles().get(1));
                } else {
                    secondCard.setVisibility(GONE);
                    thirdCard.setVisibility(GONE);
                    if (onCardsLoadListener != null) {
                        onCardsLoadListener.onCardsLoaded();
                    }
                    return;
                }
            }
        }

        // The third card rests fully transparent; it reaches 0.5 alpha only as it moves up to
        // depth one during a drag or an exit animation.
        thirdCard.setScaleX(1 - scaleStep * 2);
        thirdCard.setScaleY(1 - scaleStep * 2);
        if (availableHeight > 0) {
            thirdCard.setTranslationY(availableHeight * 2 * translationStep);
        }
        thirdCard.setAlpha(0);

        // Same progression one step further: with 5 traits, index 3 puts trait 4 here and index 4
        // the end card. After that, if the second card reports a quiz question, the third card
        // gets profile 0 or the out-of-swipes card. Otherwise it gets profile 1, or out-of-swipes
        // when at most one swipe remains.
        if (TraitStore.getInstance().isQuizActive()) {
            if (TraitStore.getInstance().getQuestionIndex() + 2 <= traitCount) {
                setupQuizCard(thirdCard, TraitStore.getInstance().getQuestionIndex() + 1);
            } else if (TraitStore.getInstance().getQuestionIndex() == TraitStore.getInstance().getTraits().size() - 1) {
                QuizEndView quizTraitEndView = new QuizEndView(getContext());
                thirdCard.setupQuizQuestion(quizTraitEndView);
            } else if (secondCard.isQuizQuestionShown()) {
                if (dataSource.isLimitReached()) {
                    thirdCard.setupOutOfSwipes(outOfSwipesView);
                } else {
                    if (dataSource.getProfiles().size() > 0) {
                        thirdCard.setup(dataSource.getProfiles().get(0));
                    } else {
                        thirdCard.setVisibility(GONE);
                    }
                }
            } else {
                if (dataSource.getRemainingSwipes() <= 1) {
                    thirdCard.setupOutOfSwipes(outOfSwipesView);
                } else {
                    if (dataSource.getProfiles().size() > 1) {
                        thirdCard.setup(dataSource.getProfiles().get(1));
                    } else {
                        thirdCard.setVisibility(GONE);
                    }
                }
            }
        } else {
            // +2 because this card is two swipes away: with an interval of 10 and a total of 8,
            // the start card goes third, behind profiles 0 and 1.
            if (traitCount > 0 && ((AppUserManager.getInstance().getProfile().getTracker().total + 2) % TraitStore.getInstance().getQuizInterval() == 0)) {
                setupFirstQuizCard(thirdCard);
            } else {
                // With exactly two swipes left and the reset time still ahead, the out-of-swipes
                // card goes third, after profiles 0 and 1.
                if (dataSource.getRemainingSwipes() == 2 && SubscriptionState.getInstance().getSwipesResetTime() - System.currentTimeMillis() > 0) {
                    thirdCard.setVisibility(View.VISIBLE);
                    thirdCard.setupOutOfSwipes(outOfSwipesView);
                    if (onCardsLoadListener != null) {
                        onCardsLoadListener.onCardsLoaded();
                    }
                    return;
                }
                // A third profile card needs at least three profiles.
                if (dataSource.getProfiles().size() > 2) {
                    thirdCard.setVisibility(View.VISIBLE);
                    thirdCard.setup(dataSource.getProfiles().get(2));
                } else {
                    thirdCard.setVisibility(GONE);
                    if (onCardsLoadListener != null) {
                        onCardsLoadListener.onCardsLoaded();
                    }
                    return;
                }
            }
        }

        if (onCardsLoadListener != null) {
            onCardsLoadListener.onCardsLoaded();
        }
    }

    /**
     * Commits when the release is more than halfScreenWidth / 2 from the down point: with
     * halfScreenWidth 540, a 271 px move to the right swipes right and 270 px springs back. The
     * out-of-swipes card always springs back, and a release at the exact down x falls into the
     * left branch and springs back.
     */
    private void endDrag(float x) {
        Log.d("SWIPE_DEBUG", "STOP DRAGGING");

        if (firstCard.isOutOfSwipes()) {
            animateCardsBack();
            return;
        }

        if (x > touchDownX) {
            if (x - touchDownX > halfScreenWidth / 2) {
                swipeRight();
            } else {
                animateCardsBack();
            }
        } else {
            if (touchDownX - x > halfScreenWidth / 2) {
                swipeLeft();
            } else {
                animateCardsBack();
            }
        }
    }

    /**
     * The intro card's Start button sends the card up via skipCard and calls nextQuestion at once.
     * The bind at the end of that animation therefore reads the new question index. Its Skip
     * button calls skipQuiz and rebinds immediately, with no animation.
     */
    private void setupFirstQuizCard(ProfileCardView cardView) {
        QuizStartView quizStartView = new QuizStartView(getContext());
        quizStartView.getStartButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                skipCard();
                TraitStore.getInstance().nextQuestion(getContext());
            }
        });

        quizStartView.getSkipButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TraitStore.getInstance().skipQuiz(getContext());
                refresh(false);
            }
        });

        cardView.setupQuizQuestion(quizStartView);
    }

    /**
     * traitId is a position in TraitStore's trait list and is shown as number traitId + 1 of the
     * trait count. No and Yes run an animated left or right swipe. Skip sends the card up, saves
     * -2 as the answer and moves TraitStore to the next question before that animation ends.
     */
    private void setupQuizCard(ProfileCardView cardView, int traitId) {
        QuizQuestionView questionView = new QuizQuestionView(getContext());
        questionView.bindTrait(TraitStore.getInstance().getTraits().get(traitId), traitId + 1, TraitStore.getInstance().getTraits().size());

        questionView.getNoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeLeft();
            }
        });

        questionView.getYesView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeRight();
            }
        });

        questionView.getSkipView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipCard();
                TraitStore.getInstance().saveAnswer(getContext(), -2);
                TraitStore.getInstance().nextQuestion(getContext());
            }
        });

        cardView.setupQuizQuestion(questionView);
    }

    public void setupViews() {
        // Inflated with a null root and then added, so the layout's root becomes a single child of
        // this FrameLayout.
        View parent = FrameLayout.inflate(getContext(), R.layout.swipe_view_layout, null);

        firstCard = parent.findViewById(R.id.first_page);
        secondCard = parent.findViewById(R.id.second_page);
        thirdCard = parent.findViewById(R.id.third_page);

        // Posted so the width is read after layout; this silent bind reads dataSource, so a source
        // must be applied by the time it runs.
        firstCard.post(new Runnable() {
            @Override
            public void run() {
                cardWidth = firstCard.getWidth();
                bindCards(true, 0);
            }
        });

        addView(parent);

        setIndicatorAnimator(defaultIndicatorAnimator);

        // Integer division happens before the float store, so a 1081 px wide screen gives 540.
        halfScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels / 2;
        // Two bar heights are taken off the screen height: 2340 px tall with a 56 px dimension
        // gives 2340 - 112 = 2228.
        availableHeight = (int) (getContext().getResources().getDisplayMetrics().heightPixels - getContext().getResources().getDimension(R.dimen.actionbar_size_immersive) * 2);

        // Only onFling acts; the other callbacks do nothing.
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling commits only while dragging, with a velocityX of at least 4000 px/s either
                // way and at least 150 px of travel. If the limit is reached it still returns true
                // without swiping, and the following ACTION_UP then ends the drag normally.
                if (Math.abs(velocityX) < 4000 || swipeState != 1) {
                    return false;
                }

                if (Math.abs(e2.getX() - e1.getX()) < 150) {
                    return false;
                }

                // Direction comes from the fling's start and end points, not from the sign of the
                // velocity.
                if (e2.getX() > e1.getX()) {
                    if (!dataSource.isLimitReached())
                        swipeRight();
                } else {
                    if (!dataSource.isLimitReached())
                        swipeLeft();
                }

                return true;
            }
        });
    }

    /**
     * Sends the top card straight up by one screen height while the back cards advance one depth,
     * then rebinds. Unlike a swipe, it records no lastSwiped, does not advance the data source,
     * does not count the swipe and does not call the SwipeListener. In this class the quiz Start
     * and Skip buttons use it.
     */
    public void skipCard() {
        if (swipeState == 2)
            return;

        if (dataSource.getProfiles().isEmpty() && !TraitStore.getInstance().isQuizActive()) {
            return;
        }

        swipeState = 2;

        // Only translationY moves; the top card keeps whatever x offset and rotation it had.
        ObjectAnimator firstCardTransY = ObjectAnimator.ofFloat(firstCard, "translationY", new float[]{firstCard.getTranslationY(), -getResources().getDisplayMetrics().heightPixels});

        ObjectAnimator secondCardScaleX = ObjectAnimator.ofFloat(secondCard, "scaleX", new float[]{secondCard.getScaleX(), 1f});
        ObjectAnimator secondCardScaleY = ObjectAnimator.ofFloat(secondCard, "scaleY", new float[]{secondCard.getScaleY(), 1f});
        ObjectAnimator secondCardTranslationY = ObjectAnimator.ofFloat(secondCard, "translationY", new float[]{secondCard.getTranslationY(), 0f});
        ObjectAnimator secondCardAlpha = ObjectAnimator.ofFloat(secondCard, "alpha", new float[]{secondCard.getAlpha(), 1f});

        ObjectAnimator thirdCardScaleX = ObjectAnimator.ofFloat(thirdCard, "scaleX", new float[]{thirdCard.getScaleX(), 1 - scaleStep});
        ObjectAnimator thirdCardScaleY = ObjectAnimator.ofFloat(thirdCard, "scaleY", new float[]{thirdCard.getScaleY(), 1 - scaleStep});
        ObjectAnimator thirdCardTranslationY = ObjectAnimator.ofFloat(thirdCard, "translationY", new float[]{thirdCard.getTranslationY(), availableHeight * translationStep});
        ObjectAnimator thirdCardAlpha = ObjectAnimator.ofFloat(thirdCard, "alpha", new float[]{thirdCard.getAlpha(), .5f});

        // Indicator values run from the current offset past the right edge, so with the default
        // animator the like indicator ends at offset 0 and the skip indicator at indicatorWidth.
        ValueAnimator indicatorAnimator = ValueAnimator.ofFloat(firstCard.getTranslationX(), halfScreenWidth * 2 + getResources().getDimension(R.dimen.swipe_card_extra_offset));

        indicatorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SwipeView.this.indicatorAnimator.updateIndicators(likeIndicator, skipIndicator, (float) animation.getAnimatedValue(), getContext().getResources().getDisplayMetrics().widthPixels / 4);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(firstCardTransY, secondCardScaleX, secondCardScaleY, secondCardTranslationY, secondCardAlpha, thirdCardScaleX, thirdCardScaleY, thirdCardTranslationY, thirdCardAlpha, indicatorAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Stamped before the rebind so onTouchEvent's 250 ms guard starts as the new stack
                // appears.
                lastSwipeTime = System.currentTimeMillis();
                refresh(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.setStartDelay(0L);
        animatorSet.start();
    }

    /**
     * Leaves swipeState at 0 when the top card is hidden, so a bind that hid it also blocks
     * dragging.
     */
    private void startDrag() {
        Log.d("SWIPE_DEBUG", "START DRAGGING");

        if (firstCard.getVisibility() != View.VISIBLE) {
            return;
        }

        swipeState = 1;
    }

    /**
     * Everything is derived from the horizontal offset as a fraction of halfScreenWidth. With
     * halfScreenWidth 540 and a 270 px drag, swipeStatus is 0.5 and the rotation 11 degrees. The
     * second card gets scale 1 - 0.075 * 0.5 = 0.9625, half a step of offset and alpha 0.75; the
     * third trails one step behind with alpha 0.25.
     */
    private void updateDrag(float x, float y) {
        float rotation = ((x - touchDownX) / halfScreenWidth) * maxRotation;
        float swipeStatus = Math.abs(x - touchDownX) / halfScreenWidth;
        float scale = 1 - scaleStep * (1 - swipeStatus);
        // The clamps apply once the drag passes halfScreenWidth (swipeStatus over 1), holding the
        // second card at full size, zero offset and full opacity.
        if (scale > 1) {
            scale = 1;
        }

        float translationY = availableHeight * translationStep * (1 - swipeStatus);
        if (translationY < 0) {
            translationY = 0;
        }

        float alpha = (1 + swipeStatus) * .5f;
        if (alpha > 1) {
            alpha = 1;
        }

        // The top card follows the finger on both axes; the y offset is animated back to 0 by
        // either an exit or the spring-back.
        firstCard.setTranslationX(x - touchDownX);
        firstCard.setTranslationY(y - touchDownY);
        firstCard.setRotation(rotation);
        indicatorAnimator.updateIndicators(likeIndicator, skipIndicator, firstCard.getTranslationX(), getContext().getResources().getDisplayMetrics().widthPixels / 4);

        secondCard.setScaleX(scale);
        secondCard.setScaleY(scale);
        secondCard.setTranslationY(translationY);
        secondCard.setAlpha(alpha);

        thirdCard.setScaleX(scale - scaleStep);
        thirdCard.setScaleY(scale - scaleStep);
        thirdCard.setTranslationY(translationY + availableHeight * translationStep);
        thirdCard.setAlpha(alpha - .5f);
    }

    /**
     * Plain left swipe. swipeLeft(true) animates and counts the same but does not advance the data
     * source and clears lastSwipeType, so it cannot be undone.
     */
    public void swipeLeft() {
        swipeLeft(false);
    }

    public void swipeLeft(final boolean restoreProfile) {
        // Ignored while any animation runs, and when the list is empty outside a quiz.
        if (swipeState == 2) {
            Log.d("", "");
            return;
        }

        if (dataSource.getProfiles().isEmpty() && !TraitStore.getInstance().isQuizActive()) {
            Log.d("", "");
            return;
        }

        swipeState = 2;

        // The target is one full screen width plus swipe_card_extra_offset to the left of rest,
        // with full negative tilt.
        ObjectAnimator firstCardTransX = ObjectAnimator.ofFloat(firstCard, "translationX", new float[]{firstCard.getTranslationX(), -halfScreenWidth * 2 - getResources().getDimension(R.dimen.swipe_card_extra_offset)});
        ObjectAnimator firstCardTransY = ObjectAnimator.ofFloat(firstCard, "translationY", new float[]{firstCard.getTranslationY(), 0f});
        ObjectAnimator firstCardRotation = ObjectAnimator.ofFloat(firstCard, "rotation", new float[]{firstCard.getRotation(), -maxRotation});

        ObjectAnimator secondCardScaleX = ObjectAnimator.ofFloat(secondCard, "scaleX", new float[]{secondCard.getScaleX(), 1f});
        ObjectAnimator secondCardScaleY = ObjectAnimator.ofFloat(secondCard, "scaleY", new float[]{secondCard.getScaleY(), 1f});
        ObjectAnimator secondCardTranslationY = ObjectAnimator.ofFloat(secondCard, "translationY", new float[]{secondCard.getTranslationY(), 0f});
        ObjectAnimator secondCardAlpha = ObjectAnimator.ofFloat(secondCard, "alpha", new float[]{secondCard.getAlpha(), 1f});

        ObjectAnimator thirdCardScaleX = ObjectAnimator.ofFloat(thirdCard, "scaleX", new float[]{thirdCard.getScaleX(), 1 - scaleStep});
        ObjectAnimator thirdCardScaleY = ObjectAnimator.ofFloat(thirdCard, "scaleY", new float[]{thirdCard.getScaleY(), 1 - scaleStep});
        ObjectAnimator thirdCardTranslationY = ObjectAnimator.ofFloat(thirdCard, "translationY", new float[]{thirdCard.getTranslationY(), availableHeight * translationStep});
        ObjectAnimator thirdCardAlpha = ObjectAnimator.ofFloat(thirdCard, "alpha", new float[]{thirdCard.getAlpha(), .5f});

        // From rest, as after a button press, the indicators first run for 150 ms to a drag of
        // -indicatorWidth, which with the default animator brings skip fully in and like fully
        // out. They are hidden 10 ms after that. After a drag they are hidden at once.
        if (firstCard.getTranslationX() == 0) {
            ValueAnimator indicatorAnimator = ValueAnimator.ofFloat(firstCard.getTranslationX(), -indicatorWidth);

            indicatorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    SwipeView.this.indicatorAnimator.updateIndicators(likeIndicator, skipIndicator, (float) animation.getAnimatedValue(), getContext().getResources().getDisplayMetrics().widthPixels / 4);
                }
            });

            indicatorAnimator.setDuration(150);
            indicatorAnimator.setInterpolator(new LinearInterpolator());
            indicatorAnimator.start();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideIndicators();
                }
            }, 160);
        } else {
            hideIndicators();
        }

        // Runs for the default duration with a linear interpolator; swipeState stays 2 until the
        // rebind at the end resets it.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(firstCardTransX, firstCardTransY, firstCardRotation, secondCardScaleX, secondCardScaleY, secondCardTranslationY, secondCardAlpha, thirdCardScaleX, thirdCardScaleY, thirdCardTranslationY, thirdCardAlpha);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // Everything that follows the swipe happens only once the card has left the screen.
            // Index 0 is read into lastSwiped before advanceDataSource runs, so it names the card
            // just swiped. Quiz cards are not profiles, so they clear lastSwiped (an undo then has
            // nothing to put back) and do not advance the data source.
            @Override
            public void onAnimationEnd(Animator animation) {
                if (dataSource.getProfiles() != null && !dataSource.getProfiles().isEmpty() && firstCard.isShowingProfile()) {
                    lastSwiped = dataSource.getProfiles().get(0);
                } else if (firstCard.isQuizQuestionShown()) {
                    lastSwiped = null;
                }

                lastSwipeType = SwipeType.LEFT;

                if (restoreProfile) {
                    lastSwipeType = null;
                }

                if (!restoreProfile && firstCard.isShowingProfile()) {
                    advanceDataSource();
                }

                // Every committed swipe counts, quiz cards and restoreProfile swipes included.
                // Reaching a multiple of the quiz interval notifies TraitStore before the listener
                // and the rebind.
                AppUserManager.getInstance().getProfile().getTracker().total++;

                if (AppUserManager.getInstance().getProfile().getTracker().total % TraitStore.getInstance().getQuizInterval() == 0) {
                    TraitStore.getInstance().onQuizIntervalReached(getContext());
                }

                if (swipeListener != null) {
                    swipeListener.onSwipeLeft();
                }

                lastSwipeTime = System.currentTimeMillis();

                refresh(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();
    }

    public void swipeRight() {
        swipeRight(false);
    }

    /**
     * Mirror of swipeLeft: the same guards, bookkeeping and rebind, with the card leaving to the
     * right under positive tilt.
     */
    public void swipeRight(final boolean restoreProfile) {
        if (swipeState == 2)
            return;

        if (dataSource.getProfiles().isEmpty() && !TraitStore.getInstance().isQuizActive()) {
            return;
        }

        swipeState = 2;

        ObjectAnimator firstCardTransX = ObjectAnimator.ofFloat(firstCard, "translationX", new float[]{firstCard.getTranslationX(), halfScreenWidth * 2 + getResources().getDimension(R.dimen.swipe_card_extra_offset)});
        ObjectAnimator firstCardTransY = ObjectAnimator.ofFloat(firstCard, "translationY", new float[]{firstCard.getTranslationY(), 0f});
        ObjectAnimator firstCardRotation = ObjectAnimator.ofFloat(firstCard, "rotation", new float[]{firstCard.getRotation(), maxRotation});

        ObjectAnimator secondCardScaleX = ObjectAnimator.ofFloat(secondCard, "scaleX", new float[]{secondCard.getScaleX(), 1f});
        ObjectAnimator secondCardScaleY = ObjectAnimator.ofFloat(secondCard, "scaleY", new float[]{secondCard.getScaleY(), 1f});
        ObjectAnimator secondCardTranslationY = ObjectAnimator.ofFloat(secondCard, "translationY", new float[]{secondCard.getTranslationY(), 0f});
        ObjectAnimator secondCardAlpha = ObjectAnimator.ofFloat(secondCard, "alpha", new float[]{secondCard.getAlpha(), 1f});

        ObjectAnimator thirdCardScaleX = ObjectAnimator.ofFloat(thirdCard, "scaleX", new float[]{thirdCard.getScaleX(), 1 - scaleStep});
        ObjectAnimator thirdCardScaleY = ObjectAnimator.ofFloat(thirdCard, "scaleY", new float[]{thirdCard.getScaleY(), 1 - scaleStep});
        ObjectAnimator thirdCardTranslationY = ObjectAnimator.ofFloat(thirdCard, "translationY", new float[]{thirdCard.getTranslationY(), availableHeight * translationStep});
        ObjectAnimator thirdCardAlpha = ObjectAnimator.ofFloat(thirdCard, "alpha", new float[]{thirdCard.getAlpha(), .5f});

        if (firstCard.getTranslationX() == 0) {
            // Indicators run to twice indicatorWidth: with a width of 200 the value reaches 400,
            // so the like offset clamps to 0 (fully in) and the skip offset to 200 (fully out).
            ValueAnimator indicatorAnimator = ValueAnimator.ofFloat(firstCard.getTranslationX(), indicatorWidth * 2);

            indicatorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    SwipeView.this.indicatorAnimator.updateIndicators(likeIndicator, skipIndicator, (float) animation.getAnimatedValue(), getContext().getResources().getDisplayMetrics().widthPixels / 4);
                }
            });

            indicatorAnimator.setDuration(150);
            indicatorAnimator.setInterpolator(new LinearInterpolator());
            indicatorAnimator.start();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideIndicators();
                }
            }, 160);
        } else {
            hideIndicators();
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(firstCardTransX, firstCardTransY, firstCardRotation, secondCardScaleX, secondCardScaleY, secondCardTranslationY, secondCardAlpha, thirdCardScaleX, thirdCardScaleY, thirdCardTranslationY, thirdCardAlpha);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Same bookkeeping as swipeLeft's end listener, recording RIGHT and calling
                // onSwipeRight.
                if (dataSource.getProfiles() != null && !dataSource.getProfiles().isEmpty() && firstCard.isShowingProfile()) {
                    lastSwiped = dataSource.getProfiles().get(0);
                } else if (firstCard.isQuizQuestionShown()) {
                    lastSwiped = null;
                }

                lastSwipeType = SwipeType.RIGHT;

                if (restoreProfile) {
                    lastSwipeType = null;
                }

                if (!restoreProfile && firstCard.isShowingProfile()) {
                    advanceDataSource();
                }

                AppUserManager.getInstance().getProfile().getTracker().total++;

                if (AppUserManager.getInstance().getProfile().getTracker().total % TraitStore.getInstance().getQuizInterval() == 0) {
                    TraitStore.getInstance().onQuizIntervalReached(getContext());
                }

                if (swipeListener != null) {
                    swipeListener.onSwipeRight();
                }

                lastSwipeTime = System.currentTimeMillis();

                refresh(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.setStartDelay(0L);
        animatorSet.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Called only from setLikeIndicator and setSkipIndicator with the top card as parent; nothing
     * here re-attaches the indicators after a rebind.
     */
    public static interface AttachIndicatorDelegate {
        void attachSkipIndicator(ViewGroup parent, View skipIndicator);
        void attachLikeIndicator(ViewGroup parent, View likeIndicator);
    }
}
