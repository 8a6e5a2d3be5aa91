/*
 * Shows a tour stop's Mapbox map with one marker per stop and, when the app's resources allow it,
 * the user's position. onCreateView builds every marker icon up front, then waits for the map
 * asynchronously, loads the style and starts downloading the stop's assets. Markers are first
 * placed once all assets are downloaded: populateMap draws them, resetZoom fits the camera around
 * them, and checkScenarioCentering moves to the latest visited stop for chained tours. Each later
 * onResume calls refresh, which rebuilds the markers once the map is ready. Every lifecycle
 * callback is forwarded to the MapView, which needs them to run.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.MapFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerAuto;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerState;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This class extends the {@link MapFragment} class to display a Mapbox map that contains one or
 * more markers and, when enabled, the user's position.
 */
public class StopMapBoxFragment extends MapFragment {
    protected MapView mapView;
    protected MapboxMap mapboxMap;
    protected IconFactory iconFactory;
    /**
     * Markers currently on the map, kept so populateMap can remove them before adding new ones;
     * without it each refresh would stack duplicate markers.
     */
    protected List<com.mapbox.mapboxsdk.annotations.Marker> mapboxMarkers = new ArrayList<>();
    /**
     * Normal icons keyed by stop id, filled once in createMarkerIcons and read by getIcon.
     */
    protected HashMap<String, Icon> markersIcon = new HashMap<>();
    /**
     * Visited or locked icons keyed by stop id; a MarkerState without a visited bitmap gets no
     * entry here, so a lookup for it returns null.
     */
    protected HashMap<String, Icon> markersIconPressed = new HashMap<>();

    /**
     * The center position is used in order to highlight that the chosen position is mapped to the
     * real world position
     */
    protected View centerUserPosition;

    // ============================================================================================
    // Initializing methods
    // ============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The factory must exist before createMarkerIcons, which turns every marker bitmap into an
        // Icon.
        iconFactory = IconFactory.getInstance(container.getContext());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.stop_mapbox, container, false);

        mapView = view.findViewById(R.id.stop_mapbox_mapview);
        // Required: pass your bundle to the #onCreate(Bundle) method!
        mapView.onCreate(savedInstanceState);

        centerUserPosition = view.findViewById(R.id.stop_mapbox_center_user_position);
        // The button's circle uses the tour's colour, falling back to the theme marker colour and
        // then to black.
        Integer color = TourMLManager.getInstance().getColorProperty(mTour, "tour_color");
        if (color == null) {
            color = ThemeManager.getInstance().getColor("theme_map_marker_bg_color", Color.BLACK);
        }
        // The cast requires the button's background to be a GradientDrawable; setColor tints that
        // shape in place.
        GradientDrawable centerCircleGradient = ((GradientDrawable) centerUserPosition.getBackground());
        centerCircleGradient.setColor(color);


        // Icons are built once, before the map is ready; populateMap and refresh only look them up
        // by stop id afterwards.
        createMarkerIcons();

        // Runs once the map is ready; storing the map in the field is what refresh checks to know
        // it may draw markers.
        mapView.getMapAsync(mapboxMap -> {
            StopMapBoxFragment.this.mapboxMap = mapboxMap;

            final String styleURL = getStyleURL(container.getContext(), mStop);

            // The style is chosen per stop by getStyleURL.
            mapboxMap.setStyle(new Style.Builder().fromUri(styleURL),
                    new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(@NonNull Style style) {
                            // The location component is activated only inside the style callback,
                            // because its activation options need a loaded Style.
                            if (shouldEnableUserLocation()) {
                                enableLocationComponent();
                            }
                        }
                    });
            // Hides the Mapbox logo and attribution overlays.
            mapboxMap.getUiSettings().setLogoEnabled(false);
            mapboxMap.getUiSettings().setAttributionEnabled(false);

            // The button is shown only when the stop property is exactly "true"; a missing or
            // different value leaves the layout's own visibility.
            if (TourMLManager.getInstance().getProperty(mStop, "mapbox_display_center_position_button") != null) {
                if (TourMLManager.getInstance().getProperty(mStop, "mapbox_display_center_position_button").equals("true")) {
                    centerUserPosition.setVisibility(View.VISIBLE);

                    // Tapping recentres on the last known position at the current zoom, and does
                    // nothing when getUserLocation returns null.
                    centerUserPosition.setOnClickListener((View view1) -> {
                        mapView.getMapAsync(map -> {
                            Location userLocation = getUserLocation();
                            if (userLocation != null) {
                                LatLng positionLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                                centerMap(positionLatLng);
                            }
                        });
                    });
                }
            }

            // Open the stop of a clicked marker
            mapboxMap.setOnMarkerClickListener(marker -> {
                // The marker title holds the stop id set in populateMap, so the click is mapped
                // back to a stop through it.
                if (isClickable(marker.getTitle())) {
                    Location userLocation = getUserLocation();
                    // The current position is stored on the application before the stop opens,
                    // when one is known.
                    if (userLocation != null && getActivity() != null) {
                        ((BrateriaApplication) getActivity().getApplication()).setLocation(userLocation);
                    }
                    openStop(marker.getTitle(), false);
                }
                // Returning true consumes the click, so Mapbox does not show its default info
                // window.
                return true;
            });

            // Markers are drawn only after every stop asset is downloaded; until then the map
            // shows only its style.
            DownloadManager.getInstance().downloadStopAssets(getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onDownloadedAsset(DownloadAsset downloadedAsset) {

                }

                @Override
                public void onStartDownload() {
                    LOG.debug("Download Started");
                }

                @Override
                public void onDownloadedAllAssets() {
                    LOG.debug("Map assets are ready");
                    // If the fragment is no longer attached there is no activity to draw through,
                    // so the callback stops here.
                    if (getActivity() == null) {
                        return;
                    }
                    // runOnUiThread is used so the map is only changed from the UI thread.
                    getActivity().runOnUiThread(() -> {
                        // Order matters: markers are placed, the camera is fitted to them, and
                        // only then moved to the latest visited stop.
                        populateMap();
                        resetZoom();
                        checkScenarioCentering();
                    });
                }
            });

        });

        return view;
    }

    /**
     * Moves only the camera target and keeps the current zoom; mapboxMap must already be set.
     */
    private void centerMap(LatLng latLng) {
        LOG.debug("centerMap(" + latLng + ")");
        CameraPosition position = new CameraPosition.Builder()
                .target(latLng)
                .zoom(mapboxMap.getCameraPosition().zoom)
                .build();

        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    // ============================================================================================
    // Interface setup
    // ============================================================================================

    final void populateMap() {
        // Removes every marker added before and adds one per marker that has both a GPS position
        // and a stop; a marker whose getIcon result is null is left off the map, for example a
        // chained-tour stop that is neither the intro nor visited.
        LOG.debug("populateMap()");
        if (mapboxMarkers != null) {
            for (com.mapbox.mapboxsdk.annotations.Marker marker : mapboxMarkers) {
                mapboxMap.removeMarker(marker);
            }
        }
        mapboxMarkers = new ArrayList<>();

        // For each marker
        for (com.aldenor.orpheodroidui.menu.fragments.map.Marker marker : markers) {
            // If the marker has a location and a stop associated
            if (marker.positionGPS != null && marker.stop != null) {
                // Parse the location
                double latitude = marker.positionGPS.getLatitude();
                double longitude = marker.positionGPS.getLongitude();
                LatLng position = null;
                // An out-of-range coordinate makes LatLng throw; the error is printed and that
                // marker is skipped.
                try {
                    position = new LatLng(latitude, longitude);
                } catch (IllegalArgumentException e){
                    e.printStackTrace();
                }

                if (position != null) {
                    // Define the markers icon
                    Icon icon = getIcon(marker.stop.getId());
                    if (icon != null){
                        // The title is set to the stop id, which the click listener and
                        // isClickable rely on.
                        mapboxMarkers.add(mapboxMap.addMarker(new MarkerOptions()
                                .position(position)
                                .icon(icon)
                                .setTitle(marker.stop.getId())));
                    }
                }
            }
        }

        // When the stop names a GeoJSON source, an async task draws it over the map on every
        // populate.
        if (TourMLManager.getInstance().getProperty(mStop, "mapbox_geojson") != null) {
            DrawGeoJsonTask task = new DrawGeoJsonTask(getContext(), mapboxMap);
            String geoJsonUrl = TourMLManager.getInstance().getProperty(mStop, "mapbox_geojson");
            task.execute(geoJsonUrl);
        }
    }

    /**
     * This method sets the mapboxMap zoom level to display all of the markers on screen.
     */
    final void resetZoom() {
        // Fits the camera only when at least two markers have a position; for example, three
        // markers where one lacks GPS give two included points and a bounds fit with 200 px
        // padding, while one point leaves the camera unchanged.
        LOG.debug("resetZoom()");
        if (markers.size() > 1) {
            // Create a new builder to build the bounds
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Include all the markers positions into the bounds
            int includedCount = 0;
            for (com.aldenor.orpheodroidui.menu.fragments.map.Marker marker : markers) {
                // Markers without a position are skipped, as in populateMap.
                if (marker.positionGPS == null) {
                    continue;
                }
                builder.include(new LatLng(marker.positionGPS.latitude, marker.positionGPS.longitude));
                includedCount++;
            }

            // Padding around the bounds
            final int padding = 200;

            // Update the camera position
            if (includedCount > 1) {
                mapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
            }
        } else {
            LOG.debug("resetZoom: not enough markers => skip zoom");
        }
    }


    /**
     * For chained tours, the intro stop and visited stops use the normal icon when clickable and
     * the pressed one otherwise, and all other stops get null, which hides them. Without chaining,
     * stops already played in this run use the pressed icon and the rest use the normal one.
     */
    private Icon getIcon(String id) {
        if (ScenarioManager.hasChaining(mTour)) {
            if (ScenarioManager.isIntro(mTour, id) || ScenarioManager.isVisited(getContext(), mTour.getId(), id)) {
                if (isClickable(id)) {
                    return markersIcon.get(id);
                } else {
                    return markersIconPressed.get(id);
                }
            } else {
                return null;
            }
        } else {
            if (BrateriaApplication.alreadyPlayedStopIds.contains(id)) {
                return markersIconPressed.get(id);
            }else {
                return markersIcon.get(id);
            }
        }
    }

    /**
     * Without chaining every stop opens; with chaining only the stop accepted by
     * ScenarioManager.isLatestVisited does.
     */
    private boolean isClickable(String id){
        if (!ScenarioManager.hasChaining(mTour)) {
            return true;
        }

        return ScenarioManager.isLatestVisited(getContext(), mTour, id, markers);
    }

    final void checkScenarioCentering() {
        if (ScenarioManager.hasChaining(mTour)) {
            resetZoom(); // Needs to be done so the zoom is done before the centering
            com.aldenor.orpheodroidui.menu.fragments.map.Marker latestMarker = ScenarioManager.findLatestVisited(getContext(), mTour, markers);
            // When no marker counts as latest visited, or it has no position, the camera keeps the
            // fitted bounds.
            if (latestMarker != null && latestMarker.positionGPS != null) {
                centerMap(new LatLng(latestMarker.positionGPS.latitude, latestMarker.positionGPS.longitude));
            }
        }
    }


    /**
     * Makes two base bitmaps from the same marker drawable, one filled with the theme colour and
     * one grey, both with the theme border. A MarkerState marker uses its own images. A MarkerAuto
     * marker gets its title written onto a copy of each base bitmap.
     */
    private void createMarkerIcons() {

        // --------------------------------------------------- Normal icons

        // Get the marker drawable
        Drawable drawableNormal = getResources().getDrawable(R.drawable.mapbox_marker);
        // getCurrent returns the shape that is actually drawn; the cast requires it to be a
        // GradientDrawable.
        GradientDrawable gradientNormal = (GradientDrawable) drawableNormal.getCurrent();

        int bgColorNormal = ThemeManager.getInstance().getColor("theme_map_marker_bg_color", getResources().getColor(R.color.map_poi_bg));
        int borderColor = ThemeManager.getInstance().getColor("theme_map_marker_border_color", Color.TRANSPARENT);

        // Set the marker icon style
        gradientNormal.setColor(bgColorNormal);
        gradientNormal.setStroke((int) getResources().getDimension(R.dimen.map_marker_stroke_width), borderColor);

        gradientNormal.invalidateSelf();


        // Generate the marker with the specified colors
        Bitmap iconBitmapNormal = ImageFactory.drawableToBitmap(drawableNormal);

        // --------------------------------------------------- Pressed icons

        // Get the marker drawable
        Drawable drawablePressed = getResources().getDrawable(R.drawable.mapbox_marker);
        GradientDrawable gradientPressed = (GradientDrawable) drawablePressed.getCurrent();

        // Set the marker icon style
        gradientPressed.setColor(Color.GRAY);
        gradientPressed.setStroke((int) getResources().getDimension(R.dimen.map_marker_stroke_width), borderColor);

        gradientPressed.invalidateSelf();


        // Generate the marker with the specified colors
        Bitmap iconBitmapPressed = ImageFactory.drawableToBitmap(drawablePressed);

        for (com.aldenor.orpheodroidui.menu.fragments.map.Marker marker : markers) {
            // Markers with their own images use them, other markers get their title drawn on the default icon
            if (marker instanceof MarkerState){
                MarkerState markerState = (MarkerState) marker;
                Bitmap combinedBitmap = markerState.getImageNormal();

                Icon icon = iconFactory.fromBitmap(combinedBitmap);
                markersIcon.put(markerState.stop.getId(), icon);

                Bitmap combinedBitmapPressed = markerState.getAlreadyVisitedBitmap();

                // Without a visited bitmap no pressed icon is stored, so getIcon returns null
                // whenever this stop would need it, and the marker is not shown.
                if (combinedBitmapPressed==null){
                    continue;
                }
                // Create the marker with the specified icon
                icon = iconFactory.fromBitmap(combinedBitmapPressed);

                markersIconPressed.put(markerState.stop.getId(), icon);
            }else if (marker instanceof MarkerAuto){
                MarkerAuto markerAuto = (MarkerAuto)marker;
                // A mutable copy is drawn on because writeOnBitmap paints in place, which keeps
                // the base bitmap clean for the next marker.
                Bitmap combinedBitmap = writeOnBitmap(iconBitmapNormal.copy(Bitmap.Config.ARGB_8888, true), markerAuto.title);
                Icon icon = iconFactory.fromBitmap(combinedBitmap);
                markersIcon.put(markerAuto.stop.getId(), icon);

                Bitmap combinedBitmapPressed = writeOnBitmap(iconBitmapPressed.copy(Bitmap.Config.ARGB_8888, true), markerAuto.title);
                icon = iconFactory.fromBitmap(combinedBitmapPressed);
                markersIconPressed.put(markerAuto.stop.getId(), icon);
            }
        }
    }

    @Override
    public void clear() {

    }


    // ============================================================================================
    // Lifecycle methods
    // ============================================================================================
    @Override
    public void onResume() {
        // refresh redraws markers on each resume so visited and clickable states are current.
        super.onResume();
        // MapView requires each fragment lifecycle event to be forwarded for rendering and
        // resources to work.
        mapView.onResume();
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is destroyed with the fragment's view, since the MapView belongs to that view.
        mapView.onDestroy();
    }

    /**
     * Before the map is ready nothing is drawn here; the download callback does the first
     * population. Unlike that callback, refresh does not fit bounds unless checkScenarioCentering
     * does it for a chained tour.
     */
    @Override
    public void refresh() {
        // Update the action bar
        updateActionBar();


        // If the mapboxMap is ready
        if (mapboxMap != null) {
            // Populate the mapboxMap
            populateMap();
            // Check if the scenario needs the map to be centered to a specific point
            checkScenarioCentering();
        }

        // Force fragment redraw
        if (isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout)) {
            if (mapView != null) {
                // Posting with no delay runs requestLayout on a later pass of the UI message loop,
                // after the current work ends.
                mapView.postDelayed(() -> mapView.requestLayout(), 0L);
            }
        }
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();


        // The action bar is changed only while this fragment is the current one, so a hidden
        // fragment cannot alter it.
        if (brateriaActivityCallback != null && brateriaActivityCallback.isCurrentFragment(this) && getActivity() != null) {
            final IBrateriaActionBar brateriaActionBar = brateriaActivityCallback.getBrateriaActionBar();

            // The back button appears only when other activities lie below this one in the task,
            // and it finishes this activity.
            if (!getActivity().isTaskRoot()) {
                // Show the back button
                brateriaActionBar.displayBack(true);

                // Set the back button listener to finish this activity
                brateriaActionBar.setOnClickBackListener(view -> getActivity().finish());
            } else {
                brateriaActionBar.displayBack(false);
            }
        }
    }

    @Override
    public void updateUserPosition(double longitude, double latitude, double altitude, float accuracy) {

    }


    /**
     * Draws the text in white, centred horizontally, onto the given bitmap, which must be mutable.
     * The baseline is moved 7 dp below the middle so the text sits about centred; if 7 dp is 14
     * px, a 100 by 120 px bitmap gets x 50 and baseline 74. Returns null when the fragment has no
     * context.
     */
    public Bitmap writeOnBitmap(Bitmap bitmap, String text) {
        Context context = getContext();
        if (context == null) return null;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        paint.setTextSize(getResources().getDimension(R.dimen.textSubtitle1));
        paint.setTextAlign(Paint.Align.CENTER);

        int offset = 7;
        float shiftTextToCenter = ImageFactory.convertDpToPixel(context, offset);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, bitmap.getWidth() / 2f, (bitmap.getHeight() / 2f) + shiftTextToCenter, paint);
        return bitmap;
    }

    public static String getStyleURL(Context context, Stop stop) {
        String accountName = context.getResources().getString(R.string.mapbox_account_name);
        String b = ThemeManager.getInstance().getPropertyString("settings_mapbox_account_name");
        if (b != null) {
            accountName = b;
        }

        String defaultStyle = context.getResources().getString(R.string.mapbox_default_style);
        String tourUuid = defaultStyle;
        b = ThemeManager.getInstance().getPropertyString("tours_mapbox_uuid");
        if (b != null) {
            tourUuid = b;
        }

        String mapUuid = com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager.getInstance().getProperty(stop, Arrays.asList("map_mapbox_ID", "mapbox_uuid"));
        if (mapUuid == null) {
            mapUuid = tourUuid;
        }

        return "mapbox://styles/" + accountName + "/" + mapUuid;
    }


    // --------------------------------------------------- Location Component

    /**
     * Enables the location component.
     * <p>
     * This method will enable the location component if the location permissions
     * have been granted and the map style is loaded.
     * </p>
     */
    private void enableLocationComponent()
    {
        // Without context, map or granted permission nothing happens; this method does not ask for
        // permission.
        if (getContext() != null && mapboxMap != null && PermissionsManager.areLocationPermissionsGranted(getContext()))
        {
            LocationComponentOptions locationComponentOptions = LocationComponentOptions.builder(getContext())
                    .foregroundTintColor(Color.WHITE)
                    .backgroundTintColor(getResources().getColor(R.color.map_user_position_bg))
                    .build();

            LocationComponent component = mapboxMap.getLocationComponent();

            // Activation needs the loaded style, so without one the component stays inactive.
            if (mapboxMap.getStyle() == null) {
                return;
            }
            component.activateLocationComponent(LocationComponentActivationOptions.builder(getContext(), mapboxMap.getStyle()).
                    locationComponentOptions(locationComponentOptions).build());
            component.setLocationComponentEnabled(true);
            // COMPASS rendering shows the user's heading as well as the position.
            component.setRenderMode(RenderMode.COMPASS);
        }
    }


    /**
     * Returns null when location is turned off in resources, when neither fine nor coarse
     * permission is granted, or when the location component throws, for example because it was
     * never activated. The last known location itself may also be null.
     */
    protected Location getUserLocation() {
        if (!shouldEnableUserLocation()) {
            return null;
        }

        if (getContext() != null && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            try {
                return mapboxMap.getLocationComponent().getLastKnownLocation();
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Either resource flag enables location features; both false turns them off.
     */
    private boolean shouldEnableUserLocation() {
        if (getResources().getBoolean(R.bool.gps_without_triggering) || getResources().getBoolean(R.bool.gps)) {
            return true;
        } else {
            return false;
        }
    }

}
