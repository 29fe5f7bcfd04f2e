/*
 * Shows a full-screen store overlay with an auto-sliding pager of feature pages, up to four
 * purchase options and a continue button. init must run first, since it inflates the layout and
 * finds every view that setup and show use. setup then orders the pages from the chosen feature
 * index, wires the listeners and fills the option slots; show attaches the view and starts the
 * slide timer, and dismiss stops it. Prices come from BillingManager's product map, keyed by a SKU
 * list. They are filled immediately and again when a feature fetch reports back. The selected
 * option index is shared by the option click listeners, the highlight styling and the purchase
 * button.
 */
package com.iap.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.analytics.EventLogger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.iap.datamodel.FeatureDataModel;
import com.iap.datamodel.IapData;
import com.iap.datamodel.IapStoreData;
import com.iap.manager.BillingManager;
import com.iap.manager.UnlockableFeatureManager;
import com.localhookupdating.android.R;
import com.ui.activities.MainMenuActivity;
import com.utils.CustomTypefaceSpan;
import com.obrora.ViewPagerAdjustableScrollDuration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class IapViewV2 extends AbstractIapView {

    Activity activity;
    Guideline guideline;
    View iapLayout;
    ViewPagerAdjustableScrollDuration iapViewPager;
    View iapClose;
    View noThanks;
    ViewGroup iapBullets;
    TextView descriptionView;
    View option1;
    View option2;
    View option3;
    View option4;
    View shadow1;
    View shadow2;
    View shadow3;
    View shadow4;

    TextView saveText1;
    TextView saveText2;
    TextView saveText3;
    TextView saveText4;
    TextView periodText1;
    TextView periodText2;
    TextView periodText3;
    TextView periodText4;
    TextView priceText1;
    TextView priceText2;
    TextView priceText3;
    TextView priceText4;
    Button continueButton;
    TextView disclaimerBody;
    
    /**
     * Index 0 to 3 of the highlighted option; it also picks the SKU handed to the purchase
     * listener, so it must stay in step with the styling done by setSelection.
     */
    int selection;

    /**
     * Feature pages in display order, rebuilt by arrangePages; the pager adapter and the bullet
     * count both read it, so updateIapBullets must not run before arrangePages has set it.
     */
    ArrayList<FeatureDataModel> features;

    final int SLIDE_DIR_RIGHT = 0;
    final int SLIDE_DIR_LEFT = 1;
    final long SLIDE_TIMER_DURATION = 2000;
    /**
     * Current auto-slide direction, one of the two constants above; it starts at 0, which is
     * SLIDE_DIR_RIGHT.
     */
    int slideDir;
    /**
     * Duration and tick interval are both 2000 ms, and onFinish calls start again, so the pager
     * moves one page every two seconds until cancel is called in show or dismiss.
     */
    CountDownTimer slideCountdownTimer = new CountDownTimer(SLIDE_TIMER_DURATION, SLIDE_TIMER_DURATION) {
        @Override
        public void onTick(long millisUntilFinished) { }

        @Override
        public void onFinish() {
            // The pager bounces between the ends instead of wrapping: with three pages it goes 0,
            // 1, 2, then flips left to 1, 0, then flips right to 1 again.
            int currentIndex = iapViewPager.getCurrentItem();
            if(slideDir == SLIDE_DIR_RIGHT) {
                if(currentIndex < iapViewPager.getAdapter().getCount() - 1) { // not at the end
                    iapViewPager.setCurrentItem(currentIndex + 1, true);
                } else {
                    slideDir = SLIDE_DIR_LEFT;
                    iapViewPager.setCurrentItem(currentIndex - 1, true);
                }
            } else {
                if(currentIndex > 0) { // not at the start
                    iapViewPager.setCurrentItem(currentIndex - 1, true);
                } else {
                    slideDir = SLIDE_DIR_RIGHT;
                    iapViewPager.setCurrentItem(currentIndex + 1, true);
                }
            }
            start();
        }
    };

    /**
     * Builds features as a rotation of the unlockable list: the item at featureIndex, then the
     * items after it, then those before it. With five features and index 2 the order is 2, 3, 4,
     * 0, 1. An index at or past the end skips the first two steps, and the last loop then adds
     * every feature in the original order.
     */
    private void arrangePages(int featureIndex) {

        ArrayList<FeatureDataModel> unlockableFeatures = UnlockableFeatureManager.getInstance().getUnlockableFeatures();
        features = new ArrayList<>();

        if(featureIndex < unlockableFeatures.size()) {
            features.add(unlockableFeatures.get(featureIndex));
        }

        for(int i = featureIndex + 1; i < unlockableFeatures.size(); i++) {
            if(i < unlockableFeatures.size()) {
                features.add(unlockableFeatures.get(i));
            }
        }

        for(int i = 0; i < featureIndex; i++) {
            if(i < unlockableFeatures.size()) {
                features.add(unlockableFeatures.get(i));
            }
        }
    }

    public IapViewV2(Context context) {
        super(context);
    }

    @Override
    public void show(Activity activity, ViewGroup parent) {

        // Attaching to the parent and placing the guideline happen only when both arguments are
        // present; visibility, the timer and the log event run either way.
        if(activity != null && parent != null) {
            setClickable(true);
            setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            parent.addView(this);
            this.activity = activity;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
            // Places the guideline the bottom-margin dimension above the display's height; for a
            // 1920 px tall display and a 200 px margin, guideBegin becomes 1720.
            layoutParams.guideBegin = size.y - (int)getResources().getDimension(R.dimen.iap_screen_bottom_margin);
            guideline.setLayoutParams(layoutParams);
        }
        setVisibility(VISIBLE);

        // Cancelling first means a repeated show restarts the two-second count rather than running
        // a second countdown alongside the first.
        if(slideCountdownTimer != null) {
            slideCountdownTimer.cancel();
        }
        slideCountdownTimer.start();

        EventLogger.logEvent(getContext(), "IAP::Store::Show", null);
    }

    @Override
    public void dismiss() {

        // Stops the auto-slide so the pager does not keep moving while the view is gone.
        if(slideCountdownTimer != null) {
            slideCountdownTimer.cancel();
        }

        setVisibility(GONE);
        // Check if free trial is enabled
        if (FirebaseRemoteConfig.getInstance().getBoolean("show_trial_on_iap_close")) {
            ((MainMenuActivity) activity).showFreeTrial(true);
        }
    }

    @Override
    public void init() {

        // Inflated with no parent and then added as a child of this view; each lookup result is
        // held in a field so that setup and show can use it without searching again.
        iapLayout = inflate(getContext(), R.layout.iap_view_v2_layout, null);
        iapViewPager = iapLayout.findViewById(R.id.iap_view_pager);
        iapClose = iapLayout.findViewById(R.id.iap_close);
        noThanks = iapLayout.findViewById(R.id.no_thanks);
        iapBullets = iapLayout.findViewById(R.id.iap_bullets_layout);
        descriptionView = iapLayout.findViewById(R.id.iap_description_text);
        option1 = iapLayout.findViewById(R.id.iap_option1);
        option2 = iapLayout.findViewById(R.id.iap_option2);
        option3 = iapLayout.findViewById(R.id.iap_option3);
        option4 = iapLayout.findViewById(R.id.iap_option4);
        saveText1 = iapLayout.findViewById(R.id.save_text1);
        saveText2 = iapLayout.findViewById(R.id.save_text2);
        saveText3 = iapLayout.findViewById(R.id.save_text3);
        saveText4 = iapLayout.findViewById(R.id.save_text4);
        periodText1 = iapLayout.findViewById(R.id.number_text1);
        periodText2 = iapLayout.findViewById(R.id.number_text2);
        periodText3 = iapLayout.findViewById(R.id.number_text3);
        periodText4 = iapLayout.findViewById(R.id.number_text4);
        priceText1 = iapLayout.findViewById(R.id.price_text1);
        priceText2 = iapLayout.findViewById(R.id.price_text2);
        priceText3 = iapLayout.findViewById(R.id.price_text3);
        priceText4 = iapLayout.findViewById(R.id.price_text4);
        shadow1 = iapLayout.findViewById(R.id.iap_shadow1);
        shadow2 = iapLayout.findViewById(R.id.iap_shadow2);
        shadow3 = iapLayout.findViewById(R.id.iap_shadow3);
        shadow4 = iapLayout.findViewById(R.id.iap_shadow4);
        continueButton = iapLayout.findViewById(R.id.purchase_button);
        disclaimerBody = iapLayout.findViewById(R.id.disclaimer_body);
        guideline = iapLayout.findViewById(R.id.guideline);
        addView(iapLayout);
    }

    @Override
    public void setup(FragmentManager fragmentManager, int featureIndex) {

        // Must come first, since the adapter and updateIapBullets below both read features.
        arrangePages(featureIndex);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iapClose.getLayoutParams();
        // Any value other than "left" puts the close button at the top right.
        if(FirebaseRemoteConfig.getInstance().getString("store_close_side").equals("left")) {
            lp.gravity = Gravity.TOP | Gravity.LEFT;
        } else {
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
        }

        // Each option slot maps to a fixed selection index, 0 through 3, in the same order as the
        // SKU list used for purchase.
        option1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(0);
            }
        });

        option2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(1);
            }
        });

        option3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(2);
            }
        });

        option4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(3);
            }
        });

        updateIapBullets();

        // Posted so it runs after pending UI work; it gives option 0 the selected look, matching
        // selection = 0 set below, which setSelection relies on when it resets the old index.
        iapLayout.post(new Runnable() {
            @Override
            public void run() {
                enlargeOption(0);
            }
        });

        // The close button and the no-thanks view log the same close event before dismissing.
        iapClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent(getContext(), "IAP::Store::Close", null);
                dismiss();
            }
        });

        noThanks.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent(getContext(), "IAP::Store::Close", null);
                dismiss();
            }
        });

        iapViewPager.setScrollDurationFactor(3);
        IAPViewPagerFragmentAdapterV2 pagerAdapter = new IAPViewPagerFragmentAdapterV2(getContext(), features);
        // Keeps up to five pages on each side of the current one alive, so the auto-slide does not
        // rebuild pages as it moves.
        iapViewPager.setOffscreenPageLimit(5);
        iapViewPager.setAdapter(pagerAdapter);
        // Redraws the bullets whenever a page is selected, by swipe or by the timer, so the
        // highlighted bullet follows the current item.
        iapViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIapBullets();
            }
        });

        selection = 0;

        updateIapBullets();

        // Makes the links added below respond to taps. Linkify builds each link's URL as the
        // scheme plus the matched text, for example "tos:Terms of Service".
        disclaimerBody.setMovementMethod(LinkMovementMethod.getInstance());

        Pattern tos = Pattern.compile("Terms of Service");
        Pattern privacy = Pattern.compile("Privacy Policy");
        Linkify.addLinks(disclaimerBody, tos, "tos:");
        Linkify.addLinks(disclaimerBody, privacy, "privacy:");

        // refreshStoreData starts a feature fetch whose callback calls setupStoreData again; the
        // direct call here fills the slots at once from the products BillingManager already holds.
        refreshStoreData();
        setupStoreData();
    }

    private void setupStoreData() {

        // A null list leaves the slots and the continue button untouched.
        final List<String> skus = getSkuList("iap_store_products_v2");
        if(skus == null) {
            return;
        }

        // The highest per-day price among the first three products (or fewer, when the list is
        // shorter) is the baseline. The fourth product never becomes the baseline. If none is
        // found, maxPrice stays 0 and maxIndex stays 0, and every shown option reads "limited time".
        float maxPrice = 0;
        int maxIndex = 0;
        // Example: per-day prices 0.50, 0.30 and 0.20 for the first three products give maxPrice
        // 0.50 and maxIndex 0.
        for(int i = 0; i < 3 && i < skus.size(); i++) {
            IapStoreData item = BillingManager.getInstance().getProducts().get(skus.get(i));
            if(item != null && item.getPriceValue() / item.getSubscriptionDays() > maxPrice) {
                maxPrice = item.getPriceValue() / item.getSubscriptionDays();
                maxIndex = i;
            }
        }

        // The listener reads selection at click time, not when it is created, and passes the
        // pager's current page along with the SKU; a selection past the end of the list does
        // nothing.
        continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onPurchaseListener != null && selection < skus.size()) {
                    onPurchaseListener.onPurchaseStart(skus.get(selection), iapViewPager.getCurrentItem());
                }
            }
        });

        for(int i = 0; i < 4; i++) {

            IapStoreData item = null;

            // A slot whose SKU is absent from the list or the product map is skipped and keeps
            // whatever text it showed before.
            if(skus.size() > i && BillingManager.getInstance().getProducts().containsKey(skus.get(i))) {
                item = BillingManager.getInstance().getProducts().get(skus.get(i));
            }

            if (item == null) {
                continue;
            }

            if(i == maxIndex || maxPrice == 0) {
                getSaveTextView(i).setText(R.string.limited_time);
            } else {
                // Per-day price as a share of the baseline, subtracted from 100 and truncated: a
                // per-day price of 0.30 against 0.50 gives 100 - 60 = 40.
                int save = (int) (100.0f - (item.getPriceValue() / item.getSubscriptionDays() / maxPrice * 100.0f));
                getSaveTextView(i).setText(String.format(getContext().getString(R.string.save_x_percent), save));
            }

            // The price is shown as the currency symbol followed by formatPrice of the raw value.
            getPriceTextView(i).setText(IapData.getCurrencySymbol(item.currency) + formatPrice(item.getPriceValue()));

            Spannable spannableString = new SpannableStringBuilder(item.getSubscriptionPeriodTwoLines(getContext()));
            // 40 with dip set to true means 40 density-independent pixels, not raw pixels.
            CharacterStyle characterStyle = new AbsoluteSizeSpan(40, true);
            try {
                // enlarge the leading period number
                spannableString.setSpan(characterStyle, 0, String.valueOf(item.getSubscriptionPeriod()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            catch (ArrayIndexOutOfBoundsException e){}
            getPeriodTextView(i).setText(spannableString);
        }
    }

    /**
     * Starts a feature fetch and fills the option slots again when its listener reports the
     * details fetched.
     */
    private void refreshStoreData() {
        UnlockableFeatureManager.getInstance().fetchUnlockableFeatures(getContext(), new BillingManager.IapDetailsListener() {
            @Override
            public void onIapDetailsFetched() {
                setupStoreData();
            }
        });

    }

    /**
     * Rebuilds the indicator from scratch: one square bullet per feature, sized and right-spaced
     * by the bullet_size dimension. Only the bullet at the pager's current item gets the selected
     * background.
     */
    private void updateIapBullets() {

        int bulletCount = features.size();

        iapBullets.removeAllViews();
        for(int i = 0; i < bulletCount; i++) {
            View bullet = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int)getResources().getDimension(R.dimen.bullet_size),
                    (int)getResources().getDimension(R.dimen.bullet_size));
            params.rightMargin = (int)getResources().getDimension(R.dimen.bullet_size);
            bullet.setLayoutParams(params);

            int bkgResource = iapViewPager.getCurrentItem() == i ? R.drawable.bullet_selected_back : R.drawable.bullet_unselected_back;

            bullet.setBackgroundResource(bkgResource);
            bullet.requestLayout();
            iapBullets.addView(bullet);
        }
        iapBullets.requestLayout();
    }

    /**
     * Maps slot index 0 to 3 to its save label; any other index falls back to the first slot.
     * getPeriodTextView, getPriceTextView, getOptionView and getShadowView follow the same
     * mapping.
     */
    TextView getSaveTextView(int index) {
        TextView saveText;
        switch(index) {
            case 0:
                saveText = saveText1;
                break;
            case 1:
                saveText = saveText2;
                break;
            case 2:
                saveText = saveText3;
                break;
            case 3:
                saveText = saveText4;
                break;
            default:
                saveText = saveText1;
                break;
        }
        return saveText;
    }

    TextView getPeriodTextView(int index) {
        TextView periodText;
        switch(index) {
            case 0:
                periodText = periodText1;
                break;
            case 1:
                periodText = periodText2;
                break;
            case 2:
                periodText = periodText3;
                break;
            case 3:
                periodText = periodText4;
                break;
            default:
                periodText = periodText1;
                break;
        }
        return periodText;
    }

    TextView getPriceTextView(int index) {
        TextView priceText;
        switch(index) {
            case 0:
                priceText = priceText1;
                break;
            case 1:
                priceText = priceText2;
                break;
            case 2:
                priceText = priceText3;
                break;
            case 3:
                priceText = priceText4;
                break;
            default:
                priceText = priceText1;
                break;
        }
        return priceText;
    }

    View getOptionView(int index) {
        View optionView;
        switch(index) {
            case 0:
                optionView = option1;
                break;
            case 1:
                optionView = option2;
                break;
            case 2:
                optionView = option3;
                break;
            case 3:
                optionView = option4;
                break;
            default:
                optionView = option1;
                break;
        }
        return optionView;
    }

    View getShadowView(int index) {
        View shadowView;
        switch(index) {
            case 0:
                shadowView = shadow1;
                break;
            case 1:
                shadowView = shadow2;
                break;
            case 2:
                shadowView = shadow3;
                break;
            case 3:
                shadowView = shadow4;
                break;
            default:
                shadowView = shadow1;
                break;
        }
        return shadowView;
    }

    /**
     * Gives a slot the selected look: white text, bold fonts, the larger save size, a yellow save
     * background and a visible shadow. Fonts are applied as spans over the text shown now, so text
     * set later through setText carries none of them.
     */
    private void enlargeOption(int index) {

        CustomTypefaceSpan typeface = new CustomTypefaceSpan(ResourcesCompat.getFont(getContext(), R.font.mplus_bold));
        getSaveTextView(index).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        getSaveTextView(index).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.iap_v2_save_text_size_seleced));
        Spannable spannableString = new SpannableStringBuilder(getSaveTextView(index).getText());
        spannableString.setSpan(typeface, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSaveTextView(index).setText(spannableString);
        getSaveTextView(index).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sunflower_yellow_70));
        getShadowView(index).setVisibility(VISIBLE);

        getPeriodTextView(index).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        typeface = new CustomTypefaceSpan(ResourcesCompat.getFont(getContext(), R.font.roboto_bold));
        getPriceTextView(index).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        spannableString = new SpannableStringBuilder(getPriceTextView(index).getText());
        spannableString.setSpan(typeface, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getPriceTextView(index).setText(spannableString);
    }

    /**
     * Reverses enlargeOption for a slot, with medium and regular fonts, grey, golden and blue-grey
     * text, the smaller save size, the periwinkle save background and the shadow hidden.
     */
    private void shrinkOption(int index) {

        CustomTypefaceSpan typeface = new CustomTypefaceSpan(ResourcesCompat.getFont(getContext(), R.font.mplus_medium));
        getSaveTextView(index).setTextColor(ContextCompat.getColor(getContext(), R.color.charcoal_grey));
        getSaveTextView(index).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.iap_v2_save_text_size));
        Spannable spannableString = new SpannableStringBuilder(getSaveTextView(index).getText());
        spannableString.setSpan(typeface, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSaveTextView(index).setText(spannableString);
        getSaveTextView(index).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_periwinkle_70));
        getShadowView(index).setVisibility(GONE);

        getPeriodTextView(index).setTextColor(ContextCompat.getColor(getContext(), R.color.golden_yellow));
        typeface = new CustomTypefaceSpan(ResourcesCompat.getFont(getContext(), R.font.roboto_regular));
        getPriceTextView(index).setTextColor(ContextCompat.getColor(getContext(), R.color.blue_grey));
        spannableString = new SpannableStringBuilder(getPriceTextView(index).getText());
        spannableString.setSpan(typeface, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getPriceTextView(index).setText(spannableString);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Re-selecting the current option returns early; without that, enlarging and then shrinking
     * the same slot would leave it looking unselected. The new slot is styled before the old one
     * is reset, and only then is the field updated.
     */
    public void setSelection(int selection) {

        if(selection == this.selection) {
            return;
        }

        enlargeOption(selection);
        shrinkOption(this.selection);
        this.selection = selection;
    }

    /**
     * Returning false leaves touches that no child handles unconsumed, so they pass back up to the
     * parent; setClickable(true) in show does not change that, since the superclass handling is
     * never called.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
