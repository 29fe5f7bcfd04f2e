/*
 * Gson wrapper that reads the "relations" array into a list of RelationResponse entries.
 */
package com.zenmenia.network;

import com.zenmenia.RelationResponse;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RelationsData {

    @SerializedName("relations")
    public ArrayList<RelationResponse> relations;
}
