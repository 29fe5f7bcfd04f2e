/*
 * Shows a picked picture or GIF for confirmation before it is sent, and hands the choice back to
 * the caller as the activity result. onCreate inflates the layout, then runs bindViews and then
 * setupViews, which reads the intent extras into fields that the send listener reads later. A
 * still picture is decoded at a reduced size by decodeScaledBitmap and turned by rotateBitmap when
 * its EXIF orientation asks for it. On send, a turned picture is first written to the media store
 * by saveBitmapToMediaStore, and its new URI is returned in place of the original.
 */
package com.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.giphy.sdk.core.models.Media;
import com.localhookupdating.android.R;
import com.zentera.Profile;
import com.utils.AppUtils;
import com.obrora.cropiwa.util.ExifOrientation;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

public class PreviewPictureActivity extends BaseActivity {

    Toolbar toolbar;

    View sendButton;

    ImageView pictureView;

    SimpleDraweeView gifView;

    SimpleDraweeView avatarView;

    String pictureUri;

    boolean isGif = false;
    Media gifMedia;

    /**
     * scaledBitmap holds the down-sampled decode. rotatedBitmap is set only when rotation is
     * non-zero, and the send listener reads it only in that case.
     */
    Bitmap scaledBitmap, rotatedBitmap;
    /**
     * Degrees taken from the picture's EXIF orientation; 0 means the picture is shown and sent as
     * it is.
     */
    int rotation = 0;

    /**
     * Handed back unchanged by onBackPressed, so the caller gets the same value it passed in.
     */
    int pictureSource = 0;


    private void bindViews() {
        pictureView = findViewById(R.id.picture);
        gifView = findViewById(R.id.gif_view);
        toolbar = findViewById(R.id.toolbar);
        sendButton = findViewById(R.id.send);
        avatarView = findViewById(R.id.profile_picture);
    }

    private void setupViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        getSupportActionBar().setTitle("");
        isGif = getIntent().getBooleanExtra(".isGifExtra", false);
        pictureUri = getIntent().getStringExtra(".pictureUriExtra");
        pictureSource = getIntent().getIntExtra(".pictureSource", 0);

        gifMedia = getIntent().getParcelableExtra(".gifMediaExtra");

        Profile profile = (Profile) getIntent().getSerializableExtra(".userProfileExtra");
        long timestamp = getIntent().getLongExtra(".timestampExtra", 0);

        if (!AppUtils.isEmpty(pictureUri)) {
            // For a GIF, the picture URI only decides that this branch runs. What plays is the
            // fixed-width GIF URL of gifMedia, which animates as soon as it loads.
            if (isGif) {
                gifView.setVisibility(View.VISIBLE);
                pictureView.setVisibility(View.GONE);
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                        .setUri(gifMedia.getImages().getFixedWidth().getGifUrl());
                builder.setAutoPlayAnimations(true);
                com.facebook.drawee.controller.AbstractDraweeController controller = builder.build();
                gifView.setController(controller);
                gifView.getHierarchy().setFadeDuration(0);
                gifView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            } else {
                gifView.setVisibility(View.GONE);
                pictureView.setVisibility(View.VISIBLE);
                try {
                    // Decoded with a power-of-two sample size bounded by 750 pixels (see
                    // decodeScaledBitmap).
                    scaledBitmap = decodeScaledBitmap(getBaseContext(), Uri.parse(pictureUri), 750);
                    // The orientation is read separately because BitmapFactory does not apply EXIF
                    // orientation to the pixels it decodes.
                    rotation = ExifOrientation.getRotationDegrees(ExifOrientation.readOrientation(getBaseContext(), Uri.parse(pictureUri)));
                    if (rotation != 0) rotatedBitmap = rotateBitmap(scaledBitmap, Uri.parse(pictureUri));

                    pictureView.setImageBitmap(rotation == 0 ? scaledBitmap : rotatedBitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // nothing to show or send
                    finish();
                }
            }
        }

        if (profile != null) {
            avatarView.setImageURI(profile.getAvatar());
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                if (isGif) {
                    i.putExtra(".isGifExtra", true);
                    i.putExtra(".gifMediaExtra", gifMedia);
                }
                else {
                    // A non-zero rotation means the shown pixels differ from the file, so the
                    // turned bitmap is stored as a new image and that URI goes back. Otherwise the
                    // original URI goes back unchanged.
                    i.putExtra(".pictureUriExtra", rotation == 0 ? pictureUri : saveBitmapToMediaStore(getBaseContext(), rotatedBitmap).toString());
                }
                // The RESULT_OK intent carries either the GIF flag and media or the picture URI,
                // never both.
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    /**
     * Decodes the image twice, each time from a fresh stream. The first pass reads only the size
     * and consumes its stream; the second decodes the pixels at the chosen inSampleSize.
     */
    public Bitmap decodeScaledBitmap(Context context, Uri selectedImage, int maxWidth) throws FileNotFoundException {
        //First Decode the image in-order to obtain the bounds of the Decoded Image..

        BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
        decodeBoundsOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(context.getContentResolver().openInputStream(selectedImage),
                null, decodeBoundsOptions);

        int width = decodeBoundsOptions.outWidth;
        int height = decodeBoundsOptions.outHeight;

        int inSampleSize = 1;

        // Each pass halves both sides and doubles the sample size only while both halves stay at
        // or above maxWidth. For example, 3000x2000 with maxWidth 750 gives 1500x1000 (sample 2);
        // the next halving gives 750x500, which stops the loop, so the image decodes at 1500x1000.
        // A 1000x800 image stops at once and decodes at full size.
        while (true) {
            if ((width /= 2) < maxWidth || (height /= 2) < maxWidth)
                break;
            else inSampleSize *= 2;
        }

        //Finally Decode the Bitmap according the InSample size obtained from above...
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;

        return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(selectedImage), null,
                decodeOptions);

    }

    /**
     * Inserts the bitmap into the shared image store under the title "Rotated" and returns the
     * content URI the store reports.
     */
    public Uri saveBitmapToMediaStore(Context context, Bitmap bitmapToWrite) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmapToWrite.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                bitmapToWrite, "Rotated",  null);
        // When the store takes no copy, the picture itself goes (its turn stays in its EXIF).
        return Uri.parse(path != null ? path : pictureUri);
    }

    /**
     * Reads the EXIF orientation from the URI again instead of using the rotation field. It
     * returns a filtered bitmap turned by that many degrees, so width and height swap for a turn
     * of 90 or 270.
     */
    public Bitmap rotateBitmap(Bitmap bmp, Uri uri) {
        int rotation = ExifOrientation.getRotationDegrees(ExifOrientation.readOrientation(getBaseContext(), uri));

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        return bmp;
    }

    /**
     * Reports cancellation and hands back the pictureSource extra it was given. The toolbar's up
     * button, by contrast, finishes with no result set.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra(".pictureSource", pictureSource);
        setResult(RESULT_CANCELED, i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // Lets the layout draw behind the status bar while keeping its insets stable.
        decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_preview_picture);
        // Views must be bound before setupViews runs, because it uses every bound field.
        bindViews();
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes without calling setResult, so the caller sees RESULT_CANCELED with no
            // data.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
