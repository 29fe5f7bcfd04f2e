/*
 * Serializable Gson model of one activity event: an integer type, a long timestamp and the Profile
 * involved. The setters let code change a parsed event.
 */
package com.zenmenia;

import com.google.gson.annotations.SerializedName;
import com.zentera.Profile;

import java.io.Serializable;

public class UserActivity implements Serializable {

    @SerializedName("type")
    private int type;

    @SerializedName("timestamp")
    private long timestamp;

    /**
     * Java serialization of this object also needs Profile to be Serializable when this field is
     * non-null, or ObjectOutputStream throws NotSerializableException.
     */
    @SerializedName("profile")
    private Profile profile;

    public Profile getProfile() {
        return profile;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }
}
