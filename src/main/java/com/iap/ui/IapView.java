/*
 * Shows a subscription store overlay: a pager of feature pages that auto-slides and recolors the
 * UI, three plan cards (left, middle, right) that grow when chosen, and a continue button that
 * starts a purchase for the chosen plan. init must run first to inflate the layout and bind the
 * fields. setup then orders the feature pages, wires the listeners and the pager, sizes the cards
 * for the default middle choice, and fills the prices. show attaches and starts the slide timer,
 * and dismiss stops it. The plan index in selection is shared by card sizing, text colors and the
 * SKU passed to the purchase listener.
 */
package com.iap.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.analytics.EventLogger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.iap.datamodel.FeatureDataModel;
import com.iap.datamodel.IapData;
import com.iap.datamodel.IapStoreData;
import com.iap.manager.BillingManager;
import com.iap.manager.UnlockableFeatureManager;
import com.localhookupdating.android.R;
import com.ui.activities.MainMenuActivity;
import com.obrora.ViewPagerAdjustableScrollDuration;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class IapView extends AbstractIapView {

    Activity activity;
    View iapLayout;
    ViewPagerAdjustableScrollDuration iapViewPager;
    View iapClose;
    ViewGroup iapBullets;
    TextView descriptionView;
    TextView disclaimerBody;
    Guideline guideline;
    /**
     * The three plan cards; index 0 is left, 1 middle and 2 right in selection and in the SKU
     * list.
     */
    CardView leftOption, rightOption, middleOption;
    /**
     * Inner content of each card, which is scaled rather than resized so that text grows with the
     * card.
     */
    View leftOptionContent, rightOptionContent, middleOptionContent;
    View popularButton, popularLayout;

    TextView saveText;
    Button continueButton;

    TextView leftOptionPrice, middleOptionPrice, rightOptionPrice;
    TextView leftOptionTotal, middleOptionTotal, rightOptionTotal;
    TextView leftOptionDuration, middleOptionDuration, rightOptionDuration;
    TextView leftOptionDurationUnit, middleOptionDurationUnit, rightOptionDurationUnit;
    View bottomText;

    final int SLIDE_DIR_RIGHT = 0;
    final int SLIDE_DIR_LEFT = 1;
    /**
     * Used as both the total time and the tick interval, so each run waits two seconds and ends in
     * a single onFinish.
     */
    final long SLIDE_TIMER_DURATION = 2000L;

    /**
     * Chosen plan index, 0 to 2; it picks which card is enlarged and colored and which SKU the
     * continue button buys.
     */
    int selection;
    /**
     * Pages in display order as built by arrangePages; the adapter, the bullets and every color
     * lookup index into this list by pager position.
     */
    ArrayList<FeatureDataModel> features;

    // Auto-scrolls the pager back and forth, reversing direction at either end
    CountDownTimer slideCountdownTimer = new CountDownTimer(SLIDE_TIMER_DURATION, SLIDE_TIMER_DURATION) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Needs the adapter set by setup; the timer is only started from show, which is
            // expected to follow setup.
            int curItem = iapViewPager.getCurrentItem();
            // With three pages the path runs 0, 1, 2, 1, 0, 1 and so on: at an end the direction
            // flips and the pager steps back the other way in the same tick.
            if (slideDir == SLIDE_DIR_RIGHT) {
                if (curItem < iapViewPager.getAdapter().getCount() - 1) {
                    iapViewPager.setCurrentItem(curItem + 1, true);
                } else {
                    slideDir = SLIDE_DIR_LEFT;
                    iapViewPager.setCurrentItem(curItem - 1, true);
                }
            } else {
                if (curItem > 0) {
                    iapViewPager.setCurrentItem(curItem - 1, true);
                } else {
                    slideDir = SLIDE_DIR_RIGHT;
                    iapViewPager.setCurrentItem(curItem + 1, true);
                }
            }
            // Restarting from onFinish makes the timer loop every two seconds until dismiss or
            // show cancels it.
            start();
        }
    };
    /**
     * Starts at SLIDE_DIR_RIGHT, so the first slide moves forward.
     */
    int slideDir = SLIDE_DIR_RIGHT;

    public IapView(Context context) {
        super(context);
    }

    // Orders the features so the given page comes first, followed by the rest in rotation
    private void arrangePages(int firstPageIndex) {
        // Rotates the full feature list. For five features and firstPageIndex 2 the result is 2,
        // 3, 4, 0, 1.
        ArrayList<FeatureDataModel> allUnlockableFeatures = UnlockableFeatureManager.getInstance()
            .getUnlockableFeatures();

        features = new ArrayList<>();
        // An index past the end (features not fetched yet) keeps the original order.
        if (firstPageIndex < allUnlockableFeatures.size()) {
            features.add(allUnlockableFeatures.get(firstPageIndex));
        }
        for (int i = firstPageIndex + 1; i < allUnlockableFeatures.size(); i++) {
            features.add(allUnlockableFeatures.get(i));
        }

        // The second bound stops the wrap-around from reading past the end when the index is
        // larger than the list.
        for (int i = 0; i < firstPageIndex && i < allUnlockableFeatures.size(); i++) {
            features.add(allUnlockableFeatures.get(i));
        }
    }

    /**
     * Animates a card to the selected size from its current measured size, so an interrupted
     * shrink continues smoothly from where it stopped.
     */
    private void enlargeOption(final View optionView, View optionContent, TextView price, TextView unit) {
        ValueAnimator heightAnimation = ValueAnimator.ofInt(optionView.getHeight(),
                (int) getResources().getDimension(R.dimen.iap_option_selected_height));
        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the size into the layout params and reassigns them, which
                // triggers a new layout pass.
                int val = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = optionView.getLayoutParams();
                layoutParams.height = val;
                optionView.setLayoutParams(layoutParams);
            }
        });
        ValueAnimator widthAnimation = ValueAnimator.ofInt(optionView.getWidth(),
                (int) getResources().getDimension(R.dimen.iap_option_selected_width));
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = optionView.getLayoutParams();
                layoutParams.width = val;
                optionView.setLayoutParams(layoutParams);
            }
        });
        // Content scale is the ratio of selected to regular height; if those dimensions were 120
        // and 100 the content would grow to 1.2 times.
        float scaleFactor = getResources().getDimension(R.dimen.iap_option_selected_height) /
                getResources().getDimension(R.dimen.iap_option_height);
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(optionContent, "scaleX",
                optionContent.getScaleX(), scaleFactor);
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(optionContent, "scaleY",
                optionContent.getScaleY(), scaleFactor);

        // Only the middle card carries the badge and the bottom text, so only it grows the badge
        // to 1.24 and fades the text in 100 ms after the resize starts.
        if (optionView.getId() == R.id.middle_option) {
            ObjectAnimator scaleUpPopularLayoutX = ObjectAnimator.ofFloat(popularLayout, "scaleX",
                popularLayout.getScaleX(), 1.24f);
            ObjectAnimator scaleUpPopularLayoutY = ObjectAnimator.ofFloat(popularLayout, "scaleY",
                popularLayout.getScaleY(), 1.24f);
            ObjectAnimator showBottomText = ObjectAnimator.ofFloat(bottomText, "alpha",
                bottomText.getAlpha(), 1f);
            scaleUpPopularLayoutX.start();
            scaleUpPopularLayoutY.start();
            showBottomText.setStartDelay(100);
            showBottomText.start();
        }

        // Width, height and content scale run together so the card and its text grow in step.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(widthAnimation, heightAnimation, scaleUpX, scaleUpY);
        set.start();
        // The selected card shows its price and unit in bold; shrinkOption switches them back to
        // medium.
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.mplus_bold);
        price.setTypeface(typeface);
        unit.setTypeface(typeface);
    }

    private void refreshStoreData() {
        // Asks for fresh feature and product details and refills the price texts once they arrive.
        UnlockableFeatureManager.getInstance().fetchUnlockableFeatures(getContext(),
                new BillingManager.IapDetailsListener() {
            @Override
            public void onIapDetailsFetched() {
                setupStoreData();
            }
        });
    }

    /**
     * Applies the final sizes, scales and badge state for the current selection at once, with no
     * animation, matching the end states that enlargeOption and shrinkOption animate to.
     */
    private void setupIapOptionViews() {
        int wideWidth = (int) getResources().getDimension(R.dimen.iap_option_selected_width);
        int selectedHeight = (int) getResources().getDimension(R.dimen.iap_option_selected_height);
        int regularWidth = (int) getResources().getDimension(R.dimen.iap_option_width);
        int regularHeight = (int) getResources().getDimension(R.dimen.iap_option_height);

        int leftWidth = selection == 0 ? wideWidth : regularWidth;
        int leftHeight = selection == 0 ? selectedHeight : regularHeight;
        leftOption.getLayoutParams().width = leftWidth;
        leftOption.getLayoutParams().height = leftHeight;
        leftOptionContent.setScaleX(selection == 0 ? getResources().getDimension(R.dimen.iap_option_selected_height) /
                getResources().getDimension(R.dimen.iap_option_height) : 1f);
        leftOptionContent.setScaleY(selection == 0 ? getResources().getDimension(R.dimen.iap_option_selected_height) /
                getResources().getDimension(R.dimen.iap_option_height) : 1f);

        int middleWidth = selection == 1 ? wideWidth : regularWidth;
        int middleHeight = selection == 1 ? selectedHeight : regularHeight;
        middleOption.getLayoutParams().width = middleWidth;
        middleOption.getLayoutParams().height = middleHeight;
        middleOptionContent.setScaleX(selection == 1 ? getResources().getDimension(R.dimen.iap_option_selected_height) /
                getResources().getDimension(R.dimen.iap_option_height) : 1f);
        middleOptionContent.setScaleY(selection == 1 ? getResources().getDimension(R.dimen.iap_option_selected_height) /
                getResources().getDimension(R.dimen.iap_option_height) : 1f);
        bottomText.setAlpha(selection == 1 ? 1f : 0f);
        popularLayout.setScaleX(selection == 1 ? 1.24f : 1f);
        popularLayout.setScaleY(selection == 1 ? 1.24f : 1f);

        int rightWidth = selection == 2 ? wideWidth : regularWidth;
        // Same choice as the other two cards, written as a single cast around the chosen
        // dimension.
        int rightHeight = (int) (selection == 2 ? getResources().getDimension(R.dimen.iap_option_selected_height) :
                getResources().getDimension(R.dimen.iap_option_height));
        rightOption.getLayoutParams().width = rightWidth;
        rightOption.getLayoutParams().height = rightHeight;
        rightOptionContent.setScaleX(selection == 2 ? getResources().getDimension(R.dimen.iap_option_selected_height) /
                getResources().getDimension(R.dimen.iap_option_height) : 1f);
        rightOptionContent.setScaleY(selection == 2 ? getResources().getDimension(R.dimen.iap_option_selected_height) /
                getResources().getDimension(R.dimen.iap_option_height) : 1f);

        // Colors are applied last so that they follow the selection the sizes were just set for.
        setupTextColor();
    }

    private void setupStoreData() {
        // Returns early on a null list, leaving the texts as they were and installing no continue
        // listener on this call.
        final List<String> skus = getSkuList("iap_store_products_v1");

        if (skus == null) {
            return;
        }

        float bestPricePerDay = 0;
        for (String sku : skus) {
            IapStoreData data = BillingManager.getInstance()
                .getProducts().get(sku);
            if (data != null && data.getPriceValue() / data.getSubscriptionDays() > bestPricePerDay) {
                bestPricePerDay = data.getPriceValue() / data.getSubscriptionDays();
            }
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size check keeps a selection that has no matching SKU from indexing past the
                // list; the current page is passed along with the SKU.
                if (onPurchaseListener != null && selection < skus.size()) {
                    onPurchaseListener.onPurchaseStart(skus.get(selection), iapViewPager.getCurrentItem());
                }
            }
        });

        IapStoreData item;

        // Each card reads its SKU by position, and a missing SKU or product leaves that card's
        // texts untouched.
        item = skus.size() > 0 && BillingManager.getInstance().getProducts().containsKey(skus.get(0)) ?
            BillingManager.getInstance().getProducts().get(skus.get(0)) : null;
        if (item != null) {
            // Integer division by 30, so 90 days shows 3, 365 shows 12, and anything under 30 days
            // shows 0.
            int months = item.getSubscriptionDays() / 30;
            leftOptionDuration.setText(String.valueOf(months));
            leftOptionDurationUnit.setText(getResources().getQuantityText(R.plurals.months, months));

            // When the remote flag is month, formatPrice receives the month count for the
            // per-month figure; otherwise a weekly price is computed.
            if ("month".equals(FirebaseRemoteConfig.getInstance().getString("iap_breakdown"))) {
                leftOptionPrice.setText(String.format(getContext().getString(R.string.x_per_mo),
                    IapData.getCurrencySymbol(item.currency),
                    formatPrice(item.getPriceValue(), months)));
            } else {
                double priceMicros = item.priceAmountMicros;
                // Weekly price is micros times 7 over days times one million; 29,990,000 micros
                // over 90 days gives 2.3326, printed as 2.33.
                double totalDayMicros = item.getSubscriptionDays() * 1000000;
                leftOptionPrice.setText(String.format(getContext().getString(R.string.x_per_week),
                    IapData.getCurrencySymbol(item.currency),
                    new DecimalFormat("#.##").format(priceMicros * 7.0 / totalDayMicros)));
            }
            // The total line calls formatPrice with 1, so it shows the full price with the
            // currency symbol in front.
            leftOptionTotal.setText(String.format(getContext().getString(R.string.iap_payment_x),
                IapData.getCurrencySymbol(item.currency) + formatPrice(item.getPriceValue(), 1)));
        }

        item = skus.size() > 1 && BillingManager.getInstance().getProducts().containsKey(skus.get(1)) ?
            BillingManager.getInstance().getProducts().get(skus.get(1)) : null;
        if (item != null) {
            int months = item.getSubscriptionDays() / 30;
            middleOptionDuration.setText(String.valueOf(months));
            middleOptionDurationUnit.setText(getResources().getQuantityText(R.plurals.months, months));

            if ("month".equals(FirebaseRemoteConfig.getInstance().getString("iap_breakdown"))) {
                middleOptionPrice.setText(String.format(getContext().getString(R.string.x_per_mo),
                    IapData.getCurrencySymbol(item.currency),
                    formatPrice(item.getPriceValue(), months)));
            } else {
                double priceMicros = item.priceAmountMicros;
                double totalDayMicros = item.getSubscriptionDays() * 1000000;
                middleOptionPrice.setText(String.format(getContext().getString(R.string.x_per_week),
                    IapData.getCurrencySymbol(item.currency),
                    new DecimalFormat("#.##").format(priceMicros * 7.0 / totalDayMicros)));
            }
            middleOptionTotal.setText(String.format(getContext().getString(R.string.iap_payment_x),
                IapData.getCurrencySymbol(item.currency) + formatPrice(item.getPriceValue(), 1)));
        }

        item = skus.size() > 2 && BillingManager.getInstance().getProducts().containsKey(skus.get(2)) ?
            BillingManager.getInstance().getProducts().get(skus.get(2)) : null;
        if (item != null) {
            int months = item.getSubscriptionDays() / 30;
            rightOptionDuration.setText(String.valueOf(months));
            rightOptionDurationUnit.setText(getResources().getQuantityText(R.plurals.months, months));

            if ("month".equals(FirebaseRemoteConfig.getInstance().getString("iap_breakdown"))) {
                rightOptionPrice.setText(String.format(getContext().getString(R.string.x_per_mo),
                    IapData.getCurrencySymbol(item.currency),
                    formatPrice(item.getPriceValue(), months)));
            } else {
                double priceMicros = item.priceAmountMicros;
                double totalDayMicros = item.getSubscriptionDays() * 1000000;
                rightOptionPrice.setText(String.format(getContext().getString(R.string.x_per_week),
                    IapData.getCurrencySymbol(item.currency),
                    new DecimalFormat("#.##").format(priceMicros * 7.0 / totalDayMicros)));
            }
            rightOptionTotal.setText(String.format(getContext().getString(R.string.iap_payment_x),
                IapData.getCurrencySymbol(item.currency) + formatPrice(item.getPriceValue(), 1)));
        }
    }

    private void setupTextColor() {
        // The selected option takes the color of the feature on the current page. The others are
        // grey. With no features yet the options keep their colors.
        if (features.isEmpty()) {
            return;
        }
        // getColorId is a color resource id, resolved against the current theme by ContextCompat.
        int color = ContextCompat.getColor(getContext(), features.get(iapViewPager.getCurrentItem()).getColorId());
        int grey = ContextCompat.getColor(getContext(), R.color.steel);

        leftOptionPrice.setTextColor(selection == 0 ? color : grey);
        leftOptionDuration.setTextColor(selection == 0 ? color : grey);
        leftOptionDurationUnit.setTextColor(selection == 0 ? color : grey);
        leftOptionTotal.setTextColor(selection == 0 ? color : grey);

        middleOptionPrice.setTextColor(selection == 1 ? color : grey);
        middleOptionDuration.setTextColor(selection == 1 ? color : grey);
        middleOptionDurationUnit.setTextColor(selection == 1 ? color : grey);
        middleOptionTotal.setTextColor(selection == 1 ? color : grey);
        // The save text sits on the middle card and follows its coloring.
        saveText.setTextColor(selection == 1 ? color : grey);

        rightOptionPrice.setTextColor(selection == 2 ? color : grey);
        rightOptionDuration.setTextColor(selection == 2 ? color : grey);
        rightOptionDurationUnit.setTextColor(selection == 2 ? color : grey);
        rightOptionTotal.setTextColor(selection == 2 ? color : grey);
    }

    /**
     * Mirror of enlargeOption: animates back to the regular size, unscales the content, and for
     * the middle card shrinks the badge and hides the bottom text with no delay.
     */
    private void shrinkOption(final View optionView, View optionContent, final TextView price, final TextView unit) {
        ValueAnimator heightAnimation = ValueAnimator.ofInt(optionView.getHeight(),
                (int) getResources().getDimension(R.dimen.iap_option_height));
        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = optionView.getLayoutParams();
                layoutParams.height = val;
                optionView.setLayoutParams(layoutParams);
            }
        });
        ValueAnimator widthAnimation = ValueAnimator.ofInt(optionView.getWidth(),
                (int) getResources().getDimension(R.dimen.iap_option_width));
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = optionView.getLayoutParams();
                layoutParams.width = val;
                optionView.setLayoutParams(layoutParams);
            }
        });
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(optionContent, "scaleX",
                optionContent.getScaleX(), 1f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(optionContent, "scaleY",
                optionContent.getScaleY(), 1f);

        if (optionView.getId() == R.id.middle_option) {
            ObjectAnimator scaleDownPopularLayoutX = ObjectAnimator.ofFloat(popularLayout, "scaleX",
                popularLayout.getScaleX(), 1f);
            ObjectAnimator scaleDownPopularLayoutY = ObjectAnimator.ofFloat(popularLayout, "scaleY",
                popularLayout.getScaleY(), 1f);
            ObjectAnimator hideBottomText = ObjectAnimator.ofFloat(bottomText, "alpha",
                bottomText.getAlpha(), 0f);
            scaleDownPopularLayoutX.start();
            scaleDownPopularLayoutY.start();
            hideBottomText.start();
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(widthAnimation, heightAnimation, scaleDownX, scaleDownY);
        set.start();
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.mplus_medium);
        price.setTypeface(typeface);
        unit.setTypeface(typeface);
    }

    /**
     * Rebuilds every dot on each call rather than updating them in place, with one square dot per
     * page and a right margin equal to its size; the current page gets the white oval.
     */
    private void updateIapBullets() {
        int numberOfPages = features.size();
        iapBullets.removeAllViews();
        for (int i = 0; i < numberOfPages; i++) {
            View view = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources().getDimension(
                    R.dimen.bullet_size), (int) getResources().getDimension(R.dimen.bullet_size));
            params.rightMargin = (int) getResources().getDimension(R.dimen.bullet_size);
            view.setLayoutParams(params);
            view.setBackgroundResource(iapViewPager.getCurrentItem() == i ? R.drawable.white_oval :
                R.drawable.translucent_oval);
            view.requestLayout();
            iapBullets.addView(view);
        }
        iapBullets.requestLayout();
    }

    @Override
    public void dismiss() {
        // Stopping the timer first keeps onFinish from moving a pager that is no longer shown.
        if (slideCountdownTimer != null) {
            slideCountdownTimer.cancel();
        }
        // Hidden but still attached to its parent.
        setVisibility(GONE);
        // With this remote flag on, the activity given to show must be a MainMenuActivity, because
        // it is cast before showFreeTrial is called.
        if (FirebaseRemoteConfig.getInstance().getBoolean("show_trial_on_iap_close")) {
            ((MainMenuActivity) activity).showFreeTrial(true);
        }
    }

    /**
     * Blends two colors channel by channel, and the result is always opaque. Red 200 to 100 at
     * ratio 0.25 gives 200 plus minus 25, so 175. The compound assignment truncates toward zero,
     * so 200 plus minus 1.5 becomes 198.
     */
    public int getIntermediateColor(int c1, int c2, float ratio) {
        int blue, green, red;

        red = Color.red(c1);
        green = Color.green(c1);
        blue = Color.blue(c1);

        red += ((Color.red(c2) - red) * ratio);
        green += ((Color.green(c2) - green) * ratio);
        blue += ((Color.blue(c2) - blue) * ratio);

        return Color.rgb(red, green, blue);
    }

    @Override
    public void init() {
        // With a null root the inflated view is not attached, and addView at the end puts it in
        // this view with default layout params.
        iapLayout = FrameLayout.inflate(getContext(), R.layout.iap_view_layout, null);
        iapViewPager = iapLayout.findViewById(R.id.iap_view_pager);
        iapClose = iapLayout.findViewById(R.id.iap_close);
        iapBullets = iapLayout.findViewById(R.id.iap_bullets_layout);
        descriptionView = iapLayout.findViewById(R.id.iap_description_text);
        saveText = iapLayout.findViewById(R.id.people_got_this);
        leftOption = iapLayout.findViewById(R.id.left_option);
        rightOption = iapLayout.findViewById(R.id.right_option);
        middleOption = iapLayout.findViewById(R.id.middle_option);
        leftOptionContent = iapLayout.findViewById(R.id.left_option_content);
        rightOptionContent = iapLayout.findViewById(R.id.right_option_content);
        middleOptionContent = iapLayout.findViewById(R.id.middle_option_content);
        popularButton = iapLayout.findViewById(R.id.most_popular);
        popularLayout = iapLayout.findViewById(R.id.most_popular_layout);
        bottomText = iapLayout.findViewById(R.id.bottom_option_text);
        leftOptionTotal = iapLayout.findViewById(R.id.left_option_total_payment);
        middleOptionTotal = iapLayout.findViewById(R.id.middle_option_total_payment);
        rightOptionTotal = iapLayout.findViewById(R.id.right_option_total_payment);
        leftOptionPrice = iapLayout.findViewById(R.id.left_option_price);
        middleOptionPrice = iapLayout.findViewById(R.id.middle_option_price);
        rightOptionPrice = iapLayout.findViewById(R.id.right_option_price);
        leftOptionDuration = iapLayout.findViewById(R.id.left_option_length);
        middleOptionDuration = iapLayout.findViewById(R.id.middle_option_length);
        rightOptionDuration = iapLayout.findViewById(R.id.right_option_length);
        leftOptionDurationUnit = iapLayout.findViewById(R.id.left_option_time_unit);
        middleOptionDurationUnit = iapLayout.findViewById(R.id.middle_option_time_unit);
        rightOptionDurationUnit = iapLayout.findViewById(R.id.right_option_time_unit);
        continueButton = iapLayout.findViewById(R.id.purchase_button);
        disclaimerBody = iapLayout.findViewById(R.id.disclaimer_body);
        guideline = iapLayout.findViewById(R.id.guideline);
        addView(iapLayout);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reports every touch that reaches this view itself as unhandled; child views such as the
        // cards and buttons still receive their own touches first.
        return false;
    }

    /**
     * Keeps the red, green and blue channels of color and replaces its alpha with alphaValue, 0 to
     * 255.
     */
    public int setAlphaChannel(int color, int alphaValue) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return Color.argb(alphaValue, red, green, blue);
    }

    public void setSelection(int selection) {
        // Choosing the card that is already chosen does nothing, so it is not animated again.
        if (selection == this.selection) {
            return;
        }

        // The new card grows before the old one shrinks, and both animations run at the same time.
        // A value outside 0 to 2 enlarges nothing but is still stored.
        switch (selection) {
            case 0:
                enlargeOption(leftOption, leftOptionContent, leftOptionPrice, leftOptionDurationUnit);
                break;
            case 1:
                enlargeOption(middleOption, middleOptionContent, middleOptionPrice, middleOptionDurationUnit);
                break;
            case 2:
                enlargeOption(rightOption, rightOptionContent, rightOptionPrice, rightOptionDurationUnit);
                break;
        }

        switch (this.selection) {
            case 0:
                shrinkOption(leftOption, leftOptionContent, leftOptionPrice, leftOptionDurationUnit);
                break;
            case 1:
                shrinkOption(middleOption, middleOptionContent, middleOptionPrice, middleOptionDurationUnit);
                break;
            case 2:
                shrinkOption(rightOption, rightOptionContent, rightOptionPrice, rightOptionDurationUnit);
                break;
        }
        // Assigned only after the old card has been found through this.selection, and before
        // setupTextColor, which reads the new value.
        this.selection = selection;
        setupTextColor();
    }

    @Override
    public void setup(FragmentManager fragmentManager, int initialPage) {
        // Must come first, because the bullets, the adapter and the color lookups below all read
        // features.
        arrangePages(initialPage);

        final FrameLayout.LayoutParams clParams = (FrameLayout.LayoutParams) iapClose.getLayoutParams();
        // Remote config picks the top corner for the close button; any value other than left puts
        // it on the right.
        if (FirebaseRemoteConfig.getInstance().getString("store_close_side").equals("left")) {
            clParams.gravity = Gravity.TOP | Gravity.LEFT;
        } else {
            clParams.gravity = Gravity.TOP | Gravity.RIGHT;
        }

        if (FirebaseRemoteConfig.getInstance().getString("ui_version").equals("v2")) {
            continueButton.setBackgroundResource(R.drawable.main_button_selector_alt);
        } else {
            continueButton.setBackgroundResource(R.drawable.main_button_selector);
        }

        leftOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(0);
            }
        });
        middleOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(1);
            }
        });
        rightOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(2);
            }
        });

        updateIapBullets();

        iapLayout.post(new Runnable() {
            @Override
            public void run() {
                setSelection(1);
            }
        });

        iapClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent(getContext(), "IAP::Store::Close", null);
                dismiss();
            }
        });
        iapViewPager.setScrollDurationFactor(3);
        // Keeps up to five pages on each side of the current one alive, so the auto-slide does not
        // rebuild pages as it moves.
        IAPViewPagerFragmentAdapter adapter = new IAPViewPagerFragmentAdapter(getContext(), features);
        iapViewPager.setOffscreenPageLimit(5);
        iapViewPager.setAdapter(adapter);
        iapViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("PAGER_DEBUG", "POSITION= " + position + " POSITION OFFSET= " + positionOffset +
                    " positionOffsetPixels= " + positionOffsetPixels);
                // During a drag from page position toward position plus one, positionOffset runs
                // from 0 to 1, so halfway gives an even mix of both page colors. The last page has
                // no next page, so it is skipped.
                if (position < features.size() - 1) {
                    int color1 = ContextCompat.getColor(getContext(), features.get(position).getColorId());
                    int color2 = ContextCompat.getColor(getContext(), features.get(position + 1).getColorId());
                    int currentColor = getIntermediateColor(color1, color2, positionOffset);
                    popularButton.setBackgroundColor(currentColor);
                    // Only the chosen card follows the blend; the others stay grey from
                    // setupTextColor.
                    switch (selection) {
                        case 0:
                            leftOptionPrice.setTextColor(currentColor);
                            leftOptionDuration.setTextColor(currentColor);
                            leftOptionDurationUnit.setTextColor(currentColor);
                            leftOptionTotal.setTextColor(currentColor);
                            break;
                        case 1:
                            middleOptionPrice.setTextColor(currentColor);
                            middleOptionDuration.setTextColor(currentColor);
                            middleOptionDurationUnit.setTextColor(currentColor);
                            saveText.setTextColor(currentColor);
                            middleOptionTotal.setTextColor(currentColor);
                            break;
                        case 2:
                            rightOptionPrice.setTextColor(currentColor);
                            rightOptionDuration.setTextColor(currentColor);
                            rightOptionDurationUnit.setTextColor(currentColor);
                            rightOptionTotal.setTextColor(currentColor);
                            break;
                    }
                }
            }
            @Override
            public void onPageSelected(int position) {
                // Only the bullets change here; the card colors are left as the scroll blend set
                // them.
                updateIapBullets();
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Set directly so setupIapOptionViews can size the middle card as chosen without an
        // animation.
        selection = 1;
        updateIapBullets();
        setupIapOptionViews();

        disclaimerBody.setMovementMethod(LinkMovementMethod.getInstance());
        // Linkify builds each link as the scheme prefix followed by the matched text, and
        // LinkMovementMethod makes those spans respond to taps.
        Pattern tosPattern = Pattern.compile("Terms of Service");
        Pattern privacyPattern = Pattern.compile("Privacy Policy");
        Linkify.addLinks(disclaimerBody, tosPattern, "tos:");
        Linkify.addLinks(disclaimerBody, privacyPattern, "privacy:");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Turns off clipping to the card's outline so content drawn outside it stays visible;
            // the call exists only from API 21.
            middleOption.setClipToOutline(false);
        }

        // Fills the prices now from whatever products are already loaded, while the fetch started
        // just before refills them when its details arrive.
        refreshStoreData();
        setupStoreData();
    }

    @Override
    public void show(Activity callingActivity, ViewGroup parentLayout) {
        // Attaching is skipped when either argument is null; the view must not already have a
        // parent, because addView rejects a view that has one.
        if (callingActivity != null && parentLayout != null) {
            setClickable(true);
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            parentLayout.addView(this);

            activity = callingActivity;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
            // Puts the guideline a fixed margin above the bottom of the screen; a 1920 pixel tall
            // display with a 300 pixel margin gives 1620.
            params.guideBegin = size.y - (int) getResources().getDimension(R.dimen.iap_screen_bottom_margin);
            guideline.setLayoutParams(params);
        }

        setVisibility(VISIBLE);
        // Cancelling before start makes a repeated show restart the full two seconds instead of
        // running a second countdown.
        if (slideCountdownTimer != null) {
            slideCountdownTimer.cancel();
        }
        slideCountdownTimer.start();
        EventLogger.logEvent(getContext(), "IAP::Store::Show", null);
    }
}
