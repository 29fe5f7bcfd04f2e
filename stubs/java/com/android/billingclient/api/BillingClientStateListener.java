// A stand-in for Google Play Billing 3.x (not the real library): connection callbacks.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
