package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for the Mapbox SDK's UiSettings: keeps the logo and attribution switches (the
 * stand-in draws neither).
 */
public class UiSettings {

    private boolean logoEnabled = true;
    private boolean attributionEnabled = true;

    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }

    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }
}
