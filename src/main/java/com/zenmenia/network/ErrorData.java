/*
 * Gson model of an error body: a nested "error" object with a numeric code and message text.
 */
package com.zenmenia.network;

import com.google.gson.annotations.SerializedName;

public class ErrorData {

    @SerializedName("error")
    public Error error;

    public static class Error {

        @SerializedName("code")
        public int code;

        @SerializedName("message")
        public String message;
    }
}
