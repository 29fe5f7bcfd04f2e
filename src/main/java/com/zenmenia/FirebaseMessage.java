/*
 * Chat message record whose JSON fields carry @Expose. A Gson built with
 * excludeFieldsWithoutExposeAnnotation therefore skips failedUpload.
 */
package com.zenmenia;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class FirebaseMessage {

    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_TEXT = "text";

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("content")
    public String content;

    @Expose
    @SerializedName("timestamp")
    public long timestamp;

    @Expose
    @SerializedName("sender")
    public String sender;

    /**
     * Defaults to TYPE_TEXT, and TYPE_IMAGE is the other value defined here.
     */
    @Expose
    @SerializedName("type")
    public String type = TYPE_TEXT;

    @Expose
    @SerializedName("extra")
    public HashMap<String,Object> extra;

    public boolean failedUpload = false;
}
