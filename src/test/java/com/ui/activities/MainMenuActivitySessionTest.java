/*
 * Checks how MainMenuActivity starts in a fresh process. With a stored session, it restores the
 * profile, the user and the token, stays in the menu, and the token still reaches the backend.
 * With no stored profile, it starts LoginOptionsActivity and finishes from onCreate alone.
 */
package com.ui.activities;

import android.content.Intent;

import com.network.APIManager;
import com.ui.activities.boarding.LoginOptionsActivity;
import com.zentera.AppUserManager;
import com.zentera.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivitySessionTest extends AppTestSupport {

    @Test
    public void newProcessRestoresTheCachedProfileAndToken() {
        // The token is read right after logIn, before the in-memory state is wiped, so the
        // restored token can be compared with it.
        Intent intent = logIn("ben", "ben12345");
        String token = APIManager.getInstance().getToken();
        // a new process: only the stored session is left (App.onCreate loads the saved token)
        AppUserManager.getInstance().setProfile(null, null);
        AppUserManager.getInstance().setUser(null);
        APIManager.getInstance().loadSavedToken();

        // setup() runs the whole start-up lifecycle, so the restore has happened before the
        // asserts below read the singletons.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        assertEquals("p2", AppUserManager.getInstance().getProfile().getId());
        assertEquals("native", AppUserManager.getInstance().getUser().getLabel());
        assertEquals(token, APIManager.getInstance().getToken());
        Intent next = nextStarted(menu);
        // nextStarted may give null when the menu starts nothing, so either no start or any start
        // other than the login passes.
        assertNotEquals(LoginOptionsActivity.class.getName(), next == null ? null : next.getComponent().getClassName());

        // the restored token still opens the backend
        final Profile[] loaded = new Profile[1];
        // A one-slot array lets the anonymous callback hand its profile out.
        MainMenuActivity.fetchProfile(menu, "p3", new MainMenuActivity.ProfileFetchCallback() {
            public void onProfileUnavailable() { }
            public void onProfileLoaded(Profile profile) { loaded[0] = profile; }
        });
        // The check below relies on onProfileLoaded having run and filled the slot.
        waitFor(() -> loaded[0] != null);
        assertEquals("Carl", loaded[0].getName());
    }

    @Test
    public void newProcessWithNoStoredSessionGoesToTheLogin() {
        AppUserManager.getInstance().setProfile(null, null);
        // Only create() is run, so the redirect and the finish asserted below must come from
        // onCreate.
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).create();
        assertEquals(LoginOptionsActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
