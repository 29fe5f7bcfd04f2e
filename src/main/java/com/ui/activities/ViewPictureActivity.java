/*
 * Shows a received picture or animated GIF full-screen from the URI in the intent, with the
 * sender's name and the picture's time, under a toolbar that offers only going back. onCreate
 * inflates the layout, then runs bindViews to store the views and setupViews to read the extras
 * and fill them in. Nothing is returned to the caller.
 */
package com.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.localhookupdating.android.R;
import com.zentera.Profile;
import com.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewPictureActivity extends BaseActivity {

    Toolbar toolbar;

    SimpleDraweeView pictureView;

    SimpleDraweeView gifView;

    TextView nameView;

    TextView dateView;

    boolean isGif = false;


    private void bindViews() {
        pictureView = findViewById(R.id.picture);
        gifView = findViewById(R.id.gif);
        toolbar = findViewById(R.id.toolbar);
        nameView = findViewById(R.id.name);
        dateView = findViewById(R.id.date);
    }

    private void setupViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        getSupportActionBar().setTitle("");
        isGif = getIntent().getBooleanExtra(".isGifExtra", false);
        String pictureUri = getIntent().getStringExtra(".pictureUriExtra");
        Profile profile = (Profile) getIntent().getSerializableExtra(".userProfileExtra");
        long timestamp = getIntent().getLongExtra(".timestampExtra", 0);

        if (!AppUtils.isEmpty(pictureUri)) {
            // Both kinds load from the same URI. The GIF view gets a Fresco controller that starts
            // the animation on its own, while a still picture simply takes the URI.
            if (isGif) {
                gifView.setVisibility(View.VISIBLE);
                pictureView.setVisibility(View.GONE);
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                        .setUri(pictureUri);
                builder.setAutoPlayAnimations(true);
                com.facebook.drawee.controller.AbstractDraweeController controller = builder.build();
                gifView.setController(controller);
                gifView.getHierarchy().setFadeDuration(0);
                gifView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            } else {
                gifView.setVisibility(View.GONE);
                pictureView.setVisibility(View.VISIBLE);
                pictureView.setImageURI(pictureUri);
            }
        }

        // Name and time are filled in only when a profile came with the intent. A missing
        // timestamp extra counts as 0 milliseconds since the epoch.
        if (profile != null) {
            nameView.setText(profile.getName());
            // Uses a twelve-hour clock with an AM/PM marker, in the device's default locale and
            // time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy hh:mm a");
            Date date = new Date(timestamp);
            dateView.setText(String.valueOf(formatter.format(date)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // Draws behind the status bar, as the preview screen does.
        decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_view_picture);
        bindViews();
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up simply closes the screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
