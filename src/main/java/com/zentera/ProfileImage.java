package com.zentera;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One picture of a profile. A negative status (e.g. rejected) hides it; a locked picture is shown
 * blurred to non-VIP viewers who are not matched.
 */
public class ProfileImage implements Serializable {
    @SerializedName("url")
    private String url;
    @SerializedName("status")
    private int status;
    @SerializedName("locked")
    private boolean locked;

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    public boolean isLocked() {
        return locked;
    }
}
