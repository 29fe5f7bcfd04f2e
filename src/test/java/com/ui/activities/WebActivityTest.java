/*
 * Tests the plain web screen, which shows a title in its toolbar and loads one URL. One test
 * launches it directly with title and URL extras. The other follows the sign-in screen's terms
 * link into it. Pages come from WebViewActivityTest's loopback server, and the shadow WebView only
 * records the last URL given to it.
 */
package com.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.localhookupdating.android.R;
import com.ui.activities.boarding.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends AppTestSupport {

    @Test
    public void showsTheTitleAndLoadsThePage() {
        String url = WebViewActivityTest.page("terms.html");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(".webviewTitleExtra", "Terms").putExtra(".webviewUrlExtra", url);
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Terms", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        WebView view = screen.findViewById(R.id.webview);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // The loaded page must run with JavaScript switched on.
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void signUpTermsLinkOpensTheWebScreen() {
        SignInActivity signUp = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Sends a tos: view intent through the sign-in screen. The next intent it started must
        // name the web screen.
        signUp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tos:")));
        Intent next = nextStarted(signUp);
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // The captured intent launches the web screen as is, so the title and URL it shows come
        // from the extras the sign-in screen filled from its string resources.
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        assertEquals(signUp.getString(R.string.tos_title), ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(signUp.getString(R.string.tos_url), shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
