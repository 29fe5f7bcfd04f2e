/*
 * Holds a shared static list of IapStoreData, and getMockData returns a new, empty
 * FeatureDataModel list on each call.
 */
package com.iap;

import android.content.Context;

import com.iap.datamodel.FeatureDataModel;
import com.iap.datamodel.IapStoreData;

import java.util.ArrayList;

public class FeatureDataFactory {

    public static ArrayList<IapStoreData> iapStoreData;

    public static ArrayList<FeatureDataModel> getMockData(Context context) {

        ArrayList<FeatureDataModel> items = new ArrayList<>();

        return items;
    }
}
