// A stand-in for Google Play Billing 3.x (not the real library): receives the purchase history.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
