package com.zenmenia.network;

import com.google.gson.u.c_2;

/**
 * Holds a single token string under the "token" key.
 */
public class TokenData {

    @c_2("token")
    public String token;
}
