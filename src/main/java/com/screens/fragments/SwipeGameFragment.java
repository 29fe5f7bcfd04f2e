package com.screens.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.events.NewMatchEvent;
import com.events.SwipeCardsFetchedEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iap.datamodel.FeatureDataModel;
import com.iap.ui.OutOfSwipesView;
import com.localhookupdating.android.R;
import com.managers.AppConfig;
import com.managers.SubscriptionState;
import com.managers.TraitStore;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.obrora.swipeview.SwipeView;
import com.ui.activities.MainMenuActivity;
import com.zenmenia.RelationResponse;
import com.zenmenia.network.RelationsData;
import com.zentera.AppUserManager;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;
import com.zentera.Swipe;
import com.zentera.SwipeType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The swipe game tab. It feeds SwipeView with the swipe cards that SubscriptionState holds, sends
 * each like or skip to the backend, answers the quiz cards through TraitStore, and shows the
 * out-of-swipes card with its countdown and store button.
 */
public class SwipeGameFragment extends Fragment implements SwipeView.DataSource, SwipeView.SwipeListener {

    public SwipeView swipeView;
    private OutOfSwipesView outOfSwipesView;
    private View emptyView;
    private CountDownTimer resetTimer;
    private int pictureIndex = 0;
    private int votesInFlight = 0;
    private boolean refillAfterVotes = false;
    /** Swipe requests sent; only the latest one's reply sets the count, an earlier one's is stale. */
    private int countRequests = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_game, container, false);
        swipeView = view.findViewById(R.id.swipe_view);
        emptyView = view.findViewById(R.id.swipe_empty);

        outOfSwipesView = new OutOfSwipesView(getContext());
        outOfSwipesView.getBuyButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainMenuActivity) getActivity()).showIap(FeatureDataModel.UNLIMITED_SWIPES_FEATURE_INDEX);
            }
        });
        swipeView.setOutOfSwipesLayout(outOfSwipesView);
        swipeView.setSwipeListener(this);
        swipeView.setOnCardsLoadListener(new SwipeView.OnCardsLoadListener() {
            @Override
            public void onCardsLoaded() {
                emptyView.setVisibility(swipeView.getFirstCard().getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                startResetTimer();
            }
        });

        View.OnClickListener openProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeView.getFirstCard().isShowingProfile() && !getProfiles().isEmpty()) {
                    ProfileFragment fragment = new ProfileFragment();
                    Bundle args = new Bundle();
                    args.putSerializable(".userProfileExtra", getProfiles().get(0));
                    fragment.setArguments(args);
                    ((MainMenuActivity) getActivity()).showFragment(fragment);
                }
            }
        };
        swipeView.getFirstCard().getProfileInfoLayout().setOnClickListener(openProfile);
        swipeView.getFirstCard().getProfileTopLayout().setOnClickListener(openProfile);

        view.findViewById(R.id.swipe_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeView.swipeRight();
            }
        });
        view.findViewById(R.id.swipe_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeView.swipeLeft();
            }
        });
        view.findViewById(R.id.swipe_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });

        if (savedInstanceState != null) {
            pictureIndex = savedInstanceState.getInt(".pictureIndex", 0);
        }
        swipeView.applyDataSource(this, pictureIndex);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (swipeView != null && swipeView.getFirstCard().isShowingProfile()) {
            outState.putInt(".pictureIndex", swipeView.getPictureIndex());
        }
    }

    @Override
    public void onDestroyView() {
        // The picture shown on the top card is restored when the tab comes back.
        pictureIndex = swipeView.getFirstCard().isShowingProfile() ? swipeView.getPictureIndex() : 0;
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer = null;
        }
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwipeCardsFetched(SwipeCardsFetchedEvent event) {
        if (swipeView != null) {
            swipeView.refresh(true);
        }
    }

    /** DataSource: the cards SubscriptionState holds, top card first. */
    @Override
    public List<Profile> getProfiles() {
        return SubscriptionState.getInstance().getData();
    }

    /**
     * The swipe is counted here, before SwipeView rebinds, so the last one shows the out-of-swipes
     * card at once; the vote's reply then sets the backend's count.
     */
    @Override
    public void advance() {
        if (!getProfiles().isEmpty()) {
            getProfiles().remove(0);
        }
        addSwipesLeft(-1);
    }

    /**
     * Called by undo: the profile goes back on top of the stack and its swipe is given back.
     */
    @Override
    public void removeProfile(Profile profile) {
        getProfiles().remove(profile);
        getProfiles().add(0, profile);
        addSwipesLeft(1);
    }

    private void addSwipesLeft(int change) {
        int left = SubscriptionState.getInstance().getSwipesLeft();
        if (left >= 0 && left + change >= 0) {
            SubscriptionState.getInstance().setSwipesLeft(left + change);
        }
    }

    /**
     * Swipes left -1 means unlimited. A VIP user (e.g. right after a purchase, before the state is
     * fetched again) is never out of swipes.
     */
    @Override
    public boolean isLimitReached() {
        return !AppUserManager.getInstance().isVIP() && SubscriptionState.getInstance().getSwipesLeft() == 0;
    }

    @Override
    public int getRemainingSwipes() {
        int left = SubscriptionState.getInstance().getSwipesLeft();
        return AppUserManager.getInstance().isVIP() || left < 0 ? Integer.MAX_VALUE : left;
    }

    /** SwipeListener: the swiped card is still the top card when these run. */
    @Override
    public void onSwipeRight() {
        onSwiped(SwipeType.RIGHT);
    }

    @Override
    public void onSwipeLeft() {
        onSwiped(SwipeType.LEFT);
    }

    @Override
    public void onNoMoreProfiles() {
        emptyView.setVisibility(View.VISIBLE);
        // The last votes reach the server first, or the refill brings their cards back.
        if (votesInFlight == 0) {
            SubscriptionState.getInstance().refresh(getContext());
        } else {
            refillAfterVotes = true;
        }
    }

    private void onVoteDone(Context context) {
        if (--votesInFlight == 0 && refillAfterVotes) {
            refillAfterVotes = false;
            SubscriptionState.getInstance().refresh(context);
        }
    }

    private void onSwiped(SwipeType type) {
        // The view's context: the animation can end after the fragment left its activity.
        Context context = swipeView.getContext();
        if (swipeView.getFirstCard().isQuizQuestionShown()) {
            // A question card is answered yes (right) or no (left); the end card closes the quiz.
            // The intro card (only the like/nope buttons can move it) starts (right) or skips (left).
            TraitStore traitStore = TraitStore.getInstance();
            if (traitStore.getQuestionIndex() == 0) {
                if (type == SwipeType.RIGHT) {
                    traitStore.nextQuestion(context);
                } else {
                    traitStore.skipQuiz(context);
                }
            } else if (traitStore.getQuestionIndex() <= traitStore.getTraits().size()) {
                traitStore.saveAnswer(context, type == SwipeType.RIGHT ? 1 : 0);
                traitStore.nextQuestion(context);
            } else {
                traitStore.skipQuiz(context);
            }
        } else if (swipeView.getFirstCard().isShowingProfile() && swipeView.getLastSwiped() != null) {
            sendVote(context.getApplicationContext(), type, swipeView.getLastSwiped());

            int total = AppUserManager.getInstance().getProfile().getTracker().total;
            if (AppConfig.getInstance().getTutorialSwipeCounts().contains(total) && getActivity() instanceof MainMenuActivity) {
                ((MainMenuActivity) getActivity()).showTutorial(total);
            }
        }
    }

    /**
     * POST api/v2/swipes with the Swipe model. A reply whose relation is a match (5) posts
     * NewMatchEvent; 402 means the swipes ran out on the server.
     */
    private void sendVote(final Context context, SwipeType type, final Profile profile) {
        APIRequest request = new APIRequest(Request.Method.POST, "api/v2/swipes", new Gson().toJson(new Swipe(type, profile.getId(), null)), true);
        votesInFlight++;
        final int sent = ++countRequests;
        request.run(context, new TypedAPIRequestListener<BaseResponse<RelationsData>>(new TypeToken<BaseResponse<RelationsData>>() {}) {
            @Override
            public void onFailed(VolleyError error) {
                onVoteDone(context);
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 402) {
                    SubscriptionState.getInstance().setSwipesLeft(0);
                    if (swipeView != null) {
                        swipeView.refresh(true);
                    }
                }
            }

            @Override
            public void onSuccess(BaseResponse<RelationsData> response) {
                onVoteDone(context);
                readSwipesLeft(sent, response.meta);
                if (response.data == null || response.data.relations == null || response.data.relations.isEmpty()) {
                    return;
                }
                RelationResponse relation = response.data.relations.get(0);
                if (relation.getState() == Profile.MASK_MATCHED) {
                    Profile matched = relation.getProfile() != null ? relation.getProfile() : profile;
                    matched.setRelation(Profile.MASK_MATCHED);
                    CentralProfilesCache.getInstance().addProfileToCache(context, matched);
                    EventBus.getDefault().post(new NewMatchEvent(context.getString(R.string.screens_its_a_match),
                            String.format(context.getString(R.string.screens_you_and_x_liked_each_other), matched.getName()),
                            "profileId=" + matched.getId()));
                }
            }
        });
    }

    /**
     * Puts the last swiped profile back on top and takes its vote back on the server.
     */
    private void undo() {
        Profile last = swipeView.getLastSwiped();
        if (last == null || swipeView.getLastSwipeType() == null) {
            return;
        }
        swipeView.undoSwipe();
        final int sent = ++countRequests;
        APIRequest request = new APIRequest(Request.Method.DELETE, "api/v2/swipes/" + last.getId(), new HashMap<String, Object>(), true);
        request.run(getContext().getApplicationContext(), new TypedAPIRequestListener<BaseResponse<Object>>(new TypeToken<BaseResponse<Object>>() {}) {
            @Override
            public void onFailed(VolleyError error) {
            }

            @Override
            public void onSuccess(BaseResponse<Object> response) {
                readSwipesLeft(sent, response.meta);
            }
        });
    }

    private void readSwipesLeft(int sent, Map<String, Object> meta) {
        if (sent == countRequests && meta != null && meta.get("swipes_left") instanceof Number) {
            SubscriptionState.getInstance().setSwipesLeft(((Number) meta.get("swipes_left")).intValue());
        }
    }

    /**
     * Counts down to the swipe reset on the out-of-swipes card, then asks for fresh cards.
     */
    private void startResetTimer() {
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer = null;
        }
        long left = SubscriptionState.getInstance().getSwipesResetTime() - System.currentTimeMillis();
        if (left <= 0) {
            return;
        }
        resetTimer = new CountDownTimer(left, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                outOfSwipesView.setTimerText(String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
            }

            @Override
            public void onFinish() {
                resetTimer = null;
                if (getContext() != null) {
                    SubscriptionState.getInstance().refresh(getContext());
                }
            }
        };
        resetTimer.start();
    }
}
