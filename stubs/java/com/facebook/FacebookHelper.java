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

public class h_2 {

    private static final h_2 instance = new h_2();

    private static String accountToken;
    private static List<f_2> accountAlbums = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Callbacks callbacks = new Callbacks();
    private List<f_2> albums = new ArrayList<>();

    public static h_2 g() {
        return instance;
    }

    /**
     * The account the service signs in to (null: none) and its albums. Signs out the current user.
     */
    public static void setAccount(String token, List<f_2> albums) {
        accountToken = token;
        accountAlbums = albums == null ? new ArrayList<f_2>() : new ArrayList<>(albums);
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Signs in with the permissions asked for (a comma-separated entry grants each one, as the
     * service's scope list does); the callback runs afterwards on the main thread.
     */
    public void i(Activity activity, final List<String> permissions, final FacebookCallback<LoginResult> callback) {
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
    public void f(final n.a_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                albums = AccessToken.getCurrentAccessToken() == null ? new ArrayList<f_2>() : new ArrayList<>(accountAlbums);
                listener.a(new n());
            }
        });
    }

    /**
     * The albums of the last load.
     */
    public List<f_2> d() {
        return albums;
    }

    /**
     * The picture address of an album cover; here covers are already picture addresses.
     */
    public String c(String cover) {
        return cover;
    }

    public Callbacks e() {
        return callbacks;
    }

    public static class Callbacks {

        /**
         * Hands on an activity result. Sign-in here opens no screen, so no result is its own:
         * always false.
         */
        public boolean a(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }
}
