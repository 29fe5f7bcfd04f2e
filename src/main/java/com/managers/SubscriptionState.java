package com.managers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.events.SwipeCardsFetchedEvent;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.zentera.Profile;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The swipe game's state on the backend: the swipe cards (GET api/v2/swipes, top card first), the
 * swipes left today (-1 for unlimited) and when they are reset (epoch ms).
 */
public class SubscriptionState {

    private static final SubscriptionState ourInstance = new SubscriptionState();
    private ArrayList<Profile> data = new ArrayList<>();
    private int swipesLeft = 0;
    private long swipesResetTime = 0;
    private boolean subscribed = false;

    private SubscriptionState() {
    }

    public static SubscriptionState getInstance() {
        return ourInstance;
    }

    public ArrayList<Profile> getData() {
        return data;
    }

    public int getSwipesLeft() {
        return swipesLeft;
    }

    public void setSwipesLeft(int swipesLeft) {
        this.swipesLeft = swipesLeft;
    }

    public long getSwipesResetTime() {
        return swipesResetTime;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    /** Reloads the cards and posts SwipeCardsFetchedEvent. */
    public void refresh(Context context) {
        fetch(context, true, true);
    }

    public void refresh(Context context, boolean replace, boolean notify) {
        fetch(context, replace, notify);
    }

    /**
     * replace: the new cards replace the held ones; otherwise only cards not held yet are added at
     * the end. notify: SwipeCardsFetchedEvent is posted after the reply (also after a failure).
     */
    public void fetch(Context context, final boolean replace, final boolean notify) {
        APIRequest request = new APIRequest(Request.Method.GET, "api/v2/swipes", new HashMap<String, Object>(), true);
        request.run(context, new TypedAPIRequestListener<BaseResponse<HashMap<String, ArrayList<Profile>>>>(new TypeToken<BaseResponse<HashMap<String, ArrayList<Profile>>>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<HashMap<String, ArrayList<Profile>>> response) {
                if (response.data != null && response.data.get("profiles") != null) {
                    if (replace) {
                        data.clear();
                    }
                    for (Profile profile : response.data.get("profiles")) {
                        if (!data.contains(profile)) data.add(profile);
                    }
                }
                if (response.meta != null && response.meta.get("swipes_left") instanceof Number) {
                    swipesLeft = ((Number) response.meta.get("swipes_left")).intValue();
                    swipesResetTime = ((Number) response.meta.get("reset_time")).longValue();
                }
                if (notify) EventBus.getDefault().post(new SwipeCardsFetchedEvent());
            }

            @Override
            public void onFailed(VolleyError volleyError) {
                if (notify) EventBus.getDefault().post(new SwipeCardsFetchedEvent());
            }
        });
    }
}
