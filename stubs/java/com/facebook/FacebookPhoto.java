// A stand-in for the Facebook SDK (not the real library): one photo of an album and its picture URL.
package com.facebook;

import java.io.Serializable;

public class FacebookPhoto implements Serializable {

    public String url;

    public FacebookPhoto(String url) {
        this.url = url;
    }
}
