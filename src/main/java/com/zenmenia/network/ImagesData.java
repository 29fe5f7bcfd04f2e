/*
 * Gson wrapper holding the list of ProfileImage objects under the "images" key.
 */
package com.zenmenia.network;

import com.google.gson.annotations.SerializedName;
import com.zentera.ProfileImage;

import java.util.ArrayList;

public class ImagesData {

    @SerializedName("images")
    public ArrayList<ProfileImage> images;
}
