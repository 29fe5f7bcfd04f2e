// A stand-in for the Facebook SDK (not the real library): one photo of an album; e is its picture URL.
package com.facebook;

import java.io.Serializable;

public class i implements Serializable {

    public String e;

    public i(String url) {
        e = url;
    }
}
