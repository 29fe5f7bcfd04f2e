package com.obrora.cropiwa.util;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads how a picture must be turned to stand upright, from its EXIF orientation.
 */
public class ExifOrientation {

    /**
     * The EXIF orientation of the picture at the Uri; ORIENTATION_NORMAL when it has none or cannot
     * be read.
     */
    public static int readOrientation(Context context, Uri uri) {
        try (InputStream in = open(context, uri)) {
            return readOrientation(in);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public static int readOrientation(InputStream in) throws IOException {
        return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * Clockwise degrees for an EXIF orientation: 0, 90, 180 or 270.
     */
    public static int getRotationDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Opens a picture given as a file path or file:, content: or http(s): Uri.
     */
    public static InputStream open(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(uri.toString()).openStream();
        }
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }
}
