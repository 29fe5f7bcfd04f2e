/*
 * Account record mapped by Gson, separate from Profile, whose constructor from the /me response
 * takes this object's settings map. Boolean flags are read from settings under the static keys,
 * with defaults when a flag is absent.
 */
package com.zentera;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class User {
	@SerializedName("_id")
	private String id;
	@SerializedName("username")
	private String username;
	@SerializedName("email")
	private String email;
	@SerializedName("phone")
	private String phone;
	@SerializedName("firebase")
	private String firebase;
	@SerializedName("device")
	private String deviceId;
	@SerializedName("label")
	private String label;
	@SerializedName("profile")
	private String profileId;
	@SerializedName("settings")
	private HashMap<String, Object> settings;
	@SerializedName("features")
	private HashMap<String, Boolean> features;
	
	@SerializedName("source")
	private String source;

	@SerializedName("meta")
	public Map<String, Object> meta;

	/**
	 * A missing rating key means rating is disabled; otherwise the stored Boolean is negated, so a
	 * rating of true gives false.
	 */
	public boolean disableRating(){
		if (!this.settings.containsKey(RATING_SETTING)){
			return true;
		}
		else{
			return !(Boolean)this.settings.get(RATING_SETTING);			
		}
	}
	
	public String getEmail()
	{
		return email;
	}
	public HashMap<String, Boolean> getFeatures()
	{
		return features;
	}
	public String getFirebase() {
		return firebase;
	}
	public String getLabel() {
		return label;
	}
	public String getPhone()
	{
		return phone;
	}
	
	public HashMap<String, Object> getSettings()
	{
		return settings;
	}
	/**
	 * A null map, a missing key or a non-Boolean value ends in the catch or the false branch and
	 * reports the age as not hidden.
	 */
	public boolean isHideAge()
	{
		boolean hide = false;
		try {
		if (settings.containsKey(HIDE_AGE_SETTING) && (Boolean)settings.get(HIDE_AGE_SETTING)) {
			hide = true;
		}
		}
		catch (Exception e)
		{
		}
		return hide;
	}
	public void setFeatures(HashMap<String, Boolean> features) {
		this.features = features;
	}
	/**
	 * Creates the map on first write, so the flag can be stored before any settings have arrived.
	 */
	public void setHideAge(boolean hide)
	{
		if (this.settings == null){
			this.settings = new HashMap<String, Object>();
		}
		this.settings.put(HIDE_AGE_SETTING, hide);
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setSettings(HashMap<String, Object>settings)
	{
		this.settings = settings;
	}
	
	public static String HIDE_AGE_SETTING = "hide_age";
	
	public static String RATING_SETTING = "rating";
	
	
}
