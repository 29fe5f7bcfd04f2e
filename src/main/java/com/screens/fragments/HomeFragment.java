/*
 * Shows the signed-in profile's name and first picture, and opens the notification settings or the
 * user's own profile on tap, by handing a fragment to the host activity cast to MainMenuActivity.
 * The inflated view is kept in a field so the public reload can repaint it later from
 * AppUserManager; onCreateView calls reload once after wiring the taps.
 */
package com.screens.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.localhookupdating.android.R;
import com.ui.activities.MainMenuActivity;
import com.zentera.AppUserManager;
import com.zentera.Profile;

/**
 * The home tab: the signed-in user's picture and name, and the way to the notification settings.
 */
public class HomeFragment extends Fragment {

    /**
     * Null until onCreateView runs, which makes reload a no-op before then.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        view.findViewById(R.id.home_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainMenuActivity) getActivity()).showFragment(new NotificationSettingsFragment());
            }
        });
        view.findViewById(R.id.home_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainMenuActivity) getActivity()).showFragment(ProfileFragment.newInstance(AppUserManager.getInstance().getProfile()));
            }
        });
        // Must come after view is assigned, because reload reads the field, not the local inflate
        // result.
        reload();
        return view;
    }

    /**
     * Shows the user's current name and first picture again.
     */
    public void reload() {
        Profile me = AppUserManager.getInstance().getProfile();
        // With no view yet or no signed-in profile, nothing changes.
        if (view == null || me == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.home_name)).setText(ProfileFragment.describe(me));
        // With no images the picture view keeps whatever it showed before.
        if (me.getImages() != null && !me.getImages().isEmpty()) {
            ((SimpleDraweeView) view.findViewById(R.id.home_picture)).setImageURI(me.getImages().get(0).getUrl());
        }
    }
}
