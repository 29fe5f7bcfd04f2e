/*
 * Drives the picture preview screen under Robolectric with native graphics, checking what it shows
 * and what result it leaves. preview() launches it from an intent of extras, and sent() clicks
 * send and requires RESULT_OK before returning the result intent, so every test that sends also
 * checks the OK code. JPEG fixtures come from CropPictureActivityTest's helpers. One test installs
 * a media store that refuses inserts, to reach the path where no copy can be made.
 */
package com.ui.activities;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.giphy.sdk.core.models.Media;
import com.google.gson.Gson;
import com.localhookupdating.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewPictureActivityTest extends AppTestSupport {

    /**
     * Copies the test's extras onto an explicit intent for the screen. setup() runs the lifecycle
     * up to resumed, so the image or GIF view is already filled when the test reads it.
     */
    private static PreviewPictureActivity preview(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class).putExtras(extras);
        return Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup().get();
    }

    /**
     * Asserts RESULT_OK before returning the intent, so a screen that did not accept the send
     * fails here rather than on a null intent later.
     */
    private static Intent sent(PreviewPictureActivity preview) {
        preview.findViewById(R.id.send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        return shadowOf(preview).getResultIntent();
    }

    @Test
    public void turnedPictureIsScaledShownUprightAndSentAsACopy() throws Exception {
        String uri = Uri.fromFile(CropPictureActivityTest.makeJpeg(3200, 1600, ExifInterface.ORIENTATION_ROTATE_90)).toString();
        PreviewPictureActivity preview = preview(new Intent().putExtra(".pictureUriExtra", uri));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) preview.findViewById(R.id.picture)).getDrawable();
        // halved once (both halves stay at least 750 px), then turned upright
        assertEquals(800, shown.getBitmap().getWidth());
        // Trace: the stored picture is 3200 by 1600. Halving once gives 1600 by 800, and both
        // sides stay at least 750; halving again would make 800 by 400, which is below that.
        // Turning it by 90 degrees then swaps the sides to 800 wide by 1600 high.
        assertEquals(1600, shown.getBitmap().getHeight());
        // Samples one point of the upright bitmap with the fixture's red check, so a bitmap of the
        // right size but the wrong content fails.
        assertTrue(CropPictureActivityTest.isRed(shown.getBitmap().getPixel(400, 100)));
        String copy = sent(preview).getStringExtra(".pictureUriExtra");
        // Because the picture had to be turned, the result names a new item under the external
        // images collection instead of the source file.
        assertTrue(copy.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    /** A media store that takes no pictures, as one without room or rights. */
    public static class RefusingMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * A null from insert is how this provider refuses, so the screen cannot create its copy.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void turnedPictureGoesAsItIsWhenTheMediaStoreTakesNoCopy() throws Exception {
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        String uri = Uri.fromFile(CropPictureActivityTest.makeJpeg(100, 50, ExifInterface.ORIENTATION_ROTATE_90)).toString();
        // The picture still needs turning, but with no copy possible the result falls back to the
        // original URI unchanged.
        assertEquals(uri, sent(preview(new Intent().putExtra(".pictureUriExtra", uri))).getStringExtra(".pictureUriExtra"));
    }

    @Test
    public void uprightPictureIsSentAsItIsAndBackReturnsTheSource() throws Exception {
        String uri = Uri.fromFile(CropPictureActivityTest.makeJpeg(60, 40, ExifInterface.ORIENTATION_NORMAL)).toString();
        assertEquals(uri, sent(preview(new Intent().putExtra(".pictureUriExtra", uri))).getStringExtra(".pictureUriExtra"));

        // The source code 2 is opaque here; the test only checks that back echoes it in a
        // cancelled result.
        PreviewPictureActivity preview = preview(new Intent().putExtra(".pictureUriExtra", uri).putExtra(".pictureSource", 2));
        preview.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        // A default of 0 makes a missing extra fail this check.
        assertEquals(2, shadowOf(preview).getResultIntent().getIntExtra(".pictureSource", 0));
    }

    @Test
    public void gifIsShownAndSent() {
        Media gif = new Gson().fromJson("{\"id\":\"g1\",\"images\":{\"fixed_width\":{\"url\":\"https://media.giphy.com/g1.gif\"}}}", Media.class);
        PreviewPictureActivity preview = preview(new Intent().putExtra(".isGifExtra", true)
                .putExtra(".pictureUriExtra", "https://media.giphy.com/g1.gif").putExtra(".gifMediaExtra", gif));
        // With the GIF flag set, the GIF view shows and the still-image view is GONE, not just
        // invisible.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.gif_view).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.picture).getVisibility());
        Intent result = sent(preview);
        assertTrue(result.getBooleanExtra(".isGifExtra", false));
        // Sending a GIF returns the flag and the media object, identified here by the id given in
        // the JSON.
        assertEquals("g1", ((Media) result.getParcelableExtra(".gifMediaExtra")).getId());
    }
}
