/*
 * Gson wrapper that reads one Profile object from the "profile" key.
 */
package com.zenmenia.network;

import com.google.gson.annotations.SerializedName;
import com.zentera.Profile;

public class ProfileData {

    @SerializedName("profile")
    public Profile profile;
}
