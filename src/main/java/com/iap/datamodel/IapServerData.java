package com.iap.datamodel;

import com.google.gson.u.c_2;

import java.io.Serializable;

/**
 * A product id with a day count; neither has a setter.
 */
public class IapServerData implements Serializable {

    @c_2("id")
    private String id;

    @c_2("days")
    private int days;

    public int getDays() {
        return days;
    }

    public String getId() {
        return id;
    }
}
