package com.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.f0.b.a.c_2;
import com.facebook.f0.b.a.e_2;
import com.facebook.f0.f.q;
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
        G(toolbar);
        z().s(true);
        z().t(2131230819);
        z().v("");
        isGif = getIntent().getBooleanExtra(".isGifExtra", false);
        String pictureUri = getIntent().getStringExtra(".pictureUriExtra");
        Profile profile = (Profile) getIntent().getSerializableExtra(".userProfileExtra");
        long timestamp = getIntent().getLongExtra(".timestampExtra", 0);

        if (!AppUtils.isNullOrEmpty(pictureUri)) {
            if (isGif) {
                gifView.setVisibility(View.VISIBLE);
                pictureView.setVisibility(View.GONE);
                com.facebook.f0.d.b_2 builder = c_2.d()
                        .J(pictureUri);
                builder.x(true);
                com.facebook.f0.d.a_2 controller = ((e_2) builder).c();
                gifView.setController(controller);
                gifView.getHierarchy().q(0);
                gifView.getHierarchy().p(q.b_2.c);
            } else {
                gifView.setVisibility(View.GONE);
                pictureView.setVisibility(View.VISIBLE);
                pictureView.setImageURI(pictureUri);
            }
        }

        if (profile != null) {
            nameView.setText(profile.getName());
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy hh:mm a");
            Date date = new Date(timestamp);
            dateView.setText(String.valueOf(formatter.format(date)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_view_picture);
        bindViews();
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
