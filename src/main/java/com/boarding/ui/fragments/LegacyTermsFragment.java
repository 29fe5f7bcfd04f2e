/*
 * Keeps TermsAgreementFragment's agreement, permission and sign-up flow; only the layout changes.
 */
package com.boarding.ui.fragments;

import com.localhookupdating.android.R;

/**
 * TermsAgreementFragment in the legacy look.
 */
public class LegacyTermsFragment extends TermsAgreementFragment {

    @Override
    int getLayoutId() {
        return R.layout.fragment_boarding_legacy_terms;
    }
}
