/*
 * Gson wrapper that reads a MeDataResponse from the response's "profile" key.
 */
package com.zenmenia.network;

import com.google.gson.annotations.SerializedName;
import com.zentera.MeDataResponse;

public class MeData {

    @SerializedName("profile")
    public MeDataResponse profile;
}
