/*
 * Request body for one swipe: the type's string value, the profile string, and a scope that Gson
 * writes under its field name.
 */
package com.zentera;

import com.google.gson.annotations.SerializedName;

public class Swipe {
	@SerializedName("type")
	private String type;
	@SerializedName("profile")
	public String profile;
	
	public String scope;
	
	public Swipe(SwipeType type, String profileToSwipe, String scope) {
		this.type = type.getStringValue();
		this.profile = profileToSwipe;
		this.scope = scope;
	}
	
	public String getType(){
		return type;
	}
}
