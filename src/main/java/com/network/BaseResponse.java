package com.network;

import com.google.gson.u.c_2;

import java.util.Map;

/**
 * Holds the top-level data and meta keys of a JSON response.
 */
public class BaseResponse<T> {
    @c_2("data")
    public T data;

    @c_2("meta")
    public Map<String, Object> meta;

}
