package com.zentera;

import com.google.gson.u.c_2;

import java.util.HashMap;
import java.util.Map;

public class User {
	@c_2("_id")
	private String id;
	@c_2("username")
	private String username;
	@c_2("email")
	private String email;
	@c_2("phone")
	private String phone;
	@c_2("firebase")
	private String firebase;
	@c_2("device")
	private String deviceId;
	@c_2("label")
	private String label;
	@c_2("profile")
	private String profileId;
	@c_2("settings")
	private HashMap<String, Object> settings;
	@c_2("features")
	private HashMap<String, Boolean> features;
	
	@c_2("source")
	private String source;

	@c_2("meta")
	public Map<String, Object> meta;

	/**
	 * Rating is disabled when the key is absent or false. A null map, a null value or a
	 * non-Boolean value throws.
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
	 * Uses the same key as Profile.HIDE_AGE_SETTING but reads this user's map. A failed read
	 * counts as not hidden.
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
	 * Creates the map on first write so the setter works on a user without settings.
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
