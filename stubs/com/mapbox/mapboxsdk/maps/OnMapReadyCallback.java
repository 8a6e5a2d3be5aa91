package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for the Mapbox SDK's OnMapReadyCallback: receives the map of a MapView.
 */
public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
