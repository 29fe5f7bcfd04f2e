/*
 * GeoJSON-style Point for Gson; the constructor takes latitude first but stores longitude first,
 * the order GeoJSON coordinates use.
 */
package com.zentera;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class UserLocation implements Serializable{

	public String type = "Point";
	
	@SerializedName("coordinates")
	ArrayList<Float> coordinates;
	
	public UserLocation(float latitude, float longitude) {
		coordinates = new ArrayList<Float>();
		// stored as [longitude, latitude]
		coordinates.add(longitude);
		coordinates.add(latitude);
	}
	
}
