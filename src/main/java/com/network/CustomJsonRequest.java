package com.network;

import com.android.volley.ParseError;
import com.android.volley.h_2;
import com.android.volley.o.g_2;
import com.android.volley.o.k;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonRequest extends k {
    public CustomJsonRequest(String url, JSONObject jsonRequest, com.android.volley.k.b_2<JSONObject> listener,
                             com.android.volley.k.a_2 errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    public CustomJsonRequest(int method, String url, JSONObject jsonRequest, com.android.volley.k.b_2<JSONObject> listener,
                             com.android.volley.k.a_2 errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Parses the body as a JSON object and stores the response headers under a headers key, which
     * APIRequest reads for x-token. A body key named headers is overwritten. A body that is not a
     * JSON object, including an empty one, becomes a ParseError.
     */
    @Override
    protected com.android.volley.k<JSONObject> parseNetworkResponse(h_2 response) {
        try {
            String jsonString = new String(response.b,
                    g_2.d(response.c, "utf-8"));
            JSONObject resObject = new JSONObject(jsonString);
            JSONObject objHeaders = new JSONObject(response.c);
            resObject.put("headers", objHeaders);
            return com.android.volley.k.c(resObject,
                    g_2.c(response));
        } catch (UnsupportedEncodingException e) {
            return com.android.volley.k.a(new ParseError(e));
        } catch (JSONException je) {
            return com.android.volley.k.a(new ParseError(je));
        }
    }
}
