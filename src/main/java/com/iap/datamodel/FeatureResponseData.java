package com.iap.datamodel;

import com.google.gson.u.c_2;

import java.util.ArrayList;

public class FeatureResponseData {

    @c_2("name")
    private String name;

    @c_2("products")
    private ArrayList<IapServerData> products;

    public String getName() {
        return name;
    }

    public ArrayList<IapServerData> getProducts() {
        return products;
    }
}
