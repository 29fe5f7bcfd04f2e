package com.zenmenia.network;

import com.google.gson.u.c_2;

/**
 * Wraps a nested error carrying a numeric code and a message.
 */
public class ErrorData {

    @c_2("error")
    public Error error;

    public static class Error {

        @c_2("code")
        public int code;

        @c_2("message")
        public String message;
    }
}
