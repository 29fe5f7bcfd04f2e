/*
 * Hosts the app's main screen: a five-tab bar whose taps swap fragments through a
 * FragmentNavigator, plus overlays for a profile card, the photo tutorial, toasts and the in-app
 * store. onCreate restores the signed-in user, starts the shared managers and billing, then builds
 * the views and tabs; the tab listener records each tab that is left in tabHistory, and
 * onBackPressed replays that history once the fragment stack is empty. Push actions, toasts and
 * EventBus events route the user to chats, profiles or the free trial. Every purchase path ends in
 * verifyPurchase, whose server reply ReceiptVerificationListener handles, and that reply may start
 * the store flow again through startSubscription.
 */
package com.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.analytics.EventLogger;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.conversations.ConversationManager;
import com.zenmenia.FirebaseConversation;
import com.zenmenia.ToastData;
import com.zenmenia.network.ProfileData;
import com.discovery.DiscoveryFragment;
import com.events.ConversationsAddedEvent;
import com.events.ConversationsFetchedEvent;
import com.events.ConversationsUpdatedEvent;
import com.events.DisplayCutoutEvent;
import com.events.FansFetchedEvent;
import com.events.KeyboardHideEvent;
import com.events.KeyboardShowEvent;
import com.events.NewMatchEvent;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iap.manager.BillingManager;
import com.iap.manager.UnlockableFeatureManager;
import com.iap.ui.AbstractIapView;
import com.iap.ui.IapSuccessView;
import com.iap.ui.IapView;
import com.iap.ui.IapViewV2;
import com.localhookupdating.android.R;
import com.managers.AppConfig;
import com.managers.FansManager;
import com.managers.ImageCache;
import com.managers.NameValidator;
import com.managers.PushRegistrar;
import com.managers.SeenProfilesTracker;
import com.managers.StartupLoader;
import com.managers.ToastQueue;
import com.network.APIManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.NoInternetEvent;
import com.network.TypedAPIRequestListener;
import com.screens.fragments.BackHandler;
import com.screens.fragments.ChatDetailFragment;
import com.screens.fragments.ChatListFragment;
import com.screens.fragments.FansFragment;
import com.screens.fragments.HomeFragment;
import com.screens.fragments.NotificationSettingsFragment;
import com.screens.fragments.ProfileFragment;
import com.screens.fragments.SwipeGameFragment;
import com.screens.views.ProfileChatOverlay;
import com.preferences.Preferences;
import com.ui.activities.boarding.LoginOptionsActivity;
import com.ui.activities.free_trial.FreeTrialScreen1Activity;
import com.ui.activities.free_trial.FreeTrialScreen2Activity;
import com.zentera.AppUserManager;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;
import com.utils.AppUtils;
import com.utils.LocationManager;
import com.utils.keyboard.KeyboardHeightListener;
import com.utils.keyboard.KeyboardHeightProvider;
import com.utils.navigation.FragmentNavigator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainMenuActivity extends BaseActivity implements KeyboardHeightListener {

    protected HomeFragment homeFragment;
    protected DiscoveryFragment discoveryFragment;
    protected SwipeGameFragment swipeGameFragment;
    protected FansFragment fansFragment;
    protected ProfileFragment profileFragment;
    /**
     * Created eagerly, unlike the other tab fragments, so onPushAction can set its arguments and
     * getChatFragment returns an instance before the chat tab has been shown.
     */
    protected ChatListFragment chatFragment = new ChatListFragment();
    protected ViewGroup root;
    public FragmentNavigator fragmentNavigator;
    protected ProfileChatOverlay chatOverlay;
    /**
     * Package-private because ReceiptVerificationListener dismisses it after a verified VIP
     * purchase; onBackPressed also closes it when it is visible.
     */
    AbstractIapView iapView;
    public View addPictureOverlay;
    public TextView chatBadge;
    public TabLayout tabLayout;
    /**
     * Top safe inset of a display cutout in pixels, set by onCreate's insets listener on Android 9
     * and later; it stays 0 when there is no cutout.
     */
    public int safeInsetTop = 0;
    private KeyboardHeightProvider keyboardHeightProvider;
    private IapSuccessView iapSuccessView;
    /**
     * Tags of the tabs left behind, newest on top, each tag held at most once because
     * pushTabHistory removes earlier copies; onBackPressed pops it.
     */
    Stack<String> tabHistory;
    /**
     * Tag of the tab shown now. onTabSelected pushes this value to tabHistory before replacing it,
     * so code that sets it just before selecting a tab changes what gets recorded.
     */
    public String currentTab;

    /**
     * True from a tab selection until tabTimer finishes 200 ms later; while it is set, reselect
     * taps are ignored and all tab views are disabled.
     */
    boolean tabSwitching = false;
    /**
     * A single 200 ms countdown with no per-tick work; onFinish turns the tabs back on and ends
     * the switching window.
     */
    CountDownTimer tabTimer = new CountDownTimer(200L, 200L) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            setTabsEnabled(true);
            tabSwitching = false;
        }
    };

    /**
     * Registered through BillingManager.init in onCreate. Each purchase reported to
     * onPurchasesUpdated goes to verifyPurchase with no completion callback, so only
     * ReceiptVerificationListener's shared VIP handling runs for it.
     */
    private BillingManager.BillingUpdatesListener billingListener = new BillingManager.BillingUpdatesListener() {
        @Override
        public void onBillingClientSetupFinished() {
            BillingManager.getInstance().queryPurchaseHistory(new BillingManager.QueryPurchaseListener() {
                @Override
                public void onQueryPurchasesFinished(Purchase.PurchasesResult purchaseResult) {

                }
            });
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
                verifyPurchase(purchase, null);
            }
            for (Purchase purchase : purchases) {
                Log.d("BILLING DEBUG", purchase.getSku());
            }
        }

        @Override
        public void onConsumeFinished(String token, BillingResult result) {

        }
    };

    /**
     * Handles a tap on the swipe game tab. reselected=true means the tab was tapped again: a
     * profile screen on top gets its own back handling, otherwise the stack is cleared and the
     * root fragment shown again. reselected=false means a fresh selection: the fragment is shown
     * only if it is not already the active tab.
     */
    private void switchToSwipeGameTab(boolean reselected) {
        if (reselected) {
            if (fragmentNavigator.getCurrentFragment() instanceof ProfileFragment) {
                ((ProfileFragment)fragmentNavigator.getCurrentFragment()).handleBackPress();
            }else {
                fragmentNavigator.clearStack();
                showSwipeGameFragment();
            }

        }else {
            if (!fragmentNavigator.isTabActive(".swipegameTab")) {
                showSwipeGameFragment();
            }
        }
    }

    /**
     * Follows the same pattern as the swipe game tab: a second tap on the chat list scrolls it to
     * the top, a second tap from a deeper chat screen clears the stack back to the list, and a
     * fresh selection shows the list unless the chat tab is already active.
     */
    private void switchToChatTab(boolean reselected) {
        if (reselected) {
            if (fragmentNavigator.getCurrentFragment() instanceof ChatListFragment) {
                chatFragment.scrollToTop();
            }else {
                fragmentNavigator.clearStack();
                showChatFragment();
            }
        }else {
            if (!fragmentNavigator.isTabActive(".chatTab")) {
                showChatFragment();
            }
        }

    }

    /**
     * On reselect there are three outcomes: the fans list on top scrolls up, a ProfileFragment on
     * top handles the tap as a back press, and anything else clears the stack back to the list.
     */
    private void switchToFansTab(boolean reselected) {
        if (reselected) {
            if (fragmentNavigator.getCurrentFragment() instanceof FansFragment) {
                fansFragment.scrollToTop();
            }else if (fragmentNavigator.getCurrentFragment() instanceof ProfileFragment) {
                ((ProfileFragment)fragmentNavigator.getCurrentFragment()).handleBackPress();
            } else {
                fragmentNavigator.clearStack();
                showFansFragment();
            }

        }else {
            if (!fragmentNavigator.isTabActive(".fansTab")) {
                showFansFragment();
            }
        }
    }

    /**
     * Reselecting clears the stack and replaces profileFragment with a new instance, so the
     * profile screen is rebuilt rather than reused.
     */
    private void switchToProfileTab(boolean reselected) {
        if (reselected) {
            fragmentNavigator.clearStack();
            profileFragment = new ProfileFragment();
            showProfileFragment();
        }else {
            if (!fragmentNavigator.isTabActive(".profileTab")) {
                showProfileFragment();
            }
        }
    }

    /**
     * Reselecting reloads the home screen when it is already on top; from any deeper screen it
     * clears the stack back to the home root.
     */
    private void switchToHomeTab(boolean reselected) {
        if (reselected) {
            if (fragmentNavigator.getCurrentFragment() instanceof HomeFragment) {
                homeFragment.reload();
            }else {
                fragmentNavigator.clearStack();
                showHomeFragment();
            }
        }else {
            if (!fragmentNavigator.isTabActive(".homeTab")) {
                showHomeFragment();
            }
        }
    }

    /**
     * Uses the same three-way reselect as the fans tab: scroll to the top, back out of a profile
     * screen, or clear the stack.
     */
    private void switchToDiscoveryTab(boolean reselected) {
        if (reselected) {
            if (fragmentNavigator.getCurrentFragment() instanceof DiscoveryFragment) {
                discoveryFragment.scrollToTop();
            }else if (fragmentNavigator.getCurrentFragment() instanceof ProfileFragment) {
                ((ProfileFragment)fragmentNavigator.getCurrentFragment()).handleBackPress();
            } else {
                fragmentNavigator.clearStack();
                showDiscoveryFragment();
            }

        }else {
            if (!fragmentNavigator.isTabActive(".discoveryTab")) {
                showDiscoveryFragment();
            }
        }
    }

    /**
     * Removes earlier copies of tab before pushing it, so each tag sits in the stack once and
     * going back does not visit one tab twice. Example: history [home, fans] and pushing home
     * gives [fans, home].
     */
    private void pushTabHistory(String tab) {
        for (Iterator<String> it = tabHistory.iterator(); it.hasNext(); ) {
            if (it.next().equals(tab)) {
                it.remove();
            }
        }
        tabHistory.push(tab);
    }

    private void setTabsEnabled(boolean enabled) {
        // Before bindViews has set tabLayout this does nothing. The TabLayout's first child is
        // cast to the LinearLayout that holds one child view per tab, and each of those views is
        // enabled or disabled.
        if (tabLayout == null) {
            return;
        }
        LinearLayout vg = (LinearLayout)tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            View vgTab = vg.getChildAt(j);
            vgTab.setEnabled(enabled);
        }
    }

    private void setupTabs() {
        // Adds five tabs in a fixed order whose positions the rest of the class relies on with
        // getTabAt: 0 home, 1 discovery, 2 swipe game, 3 fans, 4 chat. Each tab's tag is the key
        // used by the listener's switches, currentTab and tabHistory.
        View homeTabView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, tabLayout, false);
        ((ImageView) homeTabView.findViewById(R.id.tab_icon)).setImageResource(R.drawable.home_selector);
        TabLayout.Tab homeTab = tabLayout.newTab();
        homeTab.setCustomView(homeTabView);
        homeTab.setTag(".homeTab");
        tabLayout.addTab(homeTab);

        View discoveryTabView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, tabLayout, false);
        ((ImageView) discoveryTabView.findViewById(R.id.tab_icon)).setImageResource(R.drawable.discovery_selector);
        TabLayout.Tab discoveryTab = tabLayout.newTab();
        discoveryTab.setCustomView(discoveryTabView);
        discoveryTab.setTag(".discoveryTab");
        tabLayout.addTab(discoveryTab);

        View swipeTabView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, tabLayout, false);
        ((ImageView) swipeTabView.findViewById(R.id.tab_icon)).setImageResource(R.drawable.swipe_selector);
        TabLayout.Tab swipeTab = tabLayout.newTab();
        swipeTab.setCustomView(swipeTabView);
        swipeTab.setTag(".swipegameTab");
        tabLayout.addTab(swipeTab);

        View fansTabView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, tabLayout, false);
        ((ImageView) fansTabView.findViewById(R.id.tab_icon)).setImageResource(R.drawable.fans_selector);
        // The fans and chat tabs keep their badge views in fields, which updateFansBadge and
        // updateConversationBadge fill in; before setupTabs runs both are null.
        fansBadge = fansTabView.findViewById(R.id.badge);
        TabLayout.Tab fansTab = tabLayout.newTab();
        fansTab.setCustomView(fansTabView);
        fansTab.setTag(".fansTab");
        tabLayout.addTab(fansTab);

        View chatTabView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, tabLayout, false);
        chatBadge = chatTabView.findViewById(R.id.badge);
        ((ImageView) chatTabView.findViewById(R.id.tab_icon)).setImageResource(R.drawable.chat_selector);
        TabLayout.Tab chatTab = tabLayout.newTab();
        chatTab.setCustomView(chatTabView);
        chatTab.setTag(".chatTab");
        tabLayout.addTab(chatTab);

        // Added only after the five addTab calls, so any selection those calls make reaches no
        // listener and records nothing in tabHistory.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselect taps inside the 200 ms switch window are dropped, so a quick double tap
                // is not also read as a reselect.
                if (tabSwitching) {
                    return;
                }
                // String.valueOf turns a tab without a tag into "null", which falls to the default
                // case and does nothing.
                switch (String.valueOf(tab.getTag())) {
                    case ".swipegameTab":
                        switchToSwipeGameTab(true);
                        currentTab = ".swipegameTab";
                        break;
                    case ".chatTab":
                        switchToChatTab(true);
                        break;
                    case ".homeTab":
                        switchToHomeTab(true);
                        break;
                    case ".discoveryTab":
                        switchToDiscoveryTab(true);
                        break;
                    case ".fansTab":
                        switchToFansTab(true);
                        currentTab = ".fansTab";
                        break;
                    case ".profileTab":
                        switchToProfileTab(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // briefly disable the tabs so fast taps don't stack transitions
                if (tabTimer != null) {
                    // Cancel followed by start restarts the countdown, so a burst of selections
                    // keeps the tabs disabled until 200 ms after the last one.
                    tabTimer.cancel();
                    tabTimer.start();
                    tabSwitching = true;
                    setTabsEnabled(false);
                }
                // The tab being left is recorded before currentTab is overwritten by the case
                // below.
                pushTabHistory(currentTab);
                switch (String.valueOf(tab.getTag())) {
                    case ".swipegameTab":
                        switchToSwipeGameTab(false);
                        currentTab = ".swipegameTab";
                        break;
                    case ".chatTab":
                        switchToChatTab(false);
                        currentTab = ".chatTab";
                        break;
                    case ".homeTab":
                        switchToHomeTab(false);
                        currentTab = ".homeTab";
                        break;
                    case ".discoveryTab":
                        switchToDiscoveryTab(false);
                        currentTab = ".discoveryTab";
                        break;
                    case ".fansTab":
                        switchToFansTab(false);
                        currentTab = ".fansTab";
                        break;
                    case ".profileTab":
                        switchToProfileTab(false);
                        currentTab = ".profileTab";
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }

    private void initTabsAndLayout() {
        setupTabs();
        initNavigationUi();
    }

    private void showDiscoveryFragment() {
        // Each show method creates its fragment on first use and reuses that one instance
        // afterwards.
        if (discoveryFragment == null) {
            discoveryFragment = new DiscoveryFragment();
        }
        fragmentNavigator.show(discoveryFragment, null);
    }

    /**
     * Shows a name prompt that cannot be cancelled; it closes only after the server accepts a
     * valid name. onCreate shows it when the profile has no name.
     */
    private void showNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyleTransparentBg);
        View view = getLayoutInflater().inflate(R.layout.name_popup_layout, null, false);
        Button continueButton = view.findViewById(R.id.continue_button);
        TextInputLayout textInputLayout = view.findViewById(R.id.name_input_layout);
        EditText nameInput = view.findViewById(R.id.name);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Clearing these flags lets the dialog window take focus, so the forced-visible soft
        // keyboard can type into the focused EditText.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        nameInput.requestFocus();
        textInputLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceGrey);
        // Before any typing, the grey hint text fills the error slot and Continue stays disabled
        // until a valid name has been entered.
        textInputLayout.setError(getString(R.string.name_info_string));
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // NameValidator's error wins first; then the trimmed name must be 2 to 27 letters,
                // spaces or hyphens. Examples: "Jo" enables Continue; "J" or "Jo3" shows
                // AppUtils.getNameError in the error style; whitespace alone trims to empty and
                // shows the grey hint.
                String error = NameValidator.getInstance().validate(nameInput.getText().toString());
                if (error != null) {
                    continueButton.setEnabled(false);
                    textInputLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearence);
                    textInputLayout.setError(String.format(getString(R.string.name_invalid), error));
                }else {
                    if (AppUtils.matches(nameInput.getText().toString().trim(), "^[a-zA-Z -]{2,27}$")) {
                        continueButton.setEnabled(true);
                        textInputLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceGrey);
                        textInputLayout.setError(getString(R.string.name_info_string));
                    }else {
                        if (nameInput.getText().toString().trim().length() > 0) {
                            textInputLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearence);
                            textInputLayout.setError(AppUtils.getNameError(getBaseContext(), nameInput.getText().toString().trim()));
                        }else {
                            textInputLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceGrey);
                            textInputLayout.setError(getString(R.string.name_info_string));
                        }

                        continueButton.setEnabled(false);
                    }
                }
            }
        });
        // Disabled here as well, since the watcher only runs once the text changes.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent(getBaseContext(), "BOARDING::Name::Next", null);
                Map<String, Object> params = new HashMap<>();
                Map<String, String> profileParams = new HashMap<>();
                profileParams.put("name", nameInput.getText().toString().trim());
                params.put("profile", profileParams);
                // Sends a PUT to api/v2/me with a body shaped {"profile": {"name": ...}}, using
                // the trimmed name.
                APIRequest request = new APIRequest(Request.Method.PUT, "api/v2/me", params, true);
                showLoading();
                request.run(MainMenuActivity.this, new APIRequestListener() {
                    @Override
                    public void onFailed(VolleyError error) {
                        // On failure only the loading overlay is removed; the dialog stays open so
                        // the name can be sent again.
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // The local profile and its cache change only after the server accepts the
                        // name; the loading overlay stays up for 1000 ms after the dialog is
                        // dismissed.
                        AppUserManager.getInstance().getProfile().setName(nameInput.getText().toString().trim());
                        AppUserManager.getInstance().cacheUserProfile(getBaseContext());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        }, 1000);
                        dialog.dismiss();
                    }
                });

            }
        });
    }

    private void showProfileFragment() {
        if (profileFragment == null) {
            profileFragment = new ProfileFragment();
        }
        fragmentNavigator.show(profileFragment, null);
    }

    /**
     * Loads one profile with its images through GET api/v2/profiles/{profileId}. callback may be
     * null. A network failure and a reply without a profile both end in onProfileUnavailable, so
     * callers need only one fallback.
     */
    public static void fetchProfile(Context context, String profileId, final ProfileFetchCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("with", new String[]{"images"});
        APIRequest request = new APIRequest(Request.Method.GET, "api/v2/profiles/" + profileId, params, true);
        request.run(context, new TypedAPIRequestListener<BaseResponse<ProfileData>>(new TypeToken<BaseResponse<ProfileData>>() {}) {
            @Override
            public void onFailed(VolleyError error) {
                if (callback != null) {
                    callback.onProfileUnavailable();
                }
            }

            @Override
            public void onSuccess(BaseResponse<ProfileData> response) {
                if (response.data.profile != null) {
                    if (callback != null) {
                        callback.onProfileLoaded(response.data.profile);
                    }
                }else {
                    if (callback != null) {
                        callback.onProfileUnavailable();
                    }
                }
            }
        });
    }

    public interface ProfileFetchCallback {
        void onProfileUnavailable();
        void onProfileLoaded(Profile profile);
    }

    /**
     * Opens a ChatDetailFragment for profile above the chat tab. openProfileOverlay travels as the
     * ".gotoProfile" argument: toasts pass true for matches, and push routes pass true for
     * "chat/profile".
     */
    private void openChat(Profile profile, boolean openProfileOverlay) {
        // Records the profile as seen, except for one fixed id, so onToastReceived drops later
        // match toasts for it.
        if (!SeenProfilesTracker.getInstance().getSeenIds().contains(profile.getId())) {
            if (!"100000000000000000000002".equals(profile.getId())) {
                SeenProfilesTracker.getInstance().getSeenIds().add(profile.getId());
            }
        }
        currentTab = ".chatTab";
        // currentTab is set before select, so onTabSelected pushes ".chatTab" itself rather than
        // the tab being left. If the chat tab is already selected, onTabReselected runs instead
        // and clears a deeper chat stack back to the list.
        tabLayout.getTabAt(4).select();
        Fragment chatFragment = new ChatDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(".userProfileExtra", profile);
        args.putSerializable(".gotoProfile", openProfileOverlay);
        chatFragment.setArguments(args);
        Log.d("PUSH_DEBUG", "OPEN CHAT SCREEN");
        // Pushed after the tab switch so the detail screen lands on top of the chat list.
        showFragment(chatFragment);
    }

    // Sends the purchase receipt to the backend for verification.
    final void verifyPurchase(Purchase purchase, final PurchaseCompletedCallback callback) {
        // The body carries the store token, sku and package name for POST api/v2/receipts.
        // ReceiptVerificationListener handles the reply and calls callback, which may be null,
        // only when the user ends up VIP.
        Map<String, Object> params = new HashMap<>();
        params.put("token", purchase.getPurchaseToken());
        params.put("id", purchase.getSku());
        params.put("package_name", purchase.getPackageName());
        APIRequest request = new APIRequest(Request.Method.POST, "api/v2/receipts", params, true);
        request.run(this, new ReceiptVerificationListener(this, new TypeToken<BaseResponse<HashMap<String, Boolean>>>(){}, callback, purchase));

        Log.d("PURCHASE_DEBUG", "Got a verified purchase: " + purchase.getSku());
    }

    private void bindViews() {
        // Must run after setContentView. toastView and loadingOverlay are inherited fields that
        // this class does not declare.
        root = findViewById(R.id.root);
        tabLayout = findViewById(R.id.main_tabs);
        addPictureOverlay = findViewById(R.id.add_picture_overlay);
        toastView = findViewById(R.id.toast);
        iapSuccessView = findViewById(R.id.iap_success_view);
        loadingOverlay = findViewById(R.id.loading_overlay);
    }

    public void showFragment(Fragment f, View... nextSharedElements) {
        fragmentNavigator.show(f, null);
    }
    public void restorePurchases() {
        // Queries the store's current purchases. With none, a no-purchases dialog appears;
        // otherwise only the first purchase is sent to verifyPurchase. hideLoading runs in both
        // cases.
        BillingManager.getInstance().queryPurchases(new BillingManager.QueryPurchaseListener() {
            @Override
            public void onQueryPurchasesFinished(Purchase.PurchasesResult purchaseResult) {
                if (purchaseResult.getPurchasesList().isEmpty()) {
                    hideLoading();
                    AppUtils.showDialog(MainMenuActivity.this, getString(R.string.no_purchases_title), getString(R.string.no_purchases_message), getString(R.string.ok), null);

                }else {
                    verifyPurchase(purchaseResult.getPurchasesList().get(0), null);
                    hideLoading();
                }
            }
        });
    }

    public void setProfileFragment(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    public TextView fansBadge;
    /**
     * Fills the shared toast view for the toast's type and shows it. profile may be null except
     * for TYPE_MATCH, whose subtitle reads the profile's name; onFansFetched passes null with
     * TYPE_FANS. The picture comes from the profile's first image when it has any.
     */
    public void showToast(final Profile profile, final ToastData toast) {
        SimpleDraweeView profileImage = toastView.findViewById(R.id.toast_profile);
        TextView title = toastView.findViewById(R.id.toast_title);
        TextView subtitle = toastView.findViewById(R.id.toast_subtitle);

        if (profile != null && profile.getImages() != null && profile.getImages().size() > 0) {
            profileImage.setImageURI(profile.getImages().get(0).getUrl());
        }
        subtitle.setVisibility(View.VISIBLE);

        if (toast.type == ToastData.TYPE_MATCH) {
            title.setText(R.string.new_match);
            subtitle.setText(String.format(getString(R.string.you_and_x_are_a_match), profile.getName()));

        }else if (toast.type == ToastData.TYPE_MESSAGE) {
            title.setText(toast.title);
            subtitle.setText(toast.subtitle);
        }else if (toast.type == ToastData.TYPE_FANS) {
            title.setText(toast.title);
            subtitle.setVisibility(View.GONE);
            profileImage.setImageResource(R.drawable.ic_new_fans);
        }else if (toast.type == ToastData.TYPE_CUSTOM) {
            profileImage.setImageResource(toast.iconResId);
            subtitle.setVisibility(View.GONE);
            title.setText(toast.title);
        }

        // A tap on a match or message toast closes a visible profile overlay first and then opens
        // the chat. A fans toast selects the fans tab at index 3, and a custom toast only closes.
        toastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideToastView();
                if (toast.type == ToastData.TYPE_MATCH || toast.type == ToastData.TYPE_MESSAGE) {
                    if (chatOverlay != null && chatOverlay.getVisibility() == View.VISIBLE) {
                        chatOverlay.close();
                    }
                    openChat(profile, toast.type == ToastData.TYPE_MATCH);
                }else if (toast.type == ToastData.TYPE_FANS) {
                    tabLayout.getTabAt(3).select();
                }
            }
        });
        // A match toast is not shown while the profile overlay is visible; every other type is
        // shown. The chat badge is recounted either way.
        if (toast.type == ToastData.TYPE_MATCH) {
            if (chatOverlay == null || chatOverlay.getVisibility() != View.VISIBLE) {
                showToastView();
            }
        }else {
            showToastView();
        }
        updateConversationBadge();
    }

    @Override
    protected void onToastReceived(final ToastData toast) {
        if (toastView == null) {
            return;
        }

        // The id is everything after "profileId=" in extra, and the +10 skips that 10-character
        // key. Example: "a=1&profileId=abc" gives "abc". Without the key, indexOf returns -1, so
        // the substring starts at index 9.
        int profileIdStartIndex = toast.extra.indexOf("profileId=") + 10;
        final String profileId = toast.extra.substring(profileIdStartIndex);

        // Drops toasts about the user's own profile, about matches already seen, and about the
        // person whose chat is open now.
        if (AppUserManager.getInstance().getProfile().getId().equals(profileId)) {
            return;
        }
        if (toast.type == ToastData.TYPE_MATCH && SeenProfilesTracker.getInstance().getSeenIds().contains(profileId)) {
            return;
        }
        if (fragmentNavigator.getCurrentFragment() instanceof ChatDetailFragment &&
                profileId.equals(((ChatDetailFragment)fragmentNavigator.getCurrentFragment()).getProfile().getId())) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("with", new String[]{"images"});

        Profile profile = CentralProfilesCache.getInstance().getProfile(profileId);
        // A cached profile is marked matched and saved before the toast is shown; a fetched one is
        // marked, shown, then cached and saved. A failed fetch only logs, so no toast appears.
        if (profile != null) {
            profile.setRelation(Profile.MASK_MATCHED);
            CentralProfilesCache.getInstance().addProfileToCache(getBaseContext(), profile);
            CentralProfilesCache.getInstance().saveCache(getBaseContext());
            showToast(profile, toast);

        }else {
            APIRequest profileRequest = new APIRequest(Request.Method.GET, "api/v2/profiles/" + profileId, params, true);
            profileRequest.run(MainMenuActivity.this, new TypedAPIRequestListener<BaseResponse<ProfileData>>(new TypeToken<BaseResponse<ProfileData>>() {}) {
                @Override
                public void onFailed(VolleyError error) {
                    Log.d("NETWORK DEBUG", "ERROR");
                }

                @Override
                public void onSuccess(BaseResponse<ProfileData> response) {
                    if (response.data.profile != null) {
                        Profile profile = response.data.profile;
                        profile.setRelation(Profile.MASK_MATCHED);
                        showToast(profile, toast);
                        CentralProfilesCache.getInstance().addProfileToCache(getBaseContext(), profile);
                        CentralProfilesCache.getInstance().saveCache(getBaseContext());
                    }
                }
            });

        }
    }

    public void showTutorial(final int swipeCount) {
        // Shows the add-a-photo overlay after swipeCount swipes and logs show and skip events with
        // that count; a call while the overlay is already visible does nothing.
        if (addPictureOverlay != null && addPictureOverlay.getVisibility() == View.VISIBLE) {
            return;
        }
        EventLogger.logEvent(getBaseContext(), String.format("TUTORIAL::%dSwipes::Show", swipeCount), null);
        addPictureOverlay.setVisibility(View.VISIBLE);
        View close = addPictureOverlay.findViewById(R.id.close);
        TextView title = addPictureOverlay.findViewById(R.id.upload_photo_title);
        SimpleDraweeView icon = addPictureOverlay.findViewById(R.id.upload_popup_icon);
        View overlay = addPictureOverlay.findViewById(R.id.upload_popup_rejected_overlay);

        // A photo the server rejected is shown with the rejected overlay and title; otherwise the
        // generic illustration is shown square and centred, with a title taken from the arrays.
        if (!AppUtils.isEmpty(ImageCache.getInstance().getRejectedPhotoUri())) {
            icon.setImageURI(ImageCache.getInstance().getRejectedPhotoUri());
            overlay.setVisibility(View.VISIBLE);
            title.setText(R.string.uploaded_photo_rejected_title);
        }else {
            GenericDraweeHierarchy hierarchy = icon.getHierarchy();
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0);
            roundingParams.setRoundAsCircle(false);
            hierarchy.setRoundingParams(roundingParams);
            icon.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
            icon.setActualImageResource(R.drawable.upload_photo_illustration);

            overlay.setVisibility(View.GONE);

            String[] titleArray = getResources().getStringArray(R.array.upload_photo_titles);
            String[] emojiArray = getResources().getStringArray(R.array.upload_photo_emojis);

            // the first tutorial always shows the first title, later ones pick a random one
            int index = swipeCount == AppConfig.getInstance().getTutorialSwipeCounts().get(0) ? 0 : new Random().nextInt(titleArray.length);
            // titleArray and emojiArray are read at the same index, so the two resource arrays
            // must have the same length and matching order.
            String titleString = titleArray[index];
            String emoji = emojiArray[index];

            Spannable spannable = new SpannableString(titleString);
            // Only the first occurrence of the emoji in the title is drawn 1.7 times larger; an
            // empty emoji, or one not found in the title, leaves the text plain.
            if (!AppUtils.isEmpty(emoji) && titleString.indexOf(emoji) >= 0) {
                spannable.setSpan(new RelativeSizeSpan(1.7f), titleString.indexOf(emoji), titleString.indexOf(emoji) + emoji.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            title.setText(spannable);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTutorial();
                EventLogger.logEvent(getBaseContext(), String.format("TUTORIAL::%dSwipes::Skip", swipeCount), null);
            }
        });
        // Tapping the picture adds a photo: picked (request 6), cropped (request 7), then uploaded.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTutorial();
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 6);
            }
        });
        // The Facebook button picks it from the Facebook albums instead (request 8).
        addPictureOverlay.findViewById(R.id.upload_popup_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTutorial();
                startActivityForResult(new Intent(MainMenuActivity.this, FacebookAlbumsActivity.class), 8);
            }
        });
    }

    public void showChatFragment() {
        if (chatFragment == null) {
            chatFragment = new ChatListFragment();
        }
        fragmentNavigator.show(chatFragment, null);
    }

    public void showFansFragment() {
        if (fansFragment == null) {
            fansFragment = new FansFragment();
        }
        fragmentNavigator.show(fansFragment, null);
    }

    public void showHomeFragment() {
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        fragmentNavigator.show(homeFragment, null);
    }

    /**
     * ReceiptVerificationListener calls this with true after a verified VIP purchase;
     * onBackPressed dismisses the view directly.
     */
    public void setIapSuccessVisible(boolean visible) {
        iapSuccessView.show(visible);
    }

    /**
     * The route is compared with the route keys ("chat/profile", "chat/conversation", "match"),
     * and profileId carries the id of the profile to open.
     * Route keys are checked before path, and path must be non-null when none of them match.
     * Anything unmatched lands on the swipe game tab.
     */
    @Override
    protected void onPushAction(String authority, final String path, String route, String id, final String profileId) {
        // A cached profile opens the chat at once. Otherwise the profile is fetched first, and if
        // it can't be loaded the swipe game tab at index 2 is shown instead.
        if ("chat/profile".equals(route)) {
            Profile pushProfile = CentralProfilesCache.getInstance().getProfile(profileId);
            if (pushProfile != null) {
                Log.d("PUSH_DEBUG", "Go Directly to chat match");
                openChat(pushProfile, true);
            }else {
                Log.d("PUSH_DEBUG", "Fetch Profile and go to chat match");
                fetchProfile(getBaseContext(), profileId, new ProfileFetchCallback() {
                    @Override
                    public void onProfileUnavailable() {
                        currentTab = ".swipegameTab";
                        tabLayout.getTabAt(2).select();
                    }

                    @Override
                    public void onProfileLoaded(Profile profile) {
                        openChat(profile, true);
                    }
                });
            }
        }else if ("chat/conversation".equals(route)) {
            Profile pushProfile = CentralProfilesCache.getInstance().getProfile(profileId);
            if (pushProfile != null) {
                Log.d("PUSH_DEBUG", "Go Directly to chat");
                openChat(pushProfile, false);
            }else {
                Log.d("PUSH_DEBUG", "Fetch Profile and go to chat");

                fetchProfile(getBaseContext(), profileId, new ProfileFetchCallback() {
                    @Override
                    public void onProfileUnavailable() {
                        currentTab = ".swipegameTab";
                        tabLayout.getTabAt(2).select();
                    }

                    @Override
                    public void onProfileLoaded(Profile profile) {
                        openChat(profile, false);
                    }
                });
            }
        }else if ("match".equals(route)) {
            // The swipe game tab is selected before the overlay opens, so the overlay sits above
            // it; a profile that can't be fetched leaves just that tab.
            final Profile pushProfile = CentralProfilesCache.getInstance().getProfile(profileId);
            currentTab = ".swipegameTab";
            tabLayout.getTabAt(2).select();

            if (pushProfile != null) {
                openProfileOverlay(pushProfile);
            }else {
                fetchProfile(getBaseContext(), profileId, new ProfileFetchCallback() {
                    @Override
                    public void onProfileUnavailable() {

                    }

                    @Override
                    public void onProfileLoaded(Profile profile) {
                        openProfileOverlay(profile);
                    }
                });
            }
        } else if (path.indexOf("trial") >= 0) {
            currentTab = ".swipegameTab";
            tabLayout.getTabAt(2).select();
            if (!AppUserManager.getInstance().isVIP()) {
                if (FirebaseRemoteConfig.getInstance().getBoolean("remove_first_trial_screen")) {
                    startActivityForResult(new Intent(this, FreeTrialScreen2Activity.class), 5);
                }else {
                    startActivityForResult(new Intent(this, FreeTrialScreen1Activity.class), 5);
                }

                EventLogger.logEvent(getBaseContext(), "IAP::Trial::Show", null);
            }

        } else if (path.indexOf("chat?tab=requests") >= 0) {
            // Start argument 1 goes onto the existing chat list fragment before its tab is
            // selected, so the list has it when it is shown.
            Bundle bundle = new Bundle();
            bundle.putInt(".conversationStartExtra", 1);
            chatFragment.setArguments(bundle);
            currentTab = ".chatTab";
            tabLayout.getTabAt(4).select();
        }else {
            currentTab = ".swipegameTab";
            tabLayout.getTabAt(2).select();
        }
    }

    public void showIap(int firstPage) {
       // Opens the store with no completion callback; showIapIfNeeded may show the free trial
       // instead.
       showIapIfNeeded(firstPage, null);
    }

    public void showIapIfNeeded(int firstPage, PurchaseCompletedCallback callback) {
        // Counts calls per user under a preference key made of ".iapCounter" and the profile id.
        // The count is incremented and saved on every call, whichever screen is shown.
        int iapCount = Preferences.getInt(getBaseContext(), ".iapCounter" + AppUserManager.getInstance().getProfile().getId(), 0);
        // Expects a JSON int list. For example, "[1,5]" sends the 1st and 5th calls to the free
        // trial (screen 2, via showFreeTrial(false)) instead of the store. A value that fails to
        // parse leaves the list empty; an empty value gives no list.
        String triggerJson = FirebaseRemoteConfig.getInstance().getString("iap_trial_triggers");
        ArrayList<Integer> triggers = new ArrayList<>();
        try {
            Type listType = new TypeToken<ArrayList<Integer>>(){}.getType();
            triggers = new Gson().fromJson(triggerJson, listType);
        }catch (Exception e) {
            // keep the empty trigger list when the remote value can't be parsed
        }

        iapCount++;
        // The count is 1-based, so the first call ever checks for 1 in the trigger list.
        if (triggers != null && triggers.contains(iapCount)) {
            showFreeTrial(false);
        } else {
            // The config theme picks the store's look: "v2" builds IapViewV2 and any other value
            // builds IapView.
            String version = AppConfig.getInstance().getConfig().inApp.theme;
            switch (version) {
                case "v2":
                    iapView = new IapViewV2(this);
                    break;
                case "v1":
                default:
                    iapView = new IapView(this);
                    break;
            }
            iapView.setup(getSupportFragmentManager(), firstPage);
            // firstPage and callback travel through IapPurchaseListener and PurchaseQueryListener
            // to verifyPurchase once a product is tapped.
            iapView.setOnPurchaseListener(new IapPurchaseListener(this, firstPage, callback));
            iapView.show(this, root);
        }
        Preferences.putInt(getBaseContext(), ".iapCounter" + AppUserManager.getInstance().getProfile().getId(), iapCount);
    }

    public void openProfileOverlay(final Profile profile) {
        // Adds a full-screen ProfileChatOverlay for profile to root; while one is visible, further
        // calls are ignored, so at most one is visible at a time.
        if (chatOverlay != null && chatOverlay.getVisibility() == View.VISIBLE) {
            return;
        }
        chatOverlay = new ProfileChatOverlay(this, profile);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        chatOverlay.setLayoutParams(layoutParams);
        chatOverlay.setOtherUserProfile(profile);
        // A chat tap closes the overlay. Unless the chat tab is current, it also selects that tab
        // and pushes a ChatDetailFragment for the profile without the ".gotoProfile" argument; on
        // the chat tab only the overlay closes.
        chatOverlay.setOnChatClickedListener(new ProfileChatOverlay.OnChatClickedListener() {
            @Override
            public void onChatClicked() {
                chatOverlay.close();
                if (!currentTab.equals(".chatTab")) {
                    tabLayout.getTabAt(4).select();
                    Bundle args = new Bundle();
                    args.putSerializable(".userProfileExtra", profile);
                    Fragment fragment = new ChatDetailFragment();
                    fragment.setArguments(args);
                    showFragment(fragment);
                }
            }
        });
        if (root != null) {
            root.addView(chatOverlay);
        }
    }

    /**
     * Uses the same prompt, validation and save as showNameDialog but with the alternate layout;
     * onCreate picks it when remote config "ui_version" is "v2".
     */
    public void showNameDialogAlt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyleTransparentBg);
        View view = getLayoutInflater().inflate(R.layout.name_popup_layout_alt, null, false);
        Button continueButton = view.findViewById(R.id.continue_button);
        TextInputLayout textInputLayout = view.findViewById(R.id.name_input_layout);
        EditText nameInput = view.findViewById(R.id.name);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        nameInput.requestFocus();
        textInputLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceGrey);
        textInputLayout.setError(getString(R.string.name_info_string));
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String error = NameValidator.getInstance().validate(nameInput.getText().toString());
                if (error != null) {
                    continueButton.setEnabled(false);
                    textInputLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceAlt);
                    textInputLayout.setError(String.format(getString(R.string.name_invalid), error));
                }else {
                    // A valid name shows the hint in the Valid text style, and errors use the Alt
                    // style; an empty field still falls back to the grey hint.
                    if (AppUtils.matches(nameInput.getText().toString().trim(), "^[a-zA-Z -]{2,27}$")) {
                        continueButton.setEnabled(true);
                        textInputLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceValid);
                        textInputLayout.setError(getString(R.string.name_info_string));
                    }else {
                        if (nameInput.getText().toString().trim().length() > 0) {
                            textInputLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceAlt);
                            textInputLayout.setError(AppUtils.getNameError(getBaseContext(), nameInput.getText().toString().trim()));
                        }else {
                            textInputLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceGrey);
                            textInputLayout.setError(getString(R.string.name_info_string));
                        }

                        continueButton.setEnabled(false);
                    }
                }
            }
        });
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent(getBaseContext(), "BOARDING::Name::Next", null);
                Map<String, Object> params = new HashMap<>();
                Map<String, String> profileParams = new HashMap<>();
                profileParams.put("name", nameInput.getText().toString().trim());
                params.put("profile", profileParams);
                APIRequest request = new APIRequest(Request.Method.PUT, "api/v2/me", params, true);
                showLoading();

                request.run(MainMenuActivity.this, new APIRequestListener() {
                    @Override
                    public void onFailed(VolleyError error) {
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(String response) {
                        AppUserManager.getInstance().getProfile().setName(nameInput.getText().toString().trim());
                        AppUserManager.getInstance().cacheUserProfile(getBaseContext());

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        }, 1000);
                        dialog.dismiss();
                    }
                });

            }
        });
    }

    public void showSwipeGameFragment() {
        if (swipeGameFragment == null) {
            swipeGameFragment = new SwipeGameFragment();
        }
        fragmentNavigator.show(swipeGameFragment, null);
    }

    /**
     * withFirstScreen=true opens trial screen 1 and false opens screen 2. The result comes back
     * on request code 5. VIP users see nothing and no event is logged.
     */
    public void showFreeTrial(boolean withFirstScreen) {
        if (!AppUserManager.getInstance().isVIP()) {
            if (withFirstScreen) {
                startActivityForResult(new Intent(this, FreeTrialScreen1Activity.class), 5);
            }else {
                startActivityForResult(new Intent(this, FreeTrialScreen2Activity.class), 5);
            }

            EventLogger.logEvent(getBaseContext(), "IAP::Trial::Show", null);
        }
    }

    private int keyboardHeight = 0;

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        String orientationString = orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
        // Keeps the latest keyboard height in pixels for getKeyboardHeight; the orientation is
        // only logged.
        keyboardHeight = height;
        Log.i("KEYBOARD_HEIGHT_MEASURE", "onKeyboardHeightChanged in pixels: " + height + " " + orientationString);

    }

    public void updateConversationBadge() {
        // Counts unread conversations and shows the count on the chat tab badge and on the
        // launcher icon.
        List<FirebaseConversation> conversations = ConversationManager.getInstance().getData();
        int unreadCount = 0;

        // A conversation is unread when its timestamp is after the user's lastSeen entry, or when
        // there is no entry. Both values are seconds, multiplied by 1000 to get milliseconds.
        // Example: timestamp 1700 against lastSeen 1600 counts, and equal values do not.
        for (FirebaseConversation conversation : conversations) {
            Date lastSeen = null;
            if (conversation.lastSeen != null && conversation.lastSeen.containsKey(AppUserManager.getInstance().getProfile().getId())) {
                lastSeen = new Date(conversation.lastSeen.get(AppUserManager.getInstance().getProfile().getId()) * 1000L);
            }
            Date date = new Date(conversation.timestamp * 1000L);
            Profile profile = CentralProfilesCache.getInstance().getProfile(conversation.getOtherId());

            // Hidden conversations are never counted, nor are those whose other profile is missing
            // from the cache or deleted.
            if (profile != null && !profile.isDeleted() && !conversation.hidden) {
                if (lastSeen != null) {
                    if (date.after(lastSeen)) {
                        ++unreadCount;
                    }
                }else {
                    ++unreadCount;
                }
            }
        }
        if (chatBadge != null) {
            // Zero makes the badge INVISIBLE, which hides it but keeps its space in the layout.
            chatBadge.setVisibility(unreadCount == 0 ? View.INVISIBLE : View.VISIBLE);
            chatBadge.setText(String.valueOf(unreadCount));
        }

        // ShortcutBadger puts the same count on the launcher icon; 0 clears it.
        ShortcutBadger.applyCount(getBaseContext(), unreadCount);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // On Android 8 and later, notifications need a registered channel, here
                // "notif_channel_id" with high importance, and the builder below uses that id.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("notif_channel_id", "notif_channel", importance);
                mChannel.setDescription("");
                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notif_channel_id");
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setNumber(unreadCount);
            builder.build();

        NotificationManagerCompat.from(this);
    }

    public void updateFansBadge() {
        // Shows the number of fans FansManager holds on the fans tab badge, and hides it with GONE
        // when the data is null or empty; before setupTabs binds the badge, nothing happens.
        if (fansBadge == null) {
            return;
        }
        if (FansManager.getInstance().getData() == null || FansManager.getInstance().getData().isEmpty()) {
            fansBadge.setVisibility(View.GONE);
        }else {
            fansBadge.setVisibility(View.VISIBLE);
            fansBadge.setText(String.valueOf(FansManager.getInstance().getData().size()));
        }
    }


    public ChatListFragment getChatFragment() {
        return chatFragment;
    }

    public DiscoveryFragment getDiscoveryFragment() {
        return discoveryFragment;
    }

    public FansFragment getFansFragment() {
        return fansFragment;
    }

    public HomeFragment getHomeFragment() {
        return homeFragment;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * The added photo's upload: the loading overlay shows while it runs; then the new picture joins
     * the user's pictures, which the home tab shows again, and a dialog tells the result. Success
     * and failure arrive on the upload's worker thread.
     */
    private com.network.UploadPhotoManager.UploadProgressListener photoUploadListener = new com.network.UploadPhotoManager.UploadProgressListener() {
        @Override
        public void onUploadStarted() {
            showLoading();
        }

        @Override
        public void onProgress(int percent) {
            // the overlay's spinner shows the upload under way
        }

        @Override
        public void onUploadSuccess(final String serverResponse) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    BaseResponse<com.zenmenia.network.ImageData> response = new Gson().fromJson(serverResponse, new TypeToken<BaseResponse<com.zenmenia.network.ImageData>>(){}.getType());
                    // The image from the server reply is added to the user's pictures and the
                    // profile is cached before the home tab reloads and the success dialog shows.
                    AppUserManager.getInstance().getProfile().getImages().add(response.data.image);
                    AppUserManager.getInstance().cacheUserProfile(getBaseContext());
                    if (homeFragment != null) {
                        homeFragment.reload();
                    }
                    AppUtils.showDialog(MainMenuActivity.this, getString(R.string.photo_uploaded_title), getString(R.string.photo_uploaded_message), getString(R.string.ok), null);
                }
            });
        }

        @Override
        public void onUploadFailed(String serverResponse) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    AppUtils.showDialog(MainMenuActivity.this, getString(R.string.ooops), getString(R.string.something_went_wrong), getString(R.string.ok), null);
                }
            });
        }
    };

    /**
     * Request code 5 is the free trial screens, 6 and 8 the tutorial's photo pick from the gallery
     * or Facebook, 7 its crop. Every other code is passed on to the current fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5) {
            // When a trial screen returns OK, the store is queried: with no current purchase the
            // trial sku's subscription flow starts, otherwise the first existing purchase is
            // verified.
            if (resultCode == Activity.RESULT_OK) {
                BillingManager.getInstance().queryPurchases(new BillingManager.QueryPurchaseListener() {
                    @Override
                    public void onQueryPurchasesFinished(Purchase.PurchasesResult purchaseResult) {
                        if (purchaseResult.getPurchasesList().isEmpty()) {
                            EventLogger.logEvent(getBaseContext(), "IAP::Store::Buy", null);
                            startSubscription(BillingManager.getInstance().getTrialSku(), new BillingManager.BillingUpdatesListener() {
                                @Override
                                public void onPurchasesUpdated(final List<Purchase> purchases) {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("Product", BillingManager.getInstance().getTrialSku());
                                    EventLogger.logEvent(getBaseContext(), "IAP::Trial::Purchase", params);
                                    for (Purchase purchase : purchases) {
                                        verifyPurchase(purchase, new PurchaseCompletedCallback() {
                                            @Override
                                            public void onPurchaseCompleted(String sku) {
                                                // If notification settings is the current screen,
                                                // any push or email switch that is pending is turned
                                                // on and its spinner stopped once the purchase
                                                // completes.
                                                if (fragmentNavigator.getCurrentFragment() instanceof NotificationSettingsFragment) {
                                                    if (((NotificationSettingsFragment)fragmentNavigator.getCurrentFragment()).isPushPending()) {
                                                        ((NotificationSettingsFragment)fragmentNavigator.getCurrentFragment()).getPushSwitch().setChecked(true);
                                                        ((NotificationSettingsFragment)fragmentNavigator.getCurrentFragment()).setPushLoading(false);
                                                    }
                                                    if (((NotificationSettingsFragment)fragmentNavigator.getCurrentFragment()).isEmailPending()) {
                                                        ((NotificationSettingsFragment)fragmentNavigator.getCurrentFragment()).getEmailSwitch().setChecked(true);
                                                        ((NotificationSettingsFragment)fragmentNavigator.getCurrentFragment()).setEmailLoading(false);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    for (Purchase purchase : purchases) {
                                        Log.d("BILLING DEBUG", purchase.getSku());
                                    }
                                }

                                @Override
                                public void onBillingClientSetupFinished() {
                                }

                                @Override
                                public void onConsumeFinished(String token, BillingResult result) {
                                }
                            });
                        }else {
                            verifyPurchase(purchaseResult.getPurchasesList().get(0), null);
                        }
                    }
                });

            }else {
                // A cancelled trial stops the settings screen's spinners without changing its
                // switches.
                if (fragmentNavigator.getCurrentFragment() instanceof NotificationSettingsFragment) {
                    ((NotificationSettingsFragment)fragmentNavigator.getCurrentFragment()).setPushLoading(false);
                    ((NotificationSettingsFragment)fragmentNavigator.getCurrentFragment()).setEmailLoading(false);
                }
            }
        }else if (requestCode == 6 || requestCode == 7 || requestCode == 8) {
            // A picked gallery image (6) or Facebook photo (8) goes to CropPictureActivity, which
            // reports on 7. An OK on 7 decodes the cropped file and uploads it to api/v2/me/images
            // with photoUploadListener. Results other than OK on 6, 7 or 8 do nothing.
            if (resultCode == Activity.RESULT_OK && requestCode == 6) {
                startActivityForResult(new Intent(this, CropPictureActivity.class).putExtra(".fileUriExtra", data.getData().toString()), 7);
            } else if (resultCode == Activity.RESULT_OK && requestCode == 8) {
                startActivityForResult(new Intent(this, CropPictureActivity.class).putExtra(".facebookUrlExtra", data.getStringExtra(".facebookUrlExtra")), 7);
            } else if (resultCode == Activity.RESULT_OK) {
                try {
                    com.network.UploadPhotoManager.uploadBitmap(this, android.graphics.BitmapFactory.decodeStream(getContentResolver().openInputStream(
                            android.net.Uri.parse(data.getStringExtra(".fileUriExtra")))), "api/v2/me/images", null, null, photoUploadListener);
                } catch (java.io.FileNotFoundException e) {
                    // A missing file only prints the trace, so no upload and no dialog follow.
                    e.printStackTrace();
                }
            }
        }else {
            // Other codes are forwarded to the visible fragment when the navigator has one.
            if (fragmentNavigator != null && fragmentNavigator.getCurrentFragment() != null) {
                fragmentNavigator.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost thing in this order: tutorial overlay, profile overlay, store,
        // purchase success view, the screen's own BackHandler, the fragment stack, and then the
        // tab history. The activity goes back normally only when all of these are empty.
        if (addPictureOverlay.getVisibility() == View.VISIBLE) {
            hideTutorial();
            // Over a chat detail screen the same back press also goes further: the overlay is now
            // GONE, so the repeated call reaches the later branches.
            if (fragmentNavigator.getCurrentFragment() instanceof ChatDetailFragment) {
                onBackPressed();
            }
            return;
        }
        if (chatOverlay != null && chatOverlay.getVisibility() == View.VISIBLE) {
            closeChatOverlay();
            return;
        }
        if (iapView != null && iapView.getVisibility() == View.VISIBLE) {
            // Closing the store logs IAP::Store::Close; the success view is dismissed without an
            // event.
            EventLogger.logEvent(getBaseContext(), "IAP::Store::Close", null);
            iapView.dismiss();
        }else if (iapSuccessView.getVisibility() == View.VISIBLE) {
            iapSuccessView.dismiss();
        }else if (fragmentNavigator.getCurrentFragment() instanceof BackHandler && ((BackHandler) fragmentNavigator.getCurrentFragment()).handleBackPress()) {
            // the current screen handled the back press itself
        }else {
            // A false result means the navigator had nothing to pop, so tab history is used next.
            if (!fragmentNavigator.popBackStack()) {

                if (!tabHistory.isEmpty()) {
                    // Selecting the popped tab makes onTabSelected push the tab being left, and
                    // that push is popped again below. Example: with history [home, discovery] on
                    // the chat tab, back pops discovery, selects tab 1, history becomes [home,
                    // chat], and the extra pop leaves [home].
                    switch (tabHistory.pop()) {
                        case ".discoveryTab":
                            tabLayout.getTabAt(1).select();
                            break;
                        case ".chatTab":
                            tabLayout.getTabAt(4).select();
                            break;
                        case ".fansTab":
                            tabLayout.getTabAt(3).select();
                            break;
                        case ".profileTab":
                            tabLayout.getTabAt(0).select();
                            // falls through to the home tab
                        case ".homeTab":
                            tabLayout.getTabAt(0).select();
                            break;
                        case ".swipegameTab":
                            tabLayout.getTabAt(2).select();
                            break;
                        default:
                            break;
                    }
                    if (!tabHistory.isEmpty()) {
                        tabHistory.pop();
                    }
                }else {
                    super.onBackPressed();
                }


            }

        }

    }

    /**
     * Each of the three conversation events recounts the chat badge on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsAddedEvent(ConversationsAddedEvent event) {
        updateConversationBadge();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsFetchedEvent(ConversationsFetchedEvent event) {
        updateConversationBadge();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsUpdatedEvent(ConversationsUpdatedEvent event) {
        updateConversationBadge();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("LIFECYCLE DEBUG", "MAIN ON CREATE");
        // After the process restarts, the singletons may be empty, so the cached profile and
        // conversations are reloaded. Without a profile, the login screen opens in a new cleared
        // task and this activity finishes.
        if (AppUserManager.getInstance().getProfile() == null || APIManager.getInstance().getToken() == null) {
            AppUserManager.getInstance().loadCachedUserProfile(getBaseContext());
            ConversationManager.getInstance().loadCached(getApplicationContext());

            Log.d("LIFECYCLE DEBUG", "ON CREATE RESTART");

            if (AppUserManager.getInstance().getProfile() == null) {
                Intent intent = new Intent(getBaseContext(), LoginOptionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // nothing below can run without a profile
                finish();
                return;
            }

        }
        // fragments restored from a previous process: start over from the login screen
        if (getSupportFragmentManager().getFragments() != null) {
            if (!getSupportFragmentManager().getFragments().isEmpty()) {
                Intent intent = new Intent(getBaseContext(), LoginOptionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }

        // The shared managers start loading before the layout is set. BillingManager receives
        // billingListener, so purchases reported to it go to verifyPurchase.
        ImageCache.getInstance().load(getBaseContext());
        PushRegistrar.getInstance().register(getApplicationContext());
        ConversationManager.getInstance().fetch(getBaseContext());
        SeenProfilesTracker.getInstance().load(getBaseContext());
        UnlockableFeatureManager.getInstance().fetchUnlockableFeatures(getBaseContext(), null);
        FansManager.getInstance().fetch(getBaseContext());
        StartupLoader.getInstance().load(getBaseContext());
        SeenProfilesTracker.getInstance().init(getApplicationContext());
        BillingManager.getInstance().init(this, billingListener);
        keyboardHeightProvider = new KeyboardHeightProvider(this);
        setContentView(R.layout.activity_main_menu);

        // The keyboard height provider is started in a post on root, which runs after the view has
        // been attached and laid out.
        findViewById(R.id.root).post(new Runnable() {
            @Override
            public void run() {
                keyboardHeightProvider.start();
            }
        });
        View container = findViewById(R.id.fragment_placeholder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Records the cutout's top inset on Android 9 and later and posts DisplayCutoutEvent
            // when that inset is above 0; the insets are returned unchanged.
            container.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        DisplayCutout cutout = windowInsets.getDisplayCutout();
                        if (cutout != null && cutout.getSafeInsetTop() > 0) {
                            safeInsetTop = cutout.getSafeInsetTop();
                            EventBus.getDefault().post(new DisplayCutoutEvent());
                        }
                    }
                    return windowInsets;
                }
            });
        }

        initSystemUi();
        // The navigator and tabHistory must exist, and bindViews must set tabLayout, before
        // initTabsAndLayout and the first tab selection, because selecting a tab uses all three.
        fragmentNavigator = new FragmentNavigator(getSupportFragmentManager(), R.id.fragment_placeholder);
        tabHistory = new Stack<>();
        bindViews();
        initTabsAndLayout();

        // When the launch intent is not handled, the swipe game tab at index 2 opens.
        if (!handleLaunchIntent()) {
            currentTab = ".swipegameTab";
            tabLayout.getTabAt(2).select();
        }

        // A profile with no name gets the blocking name prompt, in the variant that remote config
        // selects.
        if (AppUtils.isEmpty(AppUserManager.getInstance().getProfile().getName())) {
            if (FirebaseRemoteConfig.getInstance().getString("ui_version").equals("v2")) {
                showNameDialogAlt();
            }else {
                showNameDialog();
            }

        }
        // The reactivated dialog shows once, because the flag is cleared right after it.
        if (AppUserManager.getInstance().isReactivated()) {
            AppUtils.showReactivatedDialog(this);
            AppUserManager.getInstance().setReactivated(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // an onCreate that went on to the login has none
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.release();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFansFetched(FansFetchedEvent event) {
        updateFansBadge();
        // The badge is updated for every fetch; a toast with the pluralized new-fans count appears
        // only when there are new fans and the fans tab is not current.
        if (event.hasNewFans && !currentTab.equals(".fansTab")) {
            showToast(null, new ToastData(String.format(getResources().getQuantityString(R.plurals.x_new_fans, event.newFansCount), event.newFansCount), "", "", 0, ToastData.TYPE_FANS));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardHideEvent(KeyboardHideEvent event) {
        // The tab bar comes back 100 ms after the keyboard hides, while onKeyboardShowEvent
        // removes it with GONE at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tabLayout != null) {
                    tabLayout.setVisibility(View.VISIBLE);
                }
            }
        }, 100);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardShowEvent(KeyboardShowEvent event) {
        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMatch(NewMatchEvent event) {
        // While a profile overlay is open, a new match is queued as a match toast instead of
        // opening a second overlay, and the queue's dismiss is called when no toast is on screen.
        if (chatOverlay != null && chatOverlay.getVisibility() == View.VISIBLE) {
            int profileIdStartIndex = event.extra.indexOf("profileId=") + 10;
            final String profileId = event.extra.substring(profileIdStartIndex);

            ToastData toast = new ToastData(event.title, event.subtitle, event.extra, 0, ToastData.TYPE_MATCH);
            ToastQueue.getInstance().enqueue(toast);
            if (toastView.getVisibility() == View.GONE) {
                ToastQueue.getInstance().dismiss();
            }
        }else {
            // Otherwise the matched profile opens in the overlay, from the cache or fetched; a
            // profile that can't be fetched is ignored.
            int profileIdStartIndex = event.extra.indexOf("profileId=") + 10;
            final String profileId = event.extra.substring(profileIdStartIndex);
            Profile profile = CentralProfilesCache.getInstance().getProfile(profileId);
            if (profile != null) {
                openProfileOverlay(profile);
            }else {
                fetchProfile(getBaseContext(), profileId, new ProfileFetchCallback() {
                    @Override
                    public void onProfileUnavailable() {

                    }

                    @Override
                    public void onProfileLoaded(Profile profile) {
                        openProfileOverlay(profile);
                    }
                });
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        AppUtils.showNoInternetDialog(this, getString(R.string.ok), null);
    }

    /**
     * Pauses a visible profile overlay and detaches this activity from keyboardHeightProvider.
     * onResume reverses both.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (chatOverlay != null && chatOverlay.getVisibility() == View.VISIBLE) {
            chatOverlay.pause();
        }
        keyboardHeightProvider.setKeyboardHeightListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chatOverlay != null && chatOverlay.getVisibility() == View.VISIBLE) {
            chatOverlay.resume();
        }
        keyboardHeightProvider.setKeyboardHeightListener(this);
        Log.d("LIFECYCLE DEBUG", "MAIN ON RESUME");
        // The badge is recounted on every resume.
        updateConversationBadge();

        // With location permission, each resume sends the current latitude and longitude as floats
        // to api/v2/me/profile/location; a null location and a failed request are both ignored.
        if (AppUtils.hasLocationPermission(this)) {
            LocationManager.getInstance().requestLocation(getBaseContext(), new LocationManager.LocationCallback() {
                @Override
                public void onLocationReceived(Location location) {
                    if (location != null) {
                        Map<String, Object> params = new HashMap<>();
                        Map<String, Float> locationParams = new HashMap<>();
                        locationParams.put("lat", (float)location.getLatitude());
                        locationParams.put("lon", (float)location.getLongitude());
                        params.put("location", locationParams);

                        APIRequest request = new APIRequest(Request.Method.PUT, "api/v2/me/profile/location", params, true);
                        request.run(getApplicationContext(), new APIRequestListener() {
                            @Override
                            public void onFailed(VolleyError error) {

                            }

                            @Override
                            public void onSuccess(String response) {

                            }
                        });
                    }
                }

                @Override
                public void onLocationUnavailable() {

                }
            });
        }
    }

    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public interface PurchaseCompletedCallback {
        void onPurchaseCompleted(String sku);
    }

    public ViewGroup getRootView() {
        return root;
    }

    public SwipeGameFragment getSwipeGameFragment() {
        return swipeGameFragment;
    }


    @Override
    public void startActivity(Intent intent) {
        String url;
        String title;
        // View intents are intercepted. The "tos" and "privacy" schemes open WebActivity with a
        // title and URL from resources, and an authority containing "trial" or "iap" opens trial
        // screen 2 for non-VIP users. Other view intents and all other intents go to super.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            if ("tos".equals(intent.getData().getScheme())) {
                title = getString(R.string.tos_title);
                url = getString(R.string.tos_url);
            }else if ("privacy".equals(intent.getData().getScheme())) {
                title = getString(R.string.privacy_title);
                url = getString(R.string.privacy_url);
            }else {
                if (intent.getData().getAuthority().indexOf("trial") >= 0 || intent.getData().getAuthority().indexOf("iap") >= 0) {
                    if (!AppUserManager.getInstance().isVIP()) {
                        startActivityForResult(new Intent(this, FreeTrialScreen2Activity.class), 5);

                        EventLogger.logEvent(getBaseContext(), "IAP::Trial::Show", null);
                        return;
                    }
                    title = "";
                    url = "";
                }else {
                    super.startActivity(intent);
                    return;
                }
            }
            // This nested startActivity call comes back through this override, but the new intent
            // has no ACTION_VIEW action, so it reaches super.
            Intent newIntent = new Intent(this, WebActivity.class);
            newIntent.putExtra(".webviewTitleExtra", title);
            newIntent.putExtra(".webviewUrlExtra", url);
            startActivity(newIntent);
        } else {
            super.startActivity(intent);
        }

    }

    public void hideTutorial() {
        addPictureOverlay.setVisibility(View.GONE);
    }

    public void closeChatOverlay() {
        // Requires an overlay to have been created; callers check that it exists and is visible
        // first.
        chatOverlay.close();
    }

    public void startSubscription(String sku, final BillingManager.BillingUpdatesListener billingListener) {
        // Starts the store's purchase flow for sku as a subscription; billingListener receives the
        // purchases that result.
        BillingManager.getInstance().initiatePurchaseFlow(sku, BillingClient.SkuType.SUBS, billingListener);
    }
}
