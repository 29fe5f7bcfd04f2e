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
 * One profile: first picture, name, age and bio. The profile comes in ".userProfileExtra"; without
 * it the signed-in user's own profile is shown. Back (and reselecting the tab) leaves the screen.
 */
public class ProfileFragment extends Fragment implements BackHandler {

    public static ProfileFragment newInstance(Profile profile) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable(".userProfileExtra", profile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        Profile profile = getArguments() != null ? (Profile) getArguments().getSerializable(".userProfileExtra") : null;
        if (profile == null) {
            profile = AppUserManager.getInstance().getProfile();
        }
        if (profile != null) {
            ((TextView) view.findViewById(R.id.profile_name)).setText(describe(profile));
            ((TextView) view.findViewById(R.id.profile_bio)).setText(profile.getBio());
            if (profile.getImages() != null && !profile.getImages().isEmpty()) {
                ((SimpleDraweeView) view.findViewById(R.id.profile_picture)).setImageURI(profile.getImages().get(0).getUrl());
            }
        }
        return view;
    }

    /**
     * "Name, age" for lists; the age is left out when hidden or unknown.
     */
    public static String describe(Profile profile) {
        String text = profile.getName();
        if (!profile.isHideAge() && profile.getAge() > 0) {
            text += ", " + profile.getAge();
        }
        return text;
    }

    /**
     * Leaves the profile screen when something is under it. False when it is the only screen.
     */
    @Override
    public boolean handleBackPress() {
        return ((MainMenuActivity) getActivity()).fragmentNavigator.popBackStack();
    }
}
