/*
 * Exercises the in-app browser screen under Robolectric. A loopback HTTP server serves one fixed
 * page for every path, and open() launches the screen on one of its URLs. Because the shadow
 * WebView loads nothing, the tests call the screen's WebViewClient and WebChromeClient directly.
 * They cover link handling, back navigation, error and offline toasts, camera grants by page
 * origin, and the file chooser from permission request to the URIs handed back. The Answer and
 * CameraRequest stubs record what the screen tells the page, and the @Before hook clears
 * FileProvider's static roots so each test's own files directory is used.
 */
package com.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.localhookupdating.android.R;
import com.sun.net.httpserver.HttpServer;
import com.ui.activities.boarding.LoginActivity;
import com.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import support.AppTestSupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends AppTestSupport {

    /** Small web pages on loopback, for the web screens' tests. */
    private static final HttpServer pages = servePages();

    /**
     * Port 0 lets the system pick a free port, which page() reads back. The server starts once,
     * when the class loads, and every test shares it.
     */
    private static HttpServer servePages() {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // The single handler on / answers every path with the same page: a relative link to
            // next.html and an image file input. So any page name a test asks for exists.
            s.createContext("/", ex -> {
                byte[] b = "<html><body><a href='next.html'>next</a><input type='file' accept='image/*'></body></html>".getBytes();
                // The exact body length goes into the headers before the body is written, and
                // close() ends the exchange.
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            s.start();
            return s;
        } catch (IOException e) {
            // A bind failure becomes unchecked, which fails the class's static initialisation and
            // so every test in it.
            throw new IllegalStateException(e);
        }
    }

    static String page(String name) {
        // page("") gives the server's root, which the camera test uses as the opened site's own
        // origin.
        return "http://127.0.0.1:" + pages.getAddress().getPort() + "/" + name;
    }

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its roots statically, but each test has its own files directory
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it must be opened before it can be read; get(null) works
        // because the field is static. This hook depends on FileProvider keeping that field name
        // and a Map type.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static WebViewActivity open(String url) {
        // Passes only the URL extra. setup() installs the web view's clients and starts the first
        // load before the test reads them.
        return Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra(".webviewUrlExtra", url)).setup().get();
    }

    private static ShadowWebView web(Activity a) {
        // Tests reach the screen's installed clients and its loaded URLs through this shadow.
        return shadowOf((WebView) a.findViewById(R.id.webview));
    }

    /** The next file chooser the screen started, passing over its permission requests. */
    private static Intent chooser(Activity screen) {
        Intent next;
        // Each call consumes the started intents it reads. Other intents, such as permission
        // screens, are skipped, and null means no chooser was started.
        do {
            next = shadowOf(screen).getNextStartedActivity();
        } while (next != null && !Intent.ACTION_CHOOSER.equals(next.getAction()));
        return next;
    }

    /** What the page got back from the file chooser. */
    private static class Answer implements ValueCallback<Uri[]> {
        Uri[] value;
        /**
         * Set together with value, so a test can tell a null answer (nothing picked) from no
         * answer at all.
         */
        boolean answered;

        @Override
        public void onReceiveValue(Uri[] v) {
            value = v;
            answered = true;
        }
    }

    @Test
    public void nonNativeLoginOpensTheWebRegistration() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("walt");
        ((EditText) login.findViewById(R.id.password)).setText("walt1234");
        // The login is handled off the main flow, so the test waits for a started intent; the
        // one-slot array lets the lambda hand it out.
        login.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(login)) != null);
        assertEquals(WebViewActivity.class.getName(), next[0].getComponent().getClassName());
        String url = next[0].getStringExtra(".webviewUrlExtra");
        // Only the mregister part of the URL is checked; the host and query are left to the login
        // screen.
        assertTrue(url.contains("mregister"));

        // The very intent the login screen produced launches the web screen, so the URL it loads
        // must equal that intent's extra.
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, next[0]).setup().get();
        assertEquals(url, web(screen).getLastLoadedUrl());
        assertTrue(((WebView) screen.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void linksStayInsideAndBackWalksThePageHistoryOnly() {
        WebViewActivity screen = open(page("register.html"));
        WebView view = screen.findViewById(R.id.webview);
        ShadowWebView web = web(screen);
        // True means the client handled the link itself, by loading it in the same web view rather
        // than leaving it to another app.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, page("next.html")));
        assertEquals(page("next.html"), web.getLastLoadedUrl());
        // the shadow WebView loads nothing: its history gets the two pages as a real one would
        web.pushEntryToHistory(page("register.html"));
        web.pushEntryToHistory(page("next.html"));

        screen.onBackPressed();
        // The first back press goes back one page in the web view's history and keeps the screen
        // open.
        assertEquals(page("register.html"), view.getUrl());
        assertFalse(screen.isFinishing());
        screen.onBackPressed(); // no page left: the screen closes
        // There is still only one goBack in total: the second press finds no history and finishes
        // the screen instead.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pageErrorAndOfflineShowToasts() {
        WebViewActivity screen = open(page("register.html"));
        WebView view = screen.findViewById(R.id.webview);
        ShadowWebView web = web(screen);
        // A load error becomes a toast of its description, placed at the top centre.
        web.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page("x"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());

        // A null active network makes the screen treat the device as offline.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, page("next.html")));
        assertEquals("No Internet!", ShadowToast.getTextOfLatestToast());
        // Offline, the link is still reported as handled but is not loaded: a toast appears and
        // the last loaded URL stays the first page.
        assertEquals(page("register.html"), web.getLastLoadedUrl());
        Answer offline = new Answer();
        web.getWebChromeClient().onShowFileChooser(view, offline, null);
        // Three toasts in all: the page error, the blocked link and the blocked file chooser.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(chooser(screen));
        // Offline, no chooser starts, and the page still gets a null answer instead of none.
        assertTrue(offline.answered && offline.value == null);
    }

    /** A page's request for the camera, as the web view hands it on. */
    private static class CameraRequest extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        CameraRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        /**
         * Always asks for video capture, the resource the web view uses for the camera.
         */
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        /**
         * grant and deny only record the screen's decision, so the test can see which one was
         * called.
         */
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void onlyTheOpenedSiteGetsTheCameraItAsksFor() {
        WebChromeClient chrome = web(open(page("register.html"))).getWebChromeClient();
        // page("") has the same scheme, host and port as the opened page, so it counts as the
        // screen's own origin; the other request comes from a different host.
        CameraRequest own = new CameraRequest(page("")), other = new CameraRequest("https://elsewhere.example/");
        chrome.onPermissionRequest(own);
        chrome.onPermissionRequest(other);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, own.granted);
        // The foreign origin is denied, and nothing is granted to it.
        assertTrue(other.denied && other.granted == null);
    }

    @Test
    public void fileChooserAsksForTheCameraThenHandsThePickedPictureToThePage() {
        WebViewActivity screen = open(page("register.html"));
        Answer answer = new Answer();
        // True tells the web view that the screen will answer the callback itself. Without the
        // camera permission, the screen first requests it and starts no chooser yet.
        assertTrue(web(screen).getWebChromeClient().onShowFileChooser(screen.findViewById(R.id.webview), answer, null));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertNull(chooser(screen));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The shadow application grants the permission before the result arrives, so any later
        // permission check by the screen also passes.
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = chooser(screen);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a get-content intent for any image type.
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is told to write to a content URI from FileProvider, which is why the @Before
        // hook clears FileProvider's cached roots for this test's files directory.
        assertEquals("content", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A picked item comes back as the result's data and reaches the page as a one-element
        // array.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer.value);
    }

    @Test
    public void capturedPictureGoesToThePageAndCancelOrRefusalGivesNothing() throws Exception {
        WebViewActivity screen = open(page("register.html"));
        WebView view = screen.findViewById(R.id.webview);
        WebChromeClient chrome = web(screen).getWebChromeClient();
        Answer refused = new Answer();
        chrome.onShowFileChooser(view, refused, null);
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Refusing the camera answers the page with null instead of opening the chooser.
        assertTrue(refused.answered && refused.value == null);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Answer captured = new Answer();
        // With the permission already granted, the chooser can start at once.
        chrome.onShowFileChooser(view, captured, null);
        Intent chooser = chooser(screen);
        assertTrue(AppUtils.getCameraImageFile(screen).createNewFile()); // the camera wrote its picture
        // An OK result with no intent is the camera case: the page gets the content URI that
        // AppUtils gives for the screen's camera image file.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{AppUtils.getContentUri(screen, AppUtils.getCameraImageFile(screen))}, captured.value);

        // the earlier capture's file is not handed back for a cancelled chooser
        Answer cancelled = new Answer();
        chrome.onShowFileChooser(view, cancelled, null);
        // The camera file created above still exists, so this checks that the screen goes by the
        // result code and not by whether the file is there.
        shadowOf(screen).receiveResult(chooser(screen), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered && cancelled.value == null);
    }
}
