/*
 * Tests UploadPhotoManager's two upload paths against the test backend while a seeded user is
 * logged in: uploadBitmap for a bitmap in memory, and uploadFile for a Uri with or without an
 * image id to replace. Recorder collects the listener calls, and the tests poll its fields with
 * waitFor. The result is then checked from the backend's side, either through myImages or by
 * reading back the stored picture's URL. Native graphics mode is on, so the bitmap is really
 * encoded.
 */
package com.network;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import support.AppTestSupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPhotoManagerTest extends AppTestSupport {

    /** The signed-in user's pictures as the backend lists them (GET api/v2/me/images). */
    public static String myImages() throws Exception {
        // Read directly with HttpURLConnection, with the saved token in the X-TOKEN header, so
        // this check does not go through the upload code under test.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "api/v2/me/images").openConnection();
        c.setRequestProperty("X-TOKEN", APIManager.getInstance().getToken());
        try (InputStream in = c.getInputStream()) {
            return UploadPhotoManager.convertStreamToString(in);
        }
    }

    static class Recorder implements UploadPhotoManager.UploadProgressListener {
        boolean started;
        final List<Integer> progress = new ArrayList<>();
        /**
         * volatile so that values set by a callback on another thread are seen by the test thread
         * that polls them.
         */
        volatile String success, failure;
        /**
         * Records whether the start callback ran on the main looper, not just that it ran.
         */
        public void onUploadStarted() { started = Looper.myLooper() == Looper.getMainLooper(); }
        public void onProgress(int percent) { progress.add(percent); }
        public void onUploadSuccess(String body) { success = body; }
        public void onUploadFailed(String body) { failure = body; }
    }

    @Test
    public void uploadBitmapPostsThePhotoWithProgress() throws Exception {
        logIn("ben", "ben12345");
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A 200×200 solid green bitmap, which serves only as a valid image to encode.
        photo.eraseColor(Color.GREEN);
        Recorder recorder = new Recorder();
        UploadPhotoManager.uploadBitmap(RuntimeEnvironment.getApplication(), photo, "api/v2/me/images", null, null, recorder);
        // Success alone does not end the wait; the last progress report must also be 100.
        waitFor(() -> recorder.success != null && !recorder.progress.isEmpty()
                && recorder.progress.get(recorder.progress.size() - 1) == 100);
        assertTrue(recorder.started);
        assertNull(recorder.failure);
        // The greedy leading .* makes this capture the last "_id" string value in the reply. If
        // there is none, the whole body is left as it is and the next assertion fails.
        String id = recorder.success.replaceAll("(?s).*\"_id\":\"([^\"]+)\".*", "$1");
        // The new id must appear, quoted, in the user's image list on the backend.
        assertTrue(myImages().contains("\"" + id + "\""));
    }

    @Test
    public void uploadFileReplacesAPhotoAndReportsAnUnknownOne() throws Exception {
        logIn("ben", "ben12345");
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        // A tiny five-byte file, just something for the upload to send.
        Files.write(file.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        Recorder replaced = new Recorder();
        UploadPhotoManager.uploadFile(RuntimeEnvironment.getApplication(), Uri.fromFile(file), "api/v2/me/images", "i3", replaced);
        Recorder unknown = new Recorder();
        // Both uploads run at the same time. "i3" is an image the backend knows, so that upload
        // succeeds; "nope" is rejected with "unknown image".
        UploadPhotoManager.uploadFile(RuntimeEnvironment.getApplication(), Uri.fromFile(file), "api/v2/me/images", "nope", unknown);
        waitFor(() -> replaced.success != null && unknown.failure != null);
        assertTrue(replaced.success.contains("\"i3\""));
        assertTrue(unknown.failure.contains("unknown image"));
        assertNull(unknown.success);
        // A file upload reports no progress, unlike uploadBitmap in the previous test.
        assertTrue(replaced.progress.isEmpty());
    }

    @Test
    public void uploadFileSendsAStreamedPictureWhole() throws Exception {
        logIn("ben", "ben12345");
        byte[] picture = new byte[2500];
        // Byte i holds i mod 256, so a lost, repeated or reordered chunk changes the bytes that
        // are compared.
        for (int i = 0; i < picture.length; i++) picture[i] = (byte) i;
        // A picture another app streams in, as from a gallery in the cloud: available() knows nothing ahead.
        Uri uri = Uri.parse("content://com.example.gallery/pictures/7");
        // The picture is 2500 bytes, so an upload sized by available() would send an empty body.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(picture) { @Override public synchronized int available() { return 0; } });
        Recorder recorder = new Recorder();
        UploadPhotoManager.uploadFile(RuntimeEnvironment.getApplication(), uri, "api/v2/me/images", null, recorder);
        // Waits for either outcome, so a failure shows up in the assertion below instead of as a
        // timeout.
        waitFor(() -> recorder.success != null || recorder.failure != null);
        assertNull(recorder.failure);
        String id = recorder.success.replaceAll("(?s).*\"_id\":\"([^\"]+)\".*", "$1");
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        try (InputStream in = new URL(server.getBaseUrl() + "api/v2/images/" + id + ".jpg").openStream()) {
            byte[] chunk = new byte[4096];
            // The stored copy is read in 4096-byte chunks until read returns no more, then
            // compared byte for byte with the original.
            for (int n; (n = in.read(chunk)) > 0; ) stored.write(chunk, 0, n);
        }
        assertArrayEquals(picture, stored.toByteArray());
    }
}
