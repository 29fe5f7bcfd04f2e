/*
 * Shows the first free-trial screen, which opens FreeTrialScreen2Activity with request code 5 and
 * passes that screen's result back to its own caller before finishing. A remote-config flag can
 * launch the second screen straight from onCreate. Closing logs an event and finishes without
 * setting a result, and back does nothing here.
 */
package com.ui.activities.free_trial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.analytics.EventLogger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.localhookupdating.android.R;

public class FreeTrialScreen1Activity extends AppCompatActivity {

    View nextButton, closeButton;

    private void bindViews() {
        nextButton = findViewById(R.id.next_button);
        closeButton = findViewById(R.id.close);
    }

    private void setupListeners() {
        if (FirebaseRemoteConfig.getInstance().getString("ui_version").equals("v2")) {
            nextButton.setBackgroundResource(R.drawable.main_button_selector_alt);

        } else {
            nextButton.setBackgroundResource(R.drawable.main_button_selector);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), FreeTrialScreen2Activity.class);
                // Code 5 is the value onActivityResult matches to relay the second screen's
                // answer.
                startActivityForResult(intent, 5);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent(getBaseContext(), "IAP::Trial::Close", null);
                // With no setResult call, the caller receives RESULT_CANCELED.
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The second screen's RESULT_OK on buy or RESULT_CANCELED on close is relayed unchanged,
        // data included, to whoever started this screen; other request codes are ignored.
        if (requestCode == 5) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the flag on, the second screen starts at once, yet the layout below is still built;
        // when that screen returns, onActivityResult finishes this one as well.
        if (FirebaseRemoteConfig.getInstance().getBoolean("remove_first_trial_screen")) {
            Intent intent = new Intent(getBaseContext(), FreeTrialScreen2Activity.class);
            startActivityForResult(intent, 5);
        }

        // Lays the content out behind the status bar and asks for dark status-bar icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_trial1);
        bindViews();
        setupListeners();
    }

    @Override
    public void onBackPressed() {
        // Back is disabled on this screen
    }
}
