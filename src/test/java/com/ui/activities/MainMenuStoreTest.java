/*
 * Covers MainMenuActivity's store flows: the out-of-swipes and V2 stores, buying, restoring, and
 * the trial behind the push switch. They run against the test backend and a stubbed BillingClient.
 * Purchases are staged with setTestPurchase and completeNextFlowWith, and registered on the server
 * when they should verify. Every menu opened through menu is kept so forgetPurchases can stop it
 * and take it off the EventBus. The staged purchase and trialUsed are reset between tests. Tests
 * where a purchase succeeds use a fresh account from newUser, so seed accounts do not become VIP.
 */
package com.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;
import com.iap.IapUpdateEvent;
import com.iap.datamodel.FeatureDataModel;
import com.iap.manager.BillingManager;
import com.iap.manager.UnlockableFeatureManager;
import com.iap.ui.IapView;
import com.iap.ui.IapViewV2;
import com.iap.ui.OutOfSwipesView;
import com.localhookupdating.android.R;
import com.managers.SubscriptionState;
import com.preferences.Preferences;
import com.screens.fragments.NotificationSettingsFragment;
import com.ui.activities.free_trial.FreeTrialScreen1Activity;
import com.ui.activities.free_trial.FreeTrialScreen2Activity;
import com.zentera.AppUserManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuStoreTest extends AppTestSupport {

    /**
     * Counts accounts made in this JVM so each new e-mail differs; nanoTime adds a further unique
     * part.
     */
    private static int users;
    /**
     * Every menu opened through menu, so forgetPurchases can stop all of them, including several
     * from one test.
     */
    private final List<ActivityController<MainMenuActivity>> menus = new ArrayList<>();

    /** Counts IapUpdateEvents (EventBus needs a public subscriber class). */
    public static class IapUpdates {
        public int count;

        @Subscribe
        public void on(IapUpdateEvent event) {
            // One per event; registeredPurchaseMakesTheUserVip expects exactly one for a single
            // purchase.
            count++;
        }
    }

    @Before
    public void noPurchases() {
        // The billing stub reports no purchase unless a test stages one.
        BillingClient.setTestPurchase(null);
        // Fixes the trial product id to the SKU that billingSetupLooksUpWhetherTheTrialWasUsed
        // stages.
        BillingManager.getInstance().setTrialSubProductId("vip_trial_1_month");
    }

    @After
    public void forgetPurchases() throws Exception {
        for (ActivityController<MainMenuActivity> menu : menus) menu.pause().stop(); // off the EventBus
        BillingClient.setTestPurchase(null);
        // trialUsed is private, so reflection clears it; otherwise a test that found the trial
        // used would leave it set for later tests.
        Field used = BillingManager.class.getDeclaredField("trialUsed");
        used.setAccessible(true);
        used.set(BillingManager.getInstance(), false);
    }

    /** POST on the backend as the holder of session token; returns the HTTP status. */
    private static int post(String path, String token, String json) throws Exception {
        // The URL is the server base plus api/v2/ and the path; the session token goes in the
        // X-TOKEN header.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "api/v2/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-TOKEN", token);
        // The body stream is closed before getResponseCode, which then completes the request and
        // reads the status.
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    /**
     * A new account (so a purchase leaves the seed users as they are), of a gender no seed user
     * asks for, so it stays out of their swipe decks; returns its e-mail, password "pass1234".
     */
    private static String newUser(String[] sessionToken) throws Exception {
        // The e-mail combines the counter and nanoTime, for example store1-<nanos>@example.com.
        String email = "store" + (++users) + "-" + System.nanoTime() + "@example.com";
        // The array's slot receives the server's token for a seed account; it is used for
        // auth/register and handed back to the caller.
        sessionToken[0] = server.tokenFor("ben");
        // Registration must answer 200, so a failure shows here instead of later at login.
        assertEquals(200, post("auth/register", sessionToken[0], "{\"email\":\"" + email
                + "\",\"password\":\"pass1234\",\"name\":\"Sam\",\"gender\":\"other\",\"age\":30}"));
        return email;
    }

    /** startMainMenu, keeping the activity to stop it afterwards. */
    private MainMenuActivity menu(String user, String password) {
        // The controller is added before the settle, so it is stopped in forgetPurchases even if a
        // later step fails.
        menus.add(Robolectric.buildActivity(MainMenuActivity.class, logIn(user, password)).setup());
        settle(500);
        return menus.get(menus.size() - 1).get();
    }

    private MainMenuActivity newUserMenu() throws Exception {
        MainMenuActivity menu = menu(newUser(new String[1]), "pass1234");
        // Waits until the billing manager lists at least six products, whose prices the store
        // tests read.
        waitFor(() -> BillingManager.getInstance().getProducts().size() >= 6);
        return menu;
    }

    private static Purchase purchase(String token, String sku) throws Exception {
        // The purchase is built from JSON carrying productId, purchaseToken and the package name,
        // with an empty signature.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"packageName\":\"com.localhookupdating.android\"}", "");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialogTitled(String title) {
        // Polls until the newest dialog carries the given title, because restore results arrive
        // later.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The notification settings screen, reached through the home tab. */
    private static NotificationSettingsFragment settings(MainMenuActivity menu) {
        ((TabLayout) menu.findViewById(R.id.main_tabs)).getTabAt(0).select();
        settle(300);
        menu.findViewById(R.id.home_notifications).performClick();
        settle(300);
        // The cast fails if the tap did not put the settings screen on top.
        return (NotificationSettingsFragment) menu.fragmentNavigator.getCurrentFragment();
    }

    private static void restore(MainMenuActivity menu) {
        settings(menu).getView().findViewById(R.id.settings_restore_purchases).performClick();
    }

    @Test
    public void outOfSwipesOpensTheStoreOnTheSwipesPage() {
        MainMenuActivity menu = menu("dana", "dana1234");
        // Waits for the products, the swipe fragment and its out-of-swipes layout on screen, which
        // this account reaches at start-up.
        waitFor(() -> BillingManager.getInstance().getProducts().size() >= 6 && menu.swipeGameFragment != null
                && menu.swipeGameFragment.swipeView.getOutOfSwipesLayout().isShown());
        View buy = ((OutOfSwipesView) menu.swipeGameFragment.swipeView.getOutOfSwipesLayout()).getBuyButton();
        // A per-profile preference key counting store openings; before is read, so the test works
        // whatever earlier tests stored.
        String counter = ".iapCounter" + AppUserManager.getInstance().getProfile().getId();
        int before = Preferences.getInt(menu, counter, 0);

        buy.performClick();
        settle(300);
        assertTrue(menu.iapView instanceof IapView);
        assertEquals(View.VISIBLE, menu.iapView.getVisibility());
        ViewPager pages = menu.iapView.findViewById(R.id.iap_view_pager);
        // Seven feature pages, matched by seven bullets below.
        assertEquals(7, pages.getAdapter().getCount());
        View first = (View) pages.getAdapter().instantiateItem(new FrameLayout(menu), 0);
        assertEquals("Unlimited swipes", text(first, R.id.feature_title));
        assertEquals(7, ((ViewGroup) menu.iapView.findViewById(R.id.iap_bullets_layout)).getChildCount());
        assertEquals("$2.33/week", text(menu.iapView, R.id.left_option_price));
        assertEquals("Total payment $29.99", text(menu.iapView, R.id.middle_option_total_payment));
        assertEquals("12", text(menu.iapView, R.id.right_option_length));
        // Page 1 arriving with no swipe shows that the pager advances by itself.
        waitFor(() -> pages.getCurrentItem() == 1); // auto-slide
        menu.iapView.findViewById(R.id.iap_close).performClick();
        assertEquals(View.GONE, menu.iapView.getVisibility());
        // Each store opening adds one to the counter.
        assertEquals(before + 1, Preferences.getInt(menu, counter, 0));

        // the call whose count is listed in iap_trial_triggers opens the trial offer instead
        setRemoteConfig("iap_trial_triggers", "[" + (before + 2) + "]");
        View store = menu.iapView;
        buy.performClick();
        assertEquals(FreeTrialScreen2Activity.class.getName(), nextStarted(menu).getComponent().getClassName());
        // The same store view object is kept, so this tap built no new store.
        assertTrue(store == menu.iapView);
        assertEquals(before + 2, Preferences.getInt(menu, counter, 0));
    }

    @Test
    public void storeV2FollowsTheAppConfigTheme() {
        MainMenuActivity menu = menu("anna", "anna1234");
        waitFor(() -> BillingManager.getInstance().getProducts().size() >= 6);
        // The keys are set together: the app_config theme picks IapViewV2, alongside an empty
        // trigger list, four V2 products and the trial on close.
        Map<String, Object> config = new HashMap<>();
        config.put("app_config", "{\"in_app\":{\"theme\":\"v2\"}}");
        config.put("iap_trial_triggers", "[]");
        config.put("iap_store_products_v2", "[\"vip_1_month\",\"vip_3_months\",\"vip_6_months\",\"vip_1_year\"]");
        config.put("show_trial_on_iap_close", true);
        setRemoteConfig(config);

        menu.showIap(FeatureDataModel.WHO_LIKED_YOU_FEATURE_INDEX);
        settle(300);
        assertTrue(menu.iapView instanceof IapViewV2);
        ViewPager pages = menu.iapView.findViewById(R.id.iap_view_pager);
        View first = (View) pages.getAdapter().instantiateItem(new FrameLayout(menu), 0);
        assertEquals("See who liked you", text(first, R.id.feature_title));
        assertEquals("Limited time", text(menu.iapView, R.id.save_text1));
        assertEquals("Save 33%", text(menu.iapView, R.id.save_text2));
        assertEquals("Save 67%", text(menu.iapView, R.id.save_text4));
        assertEquals("$19.99", text(menu.iapView, R.id.price_text2));
        // an option shows inside the window, where a tap selects it
        Rect shown = new Rect();
        // getGlobalVisibleRect is true only when part of the view is on screen, and it gives the
        // window coordinates used for the taps.
        assertTrue(menu.iapView.findViewById(R.id.iap_option3).getGlobalVisibleRect(shown));
        View window = menu.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // A real down/up pair through the decor view reaches the option only if nothing covers
        // that point.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
        settle(100);
        // The tapped option shows its shadow.
        assertEquals(View.VISIBLE, menu.iapView.findViewById(R.id.iap_shadow3).getVisibility());
        // With show_trial_on_iap_close set, "No thanks" hides the store and starts the first trial
        // screen.
        menu.iapView.findViewById(R.id.no_thanks).performClick();
        assertEquals(View.GONE, menu.iapView.getVisibility());
        assertEquals(FreeTrialScreen1Activity.class.getName(), nextStarted(menu).getComponent().getClassName());

        // a remote list of fewer than three products shows those it has
        setRemoteConfig("iap_store_products_v2", "[\"vip_1_month\",\"vip_3_months\"]");
        menu.showIap(0);
        settle(300);
        assertEquals("Save 33%", text(menu.iapView, R.id.save_text2));
    }

    @Test
    public void buyEndsUnpaidBehindTheStore() {
        MainMenuActivity menu = menu("anna", "anna1234");
        waitFor(() -> BillingManager.getInstance().getProducts().size() >= 6);
        setRemoteConfig("iap_trial_triggers", ""); // an empty trigger list still opens the store
        UnlockableFeatureManager.getInstance().setUnlockableFeatures(new ArrayList<>()); // so do features not fetched yet
        menu.showIap(0);
        settle(300);
        // No purchase is staged on BillingClient, so the flow ends unpaid: no VIP, the store
        // stays, no success view.
        menu.iapView.findViewById(R.id.purchase_button).performClick();
        settle(1000);
        assertFalse(AppUserManager.getInstance().isVIP());
        assertEquals(View.VISIBLE, menu.iapView.getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.iap_success_view).getVisibility());
    }

    @Test
    public void registeredPurchaseMakesTheUserVip() throws Exception {
        MainMenuActivity menu = newUserMenu();
        IapUpdates updates = new IapUpdates();
        EventBus.getDefault().register(updates);
        final List<String> completed = new ArrayList<>();
        // The server knows this token so verification succeeds, and the stub completes the next
        // flow with that purchase.
        server.registerPurchase("tok-vip", "vip_1_year");
        BillingClient.completeNextFlowWith(purchase("tok-vip", "vip_1_year"));

        // showIapIfNeeded gets a callback that collects the SKU once the purchase completes.
        menu.showIapIfNeeded(0, completed::add);
        settle(300);
        // right_option picks the yearly product before buying.
        menu.iapView.findViewById(R.id.right_option).performClick();
        menu.iapView.findViewById(R.id.purchase_button).performClick();
        View success = menu.findViewById(R.id.iap_success_view);
        waitFor(() -> success.getVisibility() == View.VISIBLE);
        EventBus.getDefault().unregister(updates);
        assertTrue(AppUserManager.getInstance().isVIP());
        assertEquals(View.GONE, menu.iapView.getVisibility());
        assertEquals("Purchase successful!", text(success, R.id.success_text));
        assertEquals(1, updates.count);
        assertEquals("[vip_1_year]", completed.toString());
        // The EventLogger line for the purchase must name the product.
        assertTrue(ShadowLog.getLogsForTag("EventLogger").stream()
                .anyMatch(l -> l.msg.startsWith("IAP::Store::Purchase") && l.msg.contains("Product=vip_1_year")));
        // After a VIP purchase, the discount preference reads 100 and subscriptionEnd reads "-1".
        assertEquals(100, Preferences.getInt(menu, ".discountPercent", 0));
        assertEquals("-1", Preferences.getString(menu, ".subscriptionEnd", ""));
        // The swipe count updates later than the success view, so it has its own wait.
        waitFor(() -> SubscriptionState.getInstance().getSwipesLeft() == -1);
    }

    @Test
    public void restoreWithoutPurchasesSaysSo() {
        MainMenuActivity menu = menu("anna", "anna1234");
        restore(menu);
        // With no staged purchase, the restore ends in this dialog and the loading overlay is
        // hidden.
        dialogTitled("No purchases");
        assertEquals(View.GONE, menu.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void restoreOfAnUnknownPurchaseStartsANewPurchase() throws Exception {
        MainMenuActivity menu = newUserMenu();
        // the store reports a purchase the backend never saw: no features, so a purchase flow starts
        BillingClient.setTestPurchase(purchase("tok-unknown", "vip_1_month"));
        // The new token is registered, so the purchase started by the restore verifies and makes
        // the user VIP.
        server.registerPurchase("tok-new", "vip_1_month");
        BillingClient.completeNextFlowWith(purchase("tok-new", "vip_1_month"));

        restore(menu);
        waitFor(() -> AppUserManager.getInstance().isVIP());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.iap_success_view).getVisibility());
    }

    @Test
    public void purchaseOwnedByAnotherAccountShowsTheExistingSubscriptionDialog() throws Exception {
        String[] owner = new String[1];
        newUser(owner);
        server.registerPurchase("tok-taken", "vip_1_month");
        // The receipt is filed with owner[0] before the signed-in account restores the same
        // purchase token.
        assertEquals(200, post("receipts", owner[0], "{\"token\":\"tok-taken\",\"id\":\"vip_1_month\"}"));

        MainMenuActivity menu = menu("anna", "anna1234");
        BillingClient.setTestPurchase(purchase("tok-taken", "vip_1_month"));
        restore(menu);
        // The restore ends in this dialog, and the signed-in account stays non-VIP.
        dialogTitled("Existing subscription");
        assertFalse(AppUserManager.getInstance().isVIP());
    }

    @Test
    public void trialResultTurnsOnThePendingNotificationSwitch() throws Exception {
        MainMenuActivity menu = newUserMenu();
        NotificationSettingsFragment settings = settings(menu);
        View pushLoading = settings.getView().findViewById(R.id.notifications_push_loading);

        // non-VIP: turning push on asks for the trial; closing the trial stops the spinner
        settings.getPushSwitch().setChecked(false);
        settle(300);
        settings.getPushSwitch().setChecked(true);
        Intent trial = nextStarted(menu);
        assertEquals(FreeTrialScreen2Activity.class.getName(), trial.getComponent().getClassName());
        assertEquals(View.VISIBLE, pushLoading.getVisibility());
        // A cancelled trial stops the spinner and leaves the switch off.
        shadowOf(menu).receiveResult(trial, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, pushLoading.getVisibility());
        assertFalse(settings.getPushSwitch().isChecked());

        // accepted: the trial product is bought and, once verified, push is on
        settings.getPushSwitch().setChecked(true);
        trial = nextStarted(menu);
        // The trial SKU is read from the billing manager and registered, so the purchase verifies.
        String sku = BillingManager.getInstance().getTrialSku();
        server.registerPurchase("tok-trial", sku);
        BillingClient.completeNextFlowWith(purchase("tok-trial", sku));
        // RESULT_OK from the trial screen starts the purchase; the switch turns on only after
        // verification, hence the wait.
        shadowOf(menu).receiveResult(trial, Activity.RESULT_OK, null);
        waitFor(() -> settings.getPushSwitch().isChecked());
        assertTrue(AppUserManager.getInstance().isVIP());
        assertEquals(View.GONE, pushLoading.getVisibility());
    }

    @Test
    public void billingSetupLooksUpWhetherTheTrialWasUsed() throws Exception {
        // Before any menu starts, with no purchase staged, the introductory price counts as
        // available.
        assertTrue(BillingManager.getInstance().isIntroductoryPriceAvailable());
        // A past trial purchase is staged, and the billing setup run by the menu then marks the
        // introductory price unavailable.
        BillingClient.setTestPurchase(purchase("tok-old", "vip_trial_1_month"));
        menu("anna", "anna1234");
        waitFor(() -> !BillingManager.getInstance().isIntroductoryPriceAvailable());
    }
}
