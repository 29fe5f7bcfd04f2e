package com.events;

/**
 * A new match. extra carries "profileId=<id>" of the matched profile.
 */
public class NewMatchEvent {
    public String title;
    public String subtitle;
    public String extra;

    public NewMatchEvent(String title, String subtitle, String extra) {
        this.title = title;
        this.subtitle = subtitle;
        this.extra = extra;
    }
}
