// A stand-in for Google Play Billing 3.x (not the real library): the result code of a billing call.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return responseCode + " " + debugMessage;
    }
}
