package com.caltenor.ai.mdisdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;

import mdi.sdk.MapUtils;

/**
 * Takes the newest last-known location from the device's providers.
 */
public class LocationTracker {
    public Location lastLocation;

    public interface Callback {
        void onLocation(HashMap<String, Object> values);
    }

    /**
     * Without a location permission nothing is read. Otherwise the newest last-known location
     * becomes lastLocation and its values go to the callback.
     */
    public void start(Context context, Callback callback) {
        // Either location permission is enough to go on.
        if (!MapUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                && !MapUtils.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // Only enabled providers are asked.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // The newest fix wins. On equal times the provider listed first is kept.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        // With no location the callback is not called and lastLocation keeps its previous value.
        if (newest == null) {
            return;
        }
        lastLocation = newest;
        HashMap<String, Object> values = new HashMap<>();
        // The values are boxed as Double, Float, Long and String.
        values.put("latitude", newest.getLatitude());
        values.put("longitude", newest.getLongitude());
        values.put("locationAccuracy", newest.getAccuracy());
        values.put("locationTime", newest.getTime());
        values.put("locationProvider", newest.getProvider());
        callback.onLocation(values);
    }
}
