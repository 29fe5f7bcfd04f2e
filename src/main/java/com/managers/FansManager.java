/*
 * One shared instance fetches GET api/v2/me/fans, replaces its fan list, adds each fan to
 * CentralProfilesCache and counts fans whose ids were not in the set saved by the previous fetch.
 * It then saves the new id set and posts FansFetchedEvent with that count. A failed request or an
 * empty reply changes nothing and posts no event.
 */
package com.managers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.events.FansFetchedEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.preferences.Preferences;
import com.zenmenia.RelationResponse;
import com.zenmenia.network.RelationsData;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The user's fans: profiles that liked the user and got no vote back (GET api/v2/me/fans). Fans
 * not in the previous list (kept in Preferences) count as new.
 */
public class FansManager {

    /**
     * Preferences key for a JSON array of the fan ids from the last successful fetch.
     */
    private static final String KNOWN_FANS_KEY = ".knownFans";
    private static final FansManager ourInstance = new FansManager();
    private ArrayList<Profile> data = new ArrayList<>();

    private FansManager() {
    }

    public static FansManager getInstance() {
        return ourInstance;
    }

    public ArrayList<Profile> getData() {
        return data;
    }

    /** Posts FansFetchedEvent after a successful fetch. */
    public void fetch(final Context context) {
        APIRequest request = new APIRequest(Request.Method.GET, "api/v2/me/fans", new HashMap<String, Object>(), true);
        request.run(context, new TypedAPIRequestListener<BaseResponse<RelationsData>>(new TypeToken<BaseResponse<RelationsData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<RelationsData> response) {
                // A reply without relations leaves the list, the saved ids and the event
                // untouched.
                if (response.data == null || response.data.relations == null) return;
                // On the first run the "[]" default is read, so every fan counts as new.
                HashSet<String> known = new Gson().fromJson(Preferences.getString(context, KNOWN_FANS_KEY, "[]"), new TypeToken<HashSet<String>>() {
                }.getType());
                ArrayList<Profile> fans = new ArrayList<>();
                int newFans = 0;
                for (RelationResponse relation : response.data.relations) {
                    Profile profile = relation.getProfile();
                    fans.add(profile);
                    CentralProfilesCache.getInstance().addProfileToCache(context, profile);
                    // Example: with saved ids {a, b} and a reply of a, c, d, the count is 2, and b
                    // dropping out does not lower it. An unknown id listed twice in one reply is
                    // counted twice.
                    if (!known.contains(profile.getId())) newFans++;
                }
                data = fans;
                HashSet<String> ids = new HashSet<>();
                for (Profile fan : fans) ids.add(fan.getId());
                // The saved set is replaced, not merged, so a fan who drops out and later returns
                // counts as new again.
                Preferences.putString(context, KNOWN_FANS_KEY, new Gson().toJson(ids));
                // hasNewFans is true exactly when the count is above zero.
                EventBus.getDefault().post(new FansFetchedEvent(newFans > 0, newFans));
            }

            // Failures are ignored, so the list stays as it was and no event is posted.
            @Override
            public void onFailed(VolleyError volleyError) {
            }
        });
    }
}
