/*
 * Robolectric tests for ChangePasswordActivityAlt, the screen that settings opens when remote
 * config sets ui_version to "v2"; they reuse the setup, teardown and static helpers of
 * ChangePasswordActivityTest. One test follows the success path from settings to the confirmation
 * dialog whose OK closes the screen. The other turns inline errors on and checks error text, error
 * colours and the toolbar's back button. Because benPassword is static and shared, setting it
 * before a submission lets the shared teardown change the server password back.
 */
package com.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.localhookupdating.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.AppTestSupport;

import static com.ui.activities.ChangePasswordActivityTest.config;
import static com.ui.activities.ChangePasswordActivityTest.dialogOf;
import static com.ui.activities.ChangePasswordActivityTest.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityAltTest extends AppTestSupport {

    @Before
    public void waitForAppDefaults() {
        // A fresh instance is enough because the wait only reads the global FirebaseRemoteConfig,
        // so both classes start from the same applied defaults.
        new ChangePasswordActivityTest().waitForAppDefaults();
    }

    @After
    public void restoreBen() throws Exception {
        // restoreBen reads the static benPassword, so it sees the value this class's tests set
        // before submitting.
        new ChangePasswordActivityTest().restoreBen();
    }

    @Test
    public void v2SettingsOpenTheAltScreenWhichChangesThePassword() {
        config("v2", false);
        Intent intent = ChangePasswordActivityTest.openFromSettings();
        assertEquals(ChangePasswordActivityAlt.class.getName(), intent.getComponent().getClassName());
        ChangePasswordActivityAlt screen = Robolectric.buildActivity(ChangePasswordActivityAlt.class, intent).setup().get();
        // the toolbar is the action bar (the theme has none): up arrow, no title
        int options = screen.getSupportActionBar().getDisplayOptions();
        // Only the up and title bits are kept, so other display flags can't affect the check; the
        // expected value means up is on and the title is off.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, options & (ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE));

        // This is set before submitting, so the teardown restores the password even if a later
        // assertion fails.
        ChangePasswordActivityTest.benPassword = "Newpass12";
        fill(screen, "ben12345", "Newpass12", "Newpass12");
        AlertDialog done = dialogOf(screen, R.string.password_changed_title);
        // A successful change alone doesn't close the screen; only pressing the dialog's button
        // does.
        assertFalse(screen.isFinishing());
        ChangePasswordActivityTest.press(done);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inlineErrorsKeepGreyPlaceholdersAndToolbarGoesBack() {
        logIn("ben", "ben12345");
        config("v2", true);
        ChangePasswordActivityAlt screen = Robolectric.buildActivity(ChangePasswordActivityAlt.class).setup().get();
        TextInputLayout old = screen.findViewById(R.id.old_password_input_layout);
        TextInputLayout password = screen.findViewById(R.id.new_password_input_layout);
        TextInputLayout retype = screen.findViewById(R.id.retype_password_input_layout);
        int grey = ContextCompat.getColor(screen, R.color.text_grey);
        int error = ContextCompat.getColor(screen, R.color.error_orange);

        // The asserted strength message shows that "PASSWORD1" fails the format check; the
        // old-password layout holds a single-space error, which is the blank placeholder.
        fill(screen, "ben12345", "PASSWORD1", "PASSWORD1");
        assertEquals(screen.getString(R.string.password_strength_error), password.getError().toString());
        assertEquals(error, password.getErrorCurrentTextColors());
        assertEquals(" ", old.getError().toString());

        // The new password now passes but the retype differs by one character, so its error
        // returns to the grey placeholder and the orange error moves to the retype layout.
        fill(screen, "ben12345", "Passw0rd", "Passw0rd1");
        // the placeholder is back, in grey
        assertEquals(" ", password.getError().toString());
        assertEquals(grey, password.getErrorCurrentTextColors());
        assertEquals(screen.getString(R.string.passwords_not_matching_message), retype.getError().toString());
        assertEquals(error, retype.getErrorCurrentTextColors());
        // Both checks fail before anything is sent, so the loading overlay never appears.
        assertEquals(View.GONE, screen.findViewById(R.id.loading_overlay).getVisibility());

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The navigation button has no id, so every ImageButton child of the toolbar is clicked to
        // reach it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(screen.isFinishing());
    }
}
