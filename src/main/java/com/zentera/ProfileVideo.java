package com.zentera;

import com.google.gson.annotations.SerializedName;

/**
 * The "_id" value is held in id and exposed through getId.
 */
public class ProfileVideo {
	@SerializedName("url")
	private String url;
	@SerializedName("_id")
	private String id;
	public String getId(){
		return id;
	}
	public String getUrl(){
		return url;
	}
	public void setUrl(String url) {
		this.url  = url;
	}
}
