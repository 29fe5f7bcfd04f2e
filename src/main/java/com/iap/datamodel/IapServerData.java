/*
 * Serializable Gson model of one product as the server lists it: an id, which FeatureDataModel
 * looks up, and a day count.
 */
package com.iap.datamodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IapServerData implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("days")
    private int days;

    public int getDays() {
        return days;
    }

    public String getId() {
        return id;
    }
}
