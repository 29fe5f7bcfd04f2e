/*
 * Covers the login screens from the tap on the login button to what follows: each test fills user
 * and password through screen, taps, then waits for the started intent or an alert dialog.
 * Together they pin down the session, profile, traits and preferences stored on success; the
 * dialogs for a wrong password, a blocked account, a failed request, disabled location, missing
 * permission and no network; the web-registration branch; the one-time reactivated message; and
 * the password visibility checkbox. The loading overlay is checked to be hidden after most
 * outcomes, so those paths don't leave it on screen.
 */
package com.ui.activities.boarding;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.localhookupdating.android.R;
import com.managers.TraitStore;
import com.network.APIManager;
import com.preferences.Preferences;
import com.ui.activities.MainMenuActivity;
import com.ui.activities.WebViewActivity;
import com.zentera.AppUserManager;
import com.zentera.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    /**
     * The application context lets assertions read Preferences and system services without going
     * through an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T screen(Class<T> type, String user, String password) {
        T login = Robolectric.buildActivity(type).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    private static Intent started(Activity activity) {
        // A one-element array because a lambda can only capture effectively final locals; the
        // assignment inside the condition keeps the intent that ended the wait.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    private static AlertDialog dialog() {
        // Callers reset ShadowAlertDialog between expected dialogs, otherwise this could return a
        // stale one straight away.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private String overlay(Activity login) {
        // A word instead of the raw visibility int makes failures readable; INVISIBLE and GONE
        // both count as hidden.
        return login.findViewById(R.id.loading_overlay).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    @Test
    public void logInWithEmailStoresTheSessionAndOpensTheMainMenu() {
        // The padded, mixed-case address still logs in as p1, so the screen normalises it before
        // sending.
        LoginActivity login = screen(LoginActivity.class, " Anna@Example.com ", "anna1234");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(MainMenuActivity.class.getName(), started(login).getComponent().getClassName());

        Profile profile = AppUserManager.getInstance().getProfile();
        assertEquals("p1", profile.getId());
        assertEquals(true, profile.getSettings().get("rating"));
        assertEquals("native", AppUserManager.getInstance().getUser().getLabel());
        assertEquals(3, TraitStore.getInstance().getTraits().size());
        assertTrue(Preferences.getBoolean(app, ".isLoggedIn", false));
        // The stored swipe count is one more than the tracker's total, e.g. a total of 4 stores 5,
        // under a key ending in the profile id.
        assertEquals(profile.getTracker().total + 1, Preferences.getInt(app, "..addProfileSwipeCountKeyp1", 0));
        // The stored profile JSON is checked only for the quoted id, so field order and other
        // content don't affect the test.
        assertTrue(Preferences.getString(app, ".profileKey", "").contains("\"p1\""));
        assertEquals("hidden", overlay(login));
    }

    @Test
    public void logInOnTheAlternateScreenClosesIt() {
        LoginActivityAlt login = screen(LoginActivityAlt.class, "ben", "ben12345");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(MainMenuActivity.class.getName(), started(login).getComponent().getClassName());
        assertEquals("p2", AppUserManager.getInstance().getProfile().getId());
        // The alternate screen finishes itself once it has started the main menu.
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordAndBlockedAccountShowTheirDialogs() {
        LoginActivity login = screen(LoginActivity.class, "anna", "wrong-password");
        login.findViewById(R.id.login_button).performClick();
        AlertDialog dialog = dialog();
        assertEquals(login.getString(R.string.login_error), message(dialog));
        assertEquals("hidden", overlay(login));
        // Dismissing and resetting leaves no dialog, so dialog() for the second login can only
        // return the blocked account's message.
        dialog.dismiss();
        ShadowAlertDialog.reset();

        login = screen(LoginActivity.class, "bob", "bob12345");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.something_went_wrong), message(dialog()));
        // A blocked account gets a generic message and starts no other screen.
        assertNull(nextStarted(login));
    }

    @Test
    public void failedTokenRequestOffersARetryThatLogsIn() {
        // Pointing the client at port 1 on localhost makes the token request fail, which brings up
        // the retry dialog.
        APIManager.getInstance().init(app, "http://127.0.0.1:1/");
        LoginActivity login = screen(LoginActivity.class, "ben", "ben12345");
        login.findViewById(R.id.login_button).performClick();
        AlertDialog retry = dialog();
        assertEquals(login.getString(R.string.request_failed_message), message(retry));
        assertEquals("hidden", overlay(login));

        // The base URL has to be restored before pressing retry, or the retried request would fail
        // the same way.
        APIManager.getInstance().init(app, server.getBaseUrl());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainMenuActivity.class.getName(), started(login).getComponent().getClassName());
    }

    @Test
    public void locationServicesOffOffersTheSettings() {
        LocationManager location = app.getSystemService(LocationManager.class);
        // With both providers off the screen stops before logging in and offers the system
        // location settings.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LoginActivity login = screen(LoginActivity.class, "ben", "ben12345");
        login.findViewById(R.id.login_button).performClick();
        AlertDialog dialog = dialog();
        assertEquals(login.getString(R.string.location_not_available), message(dialog));
        assertEquals("hidden", overlay(login));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the system location-source settings action, not an app
        // screen.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", started(login).getAction());
    }

    @Test
    public void missingLocationPermissionIsRequestedThenLoginGoesOn() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LoginActivity login = screen(LoginActivity.class, "ben", "ben12345");
        login.findViewById(R.id.login_button).performClick();
        // 1000 is the request code the login screen uses for its location permission request.
        assertEquals(1000, shadowOf(login).getLastRequestedPermission().requestCode);
        assertEquals("hidden", overlay(login));
        // Taken off the queue so the wait below finds the intent started after the permission
        // result.
        nextStarted(login); // the system's permission screen

        String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        // Both permissions refused, yet login goes on, so location permission is asked for but not
        // required.
        login.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(MainMenuActivity.class.getName(), started(login).getComponent().getClassName());
    }

    @Test
    public void offlineShowsTheNoInternetDialogAndHidesTheOverlay() {
        // A null active network makes the screen treat the device as offline before any request is
        // sent.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginActivity login = screen(LoginActivity.class, "ben", "ben12345");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.no_internet_message), message(dialog()));
        assertEquals("hidden", overlay(login));
    }

    @Test
    public void webLabelOpensTheWebRegistration() {
        LoginActivity login = screen(LoginActivity.class, "walt", "walt1234");
        login.findViewById(R.id.login_button).performClick();
        Intent next = started(login);
        // This account's label routes to web registration instead of the main menu; the URL is
        // both passed as an extra and saved, and the user is still marked logged in.
        String url = "https://register.example.com/mregister?auto=walt";
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra(".webviewUrlExtra"));
        assertEquals(url, Preferences.getString(app, ".webviewURL", ""));
        assertTrue(Preferences.getBoolean(app, ".isLoggedIn", false));
        assertEquals("hidden", overlay(login));
    }

    @Test
    public void restoredAccountShowsTheReactivatedDialogOnce() {
        // logIn returns the main menu intent, reused below to build the menu twice as two separate
        // launches.
        Intent menu = logIn("rita", "rita1234");
        Robolectric.buildActivity(MainMenuActivity.class, menu).setup();
        // settle lets the menu's asynchronous start-up raise its dialog before it is read.
        settle(300);
        assertEquals(app.getString(R.string.reactivated_message), message(dialog()));
        ShadowAlertDialog.reset();

        Robolectric.buildActivity(MainMenuActivity.class, menu).setup();
        settle(300);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        // Another dialog may appear on the second launch, so only a repeat of the reactivated
        // message fails the test.
        assertFalse(later != null && message(later).equals(app.getString(R.string.reactivated_message)));
    }

    @Test
    public void checkboxShowsAndHidesThePassword() {
        LoginActivity login = screen(LoginActivity.class, "ben", "secret");
        EditText password = login.findViewById(R.id.password);
        CheckBox show = login.findViewById(R.id.show_passwword_checkbox);
        // Masked means the text class plus the password variation; each checkbox click switches
        // between this and plain text.
        int masked = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(masked, password.getInputType());
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        // After unmasking, the cursor sits at the end of the six-character password.
        assertEquals(6, password.getSelectionStart());
        show.performClick();
        assertEquals(masked, password.getInputType());
    }
}
