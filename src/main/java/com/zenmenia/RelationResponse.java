/*
 * Gson model for one relation entry: an integer state and the related Profile. Gson fills both
 * fields by reflection despite their different access.
 */
package com.zenmenia;

import com.google.gson.annotations.SerializedName;
import com.zentera.Profile;

public class RelationResponse {

    @SerializedName("state")
    private int state;

    @SerializedName("profile")
    Profile profile;


    public Profile getProfile() {
        return profile;
    }

    public int getState() {
        return state;
    }

}
