package fr.brateria.frameworks.maplibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import fr.brateria.frameworks.maplibrary.drawingOptions.DrawingOptions;
import fr.brateria.frameworks.maplibrary.exceptions.MapLoadingException;
import fr.brateria.frameworks.maplibrary.point.DataPoint;
import fr.brateria.frameworks.maplibrary.point.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Replacement for the maker's in-house map library (not available), on the Mapbox stand-in: one
 * style URL per floor with a floor selector, data points shown with images registered to the
 * style, lines, the GPS location component, a centre-on-user button, and the listeners of each.
 */
public class MapFragment extends Fragment {

    private static final String ARG_ACCESS_TOKEN = "access_token";
    private static final String ARG_STYLE_URLS = "style_urls";
    private static final String ARG_DEFAULT_FLOOR = "default_floor";
    private static final int FIT_PADDING = 200;

    public interface OnMapFloorChangedListener {
        void onMapFloorChanged(int level);
    }

    public interface OnMapBitmapClickedListener {
        void onMapBitmapClicked(DataPoint dataPoint);
    }

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }

    public interface OnMapCenterUserPositionButtonClickedListener {
        void onMapCenterUserPositionButtonClicked();
    }

    private OnMapFloorChangedListener onMapFloorChangedListener;
    private OnMapBitmapClickedListener onMapBitmapClickedListener;
    private OnDidFinishLoadingStyleListener onDidFinishLoadingStyleListener;
    private OnMapCenterUserPositionButtonClickedListener onMapCenterUserPositionButtonClickedListener;

    /** Floors from the highest down. */
    private final Map<Integer, String> styleUrls = new TreeMap<>((a, b) -> b - a);
    private int displayedFloor;
    private MapView mapView;
    private MapboxMap mapboxMap;
    private LinearLayout floorSelector;
    private ImageButton centerUserPositionButton;

    /** Points by id, with the style image each shows (null: hidden) and its marker. */
    private final Map<String, DataPoint> dataPoints = new LinkedHashMap<>();
    private final Map<String, String> pointImages = new HashMap<>();
    private final Map<String, Marker> pointMarkers = new HashMap<>();
    private String textPropertyKey;

    private double minZoom = 0;
    private double maxZoom = 25.5;
    private boolean gpsEnabled;
    private boolean locationActivated;
    private int gpsAccuracyColor = Color.BLUE;
    private int gpsForegroundColor = Color.WHITE;
    private boolean centerButtonVisible;
    private int centerButtonColor = Color.BLACK;
    private int centerButtonImage;

    public static MapFragment newInstance(String accessToken, Map<Integer, String> styleUrlByFloor, int defaultFloor) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_ACCESS_TOKEN, accessToken);
        arguments.putSerializable(ARG_STYLE_URLS, new HashMap<>(styleUrlByFloor));
        arguments.putInt(ARG_DEFAULT_FLOOR, defaultFloor);
        MapFragment fragment = new MapFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styleUrls.putAll((Map<Integer, String>) requireArguments().getSerializable(ARG_STYLE_URLS));
        displayedFloor = requireArguments().getInt(ARG_DEFAULT_FLOOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Mapbox.getInstance(context, requireArguments().getString(ARG_ACCESS_TOKEN));
        FrameLayout root = new FrameLayout(context);

        mapView = new MapView(context);
        mapView.onCreate(savedInstanceState);
        root.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        int margin = (int) (5 * context.getResources().getDisplayMetrics().density);
        floorSelector = new LinearLayout(context);
        floorSelector.setOrientation(LinearLayout.VERTICAL);
        for (int floor : styleUrls.keySet()) {
            TextView floorView = new TextView(context);
            floorView.setText(String.valueOf(floor));
            floorView.setGravity(Gravity.CENTER);
            floorView.setPadding(margin * 3, margin * 2, margin * 3, margin * 2);
            floorView.setTag(floor);
            floorView.setOnClickListener(v -> setDisplayedFloor(floor));
            floorSelector.addView(floorView);
        }
        FrameLayout.LayoutParams floorParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        floorParams.setMargins(margin, margin, margin, margin);
        root.addView(floorSelector, floorParams);
        showDisplayedFloor();

        centerUserPositionButton = new ImageButton(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        centerUserPositionButton.setBackground(circle);
        centerUserPositionButton.setOnClickListener(v -> {
            if (onMapCenterUserPositionButtonClickedListener != null) {
                onMapCenterUserPositionButtonClickedListener.onMapCenterUserPositionButtonClicked();
            }
        });
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(margin * 10, margin * 10, Gravity.BOTTOM | Gravity.END);
        buttonParams.setMargins(margin, margin, margin, margin);
        root.addView(centerUserPositionButton, buttonParams);
        showCenterButton();

        mapView.getMapAsync(map -> {
            mapboxMap = map;
            map.setMinZoomPreference(minZoom);
            map.setMaxZoomPreference(maxZoom);
            map.setOnMarkerClickListener(this::onMarkerClick);
            loadStyle();
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
        mapboxMap = null;
        locationActivated = false;
    }

    public void setOnMapFloorChangedListener(OnMapFloorChangedListener listener) {
        onMapFloorChangedListener = listener;
    }

    public void setOnMapBitmapClickedListener(OnMapBitmapClickedListener listener) {
        onMapBitmapClickedListener = listener;
    }

    public void setOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        onDidFinishLoadingStyleListener = listener;
    }

    public void setOnMapCenterUserPositionButtonClickedListener(OnMapCenterUserPositionButtonClickedListener listener) {
        onMapCenterUserPositionButtonClickedListener = listener;
    }

    // ------------------------------------------------------------------ floors and style

    public View getFloorSelector() {
        return floorSelector;
    }

    /**
     * Shows another floor's style: the floor listener hears of it first, then the points of the
     * old style are gone and the style listener is called once the new one has loaded.
     */
    public void setDisplayedFloor(int level) {
        if (level == displayedFloor || !styleUrls.containsKey(level)) return;
        displayedFloor = level;
        showDisplayedFloor();
        if (onMapFloorChangedListener != null) onMapFloorChangedListener.onMapFloorChanged(level);
        if (mapboxMap != null) loadStyle();
    }

    private void showDisplayedFloor() {
        for (int i = 0; i < floorSelector.getChildCount(); i++) {
            TextView floorView = (TextView) floorSelector.getChildAt(i);
            boolean selected = floorView.getTag().equals(displayedFloor);
            floorView.setSelected(selected);
            floorView.setBackgroundColor(selected ? Color.DKGRAY : Color.WHITE);
            floorView.setTextColor(selected ? Color.WHITE : Color.BLACK);
        }
    }

    private void loadStyle() {
        clearPoints();
        mapboxMap.setStyle(new Style.Builder().fromUri(styleUrls.get(displayedFloor)), style -> {
            if (gpsEnabled) activateLocation();
            if (onDidFinishLoadingStyleListener != null) onDidFinishLoadingStyleListener.onDidFinishLoadingStyle();
        });
    }

    private void clearPoints() {
        for (Marker marker : pointMarkers.values()) mapboxMap.removeMarker(marker);
        pointMarkers.clear();
        dataPoints.clear();
        pointImages.clear();
    }

    /**
     * Ignored while no style is loaded: images belong to the style.
     */
    public void addImageToStyle(Bitmap bitmap, String imageId) {
        if (mapboxMap == null || mapboxMap.getStyle() == null) return;
        mapboxMap.getStyle().addImage(imageId, bitmap);
        for (Map.Entry<String, String> entry : pointImages.entrySet()) {
            if (imageId.equals(entry.getValue())) showPoint(entry.getKey());
        }
    }

    // ------------------------------------------------------------------ points and lines

    /**
     * Shows the points, each with the default image, replacing those shown before when asked.
     *
     * @throws MapLoadingException while the map or its style is not loaded
     */
    public void displayBitmaps(List<DataPoint> points, DrawingOptions drawingOptions, String defaultImageId,
                               boolean replacePrevious) throws MapLoadingException {
        if (mapboxMap == null || mapboxMap.getStyle() == null) {
            throw new MapLoadingException("The map style is not loaded yet");
        }
        if (replacePrevious) {
            clearPoints();
        }
        for (DataPoint point : points) {
            dataPoints.put(point.getId(), point);
            pointImages.put(point.getId(), defaultImageId);
            showPoint(point.getId());
        }
    }

    public void setAnnotationImage(String dataPointId, String imageId) {
        if (!dataPoints.containsKey(dataPointId)) return;
        pointImages.put(dataPointId, imageId);
        showPoint(dataPointId);
    }

    public void hideAnnotationImage(String dataPointId) {
        if (!dataPoints.containsKey(dataPointId)) return;
        pointImages.put(dataPointId, null);
        showPoint(dataPointId);
    }

    /**
     * Writes each point's value of the property over its image.
     */
    public void addTextOverlayLayer(String layerId, String propertyKey) {
        textPropertyKey = propertyKey;
        for (String id : dataPoints.keySet()) showPoint(id);
    }

    public void displayLine(List<Point> points, String id, DrawingOptions drawingOptions) {
        if (mapboxMap == null) return;
        List<LatLng> latLngs = new ArrayList<>();
        for (Point point : points) latLngs.add(new LatLng(point.getLatitude(), point.getLongitude()));
        mapboxMap.addPolyline(new PolylineOptions().addAll(latLngs)
                .color(drawingOptions.getMainColor()).width(drawingOptions.getWidth()));
    }

    private void showPoint(String id) {
        Marker shown = pointMarkers.remove(id);
        if (shown != null) mapboxMap.removeMarker(shown);
        String imageId = pointImages.get(id);
        if (imageId == null || mapboxMap == null || mapboxMap.getStyle() == null) return;

        DataPoint point = dataPoints.get(id);
        Bitmap image = mapboxMap.getStyle().getImage(imageId);
        JsonElement text = textPropertyKey == null || point.getProperties() == null
                ? null : point.getProperties().get(textPropertyKey);
        pointMarkers.put(id, mapboxMap.addMarker(new MarkerOptions()
                .position(new LatLng(point.getLatitude(), point.getLongitude()))
                .icon(image == null ? null : IconFactory.getInstance(requireContext()).fromBitmap(image))
                .setTitle(text == null ? null : text.getAsString())));
    }

    private boolean onMarkerClick(Marker marker) {
        for (Map.Entry<String, Marker> entry : pointMarkers.entrySet()) {
            if (entry.getValue() == marker && onMapBitmapClickedListener != null) {
                onMapBitmapClickedListener.onMapBitmapClicked(dataPoints.get(entry.getKey()));
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ camera

    public void setCameraMinZoom(float zoom) {
        minZoom = zoom;
        if (mapboxMap != null) mapboxMap.setMinZoomPreference(zoom);
    }

    public void setCameraMaxZoom(float zoom) {
        maxZoom = zoom;
        if (mapboxMap != null) mapboxMap.setMaxZoomPreference(zoom);
    }

    /**
     * Centres the map on the point, keeping the zoom.
     */
    public void setCameraPosition(Point point) {
        if (mapboxMap == null) return;
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(point.getLatitude(), point.getLongitude()))
                .zoom(mapboxMap.getCameraPosition().zoom)
                .build()));
    }

    /**
     * Fits the points in the view; a single point is only centred.
     */
    public void resetZoom(List<Point> points) {
        if (mapboxMap == null || points.isEmpty()) return;
        if (points.size() == 1) {
            setCameraPosition(points.get(0));
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Point point : points) builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), FIT_PADDING));
    }

    // ------------------------------------------------------------------ user position

    public void setGPSLocationEnabled(boolean enabled) {
        gpsEnabled = enabled;
        if (mapboxMap == null || mapboxMap.getStyle() == null) return;
        if (enabled) {
            activateLocation();
        } else if (locationActivated) {
            mapboxMap.getLocationComponent().setLocationComponentEnabled(false);
        }
    }

    public void setGPSLocationComponentColors(int accuracyColor, int foregroundColor) {
        gpsAccuracyColor = accuracyColor;
        gpsForegroundColor = foregroundColor;
        if (gpsEnabled && mapboxMap != null && mapboxMap.getStyle() != null) activateLocation();
    }

    /**
     * @return the user's last known position, or null when GPS is off or no fix is known
     */
    public Point getGPSLocation() {
        if (!gpsEnabled || mapboxMap == null || mapboxMap.getStyle() == null) return null;
        Location location = mapboxMap.getLocationComponent().getLastKnownLocation();
        return location == null ? null : new Point(location.getLatitude(), location.getLongitude());
    }

    private void activateLocation() {
        locationActivated = true;
        mapboxMap.getLocationComponent().activateLocationComponent(activationOptions());
        mapboxMap.getLocationComponent().setLocationComponentEnabled(true);
    }

    private LocationComponentActivationOptions activationOptions() {
        return LocationComponentActivationOptions.builder(requireContext(), mapboxMap.getStyle())
                .locationComponentOptions(LocationComponentOptions.builder(requireContext())
                        .accuracyColor(gpsAccuracyColor)
                        .foregroundTintColor(gpsForegroundColor)
                        .build())
                .build();
    }

    // ------------------------------------------------------------------ centre-on-user button

    public View getCenterUserPositionButton() {
        return centerUserPositionButton;
    }

    public void setCenterUserPositionButtonVisible(boolean visible) {
        centerButtonVisible = visible;
        showCenterButton();
    }

    public void setCenterUserPositionButtonColor(int color) {
        centerButtonColor = color;
        showCenterButton();
    }

    public void setCenterUserPositionButtonImage(int drawableRes) {
        centerButtonImage = drawableRes;
        showCenterButton();
    }

    private void showCenterButton() {
        if (centerUserPositionButton == null) return;
        centerUserPositionButton.setVisibility(centerButtonVisible ? View.VISIBLE : View.GONE);
        ((GradientDrawable) centerUserPositionButton.getBackground()).setColor(centerButtonColor);
        if (centerButtonImage != 0) centerUserPositionButton.setImageResource(centerButtonImage);
    }
}
