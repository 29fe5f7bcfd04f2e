package com.ui.activities.boarding;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookHelper;
import com.facebook.login.LoginResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.localhookupdating.android.R;
import com.preferences.Preferences;
import com.ui.activities.BaseActivity;
import com.ui.activities.MainMenuActivity;
import com.ui.activities.WebViewActivity;
import com.utils.AppUtils;
import com.zentera.Profile;

import java.util.Arrays;

/**
 * Launcher and first screen of a signed-out user. A stored session (".isLoggedIn" and the cached
 * profile) goes straight to the main menu, which restores it; a session of the web registration
 * reopens its page. Otherwise the user picks log in, sign up, or sign up with Facebook.
 */
public class LoginOptionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Preferences.getBoolean(this, ".isLoggedIn", false)) {
            String profile = Preferences.getString(this, ".profileKey", "");
            String webviewUrl = Preferences.getString(this, ".webviewURL", "");
            if (!AppUtils.isEmpty(profile) && !"null".equals(profile)) {
                // A push or deep link that launched the app is passed on to the main menu.
                Intent intent = new Intent(this, MainMenuActivity.class);
                intent.setData(getIntent().getData());
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                startActivity(intent);
                finish();
                return;
            }
            if (!AppUtils.isEmpty(webviewUrl)) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra(".webviewUrlExtra", webviewUrl);
                startActivity(intent);
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_login_options);
        findViewById(R.id.login_options_log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remote value "ui_version" equal to "v2" selects the alternate login screen.
                if (FirebaseRemoteConfig.getInstance().getString("ui_version").equals("v2")) {
                    startActivity(new Intent(LoginOptionsActivity.this, LoginActivityAlt.class));
                } else {
                    startActivity(new Intent(LoginOptionsActivity.this, LoginActivity.class));
                }
            }
        });
        findViewById(R.id.login_options_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginOptionsActivity.this, SignInActivity.class));
            }
        });
        findViewById(R.id.login_options_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookHelper.getInstance().logIn(LoginOptionsActivity.this, Arrays.asList("public_profile"), new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The sign-up then shows only the steps this profile still lacks.
                        Profile profile = new Profile();
                        profile.setFacebookToken(loginResult.getAccessToken().getToken());
                        startActivity(new Intent(LoginOptionsActivity.this, SignInActivity.class).putExtra(".myUserProfileExtra", profile));
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled or failed sign-in leaves the user on the launcher.
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.d("FACEBOOK LOGIN", "FB LOGIN ERROR: " + e.getLocalizedMessage());
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook sign-in's results go to its callbacks, as on the albums screen.
        FacebookHelper.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
