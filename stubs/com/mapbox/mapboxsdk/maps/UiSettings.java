package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for the Mapbox SDK's UiSettings: the stand-in draws neither logo nor attribution.
 */
public class UiSettings {

    public void setLogoEnabled(boolean enabled) {
    }

    public void setAttributionEnabled(boolean enabled) {
    }
}
