package com.zentera;

/**
 * The vote of a swipe: RIGHT likes the profile, LEFT skips it. The string value is what the
 * server receives as the swipe "type".
 */
public enum SwipeType {
    LEFT("skip"),
    RIGHT("like");

    private final String stringValue;

    SwipeType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
