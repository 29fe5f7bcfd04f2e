/*
 * Shows an out-of-swipes panel whose buy button background is picked from the "ui_version" remote
 * config value, with "v2" selecting the alternate selector. Callers reach the button through
 * getBuyButton and update the countdown label through setTimerText. A touch released over the
 * button is turned into a click on it.
 */
package com.iap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.localhookupdating.android.R;

public class OutOfSwipesView extends FrameLayout {

    private Button buyButton;
    TextView descriptionText;
    TextView timerText;

    public OutOfSwipesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public OutOfSwipesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OutOfSwipesView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Every constructor calls init, so the button and the timer label exist as soon as the
        // view is built.
        View view = inflate(getContext(), R.layout.out_of_swipes_layout, null);
        buyButton = view.findViewById(R.id.buy_button);
        timerText = view.findViewById(R.id.out_of_swipes_timer);

        if(FirebaseRemoteConfig.getInstance().getString("ui_version").equals("v2")) {
            buyButton.setBackgroundResource(R.drawable.main_button_selector_alt);
        } else {
            buyButton.setBackgroundResource(R.drawable.main_button_selector);
        }
        addView(view);
    }

    public Button getBuyButton() {
        return buyButton;
    }

    public void setTimerText(String text) {
        // findViewById returns null when the layout has no such id, and in that case the check
        // makes setTimerText do nothing.
        if(timerText != null) {
            timerText.setText(text);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only a release strictly inside the button's rectangle counts, so touches on its edge
        // pixels do not. The events come in SwipeView's coordinates, so the screen position is
        // taken into the button's parent's coordinates first.
        int[] at = new int[2];
        ((View) buyButton.getParent()).getLocationOnScreen(at);
        float x = event.getRawX() - at[0], y = event.getRawY() - at[1];
        if (event.getAction() == MotionEvent.ACTION_UP &&
                x > buyButton.getLeft() && x < buyButton.getRight() &&
                y > buyButton.getTop() && y < buyButton.getBottom()) {
            buyButton.performClick();
            return true;
        }

        // Every other event, and a release outside the button, is left unconsumed.
        return false;
    }

}
