package com.managers;

import android.content.Context;

import com.zentera.CentralProfilesCache;

/**
 * Startup of the main menu: restores the profile cache and, when the session was restored without
 * a login in this process, loads the data a login would have loaded.
 */
public class StartupLoader {

    private static final StartupLoader ourInstance = new StartupLoader();

    private StartupLoader() {
    }

    public static StartupLoader getInstance() {
        return ourInstance;
    }

    public void load(Context context) {
        CentralProfilesCache.getInstance().loadCache(context);
        if (InitialDataLoader.getInstance().getMatches() == null) {
            InitialDataLoader.getInstance().load(context);
        }
    }
}
