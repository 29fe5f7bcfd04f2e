/*
 * Decides how a store tap proceeds once the current purchases are known. With none, it logs
 * IAP::Store::Buy and starts a subscription flow for the tapped product; otherwise it verifies the
 * first existing purchase with the caller's callback and starts no new purchase.
 */
package com.ui.activities;

import com.analytics.EventLogger;
import com.android.billingclient.api.Purchase;
import com.iap.manager.BillingManager;

class PurchaseQueryListener implements BillingManager.QueryPurchaseListener {
    final IapPurchaseListener purchaseListener;
    final String productId;
    final int currentPage;

    PurchaseQueryListener(IapPurchaseListener purchaseListener, String productId, int currentPage) {
        this.purchaseListener = purchaseListener;
        this.productId = productId;
        this.currentPage = currentPage;
    }

    @Override
    public void onQueryPurchasesFinished(Purchase.PurchasesResult purchaseResult) {
        if (purchaseResult.getPurchasesList().isEmpty()) {
            EventLogger.logEvent(purchaseListener.activity.getBaseContext(), "IAP::Store::Buy", null);
            purchaseListener.activity.startSubscription(productId, new ProductPurchaseUpdateListener(this));
        }else {
            purchaseListener.activity.verifyPurchase(purchaseResult.getPurchasesList().get(0), purchaseListener.callback);
        }
    }

}
