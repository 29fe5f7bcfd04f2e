/*
 * Starts three requests from one load call: activity, swipe cards through SubscriptionState, and
 * matches. Their replies arrive in any order and are handled separately. Each listener posts its
 * event after success and after failure alike, so a subscriber gets one event per request and can
 * wait for all three. The activity and matches lists stay null until a reply carries data. A later
 * reply without data keeps the earlier list but still posts the event.
 */
package com.managers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.events.ActivityFetchedEvent;
import com.events.MatchesFetchedEvent;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.zenmenia.RelationResponse;
import com.zenmenia.UserActivity;
import com.zenmenia.network.RelationsData;
import com.zentera.CentralProfilesCache;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads what the main menu needs after a login: the activity (GET api/v2/me/activity, then
 * ActivityFetchedEvent), the swipe cards (SubscriptionState, then SwipeCardsFetchedEvent) and the
 * matches (GET api/v2/me/matches, then MatchesFetchedEvent). Each event is posted after a failure
 * too, so the login flow goes on.
 */
public class InitialDataLoader {

    private static final InitialDataLoader ourInstance = new InitialDataLoader();
    private ArrayList<UserActivity> activity;
    /**
     * StartupLoader reads a null value here as "not loaded in this process" and then calls load.
     */
    private ArrayList<RelationResponse> matches;

    private InitialDataLoader() {
    }

    public static InitialDataLoader getInstance() {
        return ourInstance;
    }

    /** Entries of type 0 (visited you), 1 (liked you), 2 (matched); null until loaded. */
    public ArrayList<UserActivity> getActivity() {
        return activity;
    }

    /** The matches (relation 5); null until loaded. */
    public ArrayList<RelationResponse> getMatches() {
        return matches;
    }

    /**
     * context is final because the matches listener uses it later to fill the profile cache.
     */
    public void load(final Context context) {
        APIRequest activityRequest = new APIRequest(Request.Method.GET, "api/v2/me/activity", new HashMap<String, Object>(), true);
        activityRequest.run(context, new TypedAPIRequestListener<BaseResponse<HashMap<String, ArrayList<UserActivity>>>>(new TypeToken<BaseResponse<HashMap<String, ArrayList<UserActivity>>>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<HashMap<String, ArrayList<UserActivity>>> response) {
                // A reply without an "activity" entry leaves the field as it was, but the event
                // below is still posted.
                if (response.data != null && response.data.get("activity") != null) {
                    activity = response.data.get("activity");
                }
                EventBus.getDefault().post(new ActivityFetchedEvent());
            }

            @Override
            public void onFailed(VolleyError volleyError) {
                EventBus.getDefault().post(new ActivityFetchedEvent());
            }
        });

        // replace and notify are both true, so the held cards are swapped for the new ones and
        // SwipeCardsFetchedEvent follows even a failed fetch.
        SubscriptionState.getInstance().fetch(context, true, true);

        APIRequest matchesRequest = new APIRequest(Request.Method.GET, "api/v2/me/matches", new HashMap<String, Object>(), true);
        matchesRequest.run(context, new TypedAPIRequestListener<BaseResponse<RelationsData>>(new TypeToken<BaseResponse<RelationsData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<RelationsData> response) {
                if (response.data != null && response.data.relations != null) {
                    matches = response.data.relations;
                    // Every match profile is handed to CentralProfilesCache before
                    // MatchesFetchedEvent is posted below.
                    for (RelationResponse match : matches) {
                        CentralProfilesCache.getInstance().addProfileToCache(context, match.getProfile());
                    }
                }
                EventBus.getDefault().post(new MatchesFetchedEvent());
            }

            @Override
            public void onFailed(VolleyError volleyError) {
                EventBus.getDefault().post(new MatchesFetchedEvent());
            }
        });
    }
}
