/*
 * Holds one subscription product's Play Store listing: display price, price in micros, currency,
 * title, description, and ISO 8601 period codes for the billing period, free trial and
 * introductory price. BillingManager fills the fields from SkuDetails. The Gson annotations map
 * two fields to snake_case keys, and Serializable lets the whole object be passed along. The
 * helpers read a code such as P1M by taking the single character after P as the count and
 * everything from index 2 on as the unit. They turn that into day counts or into localized text
 * from string and plural resources.
 */
package com.iap.datamodel;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.localhookupdating.android.R;
import com.utils.AppUtils;

import java.io.Serializable;

public class IapStoreData implements Serializable {

    @SerializedName("price_currency_code")
    public String currency;
    public String description;
    public String freeTrialPeriod;
    public String introductoryPricePeriod;
    public String price;

    @SerializedName("price_amount_micros")
    public long priceAmountMicros;
    public String productId;
    public String subscriptionPeriod;
    public String title;
    public String type;
    public int introductoryPriceCycles;
    public String introPrice;

    /**
     * Stays 0 when the introductory fields could not be read from the store listing.
     */
    public long introductoryPriceAmountMicros = 0;

    public int getIntroductoryPeriod() {
        if (AppUtils.isEmpty(introductoryPricePeriod)) return 0;
        //ISO 8601 format - PX-u  X is a number and u is a character
        // represents X Days, W Weeks, M Months... u is the character
        try {
            // For P3D this parses 3; a null, too short or non-digit value throws, and the catch
            // returns 0.
            return Integer.valueOf(introductoryPricePeriod.substring(1, 2));
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Micros are millionths of the currency unit, so 4990000 means 4.99.
     */
    public long getPriceValue() {
        return priceAmountMicros;
    }

    public int getSubscriptionDays() {
        int numCycles;
        String subscriptionPeriodUnit;

        try {
             // For P3M the unit is M and the count is 3, giving 90 days. P1W gives 7 and P1Y gives
             // 365, any other unit text uses 30 per cycle, and a null or unparsable code returns
             // 1.
             subscriptionPeriodUnit = subscriptionPeriod.substring(2);
             numCycles = Integer.valueOf(subscriptionPeriod.substring(1, 2));
            switch (subscriptionPeriodUnit) {
                case "W":
                    return numCycles * 7;
                case "M":
                    return numCycles * 30;
                case "Y":
                    return numCycles * 365;
                default:
                    return numCycles * 30;
            }
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Unlike the trial and introductory counts, this falls back to 1 instead of 0.
     */
    public int getSubscriptionPeriod() {

        try {
            return Integer.valueOf(subscriptionPeriod.substring(1, 2));
        } catch (Exception e) {
            return 1;
        }
    }

    public String getSubscriptionPeriodTwoLines(Context context) {
        // Throws on a null subscriptionPeriod, since nothing catches here; codes shorter than
        // three characters yield an empty string.
        if (subscriptionPeriod.length() < 3)
            return "";

        String subscriptionPeriodFormat = subscriptionPeriod.substring(2);

        switch (subscriptionPeriodFormat) {
            case "D":
                return String.format(context.getResources().getString(R.string.x_day), getSubscriptionPeriod());
            case "W":
                // The count is passed twice: once to pick the plural form and once as the value
                // placed into that form.
                return String.format(context.getResources().getQuantityString(R.plurals.x_weeks_new_line, getSubscriptionPeriod()), getSubscriptionPeriod());
            case "Y":
                return String.format(context.getResources().getQuantityString(R.plurals.x_years_new_line, getSubscriptionPeriod()), getSubscriptionPeriod());
            case "M":
            default:
                return String.format(context.getResources().getQuantityString(R.plurals.x_months_new_line, getSubscriptionPeriod()), getSubscriptionPeriod());
        }
    }

    public int getTrialPeriod() {
        if (AppUtils.isEmpty(freeTrialPeriod)) return 0;
        //ISO 8601 format - PX-u  X is a number and u is a character
        // represents X Days, W Weeks, M Months... u is the character
        try {
            // Same rule as the introductory count: P1W gives 1, and anything unparsable gives 0.
            return Integer.valueOf(freeTrialPeriod.substring(1, 2));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same unit mapping as the two-line variant, but with the single-line plural resources.
     */
    public String getSubscriptionPeriod(Context context) {
        if (subscriptionPeriod.length() < 3)
            return "";

        String subscriptionPeriodFormat = subscriptionPeriod.substring(2);

        switch (subscriptionPeriodFormat) {
            case "D":
                return String.format(context.getResources().getString(R.string.x_day), getSubscriptionPeriod());
            case "W":
                return String.format(context.getResources().getQuantityString(R.plurals.x_weeks, getSubscriptionPeriod()), getSubscriptionPeriod());
            case "Y":
                return String.format(context.getResources().getQuantityString(R.plurals.x_years, getSubscriptionPeriod()), getSubscriptionPeriod());
            case "M":
            default:
                return String.format(context.getResources().getQuantityString(R.plurals.x_months, getSubscriptionPeriod()), getSubscriptionPeriod());
        }
    }


    public String getIntroductoryPeriod(Context context) {
        if (AppUtils.isEmpty(introductoryPricePeriod)) return "";
        // Only W and D have their own text; every other unit reads as months.
        String updatepricePeriod = introductoryPricePeriod.substring(2);

        switch (updatepricePeriod) {
            case "W":
                return String.format(context.getResources().getQuantityString(R.plurals.x_weeks, getIntroductoryPeriod()), getIntroductoryPeriod());
            case "D":
                return String.format(context.getResources().getString(R.string.x_day), getIntroductoryPeriod());
            case "M":
            default:
                return String.format(context.getResources().getQuantityString(R.plurals.x_months, getIntroductoryPeriod()), getIntroductoryPeriod());

        }
    }

    public String getTrialPeriod(Context context) {
        if (AppUtils.isEmpty(freeTrialPeriod)) return "";
        // Mirrors the introductory text: empty when there is no trial, weeks or days when the unit
        // is W or D, and months otherwise.
        String freePeriod = freeTrialPeriod.substring(2);

        switch (freePeriod) {
            case "W":
                return String.format(context.getResources().getQuantityString(R.plurals.x_weeks, getTrialPeriod()), getTrialPeriod());
            case "D":
                return String.format(context.getResources().getString(R.string.x_day), getTrialPeriod());
            case "M":
            default:
                return String.format(context.getResources().getQuantityString(R.plurals.x_months, getTrialPeriod()), getTrialPeriod());

        }
    }

}
