/*
 * A generic envelope that Gson fills from a top-level data member and a meta map.
 */
package com.network;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class BaseResponse<T> {
    @SerializedName("data")
    public T data;

    @SerializedName("meta")
    public Map<String, Object> meta;

}
