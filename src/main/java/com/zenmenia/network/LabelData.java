package com.zenmenia.network;

import com.google.gson.annotations.SerializedName;
import com.zentera.Profile;
import com.zentera.User;

/**
 * Reply of login and register: the user (whose label picks the in-app or web flow) and its profile.
 */
public class LabelData {
    @SerializedName("user")
    private User user;
    @SerializedName("profile")
    private Profile profile;

    public User getUser() {
        return user;
    }

    public Profile getProfile() {
        return profile;
    }
}
