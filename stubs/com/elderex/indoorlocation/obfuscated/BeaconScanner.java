// Stand-in for the SDK's scanner that, despite its name, follows the GPS: it forwards the GPS
// provider's fixes to its listener while running.
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class BeaconScanner implements LocationListener {
    private final LocationManager locationManager;
    private final BeaconScanListener listener;
    public boolean running;

    public BeaconScanner(Context context, BeaconScanListener listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    /** Needs the fine-location permission; without it the scanner stays stopped. */
    public void start() {
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            running = true;
        } catch (SecurityException e) {
            running = false;
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
        running = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onGpsLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public interface BeaconScanListener {
        void onGpsLocationChanged(Location location);

        void onSensorStateChanged(int state);
    }
}
