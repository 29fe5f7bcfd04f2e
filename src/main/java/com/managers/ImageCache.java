/*
 * Fetches the user's pictures from GET api/v2/me/images and keeps the url of the first one with a
 * negative status. getRejectedPhotoUri returns null before a successful load, or when no picture
 * has a negative status.
 */
package com.managers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.zenmenia.network.ImagesData;
import com.zentera.ProfileImage;

import java.util.HashMap;

/**
 * The user's own pictures as the backend holds them (GET api/v2/me/images); remembers the url of
 * a picture the moderation rejected (negative status), which the photo tutorial shows.
 */
public class ImageCache {

    private static final ImageCache ourInstance = new ImageCache();
    private String rejectedPhotoUri;

    private ImageCache() {
    }

    public static ImageCache getInstance() {
        return ourInstance;
    }

    public String getRejectedPhotoUri() {
        return rejectedPhotoUri;
    }

    public void load(Context context) {
        APIRequest request = new APIRequest(Request.Method.GET, "api/v2/me/images", new HashMap<String, Object>(), true);
        request.run(context, new TypedAPIRequestListener<BaseResponse<ImagesData>>(new TypeToken<BaseResponse<ImagesData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<ImagesData> response) {
                // An empty or partial reply returns before the reset below, so an earlier url is
                // kept; a failed request keeps it too.
                if (response.data == null || response.data.images == null) return;
                // Cleared before the scan so that a picture no longer rejected drops the old url.
                rejectedPhotoUri = null;
                for (ProfileImage image : response.data.images) {
                    if (image.getStatus() < 0) {
                        rejectedPhotoUri = image.getUrl();
                        // Only the first picture with a negative status is kept.
                        break;
                    }
                }
            }

            @Override
            public void onFailed(VolleyError volleyError) {
            }
        });
    }
}
