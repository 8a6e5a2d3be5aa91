/*
 * Replaces the fused location client and the settings client of Play services with calls onto the
 * platform LocationManager, for tests that declare these shadows. A GPS fix set on that manager
 * then reaches the app's LocationCallback as a LocationResult holding that one location. Each
 * shadow client keeps a map from callback to listener: requestLocationUpdates registers and
 * records a GPS listener, and removeLocationUpdates unregisters the one recorded for the same
 * callback. The settings check succeeds only while the GPS provider is enabled.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Google Play services' fused location, as a device gives it: the GPS fixes of Android's
 * LocationManager (Robolectric's shadow) reach the client's callbacks, and the location settings
 * are met while GPS is on.
 */
public class ShadowFusedLocation {

    /**
     * Looked up on each call, so it follows the application of whichever test is running.
     */
    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Implements(FusedLocationProviderClient.class)
    public static class Client {
        /**
         * Lets removeLocationUpdates find the platform listener that was registered for a
         * callback.
         */
        private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

        @Implementation
        protected Task<Location> getLastLocation() {
            // Gives the last GPS fix, or a null location when the manager has none yet.
            return Tasks.forResult(locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }

        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            // Each platform fix is wrapped in a one-element LocationResult for the app's callback.
            LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            listeners.put(callback, listener);
            // A minimum distance of 0 lets every fix through at the requested interval; a null
            // looper falls back to the main one.
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener,
                    looper != null ? looper : Looper.getMainLooper());
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            LocationListener listener = listeners.remove(callback);
            // A callback that was never registered removes nothing, and the task still succeeds.
            if (listener != null) locationManager().removeUpdates(listener);
            return Tasks.forResult(null);
        }
    }

    @Implements(SettingsClient.class)
    public static class Settings {
        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            // Success carries a null response; with GPS off the check fails with an ApiException
            // holding a settings-unavailable status.
            return locationManager().isProviderEnabled(LocationManager.GPS_PROVIDER) ? Tasks.forResult(null)
                    : Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
    }
}
