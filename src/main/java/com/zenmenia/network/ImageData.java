package com.zenmenia.network;

import com.google.gson.u.c_2;
import com.zentera.ProfileImage;

/**
 * Holds a single ProfileImage under the "image" key.
 */
public class ImageData {

    @c_2("image")
    public ProfileImage image;
}
