/*
 * Plain holder for a toast's title, subtitle, extra text, icon resource and kind. The kind uses
 * the TYPE_ constants, 0 through 3, though the constructor stores any int.
 */
package com.zenmenia;

public class ToastData {

    public static final int TYPE_MATCH = 0;
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_FANS = 2;
    public static final int TYPE_CUSTOM = 3;

    public String title;
    public String subtitle;
    public String extra;
    public int iconResId;
    public int type;

    public ToastData(String title, String subTitle,String extra, int iconResId, int type) {

        this.title = title;
        this.subtitle = subTitle;
        this.extra = extra;
        this.iconResId = iconResId;
        this.type = type;
    }
}
