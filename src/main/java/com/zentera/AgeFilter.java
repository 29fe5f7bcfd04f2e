package com.zentera;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Default swipe filter for an age band: a profile whose age is in age gets the ages of filterAge.
 */
public class AgeFilter implements Serializable {
    @SerializedName("age")
    private Range age;
    @SerializedName("filter")
    private Range filterAge;

    public Range getAge() {
        return age;
    }

    public Range getFilterAge() {
        return filterAge;
    }

    public static class Range implements Serializable {
        @SerializedName("min")
        private int min;
        @SerializedName("max")
        private int max;

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
