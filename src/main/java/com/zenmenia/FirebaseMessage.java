package com.zenmenia;

import com.google.gson.u.a_2;
import com.google.gson.u.c_2;

import java.util.HashMap;

/**
 * A chat message whose type defaults to TYPE_TEXT.
 */
public class FirebaseMessage {

    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_TEXT = "text";

    @a_2
    @c_2("id")
    public String id;

    @a_2
    @c_2("content")
    public String content;

    @a_2
    @c_2("timestamp")
    public long timestamp;

    @a_2
    @c_2("sender")
    public String sender;

    @a_2
    @c_2("type")
    public String type = TYPE_TEXT;

    @a_2
    @c_2("extra")
    public HashMap<String,Object> extra;

    /**
     * Unlike every other field, this one carries no annotations.
     */
    public boolean failedUpload = false;
}
