/*
 * Shows the second free-trial paywall and reports the choice to its caller: RESULT_OK from buy for
 * non-VIP users, RESULT_CANCELED from close or back. setupContent builds the screen from remote
 * config and the store data for the trial SKU, picking free-trial, plain-price or
 * introductory-discount wording. It runs in onCreate and again on each IapDataEvent received while
 * the screen is started, and with no cached data it asks UnlockableFeatureManager to fetch.
 * Disclaimer phrases become tos: and privacy: links that startActivity opens in WebActivity.
 */
package com.ui.activities.free_trial;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import androidx.transition.TransitionManager;

import com.analytics.EventLogger;
import com.events.IapDataEvent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.iap.datamodel.IapData;
import com.iap.manager.BillingManager;
import com.iap.manager.UnlockableFeatureManager;
import com.iap.ui.AbstractIapView;
import com.localhookupdating.android.R;
import com.ui.activities.WebActivity;
import com.zentera.AppUserManager;
import com.utils.AppUtils;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FreeTrialScreen2Activity extends AppCompatActivity {

    View buyButton, closeButton;
    /**
     * Texts filled from the trial SKU's store data in setupContent; until that data exists they
     * keep their layout values.
     */
    TextView discountPercentText, rightButtonText, leftButtonText, disclaimerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_trial2);
        bindViews();
        setupContent();
    }

    /**
     * Runs on the main thread because setupContent touches views; events reach it only between
     * onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIapDataFetched(IapDataEvent event) {
        setupContent();
    }

    private void bindViews() {
        closeButton = findViewById(R.id.close);
        TextView largeTextPart1 = findViewById(R.id.trial2_large_text_part1);
        buyButton = findViewById(R.id.buy_button);
        discountPercentText = findViewById(R.id.discount_percent);
        leftButtonText = findViewById(R.id.button_left_text);
        rightButtonText = findViewById(R.id.button_right_text);
        disclaimerText = findViewById(R.id.disclaimer_body);
        Guideline guideline = findViewById(R.id.guideline);
    }

    private void setupContent() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        ConstraintLayout constraintLayout = findViewById(R.id.scrollable_layout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        // Puts the guideline trial_screen_bottom_margin above the display height: on a 1920-pixel
        // display with a 300-pixel margin it begins at 1620.
        constraintSet.setGuidelineBegin(R.id.guideline, (int) (point.y - getResources().getDimension(R.dimen.trial_screen_bottom_margin)));
        // The constraint change is animated, on first layout and on each repeat call from
        // onIapDataFetched.
        TransitionManager.beginDelayedTransition(constraintLayout);
        constraintSet.applyTo(constraintLayout);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();

        // Any value other than "left", including an empty one, places the close button at the top
        // right.
        if (FirebaseRemoteConfig.getInstance().getString("trial_close_side").equals("left")) {
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        } else {
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        }

        closeButton.requestLayout();

        // Each setupContent call sets this listener again, replacing the one set before.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent(getBaseContext(), "IAP::Trial::Close", null);
                // RESULT_CANCELED makes FreeTrialScreen1Activity finish with that same result.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        if (FirebaseRemoteConfig.getInstance().getString("ui_version").equals("v2")) {
            leftButtonText.setBackgroundResource(R.drawable.main_button_selector_alt);
            rightButtonText.setBackgroundResource(R.drawable.purple_round_bg_selector_alt);
        } else {
            leftButtonText.setBackgroundResource(R.drawable.main_button_selector);
            rightButtonText.setBackgroundResource(R.drawable.purple_round_bg_selector);
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A VIP user's tap does nothing; anyone else gets RESULT_OK returned to the
                // caller.
                if (!AppUserManager.getInstance().isVIP()) {
                    EventLogger.logEvent(getBaseContext(), "IAP::Trial::Buy", null);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        // Store data for the trial SKU; when it is null the final else requests a fetch and the
        // texts are left unchanged.
        IapData iapData = (IapData) UnlockableFeatureManager.getInstance().getIapData().get(BillingManager.getInstance().getTrialSku());

        String period, price;

        if (iapData != null && iapData.getStoreData() != null) {
            // Weekly plans show the store's price string per week; any other period shows per
            // month, using the currency symbol followed by AbstractIapView.formatPrice of the
            // price value.
            if ("P1W".equals(iapData.getStoreData().subscriptionPeriod)) {
                period = getString(R.string.week);
                price = iapData.getStoreData().price;
            } else {
                period = getString(R.string.month);
                price = IapData.getCurrencySymbol(iapData.getStoreData().currency) + AbstractIapView.formatPrice(iapData.getStoreData().getPriceValue(), 1);
            }

            if (!AppUtils.isEmpty(iapData.getStoreData().introductoryPricePeriod)) {
                String introductoryPeriodUnit = "";
                switch (iapData.getStoreData().introductoryPricePeriod) {
                    case "P1W":
                        introductoryPeriodUnit = getResources().getQuantityString(R.plurals.x_weeks, 1);
                        break;
                    case "P2W":
                        introductoryPeriodUnit = getResources().getQuantityString(R.plurals.x_weeks, 2);
                        break;
                    case "P3W":
                        introductoryPeriodUnit = getResources().getQuantityString(R.plurals.x_weeks, 3);
                        break;
                    case "P1M":
                        introductoryPeriodUnit = getResources().getQuantityString(R.plurals.x_months, 1);
                        break;
                    case "P2M":
                        introductoryPeriodUnit = getResources().getQuantityString(R.plurals.x_months, 2);
                        break;
                }
            }

            // Three cases, checked in order: a free trial, a plain price when no introductory
            // offer applies, or an introductory offer with a computed discount.
            if (BillingManager.getInstance().isTrialAvailable() && !AppUtils.isEmpty(iapData.getStoreData().freeTrialPeriod)) {
                discountPercentText.setText(R.string.free_limited_time);
                rightButtonText.setText(String.format(getString(R.string.one_month_free), iapData.getStoreData().getTrialPeriod(getBaseContext())));
                disclaimerText.setText(String.format(getString(R.string.iap_disclaimer_body_trial),
                                iapData.getStoreData().getTrialPeriod(getBaseContext()),
                                iapData.getStoreData().price,
                                iapData.getStoreData().getSubscriptionPeriod(getBaseContext())
                        )
                );
            } else if (!(!AppUtils.isEmpty(iapData.getStoreData().introductoryPricePeriod) || iapData.getStoreData().introductoryPriceCycles > 0) || !BillingManager.getInstance().isIntroductoryPriceAvailable()) {
                // Reached when the store lists neither an introductory period nor a positive cycle
                // count, or when BillingManager reports the introductory price unavailable; the
                // discount label is hidden.
                discountPercentText.setVisibility(View.GONE);
                rightButtonText.setText(String.format(getString(R.string.limited_time_x), price, period));
                disclaimerText.setText(R.string.iap_disclaimer_body_no_trial);
            } else {
                int days;
                int introductoryDays;
                // Days per billing period: 7 for P1W, 30 for any other value.
                if ("P1W".equals(iapData.getStoreData().subscriptionPeriod)) {
                    days = 7;
                } else {
                    days = 30;
                }

                // This branch runs only when the introductory period is set or the cycle count is
                // above zero, so introductoryDays is never zero: an empty period with 2 cycles on
                // a weekly plan gives 14 days.
                if (!AppUtils.isEmpty(iapData.getStoreData().introductoryPricePeriod)) {
                    if ("P1W".equals(iapData.getStoreData().introductoryPricePeriod)) {
                        introductoryDays = 7;
                    } else {
                        introductoryDays = 30;
                    }
                } else {
                    introductoryDays = days * iapData.getStoreData().introductoryPriceCycles;
                }

                // Per-day prices in micros: a 30-day plan at 10,000,000 is about 333,333 a day and
                // a P1W intro at 1,000,000 about 142,857, so the discount is 100 - 42.86,
                // truncated by the int cast to 57.
                float fullPricePerDay = (float) iapData.getStoreData().priceAmountMicros / days;
                float introPricePerDay = (float) iapData.getStoreData().introductoryPriceAmountMicros / introductoryDays;

                int discountPercent = (int) (100 - (introPricePerDay * 100) / fullPricePerDay);
                discountPercentText.setText(String.format(getString(R.string.x_percent_off), discountPercent));
                rightButtonText.setText(String.format(getString(R.string.x_for_x), iapData.getStoreData().getIntroductoryPeriod(getBaseContext()), iapData.getStoreData().introPrice));

                disclaimerText.setText(String.format(getString(R.string.iap_disclaimer_body_intro),
                                iapData.getStoreData().introPrice,
                                iapData.getStoreData().getIntroductoryPeriod(getBaseContext()),
                                iapData.getStoreData().price,
                                iapData.getStoreData().getSubscriptionPeriod(getBaseContext())
                        )
                );
            }

            // LinkMovementMethod makes the spans clickable; Linkify turns each exact "Terms of
            // Service" or "Privacy Policy" phrase into a tos: or privacy: link, which
            // startActivity below sends to WebActivity.
            disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
            Pattern tosPattern = Pattern.compile("Terms of Service");
            Pattern privacyPattern = Pattern.compile("Privacy Policy");
            Linkify.addLinks(disclaimerText, tosPattern, "tos:");
            Linkify.addLinks(disclaimerText, privacyPattern, "privacy:");
        } else {
            // Requests the feature data; an IapDataEvent received while this screen is started
            // runs setupContent again.
            UnlockableFeatureManager.getInstance().fetchUnlockableFeatures(getBaseContext(), null);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Link taps arrive here as ACTION_VIEW intents; only the tos and privacy schemes are
        // rerouted, and any other scheme or action starts normally.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            String title;
            String url;
            if ("tos".equals(intent.getData().getScheme())) {
                title = getString(R.string.tos_title);
                url = getString(R.string.tos_url);
            } else if ("privacy".equals(intent.getData().getScheme())) {
                title = getString(R.string.privacy_title);
                url = getString(R.string.privacy_url);
            } else {
                super.startActivity(intent);
                return;
            }

            Intent webIntent = new Intent(this, WebActivity.class);
            webIntent.putExtra(".webviewTitleExtra", title);
            webIntent.putExtra(".webviewUrlExtra", url);
            // webIntent has no action, so this call falls through to the super branch.
            startActivity(webIntent);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the pair balanced; while
        // stopped, IAP events are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back acts like the close button: it logs the close event, sets RESULT_CANCELED and
        // finishes.
        EventLogger.logEvent(getBaseContext(), "IAP::Trial::Close", null);
        setResult(RESULT_CANCELED);
        finish();
    }
}
