/*
 * Keeps EmailFragment's checks and page step; only the layout changes.
 */
package com.boarding.ui.fragments;

import com.localhookupdating.android.R;

/**
 * EmailFragment in the legacy look.
 */
public class LegacyEmailFragment extends EmailFragment {

    @Override
    int getLayoutId() {
        return R.layout.fragment_boarding_legacy_email;
    }
}
