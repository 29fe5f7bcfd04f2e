/*
 * Runs the sign-in screen for the activity_login_alt layout: it takes a username or email and a
 * password, authenticates, loads starting data, then opens the main menu. The login button
 * requires location services and location permission, then calls requestAuthToken, whose success
 * triggers login with the form's credentials. A "native" account is saved into the shared user
 * singletons, and fetchAppData syncs conversations and starts the initial data loader. Subscribed
 * event handlers respond as data arrives, and the matches event leads to the main menu; other
 * account labels open a register URL in a web view.
 */
package com.ui.activities.boarding;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.zenmenia.network.LabelData;
import com.conversations.ConversationManager;
import com.events.ActivityFetchedEvent;
import com.events.MatchesFetchedEvent;
import com.events.SwipeCardsFetchedEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.managers.InitialDataLoader;
import com.managers.SeenProfilesTracker;
import com.managers.SubscriptionState;
import com.managers.TraitStore;
import com.preferences.Preferences;
import com.localhookupdating.android.R;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.NoInternetEvent;
import com.network.TypedAPIRequestListener;
import com.ui.activities.BaseActivity;
import com.ui.activities.MainMenuActivity;
import com.ui.activities.WebViewActivity;
import com.zentera.AppUserManager;
import com.utils.AppUtils;
import com.utils.LocationManager;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onCreate binds the view fields before setupListeners installs listeners that use them, and the
 * network callbacks below read the same fields.
 */
public class LoginActivityAlt extends BaseActivity {

    CheckBox showPasswordCheckbox;
    AppCompatEditText usernameField;
    AppCompatEditText passwordField;
    TextView forgotPasswordView;
    Button loginButton;
    /**
     * Becomes true on the first navigateToMainMenu call, so repeated match events cannot start the
     * main menu twice.
     */
    boolean navigated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_alt);
        setupBaseLayout();
        // Must come before setupListeners, which calls methods on these fields; otherwise a
        // NullPointerException would be thrown.
        bindViews();
        setupListeners();
    }

    /**
     * Hides the keyboard immediately. After 200 ms it hides the overlay, resets the badge to 0,
     * marks the user logged in, refreshes subscription state and opens the main menu.
     */
    private void navigateToMainMenu() {
        if (navigated) return;
        navigated = true;

        hideKeyboard();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                AppUtils.setBadgeCount(getApplicationContext(), 0);
                Preferences.putBoolean(getBaseContext(), ".isLoggedIn", true);
                SubscriptionState.getInstance().refresh(getBaseContext());
                Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
                // NEW_TASK together with CLEAR_TASK starts the main menu in an emptied task, so
                // Back cannot lead to the login form.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                // Also finishes this activity and every activity below it in the task that shares
                // its affinity.
                finishAffinity();
            }
        }, 200);
    }

    /**
     * Runs after a native login. On sync success it caches the conversations and starts
     * InitialDataLoader, whose progress reaches this screen only through the event handlers. On
     * failure it hides the overlay and offers a retry that repeats the sync without redisplaying
     * the overlay.
     */
    private void fetchAppData() {
        ConversationManager.getInstance().sync(new ConversationManager.SyncListener() {
            @Override
            public void onFailed() {
                hideLoading();
                AppUtils.showRetryDialog(LoginActivityAlt.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fetchAppData();
                    }
                });
            }

            @Override
            public void onSuccess() {
                ConversationManager.getInstance().cache(getApplicationContext());
                InitialDataLoader.getInstance().load(getBaseContext());
            }
        });
    }

    /**
     * Requests a token by posting a secret string resource and the device's ANDROID_ID, ignoring
     * the response body. Success calls login. Failure hides the overlay and offers a retry that
     * shows it again and repeats this call, so credentials are never posted until this request
     * succeeds.
     */
    private void requestAuthToken() {
        Map<String, Object> params = new HashMap<>();
        params.put("secret", getString(R.string.api_secret));
        params.put("hash", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        new APIRequest(Request.Method.POST, "api/v2/auth/token", params, false).run(getBaseContext(), new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
                Log.d("NETWORK DEBUG", "RESPONSE FROM SERVER");
                login();
            }

            @Override
            public void onFailed(VolleyError error) {
                hideLoading();
                AppUtils.showRetryDialog(LoginActivityAlt.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showLoading();
                        requestAuthToken();
                    }
                });

            }
        });
    }

    private void hideKeyboard() {
        // Does nothing if the fields were never bound. Otherwise the username field's window token
        // closes the keyboard for the whole window, whichever field has focus.
        if(usernameField == null) return;

        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(
                usernameField.getWindowToken(), 0);
    }

    private void bindViews() {
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        loginButton = findViewById(R.id.login_button);
        forgotPasswordView = findViewById(R.id.forgot_password);
        showPasswordCheckbox = findViewById(R.id.show_passwword_checkbox);

        // Binds the inherited loadingOverlay field to this layout's overlay view.
        loadingOverlay = findViewById(R.id.loading_overlay);
    }

    /**
     * Reads the form and posts the login request. The username is lowercased and trimmed, the
     * password is sent unchanged, and the push token, default settings and a fixed app version
     * string are added.
     */
    private void login() {
        String username = usernameField.getText().toString().toLowerCase().trim();
        String password = passwordField.getText().toString();

        Map<String, Object> params = new HashMap<>();
        if (AppUtils.matches(username, "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,3}))$")) {
            params.put("email", username);
        } else {
            params.put("username", username);
        }
        params.put("password", password);

        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        // getToken can return null before a token exists; in that case the device key is omitted.
        if (deviceToken != null) {
            params.put("device", deviceToken);
        }

        params.put("settings", com.AppSettings.defaults());
        params.put("appver", "1.5.10");

        APIRequest loginRequest = new APIRequest(Request.Method.POST, "api/v2/auth/login",
                params, true);


        loginRequest.run(getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {
        }) {
            @Override
            public void onSuccess(final BaseResponse<LabelData> response) {

                // This map shadows the outer params. The attribution ID is sent with empty
                // callbacks, so whether it succeeds has no effect on the login flow.
                final HashMap<String, Object> params = new HashMap<>();
                params.put("appsflyer", AppsFlyerLib.getInstance().getAppsFlyerUID(getBaseContext()));

                APIRequest request = new APIRequest(Request.Method.PUT, "api/v2/me/appsflyer", params, true);
                request.run(getBaseContext(), new APIRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                    }
                });

                // Lowercasing the label means any capitalisation of "native" takes this branch.
                if (response.data.getUser().getLabel().toLowerCase().equals("native")) {
                    TraitStore.getInstance().setTraits(getBaseContext(), response.data.getProfile().getTraits());
                    AppUserManager.getInstance().setProfile(getBaseContext(), response.data.getProfile());
                    // Settings are attached to the profile read back after setProfile.
                    // cacheUserProfile runs last, once profile, settings and user are all set.
                    AppUserManager.getInstance().getProfile().setSettings(response.data.getUser().getSettings());
                    AppUserManager.getInstance().setUser(response.data.getUser());
                    AppUserManager.getInstance().cacheUserProfile(getBaseContext());

                    Preferences.putBoolean(getBaseContext(), ".isLoggedIn", true);
                    if (response.data.getProfile().getTracker() != null) {
                        // Writes the tracker total plus one under a key ending in the profile ID.
                        // For example, a total of 9 and an ID of 3 store 10 under
                        // "..addProfileSwipeCountKey3". Nothing is written when there is no
                        // tracker.
                        Preferences.putInt(getBaseContext(), "..addProfileSwipeCountKey" + AppUserManager.getInstance().getProfile().getId(), response.data.getProfile().getTracker().total + 1);
                    }
                    if (response.meta != null) {
                        if (response.meta.containsKey("restored")) {
                            // The cast unboxes the meta value; only true sets the reactivated
                            // flag.
                            if ((boolean) response.meta.get("restored") == true) {
                                AppUserManager.getInstance().setReactivated(true);
                            }
                        }
                    }
                    // The overlay is left visible and is later hidden by fetchAppData's failure
                    // path or by navigateToMainMenu.
                    fetchAppData();

                } else {
                    hideLoading();
                    // Serialises the mregister meta entry and parses it back as a String-to-String
                    // map.
                    String mregisterString = (new Gson()).toJson(response.data.getUser().meta.get("mregister"));
                    Type type = new TypeToken<HashMap<String, String>>() {
                    }.getType();
                    HashMap<String, String> jsonMapRegister = (new Gson()).fromJson(mregisterString, type);
                    // If there is no "auto" key, nothing more happens: the overlay is already gone
                    // and the form stays on screen.
                    if (jsonMapRegister.containsKey("auto")) {
                        openWebView(jsonMapRegister.get("auto"));
                        Preferences.putBoolean(getBaseContext(), ".isLoggedIn", true);
                        Preferences.putString(getBaseContext(), ".webviewURL", jsonMapRegister.get("auto"));
                    }
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                hideLoading();
                if (error != null && error.networkResponse != null) {
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                        String message = getResources().getString(R.string.something_went_wrong);
                        AppUtils.showDialog(LoginActivityAlt.this, getString(R.string.ooops), message, getString(R.string.ok), null);
                        return;
                    }
                }
                String errorMessage = getResources().getString(R.string.login_error);
                showLoginError(errorMessage);

            }
        });
    }

    // Input validation is currently disabled.
    private boolean validateInput() {
        return true;
    }


    private void showLoginError(String errorMessage) {
        AppUtils.showDialog(this, getString(R.string.error), errorMessage, getString(R.string.ok), null);
    }

    private void setupListeners() {
        showPasswordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When checked, the password is plain text; when unchecked, it returns to the
                // masked password variation.
                passwordField.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                // Resetting the input type can move the cursor, so it is put back at the end of
                // the text.
                passwordField.setSelection(passwordField.getText().toString().length());
            }
        });

        // Masks the password from the start, before the checkbox is ever used.
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validateInput()) return;

                // Location services must be on. If they are off, the dialog offers Cancel or the
                // system location settings, and login must be pressed again afterwards.
                if (!LocationManager.isLocationEnabled(getBaseContext())) {
                    AppUtils.showTwoButtonDialog(LoginActivityAlt.this, "", getString(R.string.location_not_available), getString(R.string.cancel), getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            startActivity(intent);
                        }
                    });
                    return;
                }

                // Without permission, the system prompt appears and login resumes in
                // onRequestPermissionsResult.
                if (!AppUtils.hasLocationPermission(LoginActivityAlt.this)) {
                    AppUtils.requestLocationPermission(LoginActivityAlt.this);
                    return;
                }
                showLoading();
                requestAuthToken();
            }
        });

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivityAlt.this, ForgotPasswordActivityAlt.class);
                startActivity(intent);
            }
        });
    }

    private void openWebView(String url){
        Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
        intent.putExtra(".webviewUrlExtra", url);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityFetched(ActivityFetchedEvent event) {
        // Fetches subscription state with both boolean options set to true when activity data has
        // been fetched.
        SubscriptionState.getInstance().fetch(getBaseContext(), true, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwipeCardsFetched(SwipeCardsFetchedEvent event) {
        // Loads the seen-profiles tracker after swipe cards have been fetched.
        SeenProfilesTracker.getInstance().load(getBaseContext(), true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchesFetched(MatchesFetchedEvent event) {
        // Match data is the trigger for leaving this screen; the navigated flag ignores any later
        // events.
        navigateToMainMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        AppUtils.showNoInternetDialog(this, getString(R.string.ok), null);
        // Hides the overlay so the user can retry from the form after dismissing the dialog.
        hideLoading();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case AppUtils.LOCATION_PERMISSION_REQUEST_CODE:
                int permissionDeniedCount = 0;
                if (permissions == null || permissions.length == 0) return;
                for (int i = 0; i < permissions.length; i++) {
                    permissionDeniedCount += grantResults[i] == PackageManager.PERMISSION_DENIED ? 1 : 0;
                }
                // Login goes on whether or not the permission was granted.
                showLoading();
                requestAuthToken();
                break;
        }
    }
}
