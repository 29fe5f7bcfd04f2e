/*
 * Robolectric tests for ChangePasswordActivity run against the shared test server. They cover a
 * successful change, format and retype checks shown as dialogs or inline errors depending on
 * remote config, a wrong old password, a failed request with retry, and no connection. The static
 * helpers (config, openFromSettings, fill, dialogOf, press, loading) also serve
 * ChangePasswordActivityAltTest. benPassword tracks ben's real password on the server; any test
 * whose change will succeed sets it first, and restoreBen changes it back through the API.
 */
package com.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.android.material.textfield.TextInputLayout;
import com.localhookupdating.android.R;
import com.network.APIManager;
import com.zentera.AppUserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest extends AppTestSupport {

    /** ben's password on the shared backend; put back after each test. */
    static String benPassword = "ben12345";

    /** App.onCreate sets the XML defaults asynchronously; they must land before a test sets its own. */
    @Before
    public void waitForAppDefaults() {
        // A defaults key becoming non-empty shows the defaults have been applied; otherwise they
        // could land later and overwrite a test's config values.
        waitFor(() -> !FirebaseRemoteConfig.getInstance().getString("iap_promo_product").isEmpty());
    }

    @After
    public void restoreBen() throws Exception {
        // Nothing was changed on the server, so no request is needed.
        if (benPassword.equals("ben12345")) return;
        // The request uses ben's token and sends the default as the new password, with the tracked
        // value as the previous one.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "api/v2/me/password").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("X-TOKEN", server.tokenFor("ben"));
        c.getOutputStream().write(("{\"password\":\"ben12345\",\"previous\":\"" + benPassword + "\"}").getBytes());
        c.getResponseCode(); // 403 when the change never went through
        // The value is reset whatever the response, so the next test assumes the default again.
        benPassword = "ben12345";
    }

    static void config(String uiVersion, boolean inlineErrors) {
        Map<String, Object> values = new HashMap<>();
        values.put("ui_version", uiVersion);
        values.put("inline_errors", inlineErrors);
        setRemoteConfig(values);
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        // Waiting until both keys read back with the requested values means any activity built
        // afterwards sees them.
        waitFor(() -> uiVersion.equals(rc.getString("ui_version")) && rc.getBoolean("inline_errors") == inlineErrors);
    }

    /** Logs in as ben, opens home → settings → change password, and returns the screen it starts. */
    static Intent openFromSettings() {
        // This logs in as ben with the default password, so it expects the default to be in place.
        MainMenuActivity menu = startMainMenu("ben", "ben12345");
        ((TabLayout) menu.findViewById(R.id.main_tabs)).getTabAt(0).select();
        // settle gives the tab change and each click time to take effect before the next view is
        // looked up.
        settle(300);
        menu.findViewById(R.id.home_notifications).performClick();
        settle(300);
        menu.findViewById(R.id.settings_change_password).performClick();
        // Only the started intent is returned; callers build the activity from it and check which
        // class it targets.
        return nextStarted(menu);
    }

    static void fill(Activity screen, String old, String password, String retype) {
        ((EditText) screen.findViewById(R.id.old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.retype_password)).setText(retype);
        // All three fields are set before submitting, including an empty old password for accounts
        // whose old field is hidden.
        screen.findViewById(R.id.set_button).performClick();
    }

    /** The latest dialog shown over this screen (other tests' screens may still listen to events). */
    static AlertDialog dialogOf(Activity screen, int messageOrTitle) {
        String text = screen.getString(messageOrTitle);
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                Context c = d.getContext();
                while (!(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
                String shown = shadowOf((AlertDialog) d).getMessage() + "|" + shadowOf((AlertDialog) d).getTitle();
                // Joining message and title with bars, and searching for "|text|", matches only a
                // whole message or title: "Done" matches "|Done|null|" but not "|Done
                // again|null|". When several dialogs match, the last one in the list wins.
                if (c == screen && d.isShowing() && ("|" + shown + "|").contains("|" + text + "|")) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses the dialog's positive button; the dialog delivers the press through the main looper. */
    static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the queued click handler before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View loading(Activity screen) {
        return screen.findViewById(R.id.loading_overlay);
    }

    @Test
    public void changesThePasswordFromTheSettingsAndClosesOnOk() {
        config("v1", false);
        Intent intent = openFromSettings();
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.old_password_input_layout).getVisibility());

        // The account is marked as having no password and the profile is cached, so the later
        // checks show that success set the flag in memory and in storage.
        AppUserManager.getInstance().setPassword(false); // the success marks the account as having one
        AppUserManager.getInstance().cacheUserProfile(screen);
        benPassword = "Newpass12";
        fill(screen, "ben12345", "Newpass12", "Newpass12");
        // The overlay is visible right after submitting, before the server answers.
        assertEquals(View.VISIBLE, loading(screen).getVisibility());
        AlertDialog done = dialogOf(screen, R.string.password_changed_title);
        assertEquals(View.GONE, loading(screen).getVisibility());
        assertTrue(AppUserManager.getInstance().hasPassword());
        AppUserManager.getInstance().setUser(null); // a new process reads the stored user
        AppUserManager.getInstance().loadCachedUserProfile(screen);
        assertTrue(AppUserManager.getInstance().hasPassword());
        assertFalse(screen.isFinishing());
        press(done);
        assertTrue(screen.isFinishing());

        // Logging in with the new password shows the server really changed it.
        logIn("ben", "Newpass12");
    }

    @Test
    public void formatAndRetypeChecksAsDialogOrInline() {
        logIn("ben", "ben12345");
        AppUserManager.getInstance().setPassword(false);
        config("v1", false);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The account has no password, so the old field is hidden and fill passes an empty old
        // value.
        assertEquals(View.GONE, screen.findViewById(R.id.old_password_input_layout).getVisibility());

        // The first pair fails the strength check; in the second the retype lacks the "!", so it
        // fails the match check.
        fill(screen, "", "password1", "password1");
        dialogOf(screen, R.string.password_strength_error).dismiss();
        fill(screen, "", "Passw0rd!", "Passw0rd");
        dialogOf(screen, R.string.passwords_not_matching_message).dismiss();
        assertEquals(View.GONE, loading(screen).getVisibility());

        // The same screen switches to inline errors once the config changes, so the flag must be
        // read at submit time.
        config("v1", true);
        TextInputLayout newLayout = screen.findViewById(R.id.new_password_input_layout);
        TextInputLayout retypeLayout = screen.findViewById(R.id.retype_password_input_layout);
        fill(screen, "", " Pass1 ", " Pass1 ");
        assertEquals(screen.getString(R.string.password_length_error), newLayout.getError().toString());
        // The retype differs only by a trailing space, which is a mismatch; the new field's error
        // is cleared to null rather than a placeholder.
        fill(screen, "", "Passw0rd", "Passw0rd ");
        assertNull(newLayout.getError());
        assertEquals(screen.getString(R.string.passwords_not_matching_message), retypeLayout.getError().toString());
        assertEquals(View.GONE, loading(screen).getVisibility());
    }

    @Test
    public void wrongOldPasswordShowsItsDialog() {
        logIn("ben", "ben12345");
        config("v1", false);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        fill(screen, "ben99999", "Newpass12", "Newpass12");
        dialogOf(screen, R.string.old_password_incorrect);
        assertEquals(View.GONE, loading(screen).getVisibility());
        // A wrong old password leaves the screen open so the user can try again.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void otherFailureOffersARetryThatResubmits() {
        logIn("ben", "ben12345");
        config("v1", false);
        String session = APIManager.getInstance().getToken();
        // A stale token makes the request fail for a reason other than a wrong old password, which
        // brings up the retry dialog.
        APIManager.getInstance().saveToken("expired");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        fill(screen, "ben12345", "Newpass12", "Newpass12");
        AlertDialog retry = dialogOf(screen, R.string.request_failed_message);
        assertEquals(View.GONE, loading(screen).getVisibility());

        // The real token is restored before retrying, and benPassword is set because the retry
        // will succeed.
        APIManager.getInstance().saveToken(session);
        benPassword = "Newpass12";
        // Retry submits again without the fields being filled a second time.
        press(retry);
        dialogOf(screen, R.string.password_changed_title);
    }

    @Test
    public void offlineShowsTheNoInternetDialog() {
        logIn("ben", "ben12345");
        config("v1", false);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline; the dialog appears and
        // the overlay stays hidden.
        shadowOf(cm).setActiveNetworkInfo(null);
        fill(screen, "ben12345", "Newpass12", "Newpass12");
        dialogOf(screen, R.string.no_internet_title);
        assertEquals(View.GONE, loading(screen).getVisibility());
    }
}
