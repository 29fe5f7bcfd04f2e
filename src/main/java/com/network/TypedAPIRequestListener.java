/*
 * Turns the string callback into a typed one by parsing the JSON with Gson into the TypeToken's
 * type.
 */
package com.network;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public abstract class TypedAPIRequestListener <T> implements APIRequestListener{
    private TypeToken typeToken;
    public TypedAPIRequestListener (TypeToken typeToken){
        this.typeToken = typeToken;
    }

    abstract public void onSuccess(T object);

    abstract public void onFailed(VolleyError volleyError);

    @Override
    public void onSuccess(String response) {
        Log.d("NETWORK_DEBUG", "RECEIVED FROM SERVER: "+response);
        try{

            // A parse error and an exception thrown by the subclass's own onSuccess both end up in
            // onFailed, wrapped in a VolleyError that holds the message.
            onSuccess((T) new Gson().fromJson(response, typeToken.getType()));
        }catch (Exception e){
            e.printStackTrace();
            onFailed(new VolleyError(e.getMessage()));
        }
    }
}
