package com.zenmenia.network;

import com.google.gson.u.c_2;
import com.zentera.MeDataResponse;

/**
 * Wraps a MeDataResponse, not a Profile, under the "profile" key.
 */
public class MeData {

    @c_2("profile")
    public MeDataResponse profile;
}
