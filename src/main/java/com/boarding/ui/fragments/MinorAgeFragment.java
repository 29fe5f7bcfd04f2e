/*
 * Sign-up page that reads the typed age and accepts only 18 to 99. A valid age is stored in
 * SignInActivity's profile and the view pager moves on one page. Subclasses change only the
 * layout.
 */
package com.boarding.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.localhookupdating.android.R;
import com.ui.activities.boarding.SignInActivity;

/**
 * Sign-up page asking for the age. SignInActivity shows it when the profile's age is unknown or
 * under 18; only an age from 18 to 99 moves on.
 */
public class MinorAgeFragment extends Fragment {

    EditText ageEdit;

    int getLayoutId() {
        return R.layout.fragment_boarding_age;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        ageEdit = view.findViewById(R.id.boarding_age);
        view.findViewById(R.id.boarding_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int age;
                try {
                    // Spaces around the number are trimmed before parsing, so " 25 " gives 25.
                    age = Integer.parseInt(ageEdit.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // Empty or non-numeric text becomes -1, so the range check rejects it with the
                    // same error as "17" or "100".
                    age = -1;
                }
                if (age < 18 || age > 99) {
                    ageEdit.setError(getString(R.string.boarding_age_invalid));
                    return;
                }

                SignInActivity activity = (SignInActivity) getActivity();
                // Only ages from 18 to 99 get here.
                activity.getProfile().setAge(age);
                activity.getViewPager().setCurrentItem(activity.getViewPager().getCurrentItem() + 1);
            }
        });
        return view;
    }
}
