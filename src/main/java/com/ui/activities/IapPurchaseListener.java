/*
 * Starts a store purchase: asks the billing manager for the user's current purchases and passes
 * the tapped product, both page numbers and the completion callback on to a PurchaseQueryListener,
 * which either buys or verifies.
 */
package com.ui.activities;

import com.iap.manager.BillingManager;
import com.iap.ui.AbstractIapView;

class IapPurchaseListener implements AbstractIapView.OnPurchaseListener {
    final MainMenuActivity activity;
    /**
     * firstPage is the page the store was opened on; ProductPurchaseUpdateListener logs it, and
     * callback is passed on to verifyPurchase.
     */
    final int firstPage;
    final MainMenuActivity.PurchaseCompletedCallback callback;

    IapPurchaseListener(MainMenuActivity activity, int firstPage, MainMenuActivity.PurchaseCompletedCallback callback) {
        this.activity = activity;
        this.firstPage = firstPage;
        this.callback = callback;
    }

    @Override
    public void onPurchaseStart(final String productId, final int currentPage) {
        BillingManager.getInstance().queryPurchases(new PurchaseQueryListener(this, productId, currentPage));
    }
}
