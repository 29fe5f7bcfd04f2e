/*
 * Holds profiles by id in memory for the whole app and stores them in preferences. loadCache
 * merges the stored JSON into memory. addProfilesToCache adds and persists in one step, while
 * addProfileToCache only adds and leaves persisting to a later saveCache. clean drops every
 * profile that no registered DataManagerInterface contains, then saves. saveCache writes only
 * while AppUserManager has a profile, whereas addProfilesToCache writes regardless.
 */
package com.zentera;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.preferences.Preferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Singleton map of profiles by id, persisted as one JSON object under ".cachedProfiles". A
 * single-permit semaphore serializes writers. Each wait is capped at 2500 ms, and on timeout the
 * call returns having done nothing. The map is synchronized; iterating it needs a lock on it.
 */
public class CentralProfilesCache {

    public static long FETCH_INTERVAL = 60000;

    private final Map<String, Profile> cachedProfiles = Collections.synchronizedMap(new HashMap<String, Profile>());

    /**
     * A plain map, not synchronized like cachedProfiles; this class never reads or writes it and
     * only hands it out.
     */
    private Map<String, Long> lastProfileUpdate = new HashMap<>();

    /**
     * Created on the first registerDataManager call; while it is null, clean does nothing.
     */
    private List<DataManagerInterface> registeredManagers;
    private Semaphore writeCacheSemaphore = new Semaphore(1);

    private CentralProfilesCache() {
    }


    public void clean(Context context) {

        if (registeredManagers != null && cachedProfiles != null) {

            Set<String> profileIds;
            // Keys are copied under the map's lock so the loop below can remove entries without
            // walking the live key set.
            synchronized (cachedProfiles) {
                profileIds = new HashSet<>(cachedProfiles.keySet());
            }

            // A profile stays when at least one manager contains its id: with cached ids a and b
            // and one manager holding a, only b is removed.
            for (String profileId : profileIds) {

                boolean found = false;
                for (DataManagerInterface manager : registeredManagers) {

                    if (manager.contains(profileId)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {

                    if (cachedProfiles.containsKey(profileId)) {
                        cachedProfiles.remove(profileId);
                        Log.d("CACHE_DEBUG", "REMOVING PROFILE: " + profileId);
                    }
                }
            }

            saveCache(context);
        }

    }

    public void clearProfileCache(Context context) {

        // saveCache writes only while a user profile is set, so with none the stored JSON keeps
        // the old profiles.
        cachedProfiles.clear();

        saveCache(context);
    }

    public Map<String, Profile> getCachedProfiles() {
        return cachedProfiles;
    }

    public Map<String, Long> getLastProfileUpdate() {
        return lastProfileUpdate;
    }

    public static CentralProfilesCache getInstance() {
        return ourInstance;
    }

    public void loadCache(Context context) {

        try {

            if (!writeCacheSemaphore.tryAcquire(2500, TimeUnit.MILLISECONDS))
                return;

            String cache = Preferences.getString(context, ".cachedProfiles", "");
            Type type = new TypeToken<HashMap<String, Profile>>() {
            }.getType();

            try {
                // Stored entries replace in-memory ones with the same id. An empty or malformed
                // store makes this throw, since putAll gets null, and the inner catch ignores it;
                // the finally returns the permit either way.
                Map<String, Profile> storedProfiles = new Gson().fromJson(cache, type);

                this.cachedProfiles.putAll(storedProfiles);
            } catch (Exception e) {
            } finally {
                writeCacheSemaphore.release();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public Profile getProfile(String profileId) {

        // containsKey and get run under one lock so the entry cannot vanish between them; a
        // missing id gives null.
        synchronized (cachedProfiles) {
            if (cachedProfiles.containsKey(profileId)) {
                return cachedProfiles.get(profileId);
            }
        }

        return null;
    }

    public List<DataManagerInterface> getRegisteredManagers() {
        return registeredManagers;
    }

    public void registerDataManager(DataManagerInterface manager) {

        if (registeredManagers == null) {
            registeredManagers = new ArrayList<>();
        }

        registeredManagers.add(manager);
    }

    boolean writingToCache = false;

    public void saveCache(Context context) {

        // A call made while a save is running returns at once without writing.
        if (writingToCache)
            return;

        writingToCache = true;

        try {

            if (!writeCacheSemaphore.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                writingToCache = false;
                return;
            }

            // With no AppUserManager profile nothing is written, but the permit is still released
            // below.
            if (AppUserManager.getInstance().getProfile() != null) {

                Gson gson = new Gson();
                String json;
                // Gson iterates the map while serializing, so the map's lock is held for it.
                synchronized (cachedProfiles) {
                    json = gson.toJson(cachedProfiles);
                }
                Preferences.putString(context, ".cachedProfiles", json);

            }

            writeCacheSemaphore.release();
            writingToCache = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            writingToCache = false;
        }catch (ConcurrentModificationException e) {
            // This path skips the normal release above, so the permit is returned here.
            writeCacheSemaphore.release();
            writingToCache = false;
        }

    }

    /**
     * Adds profile to the in-memory cache
     *
     * @param context : unused
     * @param profile : profile to cache
     */
    public void addProfileToCache(Context context, Profile profile) {

        // Replaces any cached profile with the same id and does not persist it; saveCache stores
        // it later.
        try {

            if (!writeCacheSemaphore.tryAcquire(2500, TimeUnit.MILLISECONDS))
                return;

            try {
                cachedProfiles.put(profile.getId(), profile);
            } finally {
                writeCacheSemaphore.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

        /**
         * keep track of it its writing to the cache so wont go ino double loop
         */
        boolean addingProfiles = false;

        public void addProfilesToCache (Context context, List < Profile > profiles) {

            //in middle of adding give up
            if (addingProfiles)
                return;

            addingProfiles = true;

            try {

                if (!writeCacheSemaphore.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    addingProfiles = false;
                    return;
                }

                try {
                    // Putting and serializing under one lock makes the stored JSON include the
                    // whole batch.
                    synchronized (cachedProfiles) {
                        for (Profile profile : profiles) {
                            cachedProfiles.put(profile.getId(), profile);
                        }

                        Preferences.putString(context, ".cachedProfiles", new Gson().toJson(cachedProfiles));
                    }
                } finally {
                    writeCacheSemaphore.release();
                }
                addingProfiles = false;

            } catch (Exception e) {
                addingProfiles = false;
                e.printStackTrace();
            }

        }




    /**
     * The single instance, created when the class loads and returned by getInstance.
     */
    private static final CentralProfilesCache ourInstance = new CentralProfilesCache();
}
