/*
 * Drives the forgot-password screen end to end through Robolectric. open reaches it by clicking
 * the link on a login screen and building the activity from the intent that click started. send
 * types an address, taps send and returns the message of the alert that follows. The tests then
 * check the reset the backend recorded, the screen closing on OK, and that a malformed address
 * stops at a field error with no request and no dialog.
 */
package com.ui.activities.boarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.localhookupdating.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest extends AppTestSupport {

    /** Opens the forgot password screen from the given login screen, as the user does. */
    private static ForgotPasswordActivity open(Class<? extends Activity> loginScreen, Class<? extends ForgotPasswordActivity> expected) {
        // setup() runs the activity through create, start and resume, so its views and click
        // listeners exist before the click.
        Activity login = Robolectric.buildActivity(loginScreen).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        Intent next = nextStarted(login);
        // Fails here if a login screen variant routes to the wrong forgot-password class, before
        // the cast below could throw instead.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return (ForgotPasswordActivity) Robolectric.buildActivity(expected, next).setup().get();
    }

    private static String send(Activity screen, String email) {
        // Clearing the latest dialog first means the wait below can only end on a dialog raised by
        // this send, not one left from an earlier call.
        ShadowAlertDialog.reset();
        ((EditText) screen.findViewById(R.id.forgot_password_email)).setText(email);
        screen.findViewById(R.id.forgot_password_send).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void resetMailIsAskedForAndTheScreenClosesOnOk() {
        ForgotPasswordActivity screen = open(LoginActivity.class, ForgotPasswordActivity.class);
        assertEquals(screen.getString(R.string.forgot_password_sent_message), send(screen, " Ben@Example.com "));
        List<String> resets = server.getPasswordResets();
        // The address typed with spaces and capitals is recorded trimmed and lower-cased, so the
        // screen normalises it before sending; only the newest entry is checked, so earlier resets
        // don't matter.
        assertEquals("ben@example.com", resets.get(resets.size() - 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
    }

    @Test
    public void alternateScreenAsksForTheResetToo() {
        ForgotPasswordActivity screen = open(LoginActivityAlt.class, ForgotPasswordActivityAlt.class);
        assertEquals(screen.getString(R.string.forgot_password_sent_message), send(screen, "anna@example.com"));
    }

    @Test
    public void unknownOrInvalidEmailIsReported() {
        ForgotPasswordActivity screen = open(LoginActivity.class, ForgotPasswordActivity.class);
        assertEquals(screen.getString(R.string.forgot_password_unknown_email), send(screen, "nobody@example.com"));

        ShadowAlertDialog.reset();
        EditText email = screen.findViewById(R.id.forgot_password_email);
        email.setText("not-an-email");
        screen.findViewById(R.id.forgot_password_send).performClick();
        assertNotNull(email.getError());
        // settle gives any asynchronous request time to finish; still having no dialog afterwards
        // shows the malformed address never reached the backend.
        settle(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(!screen.isFinishing());
    }
}
