/*
 * Gson model for one feature entry from the server: its name and its products, which are read by
 * the FeatureDataModel constructor.
 */
package com.iap.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FeatureResponseData {

    @SerializedName("name")
    private String name;

    @SerializedName("products")
    private ArrayList<IapServerData> products;

    public String getName() {
        return name;
    }

    public ArrayList<IapServerData> getProducts() {
        return products;
    }
}
