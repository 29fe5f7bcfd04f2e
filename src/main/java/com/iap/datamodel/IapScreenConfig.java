package com.iap.datamodel;

import com.google.gson.u.c_2;

public class IapScreenConfig {

    /**
     * Starts non-null with defaults: not visible, button "close", theme empty.
     */
    @c_2("in_app")
    public Config inApp = new Config();

    public class Config {

        @c_2("visible")
        public boolean visible;

        @c_2("button")
        public String button = "close";

        @c_2("theme")
        public String theme = "";
    }
}
