/*
 * Keeps the app's unlockable features and a per-product IapData map that merges server data and
 * Play Store data under one product id. fetchUnlockableFeatures loads the feature list from the
 * server, keeps only names found in FeatureDataModel.featureList, records each product's server
 * data, then asks BillingManager for store details on the collected ids. BillingManager feeds each
 * result back through updateIapStoreData. Server and store data may arrive in either order, since
 * each update creates the IapData entry or fills in an existing one.
 */
package com.iap.manager;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.iap.datamodel.FeatureDataModel;
import com.iap.datamodel.FeatureResponseData;
import com.iap.datamodel.IapData;
import com.iap.datamodel.IapServerData;
import com.iap.datamodel.IapStoreData;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class UnlockableFeatureManager {

    private static final UnlockableFeatureManager ourInstance = new UnlockableFeatureManager();
    private ArrayList<FeatureDataModel> unlockableFeatures = new ArrayList<>();
    private HashMap<String, IapData> iapData = new HashMap<>();


    private UnlockableFeatureManager() {
    }


    public static UnlockableFeatureManager getInstance() {
        return ourInstance;
    }

    /**
     * Creates the entry from server data, or attaches the data to an entry that store data already
     * made.
     */
    private void updateIapServerData(IapServerData iapServerData) {
        if (iapData.containsKey(iapServerData.getId())) {
            iapData.get(iapServerData.getId()).setServerData(iapServerData);
        } else {
            iapData.put(iapServerData.getId(), new IapData(iapServerData));
        }
    }

    public void fetchUnlockableFeatures(Context context, BillingManager.IapDetailsListener iapDetailsListener) {
        APIRequest request = new APIRequest(Request.Method.GET, "api/v2/features", new HashMap<String, Object>(), true);
        request.run(context, new TypedAPIRequestListener<BaseResponse<ArrayList<FeatureResponseData>>>(new TypeToken<BaseResponse<ArrayList<FeatureResponseData>>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<ArrayList<FeatureResponseData>> object) {

                // A success with no data neither queries the store nor calls the listener.
                if (object.data != null) {
                    ArrayList<String> skus = new ArrayList<>();
                    ArrayList<String> sanitized = new ArrayList<String>(Arrays.asList(FeatureDataModel.featureList));
                    for (FeatureResponseData featureData : object.data) {
                        if (!sanitized.contains(featureData.getName())) continue;
                        FeatureDataModel featureDataModel = new FeatureDataModel(context, featureData);
                        // contains and remove use FeatureDataModel.equals, so an equal older entry
                        // is dropped and the new one goes to the end.
                        if (unlockableFeatures.contains(featureDataModel)) {
                            unlockableFeatures.remove(featureDataModel);
                        }
                        unlockableFeatures.add(featureDataModel);
                        for (IapServerData iapServerData : featureData.getProducts()) {
                            // A product shared by several features is queried once, yet its server
                            // data is applied for each feature.
                            if (!skus.contains(iapServerData.getId())) {
                                skus.add(iapServerData.getId());
                            }
                            updateIapServerData(iapServerData);

                        }
                    }
                    // Runs even when no ids were collected; the promo id that BillingManager
                    // appends may still be queried.
                    BillingManager.getInstance().getIapDetailsAsync(skus, iapDetailsListener);

                }
            }

            @Override
            public void onFailed(VolleyError volleyError) {
                //call IAP component to load its data
                if (iapDetailsListener != null) {
                    Log.d("IAP_DEBUG", "ON FAILED");
                    iapDetailsListener.onIapDetailsFetched();
                }
            }
        });
    }

    public HashMap<String, IapData> getIapData() {
        return iapData;
    }

    public ArrayList<FeatureDataModel> getUnlockableFeatures() {
        return unlockableFeatures;
    }

    /**
     * Replaces the list reference; later fetches add to the new list.
     */
    public void setUnlockableFeatures(ArrayList<FeatureDataModel> unlockableFeatures) {
        this.unlockableFeatures = unlockableFeatures;
    }

    /**
     * Called by BillingManager for each product the store returns; it follows the same
     * create-or-fill rule as the server side.
     */
    public void updateIapStoreData(IapStoreData iapStoreData) {
        if (iapData.containsKey(iapStoreData.productId)) {
            iapData.get(iapStoreData.productId).setStoreData(iapStoreData);
        } else {
            iapData.put(iapStoreData.productId, new IapData(iapStoreData));
        }
    }

}
