// A stand-in for Google Play Billing 3.x (not the real library). It answers unpaid: the account owns
// nothing and a launched purchase flow ends with USER_CANCELED. Product details come from
// catalogue.json beside this class. Only a test's own call (setTestPurchase, completeNextFlowWith)
// puts a purchase in.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static Purchase nextFlowPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Test-only: the account owns this subscription from now on (queryPurchases and the purchase
     * history report it). Null clears every owned purchase and any completeNextFlowWith.
     */
    public static synchronized void setTestPurchase(Purchase purchase) {
        if (purchase == null) {
            ownedPurchases.clear();
            nextFlowPurchase = null;
        } else {
            ownedPurchases.add(purchase);
        }
    }

    /**
     * Test-only: the next launched purchase flow ends OK with this purchase, which the account then
     * owns. Without it a flow ends with USER_CANCELED.
     */
    public static synchronized void completeNextFlowWith(Purchase purchase) {
        nextFlowPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(ok());
            }
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        return ok();
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        if (SkuType.SUBS.equals(skuType)) {
            synchronized (BillingClient.class) {
                list.addAll(ownedPurchases);
            }
        }
        return new Purchase.PurchasesResult(ok(), list);
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (Purchase purchase : queryPurchases(skuType).getPurchasesList()) {
                records.add(new PurchaseHistoryRecord(purchase.originalJson, ""));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                historyListener.onPurchaseHistoryResponse(ok(), records);
            }
        });
    }

    /**
     * Answers with the catalogue's entries of the given type whose ids are asked for.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue()) {
            if (params.skus.contains(details.getSku()) && details.json.optString("type").equals(params.type)) {
                found.add(details);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(ok(), found);
            }
        });
    }

    /**
     * No purchase screen exists here: the flow ends at once, after this call returns.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = nextFlowPurchase;
            nextFlowPurchase = null;
            if (purchase != null) {
                ownedPurchases.add(purchase);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                } else {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    listener.onPurchasesUpdated(ok(), purchases);
                }
            }
        });
        return ok();
    }

    private static List<SkuDetails> catalogue() {
        List<SkuDetails> list = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                list.add(new SkuDetails(array.getJSONObject(i).toString()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("billing catalogue.json unreadable", e);
        }
        return list;
    }
}
