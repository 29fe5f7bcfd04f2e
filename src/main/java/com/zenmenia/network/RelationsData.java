package com.zenmenia.network;

import com.zenmenia.RelationResponse;
import com.google.gson.u.c_2;

import java.util.ArrayList;

/**
 * Holds a list of RelationResponse entries under the "relations" key.
 */
public class RelationsData {

    @c_2("relations")
    public ArrayList<RelationResponse> relations;
}
