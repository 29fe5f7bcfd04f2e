package com.zentera;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One media entry of a profile, of type "image" or "video". A negative status hides it.
 */
public class ProfileMedia implements Serializable {
    @SerializedName("type")
    private String type;
    @SerializedName("status")
    private int status;
    @SerializedName("url")
    private String imageUrl;

    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
