/*
 * Checks the typed email locally, posts it to the password reset endpoint and turns the outcome
 * into dialogs. onCreate builds the screen from getLayoutId(), which a subclass overrides to swap
 * the layout. The send button validates the email and calls requestReset, which shows the loading
 * overlay; success, failure and a NoInternetEvent each hide it again. A 404 ends in an error
 * dialog, other failures offer a retry that repeats the same request.
 */
package com.ui.activities.boarding;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.localhookupdating.android.R;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.NoInternetEvent;
import com.ui.activities.BaseActivity;
import com.utils.AppUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Asks the backend to send a password reset mail to the typed email and shows the result. The
 * screen closes only after the success dialog is confirmed.
 */
public class ForgotPasswordActivity extends BaseActivity {

    EditText emailEdit;
    Button sendButton;

    /**
     * Package-private so a subclass here can return another layout, which must still hold both
     * view ids looked up in onCreate.
     */
    int getLayoutId() {
        return R.layout.activity_forgot_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Binds the loading overlay that showLoading and hideLoading toggle, so it must follow
        // setContentView.
        setupBaseLayout();

        emailEdit = findViewById(R.id.forgot_password_email);
        sendButton = findViewById(R.id.forgot_password_send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEdit.getText().toString().toLowerCase().trim();
                // An invalid address puts an error on the field and sends nothing.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailEdit.setError(getString(R.string.boarding_email_invalid));
                    return;
                }
                showLoading();
                requestReset(email);
            }
        });
    }

    private void requestReset(final String email) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        new APIRequest(Request.Method.POST, "api/v2/auth/password/reset", params, false).run(getBaseContext(), new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
                hideLoading();
                AppUtils.showDialog(ForgotPasswordActivity.this, getString(R.string.forgot_password_sent_title), getString(R.string.forgot_password_sent_message), getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        });
            }

            @Override
            public void onFailed(VolleyError error) {
                // The overlay is hidden on both outcomes. A failure with no HTTP reply (null error
                // or null networkResponse) is treated like any non-404 status and gets the retry
                // dialog.
                hideLoading();
                // 404: no account has this email. Any other failure offers a retry.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // A null listener lets OK only close the dialog; the screen stays open so
                    // another email can be typed.
                    AppUtils.showDialog(ForgotPasswordActivity.this, getString(R.string.error), getString(R.string.forgot_password_unknown_email), getString(R.string.ok), null);
                } else {
                    AppUtils.showRetryDialog(ForgotPasswordActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Retry shows the overlay again and reposts the same email without
                            // repeating the format check.
                            showLoading();
                            requestReset(email);
                        }
                    });
                }
            }
        });
    }

    /**
     * Delivered on the main thread only between onStart and onStop, while BaseActivity keeps the
     * screen registered; it also clears an overlay that a pending send left up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        AppUtils.showNoInternetDialog(ForgotPasswordActivity.this, getString(R.string.ok), null);
        hideLoading();
    }
}
