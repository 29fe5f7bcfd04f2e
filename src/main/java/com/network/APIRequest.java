package com.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIRequest {
    private String url;
    private Map<String, String> customHeader;
    private int method;
    private JSONObject params;
    private boolean absEndpointPath = false;
    private boolean needsAuth = false;
    private boolean resent = false;

    private final static String platformName = "DARAAndroidMobileApp";

    /**
     * Without absEndpointPath, url is a path that run later appends to the APIManager base url.
     */
    public APIRequest(int method, String url, Map<String, Object> queryParameters, boolean needsAuth) {
        this(method, url,queryParameters, needsAuth, false);
    }

    /**
     * If params is not valid JSON, the error is only logged and the body stays null.
     */
    public APIRequest(int method, String url, String params, boolean needsAuth) {
        this(method, url,needsAuth, false);
        try {
            this.params = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * absEndpointPath true means url is already complete, so run adds no base url.
     */
    public APIRequest(int method, String url, boolean needsAuth, boolean absEndpointPath) {
        this.method = method;
        this.absEndpointPath = absEndpointPath;
        this.url = url;
        this.needsAuth = needsAuth;
    }

    /**
     * String[] values are first flattened into indexed keys by processParams. Method 0 turns the
     * map into a query string; any other method sends it as a JSON body. Fields marked Exclude are
     * left out either way.
     */
    public APIRequest(int method, String url, Map<String, Object> queryParameters, boolean needsAuth, boolean absEndpointPath){
        this(method, url,needsAuth, absEndpointPath);
        processParams(queryParameters);
        // Building query params
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new AnnotationExclusionStrategy());
        Gson gson = builder.create();
        if (method == Request.Method.GET) { // GET: parameters go into the query string
            StringBuilder queryString = new StringBuilder();
            // Keys follow the map's iteration order, and a trailing ampersand is always left. For
            // example, {locations: ['A', 'B']} gives "?locations[0]=A&locations[1]=B&" after
            // flattening, while a List value b of x, y gives "b=x,y&". Values are percent-encoded.
            // An empty map adds nothing to the url.
            JsonObject object = gson.toJsonTree(queryParameters).getAsJsonObject();
            if (!object.entrySet().isEmpty())
                queryString.append('?');
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                JsonElement element = entry.getValue();
                queryString.append(entry.getKey());
                queryString.append("=");
                if (element.isJsonArray()) {
                    com.google.gson.JsonArray array = element.getAsJsonArray();
                    for (int i =0; i<array.size(); i++) {
                        String item;
                        try{
                            // If reading an item throws, its toString form is appended instead.
                            item = array.get(i).getAsString();
                        }catch(Exception e){
                            item = array.get(i).toString();
                        }
                        queryString.append(Uri.encode(item));
                        if (i!=array.size()-1)
                            queryString.append(","); // separate array items with comma
                    }
                    queryString.append("&"); // a single element and array item are separated by ampersand sign
                } else {
                    queryString.append(Uri.encode(element.getAsString()));
                    queryString.append("&");
                }
            }
            this.absEndpointPath = absEndpointPath;
            this.url = url+queryString.toString();
        } else {
            try {
                this.params = new JSONObject(gson.toJson(queryParameters));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getHostUrl() {
        return APIManager.getInstance().getBaseUrl();
    }

    // Processes the query parameters and transforms an array type query properly.
    // For example, for { [String]locations: ['LocationA', 'LocationB']} query the output will be
    //{
    //locations[0]: 'LocationA'
    //locations[1]: 'LocationB'
    //}
    public void processParams(Map<String, Object> queryParams) {
        // if the params are nil or empty there is no need to process its contents
        if (queryParams == null || queryParams.isEmpty())
            return;

        boolean isArrayProcessed = false;
        ArrayList<String> arrayElements= new ArrayList<String>();
        HashMap<String, String> updatedArrayElement = new HashMap<>();

        // Keys are removed and added only after this loop, because changing the map while
        // iterating its key set throws ConcurrentModificationException. The map must be mutable
        // whenever it holds a String[] value.
        for(String entry : queryParams.keySet()) {
            if (queryParams.get(entry) instanceof String[]) {
                String[] elementArray = (String[])queryParams.get(entry);
                for(int index =0; index<elementArray.length; index++) {
                    String tmpKey = entry + "[" + index + "]";
                    updatedArrayElement.put(tmpKey, elementArray[index]);
                }
                arrayElements.add(entry);
                isArrayProcessed = true;
            }
        }
        for(String entry:arrayElements) {
            queryParams.remove(entry);
        }
        queryParams.putAll(updatedArrayElement);

        // The next pass ends the recursion, because the flattened values are Strings rather than
        // String[].
        if(isArrayProcessed) {
            processParams(queryParams);
        }
    }


    /**
     * When offline, the request is posted as a NoInternetEvent instead of being sent, and the
     * listener is not called here.
     */
    public void run(final Context context, final APIRequestListener listener){
        if (!DetectConnection.checkInternetConnection(context)){
            // Sending an event to the app to notify the connection is gone and the request is queued to be processed when
            // the connection comes back
            NoInternetEvent event = new NoInternetEvent();
            event.failedRequest = this;
            event.listener = listener;
            org.greenrobot.eventbus.EventBus.getDefault().post(event);
            return;
        }

        // Plug the host name to the url path if necessary
        if (!this.absEndpointPath) {
            // absEndpointPath is set so that a later rerun of this object, such as the 503 resend
            // or a replay of the queued event, does not prefix the host twice.
            this.url = this.getHostUrl() + this.url;
            this.absEndpointPath = true;
        }

        Request<JSONObject> request = new CustomJsonRequest(this.method, this.url, this.params, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject object) {
                try {
                    // Every parsed response carries the headers object added by CustomJsonRequest.
                    // An x-token header replaces the stored token before the listener sees the
                    // body.
                    JSONObject headers = (JSONObject) object.get("headers");
                    if (headers.has("x-token")) {
                        APIManager.getInstance().saveToken(String.valueOf(headers.get("x-token")));
                        Log.d("NETWORK DEBUG", "New Token saved");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    Log.d("NETWORK DEBUG", String.valueOf(object));
                    listener.onSuccess(String.valueOf(object));
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Server unavailable: send the request again, once
                if (error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.statusCode >= HttpURLConnection.HTTP_UNAVAILABLE && !resent) {
                    resent = true;
                    run(context, listener);
                    return;
                }
                if (listener != null) {
                    listener.onFailed(error);
                }
                if (error != null && error.networkResponse != null && error.networkResponse.data != null){
                    Log.d("NETWORK DEBUG", "SERVER ERROR: " + new String(error.networkResponse.data));
                }
            }
        }) {
            // A non-empty custom header map replaces the defaults entirely, so it must carry
            // X-TOKEN itself when auth is needed.
            @Override
            public Map<String, String> getHeaders() {
                // If a custom header is set, just use that and return
                if (customHeader != null && !customHeader.isEmpty())
                    return customHeader;
                Map<String, String> headers;
                headers = new HashMap<>();
                if (needsAuth) {
                    // The token may be null if neither loadSavedToken nor saveToken has run.
                    headers.put("X-TOKEN", APIManager.getInstance().getToken());
                    Log.d("NETWORK DEBUG", "Using Token");
                }
                if (APIManager.getInstance().getUserAgentString() != null && !APIManager.getInstance().getUserAgentString().equals(""))
                    headers.put("User-Agent", APIManager.getInstance().getUserAgentString());
                return headers;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1,  1));
        RequestQueue queue = APIManager.getInstance().getRequestQueue();
        // A null queue means APIManager.init was never called. The listener then gets a
        // NetworkError instead.
        if (queue != null)
            queue.add(request);
        else if (listener != null)
            listener.onFailed(new NetworkError());
    }

    public void setCustomHeader(Map<String, String> customHeader) {
        this.customHeader = customHeader;
    }
}
