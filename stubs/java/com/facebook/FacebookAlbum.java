// A stand-in for the Facebook SDK (not the real library): one album: b its name, e its cover
// picture, f its photos (null while unknown).
package com.facebook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class f_2 implements Serializable {

    public String b;
    public String e;
    public List<i> f;

    public f_2(String name, String cover, List<i> photos) {
        b = name;
        e = cover;
        f = photos == null ? null : new ArrayList<>(photos);
    }
}
