/*
 * A Gson-mapped record of five on/off unlocks (discover, swipes, photos, messaging anyone, chat),
 * each read from a snake_case JSON key and exposed through plain getters and setters with no logic
 * between them.
 */
package com.iap.datamodel;

import com.google.gson.annotations.SerializedName;

public class UnlockableFeaturesStatusData {

    /**
     * Gson writes these private fields by the annotated key; a key missing from the JSON leaves
     * its flag at the default false.
     */
    @SerializedName("unlimited_discover")
    private boolean unlimitedDiscover;
    @SerializedName("unlimited_swipes")
    private boolean unlimitedSwipes;
    @SerializedName("unlock_photos")
    private boolean unlockPhotos;
    @SerializedName("message_anyone")
    private boolean messageAnyone;
    @SerializedName("unlock_chat")
    private boolean unlockChat;

    public boolean isMessageAnyone() {
        return messageAnyone;
    }

    public boolean isUnlimitedDiscover() {
        return unlimitedDiscover;
    }

    public boolean isUnlimitedSwipes() {
        return unlimitedSwipes;
    }

    public boolean isUnlockChat() {
        return unlockChat;
    }

    public boolean isUnlockPhotos() {
        return unlockPhotos;
    }

    public void setMessageAnyone(boolean messageAnyone) {
        this.messageAnyone = messageAnyone;
    }

    public void setUnlimitedDiscover(boolean unlimitedDiscover) {
        this.unlimitedDiscover = unlimitedDiscover;
    }

    public void setUnlimitedSwipes(boolean unlimitedSwipes) {
        this.unlimitedSwipes = unlimitedSwipes;
    }

    public void setUnlockChat(boolean unlockChat) {
        this.unlockChat = unlockChat;
    }

    public void setUnlockPhotos(boolean unlockPhotos) {
        this.unlockPhotos = unlockPhotos;
    }
}
