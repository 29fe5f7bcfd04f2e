package com.ui.activities.boarding;

import com.localhookupdating.android.R;

/**
 * ForgotPasswordActivity with the alternate (v2) layout, opened from LoginActivityAlt.
 */
public class ForgotPasswordActivityAlt extends ForgotPasswordActivity {

    @Override
    int getLayoutId() {
        return R.layout.activity_forgot_password_alt;
    }
}
