package com.managers;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iap.datamodel.IapScreenConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App configuration read from remote config, with defaults when a value is missing or does not
 * parse: "tutorial_swipe_counts" (JSON int list, swipe counts that show the photo tutorial),
 * "app_config" (JSON of IapScreenConfig, e.g. {"in_app":{"theme":"v2"}}) and "inline_errors"
 * (form errors under the field instead of a dialog).
 */
public class AppConfig {

    private static final AppConfig ourInstance = new AppConfig();

    public static AppConfig getInstance() {
        return ourInstance;
    }

    private AppConfig() {
    }

    public List<Integer> getTutorialSwipeCounts() {
        try {
            List<Integer> counts = new Gson().fromJson(FirebaseRemoteConfig.getInstance().getString("tutorial_swipe_counts"),
                    new TypeToken<ArrayList<Integer>>(){}.getType());
            if (counts != null && !counts.isEmpty()) return counts;
        } catch (Exception e) {
        }
        return Arrays.asList(10, 30, 60);
    }

    public IapScreenConfig getConfig() {
        try {
            IapScreenConfig config = new Gson().fromJson(FirebaseRemoteConfig.getInstance().getString("app_config"), IapScreenConfig.class);
            if (config != null && config.inApp != null) return config;
        } catch (Exception e) {
        }
        return new IapScreenConfig();
    }

    public boolean useInlineErrors() {
        return FirebaseRemoteConfig.getInstance().getBoolean("inline_errors");
    }
}
