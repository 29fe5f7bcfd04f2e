package com.utils.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.events.KeyboardHideEvent;
import com.events.KeyboardShowEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Watches the activity's visible window area to tell when the soft keyboard opens or closes.
 * It posts KeyboardShowEvent / KeyboardHideEvent and reports the keyboard height to the listener
 * set with setKeyboardHeightListener (null while the activity is paused).
 */
public class KeyboardHeightProvider implements ViewTreeObserver.OnGlobalLayoutListener {

    private Activity activity;
    private View rootView;
    private KeyboardHeightListener listener;
    private boolean keyboardShown = false;

    public KeyboardHeightProvider(Activity activity) {
        this.activity = activity;
    }

    /**
     * Call once the activity's views are attached.
     */
    public void start() {
        if (rootView == null) {
            rootView = activity.findViewById(android.R.id.content);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    public void release() {
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            rootView = null;
        }
        listener = null;
    }

    public void setKeyboardHeightListener(KeyboardHeightListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = rootView.getRootView().getHeight();
        int height = screenHeight - visible.bottom;

        // Less than 15% of the screen is a navigation bar, not a keyboard.
        boolean shown = height > screenHeight * 0.15;
        if (shown == keyboardShown) {
            return;
        }
        keyboardShown = shown;
        EventBus.getDefault().post(shown ? new KeyboardShowEvent() : new KeyboardHideEvent());
        if (listener != null) {
            listener.onKeyboardHeightChanged(shown ? height : 0, activity.getResources().getConfiguration().orientation);
        }
    }
}
