package com.boarding.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.localhookupdating.android.R;
import com.managers.TraitStore;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.DetectConnection;
import com.network.TypedAPIRequestListener;
import com.preferences.Preferences;
import com.ui.activities.boarding.SignInActivity;
import com.ui.activities.boarding.VerifyPhoneActivity;
import com.utils.AppUtils;
import com.zenmenia.network.LabelData;
import com.zentera.AppUserManager;
import com.zentera.Profile;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Last sign-up page. Once the terms are accepted (and the location permission asked for, as on the
 * login screen), it gets an auth token, creates the account from SignInActivity's profile, stores
 * the session like a login and opens VerifyPhoneActivity.
 */
public class TermsAgreementFragment extends Fragment {

    CheckBox agreeCheckbox;

    int getLayoutId() {
        return R.layout.fragment_boarding_terms;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        agreeCheckbox = view.findViewById(R.id.boarding_terms_checkbox);

        // The links fire ACTION_VIEW with "tos:" / "privacy:" URIs, which SignInActivity opens in
        // WebActivity.
        TextView termsText = view.findViewById(R.id.boarding_terms_text);
        Linkify.addLinks(termsText, Pattern.compile("Terms of Service"), "tos:");
        Linkify.addLinks(termsText, Pattern.compile("Privacy Policy"), "privacy:");

        view.findViewById(R.id.boarding_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!agreeCheckbox.isChecked()) {
                    agreeCheckbox.setError(getString(R.string.boarding_terms_required));
                    return;
                }
                agreeCheckbox.setError(null);

                // Without permission the request is made here; the result comes back through
                // SignInActivity to onRequestPermissionsResult.
                if (!AppUtils.hasLocationPermission(getActivity())) {
                    AppUtils.requestLocationPermission(getActivity());
                    return;
                }
                requestAuthToken();
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // As on the login screen, sign-up goes on whether or not the permission was granted.
        if (requestCode == AppUtils.LOCATION_PERMISSION_REQUEST_CODE && permissions != null && permissions.length > 0) {
            requestAuthToken();
        }
    }

    private void requestAuthToken() {
        final SignInActivity activity = (SignInActivity) getActivity();
        // Offline, APIRequest would only post a NoInternetEvent, which this screen does not
        // receive, so the dialog is shown here instead.
        if (!DetectConnection.checkInternetConnection(activity)) {
            AppUtils.showNoInternetDialog(activity, activity.getString(R.string.ok), null);
            return;
        }
        activity.showLoading();

        Map<String, Object> params = new HashMap<>();
        params.put("secret", activity.getString(R.string.api_secret));
        params.put("hash", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        new APIRequest(Request.Method.POST, "api/v2/auth/token", params, false).run(activity.getApplicationContext(), new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
                register(activity);
            }

            @Override
            public void onFailed(VolleyError error) {
                activity.hideLoading();
                AppUtils.showRetryDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestAuthToken();
                    }
                });
            }
        });
    }

    /**
     * Null values (no password for a Facebook/Google sign-up, no token otherwise) are left out of
     * the JSON body.
     */
    private void register(final SignInActivity activity) {
        Profile profile = activity.getProfile();
        Map<String, Object> params = new HashMap<>();
        params.put("email", profile.getEmail());
        params.put("password", profile.getPassword());
        params.put("name", profile.getName());
        params.put("gender", profile.getGender());
        params.put("age", profile.getAgeForSignup());
        params.put("facebookToken", profile.getFacebookToken());
        params.put("google", profile.getGoogleIdToken());
        params.put("settings", com.AppSettings.defaults());
        params.put("appver", "1.5.10");

        new APIRequest(Request.Method.POST, "api/v2/auth/register", params, true).run(activity.getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<LabelData> response) {
                // The session is stored as LoginActivity stores a login.
                TraitStore.getInstance().setTraits(activity, response.data.getProfile().getTraits());
                AppUserManager.getInstance().setProfile(activity, response.data.getProfile());
                AppUserManager.getInstance().getProfile().setSettings(response.data.getUser().getSettings());
                AppUserManager.getInstance().setUser(response.data.getUser());
                AppUserManager.getInstance().cacheUserProfile(activity);
                Preferences.putBoolean(activity, ".isLoggedIn", true);

                activity.hideLoading();
                Intent intent = new Intent(activity, VerifyPhoneActivity.class);
                // Back from phone verification does not return to the sign-up pages.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }

            @Override
            public void onFailed(VolleyError error) {
                activity.hideLoading();
                // 409: the email is already registered.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 409) {
                    AppUtils.showDialog(activity, activity.getString(R.string.error), activity.getString(R.string.boarding_email_taken), activity.getString(R.string.ok), null);
                } else {
                    AppUtils.showDialog(activity, activity.getString(R.string.ooops), activity.getString(R.string.something_went_wrong), activity.getString(R.string.ok), null);
                }
            }
        });
    }
}
