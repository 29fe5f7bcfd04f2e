/*
 * Drives the test backend through the app's own client code: APIRequest for raw endpoint calls,
 * MainMenuActivity.fetchProfile, UnlockableFeatureManager and the ChangePasswordActivity screen.
 * Each helper turns an asynchronous callback into a value. The listener writes into a one-element
 * array, and waitFor polls that array until it no longer holds its initial value. The token test
 * checks that a token is issued only for the right secret, and that calls needing a login are
 * refused until the saved token belongs to a logged-in user. The password test changes a seeded
 * password and then puts it back through the API.
 */
package backend;

import android.app.Application;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.iap.manager.UnlockableFeatureManager;
import com.localhookupdating.android.R;
import com.network.APIManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.ui.activities.ChangePasswordActivity;
import com.ui.activities.MainMenuActivity;
import com.zentera.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The backend replacement's endpoints as the app's own code calls them. */
@RunWith(RobolectricTestRunner.class)
public class BackendServerTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs a request of the app's API client; 200 on success, else the error status (-1: none). */
    private int call(int method, String path, Map<String, Object> params, boolean auth) {
        // 0 means no answer yet, and waitFor polls on exactly that; the array lets the anonymous
        // listener write into a local of this method.
        final int[] status = {0};
        new APIRequest(method, path, params, auth).run(app, new APIRequestListener() {
            public void onSuccess(String response) { status[0] = 200; }
            public void onFailed(VolleyError e) { status[0] = e.networkResponse == null ? -1 : e.networkResponse.statusCode; }
        });
        waitFor(() -> status[0] != 0);
        return status[0];
    }

    private static String dialogMessage() {
        // Waits until some alert dialog has been shown, then reads the latest one; callers reset
        // ShadowAlertDialog first, so an earlier dialog cannot be read by mistake.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** MainMenuActivity.fetchProfile; null when the profile is unavailable. */
    private Profile fetchProfile(String id) {
        // Typed Object rather than Profile so the unavailable case can store a non-null marker;
        // with null there, waitFor could not tell that no profile comes back.
        final Object[] result = new Object[1];
        MainMenuActivity.fetchProfile(app, id, new MainMenuActivity.ProfileFetchCallback() {
            public void onProfileUnavailable() { result[0] = "none"; }
            public void onProfileLoaded(Profile profile) { result[0] = profile; }
        });
        waitFor(() -> result[0] != null);
        // The marker string becomes null here, so callers see only a Profile or null.
        return result[0] instanceof Profile ? (Profile) result[0] : null;
    }

    @Test
    public void tokenNeedsTheAppSecretAndCallsNeedALoggedInToken() {
        Map<String, Object> params = new HashMap<>();
        params.put("secret", "not-the-secret");
        // A secret that does not match the app's is refused with 403.
        assertEquals(403, call(Request.Method.POST, "api/v2/auth/token", params, false));

        String before = APIManager.getInstance().getToken();
        params.put("secret", app.getString(R.string.api_secret));
        assertEquals(200, call(Request.Method.POST, "api/v2/auth/token", params, false));
        String fresh = APIManager.getInstance().getToken();
        // The saved token must differ after a successful request, which shows that the client
        // stores the token the server issued.
        assertNotEquals(before, fresh);

        Map<String, Object> appsflyer = new HashMap<>();
        appsflyer.put("appsflyer", "af-1");
        assertEquals(401, call(Request.Method.PUT, "api/v2/me/appsflyer", appsflyer, true)); // not logged in yet
        // A token the server never issued is refused with 401, the same as a fresh token with no
        // login behind it.
        APIManager.getInstance().saveToken("unknown");
        assertEquals(401, call(Request.Method.PUT, "api/v2/me/appsflyer", appsflyer, true));
        // With a token from server.tokenFor for the seeded user, the same call now succeeds.
        APIManager.getInstance().saveToken(server.tokenFor("ben"));
        assertEquals(200, call(Request.Method.PUT, "api/v2/me/appsflyer", appsflyer, true));
    }

    @Test
    public void profilesAndFeaturesAnswerFromTheState() {
        startMainMenu("ben", "ben12345"); // its start sets up the billing client and a session
        Profile carl = fetchProfile("p3");
        // These assertions depend on the seeded profile p3, named Carl with two images.
        assertEquals("Carl", carl.getName());
        assertEquals(2, carl.getImages().size());
        // An unknown id reaches onProfileUnavailable, which fetchProfile maps to null.
        assertEquals(null, fetchProfile("p999"));

        final boolean[] fetched = new boolean[1];
        UnlockableFeatureManager.getInstance().fetchUnlockableFeatures(app, () -> fetched[0] = true);
        waitFor(() -> fetched[0]);
        // Completion is reported through the callback; the three-month VIP product's server data
        // must say 90 days.
        assertEquals(90, UnlockableFeatureManager.getInstance().getIapData().get("vip_3_months").getServerData().getDays());
    }

    private String changePassword(String previous, String password) {
        // A fresh screen is built for each attempt, so the fields start empty and no state carries
        // over from one attempt to the next.
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.old_password)).setText(previous);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.retype_password)).setText(password);
        // Cleared before the click so that dialogMessage waits for this attempt's dialog and does
        // not return the previous one.
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.set_button).performClick();
        return dialogMessage();
    }

    @Test
    public void changedPasswordIsThePreviousOneFromThenOn() {
        // Only a token is saved; the password screen is built on its own, so no login through the
        // menu takes place.
        APIManager.getInstance().saveToken(server.tokenFor("dana"));
        String wrong = app.getString(R.string.old_password_incorrect), changed = app.getString(R.string.password_changed_message);
        assertEquals(changed, changePassword("dana1234", "Passw0rd1"));
        // The old password is tried again. After the first change it is reported as incorrect,
        // which shows that the new password is the one checked from then on.
        assertEquals(wrong, changePassword("dana1234", "Passw0rd2"));
        Map<String, Object> seed = new HashMap<>();
        seed.put("previous", "Passw0rd1");
        seed.put("password", "dana1234"); // back to the seed password (the screen's rules refuse it)
        // The current password goes in as previous, so dana's seed password is back for the tests
        // that log her in.
        assertEquals(200, call(Request.Method.PUT, "api/v2/me/password", seed, true));
    }
}
