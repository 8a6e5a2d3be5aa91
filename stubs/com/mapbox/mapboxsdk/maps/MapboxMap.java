package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Mapbox SDK's MapboxMap (the real one drives a native renderer): keeps the
 * style, camera, markers, polylines and location component the app sets, loads a style on the
 * next main-loop turn and calls back the style and marker-click listeners. It draws no map; its
 * MapView shows the markers' icons where the camera puts them.
 */
public class MapboxMap {

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private Style style;
    private Style loadingStyle;
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private OnMarkerClickListener onMarkerClickListener;
    private LocationComponent locationComponent;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * The style is loaded on the next main-loop turn; a later call replaces a style still loading.
     */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded onStyleLoaded) {
        final Style newStyle = builder.build();
        style = null;
        loadingStyle = newStyle;
        handler.post(() -> {
            if (loadingStyle != newStyle || mapView.isDestroyed()) return;
            loadingStyle = null;
            style = newStyle;
            if (onStyleLoaded != null) onStyleLoaded.onStyleLoaded(newStyle);
        });
    }

    /**
     * @return the style, or null while it loads
     */
    public Style getStyle() {
        return style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        markers.add(marker);
        mapView.showMarkers(markers);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        mapView.showMarkers(markers);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Returns nothing here, whereas the SDK returns the Polyline it adds.
     */
    public void addPolyline(PolylineOptions polylineOptions) {
        polylines.add(polylineOptions);
    }

    public List<PolylineOptions> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        double zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        cameraPosition = new CameraPosition.Builder().target(position.target).zoom(zoom).build();
        mapView.requestLayout();
    }

    /**
     * Moves at once: there is no animation to run.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public LocationComponent getLocationComponent() {
        if (locationComponent == null) {
            locationComponent = new LocationComponent(mapView.getContext());
        }
        return locationComponent;
    }

    public int getWidth() {
        return mapView.getWidth();
    }

    public int getHeight() {
        return mapView.getHeight();
    }

    void onMarkerClick(Marker marker) {
        // The listener's result is ignored here; in the SDK, false selects the marker and shows
        // its info window.
        if (onMarkerClickListener != null) {
            onMarkerClickListener.onMarkerClick(marker);
        }
    }

    /**
     * Web Mercator x of a longitude, in pixels of the 512 px world at zoom 0.
     */
    public static double mercatorX(double longitude) {
        return (longitude + 180) / 360 * 512;
    }

    /**
     * Web Mercator y of a latitude (growing southwards), in pixels of the 512 px world at zoom 0.
     */
    public static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 512;
    }
}
