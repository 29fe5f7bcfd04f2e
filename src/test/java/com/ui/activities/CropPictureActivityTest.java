/*
 * Robolectric tests with native graphics for CropPictureActivity. They build JPEGs with a red left
 * half, a blue right half and a chosen EXIF orientation, drive the crop screen, and check the
 * saved 750 x 750 output by pixel colour. The tutorial test follows the full path: the menu starts
 * a GET_CONTENT pick, the picked file makes it start the crop screen, and feeding the crop result
 * back starts an upload that the test waits to see on the server. FacebookAlbumsActivityTest
 * reuses open and select.
 */
package com.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.localhookupdating.android.R;
import com.network.UploadPhotoManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropPictureActivityTest extends AppTestSupport {

    /** A width x height JPEG, left half red, right half blue, with the given EXIF orientation. */
    public static File makeJpeg(int width, int height, int orientation) throws Exception {
        // The whole bitmap is filled blue, then the clip limits the red fill to the left half; for
        // width 300 the red part is columns 0 to 149.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        File file = File.createTempFile("test", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps colours close to pure, so isRed's thresholds still separate the
            // halves after JPEG loss.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // The orientation tag is written after compression and is the only EXIF attribute set.
        exif.saveAttributes();
        return file;
    }

    static boolean isRed(int pixel) {
        // The thresholds allow for JPEG error; a blue pixel has red near 0, so it fails the first
        // test.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 80;
    }

    private static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts at the view's centre and moves once by dx, dy before lifting.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    static CropPictureActivity open(Intent intent) {
        CropPictureActivity crop = Robolectric.buildActivity(CropPictureActivity.class, intent).setup().get();
        // The test waits for the loading flag to clear and the progress view to hide before the
        // screen is used.
        waitFor(() -> !crop.isLoading && crop.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        return crop;
    }

    /** Select saves the part under the frame: the upright picture, moved as far down as it goes. */
    static Bitmap select(CropPictureActivity crop) throws Exception {
        crop.findViewById(R.id.select_view).performClick();
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The result carries the saved file's URI as a string in ".fileUriExtra".
        Uri saved = Uri.parse(shadowOf(crop).getResultIntent().getStringExtra(".fileUriExtra"));
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(saved.getPath()).toPath());
        Bitmap out = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The output is 750 x 750 for any input size tried here, including a 300 x 200 file and a
        // 64 x 64 picture.
        assertEquals(750, out.getWidth());
        assertEquals(750, out.getHeight());
        return out;
    }

    @Test
    public void tutorialPhotoIsPickedCroppedAndUploaded() throws Exception {
        MainMenuActivity menu = startMainMenu("ben", "ben12345");
        // Splitting on "_id" yields one more piece per image, so the count can be compared after
        // the upload.
        int before = UploadPhotoManagerTest.myImages().split("_id").length;
        menu.showTutorial(10);
        menu.findViewById(R.id.upload_popup_icon).performClick();
        Intent pick = nextStarted(menu);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Turned 90 degrees by EXIF: the red left half becomes the top of a portrait picture.
        File jpeg = makeJpeg(300, 200, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        Intent cropIntent = nextStarted(menu);
        CropPictureActivity crop = open(cropIntent);
        // 2000 pixels goes past any movement limit, so the picture ends as far down as it can go.
        drag(crop.findViewById(R.id.crop_view), 0, 2000);
        Bitmap out = select(crop);
        // If the upright 200 x 300 picture fills the 750-wide frame, it is 1125 tall and red down
        // to row 562, so row 450 is red and row 720 is blue.
        assertTrue(isRed(out.getPixel(600, 450)));
        assertTrue(!isRed(out.getPixel(375, 720)));
        // Feeding the crop result back to the menu starts the upload that the next line waits for.
        shadowOf(menu).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        waitFor(() -> UploadPhotoManagerTest.myImages().split("_id").length == before + 1);
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        // The crop screen is opened directly with the file extra, without the menu or a pick step.
        CropPictureActivity crop = open(new Intent(RuntimeEnvironment.getApplication(), CropPictureActivity.class)
                .putExtra(".fileUriExtra", Uri.fromFile(makeJpeg(40, 40, ExifInterface.ORIENTATION_NORMAL)).toString()));
        crop.findViewById(R.id.cancel_view).performClick();
        assertTrue(crop.isFinishing());
        // Cancel finishes at once and sends no file back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }
}
