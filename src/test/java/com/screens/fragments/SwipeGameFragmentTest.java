/*
 * Tests the swipe tab of MainMenuActivity against the seeded backend: card order, likes and skips,
 * undo, flings, quiz cards, the out-of-swipes card, the empty state and opening a profile. Buttons
 * are pressed with performClick. Views inside the top card get synthesized touch events instead,
 * because SwipeView takes every touch. The shared SubscriptionState deck is cleared before each
 * test. After each test, anna's votes on the cards she was dealt, her three quiz traits and the
 * tutorial remote-config value are put back. Votes are read back from the backend through a
 * profile's relation field, not from the app.
 */
package com.screens.fragments;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iap.ui.AbstractIapView;
import com.iap.ui.OutOfSwipesView;
import com.localhookupdating.android.R;
import com.managers.SubscriptionState;
import com.managers.TraitStore;
import com.obrora.scrollablegallery.ScrollableGalleryView;
import com.obrora.swipeview.SwipeView;
import com.quiz.views.QuizEndView;
import com.quiz.views.QuizQuestionView;
import com.quiz.views.QuizStartView;
import com.screens.views.ProfileChatOverlay;
import com.ui.activities.MainMenuActivity;
import com.zentera.AppUserManager;
import com.zentera.Profile;
import com.zentera.ProfileImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone, so the quiz card's buttons fit
public class SwipeGameFragmentTest extends AppTestSupport {

    private MainMenuActivity menu;
    private SwipeView swipeView;
    private final List<String> annasDeck = new ArrayList<>();

    @Before
    public void noCards() {
        // Cleared before each test, so the wait for cards in openSwipeTab cannot be satisfied by a
        // deck left over from an earlier test.
        SubscriptionState.getInstance().getData().clear();
    }

    /** Takes anna's new votes and quiz answers back, so the seed stays as other tests expect it. */
    @After
    public void restoreAnna() throws Exception {
        String token = server.tokenFor("anna");
        // Deletes her vote on every card she was dealt, whether or not this test voted on it.
        for (String id : annasDeck) call("DELETE", "swipes/" + id, token, null);
        for (String trait : new String[]{"smoker", "pets", "travel"})
            call("PUT", "me/traits", token, "{\"name\":\"" + trait + "\",\"value\":-1}");
        // Resets the value that photoTutorialAtAConfiguredSwipeCount sets.
        setRemoteConfig("tutorial_swipe_counts", "");
    }

    /** Anna's profile as the backend holds it. */
    private static String anna() throws Exception {
        return call("GET", "profiles/p1", server.tokenFor("anna"), null);
    }

    /** Anna's vote on a profile on the backend: 0 none, 1 liked, 2 skipped. */
    private static int vote(String profileId) throws Exception {
        String reply = call("GET", "profiles/" + profileId, server.tokenFor("anna"), null);
        // The vote sits in the two low bits of relation: a relation of 6, for example, gives 6 & 3
        // = 2, skipped.
        return Integer.parseInt(reply.replaceAll("(?s).*\"relation\":(\\d+).*", "$1")) & 3;
    }

    /** Logs in, opens the main menu (the swipe tab is its first tab) and waits for the cards. */
    private void openSwipeTab(String user, String password) {
        menu = startMainMenu(user, password);
        swipeView = menu.getSwipeGameFragment().swipeView;
        // Waits until the top card shows either a profile or the out-of-swipes view, the two
        // states a test starts from.
        waitFor(() -> swipeView.getFirstCard().isShowingProfile() || swipeView.getFirstCard().isOutOfSwipes());
        // Only anna's dealt cards are recorded, because restoreAnna cleans up only her votes.
        if (user.equals("anna")) for (Profile p : SubscriptionState.getInstance().getData()) annasDeck.add(p.getId());
        // away from the quiz interval and the photo tutorial unless a test asks for them
        AppUserManager.getInstance().getProfile().getTracker().total = 1;
        swipeView.refresh(true); // the cards behind were queued with the backend's own count
    }

    private String topName() {
        return ((TextView) swipeView.getFirstCard().findViewById(R.id.name_view)).getText().toString();
    }

    private String topId() {
        // The deck's first entry is the profile on the top card.
        return SubscriptionState.getInstance().getData().get(0).getId();
    }

    /** The quiz or out-of-swipes view that the top card holds. */
    private View topHosted() {
        ViewGroup layout = swipeView.getFirstCard().findViewById(R.id.out_of_swipes_view_layout);
        // Null when the top card holds no hosted view.
        return layout.getChildCount() > 0 ? layout.getChildAt(0) : null;
    }

    private void press(int button) {
        menu.findViewById(button).performClick();
    }

    /** Presses a button of the top card's quiz view and waits for the card to fly out. */
    private void answer(View button) {
        View card = topHosted();
        tap(button);
        // The hosted view is captured before the tap; the answer counts as done once the top card
        // holds a different one.
        waitFor(() -> topHosted() != card);
    }

    /** A finger tap low on a view inside the top card (SwipeView takes every touch and forwards it). */
    private void tap(View view) {
        settle(300); // SwipeView ignores touches for 250 ms after a card flew out
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        swipeView.getLocationInWindow(origin);
        // The point is given relative to SwipeView: horizontally at the view's centre, vertically
        // three quarters down. A 80×40 button at (100, 900) in a SwipeView at (0, 200) is tapped
        // at (140, 730).
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() * 0.75f;
        long t = SystemClock.uptimeMillis();
        swipeView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP at the same point 50 ms apart, with no MOVE in between.
        swipeView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void skipTo(String name) {
        while (!topName().equals(name)) {
            String top = topId();
            press(R.id.swipe_skip);
            // Each skip waits for the top id to change, so the next press lands on the new card.
            waitFor(() -> !topId().equals(top));
        }
    }

    private static <T> T find(View view, Class<T> type) {
        // A depth-first search for the first visible view of the type; a match that is not visible
        // is passed over, but its children are still searched.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void swipeTabShowsTheSeededProfiles() {
        openSwipeTab("anna", "anna1234");
        List<Profile> cards = SubscriptionState.getInstance().getData();
        assertEquals(cards.get(0).getName(), topName());
        // The top and second cards show the first two deck entries, in order.
        assertEquals(cards.get(1).getName(), ((TextView) swipeView.getSecondCard().findViewById(R.id.name_view)).getText().toString());
        assertTrue(annasDeck.contains("p5")); // Emil, her fan
        assertFalse(annasDeck.contains("p3")); // Carl, her match
        // The empty state stays hidden while cards remain.
        assertEquals(View.GONE, menu.findViewById(R.id.swipe_empty).getVisibility());
    }

    @Test
    public void likeAndSkipAreSentToTheBackend() throws Exception {
        openSwipeTab("anna", "anna1234");
        String liked = topId();
        int left = SubscriptionState.getInstance().getSwipesLeft();
        press(R.id.swipe_like);
        waitFor(() -> vote(liked) == 1);
        String skipped = topId();
        press(R.id.swipe_skip);
        waitFor(() -> vote(skipped) == 2);
        // Each vote uses up one swipe, so two presses lower the count by two.
        waitFor(() -> SubscriptionState.getInstance().getSwipesLeft() == left - 2);
    }

    @Test
    public void undoPutsTheCardBackAndTakesTheVoteBack() throws Exception {
        openSwipeTab("anna", "anna1234");
        String first = topId(), name = topName();
        int left = SubscriptionState.getInstance().getSwipesLeft();
        press(R.id.swipe_skip);
        waitFor(() -> vote(first) == 2);
        press(R.id.swipe_undo);
        // Undo puts the backend vote back to 0 and the same profile back on top.
        waitFor(() -> vote(first) == 0);
        assertEquals(name, topName());
        // The swipe spent on the undone vote is given back.
        waitFor(() -> SubscriptionState.getInstance().getSwipesLeft() == left);
    }

    @Test
    @Config(qualifiers = "+xxhdpi") // 1080 px wide, so a short drag alone snaps back
    public void aQuickFlingToTheLeftSkipsTheCard() throws Exception {
        openSwipeTab("anna", "anna1234");
        String first = topId();
        settle(300); // SwipeView ignores touches for 250 ms after a card flew out
        // Starts three quarters across, so the 200 px drag stays inside the view: at 1080 px wide
        // it runs from 810 to 610.
        float x = swipeView.getWidth() * 0.75f, y = swipeView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        swipeView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) // 200 px in 20 ms
            swipeView.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, x - 50 * i, y, 0));
        // The drag is too short to count by distance, so a backend vote of 2 shows that its speed
        // made it a skip.
        swipeView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x - 200, y, 0));
        waitFor(() -> vote(first) == 2);
    }

    @Test
    public void galleryReportsItsPictureLoadedWhenSomePicturesAreHidden() {
        openSwipeTab("anna", "anna1234");
        Profile me = AppUserManager.getInstance().getProfile(); // one shown picture, one hidden
        ScrollableGalleryView gallery = new ScrollableGalleryView(menu, null);
        ((ViewGroup) menu.findViewById(android.R.id.content)).addView(gallery, new FrameLayout.LayoutParams(400, 600));
        boolean[] loaded = new boolean[2];
        gallery.setOnPictureLoadedListener(() -> loaded[0] = true);
        gallery.loadProfile(me, 1); // past her one shown picture
        waitFor(() -> loaded[0]);

        Profile hiddenOnly = new Profile();
        ArrayList<ProfileImage> hidden = new ArrayList<>(me.getImages());
        hidden.removeAll(me.getValidImages());
        // A profile holding only the hidden images: all of anna's images minus the valid ones.
        hiddenOnly.setImages(hidden);
        gallery.setOnPictureLoadedListener(() -> loaded[1] = true);
        gallery.loadProfile(hiddenOnly, 0);
        // With nothing to show, the listener must still fire, and at once, since no wait comes
        // before this assertion.
        assertTrue(loaded[1]);
    }

    @Test
    public void likingAFanMakesAMatchAndOpensItsOverlay() {
        openSwipeTab("anna", "anna1234");
        skipTo("Emil");
        press(R.id.swipe_like);
        // Emil has already liked anna, so her like makes a match; the chat overlay is searched for
        // in the whole window.
        waitFor(() -> find(menu.getWindow().getDecorView(), ProfileChatOverlay.class) != null);
    }

    @Test
    public void quizCardsAskTheUnansweredTraitsAndSaveTheAnswers() throws Exception {
        openSwipeTab("anna", "anna1234");
        // With the tracker total set to 9, the next like brings up the quiz start card.
        AppUserManager.getInstance().getProfile().getTracker().total = 9;
        press(R.id.swipe_like);
        waitFor(() -> topHosted() instanceof QuizStartView);
        answer(((QuizStartView) topHosted()).getStartButton());
        answer(((QuizQuestionView) topHosted()).getYesView());
        answer(((QuizQuestionView) topHosted()).getNoView());
        // Start, then yes, no and skip for the three questions, each step waiting for its card to
        // leave.
        answer(((QuizQuestionView) topHosted()).getSkipView());
        assertTrue(topHosted() instanceof QuizEndView);
        press(R.id.swipe_like);
        waitFor(() -> swipeView.getFirstCard().isShowingProfile());
        assertFalse(TraitStore.getInstance().isQuizActive());
        // The stored answers in question order: yes as 1, no as 0 and a skipped question as -2.
        waitFor(() -> anna().contains("[{\"name\":\"smoker\",\"value\":1},{\"name\":\"pets\",\"value\":0},{\"name\":\"travel\",\"value\":-2}]"));
    }

    @Test
    public void skippingTheQuizIntroEndsTheQuiz() {
        openSwipeTab("anna", "anna1234");
        AppUserManager.getInstance().getProfile().getTracker().total = 9;
        press(R.id.swipe_like);
        waitFor(() -> topHosted() instanceof QuizStartView);
        // Skipping the intro card ends the quiz, and the next card shows a profile.
        press(R.id.swipe_skip);
        waitFor(() -> swipeView.getFirstCard().isShowingProfile());
        assertFalse(TraitStore.getInstance().isQuizActive());
    }

    @Test
    public void outOfSwipesShowsItsTimerAndItsBuyButtonOpensTheStore() {
        openSwipeTab("dana", "dana1234");
        // dana starts with no swipes left, so her top card is the out-of-swipes card.
        assertTrue(swipeView.getFirstCard().isOutOfSwipes());
        OutOfSwipesView view = (OutOfSwipesView) topHosted();
        // The timer reads hours, minutes and seconds; the pattern accepts 23 or 24 hours.
        waitFor(() -> ((TextView) view.findViewById(R.id.out_of_swipes_timer)).getText().toString().matches("2[34]:\\d\\d:\\d\\d"));
        // The buy button sits inside the card, so it gets a synthesized tap rather than
        // performClick.
        tap(view.getBuyButton());
        waitFor(() -> find(menu.getWindow().getDecorView(), AbstractIapView.class) != null);
    }

    @Test
    public void theLastSwipeShowsOutOfSwipesAtOnce() throws Exception {
        String token = server.tokenFor("ben");
        String email = register(token);
        // Nineteen skips on p7 through the API leave the new user one swipe, as the final count of
        // 0 confirms.
        for (int i = 0; i < 19; i++) call("POST", "swipes", token, "{\"type\":\"skip\",\"profile\":\"p7\"}");
        openSwipeTab(email, "pass1234");
        // With one swipe left, the card behind the top one is already the out-of-swipes card.
        assertTrue(swipeView.getSecondCard().isOutOfSwipes());
        press(R.id.swipe_like);
        waitFor(() -> swipeView.getFirstCard().isOutOfSwipes());
        settle(500);
        // Checked again after a pause, to show that the out-of-swipes card stays on top.
        assertTrue(swipeView.getFirstCard().isOutOfSwipes());
        assertEquals(0, SubscriptionState.getInstance().getSwipesLeft());
    }

    @Test
    public void aNewUsersSwipesAreCounted() throws Exception {
        openSwipeTab(register(server.tokenFor("ben")), "pass1234");
        press(R.id.swipe_like);
        // The tracker total counts the new user's first swipe.
        waitFor(() -> AppUserManager.getInstance().getProfile().getTracker().total == 1);
    }

    @Test
    public void noMoreProfilesShowsTheEmptyState() {
        openSwipeTab("anna", "anna1234");
        int cards = SubscriptionState.getInstance().getData().size();
        for (int i = 0; i < cards; i++) {
            int left = SubscriptionState.getInstance().getData().size();
            press(R.id.swipe_skip);
            // Skips every dealt card, waiting for the deck to shrink after each press.
            waitFor(() -> SubscriptionState.getInstance().getData().size() < left);
        }
        waitFor(() -> menu.findViewById(R.id.swipe_empty).getVisibility() == View.VISIBLE);
        // With the deck empty, the top card view is hidden.
        assertEquals(View.GONE, swipeView.getFirstCard().getVisibility());
    }

    @Test
    public void photoTutorialAtAConfiguredSwipeCount() {
        openSwipeTab("anna", "anna1234");
        // Set after the menu opened with a total of 1, so the next like reaches count 2 and brings
        // up the photo overlay.
        setRemoteConfig("tutorial_swipe_counts", "[2]");
        press(R.id.swipe_like);
        waitFor(() -> menu.addPictureOverlay.getVisibility() == View.VISIBLE);
    }

    @Test
    public void tapOpensTheProfileAndTheGalleryPositionIsKept() {
        openSwipeTab("anna", "anna1234");
        skipTo("Emil");
        RecyclerView pictures = swipeView.getFirstCard().getPicturesGallery().getPicturesView();
        // Scrolls Emil's card gallery to its second picture before the profile is opened.
        pictures.scrollToPosition(1);
        settle(200);
        // A tap on the card's info area opens the profile fragment.
        tap(swipeView.getFirstCard().getProfileInfoLayout());
        waitFor(() -> menu.fragmentNavigator.getCurrentFragment() instanceof ProfileFragment);
        menu.onBackPressed();
        waitFor(() -> menu.fragmentNavigator.getCurrentFragment() instanceof SwipeGameFragment);
        // Read again after going back, so the checks below use the swipe view now shown.
        swipeView = menu.getSwipeGameFragment().swipeView;
        waitFor(() -> swipeView.getFirstCard().isShowingProfile());
        settle(200);
        assertEquals("Emil", topName());
        // Back on the swipe tab, Emil is still on top and the gallery is still at picture 1.
        assertEquals(1, swipeView.getPictureIndex());
    }
}
