/*
 * Collects the sign-up email and password, checks both when the next button is tapped, writes them
 * into SignInActivity's shared profile and moves its view pager on one page. The layout comes from
 * getLayoutId, so a subclass can change the look and keep this click logic.
 */
package com.boarding.ui.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.localhookupdating.android.R;
import com.ui.activities.boarding.SignInActivity;
import com.utils.AppUtils;

/**
 * Sign-up page asking for the email and the password the account will log in with. The email is
 * lower-cased and trimmed like the login screen's user name; the password follows the rule of the
 * change password screen.
 */
public class EmailFragment extends Fragment {

    EditText emailEdit;
    EditText passwordEdit;

    /**
     * Subclasses override only this; their layouts must keep the same view ids, because
     * onCreateView looks them up by id.
     */
    int getLayoutId() {
        return R.layout.fragment_boarding_email;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        emailEdit = view.findViewById(R.id.boarding_email);
        passwordEdit = view.findViewById(R.id.boarding_password);
        view.findViewById(R.id.boarding_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEdit.getText().toString().toLowerCase().trim();
                String password = passwordEdit.getText().toString();
                // The email is checked first and a failure returns at once, so at most one error
                // shows at a time.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailEdit.setError(getString(R.string.boarding_email_invalid));
                    return;
                }
                // The password needs 8 to 16 characters, each a letter, a digit or one of
                // !@#$%^&*, with at least one lower-case letter, one upper-case letter and one
                // digit. "Passw0rd" passes; "password1" fails for lack of an upper-case letter.
                if (!AppUtils.matches(password, "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[A-Za-z\\d!@#$%^&*]{8,16}$")) {
                    passwordEdit.setError(getString(R.string.boarding_password_invalid));
                    return;
                }

                // The cast assumes SignInActivity hosts this fragment.
                SignInActivity activity = (SignInActivity) getActivity();
                activity.getProfile().setEmail(email);
                activity.getProfile().setPassword(password);
                // Reached only when both checks pass.
                activity.getViewPager().setCurrentItem(activity.getViewPager().getCurrentItem() + 1);
            }
        });
        return view;
    }
}
