package com.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.localhookupdating.android.R;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Static helpers: text checks, the app's dialogs, location permission, launcher badge and picture
 * files.
 */
public class AppUtils {

    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1000;

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * True when the whole text matches the regular expression; null text never matches.
     */
    public static boolean matches(String text, String regex) {
        return text != null && Pattern.compile(regex).matcher(text).matches();
    }

    /**
     * Why a name fails the rule of 2 to 27 letters, spaces or hyphens.
     */
    public static String getNameError(Context context, String name) {
        if (name.length() < 2) return context.getString(R.string.name_too_short);
        if (name.length() > 27) return context.getString(R.string.name_too_long);
        return context.getString(R.string.name_invalid_characters);
    }

    /**
     * Why a password fails the rule of 8 to 16 characters from letters, digits and !@#$%^&*, with a
     * lowercase letter, an uppercase letter and a digit.
     */
    public static String getPasswordError(Context context, String password) {
        if (password.length() < 8 || password.length() > 16) return context.getString(R.string.password_length_error);
        if (!matches(password, "[A-Za-z\\d!@#$%^&*]*")) return context.getString(R.string.password_characters_error);
        return context.getString(R.string.password_strength_error);
    }

    public static void showDialog(Activity activity, String title, String message, String button, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .show();
    }

    public static void showTwoButtonDialog(Activity activity, String title, String message, String negativeButton, String positiveButton,
                                           DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener positiveListener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeButton, negativeListener)
                .setPositiveButton(positiveButton, positiveListener)
                .show();
    }

    /**
     * A request failed: Retry runs the listener, Cancel only closes.
     */
    public static void showRetryDialog(Activity activity, DialogInterface.OnClickListener retryListener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ooops)
                .setMessage(R.string.request_failed_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.retry, retryListener)
                .show();
    }

    public static void showNoInternetDialog(Activity activity, String button, DialogInterface.OnClickListener listener) {
        showDialog(activity, activity.getString(R.string.no_internet_title), activity.getString(R.string.no_internet_message), button, listener);
    }

    public static void showReactivatedDialog(Activity activity) {
        showDialog(activity, activity.getString(R.string.reactivated_title), activity.getString(R.string.reactivated_message),
                activity.getString(R.string.ok), null);
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result comes back to the activity's onRequestPermissionsResult with request code 1000.
     */
    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
    }

    /**
     * The number on the launcher icon; 0 removes it.
     */
    public static void setBadgeCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    private static File getPicturesDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = context.getFilesDir();
        dir.mkdirs();
        return dir;
    }

    /**
     * A new empty file for a cropped picture.
     */
    public static File createImageFile(Context context) throws IOException {
        return File.createTempFile("IMG_" + System.currentTimeMillis(), ".jpg", getPicturesDir(context));
    }

    public static Uri getFileUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    /**
     * The file the camera writes a new picture to.
     */
    public static File getCameraImageFile(Context context) {
        return new File(getPicturesDir(context), "camera.jpg");
    }

    /**
     * A content URI of the app's FileProvider for the file, which another app (the camera) may write.
     */
    public static Uri getContentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
