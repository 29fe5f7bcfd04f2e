/*
 * Gson wrapper that reads the "token" string from a response body.
 */
package com.zenmenia.network;

import com.google.gson.annotations.SerializedName;

public class TokenData {

    @SerializedName("token")
    public String token;
}
