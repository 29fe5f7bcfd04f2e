/*
 * Callbacks for APIRequest.run: the response string, or the VolleyError.
 */
package com.network;

import com.android.volley.VolleyError;

public interface APIRequestListener {
    void onSuccess(String response);

    void onFailed(VolleyError error);
}
