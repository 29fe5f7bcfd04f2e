/*
 * Reads the device's Firebase token and sends it as the "device" parameter of a PUT to
 * api/v2/me/device. Both callbacks are empty, so a failed send is neither reported nor retried;
 * only another register call sends it again.
 */
package com.managers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.network.APIRequest;
import com.network.APIRequestListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the Firebase push token of this device to the backend (PUT api/v2/me/device).
 */
public class PushRegistrar {

    private static final PushRegistrar ourInstance = new PushRegistrar();

    private PushRegistrar() {
    }

    public static PushRegistrar getInstance() {
        return ourInstance;
    }

    /** Does nothing while Firebase has no token yet. */
    public void register(Context context) {
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        // Without a token no request is made.
        if (deviceToken == null) return;
        Map<String, Object> params = new HashMap<>();
        params.put("device", deviceToken);
        new APIRequest(Request.Method.PUT, "api/v2/me/device", params, true).run(context, new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailed(VolleyError error) {
            }
        });
    }
}
