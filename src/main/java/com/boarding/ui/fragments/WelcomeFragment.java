package com.boarding.ui.fragments;

import com.localhookupdating.android.R;

/**
 * First page of the legacy sign-up: a welcome text above the gender choice of GenderFragment.
 */
public class WelcomeFragment extends GenderFragment {

    @Override
    int getLayoutId() {
        return R.layout.fragment_boarding_welcome;
    }
}
