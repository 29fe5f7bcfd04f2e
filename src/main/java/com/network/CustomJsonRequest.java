/*
 * A Volley JSON object request that decodes the body with the charset named in the response
 * headers. It then copies those headers into the parsed object under a headers key, so listeners
 * can read values such as a token from the same object.
 */
package com.network;

import com.android.volley.ParseError;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonRequest extends JsonObjectRequest {
    public CustomJsonRequest(String url, JSONObject jsonRequest, com.android.volley.Response.Listener<JSONObject> listener,
                             com.android.volley.Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    public CustomJsonRequest(int method, String url, JSONObject jsonRequest, com.android.volley.Response.Listener<JSONObject> listener,
                             com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset falls back to UTF-8 when the Content-Type header names none.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // A body that is not a JSON object, such as an array or empty text, throws
            // JSONException and becomes a ParseError for the error listener.
            JSONObject resObject = new JSONObject(jsonString);
            JSONObject objHeaders = new JSONObject(response.headers);
            // This overwrites any headers member the server put in the body.
            resObject.put("headers", objHeaders);
            return com.android.volley.Response.success(resObject,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return com.android.volley.Response.error(new ParseError(e));
        } catch (JSONException je) {
            return com.android.volley.Response.error(new ParseError(je));
        }
    }
}
