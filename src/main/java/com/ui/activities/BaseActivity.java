package com.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.localhookupdating.android.R;
import com.managers.ToastQueue;
import com.zenmenia.ToastData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's screens: the loading overlay, the in-app toast banner, the toolbar, launch
 * intents from pushes and deep links, and EventBus delivery to the subclasses' @Subscribe methods
 * while the screen is started.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * How long a toast banner stays up, in ms.
     */
    private static final long TOAST_DURATION = 3000;

    protected View loadingOverlay;
    protected View toastView;

    private final Runnable hideToastRunnable = new Runnable() {
        @Override
        public void run() {
            hideToastView();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Binds the overlay and the toast banner of the layout set by setContentView, when it has
     * them. The overlay takes the touches, so nothing under it can be pressed while loading.
     */
    protected void setupBaseLayout() {
        loadingOverlay = findViewById(R.id.loading_overlay);
        toastView = findViewById(R.id.toast);
        if (loadingOverlay != null) {
            loadingOverlay.setClickable(true);
        }
    }

    /**
     * Makes R.id.toolbar the action bar, with a back arrow that leaves the screen.
     */
    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) return;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The content may use the display cutout area; its safe inset is reported to the screen.
     */
    protected void initSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
    }

    /**
     * Once the navigation is built, the screen starts with no toast and no loading overlay.
     */
    protected void initNavigationUi() {
        if (toastView != null) {
            toastView.setVisibility(View.GONE);
        }
        hideLoading();
    }

    public void showLoading() {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the toast banner for a few seconds.
     */
    protected void showToastView() {
        if (toastView == null) return;
        toastView.removeCallbacks(hideToastRunnable);
        toastView.setVisibility(View.VISIBLE);
        toastView.postDelayed(hideToastRunnable, TOAST_DURATION);
    }

    /**
     * Hides the toast banner; the next queued toast, if any, is shown then.
     */
    protected void hideToastView() {
        if (toastView == null || toastView.getVisibility() == View.GONE) return;
        toastView.removeCallbacks(hideToastRunnable);
        toastView.setVisibility(View.GONE);
        ToastQueue.getInstance().dismiss();
    }

    /**
     * In-app toasts (ToastData) are posted on EventBus, e.g. by ToastQueue.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToastEvent(ToastData toast) {
        onToastReceived(toast);
    }

    /**
     * Shows an in-app toast. Screens without a toast banner ignore it.
     */
    protected void onToastReceived(ToastData toast) {
    }

    /**
     * Opens what a push or deep link points at. route is the push's "route" extra ("chat/profile",
     * "chat/conversation", "match"), path the link after "scheme://" (e.g. "open/chat?tab=requests",
     * "trial"), profileId the push's "profileId" extra. Screens without navigation ignore it.
     */
    protected void onPushAction(String authority, String path, String route, String id, String profileId) {
    }

    /**
     * Reads the launch intent: a deep link (the intent data, or the "link" extra of a push) and
     * the push extras "route", "id" and "profileId". Returns true when it named something to open,
     * after passing it to onPushAction.
     */
    protected boolean handleLaunchIntent() {
        Intent intent = getIntent();
        if (intent == null) return false;
        Uri uri = intent.getData();
        if (uri == null && intent.getStringExtra("link") != null) {
            uri = Uri.parse(intent.getStringExtra("link"));
        }
        String route = intent.getStringExtra("route");
        if (uri == null && route == null) return false;

        String authority = "";
        String path = "";
        if (uri != null) {
            authority = uri.getAuthority() != null ? uri.getAuthority() : "";
            path = uri.getEncodedSchemeSpecificPart() != null ? uri.getEncodedSchemeSpecificPart() : "";
            if (path.startsWith("//")) path = path.substring(2);
        }
        onPushAction(authority, path, route, intent.getStringExtra("id"), intent.getStringExtra("profileId"));
        return true;
    }
}
