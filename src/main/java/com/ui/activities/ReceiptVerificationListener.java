/*
 * Handles the server's reply to a receipt sent by verifyPurchase. A non-empty feature map becomes
 * the user's features; when that makes the user VIP, a visible store closes, the success view
 * shows, subscription settings are reset and saved, IapUpdateEvent is posted and the completion
 * callback runs. An empty reply starts the store purchase for the same sku through
 * SubscriptionPurchaseListener, whose purchases are verified again.
 */
package com.ui.activities;

import android.view.View;

import com.android.billingclient.api.Purchase;
import com.android.volley.VolleyError;
import com.discovery.ProfileSettings;
import com.google.gson.reflect.TypeToken;
import com.iap.IapUpdateEvent;
import com.iap.manager.BillingManager;
import com.localhookupdating.android.R;
import com.managers.SubscriptionState;
import com.network.BaseResponse;
import com.zentera.AppUserManager;
import com.utils.AppUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

class ReceiptVerificationListener extends com.network.TypedAPIRequestListener<BaseResponse<HashMap<String, Boolean>>> {
    final MainMenuActivity activity;
    final MainMenuActivity.PurchaseCompletedCallback callback;
    final Purchase purchase;
    ReceiptVerificationListener(MainMenuActivity activity, TypeToken<BaseResponse<HashMap<String, Boolean>>> typeToken, MainMenuActivity.PurchaseCompletedCallback callback, Purchase purchase) {
        super(typeToken);
        this.activity = activity;
        this.callback = callback;
        this.purchase = purchase;
    }

    @Override
    public void onFailed(VolleyError error) {
        // Only HTTP 409 shows the existing-subscription dialog; every other failure is silent, and
        // callback is not called.
        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_CONFLICT) {
            AppUtils.showDialog(activity, activity.getString(R.string.existing_subscription),
                    activity.getString(R.string.subscription_associated), activity.getString(R.string.ok), null);

        }
    }

    @Override
    public void onSuccess(BaseResponse<HashMap<String, Boolean>> response) {
        if (response.data != null && !response.data.isEmpty()) {
            AppUserManager.getInstance().getUser().setFeatures(response.data);

            // Features that don't make the user VIP are stored, and nothing else happens.
            if (AppUserManager.getInstance().isVIP()) {

                if (activity.iapView != null && activity.iapView.getVisibility() == View.VISIBLE) {
                    activity.iapView.dismiss();
                }
                activity.setIapSuccessVisible(true);
                // Sets the subscription settings for the VIP state, end -1 and discount 100, and
                // saves them before SubscriptionState is refreshed.
                ProfileSettings.getInstance().setSubscriptionEnd(-1L);
                ProfileSettings.getInstance().setDiscountPercent(100);
                ProfileSettings.getInstance().save(activity.getBaseContext(), false);
                SubscriptionState.getInstance().setSubscribed(false);
                SubscriptionState.getInstance().refresh(activity.getBaseContext(), true, false);
                EventBus.getDefault().post(new IapUpdateEvent());
                if (callback != null) {
                    callback.onPurchaseCompleted(purchase.getSku());
                }
                // The swipe game view is refreshed only if the fragment and its view both exist.
                if (activity.swipeGameFragment != null && activity.swipeGameFragment.swipeView != null) {
                    activity.swipeGameFragment.swipeView.refresh(false);
                }

                BillingManager.getInstance().queryPurchases(new BillingManager.QueryPurchaseListener() {
                    @Override
                    public void onQueryPurchasesFinished(Purchase.PurchasesResult purchaseResult) {
                        for (Purchase purchase : purchaseResult.getPurchasesList()) {
                            purchase.isAcknowledged();
                        }
                    }
                });

            }
        }else {
            // Start actual purchase
            activity.startSubscription(purchase.getSku(), new SubscriptionPurchaseListener(this));
        }
    }
}
