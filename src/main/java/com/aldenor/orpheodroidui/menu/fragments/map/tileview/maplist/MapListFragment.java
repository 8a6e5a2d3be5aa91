/*
 * Extends the stop map with a sliding-up list panel, marker clicks and proximity triggers from a
 * bound TriggeringService. The service is bound on attach, and consumeInitialTrigger replays the
 * latest triggered stop once both the binder and the markers exist. trigger maps a zone id to
 * markers through their "poi_zone_id" property, records lastTriggerId and markerTriggered, updates
 * the panel and opens the stop; updateStateMarkers then draws marker states from markerClicked and
 * markerTriggered. autoFollow is turned off by clicking another marker or a floor, and turned back
 * on by the centre-user button or by clicking the triggered marker; while it is on, triggers
 * recentre the map.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview.maplist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerState;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.MapSlidingUpPanel;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.StopMapFragment;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map fragment with a sliding list panel and clickable markers.
 */

public class MapListFragment extends StopMapFragment
        implements SlidingUpPanelLayout.PanelSlideListener, ServiceConnection{


    private static final Logger LOG = LoggerFactory.getLogger(MapListFragment.class);

    private MapSlidingUpPanel slidingPanelContent;

    /**
     * The marker shown in focus. It is set by marker clicks, and by triggers when the panel
     * follows them.
     */
    public Marker markerClicked = null;

    /**
     * The marker whose zone matched lastTriggerId; exitTrigger resets it to null.
     */
    public Marker markerTriggered = null;

    /**
     * If a marker is selected and a BLE triggers another stop, we shouldn't scroll the
     * sliding panel on the new stop.
     */
    public boolean updateViewPagerWhenTriggeringBle = true;

    /**
     * A 5dp base that moveUp adds to the bottom margin of both the floor selector and the centre
     * button.
     */
    private int floorSelectorDefaultBottomMargin;

    private View centerUserButton;
    /**
     * Starts on, so the first trigger recentres the map.
     */
    private boolean autoFollow = true;

    /**
     * Zone id of the last trigger that matched a marker or a map stop, or null. It controls
     * whether the centre button is shown and what enableAutoFollow replays.
     */
    private String lastTriggerId;

    protected IDataPersistence dataPersistence;

    /**
     * Binder of the triggering service
     */
    private TriggeringService.TriggeringBinder triggeringBinder;


    // LIFECYCLE

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOG.debug("onCreateView()");
        dataPersistence = new DataFilesPersistence(inflater.getContext());
        // The parent's map view is nested inside the map_list layout's mapview_layout rather than
        // being returned directly.
        ViewGroup mapFragmentReturn = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        View finalView = inflater.inflate(R.layout.map_list, container, false);
        floorSelectorDefaultBottomMargin = (int) ImageFactory.convertDpToPixel(finalView.getContext(), 5);
        RelativeLayout mapviewLayout = (RelativeLayout) finalView.findViewById(R.id.mapview_layout);
        mapviewLayout.addView(mapFragmentReturn);

        SlidingUpPanelLayout mSlidingUpPanelLayout = (SlidingUpPanelLayout) finalView.findViewById(R.id.sliding_layout);
        slidingPanelContent = (MapSlidingUpPanel) finalView.findViewById(R.id.list_sliding_content);
        slidingPanelContent.initWith(mSlidingUpPanelLayout);
        slidingPanelContent.setPanelSlideListener(this);
        slidingPanelContent.setOnItemClickListener(this::onListItemClicked);
        slidingPanelContent.setHeaderHeight(getResources().getDimensionPixelSize(R.dimen.mapSlidingPanelHeaderHeight));
        slidingPanelContent.updateContent(mTour, null, dataPersistence);

        setupCenterUserButton(finalView);

        return finalView;
    }


    @Override
    public void onResume() {
        LOG.debug("onResume()");
        super.onResume();
        // Marker states are redrawn first, then the latest trigger is replayed in case the service
        // connected while the fragment was paused.
        updateStateMarkers();
        consumeInitialTrigger();
    }

    @Override
    public void onAttach(Context context) {
        LOG.debug("onAttach()");
        super.onAttach(context);
        Intent intent = new Intent(getContext(), TriggeringService.class);
        // Binding is asynchronous; the binder only arrives later, in onServiceConnected.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        LOG.debug("onDetach()");
        // A failure to unbind, for example when the service was never bound, is swallowed so that
        // detaching still completes.
        try {
            if (getActivity() != null) {
                getActivity().unbindService(this);
            }
        } catch (Exception e){
            //Service not registered
        }
        super.onDetach();
    }

    // SLIDING PANEL

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Skips the update when the fragment is detached, because moveUp reads resources.
        if (getContext() == null) return;
        moveUp(floorSelector, slideOffset);
        moveUp(centerUserButton, slideOffset);
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                    SlidingUpPanelLayout.PanelState newState) {
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    protected void onMapLoaded() {
        LOG.debug("onMapLoaded()");
        // Click listeners can only be attached once the markers exist. The initial trigger is
        // replayed here because the service may have connected before the map finished loading.
        for (final Marker m : markers) {
            m.setOnClickListener((view) -> MapListFragment.this.onMarkerClicked((Marker) view));
        }
        consumeInitialTrigger();
    }

    @Override
    protected boolean isMarkerClickable(Marker marker) {
        return true;
    }

    @Override
    protected boolean isMarkerVisible(Marker marker) {
        return true;
    }

    @Override
    public void onFloorClicked(Stop stop) {
        // Choosing a floor by hand stops following the user's position.
        disableAutoFollow();
        super.onFloorClicked(stop);
    }

    // SVC

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        LOG.debug("onServiceConnected()");
        triggeringBinder = (TriggeringService.TriggeringBinder) binder;
        // consumeInitialTrigger runs from onResume, onMapLoaded and here; whichever of these comes
        // last finds both the binder and the markers ready.
        consumeInitialTrigger();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LOG.debug("onServiceDisconnected()");
        this.triggeringBinder = null;
    }

    // Auto Follow User

    private void setupCenterUserButton(View finalView) {
        LOG.debug("setupCenterUserButton()");
        this.centerUserButton = finalView.findViewById(R.id.stop_mapbox_center_user_position);

        // The tour colour wins over the theme's marker background colour, with black as the final
        // fallback.
        Integer color = TourMLManager.getInstance().getColorProperty(mTour, "tour_color");
        if (color == null) {
            color = ThemeManager.getInstance().getColor("theme_map_marker_bg_color", Color.BLACK);
        }

        ((GradientDrawable) this.centerUserButton.getBackground()).setColor(color);

        this.centerUserButton.setOnClickListener((view) -> {
            enableAutoFollow();
        });

        updateCenterUserButton();
    }

    private void updateCenterUserButton() {
        LOG.debug("updateCenterUserButton()");
        // Hidden while following, or when there is no triggered position to return to.
        this.centerUserButton.setVisibility(autoFollow || this.lastTriggerId == null ? View.GONE : View.VISIBLE);
    }

    private void enableAutoFollow() {
        this.autoFollow = true;
        updateCenterUserButton();
        // Replaying the same id recentres the map at once. Because trigger then sees it as the
        // same trigger, the stop is not reopened.
        if (this.lastTriggerId != null) {
            trigger(this.lastTriggerId);
        }
    }

    private void disableAutoFollow() {
        this.autoFollow = false;
        updateCenterUserButton();
    }

    // PUBLIC API

    public void updateStateMarkers() {
        LOG.debug("updateStateMarkers()");
        for (final Marker m : markers) {
            if (m instanceof MarkerState) {
                ((MarkerState) m).setStateNormal();
            }
        }
        // All MarkerState markers are reset to normal first. If the clicked and triggered markers
        // are the same, that marker gets focus-near; otherwise the triggered one gets near and the
        // clicked one gets focus. Markers that are not MarkerState are never changed.
        MarkerState markerClickedMS = null;
        MarkerState markerTriggeredMS = null;
        if (markerClicked instanceof MarkerState)
            markerClickedMS = (MarkerState) markerClicked;

        if (markerTriggered instanceof MarkerState)
            markerTriggeredMS = (MarkerState) markerTriggered;

        if (markerClickedMS != null && markerTriggeredMS == markerClickedMS) {
            markerClickedMS.setStateFocusNear();
        } else {
            if (markerTriggeredMS != null) {
                markerTriggeredMS.setStateNear();
            }
            if (markerClickedMS != null) {
                markerClickedMS.setStateFocus();
            }
        }
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    private void consumeInitialTrigger() {

        LOG.debug("consumeInitialTrigger()");

        // Nothing can be replayed until the service has connected.
        if (triggeringBinder == null) {
            LOG.warn("consumeInitialTrigger: manager is null");
            return;
        }

        Stop latest = null;
        if (!this.triggeringBinder.getTriggeredStops().isEmpty()) {
            latest = this.triggeringBinder.getTriggeredStops().last();
        }

        if (latest != null) {
            // The zone id may be null, and trigger treats a null id as clearing the current
            // trigger.
            String triggerId = TourMLManager.getInstance().getProperty(latest, "poi_zone_id");
            LOG.debug("consumeInitialTrigger: load latest trigger: " + triggerId);
            consumeTrigger(triggerId);
        } else {
            LOG.debug("consumeInitialTrigger: no latest trigger");
        }

    }

    public boolean consumeTrigger(String triggerId) {
        LOG.debug("consumeTrigger(" + triggerId + ")");
        boolean triggered = trigger(triggerId);
        // The centre button is refreshed after every external trigger, whether or not it matched
        // anything.
        updateCenterUserButton();
        return triggered;
    }

    public void exitTrigger(String triggerId) {

        LOG.debug("exitTrigger: " + triggerId);

        // An exit for a zone other than the current one is ignored; triggerId must not be null.
        if (!triggerId.equals(this.lastTriggerId)) {
            return;
        }

        this.lastTriggerId = null;
        this.markerTriggered = null;
        updateCenterUserButton();
        updateStateMarkers();
    }

    private boolean trigger(String triggerId) {

        LOG.debug("trigger: " + triggerId);

        // Computed before lastTriggerId is cleared, so repeating the current zone does not reopen
        // its stop.
        boolean sameTrigger = this.lastTriggerId != null && this.lastTriggerId.equals(triggerId);

        // Cleared up front and set again only on a match, so an id that matches nothing drops the
        // previous trigger and hides the centre button.
        this.lastTriggerId = null;

        if (triggerId == null) {
            updateStateMarkers();
            return false;
        }

        boolean consumed = false;

        if (getMarkers() != null) {
            for (final Marker m : getMarkers()) {
                final String markerTriggerId = TourMLManager.getInstance()
                        .getProperty(m.stop, "poi_zone_id");
                // equalsIgnoreCase returns false for a null property, so markers without a zone
                // are skipped.
                if (!triggerId.equalsIgnoreCase(markerTriggerId)) {
                    continue;
                }

                // When several markers share a zone, each one is processed, and the last one ends
                // up as markerTriggered.
                this.lastTriggerId = triggerId;
                this.markerTriggered = m;

                // markerTriggered is m at this point. The panel follows when nothing was clicked,
                // when the clicked marker is this one, or when autoFollow is on; otherwise the
                // flag keeps the value set by the last marker click.
                if (markerClicked == null || markerClicked == markerTriggered || autoFollow ) {
                    //Scroll ViewPager
                    updateViewPagerWhenTriggeringBle = true;
                }

                if (updateViewPagerWhenTriggeringBle) {
                    this.markerClicked = markerTriggered;
                    slidingPanelContent.updateContent(mTour, m.stop, dataPersistence);
                }

                // Stops that are not "list item" are opened, but only for a new zone, and the
                // panel is then reset with no stop selected.
                if (m.stop != null && !m.stop.getView().equalsIgnoreCase("list item")) {
                    if (!sameTrigger) {
                        this.openStop(m.stop, true);
                    }
                    slidingPanelContent.updateContent(mTour, null, dataPersistence);
                }

                if (autoFollow) {
                    centerTo(m.positionXY.x, m.positionXY.y);
                }

                consumed = true;
            }
        }

        // Fallback when no marker matched. It searches map-view stops for "marker" assets whose
        // "poi_reference" stop carries this zone id. For example, with trigger Z1, map stop M
        // whose marker asset points to POI P, and P's zone Z1, M is opened if autoFollow is on.
        if (!consumed) {

            for (final Stop stop : TourMLManager.getInstance().getStopsByView(mTour, "map")) {

                for (final AssetRef assetRef : stop.getAssetRefList()) {
                    if (!assetRef.getUsage().equals("marker")) {
                        continue;
                    }

                    final Asset asset = TourMLManager.getInstance().getAsset(mTour, assetRef.getId());
                    if (asset == null) continue;

                    final String poiRef = TourMLManager.getInstance()
                            .getProperty(asset, "poi_reference");
                    final Stop poi = TourMLManager.getInstance().getStopById(mTour, poiRef);
                    final String markerTriggerId = TourMLManager.getInstance()
                            .getProperty(poi, "poi_zone_id");
                    if (!triggerId.equalsIgnoreCase(markerTriggerId)) {
                        continue;
                    }

                    this.lastTriggerId = triggerId;

                    if (autoFollow) {
                        this.openStop(stop, true);
                    } else {
                        // When not following, markerTriggered is cleared, so no marker is drawn in
                        // a near state.
                        this.markerTriggered = null;
                    }

                    consumed = true;

                }
            }
        }

        updateStateMarkers();

        return consumed;
    }

    // UI

    private void moveUp(View v, float slideOffset) {
        // The travel distance is the panel height minus its header. For example, panel 300px,
        // header 60px, offset 0.5 and a 15px base give a margin of 0.5*240+15 = 135px.
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.mapSlidingPanelHeight)
                - slidingPanelContent.getHeaderHeight();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.bottomMargin = (int) (slideOffset * maxHeight + floorSelectorDefaultBottomMargin);
        v.setLayoutParams(lp);
    }

    //Listeners

    private void onMarkerClicked(Marker marker) {

        // Clicking the triggered marker resumes following; clicking any other marker stops it.
        if (marker == this.markerTriggered) {
            enableAutoFollow();
        } else {
            disableAutoFollow();
        }

        this.markerClicked = marker;
        // The panel keeps following later triggers only when the clicked marker is the triggered
        // one.
        updateViewPagerWhenTriggeringBle = markerClicked == markerTriggered;
        updateStateMarkers();
        if (marker.stop != null) {

            // Stops that are not "list item" are opened directly and the panel is cleared; list
            // items are shown in the panel instead.
            if (!marker.stop.getView().equalsIgnoreCase("list item")) {
                this.openStop(marker.stop, false);
                slidingPanelContent.updateContent(mTour, null, dataPersistence);
            } else {
                slidingPanelContent.updateContent(mTour, marker.stop, dataPersistence);
            }
        }
    }

    private void onListItemClicked(Stop stop) {
        this.openStop(stop, false);
    }

}
