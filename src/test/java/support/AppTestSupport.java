package support;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.localhookupdating.android.R;
import com.network.APIManager;
import com.ui.activities.MainMenuActivity;
import com.ui.activities.boarding.LoginActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app tests: one backend replacement per test JVM on loopback, the app's API client
 * pointed at it, and helpers that run the main looper while the app talks to it.
 */
public abstract class AppTestSupport {

    protected static final BackendServer server = BackendServer.start(0);

    static {
        System.setProperty("api_base_url", server.getBaseUrl());
    }

    @Before
    public void pointAppAtBackend() {
        APIManager.getInstance().init(RuntimeEnvironment.getApplication(), server.getBaseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper until the condition holds; fails after 20 s (CI machines may be slow). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a while, letting replies of the backend arrive. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    /** Sets remote config values over the app's own defaults, once those have landed. */
    public static void setRemoteConfig(Map<String, Object> values) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        waitFor(() -> !config.getString("ui_version").isEmpty());
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, FirebaseRemoteConfigValue> e : config.getAll().entrySet()) {
            all.put(e.getKey(), e.getValue().asString());
        }
        all.putAll(values);
        // The app's own defaults may still be settling in the cache and overwrite these: put them again
        // until they read back, and check once more after a pause.
        long[] lastPut = {0};
        Callable<Boolean> landed = () -> {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (!String.valueOf(e.getValue()).equals(config.getString(e.getKey()))) {
                    if (System.currentTimeMillis() - lastPut[0] > 1000) {
                        config.setDefaultsAsync(all);
                        lastPut[0] = System.currentTimeMillis();
                    }
                    return false;
                }
            }
            return true;
        };
        waitFor(landed);
        settle(300);
        waitFor(landed);
    }

    public static void setRemoteConfig(String key, Object value) {
        setRemoteConfig(Collections.singletonMap(key, value));
    }

    /** The next activity that the given one started, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs in through LoginActivity, the app's own path; returns the intent that opens the main menu. */
    public static Intent logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = nextStarted(login);
            if (next != null && next.getComponent().getClassName().equals(MainMenuActivity.class.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Logs in and starts the main menu as the app does after a login. */
    public static MainMenuActivity startMainMenu(String user, String password) {
        Intent intent = logIn(user, password);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        settle(500);
        return menu;
    }

    /** A direct request to the backend replacement, for a test's own set-up and checks; returns the reply body. */
    protected static String call(String method, String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "api/v2/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-TOKEN", token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner reply = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return reply.hasNext() ? reply.next() : "";
        }
    }

    /** Registers a new user (password pass1234) in the session of the given token; returns the user's e-mail. */
    protected static String register(String token) throws Exception {
        String email = "user" + System.nanoTime() + "@example.com";
        call("POST", "auth/register", token, "{\"email\":\"" + email + "\",\"password\":\"pass1234\",\"name\":\"Sam\",\"gender\":\"male\",\"age\":30}");
        return email;
    }
}
