package com.mapbox.mapboxsdk.location.modes;

/**
 * Stand-in for the Mapbox SDK's location RenderMode constants.
 */
public final class RenderMode {

    public static final int COMPASS = 4;

    private RenderMode() {
    }
}
