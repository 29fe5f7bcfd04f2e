// A stand-in for the Facebook SDK (not the real library): one album: its name, its cover
// picture and its photos (null while unknown).
package com.facebook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FacebookAlbum implements Serializable {

    public String name;
    public String cover;
    public List<FacebookPhoto> photos;

    public FacebookAlbum(String name, String cover, List<FacebookPhoto> photos) {
        this.name = name;
        this.cover = cover;
        this.photos = photos == null ? null : new ArrayList<>(photos);
    }
}
