/*
 * Builds a full-screen view from a layout, fills it with a profile's name and first picture, and
 * pulses the chat button until close() cancels the pulse. Chat clicks go to the listener set with
 * setOnChatClickedListener, and the close button runs close(). pause() and resume() hold and
 * continue the running pulse.
 */
package com.screens.views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.localhookupdating.android.R;
import com.zentera.Profile;

/**
 * Full-screen "new match" overlay: the other user's picture and name, a chat button and a keep
 * swiping button. close() hides it and takes it off its parent.
 */
public class ProfileChatOverlay extends FrameLayout {

    private Profile otherUserProfile;
    private OnChatClickedListener onChatClickedListener;
    private SimpleDraweeView picture;
    private TextView subtitle;
    /**
     * Scales the chat button up and back without end; only close() stops it, and pause() merely
     * holds it.
     */
    private ObjectAnimator pulse;

    public ProfileChatOverlay(Context context, Profile profile) {
        super(context);
        // Inflates into this view, so the layout's children become its own and the findViewById
        // calls below find them.
        inflate(context, R.layout.view_profile_chat_overlay, this);
        picture = findViewById(R.id.overlay_picture);
        subtitle = findViewById(R.id.overlay_subtitle);
        View chatButton = findViewById(R.id.overlay_chat);
        chatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a listener is set are dropped.
                if (onChatClickedListener != null) {
                    onChatClickedListener.onChatClicked();
                }
            }
        });
        findViewById(R.id.overlay_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Touches must not reach the screen below.
        setClickable(true);

        // Both axes grow from 1 to 1.08 over 600 ms, then REVERSE shrinks them back over the next
        // 600 ms, so one full pulse takes 1.2 s and repeats forever.
        pulse = ObjectAnimator.ofPropertyValuesHolder(chatButton,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.08f), PropertyValuesHolder.ofFloat("scaleY", 1f, 1.08f));
        pulse.setDuration(600);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.start();

        // Must run after the views are bound, since it writes to subtitle and picture.
        setOtherUserProfile(profile);
    }

    public void setOtherUserProfile(Profile profile) {
        otherUserProfile = profile;
        // A null profile is stored but leaves the text and picture from before on screen.
        if (profile == null) {
            return;
        }
        subtitle.setText(String.format(getContext().getString(R.string.screens_you_and_x_liked_each_other), profile.getName()));
        // Only the first image is shown; with a null or empty list the picture keeps whatever it
        // had.
        if (profile.getImages() != null && !profile.getImages().isEmpty()) {
            picture.setImageURI(profile.getImages().get(0).getUrl());
        }
    }

    public void setOnChatClickedListener(OnChatClickedListener listener) {
        onChatClickedListener = listener;
    }

    public void close() {
        // Cancels the endless pulse before the view leaves its parent; otherwise the animator
        // would go on running.
        pulse.cancel();
        setVisibility(View.GONE);
        // Removal is skipped when the overlay was never added or is already removed, so close()
        // may run more than once.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public void pause() {
        pulse.pause();
    }

    public void resume() {
        pulse.resume();
    }

    public interface OnChatClickedListener {
        void onChatClicked();
    }
}
