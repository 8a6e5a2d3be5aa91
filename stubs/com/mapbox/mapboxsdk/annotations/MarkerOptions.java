/*
 * No position check here; the SDK throws InvalidMarkerPositionException.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in for the Mapbox SDK's MarkerOptions: what MapboxMap.addMarker makes a marker from.
 */
public class MarkerOptions {

    LatLng position;
    Icon icon;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions setTitle(String title) {
        this.title = title;
        return this;
    }

    public Marker getMarker() {
        return new Marker(this);
    }
}
