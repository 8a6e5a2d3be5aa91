/*
 * Guides the visitor to the next stop's geoposition, showing the live distance and opening the
 * next stop once they are inside its radius. initStopActivity builds a one-second, high-accuracy
 * request and reads the target from nextStop's properties. With no target, the distance view is
 * hidden and the next button is shown. When there is a target, onStart leads from the permission
 * check to checkDeviceSettings and then startUpdates. Each fix passes through processLocation,
 * which shows the distance and calls openNext when under the radius. A denied permission or a
 * refused settings dialog puts a message on the distance view, and tapping it retries. onStop
 * removes the updates.
 */
package com.aldenor.orpheodroidui.stop.geocaching;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.next.StopNextActivity;

public class StopGeocachingActivity extends StopNextActivity {

    private static final String LOG_TAG = StopGeocachingActivity.class.getSimpleName();

    /**
     * Used when nextStop has coordinates but no outer-radius property. It is in metres because it
     * is compared with Location.distanceTo.
     */
    private static final float DEFAULT_RADIUS = 3f;
    /**
     * Update interval for the location request, in milliseconds.
     */
    private static final long INTERVAL = 1000;

    private FusedLocationProviderClient locationProviderClient;
    private LocationRequest locationRequest;

    private Location targetLocation;
    /**
     * Set only together with targetLocation, and read only when a target exists.
     */
    private float targetRadius;

    private TextView distanceView;

    /**
     * Receives fixes from requestLocationUpdates. Only the newest fix of each batch is used.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                Log.d(LOG_TAG, "onLocationResult()");
                processLocation(locationResult.getLastLocation());
            }
        }
    };

    @Override
    public void setContentView(final int layout) {
        // Ignores the layout id it is given, so the views looked up by the superclass, such as
        // stop_next_next, come from stop_geocaching.
        super.setContentView(R.layout.stop_geocaching);
    }

    @Override
    protected void initStopActivity(final Bundle savedInstanceState) {
        super.initStopActivity(savedInstanceState);
        // The same request is used for both the settings check and the updates, so the settings
        // are checked for exactly the accuracy that is asked for.
        this.locationRequest = new LocationRequest()
                .setInterval(INTERVAL).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        this.distanceView = findViewById(R.id.stop_geocaching_distance);

        initTargetLocation();
        if (targetLocation == null) {
            distanceView.setVisibility(View.GONE);
            findViewById(R.id.stop_next_next).setVisibility(View.VISIBLE);
        }

        final Integer textColor = TourMLManager.getInstance().getColorProperty(this.mStop, "poi_next_text_color");
        if (textColor != null) distanceView.setTextColor(textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a target, nothing starts and no location permission is requested.
        if (targetLocation != null) {
            // With the permission, the last known location is asked for too, so a cached fix can
            // show a distance straight away.
            if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                checkDeviceSettings();
                locationProviderClient.getLastLocation().addOnSuccessListener(this::processLocation);
            } else {
                Log.w(LOG_TAG, "Permission ACCESS_FINE_LOCATION not granted");
                // Request code 0 is not checked in onRequestPermissionsResult, which reads the
                // permission again instead.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 0);
            }
        }
    }

    @Override
    protected void onStop() {
        // Updates are removed before super.onStop so no fix arrives while stopped. onStart starts
        // them again.
        stopUpdates();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the current permission state rather than grantResults, so the outcome of any
        // permission request leads here.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            checkDeviceSettings();
        } else {
            Log.w(LOG_TAG, "User did not grant permission");
            onGpsDenied();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is not checked: any RESULT_OK starts updates, and any other result shows the
        // GPS-disabled message.
        if (resultCode == Activity.RESULT_OK) {
            startUpdates();
        } else {
            onGpsDisabled();
        }
    }

    private void checkDeviceSettings() {
        Log.d(LOG_TAG, "Check device settings");
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        // On success, updates start at once. A resolvable failure opens the system dialog, whose
        // answer comes back through onActivityResult with code 1. Other failures leave the view
        // unchanged.
        task.addOnSuccessListener(response -> startUpdates());
        task.addOnFailureListener(e -> {
            Log.w(LOG_TAG, "Location settings are not okay");
            if (e instanceof ResolvableApiException) {
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(StopGeocachingActivity.this, 1);
                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                }
            }
        });
    }

    private void startUpdates() {
        Log.d(LOG_TAG, "Start listening for location updates");
        // "..." stays until the first fix. Clearing the listener removes the retry tap set by
        // onGpsDisabled or onGpsDenied.
        distanceView.setText("...");
        distanceView.setOnClickListener(null);
        // A null looper delivers callbacks on the calling thread's looper, which is the main
        // thread here, so processLocation can touch views.
        locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void stopUpdates() {
        Log.d(LOG_TAG, "Stop listening for location updates");
        locationProviderClient.removeLocationUpdates(locationCallback);
    }

    private void processLocation(final Location location) {
        if (targetLocation != null && location != null) {
            Log.d(LOG_TAG, "processLocation: accuracy=" + location.getAccuracy() + ", provider=" + location.getProvider());
            // The distance is cut down to whole metres: 2.9 m becomes 2, below the default 3, so
            // the next stop opens, while 3.4 m becomes 3, which is not below 3.
            final int distance = Float.valueOf(location.distanceTo(targetLocation)).intValue();
            // The translated text is used as a format string that takes one integer, the distance.
            String message = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "geocaching_distance");
            distanceView.setText(String.format(message, distance));
            if (distance < this.targetRadius) {
                Log.d(LOG_TAG, "processLocation: target in proximity => go to next stop");
                openNext();
            }
        }
    }

    private void initTargetLocation() {
        if (nextStop != null) {
            final String latStr = TourMLManager.getInstance().getProperty(nextStop, "geoposition_latitude");
            final String lonStr = TourMLManager.getInstance().getProperty(nextStop, "geoposition_longitude");
            if (latStr != null && lonStr != null) {
                this.targetLocation = new Location("target");
                // A non-numeric property throws NumberFormatException from here, out of
                // initStopActivity.
                targetLocation.setLatitude(Double.parseDouble(latStr));
                targetLocation.setLongitude(Double.parseDouble(lonStr));

                final String radiusStr = TourMLManager.getInstance().getProperty(nextStop, "geoposition_outer_radius");
                this.targetRadius = radiusStr != null ? Float.parseFloat(radiusStr) : DEFAULT_RADIUS;
            } else {
                Log.w(LOG_TAG, "'" + nextStop.getTitle() + "' has no geoposition");
            }
        }
    }

    private void onGpsDisabled() {
        distanceView.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_gps_disabled"));
        // Tapping the message runs the settings check again.
        distanceView.setOnClickListener(v -> checkDeviceSettings());
    }

    private void onGpsDenied() {
        distanceView.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_gps_denied"));
        // Tapping opens this app's system details screen, where the permission can be granted; the
        // app does not ask for it again itself.
        distanceView.setOnClickListener(v -> {
            final Intent settingsIntent = new Intent();
            settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(settingsIntent);
        });
    }
}
