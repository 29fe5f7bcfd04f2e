/*
 * Receives the result of a store purchase that PurchaseQueryListener started. It logs an
 * IAP::Store::Purchase event with the product, the store's first page and the tapped page, then
 * sends each returned purchase to the activity's verifyPurchase with the caller's completion
 * callback. All its state is read through the query listener that created it.
 */
package com.ui.activities;

import android.util.Log;

import com.analytics.EventLogger;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.iap.manager.BillingManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProductPurchaseUpdateListener implements BillingManager.BillingUpdatesListener {

    final PurchaseQueryListener queryListener;

    ProductPurchaseUpdateListener(PurchaseQueryListener queryListener) {
        this.queryListener = queryListener;
    }

    @Override
    public void onPurchasesUpdated(final List<Purchase> purchases) {
        Map<String, Object> params = new HashMap<>();
        params.put("Product", queryListener.productId);
        params.put("FirstPage", queryListener.purchaseListener.firstPage);
        params.put("CurrentPage", queryListener.currentPage);
        EventLogger.logEvent(queryListener.purchaseListener.activity.getBaseContext(), "IAP::Store::Purchase", params);

        // Each purchase is verified separately, so callback can run once for every purchase whose
        // verification leaves the user VIP.
        for (Purchase purchase : purchases) {
            queryListener.purchaseListener.activity.verifyPurchase(purchase, queryListener.purchaseListener.callback);
        }
        for (Purchase purchase : purchases) {
            Log.d("BILLING DEBUG", purchase.getSku());
        }
    }

    @Override
    public void onBillingClientSetupFinished() {

    }

    @Override
    public void onConsumeFinished(String token, BillingResult result) {

    }
}
