/*
 * One shared instance holds the conversation list. fetch and sync both go through load, which
 * sends GET api/v2/conversations, replaces the list and adds the returned profiles to
 * CentralProfilesCache. fetch announces success with ConversationsFetchedEvent; sync only calls
 * its listener. cache writes the current list to Preferences as JSON and loadCached reads it back,
 * so a list can be shown before a fetch returns.
 */
package com.conversations;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.events.ConversationsFetchedEvent;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.preferences.Preferences;
import com.zenmenia.FirebaseConversation;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the user's conversations: fetched from the backend (GET api/v2/conversations, which also
 * returns the other participants' profiles for the profile cache) and cached in Preferences.
 */
public class ConversationManager {

    private static final String CACHE_KEY = ".cachedConversations";
    private static final ConversationManager ourInstance = new ConversationManager();
    /**
     * A successful load or loadCached replaces this list outright; it is never merged. getData
     * returns this same list object.
     */
    private ArrayList<FirebaseConversation> data = new ArrayList<>();

    public interface SyncListener {
        void onFailed();
        void onSuccess();
    }

    /** The reply of GET api/v2/conversations. */
    static class ConversationsData {
        @SerializedName("conversations")
        ArrayList<FirebaseConversation> conversations;
        @SerializedName("profiles")
        ArrayList<Profile> profiles;
    }

    private ConversationManager() {
    }

    public static ConversationManager getInstance() {
        return ourInstance;
    }

    public ArrayList<FirebaseConversation> getData() {
        return data;
    }

    /** Fetches the conversations and posts ConversationsFetchedEvent. */
    public void fetch(Context context) {
        // With no listener, load posts the event on success, and a failure produces no notice at
        // all.
        load(context, null);
    }

    /** Fetches the conversations and reports the result to the listener only. */
    public void sync(SyncListener listener) {
        // The context handed to load, and from there to APIRequest.run and addProfileToCache, is
        // null on this path.
        load(null, listener);
    }

    private void load(final Context context, final SyncListener listener) {
        APIRequest request = new APIRequest(Request.Method.GET, "api/v2/conversations", new HashMap<String, Object>(), true);
        request.run(context, new TypedAPIRequestListener<BaseResponse<ConversationsData>>(new TypeToken<BaseResponse<ConversationsData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<ConversationsData> response) {
                // A reply without data or conversations keeps the previous list but still counts
                // as a success below.
                if (response.data != null && response.data.conversations != null) {
                    data = response.data.conversations;
                    if (response.data.profiles != null) {
                        for (Profile profile : response.data.profiles) {
                            CentralProfilesCache.getInstance().addProfileToCache(context, profile);
                        }
                    }
                }
                // Each success gives exactly one notice: the listener if there is one, otherwise
                // the event.
                if (listener != null) {
                    listener.onSuccess();
                } else {
                    EventBus.getDefault().post(new ConversationsFetchedEvent());
                }
            }

            @Override
            public void onFailed(VolleyError volleyError) {
                // Callers of fetch hear nothing on failure, because no event is posted here.
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    public void cache(Context context) {
        // Saves the list as it is at this moment, so call it after a load to keep the new data.
        Preferences.putString(context, CACHE_KEY, new Gson().toJson(data));
    }

    public void loadCached(Context context) {
        ArrayList<FirebaseConversation> cached = new Gson().fromJson(Preferences.getString(context, CACHE_KEY, "[]"),
                new TypeToken<ArrayList<FirebaseConversation>>() {
                }.getType());
        // When nothing is stored, the default "[]" gives an empty list, which replaces data. A
        // null parse result leaves the current list in place.
        if (cached != null) {
            data = cached;
        }
    }
}
