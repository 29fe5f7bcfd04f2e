package com.iap.datamodel;

import java.io.Serializable;

/**
 * How a purchasable feature is shown: a colour resource, an icon drawable, a title and a subtitle.
 */
public class FeatureSkin implements Serializable {

    private int color;
    private int iconResId;
    private String title;
    private String subtitle;

    public FeatureSkin(int color, int iconResId, String title, String subtitle) {
        this.color = color;
        this.iconResId = iconResId;
        this.title = title;
        this.subtitle = subtitle;
    }

    public int getColor() {
        return color;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
