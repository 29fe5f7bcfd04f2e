package com.zentera;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A personality trait of a profile, answered in the swipe quiz. value 1 means the trait applies
 * (shown on the profile), 0 that it does not.
 */
public class Trait implements Serializable {
    @SerializedName("name")
    private String name;
    @SerializedName("value")
    private int value;

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
