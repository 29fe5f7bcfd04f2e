/*
 * Sign-up page whose next button stores the chosen gender in SignInActivity's profile and moves
 * the view pager on one page. WelcomeFragment reuses this logic with its own layout by overriding
 * getLayoutId.
 */
package com.boarding.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.localhookupdating.android.R;
import com.ui.activities.boarding.SignInActivity;

/**
 * Sign-up page asking for the gender ("male" or "female"). Continue does nothing until one is
 * chosen.
 */
public class GenderFragment extends Fragment {

    RadioGroup genderGroup;

    int getLayoutId() {
        return R.layout.fragment_boarding_gender;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        genderGroup = view.findViewById(R.id.boarding_gender_group);
        view.findViewById(R.id.boarding_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checkedId = genderGroup.getCheckedRadioButtonId();
                // NO_ID means no button is checked, so the tap is ignored and no error is shown.
                if (checkedId == View.NO_ID) return;

                SignInActivity activity = (SignInActivity) getActivity();
                // Any checked button other than the male one is stored as "female".
                activity.getProfile().setGender(checkedId == R.id.boarding_gender_male ? "male" : "female");
                activity.getViewPager().setCurrentItem(activity.getViewPager().getCurrentItem() + 1);
            }
        });
        return view;
    }
}
