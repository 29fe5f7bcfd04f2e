/*
 * Password-change screen that validates a new password locally, sends it with the old one in a PUT
 * request, and reacts to the reply with dialogs, using its own layout and a toolbar. Field errors
 * work differently here: each layout keeps a blank error line in a grey style, and a failed check
 * switches that line to a second style and fills in the message. A 403 reply means the old
 * password was wrong, and other failures offer a resend. Success records that the account has a
 * password, caches the profile, and closes the screen once the dialog is dismissed.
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

public class ChangePasswordActivityAlt extends BaseActivity {

    TextInputLayout oldPasswordLayout;
    TextInputLayout newPasswordLayout;
    TextInputLayout retypePasswordLayout;

    EditText oldPasswordEdit;
    EditText passwordEdit;
    EditText retypePasswordEdit;

    Button setButton;


    /**
     * Reads the fields each time it runs, so a retry resends their current text. The new password
     * is trimmed, and the old one is sent as typed, even when its row is hidden.
     */
    private void submitPasswordChange (){
        HashMap<String, Object> params = new HashMap<>();
        params.put("password", passwordEdit.getText().toString().trim());
        params.put("previous", oldPasswordEdit.getText().toString());

        APIRequest request = new APIRequest(Request.Method.PUT, "api/v2/me/password", params, true);
        request.run(getBaseContext(), new APIRequestListener() {
            @Override
            public void onFailed(VolleyError error) {
                // Loading is hidden before either dialog appears.
                hideLoading();
                // A 403 status is the only case read as a wrong old password. An error with no
                // network response goes to the retry dialog instead.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    AppUtils.showDialog(ChangePasswordActivityAlt.this, getString(R.string.error), getString(R.string.old_password_incorrect), getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                } else {
                    // A retry calls this method again after showing loading, since the failure
                    // handler hid it.
                    AppUtils.showRetryDialog(ChangePasswordActivityAlt.this, new DialogInterface.OnClickListener() {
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
                AppUtils.showDialog(ChangePasswordActivityAlt.this, getString(R.string.password_changed_title), getString(R.string.password_changed_message), getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // The screen finishes only once the user has dismissed the success
                                // dialog.
                                finish();
                            }
                        });
            }
        });
    }

    /**
     * Instead of disabling errors, gives each layout a single-space error in the grey style. The
     * error line stays in place but shows nothing readable, so the form does not shift when a real
     * message appears. The style is set before the text in each pair.
     */
    private void clearErrors() {
        oldPasswordLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceGrey);
        oldPasswordLayout.setError(" ");
        newPasswordLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceGrey);
        newPasswordLayout.setError(" ");
        retypePasswordLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceGrey);
        retypePasswordLayout.setError(" ");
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
        // The old-password row shows only when the account already has a password.
        oldPasswordLayout.setVisibility(AppUserManager.getInstance().hasPassword() ? View.VISIBLE : View.GONE);
        setButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearErrors();

                // The pattern needs a lowercase letter, an uppercase letter and a digit, taken
                // from letters, digits and !@#$%^&*, 8 to 16 of them. For example, "Passw0rd"
                // passes and "password1" fails for lacking an uppercase letter. The trimmed text
                // is checked, matching what is sent.
                if (!AppUtils.matches(passwordEdit.getText().toString().trim(), "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[A-Za-z\\d!@#$%^&*]{8,16}")) {
                    if (AppConfig.getInstance().useInlineErrors()) {
                        // Replaces the grey style set by clearErrors before the message goes in,
                        // so the real error does not appear in the blank-line style.
                        newPasswordLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceAlt);
                        newPasswordLayout.setError(AppUtils.getPasswordError(getBaseContext(), passwordEdit.getText().toString().trim()));
                    } else {
                        AppUtils.showDialog(ChangePasswordActivityAlt.this, getString(R.string.error), AppUtils.getPasswordError(getBaseContext(), passwordEdit.getText().toString().trim()), getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                    }
                } else if (!passwordEdit.getText().toString().equals(retypePasswordEdit.getText().toString())) {
                    // Reached only after the pattern passes. The untrimmed texts are compared, so
                    // a trailing space in just one field counts as a mismatch.
                    if (AppConfig.getInstance().useInlineErrors()) {
                        // Same style switch as for the new-password field, applied only to the
                        // retype row.
                        retypePasswordLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceAlt);
                        retypePasswordLayout.setError(getString(R.string.passwords_not_matching_message));
                    } else {
                        AppUtils.showDialog(ChangePasswordActivityAlt.this, getString(R.string.error), getString(R.string.passwords_not_matching_message), getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                    }
                } else {
                    // Both checks passed. Loading goes up here and is hidden by whichever callback
                    // runs.
                    showLoading();
                    submitPasswordChange();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password_alt);


        // The toolbar is set up before the views are bound. setupListeners must come after
        // bindViews because it uses the bound layouts and button.
        setupToolbar();
        bindViews();
        setupListeners();
    }

    /**
     * Runs on the main thread because it shows a dialog when a no-internet event is posted. It
     * hides loading so a pending submit does not leave the overlay showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection (NoInternetEvent event){
        AppUtils.showNoInternetDialog (ChangePasswordActivityAlt.this, getString(R.string.ok), null);
        hideLoading();
    }
}
