/*
 * Holds the process-wide networking state that the request and upload code share: the base URL,
 * the user-agent string, the auth token and one Volley request queue. init must run first, because
 * both the queue and the token storage need its Context. The token is cached in memory and
 * mirrored in private SharedPreferences, so loadSavedToken can restore it later.
 */
package com.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class APIManager {

    private static final String NETWORK_PREFERENCES_NAME = ".defaultSharedPreferences";
    public static final String AUTH_TOKEN_KEY = ".authToken";


    private static APIManager ourInstance;
    private String baseUrl = "";
    private String userAgentString;
    private RequestQueue requestQueue;
    private String token;

    private Context context;

    public static APIManager getInstance() {
        if (ourInstance == null){
            ourInstance = new APIManager();
        }
        return ourInstance;
    }

    private APIManager() {
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns null until init has supplied a Context; after that, the first call builds the queue
     * and later calls reuse it.
     */
    public RequestQueue getRequestQueue() {
        if (context == null)
            return null; // Handled in the calling method
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * A missing key gives an empty token, and so does any failure, such as calling this before
     * init.
     */
    public void loadSavedToken() {
        try {
            SharedPreferences settings = context.getSharedPreferences(NETWORK_PREFERENCES_NAME, Context.MODE_PRIVATE);
            this.token = settings.getString(AUTH_TOKEN_KEY, "");
        }catch(Exception e){
            e.printStackTrace();
            this.token = "";
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserAgentString() {
        return userAgentString;
    }

    /**
     * The user agent comes from the http.agent system property and may be null, in which case
     * APIRequest adds no User-Agent header of its own.
     */
    public void init(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
        try{
            userAgentString = System.getProperty("http.agent");
        }catch (Exception e){ }
    }

    public void saveToken(String token) {
        SharedPreferences settings = context.getSharedPreferences(NETWORK_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(AUTH_TOKEN_KEY, token);
        editor.commit();
        this.token = token;
    }
}
