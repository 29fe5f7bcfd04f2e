/*
 * Lets the user crop an image into a 750 by 750 file and returns that file's URI to the caller.
 * The source is a file URI extra or, when that is absent, a URL under the Facebook URL extra. An
 * isLoading flag, true from the start, makes the select button ignore taps until the image has
 * loaded and while a crop is being saved. The error listener and a caught exception both clear the
 * flag so the user can try again. Cancel closes without setting a result.
 */
package com.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.localhookupdating.android.R;
import com.utils.AppUtils;
import com.obrora.cropiwa.CropIwaView;
import com.obrora.cropiwa.config.CropIwaImageViewConfig;
import com.obrora.cropiwa.config.CropIwaSaveConfig;
import com.obrora.cropiwa.config.InitialPosition;

public class CropPictureActivity extends BaseActivity {

    private CropIwaView cropView;

    View selectView;
    View cancelView;
    View loadingProgress;

    Uri imageUri;

    /**
     * Starts true, so select taps are ignored until an image-loaded callback clears it.
     */
    boolean isLoading = true;

    private void bindViews() {
        cropView = findViewById(R.id.crop_view);
        selectView = findViewById(R.id.select_view);
        cancelView = findViewById(R.id.cancel_view);
        loadingProgress = findViewById(R.id.loading_progress);
    }

    private void loadImage() {
        String uriExtra = getIntent().getStringExtra(".fileUriExtra");
        // Configures the cropper before any image is set; configureCropper also wires the buttons.
        configureCropper();
        if (uriExtra != null) {
            loadingProgress.setVisibility(View.VISIBLE);
            imageUri = Uri.parse(uriExtra);
            cropView.setImageUri(imageUri, new CropIwaView.ImageLoadListener() {
                @Override
                public void onImageLoaded() {
                    // In the file-URI branch, the flag and spinner are cleared 400 ms after
                    // loading, posted on the progress view. Until then, select taps are still
                    // ignored.
                    loadingProgress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            loadingProgress.setVisibility(View.GONE);
                        }
                    }, 400);
                }
            });
        } else {
            // Used only when the file URI extra is absent. This branch clears the flag as soon as
            // the image loads, without the delay.
            String facebookUri = getIntent().getStringExtra(".facebookUrlExtra");

            cropView.setImageUri(Uri.parse(facebookUri), new CropIwaView.ImageLoadListener() {
                @Override
                public void onImageLoaded() {
                    isLoading = false;
                    loadingProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    private void setupButtons() {
        cancelView.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks a second crop while one is being saved, and any crop before the image is
                // ready.
                if (isLoading) {
                    return;
                }

                isLoading = true;
                cropView.setCropSaveCompleteListener(new CropIwaView.CropSaveCompleteListener() {
                    @Override
                    public void onCroppedRegionSaved(Uri bmp) {
                        // The cropped file's URI goes back as a string under the same extra name
                        // this screen reads its own input from.
                        Intent intent = new Intent();
                        intent.putExtra(".fileUriExtra", bmp.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                        isLoading = false;
                    }
                });

                cropView.setErrorListener(new CropIwaView.ErrorListener() {
                    @Override
                    public void onError(Throwable e) {
                        // Clearing the flag on error lets the user press select again.
                        isLoading = false;
                    }
                });
                try {
                    // Creates a new image file for each crop and scales the output to 750 by 750.
                    // If creating the file or its URI throws, no crop starts and the flag is reset
                    // below.
                    CropIwaSaveConfig.Builder saveConfigBuilder = new CropIwaSaveConfig.Builder(AppUtils.getFileUri(getBaseContext(),
                            AppUtils.createImageFile(getBaseContext())));
                    saveConfigBuilder.setSize(750, 750);
                    cropView.crop(saveConfigBuilder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                    isLoading = false;
                }
            }
        });
    }

    /**
     * Sets scaling between 0.1 and 8, starting center-cropped, then attaches the button listeners.
     * Because of that, loadImage's single call covers both.
     */
    private void configureCropper() {
        CropIwaImageViewConfig cropperConfigure = cropView.configureImage();
        cropperConfigure.setImageScaleEnabled(true);
        cropperConfigure.setImageInitialPosition(InitialPosition.CENTER_CROP);
        cropperConfigure.setScale(0.025f);
        cropperConfigure.setMinScale(0.1f);
        cropperConfigure.setMaxScale(8.0f);
        cropperConfigure.apply();
        setupButtons();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the system bars while keeping its insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_view_picture);
        // This second call replaces the first layout, so bindViews looks up its ids in the crop
        // layout.
        setContentView(R.layout.activity_crop_image);
        bindViews();
        loadImage();
    }
}
