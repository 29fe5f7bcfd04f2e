package com.zentera;

import com.google.gson.u.c_2;

public class Swipe {
	@c_2("type")
	private String type;
	@c_2("profile")
	public String profile;
	
	public String scope;
	
	/**
	 * Stores the enum's string value, so a null type throws here.
	 */
	public Swipe(SwipeType type, String profileToSwipe, String scope) {
		this.type = type.getStringValue();
		this.profile = profileToSwipe;
		this.scope = scope;
	}
	
	public String getType(){
		return type;
	}
}
