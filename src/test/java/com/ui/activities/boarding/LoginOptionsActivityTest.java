/*
 * Checks where the launcher sends the user: the login and sign-up screens from its buttons, the
 * alternate login screen when the "ui_version" remote setting is "v2", and straight to the main
 * menu when an earlier login stored a session.
 */
package com.ui.activities.boarding;

import android.content.Intent;

import com.localhookupdating.android.R;
import com.ui.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginOptionsActivityTest extends AppTestSupport {

    @Test
    public void launcherOffersLogInAndSignUp() {
        LoginOptionsActivity launcher = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        launcher.findViewById(R.id.login_options_log_in).performClick();
        // Each click is followed by its own nextStarted call, so each assertion checks the intent
        // started by the click just before it.
        assertEquals(LoginActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        launcher.findViewById(R.id.login_options_sign_up).performClick();
        assertEquals(SignInActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
    }

    @Test
    public void logInOnV2OpensTheAlternateScreen() {
        setRemoteConfig("ui_version", "v2");
        LoginOptionsActivity launcher = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        launcher.findViewById(R.id.login_options_log_in).performClick();
        assertEquals(LoginActivityAlt.class.getName(), nextStarted(launcher).getComponent().getClassName());
    }

    @Test
    public void storedSessionReopensTheMainMenu() {
        // Only the session this stores matters here; the intent logIn returns is ignored.
        logIn("anna", "anna1234");
        // a new start of the app: the launcher goes straight to the main menu
        LoginOptionsActivity launcher = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        Intent next = nextStarted(launcher);
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
        // After settling, a menu that isn't finishing shows the stored session was accepted rather
        // than sending the user back.
        settle(300);
        assertTrue(!menu.isFinishing());
    }
}
