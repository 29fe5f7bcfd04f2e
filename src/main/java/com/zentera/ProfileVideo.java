package com.zentera;

import com.google.gson.annotations.SerializedName;

/**
 * The "_id" value is held in vid and exposed through getId.
 */
public class ProfileVideo {
	@SerializedName("url")
	private String url;
	@SerializedName("_id")
	private String vid;
	public String getId(){
		return vid;
	}
	public String getUrl(){
		return url;
	}
	public void setUrl(String url) {
		this.url  = url;
	}
}
