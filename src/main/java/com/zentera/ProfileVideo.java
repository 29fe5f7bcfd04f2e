package com.zentera;

import com.google.gson.u.c_2;

/**
 * The "_id" value is held in vid and exposed through getId.
 */
public class ProfileVideo {
	@c_2("url")
	private String url;
	@c_2("_id")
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
