package com.zenmenia.network;

import com.google.gson.u.c_2;
import com.zentera.Profile;

/**
 * Holds a single Profile under the "profile" key.
 */
public class ProfileData {

    @c_2("profile")
    public Profile profile;
}
