/*
 * Keeps MinorAgeFragment's range check and page step; only the layout changes.
 */
package com.boarding.ui.fragments;

import com.localhookupdating.android.R;

/**
 * MinorAgeFragment in the legacy look.
 */
public class LegacyMinorAgeFragment extends MinorAgeFragment {

    @Override
    int getLayoutId() {
        return R.layout.fragment_boarding_legacy_age;
    }
}
