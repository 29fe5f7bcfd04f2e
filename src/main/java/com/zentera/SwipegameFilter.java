/*
 * Age and distance limits for the swipe game, serialized by Gson and compared field by field.
 * Constructors set the limits from fixed defaults, from age tiers of a profile, from AgeFilter
 * ranges passed in, or by copying another filter.
 */
package com.zentera;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class SwipegameFilter implements Serializable {
	@SerializedName("minAge")
	public int minAge;
	
	@SerializedName("maxAge")
	public int maxAge;
	
	@SerializedName("maxDistance")
	public int maxDistance;
	
	@SerializedName("longDistance")
	public boolean longDistance = false;

    /**
     * Must stay in ascending order, because getDistanceBucket returns the first bucket not below
     * maxDistance.
     */
    public static ArrayList<Double> distanceBuckets = new ArrayList<Double>(Arrays.asList(20.0, 40.0, 60.0, 80.0));
	
	public SwipegameFilter() {
		minAge = 18;
		maxAge = 36;
		maxDistance = 15;
	}

	public boolean equals(Object o) {
		if (o instanceof SwipegameFilter) {
			SwipegameFilter filter = (SwipegameFilter)o;
			if (filter.maxDistance != maxDistance) return false;
			if (filter.minAge != minAge) return false;
			if (filter.maxAge != maxAge) return false;
			if (filter.longDistance != longDistance) return false;
			return true;
		}
		else {
			return false;
		}
	}

    /* quantize maxDistance to one of the buckets described above, or 100 if no buckets matched */
    public int getDistanceBucket() {
        // For example, maxDistance 15 gives 20, 40 gives 40, 45 gives 60 and 81 gives 100.
        for (double distanceBucket : distanceBuckets) {
            if (this.maxDistance <= distanceBucket) {
                return (int)distanceBucket;
            }
        }
        return 100;
    }

	public SwipegameFilter(Profile profile) {
		longDistance = false;
		// getAge may return -1 for an unknown age, which lands in the youngest tier; age 30 gives
		// 20 to 40.
		if (profile.getAge() <=25) {
			this.minAge = 18;
			this.maxAge = 35;
		}
		else if (profile.getAge() <= 34) {
			this.minAge = 20;
			this.maxAge = 40;
		}
		else if (profile.getAge() <= 45) {
			this.minAge = 24;
			this.maxAge = 50;
		}
		else {
			this.minAge = 25;
			this.maxAge = 65;
		}
		this.maxDistance = 15;
	}

	public SwipegameFilter(Profile profile, ArrayList<AgeFilter> defaultFilters) {
		// The first range containing the age wins; if none does, or the list is empty, minAge,
		// maxAge and maxDistance stay 0.
		for (AgeFilter filter : defaultFilters) {
			if (profile.getAge() >= filter.getAge().getMin() && profile.getAge() <= filter.getAge().getMax()) {
				this.minAge = filter.getFilterAge().getMin();
				this.maxAge = filter.getFilterAge().getMax();
				break;
			}
		}
	}
	
	public SwipegameFilter(SwipegameFilter settings) {
		// A null source leaves the int fields at 0 and longDistance false.
		if (settings == null) return;
		minAge = settings.minAge;
		maxAge = settings.maxAge;
		maxDistance = settings.maxDistance;
		longDistance = settings.longDistance;
	}
}
