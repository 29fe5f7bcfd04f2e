/*
 * Keeps the signed-in profile, user and swipe filter in one process-wide object and stores them in
 * preferences as Gson JSON. cacheUserProfile writes profile and user under ".profileKey" and
 * ".userKey". loadCachedUserProfile reads them back, and clearUserProfile nulls both and blanks
 * the keys. The swipe filter is stored per profile id, so a profile must be set before it is
 * loaded or saved.
 */
package com.zentera;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.preferences.Preferences;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AppUserManager {


    private Profile profile;
    private SwipegameFilter swipegameFilter;
    private User user;

    public void setSwipegameFilter(SwipegameFilter swipegameFilter) {
        this.swipegameFilter = swipegameFilter;
    }



    /**
     * Built when the class loads, so the getInstance() calls inside loadSwipegameFilter read this
     * same object's profile.
     */
    private static final AppUserManager ourInstance = new AppUserManager();

    public static AppUserManager getInstance() {
        return ourInstance;
    }

    private AppUserManager() {
    }

    public void cacheUserProfile(Context context) {

        Gson profileGson = new Gson();
        // A null profile or user serializes to the text "null", which loads back as null and
        // leaves that field untouched.
        String json = profileGson.toJson(profile);

        Gson userGson = new Gson();
        String userJson = userGson.toJson(user);

        Preferences.putString(context, ".profileKey", json);
        Preferences.putString(context, ".userKey", userJson);
    }

    /**
     * Set only through setReactivated, and neither cached nor cleared along with the profile.
     */
    private boolean isReactivated = false;

    public void clearUserProfile(Context context) {

        profile = null;
        user = null;


        // Blank strings parse to null on the next load, so loading after a clear restores nothing.
        Preferences.putString(context, ".profileKey", "");
        Preferences.putString(context, ".userKey", "");
    }

    public void loadCachedUserProfile(Context context) {

        // A parse failure in either key skips both setters and leaves the fields as they were,
        // while a null result skips only its own setter.
        try {

            String profileCache = Preferences.getString(context, ".profileKey", "");
            String userCache = Preferences.getString(context, ".userKey", "");
            Type profileType = new TypeToken<Profile>() {
            }.getType();
            Type userType = new TypeToken<User>() {
            }.getType();

            Profile profile = new Gson().fromJson(profileCache, profileType);
            User user = new Gson().fromJson(userCache, userType);


            if (profile != null)
                setProfile(context, profile);
            if (user != null)
                setUser(user);
        } catch (Exception e) {

        }
    }

    public Profile getProfile() {
        return profile;
    }

    public SwipegameFilter getSwipegameFilter() {
        return swipegameFilter;
    }

    public User getUser() {
        return user;
    }

    /**
     * Returns the stored "has_birthday" setting, or false when there is no user, no settings map
     * or no such key.
     */
    public boolean hasBirthday() {

        if (user != null &&
                user.getSettings() != null &&
                user.getSettings().containsKey("has_birthday")) {

            return (Boolean) user.getSettings().get("has_birthday");
        }

        return false;
    }

    public boolean hasPassword() {

        if (user != null &&
                user.getSettings() != null &&
                user.getSettings().containsKey("has_password")) {

            return (Boolean) user.getSettings().get("has_password");
        }

        return false;
    }

    public boolean isReactivated() {
        return isReactivated;
    }

    /**
     * True when any feature value is true, whatever its key: for {a: false, b: null, c: true} the
     * loop skips b and returns at c.
     */
    public boolean isVIP() {

        if (user != null &&
                user.getFeatures() != null) {

            for (Boolean isVIP : user.getFeatures().values()) {
                if (isVIP != null && isVIP)
                    return true;
            }
        }

        return false;
    }

    /**
     * With no profile, the current filter is kept. The key ends in the profile id, so each profile
     * has its own stored filter.
     */
    public void loadSwipegameFilter(Context context, ArrayList<AgeFilter> ageFilters) {

        if (getInstance().getProfile() == null) {
            return;
        }

        String json = Preferences.getString(context, ".swipegameFilter" + getInstance().getProfile().getId(), null);

        // When nothing is stored for this profile, a fresh filter is built from the profile, using
        // the age filters only when they are given.
        if (json == null || json.equals("")) {
            //GENERATE
            if (ageFilters == null) {
                swipegameFilter = new SwipegameFilter(getInstance().getProfile());
                return;
            }

            swipegameFilter = new SwipegameFilter(getInstance().getProfile(), ageFilters);

        } else {

            Type type = new TypeToken<SwipegameFilter>() {
            }.getType();
            swipegameFilter = new Gson().fromJson(json, type);
        }
    }

    public void saveSwipegameFilter(Context context) {

        Gson gson = new Gson();
        String swipegameFilterJSON = gson.toJson(swipegameFilter);

        Preferences.putString(context, ".swipegameFilter" + getInstance().getProfile().getId(), swipegameFilterJSON);
    }

    /**
     * Changes only the in-memory settings map; cacheUserProfile writes it out together with the
     * user.
     */
    public void setBirthday(boolean addBirthday) {

        if (user != null && user.getSettings() != null) {

            user.getSettings().put("has_birthday", addBirthday);
        }
    }

    public void setPassword(boolean addPassword) {

        if (user != null && user.getSettings() != null) {

            user.getSettings().put("has_password", addPassword);
        }
    }

    /**
     * The context is not used.
     */
    public void setProfile(Context context, Profile profile) {
        this.profile = profile;
    }

    public void setReactivated(boolean reactivated) {
        isReactivated = reactivated;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
