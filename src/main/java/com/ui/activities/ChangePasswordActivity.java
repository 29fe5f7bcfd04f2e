/*
 * Lets the user set a new password and, when the account already has one, confirm the old one. A
 * tap on the set button clears earlier errors, checks the new password against a pattern and
 * against the retyped copy, and only then shows the loading overlay and sends a PUT to the
 * password endpoint. The server reply leads to one of three dialogs. Success marks the profile as
 * having a password, caches it and closes the screen. A 403 is read as a wrong old password. Any
 * other failure offers a retry that shows the loading overlay again and resends.
 */
package com.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.managers.AppConfig;
import com.localhookupdating.android.R;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.NoInternetEvent;
import com.zentera.AppUserManager;
import com.utils.AppUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangePasswordActivity extends BaseActivity {

    TextInputLayout oldPasswordLayout;
    TextInputLayout newPasswordLayout;
    TextInputLayout retypePasswordLayout;

    EditText oldPasswordEdit;
    EditText passwordEdit;
    EditText retypePasswordEdit;

    Button setButton;


    /**
     * Builds the request from the current field text each time it runs, so a retry sends whatever
     * the fields hold then. The new password is trimmed and the old one is sent exactly as typed.
     * When the old-password row is hidden, its text still goes out as "previous".
     */
    private void submitPasswordChange (){
        HashMap<String, Object> params = new HashMap<>();
        params.put("password", passwordEdit.getText().toString().trim());
        params.put("previous", oldPasswordEdit.getText().toString());

        APIRequest request = new APIRequest(Request.Method.PUT, "api/v2/me/password", params, true);
        request.run(getBaseContext(), new APIRequestListener() {
            @Override
            public void onFailed(VolleyError error) {
                // Loading is hidden before either dialog, so the overlay does not stay up behind
                // one.
                hideLoading();
                // Only a response with status 403 is read as a wrong old password. A null error,
                // or one with no network response such as a Volley timeout, falls to the retry
                // branch.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    AppUtils.showDialog(ChangePasswordActivity.this, getString(R.string.error), getString(R.string.old_password_incorrect), getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                } else {
                    // A retry runs this same method again, so repeated failures keep offering the
                    // dialog. Loading is shown again first because it was hidden above.
                    AppUtils.showRetryDialog(ChangePasswordActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            showLoading();
                            submitPasswordChange();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(String response) {
                hideLoading();
                // The account has a password now, so the screen asks for it next time.
                AppUserManager.getInstance().setPassword(true);
                AppUserManager.getInstance().cacheUserProfile(getBaseContext());
                AppUtils.showDialog(ChangePasswordActivity.this, getString(R.string.password_changed_title), getString(R.string.password_changed_message), getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // The screen closes only after the user dismisses the success
                                // dialog.
                                finish();
                            }
                        });
            }
        });
    }

    /**
     * Turns off the error display on all three layouts, so a message from an earlier tap does not
     * linger when a later check fails on a different field or passes.
     */
    private void clearErrors() {
        oldPasswordLayout.setErrorEnabled(false);
        newPasswordLayout.setErrorEnabled(false);
        retypePasswordLayout.setErrorEnabled(false);
    }

    private void bindViews() {
        TextView title = findViewById(R.id.title);
        oldPasswordEdit = findViewById(R.id.old_password);
        passwordEdit = findViewById(R.id.password);
        retypePasswordEdit = findViewById(R.id.retype_password);
        oldPasswordLayout = findViewById(R.id.old_password_input_layout);
        newPasswordLayout = findViewById(R.id.new_password_input_layout);
        retypePasswordLayout = findViewById(R.id.retype_password_input_layout);
        setButton = findViewById(R.id.set_button);
        loadingOverlay = findViewById(R.id.loading_overlay);
    }

    private void setupListeners() {
        // The old-password row is visible only when the user manager says the account already has
        // a password; otherwise it is hidden and takes no space.
        oldPasswordLayout.setVisibility(AppUserManager.getInstance().hasPassword() ? View.VISIBLE : View.GONE);
        setButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearErrors();

                // The pattern needs at least one lowercase letter, one uppercase letter and one
                // digit, drawn from letters, digits and !@#$%^&*, 8 to 16 of them. For example,
                // "Passw0rd" passes, and "password1" fails for lacking an uppercase letter. The
                // trimmed text is checked, which is the same text that is sent.
                if (!AppUtils.matches(passwordEdit.getText().toString().trim(), "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[A-Za-z\\d!@#$%^&*]{8,16}")) {
                    // The config flag chooses between an error under the field and a modal dialog;
                    // both show the same message built by AppUtils.
                    if (AppConfig.getInstance().useInlineErrors()) {
                        newPasswordLayout.setError(AppUtils.getPasswordError(getBaseContext(), passwordEdit.getText().toString().trim()));
                    } else {
                        AppUtils.showDialog(ChangePasswordActivity.this, getString(R.string.error), AppUtils.getPasswordError(getBaseContext(), passwordEdit.getText().toString().trim()), getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                    }
                } else if (!passwordEdit.getText().toString().equals(retypePasswordEdit.getText().toString())) {
                    // Reached only when the pattern check passes. The comparison uses untrimmed
                    // text, so "Passw0rd " against "Passw0rd" counts as a mismatch even though the
                    // trimmed values are equal.
                    if (AppConfig.getInstance().useInlineErrors()) {
                        retypePasswordLayout.setError(getString(R.string.passwords_not_matching_message));
                    } else {
                        AppUtils.showDialog(ChangePasswordActivity.this, getString(R.string.error), getString(R.string.passwords_not_matching_message), getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                    }
                } else {
                    // Both checks passed. The overlay goes up before the request and is taken down
                    // in either callback.
                    showLoading();
                    submitPasswordChange();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // bindViews must run before setupListeners, which uses the bound layouts and button.
        bindViews();
        setupListeners();
    }

    /**
     * Runs on the main thread because it shows a dialog when a no-internet event arrives on the
     * event bus. It also hides loading, so a pending submit does not leave the overlay up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection (NoInternetEvent event){
        AppUtils.showNoInternetDialog (ChangePasswordActivity.this, getString(R.string.ok), null);
        hideLoading();
    }
}
