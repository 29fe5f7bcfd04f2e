/*
 * Keeps NameFragment's name check and page step; only the layout changes.
 */
package com.boarding.ui.fragments;

import com.localhookupdating.android.R;

/**
 * NameFragment in the legacy look.
 */
public class LegacyNameFragment extends NameFragment {

    @Override
    int getLayoutId() {
        return R.layout.fragment_boarding_legacy_name;
    }
}
