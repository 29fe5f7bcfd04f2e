/*
 * Gson-bound device record with an OS and an id; only the id has a getter.
 */
package com.zentera;

import com.google.gson.annotations.SerializedName;

public class Device {

    @SerializedName("os")
    private String os;

    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }

}
