package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

/**
 * Stand-in for the Mapbox SDK's MapView (the real one is a native OpenGL renderer): a plain view
 * that hands out its MapboxMap, keeps the camera across a saved state and shows each marker's icon,
 * clickable, where the camera puts it. It draws no map.
 */
public class MapView extends FrameLayout {

    private static final String STATE_LATITUDE = "mapbox_camera_latitude";
    private static final String STATE_LONGITUDE = "mapbox_camera_longitude";
    private static final String STATE_ZOOM = "mapbox_camera_zoom";

    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(savedInstanceState.getDouble(STATE_LATITUDE),
                            savedInstanceState.getDouble(STATE_LONGITUDE)))
                    .zoom(savedInstanceState.getDouble(STATE_ZOOM))
                    .build()));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        outState.putDouble(STATE_LATITUDE, camera.target.getLatitude());
        outState.putDouble(STATE_LONGITUDE, camera.target.getLongitude());
        outState.putDouble(STATE_ZOOM, camera.zoom);
    }

    /** Nothing renders, so the start, resume, pause, stop and low-memory calls have nothing to do. */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /**
     * After this, pending map-ready and style callbacks are dropped.
     */
    public void onDestroy() {
        destroyed = true;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    /**
     * The map is handed out on the next main-loop turn, as the real map is once it has loaded.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) callback.onMapReady(mapboxMap);
        });
    }

    void showMarkers(List<Marker> markers) {
        removeAllViews();
        for (Marker marker : markers) {
            ImageView markerView = new ImageView(getContext());
            markerView.setTag(marker);
            if (marker.getIcon() != null) markerView.setImageBitmap(marker.getIcon().getBitmap());
            markerView.setContentDescription(marker.getTitle());
            markerView.setOnClickListener(v -> mapboxMap.onMarkerClick(marker));
            addView(markerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Each marker's icon is centred on its position, projected with the camera's centre and zoom.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double worldScale = Math.pow(2, camera.zoom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LatLng position = ((Marker) child.getTag()).getPosition();
            int x = (int) Math.round((MapboxMap.mercatorX(position.getLongitude())
                    - MapboxMap.mercatorX(camera.target.getLongitude())) * worldScale + getWidth() / 2.0);
            int y = (int) Math.round((MapboxMap.mercatorY(position.getLatitude())
                    - MapboxMap.mercatorY(camera.target.getLatitude())) * worldScale + getHeight() / 2.0);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
        }
    }
}
