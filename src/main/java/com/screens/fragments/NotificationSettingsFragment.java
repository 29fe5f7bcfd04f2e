/*
 * Shows push and email switches set from the signed-in profile and reacts to each user toggle. A
 * toggle off, or on by a VIP user, goes to save, which sends the mute flag as the inverse of the
 * switch and updates and caches the profile on success. A toggle on by a non-VIP user goes to
 * askForTrial, which moves the switch back off and sets the pending flag and spinner.
 * MainMenuActivity then reads the pending flags through the public getters and switches, and calls
 * the loading setters. Every switch move made by the code goes through the updating flag so it
 * never reaches the listeners.
 */
package com.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.localhookupdating.android.R;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.ui.activities.ChangePasswordActivity;
import com.ui.activities.ChangePasswordActivityAlt;
import com.ui.activities.MainMenuActivity;
import com.zentera.AppUserManager;
import com.zentera.Profile;

import java.util.HashMap;
import java.util.Map;

/**
 * Push and email notification switches. Turning one off is saved at once. Turning one on is a VIP
 * feature: a non-VIP user gets the free trial instead, the switch stays off and is marked pending
 * with a spinner, and MainMenuActivity turns it on after the trial purchase (or stops the spinner).
 * The change password screen and the restore of purchases are reached from here.
 */
public class NotificationSettingsFragment extends Fragment {

    private CompoundButton pushSwitch;
    private CompoundButton emailSwitch;
    private View pushLoading;
    private View emailLoading;
    /**
     * Recomputed on every user toggle, so turning the switch off again or toggling it as VIP
     * clears it.
     */
    private boolean pushPending;
    private boolean emailPending;
    // True while the code itself moves a switch, so the listener ignores it.
    private boolean updating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_settings, container, false);
        pushSwitch = view.findViewById(R.id.notifications_push_switch);
        emailSwitch = view.findViewById(R.id.notifications_email_switch);
        pushLoading = view.findViewById(R.id.notifications_push_loading);
        emailLoading = view.findViewById(R.id.notifications_email_loading);
        view.findViewById(R.id.settings_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "ui_version" equal to "v2" selects the alternate screen, as for the login.
                boolean alt = FirebaseRemoteConfig.getInstance().getString("ui_version").equals("v2");
                startActivity(new Intent(getActivity(), alt ? ChangePasswordActivityAlt.class : ChangePasswordActivity.class));
            }
        });
        view.findViewById(R.id.settings_restore_purchases).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // restorePurchases hides the loading overlay when the store has answered.
                ((MainMenuActivity) getActivity()).showLoading();
                ((MainMenuActivity) getActivity()).restorePurchases();
            }
        });

        Profile me = AppUserManager.getInstance().getProfile();
        updating = true;
        pushSwitch.setChecked(me.isEnablePush());
        emailSwitch.setChecked(me.isEnableEmail());
        updating = false;

        // The listeners are attached only after the initial setChecked calls, so loading the
        // profile's values never triggers a save.
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (updating) {
                    return;
                }
                // Example: a non-VIP user turns push on, so pending is true and the trial is
                // offered. A VIP user turning it on, or anyone turning it off, gives false, so the
                // change is saved.
                pushPending = checked && !AppUserManager.getInstance().isVIP();
                if (pushPending) {
                    // The switch is moved back off before the spinner shows, so it stays off until
                    // the host turns it on.
                    askForTrial(button);
                    setPushLoading(true);
                } else {
                    // Here checked is the new state, so off sends mute true and on sends mute
                    // false.
                    save(Profile.MUTE_PUSH_SETTING, button, checked);
                }
            }
        });
        emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (updating) {
                    return;
                }
                emailPending = checked && !AppUserManager.getInstance().isVIP();
                if (emailPending) {
                    askForTrial(button);
                    setEmailLoading(true);
                } else {
                    save(Profile.MUTE_EMAIL_SETTING, button, checked);
                }
            }
        });
        return view;
    }

    /**
     * Read by the host after the trial purchase flow to decide which switch to turn on or which
     * spinner to stop.
     */
    public boolean isPushPending() {
        return pushPending;
    }

    public boolean isEmailPending() {
        return emailPending;
    }

    public CompoundButton getPushSwitch() {
        return pushSwitch;
    }

    public CompoundButton getEmailSwitch() {
        return emailSwitch;
    }

    /**
     * The loading views are set in onCreateView, so these setters need the view to exist.
     */
    public void setPushLoading(boolean loading) {
        pushLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setEmailLoading(boolean loading) {
        emailLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void askForTrial(CompoundButton button) {
        // Moves the switch back off under the guard, so no save request goes out for the rejected
        // toggle.
        setChecked(button, false);
        ((MainMenuActivity) getActivity()).showFreeTrial(false);
    }

    /**
     * Only the updating flag is touched here; the pending flags keep their values.
     */
    private void setChecked(CompoundButton button, boolean checked) {
        updating = true;
        button.setChecked(checked);
        updating = false;
    }

    /**
     * PUT api/v2/me {"profile": {"settings": {muteKey: !enabled}}}. The profile keeps the new value
     * on success; a failure puts the switch back.
     */
    private void save(final String muteKey, final CompoundButton button, final boolean enabled) {
        // Example: enabled true for the push key builds {"profile": {"settings": {push key:
        // false}}} from three nested maps.
        Map<String, Object> settings = new HashMap<>();
        settings.put(muteKey, !enabled);
        Map<String, Object> profile = new HashMap<>();
        profile.put("settings", settings);
        Map<String, Object> params = new HashMap<>();
        params.put("profile", profile);
        APIRequest request = new APIRequest(Request.Method.PUT, "api/v2/me", params, true);
        request.run(getContext().getApplicationContext(), new APIRequestListener() {
            @Override
            public void onFailed(VolleyError error) {
                // The rollback goes through setChecked, so putting the switch back does not send
                // another save.
                setChecked(button, !enabled);
            }

            @Override
            public void onSuccess(String response) {
                // The in-memory profile changes only on success, so after a failure it still
                // matches the restored switch.
                Profile me = AppUserManager.getInstance().getProfile();
                if (Profile.MUTE_PUSH_SETTING.equals(muteKey)) {
                    me.enablePush(enabled);
                } else {
                    me.enableEmail(enabled);
                }
                // If the fragment is detached when the reply arrives, the profile is updated in
                // memory but not cached.
                if (getContext() != null) {
                    AppUserManager.getInstance().cacheUserProfile(getContext().getApplicationContext());
                }
            }
        });
    }
}
