package com.events;

/**
 * Posted after the fans list is fetched. hasNewFans is true when newFansCount fans were not in the
 * previous list.
 */
public class FansFetchedEvent {
    public boolean hasNewFans;
    public int newFansCount;

    public FansFetchedEvent(boolean hasNewFans, int newFansCount) {
        this.hasNewFans = hasNewFans;
        this.newFansCount = newFansCount;
    }
}
