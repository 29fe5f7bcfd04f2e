// A stand-in for the Facebook SDK (not the real library): the sign-in and photo-album service.
// The account it signs in to, and that account's albums, are what a test or the start hands to
// setAccount; without an account every sign-in is cancelled. Sign-in shows no login screen.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class FacebookHelper {

    private static final FacebookHelper instance = new FacebookHelper();

    private static String accountToken;
    private static List<FacebookAlbum> accountAlbums = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Callbacks callbacks = new Callbacks();
    private List<FacebookAlbum> albums = new ArrayList<>();

    public static FacebookHelper getInstance() {
        return instance;
    }

    /**
     * The account the service signs in to (null: none) and its albums. Signs out the current user.
     */
    public static void setAccount(String token, List<FacebookAlbum> albums) {
        accountToken = token;
        accountAlbums = albums == null ? new ArrayList<FacebookAlbum>() : new ArrayList<>(albums);
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Signs in with the permissions asked for (a comma-separated entry grants each one, as the
     * service's scope list does); the callback runs afterwards on the main thread.
     */
    public void logIn(Activity activity, final List<String> permissions, final FacebookCallback<LoginResult> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (accountToken == null) {
                    callback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(accountToken, new HashSet<>(Arrays.asList(TextUtils.join(",", permissions).split(","))));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    /**
     * Loads the signed-in user's albums (none when signed out), then tells the listener.
     */
    public void loadAlbums(final GraphRequestBatch.Callback listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                albums = AccessToken.getCurrentAccessToken() == null ? new ArrayList<FacebookAlbum>() : new ArrayList<>(accountAlbums);
                listener.onBatchCompleted(new GraphRequestBatch());
            }
        });
    }

    /**
     * The albums of the last load.
     */
    public List<FacebookAlbum> getAlbums() {
        return albums;
    }

    /**
     * The picture address of an album cover; here covers are already picture addresses.
     */
    public String getPictureUrl(String cover) {
        return cover;
    }

    public Callbacks getCallbackManager() {
        return callbacks;
    }

    public static class Callbacks {

        /**
         * Hands on an activity result. Sign-in here opens no screen, so no result is its own:
         * always false.
         */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }
}
