package com.boarding.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.localhookupdating.android.R;
import com.ui.activities.boarding.SignInActivity;
import com.utils.AppUtils;

/**
 * Sign-up page asking for the first name, with the rule of the main menu's name dialog: 2 to 27
 * letters, spaces or hyphens. A name already in the profile (Facebook or Google sign-up) is shown
 * to start with.
 */
public class NameFragment extends Fragment {

    EditText nameEdit;

    int getLayoutId() {
        return R.layout.fragment_boarding_name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        nameEdit = view.findViewById(R.id.boarding_name);
        nameEdit.setText(((SignInActivity) getActivity()).getProfile().getName());
        view.findViewById(R.id.boarding_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                if (!AppUtils.matches(name, "^[a-zA-Z -]{2,27}$")) {
                    nameEdit.setError(getString(R.string.boarding_name_invalid));
                    return;
                }

                SignInActivity activity = (SignInActivity) getActivity();
                activity.getProfile().setName(name);
                activity.getViewPager().setCurrentItem(activity.getViewPager().getCurrentItem() + 1);
            }
        });
        return view;
    }
}
