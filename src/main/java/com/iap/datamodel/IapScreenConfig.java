/*
 * Gson model of the in-app screen settings: a visibility flag, a button string and a theme string,
 * nested under "in_app".
 */
package com.iap.datamodel;

import com.google.gson.annotations.SerializedName;

public class IapScreenConfig {

    @SerializedName("in_app")
    public Config inApp = new Config();

    public class Config {

        @SerializedName("visible")
        public boolean visible;

        @SerializedName("button")
        public String button = "close";

        @SerializedName("theme")
        public String theme = "";
    }
}
