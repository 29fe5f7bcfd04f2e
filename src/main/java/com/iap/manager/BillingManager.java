/*
 * Wraps one Play Billing client for subscription products and caches their store data. init must
 * come first: it builds the client with an Activity and connects, and every other request goes
 * through executeServiceRequest, which runs at once while connected or else reconnects and runs
 * only after a successful setup. getIapDetailsAsync turns SkuDetails into IapStoreData, caches
 * both by SKU, merges them into UnlockableFeatureManager and signals its listener and the
 * EventBus. initiatePurchaseFlow launches only from those cached SkuDetails and arms a one-shot
 * flag so that onPurchasesUpdated forwards just the result that follows; queryPurchaseHistory
 * marks the promo trial as used.
 */
package com.iap.manager;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.events.IapDataEvent;
import com.iap.FeatureDataFactory;
import com.iap.datamodel.IapStoreData;
import com.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles all the interactions with Google Play Billing library and maintains a local cache
 * of Google Play Store data.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Set by init and replaced by any non-null listener passed to a purchase launch; setup
     * completion and OK purchase results go to the current one.
     */
    public interface BillingUpdatesListener {

        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, BillingResult result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }


    /**
     * Called once SKU details have been cached, or directly by UnlockableFeatureManager when the
     * feature request fails; not called when the store returns a null list.
     */
    public interface IapDetailsListener {
        void onIapDetailsFetched();


    }


    /**
     * Listener to the updates that happen when query purchases process finishes
     */
    public interface QueryPurchaseListener {
        /**
         * Called by queryPurchases only when the in-app query returned OK, with subscription
         * purchases appended into the same list when that query also succeeded.
         */
        void onQueryPurchasesFinished(Purchase.PurchasesResult result);
    }


    // Billing client, connection, cached data
    private BillingClient billingClient;
    /**
     * Sentinel held until the first setup callback stores a real Billing response code.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private int billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    // Debugging
    private static final String TAG = "BILLING_DEBUG";

    private final List<Purchase> purchases = new ArrayList<>();
    private BillingUpdatesListener billingUpdatesListener;
    private Activity activity;
    /**
     * True after a setup reported OK and false again after a disconnect; executeServiceRequest
     * reads it to decide whether to reconnect first.
     */
    private boolean isServiceConnected;
    /**
     * Armed after each purchase launch and cleared by the next purchase callback, so updates not
     * preceded by a launch from here are ignored.
     */
    private boolean expectPurchaseCallback = false;
    /**
     * Maps product id to converted store data; entries are overwritten on each details response
     * that has a list, and never removed.
     */
    private Map<String, IapStoreData> products = new HashMap<>();
    /**
     * Same keys as products, holding the raw SkuDetails that a purchase launch requires.
     */
    private Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Only ever set to true, when the promo SKU comes back with a free trial period.
     */
    private boolean hasTrial = false;
    /**
     * Read from Remote Config when the singleton is created, so it holds whatever value Remote
     * Config had then, unless setTrialSubProductId replaces it.
     */
    private String trialSubProductId = FirebaseRemoteConfig.getInstance().getString("iap_promo_product") ;
    /**
     * Not derived here; it holds only what setTrialDays stored, and 0 before that.
     */
    private int trialDays = 0;
    /**
     * Turned true by queryPurchaseHistory when the promo SKU appears in the subscription history;
     * nothing resets it.
     */
    private boolean trialUsed = false;

    /**
     * Eager singleton; all callers share the caches, flags and listener above.
     */
    private static final BillingManager ourInstance = new BillingManager();

    private BillingManager() {
    }

    /**
     * While disconnected, the request is deferred into startServiceConnection; if that setup does
     * not return OK, the runnable is never run and its caller's listener is never called.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect
            startServiceConnection(runnable);
        }
    }

    public static BillingManager getInstance() {
        return ourInstance;
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    public boolean areSubscriptionsSupported() {
        // Needs the client built by init; calling this earlier throws a NullPointerException.
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + result.getDebugMessage());
        }
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * The caller's sku list is modified: the promo id is appended to it, so reusing the same list
     * adds that id again.
     */
    public void getIapDetailsAsync(final ArrayList<String> skus, final IapDetailsListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Query the ACTUAL item details

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                if (!AppUtils.isEmpty(trialSubProductId)) {
                    skus.add(trialSubProductId); //add the promo id to sku list we fetch:)
                }
                // Every id is queried as a subscription, so ids of one-time products get no
                // details back.
                params.setSkusList(skus).setType(BillingClient.SkuType.SUBS);
                // query SKU details
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult result,
                                                             List<SkuDetails> skuDetailsList) {
                                // The shared list is replaced by an empty one on every response,
                                // before the null check, and nothing here adds to it.
                                FeatureDataFactory.iapStoreData = new ArrayList<>();
                                // A null list posts the event but skips the listener and leaves
                                // the caches as they were.
                                if (skuDetailsList == null) {
                                    EventBus.getDefault().post(new IapDataEvent());
                                    return;
                                }

                                for (SkuDetails skuDetails : skuDetailsList) {
                                    IapStoreData iapStoreData = new IapStoreData();
                                    iapStoreData.productId = skuDetails.getSku();
                                    iapStoreData.price = skuDetails.getPrice();
                                    // Introductory fields are copied in order; a failure on one
                                    // leaves it and the fields after it at their defaults, while
                                    // the fields below are still filled.
                                    try {
                                        iapStoreData.introductoryPriceAmountMicros = Long.valueOf(skuDetails.getIntroductoryPriceAmountMicros());
                                        iapStoreData.introPrice = skuDetails.getIntroductoryPrice();
                                        iapStoreData.introductoryPriceCycles = Integer.valueOf(skuDetails.getIntroductoryPriceCycles());
                                        iapStoreData.introductoryPricePeriod = skuDetails.getIntroductoryPricePeriod();
                                    } catch (Exception e) {
                                    }

                                    iapStoreData.freeTrialPeriod = skuDetails.getFreeTrialPeriod();
                                    iapStoreData.currency = skuDetails.getPriceCurrencyCode();
                                    iapStoreData.priceAmountMicros = skuDetails.getPriceAmountMicros();
                                    iapStoreData.subscriptionPeriod = skuDetails.getSubscriptionPeriod();
                                    iapStoreData.title = skuDetails.getTitle();
                                    iapStoreData.description = skuDetails.getDescription();

                                    Log.d("BILLING DEBUG", "FREE TRIAL: " + skuDetails.getFreeTrialPeriod());
                                    // For the promo SKU, a non-empty free trial period marks a
                                    // trial as offered; other SKUs never touch hasTrial.
                                    if (trialSubProductId.equals(skuDetails.getSku())) {
                                        if (!AppUtils.isEmpty(skuDetails.getFreeTrialPeriod())) {
                                            hasTrial = true;
                                        }
                                    }
                                    // The same object is shared with UnlockableFeatureManager's
                                    // IapData, keyed by productId.
                                    UnlockableFeatureManager.getInstance().updateIapStoreData(iapStoreData);
                                    products.put(iapStoreData.productId, iapStoreData);
                                    BillingManager.this.skuDetails.put(skuDetails.getSku(), skuDetails);

                                }

                                // The listener and the event each fire once, after every returned
                                // product has been cached.
                                if (listener != null)
                                    listener.onIapDetailsFetched();
                                EventBus.getDefault().post(new IapDataEvent());
                            }
                        });
            }
        });
    }

    public Map<String, IapStoreData> getProducts() {
        return products;
    }

    public int getTrialDays() {
        return trialDays;
    }

    public String getTrialSku() {
        return trialSubProductId;
    }

    /**
     * Stores the Activity used later to launch purchases; calling init again replaces the client,
     * and the old one is not ended here.
     */
    public void init(Activity activity, BillingUpdatesListener billingUpdatesListener) {
        Log.d(TAG, "Creating Billing client.");
        this.activity = activity;
        this.billingUpdatesListener = billingUpdatesListener;

        BillingClient.Builder builder = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this);
        billingClient = builder.build();

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified runnable will be called
        // once setup completes successfully.
        startServiceConnection(new Runnable() {
            // Runs only if setup returns OK, so a failed setup never reaches
            // onBillingClientSetupFinished.
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                BillingManager.this.billingUpdatesListener.onBillingClientSetupFinished();
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
    }

    /**
     * Start a launching purchase flow
     *
     * @param skuId SKU of the product
     */
    public void initiatePurchaseFlow(final String skuId, final String billingType, BillingUpdatesListener billingUpdatesListener) {
        // Same as the four-argument form with no old SKUs; a null listener keeps the one already
        // set.
        initiatePurchaseFlow(skuId, null, billingType, billingUpdatesListener);
    }


    /**
     * Depends only on the promo trial never having been bought, not on whether any product has an
     * introductory price.
     */
    public boolean isIntroductoryPriceAvailable() {
        return !trialUsed;
    }

    /**
     * True while the promo product has a free trial period and the trial has not been used.
     */
    public boolean isTrialAvailable() {
        // Until queryPurchaseHistory's response arrives, trialUsed is still false, so this
        // reflects hasTrial alone.
        return hasTrial && !trialUsed;
    }

    /**
     * Handle the result of a launched purchase flow and report it to the listener
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult result, List<Purchase> purchases) {

        // The flag is cleared before the code is checked, so a cancel or an error also ends the
        // wait for this launch.
        if (expectPurchaseCallback) {
            expectPurchaseCallback = false;
        } else {
            return;
        }

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Goes to whichever listener the latest launch or init left in place.
            billingUpdatesListener.onPurchasesUpdated(purchases);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getDebugMessage());
        }
    }


    /**
     * Checks the subscription purchase history to find out whether the trial product was bought
     */
    public void queryPurchaseHistory(final QueryPurchaseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();

                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // Without subscription support nothing is queried, and trialUsed keeps its value.
                if (areSubscriptionsSupported()) {
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                            // Only a non-null record list is scanned; any record with the promo
                            // SKU sets trialUsed, which then stays true.
                            if (purchaseHistoryRecordList != null) {
                                for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                                    if (trialSubProductId.equals(purchaseHistoryRecord.getSku())) {
                                        //we bought this sku (trial), so lets set flag
                                        trialUsed = true;
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases(final QueryPurchaseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // In-app purchases are read first; their result object is what the listener
                // finally receives.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult
                            = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Log.i(TAG, "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + subscriptionResult.getPurchasesList().size());

                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Subscription purchases are appended into the in-app result's list, so
                        // the listener sees one combined list under the in-app response code.
                        purchasesResult.getPurchasesList().addAll(
                                subscriptionResult.getPurchasesList());
                    } else {
                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: "
                            + purchasesResult.getResponseCode());
                }
                // Only an OK in-app result reaches the listener; otherwise the call ends with no
                // callback, even if subscriptions were read.
                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onQueryPurchasesFinished(purchasesResult);
                }
            }
        });
    }

    public void setTrialDays(int trialDays) {
        this.trialDays = trialDays;
    }

    /**
     * Replaces the Remote Config value; later details queries, trial checks and history scans use
     * the new id.
     */
    public void setTrialSubProductId(String trialSubProductId) {
        this.trialSubProductId = trialSubProductId;
    }

    /**
     * Start a set-up process for in App Billing client. After the service is connected,
     * proceed with executeOnSuccess
     *
     * @param executeOnSuccess function to run when the Billing Client connection is set up
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(
                    BillingResult billingResult) {

                Log.d(TAG, "Setup finished. Response code: " + billingResult);

                // A successful setup marks the connection live before running the pending request,
                // so any request that runnable makes runs directly instead of reconnecting.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Stored for every result, OK or not, after any pending request has run.
                billingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next request through executeServiceRequest reconnects.
                isServiceConnected = false;
            }
        });
    }

    /**
     * Start a launching purchase flow
     *
     * @param skuId   SKU of the product
     * @param oldSkus SKU(s) of the old product(s), only reported in the log
     */
    public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus,
                                     final String billingType, final BillingUpdatesListener billingUpdatesListener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? "
                        + (oldSkus != null));
                // An id not yet cached by getIapDetailsAsync ends the launch silently, with no
                // callback and the flag left unarmed.
                if (!skuDetails.containsKey(skuId)) {
                    return;
                }

                if (billingUpdatesListener != null)
                    BillingManager.this.billingUpdatesListener = billingUpdatesListener;
                BillingFlowParams.Builder purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails.get(skuId));

                BillingFlowParams flowParams = purchaseParams.build();
                // Launches against the Activity stored by init.
                billingClient.launchBillingFlow(activity, flowParams);
                // Only the purchase callback following this launch is handled
                expectPurchaseCallback = true;
            }
        });
    }
}
