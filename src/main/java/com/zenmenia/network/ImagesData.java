package com.zenmenia.network;

import com.google.gson.u.c_2;
import com.zentera.ProfileImage;

import java.util.ArrayList;

/**
 * Holds a list of ProfileImage entries under the "images" key.
 */
public class ImagesData {

    @c_2("images")
    public ArrayList<ProfileImage> images;
}
