/*
 * Shows a tour map with one Mapbox style per floor. It places a marker for each marker asset of
 * the current floor's stop and ties marker taps, BLE or GPS triggers and a sliding list panel to
 * the camera and marker images. onCreateView builds the floor table, creates the child map
 * fragment and selects the default floor. Once the style has loaded, onDidFinishLoadingStyle sets
 * up GPS, the buttons and zoom, then downloads the stop assets; populateMap then draws the points
 * and replays the latest trigger. markers, markerClicked, markerTriggered, lastTriggerId and
 * autoFollow are shared by these paths, and getMarkerBitmapKey reads them to choose each marker's
 * image.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.MapFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerMapbox;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.triggering.manager.IGpsTriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fr.brateria.frameworks.maplibrary.drawingOptions.DrawingOptions;
import fr.brateria.frameworks.maplibrary.exceptions.MapLoadingException;
import fr.brateria.frameworks.maplibrary.point.DataPoint;
import fr.brateria.frameworks.maplibrary.point.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map Fragment implementing Mapbox APIs for displaying user position
 */
public class StopMapBoxCustomFragment extends MapFragment implements ServiceConnection, SlidingUpPanelLayout.PanelSlideListener,
        fr.brateria.frameworks.maplibrary.MapFragment.OnMapFloorChangedListener,
        fr.brateria.frameworks.maplibrary.MapFragment.OnMapBitmapClickedListener,
        fr.brateria.frameworks.maplibrary.MapFragment.OnDidFinishLoadingStyleListener,
        fr.brateria.frameworks.maplibrary.MapFragment.OnMapCenterUserPositionButtonClickedListener {

    /**
     * Stop property that turns on the GPS location component. It also makes GPS the position
     * source used by the centre button and by auto follow.
     */
    public static final String STOP_PROPERTY_ENABLE_GPS = "mapbox_enable_gps";
    /**
     * Stop property that shows the sliding list panel. It also makes taps on 'list item' stops
     * show the stop in the panel instead of opening it.
     */
    public static final String STOP_PROPERTY_OPEN_LIST_ON_MAP = "map_open_list_on_map";

    /**
     * JSON key under which populateMap stores the titles of default-image markers; the text
     * overlay layer reads the same key to draw labels.
     */
    public static final String DEFAULT_MARKER_TITLE_KEY = "default_title";

    private final static Logger LOG = LoggerFactory.getLogger(StopMapBoxCustomFragment.class);

    /**
     * UI Attributes
     */
    private fr.brateria.frameworks.maplibrary.MapFragment mapFragment;

    // BLE
    private TriggeringService.TriggeringBinder triggeringBinder;
    /**
     * GPS triggers read from the GPS triggering manager when the service connects; the list stays
     * empty until then.
     */
    private List<GPSTrigger> triggers = new ArrayList<>();

    /**
     * Maps each floor index to its map stop, ordered from highest index to lowest by getFloorMaps;
     * the first key is the default floor, and each entry gives one style URL.
     */
    private Map<Integer, Stop> floorMaps;

    /**
     * Marker selected by a tap or by a followed trigger, compared by identity in
     * getMarkerBitmapKey to pick the clicked image.
     */
    public MarkerMapbox markerClicked = null;
    /**
     * Marker whose poi_zone_id matched the last consumed trigger on the current floor; exitTrigger
     * clears it.
     */
    public MarkerMapbox markerTriggered = null;

    // Auto follow is enabled by the centering button or by tapping the triggered marker, and disabled
    // when another marker is tapped or the floor changes.
    // The sliding panel follows triggered markers while auto follow is enabled or while the selected
    // marker is the triggered one.
    public boolean updateViewPagerWhenTriggeringBle = true;
    /**
     * The true start value lasts only until onCreateView, whose call to onMapFloorChanged sets it
     * to false before the map exists.
     */
    private boolean autoFollow = true;

    /**
     * Models
     */
    private String lastTriggerId;
    /**
     * Set once the style has loaded; until then refresh returns at once, so resume cannot reach
     * the map before it is ready.
     */
    private boolean isMapReady = false;

    /**
     * Bottom margin in pixels (5 dp) that moveUp keeps under the floor selector and the centre
     * button while the panel is collapsed.
     */
    private int floorSelectorDefaultBottomMargin;

    /**
     * List panel under the map; taps on its items open the stop, and its slide moves the floor
     * selector and the centre button.
     */
    private MapSlidingUpPanel slidingPanelContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(inflater, viewGroup, savedInstanceState);
        // floorMaps has to exist before the style URLs and the default floor are derived;
        // getFloorMaps falls back to the current stop at index 0 when no stop declares a floor.
        floorMaps = getFloorMaps();
        View stopMapboxCustomView = inflater.inflate(R.layout.stop_mapbox_custom, viewGroup, false);

        floorSelectorDefaultBottomMargin = (int) ImageFactory.convertDpToPixel(stopMapboxCustomView.getContext(), 5);

        // Instantiate Mapbox Fragment
        Map<Integer, String> styleUrls = new HashMap<>();
        // Each floor's style URL is keyed by the same floor index that is passed to the map
        // library with the default floor.
        for (Map.Entry<Integer, Stop> entry : floorMaps.entrySet()) {
            styleUrls.put(entry.getKey(), getStyleURL(entry.getValue()));
        }
        List<Integer> floorIndexes = new ArrayList<>(floorMaps.keySet());
        // The descending TreeMap puts the highest index first: floors -1, 0 and 2 give default
        // floor 2. The empty case gives 0.
        int defaultFloorIndex = floorIndexes.isEmpty() ? 0 : floorIndexes.get(0);
        // Called directly so that mStop and markers match the default floor before the map exists.
        // The disableAutoFollow inside it sets autoFollow to false but skips the button, because
        // mapFragment is still null.
        onMapFloorChanged(defaultFloorIndex);

        // A token from the theme settings takes precedence over the bundled string resource.
        String accessToken = ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token");
        if (accessToken == null)
            accessToken = getResources().getString(R.string.mapbox_access_token);
        // Listeners are registered before the transaction commits, so the first style-loaded
        // callback reaches this fragment.
        mapFragment = fr.brateria.frameworks.maplibrary.MapFragment.newInstance(accessToken, styleUrls, defaultFloorIndex);
        mapFragment.setOnMapFloorChangedListener(this);
        mapFragment.setOnMapBitmapClickedListener(this);
        mapFragment.setOnDidFinishLoadingStyleListener(this);
        mapFragment.setOnMapCenterUserPositionButtonClickedListener(this);

        // The map fragment is a child of this one: its container is in this fragment's view.
        if (getChildFragmentManager() != null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map_fragment_container, mapFragment);
            fragmentTransaction.commit();
        }

        slidingPanelContent = stopMapboxCustomView.findViewById(R.id.map_sliding_content);
        // The panel content is bound to its sliding layout before the listeners and the header
        // height are set.
        slidingPanelContent.initWith(stopMapboxCustomView.findViewById(R.id.map_sliding_layout));
        slidingPanelContent.setPanelSlideListener(this);
        slidingPanelContent.setOnItemClickListener((stop) -> onListItemClicked(stop));
        slidingPanelContent.setHeaderHeight(getResources().getDimensionPixelSize(R.dimen.mapSlidingPanelHeaderHeight));
        // The panel starts with the tour and no selected stop; taps and triggers later pass a
        // stop.
        slidingPanelContent.updateContent(mTour, null, dataPersistence);

        // Hide sliding panel if `map_open_list_on_map` is false
        if (!TourMLManager.getInstance().isProperty(mStop, STOP_PROPERTY_OPEN_LIST_ON_MAP))
            slidingPanelContent.setPanelVisible(false);

        // The triggering service is bound only in debug mode; otherwise triggeringBinder stays
        // null and consumeInitialTrigger only logs a warning.
        if (BrateriaApplication.isDebugModeEnabled) {
            // Bind to BLE triggering service
            viewGroup.getContext().bindService(new Intent(viewGroup.getContext(), TriggeringService.class), this, Context.BIND_AUTO_CREATE);
        }
        return stopMapboxCustomView;
    }

    /**
     * Called by the map library when the floor changes and once from onCreateView. A level missing
     * from floorMaps gives a null stop, and getMarkers then returns an empty list.
     */
    @Override
    public void onMapFloorChanged(int level) {
        // Switch to the stop of the selected floor
        mStop = floorMaps.get(level);
        markers = getMarkers(mTour, mStop);
        disableAutoFollow();
    }

    @Override
    public void onMapBitmapClicked(DataPoint dataPoint) {
        // Under scenario chaining only the latest visited stop is clickable; other taps return
        // before any state changes.
        if (!isClickable(dataPoint.getId())) return;

        MarkerMapbox markerClicked = null;
        // Get Marker with id of the clicked asset
        for (Marker marker : markers) {
            // The data point id is the stop id set in populateMap; if several markers share a
            // stop, the last one in the list wins.
            if (marker instanceof MarkerMapbox && marker.stop != null && dataPoint.getId().equals(marker.stop.getId())) {
                markerClicked = (MarkerMapbox) marker;
            }
        }

        // Open stop that is linked to clicked asset
        if (markerClicked != null && markerClicked.stop != null) {
            if (TourMLManager.getInstance().isProperty(mStop, STOP_PROPERTY_OPEN_LIST_ON_MAP)) {
                // Open in list
                if (!markerClicked.stop.getView().equalsIgnoreCase("list item")) {
                    // Stops not shown as list items open normally, and the panel goes back to no
                    // selection.
                    openStop(markerClicked.stop, false);
                    slidingPanelContent.updateContent(mTour, null, dataPersistence);
                } else {
                    // Stop of type 'list item' need to be open in the sliding panel
                    slidingPanelContent.updateContent(mTour, markerClicked.stop, dataPersistence);
                }
            } else {
                // Without the list property, the stop is opened by the id of the tapped point.
                openStop(dataPoint.getId(), false);
            }
        }

        // A tap that matched no marker gives null, which equals markerTriggered when nothing is
        // triggered, so auto follow turns on in that case.
        boolean isMarkerTriggered = markerClicked == markerTriggered;
        if (isMarkerTriggered) {
            enableAutoFollow();
        } else {
            disableAutoFollow();
        }

        // Keep syncing the panel on triggers only if the newly selected marker is the triggered one
        this.updateViewPagerWhenTriggeringBle = (markerClicked == markerTriggered);

        // The previous selection is kept so both images are redrawn. The field is set first
        // because getMarkerBitmapKey compares against this.markerClicked.
        final MarkerMapbox previousMarkerClicked = this.markerClicked;
        this.markerClicked = markerClicked;

        // Update both markers clicked (previous and new)
        if (previousMarkerClicked != null) {
            updateMarkerImage(previousMarkerClicked);
        }
        if (this.markerClicked != null) {
            updateMarkerImage(this.markerClicked);
        }

    }

    @Override
    public void onDidFinishLoadingStyle() {

        isMapReady = true;

        // With one floor or none, the floor selector is hidden.
        if (floorMaps.size() <= 1) {
            mapFragment.getFloorSelector().setVisibility(View.GONE);
        }

        // Display user position (GPS)
        if (TourMLManager.getInstance().isProperty(mStop, STOP_PROPERTY_ENABLE_GPS) && getResources().getBoolean(R.bool.gps)) {
            mapFragment.setGPSLocationEnabled(true);
            Log.e("DEBUG", "setGPSLocationEnabled(true)");

            // The accuracy circle uses the theme colour, blue by default, with a white foreground.
            int colorAccuracy = ThemeManager.getInstance().getColor("theme_map_user_position_bg_color", Color.BLUE);
            mapFragment.setGPSLocationComponentColors(colorAccuracy, Color.WHITE);
        }

        if (TourMLManager.getInstance().isProperty(mStop, "mapbox_display_center_position_button")) {
            // The button colour comes from tour_color, then the theme marker colour, then black.
            Integer colorCenterButton = TourMLManager.getInstance().getColorProperty(mTour, "tour_color");
            if (colorCenterButton == null)
                colorCenterButton = ThemeManager.getInstance().getColor("theme_map_marker_bg_color", Color.BLACK);

            // The button is set visible here; updateCenterUserButton then decides its final visibility
            // from the auto follow state.
            mapFragment.setCenterUserPositionButtonVisible(true);
            mapFragment.setCenterUserPositionButtonColor(colorCenterButton);
            mapFragment.setCenterUserPositionButtonImage(R.drawable.mapbox_center_user_position);
        } else {
            mapFragment.setCenterUserPositionButtonVisible(false);
        }

        updateCenterUserButton();

        // An integer resource of -1 selects the bounds written below; any other value is used as
        // the zoom bound in whole steps.
        float minZoom = getResources().getInteger(R.integer.mapbox_min_zoom);
        if (minZoom == -1) {
            // Mapbox default value
            minZoom = 0;
        }
        float maxZoom = getResources().getInteger(R.integer.mapbox_max_zoom);
        if (maxZoom == -1) {
            // Mapbox default value
            maxZoom = 25.5f;
        }
        mapFragment.setCameraMinZoom(minZoom);
        mapFragment.setCameraMaxZoom(maxZoom);

        // Show the sliding panel only if `map_open_list_on_map` is set
        final boolean openOnList = TourMLManager.getInstance().isProperty(mStop, STOP_PROPERTY_OPEN_LIST_ON_MAP);
        // The panel visibility is applied again once the map is ready, whatever onCreateView set.
        slidingPanelContent.setPanelVisible(openOnList);

        // Download custom marker images
        DownloadManager.getInstance().downloadStopAssets(getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onStartDownload() {
                LOG.debug("Download Started");
            }

            @Override
            public void onDownloadedAllAssets() {
                // The fragment may be detached by the time the download finishes, and the callback
                // then stops.
                if (getActivity() == null) return; // prevent client crashes
                // The map work runs on the UI thread in order: populateMap adds the images and
                // points, resetZoom fits them, and scenario centring moves the camera last.
                getActivity().runOnUiThread(() -> {
                    populateMap();
                    resetZoom();

                    checkScenarioCentering();
                });
            }

            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
            }
        });
    }

    /**
     * Called when user click on the autofollow button
     */
    @Override
    public void onMapCenterUserPositionButtonClicked() {
        // Turns auto follow on, which recentres on the GPS fix or replays the last BLE trigger.
        enableAutoFollow();
    }

    private void updateMarkerImage(Marker marker) {

        // Skip markers without a stop
        if (marker == null || marker.stop == null) return;

        // A null or empty key hides the stop's symbol. Any other key names a style image: one of
        // the default ids or a source URI added by registerMarkersBitmapToStyle.
        String bitmapKey = getMarkerBitmapKey(marker);
        if (bitmapKey == null || bitmapKey.isEmpty()) {
            mapFragment.hideAnnotationImage(marker.stop.getId());
        } else {
            mapFragment.setAnnotationImage(marker.stop.getId(), bitmapKey);
        }
    }

    private void updateCenterUserButton() {
        // The map fragment does not exist yet during onCreateView, when onMapFloorChanged first
        // calls this.
        if (this.mapFragment == null){
            return;
        }
        // Check if at least one available positioning system is active (GPS or BLE)
        boolean enableGps = TourMLManager.getInstance().isProperty(mStop, STOP_PROPERTY_ENABLE_GPS)
                && mapFragment != null && mapFragment.getGPSLocation() != null;
        // Any known BLE trigger counts as a user position
        boolean enableBle = getResources().getBoolean(R.bool.ble) && lastTriggerId != null;
        // The button shows only when auto follow is off and a position exists. For example, with
        // GPS enabled, a known fix and autoFollow false, the button is visible; with autoFollow
        // true it is hidden.
        boolean showCenterButton = (enableGps || enableBle) && !this.autoFollow;
        this.mapFragment.setCenterUserPositionButtonVisible(showCenterButton);
    }


    private void enableAutoFollow() {
        autoFollow = true;
        // GPS takes priority: with the GPS property set, only a known fix recentres the camera,
        // and the BLE branch is skipped even when a trigger exists.
        if (TourMLManager.getInstance().isProperty(mStop, STOP_PROPERTY_ENABLE_GPS)) {
            Point point = mapFragment.getGPSLocation();
            if (point != null)
                mapFragment.setCameraPosition(point);
        } else if (getResources().getBoolean(R.bool.ble)) {
            // Replaying the same id counts as a repeat in trigger, so the stop is not opened
            // again; the camera moves to the marker because autoFollow is now true.
            if (lastTriggerId != null)
                trigger(lastTriggerId);
        }

        updateCenterUserButton();
    }

    private void disableAutoFollow() {
        // Only the flag and the button change; the camera stays where it is.
        autoFollow = false;
        updateCenterUserButton();
    }

    /**
     * Call when BLE service is instantiated or when map has been reloaded
     * Trigger the stop corresponding to the last beacon from triggering service
     */
    private void consumeInitialTrigger() {
        LOG.debug("consumeInitialTrigger()");
        if (triggeringBinder != null) {
            Stop latestVisited = null;
            // The last element of the triggered stops is taken as the latest visited stop; an
            // empty collection gives no trigger.
            if (!triggeringBinder.getTriggeredStops().isEmpty()) {
                latestVisited = triggeringBinder.getTriggeredStops().last();
            }

            if (latestVisited != null) {
                // The stop's poi_zone_id is the beacon id that trigger matches against marker
                // stops.
                Object customProperty = TourMLManager.getInstance().getProperty(latestVisited, "poi_zone_id");
                LOG.debug("consumeInitialTrigger: load latest trigger: " + customProperty);
                consumeTrigger((String) customProperty);
            } else {
                LOG.debug("consumeInitialTrigger: no latest trigger");
            }
        } else {
            LOG.warn("consumeInitialTrigger: manager is null");
        }
    }

    /**
     * Public entry for new triggers. It returns whether a marker or floor matched and updates the
     * centre button, since lastTriggerId may have changed.
     */
    public boolean consumeTrigger(String beaconId) {
        LOG.debug("consumeTrigger(" + beaconId + ")");
        boolean res = trigger(beaconId);
        updateCenterUserButton();
        return res;
    }

    public void exitTrigger(String beaconId) {
        LOG.debug("exitTrigger: " + beaconId);
        // Clear last Trigger if it corresponds to the given trigger id
        if (beaconId.equals(lastTriggerId)) {
            lastTriggerId = null;
            markerTriggered = null;
            updateCenterUserButton();
            // The former triggered marker goes back to its untriggered image.
            updateMarkersImage();
        }
    }

    private boolean trigger(String beaconId) {
        LOG.debug("trigger: " + beaconId);

        // Computed before lastTriggerId is reset, so repeating the current beacon does not reopen
        // its stop.
        boolean isSameTrigger = lastTriggerId != null && lastTriggerId.equals(beaconId);
        boolean triggerFound = false;

        // Cleared first, so a beacon that matches nothing leaves no last trigger for the centre
        // button or for auto follow.
        lastTriggerId = null;
        if (beaconId == null) {
            // A null id clears the trigger state and only redraws the markers.
            updateMarkersImage();
            return false;
        }
        for (Marker marker : markers) {
            // The zone id is read from each marker's stop; the comparison ignores case.
            String poiZoneId = TourMLManager.getInstance().getProperty(marker.stop, "poi_zone_id");
            if (marker instanceof MarkerMapbox && beaconId.equalsIgnoreCase(poiZoneId)) {
                lastTriggerId = beaconId;
                markerTriggered = (MarkerMapbox) marker;

                // Follow the triggered marker unless another marker was selected while auto follow is off
                if (markerClicked == null || markerClicked == markerTriggered || autoFollow) {
                    updateViewPagerWhenTriggeringBle = true;
                }

                if(updateViewPagerWhenTriggeringBle){
                    // The triggered marker becomes the selection, and the panel shows its stop.
                    markerClicked = markerTriggered;
                    slidingPanelContent.updateContent(mTour, marker.stop, dataPersistence);
                }

                // For stops that are not list items, a new trigger opens the stop, and the panel
                // is reset to no selection right after the update above.
                if (marker.stop != null && !marker.stop.getView().equalsIgnoreCase("list item")) {
                    if (!isSameTrigger)
                        openStop(marker.stop, true);
                    slidingPanelContent.updateContent(mTour, null, dataPersistence);
                }
                // The camera moves only while following and only when the marker has a GPS
                // position.
                if (autoFollow && marker.positionGPS != null) {
                    mapFragment.setCameraPosition(new Point(marker.positionGPS.latitude, marker.positionGPS.longitude));
                }
                // The loop does not stop at a match: if several markers share the zone id, all are
                // processed and the last becomes markerTriggered.
                triggerFound = true;
            }
        }

        if (!triggerFound) {
            // Fallback over every floor. A marker asset whose poi_reference stop has this zone id
            // marks the trigger as found even when it is on another floor.
            for (Map.Entry<Integer, Stop> entry : floorMaps.entrySet()) {
                Stop stop = entry.getValue();
                for (AssetRef assetRef : stop.getAssetRefList()) {
                    if (assetRef.getUsage().equals("marker")) {
                        Asset asset = TourMLManager.getInstance().getAsset(mTour, assetRef.getId());
                        if (asset == null)
                            continue;
                        Object poiReference = TourMLManager.getInstance().getProperty(asset, "poi_reference");
                        Stop stopTriggered = TourMLManager.getInstance().getStopById(mTour, (String) poiReference);
                        Object poiZoneId = TourMLManager.getInstance().getProperty(stopTriggered, "poi_zone_id");
                        if (beaconId.equalsIgnoreCase((String) poiZoneId)) {
                            lastTriggerId = beaconId;
                            triggerFound = true;
                            if (autoFollow) {
                                // While following, the map switches to the floor that holds the
                                // triggered stop; otherwise the triggered marker is dropped.
                                mapFragment.setDisplayedFloor(entry.getKey());
                            } else {
                                markerTriggered = null;
                            }
                        }
                    }
                }
            }
        }

        // Images are redrawn on every path after the id check, so clicked and triggered states are
        // shown.
        updateMarkersImage();
        return triggerFound;
    }

    /**
     * Utility functions
     */
    private String getStyleURL(Stop stop) {
        String accountName = ThemeManager.getInstance().getPropertyString("settings_mapbox_account_name");
        if (accountName == null)
            accountName = getResources().getString(R.string.mapbox_account_name);
        String styleUUID = TourMLManager.getInstance().getProperty(stop, Arrays.asList("map_mapbox_ID", "mapbox_uuid"));
        if (styleUUID == null)
            styleUUID = ThemeManager.getInstance().getPropertyString("tours_mapbox_uuid");
        if (styleUUID == null)
            styleUUID = getResources().getString(R.string.mapbox_default_style);

        return String.format("mapbox://styles/%s/%s", accountName, styleUUID);
    }

    private void populateMap() {
        // Builds one data point per marker that has both a position and a stop, after the marker
        // images are in the style.
        List<DataPoint> markerDataList = new ArrayList<>();

        // Register custom marker images to style
        registerMarkersBitmapToStyle();

        // The default marker uses the theme marker colour with the theme border; a grey copy with
        // the same border is added under the pressed id.
        int defaultMarkerColor = ThemeManager.getInstance().getColor("theme_map_marker_bg_color", getResources().getColor(R.color.map_poi_bg));
        int strokeMarkerColor = ThemeManager.getInstance().getColor("theme_map_marker_border_color", Color.TRANSPARENT);
        Drawable normalDrawable = getResources().getDrawable(R.drawable.mapbox_marker);
        ((GradientDrawable) normalDrawable.getCurrent()).setColor(defaultMarkerColor);
        ((GradientDrawable) normalDrawable.getCurrent()).setStroke((int) getResources().getDimension(R.dimen.map_marker_stroke_width), strokeMarkerColor);
        ((GradientDrawable) normalDrawable.getCurrent()).invalidateSelf();
        Bitmap normalBitmap = ImageFactory.drawableToBitmap(normalDrawable);


        Drawable alreadyPlayedDrawable = getResources().getDrawable(R.drawable.mapbox_marker);
        ((GradientDrawable) alreadyPlayedDrawable.getCurrent()).setColor(Color.GRAY);
        ((GradientDrawable) alreadyPlayedDrawable.getCurrent()).setStroke((int) getResources().getDimension(R.dimen.map_marker_stroke_width), strokeMarkerColor);
        ((GradientDrawable) alreadyPlayedDrawable.getCurrent()).invalidateSelf();
        Bitmap alreadyPlayedBitmap = ImageFactory.drawableToBitmap(alreadyPlayedDrawable);

        // These are the two built-in image ids; displayBitmaps receives the normal id as its
        // default image.
        mapFragment.addImageToStyle(normalBitmap, "DEFAULT_MARKER_IMAGE_ID");
        mapFragment.addImageToStyle(alreadyPlayedBitmap, "DEFAULT_MARKER_IMAGE_PRESSED_ID");

        // Add points
        for (Marker marker : markers) {
            // Markers without a position or without a stop are not drawn, but resetZoom still
            // counts positioned markers.
            if (marker.positionGPS == null || marker.stop == null)
                continue;

            double latitude = marker.positionGPS.getLatitude();
            double longitude = marker.positionGPS.getLongitude();
            
            JsonObject propertiesJson = new JsonObject();
            DataPoint dataPoint;
            if (marker instanceof MarkerMapbox) {
                MarkerMapbox markerMapbox = (MarkerMapbox) marker;
                String title = markerMapbox.getTitle();
                // Fall back to the stop title
                if (title == null)
                    title = marker.stop.getTitle();

                // Add title property for markers using the default image
                if(markerMapbox.getNormalBitmapKey().equals("DEFAULT_MARKER_IMAGE_ID")) {
                    propertiesJson.addProperty(DEFAULT_MARKER_TITLE_KEY, title);
                }
            }
            // The stop id becomes the point id; taps and image updates find markers through it.
            dataPoint = new DataPoint(latitude, longitude, propertiesJson, marker.stop.getId());

            markerDataList.add(dataPoint);
        }

        for (GPSTrigger trigger : triggers) {
        }

        // Draw GeoJSON
        if (TourMLManager.getInstance().getProperty(mStop, "mapbox_geojson") != null && getContext() != null) {
            // When the stop has a mapbox_geojson property, its value is drawn by a separate task.
            new NewDrawGeoJsonTask(getContext(), mapFragment).execute(TourMLManager.getInstance().getProperty(mStop, "mapbox_geojson"));
        }

        // Create symbol layer (bitmap) for our added markers
        try {
            DrawingOptions drawingOptions = new DrawingOptions();
            drawingOptions.setDraggable(true);
            // Points are added as a bitmap layer with the default image; per-marker images are
            // applied after this call.
            mapFragment.displayBitmaps(markerDataList, drawingOptions, "DEFAULT_MARKER_IMAGE_ID", true);
            // Labels read default_title from points in the layer named bitmap.
            mapFragment.addTextOverlayLayer("bitmap", DEFAULT_MARKER_TITLE_KEY);
        } catch (MapLoadingException e) {
            e.printStackTrace();
        }

        // Apply the image of each marker
        updateMarkersImage();

        // Runs last, so the replayed trigger finds the markers already drawn.
        consumeInitialTrigger();
    }

    private void updateMarkersImage() {
        for (Marker marker : markers) {
            // Markers without a stop id are skipped, since their images are keyed by that id.
            if(marker.stop != null && marker.stop.getId() != null) {
                updateMarkerImage(marker);
            }
        }
    }

    private void resetZoom() {
        // Fits the camera to every marker that has a GPS position, whether or not it has a stop.
        List<Point> geoList = new ArrayList<>();
        for (Marker marker : markers) {
            if(marker.positionGPS == null) continue;

            geoList.add(new Point(marker.positionGPS.latitude, marker.positionGPS.longitude));
        }
        mapFragment.resetZoom(geoList);
    }

    private void registerMarkersBitmapToStyle() {
        // A set, so each URI shared by several markers is loaded once.
        Set<String> uriList = new HashSet<>();
        for (Marker marker : markers) {
            if (!(marker instanceof MarkerMapbox))
                continue;
            MarkerMapbox markerMapbox = (MarkerMapbox) marker;
            if (markerMapbox.getAsset() == null || markerMapbox.getAsset().getSourceList() == null)
                continue;

            for (Source source : markerMapbox.getAsset().getSourceList()) {
                if (source == null) continue;
                uriList.add(source.getUri());
            }
        }
        if (uriList.isEmpty())
            return;

        // Copies the set into a String array for getSourcesByUris.
        String[] array = Arrays.copyOf(uriList.toArray(), uriList.size(), String[].class);

        dataPersistence.getSourcesByUris(new PersistenceHandler() {
            @Override
            public void onSuccessLoadSources(List<SourceDB> sourceList) {
                // The result arrives through the handler; when the map fragment is gone, the
                // images are not added.
                if (mapFragment == null)
                    return;
                for (SourceDB source : sourceList) {
                    Bitmap bitmap = ImageFactory.createBitmapFromFilePath(getContext(), source.getFilePath());
                    // Each stored file becomes a style image named by its source URI.
                    mapFragment.addImageToStyle(bitmap, source.getUri());
                }
            }
        }, array);
    }

    private void checkScenarioCentering() {
        // Centring applies only to tours with scenario chaining.
        if (!ScenarioManager.hasChaining(mTour)) return;

        resetZoom();

        // The camera first fits all markers, then moves to the latest visited marker if that
        // marker has a position.
        Marker latestMarker = ScenarioManager.findLatestVisited(getContext(), mTour, markers);
        if (latestMarker != null && latestMarker.positionGPS != null)
            mapFragment.setCameraPosition(new Point(latestMarker.positionGPS.latitude, latestMarker.positionGPS.longitude));
    }

    public String getMarkerBitmapKey(Marker marker) {
        boolean isVisible = isMarkerVisible(marker);
        // Hidden markers return null, which makes updateMarkerImage hide them.
        if(!isVisible) return null;

        if (marker instanceof MarkerMapbox) {
            MarkerMapbox markerMapbox = (MarkerMapbox) marker;
            boolean isClicked = (markerMapbox == markerClicked);
            boolean isTriggered = (markerMapbox == markerTriggered);
            boolean isLocked;
            // With chaining, a marker is locked when its stop is not the latest visited one.
            // Without chaining, it is locked once its stop has been played. For example, an older
            // visited stop in a chained tour is visible but locked.
            if (ScenarioManager.hasChaining(mTour))
                isLocked = !isClickable(marker.stop.getId());
            else
                isLocked = BrateriaApplication.alreadyPlayedStopIds.contains(marker.stop.getId());
            return markerMapbox.getBitmapKeyForStates(isClicked, isTriggered, isLocked);
        } else {
            // Markers that are not Mapbox markers always use the default image.
            return "DEFAULT_MARKER_IMAGE_ID";
        }
    }

    private Map<Integer, Stop> getFloorMaps() {
        List<Stop> stops = TourMLManager.getInstance().getStopsByView(mTour, "map");
        // Reverse order puts higher floor indexes first, so indexes 0, 2 and 1 are iterated as 2,
        // 1, 0.
        Map<Integer, Stop> floorMaps = new TreeMap<>(Collections.<Integer>reverseOrder());

        for (Stop stop : stops) {
            Object floorObject = TourMLManager.getInstance().getProperty(stop, "map_floor_index");
            if (floorObject == null)
                continue;
            // The property must be a numeric string; any other text throws NumberFormatException.
            int floorIndex = Integer.parseInt((String) floorObject);

            // Keep the first stop when several stops share the same floor index
            if(floorMaps.get(floorIndex) == null) {
                floorMaps.put(floorIndex, stop);
            }
        }

        if(floorMaps.isEmpty()) {
            // With no floor stops, the current stop becomes the only floor, at index 0.
            floorMaps.put(0, mStop);
        }

        return floorMaps;
    }

    protected boolean isMarkerVisible(Marker marker) {
        // Without chaining every marker shows; with chaining only intro stops and visited stops
        // show.
        return !ScenarioManager.hasChaining(mTour) ||
                ScenarioManager.isIntro(mTour, marker.stop.getId()) ||
                ScenarioManager.isVisited(getContext(), mTour.getId(), marker.stop.getId());
    }

    private boolean isClickable(String id) {
        // Without chaining every marker is clickable; with chaining only the latest visited one
        // is.
        return !ScenarioManager.hasChaining(mTour) ||
                ScenarioManager.isLatestVisited(getContext(), mTour, id, markers);
    }

    private void moveUp(View view, float slideOffset) {
         if (view == null) return;

             int minHeight = getResources().getDimensionPixelSize(R.dimen.mapSlidingPanelHeight);
        int headerHeight = slidingPanelContent.getHeaderHeight();
        // The view rises with the panel. At offset 0 it keeps the default margin, and at offset 1
        // it adds the panel height minus the header. For example, a 200 px panel with a 60 px
        // header, a 15 px margin and offset 0.5 gives 0.5*140+15 = 85 px.
        int slidingPanelDeltaHeight = minHeight - headerHeight;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = (int) (slideOffset * slidingPanelDeltaHeight + floorSelectorDefaultBottomMargin);
        view.setLayoutParams(layoutParams);
    }

    private void onListItemClicked(Stop stop) {
        // Items picked from the list open like a normal stop, not as a trigger.
        openStop(stop, false);
    }

    /**
     * Lifecycle management
     */
    @Override
    public void onResume() {
        super.onResume();
        // Replays the trigger and redraws markers when the fragment comes back; this does nothing
        // until the style has loaded.
        refresh();
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();

        if (brateriaActivityCallback != null && brateriaActivityCallback.isCurrentFragment(this) && getActivity() != null) {
            IBrateriaActionBar actionBar = brateriaActivityCallback.getBrateriaActionBar();

            // Back is shown only when the activity is not the task root; tapping it finishes the
            // activity.
            if (!getActivity().isTaskRoot()) {
                actionBar.displayBack(true);
                actionBar.setOnClickBackListener(v -> getActivity().finish());
            } else {
                actionBar.displayBack(false);
            }
        }
    }

    /**
     * Markers
     */
    @Override
    public List<Marker> getMarkers(Tour tour, Stop stop) {
        // One Mapbox marker per asset ref that the factory accepts. A null stop or a null asset
        // list gives an empty list.
        List<Marker> markers = new ArrayList<>();

        if (stop == null || stop.getAssetRefList() == null)
            return markers;

        for (AssetRef assetRef : stop.getAssetRefList()) {
            MarkerMapbox marker = markerFactory.makeMapboxMarker(tour, assetRef);
            if (marker != null) {
                markers.add(marker);
            }
        }

        return markers;
    }

    /**
     * Refresh
     *
     */
    @Override
    public void refresh() {
        // Before the style loads there are no drawn markers to update.
        if(!isMapReady) return;

        // Check if we have GPS beacon triggered
        consumeInitialTrigger();
        updateActionBar();
        updateMarkersImage();

        // Centring runs after the images are updated, so in chained tours the camera returns to
        // the latest visited stop.
        checkScenarioCentering();
    }

    @Override
    public void clear() {}


    @Override
    public void updateUserPosition(double longitude, double latitude, double altitude, float accuracy) {
        // A fix can give the first GPS position: the centre-on-user button is checked again
        if (getActivity() != null) getActivity().runOnUiThread(this::updateCenterUserButton);
    }

    /**
     * Ble Service management
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        LOG.debug("onServiceConnected()");
        // The binder is kept for consumeInitialTrigger, which reads its triggered stops.
        triggeringBinder = (TriggeringService.TriggeringBinder) binder;

        if (triggeringBinder == null) return;
        // GPS triggers come from the GPS manager; if it is missing, the initial trigger is not
        // replayed here.
        IGpsTriggeringManager manager = (IGpsTriggeringManager) triggeringBinder.getTriggeringManager("MANAGER_TYPE_GPS");
        if (manager == null) return;

        triggers = manager.getTriggers();
        consumeInitialTrigger();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        LOG.debug("onServiceDisconnected()");
        // Release Bind with TriggeringService
        triggeringBinder = null;
    }

    @Override
    public void onPanelSlide(View view, float slideOffset) {
        // A detached fragment has no resources for moveUp, so the slide is ignored.
        if(getContext() == null)
            return;

        // The floor selector and the centre button both follow the panel's offset.
        moveUp(mapFragment.getFloorSelector(), slideOffset);
        moveUp(mapFragment.getCenterUserPositionButton(), slideOffset);
    }

    @Override
    public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        // A hidden panel puts both views back at the default margin, as at offset 0.
        if (newState.equals(SlidingUpPanelLayout.PanelState.HIDDEN)) {
            onPanelSlide(view, 0);
        }
    }


}
