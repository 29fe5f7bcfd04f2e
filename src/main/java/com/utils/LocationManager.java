/*
 * Answers a location request through a callback: the newest cached fix among the enabled providers
 * when one exists, otherwise a single fresh update from the network provider, or from GPS when
 * network is off. The callback runs at once on the caller's thread for a cached fix, or later on
 * the main looper for a fresh one. A missing permission or location service ends in
 * onLocationUnavailable.
 */
package com.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device location through the system location service: the newest last known fix, or else one
 * single update from the first enabled provider. Needs the location permission.
 */
public class LocationManager {

    /**
     * Created eagerly; it holds no state, so all callers share this one instance.
     */
    private static final LocationManager ourInstance = new LocationManager();

    public static LocationManager getInstance() {
        return ourInstance;
    }

    private LocationManager() {
    }

    public interface LocationCallback {
        void onLocationReceived(Location location);

        void onLocationUnavailable();
    }

    /**
     * True when the GPS or the network provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    }

    @SuppressLint("MissingPermission")
    public void requestLocation(Context context, final LocationCallback callback) {
        // A null service makes getProviders throw, and the catch below turns that into
        // onLocationUnavailable.
        android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location best = null;
            // getProviders(true) lists only enabled providers. The fix with the largest getTime()
            // wins, e.g. a network fix at 5000 beats a GPS fix at 3000, whatever their accuracy.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                callback.onLocationReceived(best);
                return;
            }
            // Network is preferred; GPS is picked whenever network is off and is checked just
            // below.
            String provider = manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                    ? android.location.LocationManager.NETWORK_PROVIDER : android.location.LocationManager.GPS_PROVIDER;
            // True only when both providers are off, since an enabled network provider would have
            // been picked.
            if (!manager.isProviderEnabled(provider)) {
                callback.onLocationUnavailable();
                return;
            }
            // The main looper is passed, so the fresh fix reaches the callback on the main thread,
            // whichever thread made the request.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationReceived(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    // A provider turned off before its fix arrives ends the request as
                    // unavailable.
                    callback.onLocationUnavailable();
                }
            }, Looper.getMainLooper());
        } catch (Exception e) {
            // no permission or no location service
            callback.onLocationUnavailable();
        }
    }
}
