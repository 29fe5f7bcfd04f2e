/*
 * Gson fills each field from the JSON key named in its annotation, and callers read the result
 * through getters. Email and label are not top-level keys; they come from the nested user object.
 * Setters for birthday, instagram, snapchat, tracker and traits let the parsed object be changed
 * after reading.
 */
package com.zentera;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <b>MeDataResponse</b>
 * <p>
 * This class is for the data fetched from the server
 * </p>
 */
public class MeDataResponse {

    @SerializedName("bio")
    private String bio;
    @SerializedName("_id")
    private String id;
    @SerializedName("orientation")
    private String orientation;
    @SerializedName("media")
    ArrayList<ProfileMedia> media;
    /**
     * Primitives: when their key is absent, age and birthday stay 0, while the object fields stay
     * null.
     */
    @SerializedName("age")
    private int age;
    @SerializedName("birthday")
    private long birthday;
    @SerializedName("name")
    private String name;
    /**
     * The JSON key "preference" fills this field. The field can be renamed, but the key must
     * stay.
     */
    @SerializedName("preference")
    private String preference;
    @SerializedName("gender")
    private String gender;
    @SerializedName("username")
    private String username;
    @SerializedName("images")
    ArrayList<ProfileImage> images;
    @SerializedName("instagram")
    private String instagram;
    @SerializedName("snapchat")
    private String snapchat;
    @SerializedName("traits")
    private ArrayList<Trait> traits;
    @SerializedName("location")
    private UserLocation location;

    /**
     * Maps each string key of the JSON "tracker" object to a Profile.ProfileTracker.
     */
    @SerializedName("tracker")
    private HashMap<String, Profile.ProfileTracker> tracker;



    @SerializedName("user")
    private User user;


    /**
     * Without annotations, Gson matches these by field name, so the keys are "matches" and
     * "swipes"; swipes has no getter.
     */
    private ArrayList<String> matches;
    private ArrayList<String> swipes;

    public int getAge() {
        return age;
    }

    public long getBirthday() {
        return birthday;
    }

    public String getBio() {
        return bio;
    }

    public String getId() {
        return id;
    }

    public ArrayList<ProfileImage> getImages() {
        return images;
    }

    public UserLocation getLocation() {
        return location;
    }

    public ArrayList<ProfileMedia> getMedia() {
        return media;
    }

    public ArrayList<String> getMatches() {
        return matches;
    }

    public String getGender() {
        return gender;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getPreference() {
        return preference;
    }

    /**
     * Requires user to be non-null, since the email is read from it.
     */
    public String getEmail() {
        return user.getEmail();
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getInstagram() {
        return instagram;
    }

    /**
     * Like getEmail, this needs a non-null user to read the label from.
     */
    public String getLabel() {
        return user.getLabel();
    }

    public String getSnapchat() {
        return snapchat;
    }

    public User getUser () {
        return user;
    }

    public ArrayList<Trait> getTraits() {
        return traits;
    }

    public HashMap<String, Profile.ProfileTracker> getTracker() {
        return tracker;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public void setInstagram (String instagram) {
        this.instagram = instagram;
    }

    public void setSnapchat (String snapchat) {
        this.snapchat = snapchat;
    }

    public void setTracker(HashMap<String, Profile.ProfileTracker> tracker) {
        this.tracker = tracker;
    }

    public void setTraits (ArrayList<Trait> traits) {
        this.traits = traits;
    }

}
