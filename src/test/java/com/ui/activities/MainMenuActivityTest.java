/*
 * Drives MainMenuActivity under Robolectric through its tabs, back order, toasts, pushes and deep
 * links, match overlay, name dialog, tutorial, badges, location, window insets and links. Results
 * are checked against the test backend and the shared singletons. Each test opens the menu through
 * open, which keeps the controller so closeMenu can pause, stop and destroy it after the test. A
 * test that opens a second menu calls closeMenu first, because open overwrites the controller.
 * Before each test, every EventBus subscriber left from earlier tests is unregistered, so stale
 * screens cannot answer this test's events.
 */
package com.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import com.conversations.ConversationManager;
import com.discovery.DiscoveryFragment;
import com.events.*;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.localhookupdating.android.R;
import com.managers.*;
import com.network.APIManager;
import com.screens.fragments.*;
import com.screens.views.ProfileChatOverlay;
import com.ui.activities.boarding.LoginOptionsActivity;
import com.ui.activities.free_trial.FreeTrialScreen1Activity;
import com.ui.activities.free_trial.FreeTrialScreen2Activity;
import com.zenmenia.FirebaseConversation;
import com.zenmenia.ToastData;
import com.zentera.AppUserManager;
import com.zentera.CentralProfilesCache;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest extends AppTestSupport {

    /**
     * Holds the latest menu opened through open, and closeMenu tears it down. Reopening overwrites
     * it, so the earlier menu must be closed first or it is never stopped.
     */
    private ActivityController<MainMenuActivity> controller;

    /** Counts DisplayCutoutEvents (EventBus needs a public subscriber class). */
    public static class Cutouts {
        public int count;

        @Subscribe
        public void on(DisplayCutoutEvent event) {
            // One per delivered event; keyboardCutoutAndNoInternet expects exactly one for a
            // single insets dispatch.
            count++;
        }
    }

    /** Screens of earlier tests never stopped (e.g. each logIn's LoginActivity) would answer this test's events. */
    @Before
    @SuppressWarnings("unchecked")
    public void dropStaleSubscribers() throws Exception {
        // Reflection reaches the default bus's private typesBySubscriber map, whose keys are the
        // registered subscribers.
        Field field = EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        // The keys are copied into a new list first, because unregister removes entries from the
        // same map while it is being iterated.
        for (Object subscriber : new ArrayList<>(((Map<Object, ?>) field.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    @After
    public void closeMenu() {
        // JUnit makes a new instance for each test, so this is null when open was never reached.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private MainMenuActivity open(Intent intent) {
        controller = Robolectric.buildActivity(MainMenuActivity.class, intent).setup();
        // Lets the menu's posted start-up work run before a test inspects the activity.
        settle(500);
        return controller.get();
    }

    private MainMenuActivity open(String user, String password) {
        return open(logIn(user, password));
    }

    /** A push or deep link that starts the app of a signed-in user: launcher, then main menu. */
    private MainMenuActivity launchWith(Intent push) {
        // logIn is called for the stored session only; its intent is dropped, because the launcher
        // decides what to start.
        logIn("anna", "anna1234");
        // The launcher receives the push intent, and the intent it starts is what open builds the
        // menu from.
        LoginOptionsActivity launcher = Robolectric.buildActivity(LoginOptionsActivity.class, push).setup().get();
        return open(nextStarted(launcher));
    }

    private static Object top(MainMenuActivity menu) {
        return menu.fragmentNavigator.getCurrentFragment();
    }

    private static void select(MainMenuActivity menu, int tab) {
        // settle(300) outlasts the 200 ms tab lock, so the next select is not dropped.
        menu.tabLayout.getTabAt(tab).select();
        settle(300);
    }

    private static void clickRow(MainMenuActivity menu, int position) {
        ListView list = menu.findViewById(R.id.list_view);
        // The row view comes straight from the adapter, so the click reaches the item listener
        // without a layout pass.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        settle(300);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A new account whose name is empty; returns its e-mail (password "pass1234"). */
    private static String userWithoutName() throws Exception {
        // Both calls use the token the server holds for a seed account; register returns the new
        // account's e-mail.
        String token = server.tokenFor("ben"), email = register(token);
        call("PUT", "me", token, "{\"profile\":{\"name\":\"\"}}");
        return email;
    }

    @Test
    public void tabsSelectReselectAndLock() {
        MainMenuActivity menu = open("anna", "anna1234");
        View root = menu.getRootView();
        // The menu opens on the swipe tab, not on tab 0.
        assertTrue(top(menu) instanceof SwipeGameFragment);

        // No settle follows, so the lock started by this select is still active for the next
        // lines.
        menu.tabLayout.getTabAt(0).select();
        assertTrue(top(menu) instanceof HomeFragment);
        // the 200 ms lock: tabs disabled, a reselect inside it is dropped
        ViewGroup strip = (ViewGroup) menu.tabLayout.getChildAt(0);
        assertFalse(strip.getChildAt(1).isEnabled());
        // The name changes only in memory; the home header shows it only after a reselect
        // refreshes it.
        AppUserManager.getInstance().getProfile().setName("Annie");
        // This reselect falls inside the lock and is dropped, so the header still shows the old
        // name.
        menu.tabLayout.getTabAt(0).select();
        assertEquals("Anna, 27", text(root, R.id.home_name));
        settle(300);
        assertTrue(strip.getChildAt(1).isEnabled());
        // Once the lock has passed, reselecting tab 0 refreshes the header with the changed name.
        menu.tabLayout.getTabAt(0).select();
        assertEquals("Annie, 27", text(root, R.id.home_name));

        // discovery: reselect backs out of a profile
        select(menu, 1);
        // Row 0 of the discovery list opens a profile on top of the tab.
        clickRow(menu, 0);
        assertTrue(top(menu) instanceof ProfileFragment);
        select(menu, 1);
        assertTrue(top(menu) instanceof DiscoveryFragment);

        // fans: the fans FansManager holds
        select(menu, 3);
        assertTrue(top(menu) instanceof FansFragment);
        // findViewById returns the first text1 in the tree, which is the first fans row.
        assertEquals("Emil, 26", text(root, android.R.id.text1));

        // chat: reselect clears the stack back to the list
        select(menu, 4);
        // The first chat row, found the same way.
        assertEquals("Carl", text(root, android.R.id.text1));
        clickRow(menu, 0);
        assertTrue(top(menu) instanceof ChatDetailFragment);
        assertEquals("Hi Anna!", text(root, R.id.chat_last_message));
        select(menu, 4);
        assertTrue(top(menu) instanceof ChatListFragment);
        // The menu keeps the tag ".chatTab" as currentTab while the chat tab is shown.
        assertEquals(".chatTab", menu.currentTab);
    }

    @Test
    public void backOrder() {
        MainMenuActivity menu = open("anna", "anna1234");
        // Visiting tabs 0, 3 and 4 in that order builds the tab history that the later presses
        // unwind in reverse.
        select(menu, 0);
        select(menu, 3);
        select(menu, 4);
        clickRow(menu, 0);
        // Tapping the chat header pushes the partner's profile over the chat detail.
        menu.findViewById(R.id.chat_header).performClick();
        settle(300);
        // Three layers now cover the profile. Each press below closes one: the tutorial first,
        // then the chat overlay, then the success view.
        menu.showTutorial(10);
        menu.openProfileOverlay(CentralProfilesCache.getInstance().getProfile("p5"));
        menu.setIapSuccessVisible(true);

        menu.onBackPressed();
        assertEquals(View.GONE, menu.addPictureOverlay.getVisibility());
        assertEquals(View.VISIBLE, menu.chatOverlay.getVisibility());
        menu.onBackPressed();
        assertEquals(View.GONE, menu.chatOverlay.getVisibility());
        menu.onBackPressed();
        assertEquals(View.GONE, menu.findViewById(R.id.iap_success_view).getVisibility());
        assertTrue(top(menu) instanceof ProfileFragment);
        menu.onBackPressed();   // the profile's BackHandler
        assertTrue(top(menu) instanceof ChatDetailFragment);
        // the tutorial over a chat: one press closes both
        menu.showTutorial(10);
        menu.onBackPressed();
        assertEquals(View.GONE, menu.addPictureOverlay.getVisibility());
        assertTrue(top(menu) instanceof ChatListFragment);
        // Each tab-history press follows a settle(300), which is longer than the 200 ms tab lock.
        settle(300);
        menu.onBackPressed();   // tab history
        assertTrue(top(menu) instanceof FansFragment);
        settle(300);
        menu.onBackPressed();
        assertTrue(top(menu) instanceof HomeFragment);
        settle(300);
        menu.onBackPressed();
        // The swipe tab is the first entry in the history; with nothing left, the next press
        // finishes the activity.
        assertTrue(top(menu) instanceof SwipeGameFragment);
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void tabScreensShowTheManagersData() throws Exception {
        MainMenuActivity menu = open("anna", "anna1234");
        select(menu, 0);
        // notification settings: turning on is VIP, a non-VIP gets the trial and a pending switch
        menu.findViewById(R.id.home_notifications).performClick();
        settle(300);
        NotificationSettingsFragment settings = (NotificationSettingsFragment) top(menu);
        assertTrue(settings.getPushSwitch().isChecked());
        // Turning push off needs no VIP, and the change reaches the stored profile after the
        // settle.
        settings.getPushSwitch().setChecked(false);
        settle(500);
        assertFalse(AppUserManager.getInstance().getProfile().isEnablePush());
        // A non-VIP turning push on starts the second trial screen, keeps the switch off, and
        // marks the change pending with the spinner shown.
        settings.getPushSwitch().setChecked(true);
        assertEquals(FreeTrialScreen2Activity.class.getName(), nextStarted(menu).getComponent().getClassName());
        assertTrue(settings.isPushPending());
        assertFalse(settings.getPushSwitch().isChecked());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.notifications_push_loading).getVisibility());
        // A cancelled trial result delivered to the menu hides the spinner.
        shadowOf(menu).receiveResult(new Intent(menu, FreeTrialScreen2Activity.class), android.app.Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, menu.findViewById(R.id.notifications_push_loading).getVisibility());
        // Puts the backend setting back to unmuted, so later tests see the seed account unchanged.
        call("PUT", "me", server.tokenFor("anna"), "{\"profile\":{\"settings\":{\"mute_push_notifications\":false}}}");
    }

    @Test
    public void toastsByTypeWithDropsTapsAndQueue() {
        MainMenuActivity menu = open("anna", "anna1234");
        // Hides any toast shown at start-up, so the visibility checks start from GONE.
        menu.hideToastView();
        View toast = menu.toastView;
        // Removing p5 from the seen set makes the next p5 toast count as a new match.
        SeenProfilesTracker.getInstance().getSeenIds().remove("p5");

        // A type 0 toast with an empty title is filled in as a match toast, using the profile
        // named in its data string.
        EventBus.getDefault().post(new ToastData("", "", "profileId=p5", 0, 0));
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals("New match!", text(toast, R.id.toast_title));
        assertEquals("You and Emil like each other.", text(toast, R.id.toast_subtitle));
        // Tapping the match toast hides it, opens that chat with the profile on top, and marks p5
        // seen.
        toast.performClick();
        settle(300);
        assertEquals(View.GONE, toast.getVisibility());
        assertTrue(top(menu) instanceof ProfileFragment);   // the chat opened with its profile on top
        assertTrue(SeenProfilesTracker.getInstance().getSeenIds().contains("p5"));

        // drops: a seen match, the own profile, the person whose chat is open, a profile that can't be had
        EventBus.getDefault().post(new ToastData("", "", "profileId=p5", 0, 0));
        EventBus.getDefault().post(new ToastData("Me", "", "profileId=p1", 0, 1));
        // Back pops the profile so the p5 chat is on top; a chat toast from that same person is
        // then dropped.
        menu.onBackPressed();
        assertEquals("p5", ((ChatDetailFragment) top(menu)).getProfile().getId());
        EventBus.getDefault().post(new ToastData("Hi", "", "profileId=p5", 0, 1));
        // p404 cannot be loaded, so its toast is dropped too; the settle lets the failed lookup
        // finish.
        EventBus.getDefault().post(new ToastData("Hi", "", "profileId=p404", 0, 1));
        settle(500);
        assertEquals(View.GONE, toast.getVisibility());

        // type 1 opens the chat; type 2 (fans) opens the fans tab; type 3 only hides
        EventBus.getDefault().post(new ToastData("Carl", "Hello", "profileId=p3", 0, 1));
        assertEquals("Hello", text(toast, R.id.toast_subtitle));
        toast.performClick();
        settle(300);
        assertEquals("p3", ((ChatDetailFragment) top(menu)).getProfile().getId());
        // showToast is called directly with a null first argument; a type 2 toast hides its
        // subtitle row.
        menu.showToast(null, new ToastData("2 new fans", "", "", 0, 2));
        assertEquals(View.GONE, toast.findViewById(R.id.toast_subtitle).getVisibility());
        toast.performClick();
        settle(300);
        assertTrue(top(menu) instanceof FansFragment);

        // the queue: the next toast shows when the one on screen goes
        ToastQueue.getInstance().enqueue(new ToastData("First", "", "profileId=p3", R.drawable.toast_background, 3));
        ToastQueue.getInstance().enqueue(new ToastData("Second", "", "profileId=p3", R.drawable.toast_background, 3));
        // dismiss() with nothing on screen lets the queue show its first entry.
        ToastQueue.getInstance().dismiss();
        assertEquals("First", text(toast, R.id.toast_title));
        // A type 3 tap only hides the toast, and the queue shows the next entry at once.
        toast.performClick();
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals("Second", text(toast, R.id.toast_title));
        // The second toast goes away by itself within the 3.5 s, and a type 3 toast never changes
        // the fans tab.
        settle(3500);
        assertEquals(View.GONE, toast.getVisibility());
        assertTrue(top(menu) instanceof FansFragment);
    }

    @Test
    public void pushesAndDeepLinksRoute() {
        // The chat/profile route opens the chat tab with the profile over the p3 conversation.
        MainMenuActivity menu = launchWith(new Intent().putExtra("route", "chat/profile").putExtra("profileId", "p3"));
        assertEquals(".chatTab", menu.currentTab);
        assertTrue(top(menu) instanceof ProfileFragment);
        menu.onBackPressed();
        assertEquals("p3", ((ChatDetailFragment) top(menu)).getProfile().getId());
        // Closed before each relaunch, because open overwrites the controller.
        closeMenu();

        menu = launchWith(new Intent().putExtra("route", "chat/conversation").putExtra("profileId", "p404"));
        // p404 cannot be loaded, so the menu ends up on the swipe tab; waitFor allows time for the
        // failed lookup.
        waitFor(() -> top(controller.get()) instanceof SwipeGameFragment);
        closeMenu();

        // The match route shows the chat overlay over the swipe tab instead of switching tabs.
        menu = launchWith(new Intent().putExtra("route", "match").putExtra("profileId", "p5"));
        assertEquals(View.VISIBLE, menu.chatOverlay.getVisibility());
        assertTrue(top(menu) instanceof SwipeGameFragment);
        closeMenu();

        menu = launchWith(new Intent().putExtra("link", "app://trial"));
        Intent trial = nextStarted(menu);
        assertEquals(FreeTrialScreen1Activity.class.getName(), trial.getComponent().getClassName());
        closeMenu();

        // The VIEW intent with tab=requests opens the chat list on a page that is empty for this
        // account.
        menu = launchWith(new Intent(Intent.ACTION_VIEW, Uri.parse("app://open/chat?tab=requests")));
        assertTrue(top(menu) instanceof ChatListFragment);
        assertEquals(0, ((ListView) menu.findViewById(R.id.list_view)).getCount());
    }

    @Test
    public void newMatchOpensTheOverlayOrQueuesAToast() {
        MainMenuActivity menu = open("anna", "anna1234");
        menu.hideToastView();
        // A new match opens the chat overlay, attached directly to the menu's root view.
        EventBus.getDefault().post(new NewMatchEvent("", "", "profileId=p5"));
        ProfileChatOverlay overlay = menu.chatOverlay;
        assertEquals(menu.getRootView(), overlay.getParent());
        assertEquals("You and Emil liked each other.", text(overlay, R.id.overlay_subtitle));

        // a second match while it is open becomes a queued toast, not a second overlay
        SeenProfilesTracker.getInstance().getSeenIds().remove("p3");
        EventBus.getDefault().post(new NewMatchEvent("", "", "profileId=p3"));
        // The same overlay stays open, and the second match appears as a toast instead.
        assertEquals(overlay, menu.chatOverlay);
        assertEquals("You and Carl like each other.", text(menu.toastView, R.id.toast_subtitle));

        // The overlay survives a pause and resume, and its chat button still works afterwards.
        controller.pause().resume();
        // Tapping chat detaches the overlay and opens the p5 chat detail.
        overlay.findViewById(R.id.overlay_chat).performClick();
        settle(300);
        assertNull(overlay.getParent());
        assertEquals("p5", ((ChatDetailFragment) top(menu)).getProfile().getId());
    }

    @Test
    public void nameDialogSavesAValidName() throws Exception {
        // An account with an empty name gets the name dialog as soon as the menu opens.
        MainMenuActivity menu = open(userWithoutName(), "pass1234");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.name);
        Button next = dialog.findViewById(R.id.continue_button);
        TextInputLayout layout = dialog.findViewById(R.id.name_input_layout);
        // The continue button starts disabled and stays disabled while the input is invalid.
        assertFalse(next.isEnabled());
        // This name is rejected, and the error shows it lowercased.
        name.setText("Staff");
        assertEquals("Invalid name: staff", layout.getError().toString());
        assertFalse(next.isEnabled());
        // A digit brings up the invalid-characters message.
        name.setText("J0e");
        assertEquals(menu.getString(R.string.name_invalid_characters), layout.getError().toString());
        // Whitespace only brings up the general name hint.
        name.setText("  ");
        assertEquals(menu.getString(R.string.name_info_string), layout.getError().toString());
        assertFalse(next.isEnabled());
        // Surrounding spaces are accepted and trimmed: the saved name is "Sam Lee".
        name.setText(" Sam Lee ");
        assertTrue(next.isEnabled());
        next.performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("Sam Lee", AppUserManager.getInstance().getProfile().getName());
        AppUserManager.getInstance().setProfile(null, null); // a new process reads the stored profile
        // Rebuilding the profile from storage shows the name was persisted, not only set in
        // memory.
        AppUserManager.getInstance().loadCachedUserProfile(menu);
        assertEquals("Sam Lee", AppUserManager.getInstance().getProfile().getName());
    }

    @Test
    public void nameDialogAltStaysOpenWhenTheSaveFails() throws Exception {
        // ui_version v2 selects the alternative popup layout; the wait makes sure Remote Config
        // returns it before the menu reads it.
        setRemoteConfig("ui_version", "v2");
        waitFor(() -> "v2".equals(FirebaseRemoteConfig.getInstance().getString("ui_version")));
        MainMenuActivity menu = open(userWithoutName(), "pass1234");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(R.layout.name_popup_layout_alt, shadowOf(dialog).getView().getSourceLayoutResId());
        ((EditText) dialog.findViewById(R.id.name)).setText("Sam");
        // The save request is made with a replaced token so it fails.
        APIManager.getInstance().saveToken("expired");
        dialog.findViewById(R.id.continue_button).performClick();
        settle(1000);
        // After the failed save, the dialog stays open, the name stays empty and the loading
        // overlay is hidden again.
        assertTrue(dialog.isShowing());
        assertEquals("", AppUserManager.getInstance().getProfile().getName());
        assertEquals(View.GONE, menu.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void tutorialShowsTheRejectedPhotoOrATitle() {
        MainMenuActivity menu = open("anna", "anna1234");
        // This account has a rejected photo; the wait lets the image cache learn of it before
        // showTutorial.
        waitFor(() -> ImageCache.getInstance().getRejectedPhotoUri() != null);
        menu.showTutorial(10);
        View overlay = menu.addPictureOverlay;
        assertEquals(menu.getString(R.string.uploaded_photo_rejected_title), text(overlay, R.id.upload_photo_title));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.upload_popup_rejected_overlay).getVisibility());
        // The close button hides the tutorial overlay.
        overlay.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        closeMenu();

        menu = open("ben", "ben12345");
        // The second account has no rejected photo, so the cache must first drop the previous
        // account's.
        waitFor(() -> ImageCache.getInstance().getRejectedPhotoUri() == null);
        menu.showTutorial(10);   // the first of AppConfig's tutorial counts: the first title
        assertEquals(menu.getResources().getStringArray(R.array.upload_photo_titles)[0], text(menu.addPictureOverlay, R.id.upload_photo_title));
        assertEquals(View.GONE, menu.findViewById(R.id.upload_popup_rejected_overlay).getVisibility());
    }

    @Test
    public void badgesCountUnreadChatsAndFans() {
        MainMenuActivity menu = open("anna", "anna1234");
        // The start-up fetch gives a chat badge of 1, a fans badge of 1 and a new-fan toast.
        waitFor(() -> "1".equals(menu.chatBadge.getText().toString()));
        assertEquals(View.VISIBLE, menu.chatBadge.getVisibility());
        assertEquals("1", menu.fansBadge.getText().toString());
        assertEquals("You have 1 new fan", text(menu.toastView, R.id.toast_title));

        // read up to the last message (equal times): no longer unread
        FirebaseConversation c1 = ConversationManager.getInstance().getData().get(0);
        // Setting the user's lastSeen equal to the conversation timestamp counts as read, so equal
        // times are not unread.
        c1.lastSeen.put("p1", c1.timestamp);
        // The update event makes the menu recount, and the badge becomes INVISIBLE, not GONE.
        EventBus.getDefault().post(new ConversationsUpdatedEvent());
        assertEquals(View.INVISIBLE, menu.chatBadge.getVisibility());

        // a fetch with no new fans, or on the fans tab, shows no toast
        menu.hideToastView();
        // A second fetch finds no new fans, so no toast appears.
        FansManager.getInstance().fetch(menu);
        settle(500);
        assertEquals(View.GONE, menu.toastView.getVisibility());
    }

    @Test
    public void resumeSendsTheLocation() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.53);    // where Carl is
        here.setLongitude(13.38);
        here.setTime(System.currentTimeMillis());
        // Both an enabled GPS provider and a last-known fix are set up for the menu to read on
        // resume.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        open("anna", "anna1234");
        settle(500);
        // p3's distance as seen by the signed-in user; under 0.01 means the sent fix matched the
        // coordinates set above.
        JsonObject carl = new JsonParser().parse(call("GET", "profiles/p3", server.tokenFor("anna"), null)).getAsJsonObject();
        assertTrue(carl.getAsJsonObject("data").getAsJsonObject("profile").get("distance").getAsDouble() < 0.01);
    }

    @Test
    public void keyboardCutoutAndNoInternet() {
        MainMenuActivity menu = open("anna", "anna1234");
        // the soft keyboard takes the lower half of the window: the tab bar goes, the height is kept
        View decor = menu.getWindow().getDecorView();
        int height = decor.getHeight();
        // Shrinking the display to half and dispatching a global layout makes the keyboard appear
        // to cover the rest.
        shadowOf(menu.getWindowManager().getDefaultDisplay()).setHeight(height / 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, menu.tabLayout.getVisibility());
        // The keyboard height is the decor height minus the visible height: for 1001 px the
        // display becomes 500 and the keyboard 501.
        assertEquals(height - height / 2, menu.getKeyboardHeight());
        shadowOf(menu.getWindowManager().getDefaultDisplay()).setHeight(height);
        // Restoring the height hides the keyboard, but the tab bar returns only after a delay, so
        // it is GONE until settle(200).
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, menu.tabLayout.getVisibility());
        settle(200);
        assertEquals(View.VISIBLE, menu.tabLayout.getVisibility());
        assertEquals(0, menu.getKeyboardHeight());

        Cutouts cutouts = new Cutouts();
        EventBus.getDefault().register(cutouts);
        // A cutout with an 80 px top inset, dispatched to the fragment placeholder, becomes
        // safeInsetTop and posts one DisplayCutoutEvent.
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)).build();
        menu.findViewById(R.id.fragment_placeholder).dispatchApplyWindowInsets(insets);
        // Unregistered before the asserts, so only events from this dispatch are counted.
        EventBus.getDefault().unregister(cutouts);
        assertEquals(80, menu.safeInsetTop);
        assertEquals(1, cutouts.count);

        ConnectivityManager net = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, opening the chat tab makes the list's fetch show the no-internet
        // dialog.
        shadowOf(net).setActiveNetworkInfo(null);
        select(menu, 4);   // the chat list asks for the conversations
        assertEquals(menu.getString(R.string.no_internet_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void linksOpenTheWebPagesOrTheTrial() {
        MainMenuActivity menu = open("anna", "anna1234");
        // tos: links go to WebActivity with the terms URL from resources as an extra.
        menu.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tos:terms")));
        Intent web = nextStarted(menu);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(menu.getString(R.string.tos_url), web.getStringExtra(".webviewUrlExtra"));
        menu.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("app://iap")));
        assertEquals(FreeTrialScreen2Activity.class.getName(), nextStarted(menu).getComponent().getClassName());
        // Other URLs are passed on with their data unchanged.
        menu.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        assertEquals("https://example.com/", nextStarted(menu).getDataString());
    }

    @Test
    public void startupLoadsTheUsersData() {
        open("anna", "anna1234");
        // Waits until both the conversation and fans lists are loaded; each has exactly one entry
        // for this account.
        waitFor(() -> ConversationManager.getInstance().getData().size() == 1 && FansManager.getInstance().getData().size() == 1);
        assertEquals("p3", ConversationManager.getInstance().getData().get(0).getOtherId());
        assertEquals("p5", FansManager.getInstance().getData().get(0).getId());
        // The chat partner p3 is already marked seen after start-up.
        assertTrue(SeenProfilesTracker.getInstance().getSeenIds().contains("p3"));
    }
}
