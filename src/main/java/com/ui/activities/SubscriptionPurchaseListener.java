/*
 * Receives purchases from the store flow that ReceiptVerificationListener starts after an empty
 * verification reply. It logs IAP::Store::Purchase with the original sku, then sends each purchase
 * back to verifyPurchase with the same callback.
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

class SubscriptionPurchaseListener implements BillingManager.BillingUpdatesListener {

    final ReceiptVerificationListener receiptListener;

    SubscriptionPurchaseListener(ReceiptVerificationListener receiptListener) {
        this.receiptListener = receiptListener;
    }
    @Override
    public void onPurchasesUpdated(final List<Purchase> purchases) {
        Map<String, Object> params = new HashMap<>();
        params.put("Product", receiptListener.purchase.getSku());
        EventLogger.logEvent(receiptListener.activity.getBaseContext(), "IAP::Store::Purchase", params);
        // A new ReceiptVerificationListener handles each of these verifications, and an empty
        // reply there starts another such flow.
        for (Purchase purchase : purchases) {
            receiptListener.activity.verifyPurchase(purchase, receiptListener.callback);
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
