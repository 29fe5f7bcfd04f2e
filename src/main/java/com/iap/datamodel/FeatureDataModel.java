/*
 * Turns one server feature entry into a displayable feature. The constructor copies the name and
 * product list from a FeatureResponseData, then addSkin picks a color, icon, title and subtitle by
 * switching on that name. The color, icon, title and subtitle getters all read from that skin.
 * getIaps turns the stored server products into IapData by looking up each product id in the
 * UnlockableFeatureManager singleton. Two models are equal when their names match.
 */
package com.iap.datamodel;

import android.content.Context;

import com.iap.manager.UnlockableFeatureManager;
import com.localhookupdating.android.R;

import java.io.Serializable;
import java.util.ArrayList;

public class FeatureDataModel implements Serializable {

    /**
     * Each feature pairs the name string that addSkin matches against with an integer index
     * constant.
     */
    public static final String UNLOCK_PHOTOS_FEATURE_NAME = "unlock_photos";
    public static final int UNLOCK_PHOTOS_FEATURE_INDEX = 0;

    public static final String UNLOCK_CHAT_FEATURE_NAME = "unlock_chat";
    public static final int UNLOCK_CHAT_FEATURE_INDEX = 1;

    public static final String UNLIMITED_SWIPES_FEATURE_NAME = "unlimited_swipes";
    public static final int UNLIMITED_SWIPES_FEATURE_INDEX = 2;

    public static final String UNLIMITED_DISCOVER_FEATURE_NAME = "unlimited_discover";
    public static final int UNLIMITED_DISCOVER_FEATURE_INDEX = 3;

    public static final String MESSAGE_ANYONE_FEATURE_NAME = "message_anyone";
    public static final int MESSAGE_ANYONE_FEATURE_INDEX = 4;

    public static final String WHO_LIKED_YOU_FEATURE_NAME = "who_liked_me";
    public static final int WHO_LIKED_YOU_FEATURE_INDEX = 5;

    public static final String PRIVACY_GUARD_FEATURE_NAME = "protect_privacy";
    public static final int PRIVACY_GUARD_FEATURE_INDEX = 6;

    /**
     * The order here differs from the *_INDEX constants: featureList[0] is message_anyone, whereas
     * MESSAGE_ANYONE_FEATURE_INDEX is 4. Those constants therefore do not index this array.
     */
    public static String[] featureList = {
            MESSAGE_ANYONE_FEATURE_NAME,
            UNLIMITED_DISCOVER_FEATURE_NAME,
            UNLIMITED_SWIPES_FEATURE_NAME,
            UNLOCK_CHAT_FEATURE_NAME,
            UNLOCK_PHOTOS_FEATURE_NAME,
            WHO_LIKED_YOU_FEATURE_NAME,
            PRIVACY_GUARD_FEATURE_NAME
    };

    private String name;
    private ArrayList<IapServerData> iaps;
    /**
     * Filled by addSkin during construction and replaceable through setSkin. getColorId,
     * getIconResId, getTitle and getSubtitle all read from it, so it must be non-null when they
     * are called.
     */
    private FeatureSkin skin;

    /**
     * The Context only resolves the title and subtitle strings, while color and icon stay resource
     * ids. iaps keeps the same list reference that data.getProducts() returns.
     */
    public FeatureDataModel(Context context,FeatureResponseData data) {

        this.name = data.getName();
        this.iaps = data.getProducts();
        addSkin(context);
    }

    private void addSkin(Context context) {

        // Switching on a String throws NullPointerException when name is null, so the response
        // must carry a name.
        switch (name) {
            case UNLOCK_CHAT_FEATURE_NAME:
                skin = new FeatureSkin(R.color.iap_unlimited_chat_color,
                        R.drawable.iap_unlimited_chats,
                        context.getString(R.string.iap_unlimited_chat_title),
                        context.getString(R.string.iap_unlimited_chat_subtitle));
                break;
            case UNLOCK_PHOTOS_FEATURE_NAME:
                skin = new FeatureSkin(R.color.iap_unlimited_pics_color,
                        R.drawable.iap_unlimited_pics,
                        context.getString(R.string.iap_unlimited_pics_title),
                        context.getString(R.string.iap_unlimited_pics_subtitle));
                break;
            case UNLIMITED_DISCOVER_FEATURE_NAME:
                skin = new FeatureSkin(R.color.iap_discovery_color,
                        R.drawable.iap_discovery,
                        context.getString(R.string.iap_discovery_title),
                        context.getString(R.string.iap_discovery_subtitle));
                break;
            case UNLIMITED_SWIPES_FEATURE_NAME:
                skin = new FeatureSkin(R.color.iap_swipe_color,
                        R.drawable.iap_unlimited_swipes,
                        context.getString(R.string.iap_swipe_title),
                        context.getString(R.string.iap_swipe_subtitle));
                break;
            case WHO_LIKED_YOU_FEATURE_NAME:
                skin = new FeatureSkin(R.color.iap_who_liked_you_color,
                        R.drawable.iap_who_liked_you,
                        context.getString(R.string.iap_who_liked_you_title),
                        context.getString(R.string.iap_who_liked_you_subtitle));
                break;
            case PRIVACY_GUARD_FEATURE_NAME:
                skin = new FeatureSkin(R.color.privacy_guard_color,
                        R.drawable.iap_privacy_guard,
                        context.getString(R.string.iap_privacy_guard_title),
                        context.getString(R.string.iap_privacy_guard_subtitle));
                break;
            case MESSAGE_ANYONE_FEATURE_NAME:
                skin = new FeatureSkin(R.color.iap_message_anyone_color,
                        R.drawable.iap_message_anyone,
                        context.getString(R.string.iap_message_anyone_title),
                        context.getString(R.string.iap_message_anyone_subtitle));
                break;
            // Any unmatched name, for example a feature added on the server later, gets the
            // unlock-photos colors, icon and text.
            default:
                skin = new FeatureSkin(R.color.iap_unlimited_pics_color,
                        R.drawable.iap_unlimited_pics,
                        context.getString(R.string.iap_unlimited_pics_title),
                        context.getString(R.string.iap_unlimited_pics_subtitle));
                break;
        }
    }

    /**
     * Only the name is compared, so two models with different product lists are equal when their
     * names match.
     */
    @Override
    public boolean equals(Object obj) {

        if(obj!= null && obj instanceof FeatureDataModel) {

            return ((FeatureDataModel)obj).name.equals(this.name);
        }

        return false;
    }

    public int getColorId() {
        return skin.getColor();
    }

    /**
     * Builds a new list on each call, with one entry per server product in the same order, taken
     * from the manager's IapData lookup by product id. A null iaps list makes the for-each throw
     * NullPointerException.
     */
    public ArrayList<IapData> getIaps() {
        ArrayList<IapData> iapsData = new ArrayList<>();

        for(IapServerData iapData : iaps) {

            iapsData.add(UnlockableFeatureManager.getInstance().getIapData().get(iapData.getId()));
        }

        return iapsData;
    }

    public int getIconResId() {
        return skin.getIconResId();
    }

    public String getName() {
        return name;
    }

    public FeatureSkin getSkin() {
        return skin;
    }

    public String getSubtitle() {
        return skin.getSubtitle();
    }

    public String getTitle() {
        return skin.getTitle();
    }

    public void setSkin(FeatureSkin skin) {
        this.skin = skin;
    }
}
