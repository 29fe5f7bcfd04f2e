/*
 * Keeps a set of profile ids and stores it in Preferences as a JSON array of strings under
 * SEEN_KEY. seenIds overrides add so that each new id rewrites the whole stored set, but only
 * after init has supplied a Context. Before init, ids only change memory. load merges the stored
 * ids into the set. With withMatches, it also requests the matches, adds each profile id and then
 * saves explicitly.
 */
package com.managers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.preferences.Preferences;
import com.zenmenia.RelationResponse;
import com.zenmenia.network.RelationsData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The ids of the matched profiles the user has already seen (no new match toast for them), kept in
 * Preferences. After init, every id added to getSeenIds() is saved at once.
 */
public class SeenProfilesTracker {

    private static final String SEEN_KEY = ".seenProfiles";
    private static final SeenProfilesTracker ourInstance = new SeenProfilesTracker();
    private Context context;
    /**
     * Only add saves; remove and clear do not pass through this method and change memory only.
     */
    private final HashSet<String> seenIds = new HashSet<String>() {
        @Override
        public boolean add(String id) {
            boolean added = super.add(id);
            // Nothing is saved for an id already in the set or before init.
            if (added && context != null) save(context);
            return added;
        }
    };

    private SeenProfilesTracker() {
    }

    public static SeenProfilesTracker getInstance() {
        return ourInstance;
    }

    public HashSet<String> getSeenIds() {
        return seenIds;
    }

    public void init(Context context) {
        // The application context is kept because it outlives any activity passed in.
        this.context = context.getApplicationContext();
    }

    public void load(Context context) {
        load(context, false);
    }

    /**
     * Loads the saved ids; withMatches also marks every current match (GET api/v2/me/matches) as
     * seen, as on a fresh login.
     */
    public void load(final Context context, boolean withMatches) {
        // A missing key reads as "[]" and gives an empty list. A stored JSON null gives null,
        // which is skipped below.
        List<String> saved = new Gson().fromJson(Preferences.getString(context, SEEN_KEY, "[]"), new TypeToken<List<String>>() {
        }.getType());
        // addAll calls the overridden add for each element, so after init every newly added id
        // triggers a save.
        if (saved != null) seenIds.addAll(saved);
        if (!withMatches) return;
        APIRequest request = new APIRequest(Request.Method.GET, "api/v2/me/matches", new HashMap<String, Object>(), true);
        request.run(context, new TypedAPIRequestListener<BaseResponse<RelationsData>>(new TypeToken<BaseResponse<RelationsData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<RelationsData> response) {
                if (response.data == null || response.data.relations == null) return;
                for (RelationResponse relation : response.data.relations) {
                    // Relations without a profile are skipped.
                    if (relation.getProfile() != null) seenIds.add(relation.getProfile().getId());
                }
                // This explicit save also covers the case where init has not run, when add writes
                // nothing.
                save(context);
            }

            @Override
            public void onFailed(VolleyError volleyError) {
            }
        });
    }

    private void save(Context context) {
        Preferences.putString(context, SEEN_KEY, new Gson().toJson(seenIds));
    }
}
