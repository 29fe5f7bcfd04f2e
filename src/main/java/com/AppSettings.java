package com;

import com.zentera.Profile;

import java.util.HashMap;

/**
 * Settings a new session starts with, sent as "settings" at login and sign-up: notifications on,
 * age and distance shown.
 */
public class AppSettings {

    public static HashMap<String, Object> defaults() {
        HashMap<String, Object> settings = new HashMap<>();
        settings.put(Profile.MUTE_PUSH_SETTING, false);
        settings.put(Profile.MUTE_EMAIL_SETTING, false);
        settings.put(Profile.HIDE_AGE_SETTING, false);
        settings.put(Profile.HIDE_DISTANCE_SETTING, false);
        return settings;
    }
}
