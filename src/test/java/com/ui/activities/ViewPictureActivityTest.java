/*
 * Checks the full-screen picture viewer under Robolectric. view() launches it through setup() from
 * an intent of extras, and each test reads which of the still and GIF views is visible, along with
 * the sender name and date. The still picture's URL is built on the shared test server's base URL.
 */
package com.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.localhookupdating.android.R;
import com.zentera.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewPictureActivityTest extends AppTestSupport {

    private static ViewPictureActivity view(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPictureActivity.class).putExtras(extras);
        return Robolectric.buildActivity(ViewPictureActivity.class, intent).setup().get();
    }

    @Test
    public void pictureShowsTheSenderAndDate() {
        // A profile built from JSON with just an id and a name, enough to fill the name field.
        Profile carl = new Gson().fromJson("{\"_id\":\"p3\",\"name\":\"Carl\"}", Profile.class);
        ViewPictureActivity viewer = view(new Intent().putExtra(".pictureUriExtra", server.getBaseUrl() + "api/v2/images/i4.jpg")
                .putExtra(".userProfileExtra", carl).putExtra(".timestampExtra", 1614945600000L)); // 2021-03-05 12:00 UTC
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.picture).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.gif).getVisibility());
        assertEquals("Carl", ((TextView) viewer.findViewById(R.id.name)).getText().toString());
        // Only the date prefix is compared, because the time that follows depends on the test
        // machine's time zone and format.
        assertTrue(((TextView) viewer.findViewById(R.id.date)).getText().toString().startsWith("Mar 5, 2021 "));
    }

    @Test
    public void gifPlaysInTheGifView() {
        // The GIF flag and a URL alone, with no profile or timestamp, are enough for the screen to
        // start and pick the GIF view.
        ViewPictureActivity viewer = view(new Intent().putExtra(".isGifExtra", true).putExtra(".pictureUriExtra", "https://media.giphy.com/g1.gif"));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.gif).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.picture).getVisibility());
    }
}
