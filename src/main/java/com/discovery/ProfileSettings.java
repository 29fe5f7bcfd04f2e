/*
 * One shared instance holds the subscription end and the discount percent set through its setters.
 * save writes both to Preferences and, when upload is true, also sends them to the backend. Call
 * the setters before save, because save reads the fields as they stand.
 */
package com.discovery;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.preferences.Preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's subscription offer settings: when the subscription ends (-1: none running out) and
 * the discount offered, in percent. Saved in Preferences, and with upload also to the backend
 * (PUT api/v2/me/settings).
 */
public class ProfileSettings {

    private static final ProfileSettings ourInstance = new ProfileSettings();
    /**
     * Starts at -1 and is stored as "-1" if save runs before it is set.
     */
    private long subscriptionEnd = -1L;
    private int discountPercent = 0;

    private ProfileSettings() {
    }

    public static ProfileSettings getInstance() {
        return ourInstance;
    }

    public void setSubscriptionEnd(long subscriptionEnd) {
        this.subscriptionEnd = subscriptionEnd;
    }

    public void setDiscountPercent(int discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void save(Context context, boolean upload) {
        // The end time is stored as a string, while the discount is stored as an int.
        Preferences.putString(context, ".subscriptionEnd", String.valueOf(subscriptionEnd));
        Preferences.putInt(context, ".discountPercent", discountPercent);
        // With upload false the values stay on the device only.
        if (!upload) return;
        Map<String, Object> settings = new HashMap<>();
        settings.put("subscription_end", subscriptionEnd);
        settings.put("discount_percent", discountPercent);
        Map<String, Object> params = new HashMap<>();
        params.put("settings", settings);
        // Both callbacks are empty: the upload's outcome is ignored and a failed upload is not
        // retried.
        new APIRequest(Request.Method.PUT, "api/v2/me/settings", params, true).run(context, new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailed(VolleyError error) {
            }
        });
    }
}
