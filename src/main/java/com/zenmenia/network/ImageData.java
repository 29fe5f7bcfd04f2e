/*
 * Gson wrapper that reads one ProfileImage from the "image" key.
 */
package com.zenmenia.network;

import com.google.gson.annotations.SerializedName;
import com.zentera.ProfileImage;

public class ImageData {

    @SerializedName("image")
    public ProfileImage image;
}
