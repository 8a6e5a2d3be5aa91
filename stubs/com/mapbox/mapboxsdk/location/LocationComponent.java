package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Stand-in for the Mapbox SDK's LocationComponent: keeps its activation, switch, render mode and
 * options, and answers the last known location from Android's location manager (newest GPS or
 * network fix). It draws no puck.
 */
public class LocationComponent {

    private final Context context;
    private LocationComponentActivationOptions activationOptions;
    private boolean enabled;

    public LocationComponent(Context context) {
        this.context = context;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        activationOptions = options;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        checkActivated();
        this.enabled = enabled;
    }

    /**
     * The mode is ignored here, whereas the SDK changes how the puck is drawn.
     */
    public void setRenderMode(int renderMode) {
        checkActivated();
    }

    /**
     * @return the newest fix, or null when disabled, without permission or without any fix
     * @throws IllegalStateException before activateLocationComponent
     */
    public Location getLastKnownLocation() {
        checkActivated();
        if (!enabled) return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
        return newest;
    }

    private void checkActivated() {
        if (activationOptions == null) {
            throw new IllegalStateException("The location component is not activated");
        }
    }
}
