/*
 * Shows the phone-verification screen, where the verify and skip buttons both launch
 * MainMenuActivity in the same way without finishing this activity. The verify button's background
 * follows the remote-config "ui_version" value.
 */
package com.ui.activities.boarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.localhookupdating.android.R;
import com.ui.activities.BaseActivity;
import com.ui.activities.MainMenuActivity;

public class VerifyPhoneActivity extends BaseActivity {

    Button verifyButton, skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        setupBaseLayout();

        verifyButton = findViewById(R.id.verify_button);
        skipButton = findViewById(R.id.skip_button);
        TextInputLayout textInputLayout = findViewById(R.id.phone_input_layout);

        textInputLayout.setErrorTextAppearance(R.style.MaterialTextInputErrorAppearenceValid);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainMenu();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainMenu();
            }
        });

        // Only the value "v2" selects the alternate selector; any other value, including an empty
        // one, keeps the default.
        if (FirebaseRemoteConfig.getInstance().getString("ui_version").equals("v2")) {
            verifyButton.setBackgroundResource(R.drawable.main_button_selector_alt);

        } else {
            verifyButton.setBackgroundResource(R.drawable.main_button_selector);
        }
    }

    private void openMainMenu() {
        Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
        startActivity(intent);
    }
}
