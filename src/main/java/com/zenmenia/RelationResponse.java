package com.zenmenia;

import com.google.gson.u.c_2;
import com.zentera.Profile;

/**
 * Pairs a numeric state with a profile; neither has a setter.
 */
public class RelationResponse {

    @c_2("state")
    private int state;

    @c_2("profile")
    Profile profile;


    public Profile getProfile() {
        return profile;
    }

    public int getState() {
        return state;
    }

}
