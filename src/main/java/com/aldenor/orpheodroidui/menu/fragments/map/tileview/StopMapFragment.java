/*
 * Shows the current stop as a zoomable tiled floor plan with clickable markers and an optional
 * live user-position dot. onCreateView inflates the layout, records the stop in a history list and
 * starts the stop's asset download. When every asset is ready, displayMap runs on the UI thread:
 * it reads the map size and four GPS bound properties, then loads the map source record and hands
 * it to loadMapSrc. loadMapSrc sets up tile levels, the GPS-to-pixel transform and the markers,
 * and only then sets isMapLoaded. After that, updateUserPosition can place the user marker.
 * widthMap and heightMap are shared by tiling, marker placement, centering and the transform, so
 * they must be final before any of these run.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.MapFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerAuto;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerState;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerUserPosition;
import com.aldenor.orpheodroidui.menu.fragments.map.XYPosition;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidutils.GPS;
import com.aldenor.orpheodroidutils.IO;
import com.qozix.tileview.widgets.ZoomPanLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StopMapFragment displays a floor and Points of interest upon a select map
 * using tiles. It extends the map fragment with changing zoom/pan functions.
 *
 * @see MapFragment for generic map functions
 */
public class StopMapFragment extends MapFragment implements FloorSelector.FloorSelectorListener
{
    //region attributes
    private static long DO_NOT_CENTER_ON_USER_POSITION_DURING_MS = 5000;
    /**
     * Set by the tile view's touch listener. updateUserPosition skips auto-centering until 5000 ms
     * have passed since this time; the initial 0 lets the first fix center at once.
     */
    private long lastTimeScreenTouched;
    protected MyTileView tileView;
    protected FloorSelector floorSelector;
    /**
     * History of stop ids opened in this fragment, with the current stop last. An id is pushed
     * only when it differs from the top, so reopening the same stop never duplicates it; the back
     * handler in updateActionBar pops it.
     */
    protected List<String> backStackStopIds = new ArrayList<>();

    /**
     * Pixel size of the full-resolution plan. Zero until displayMap reads the map_width/map_height
     * properties, and overwritten again by WIDTH/HEIGHT from ImageProperties.xml when those are
     * found.
     */
    private int widthMap = 0;
    private int heightMap = 0;

    private MarkerUserPosition mUserMarker;

    /**
     * Becomes true only at the end of loadMapSrc; updateUserPosition ignores positions before
     * then.
     */
    protected boolean isMapLoaded = false;

    /**
     * Three corners of the plan built from the stop's bound properties: bottom-left (SW lon, SW
     * lat), top-left (SW lon, NE lat) and bottom-right (NE lon, SW lat).
     */
    private GPSPosition mapCoordinatesBottomLeft;
    private GPSPosition mapCoordinatesTopLeft;
    private GPSPosition mapCoordinatesBottomRight;

    /**
     * Coefficients of the GPS-to-pixel affine map filled by recoverGPSparams and used by
     * applyAffineTransform; all zero until then.
     */
    private double transformLonToX, transformLonToY, transformLatToX, transformLatToY,
            transformOffsetX, transformOffsetY;

    /**
     * Pixels per meter along the bottom edge, given to every marker; stays 0 when the bottom
     * corners are missing.
     */
    double ratioMapPixelMeter;

    /**
     * Smallest numeric stop code among placed markers; starts at 999999 and skips codes that do
     * not parse as integers.
     */
    private int poiCodeMin = 999999;

    /**
     * True only when all four bound properties were present and parsed as doubles.
     */
    private boolean isGPSMap = false;

    private View contentView;
    //endregion

    //region ui
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation or resize changes the viewport, so the camera is zoomed out and re-centered on
        // the plan.
        resetMapCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        contentView = inflater.inflate(R.layout.stop_map, container, false);

        initFloorSelector();

        // If the view is being rebuilt, the old tile view is released before the new one replaces
        // the reference.
        if (tileView != null)
            tileView.destroy();

        tileView = contentView.findViewById(R.id.stop_map_tileview);

        long time = System.currentTimeMillis();

        LOG.debug("onCreateView StopMapFragment");
        LOG.debug("frag id : " + this.getId());

        // Pushes the current stop onto the history unless it is already on top.
        if (mStop == null)
        {
            LOG.debug("StopMapFragment : stop is null");
        }
        else if (backStackStopIds.size() != 0)
        {
            if (!backStackStopIds.get(backStackStopIds.size()-1).equals(mStop.getId()))
                backStackStopIds.add(mStop.getId());
        }
        else
        {
            backStackStopIds.add(mStop.getId());
        }

        // The download callback may arrive off the UI thread, so displayMap is posted with
        // runOnUiThread; a null activity means the fragment has been detached, and the map is then
        // not shown.
        DownloadManager.getInstance().downloadStopAssets(getActivity(), mTour, mStop, dataPersistence, new DownloadAssetHandler()
        {
            @Override
            public void onStartDownload()
            {
                LOG.debug("Download Started");
            }

            @Override
            public void onDownloadedAsset(DownloadAsset asset)
            {

            }

            @Override
            public void onDownloadedAllAssets()
            {
                LOG.debug("Map assets are ready");
                android.app.Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(() -> displayMap());
            }
        });

        // Measures only the synchronous setup; the download and the map display finish later.
        LOG.debug("LOAD MAP TIME = " + (System.currentTimeMillis() - time) + " ms");

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (tileView != null)
            tileView.resume();

        // Re-applies marker states and visibility, since stops may have been played while the
        // fragment was paused.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (tileView != null)
            tileView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (tileView != null) {
            tileView.destroy();
            // Nulling the field lets posted lambdas that check tileView skip their work after
            // destruction.
            tileView = null;
        }
    }

    @Override
    public void refresh()
    {
        updateActionBar();

        LOG.debug("refresh MapView");

        if (markers != null)
        {
            for (Marker marker : markers)
            {
                // Visited markers get the selected/visited look; all others are reset to the
                // normal look, so stale states from earlier refreshes are cleared.
                if (shouldAppearVisited(marker))
                {
                    if (marker instanceof MarkerAuto) {
                        ((MarkerAuto)marker).setBackgroundSelected();
                    } else if (marker instanceof MarkerState) {
                        ((MarkerState)marker).setStateAlreadyVisited();
                    }
                } else {
                    if (marker instanceof MarkerAuto) {
                        marker.setBackgroundResource(R.drawable.map_rect_poi_selector);
                    } else if (marker instanceof MarkerState) {
                        ((MarkerState)marker).setStateNormal();
                    }
                }

                marker.setVisibility(isMarkerVisible(marker) ? View.VISIBLE:View.GONE);
            }
        }

        resetMapCamera();

        // A resource flag can force an extra layout pass; posting with 0 ms runs it after the
        // current UI message, once the marker changes have been applied.
        if (isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout))
        {
            if (tileView != null)
            {
                tileView.postDelayed(() ->
                {
                    if (tileView != null)
                    {
                        tileView.requestLayout();
                    }
                }, 0);
            }
        }

    }

    protected boolean shouldAppearVisited(Marker marker)
    {
        // A marker without a stop is never shown as visited.
        if (marker.stop == null) return false;

        // With chaining, every marker except the latest visited one looks visited; without it, the
        // app-wide set of played stop ids decides.
        if (ScenarioManager.hasChaining(mTour))
        {
            return !ScenarioManager.isLatestVisited(getContext(), mTour, marker.stop.getId(), markers);
        }

        return BrateriaApplication.alreadyPlayedStopIds.contains(marker.stop.getId());
    }

    protected boolean isMarkerVisible(Marker marker)
    {
        // Without chaining every marker is visible; with chaining only markers whose stop was
        // visited are shown.
        return !ScenarioManager.hasChaining(mTour) || (marker.stop != null && ScenarioManager.isVisited(getContext(), mTour.getId(), marker.stop.getId()));
    }

    protected boolean isMarkerClickable(Marker marker)
    {
        // With chaining only the latest visited stop can be opened from the map.
        return !ScenarioManager.hasChaining(mTour) || ScenarioManager.isLatestVisited(getContext(), mTour, marker.stop.getId(), markers);
    }

    @Override
    protected void updateActionBar()
    {
        super.updateActionBar();

        // Only the fragment on screen may change the shared action bar.
        if (brateriaActivityCallback == null || !brateriaActivityCallback.isCurrentFragment(this))
            return;

        IBrateriaActionBar actionBar = brateriaActivityCallback.getBrateriaActionBar();

        // With one or no history entries, back finishes the activity unless it is the task root,
        // in which case the button is hidden.
        if (backStackStopIds.size() <= 1)
        {
            if(!getActivity().isTaskRoot())
            {
                actionBar.displayBack(true);
                actionBar.setOnClickBackListener((v) -> getActivity().finish());
            }
            else
            {
                actionBar.displayBack(false);
            }
        }
        else
        {
            // Back walks the stop history only when the stop has no floors. Example: history [A,
            // B, C] opens B and leaves [A, B]; if the view is rebuilt for B, onCreateView sees B
            // on top and does not push it again.
            if (floorSelector.getSize() == 0)
            {
                actionBar.displayBack(true);
                // Back Action

                actionBar.setOnClickBackListener((v) -> {
                            // get previous stopId in the list
                            String previousStopId = backStackStopIds.get(backStackStopIds.size() - 2);
                            // remove the last
                            backStackStopIds.remove(backStackStopIds.size() - 1);
                            // force to reload the view

                            this.openStop(previousStopId, false);
                        }
                );
            }
        }
    }
    //endregion

    //region floor selection
    private void initFloorSelector() {
        // Needs contentView already inflated, which is why it is called right after inflation in
        // onCreateView.
        floorSelector = contentView.findViewById(R.id.stop_map_floor_selector);
        floorSelector.setStop(mTour, mStop);
        floorSelector.setListener(this);
    }

    @Override
    public void onFloorClicked(Stop newFloor) {
        // Each floor is itself a stop, so switching floors opens that stop like a marker click.
        openStop(newFloor, false);
    }
    //endregion

    //region tileview management
    private void resetMapCamera()
    {
        if (tileView == null) return;

        // Scale 0 asks for the smallest scale the layout allows, which the minimum scale mode
        // (FILL or FIT) decides.
        tileView.post(() -> { if (tileView != null) tileView.setScale(0f); });
        // The 500 ms delay lets the zoom settle before centering on the middle of the plan; before
        // the sizes are known this centers on (0, 0).
        new Handler().postDelayed(() -> centerTo(widthMap/2, heightMap/2), 500);
    }

    private void displayMap()
    {
        // The stop's "map" source gives the plan size and the file holding the tiles.
        Source source = TourMLManager.getInstance().getSource(mTour, mStop, "map");

        if (source != null && source.getPropertySet() != null)
        {
            List<Property> properties = source.getPropertySet().getList();
            for (Property p : properties)
            {
                if (p.getName().equals("map_width"))
                {
                    // The values must be integer strings; a later WIDTH/HEIGHT in
                    // ImageProperties.xml takes precedence.
                    widthMap = Integer.parseInt(p.getProperty());
                }
                else if (p.getName().equals("map_height"))
                {
                    heightMap = Integer.parseInt(p.getProperty());
                }
            }
        }

        String blengthslat = null;
        String blengthslon = null;
        String tlengthslat = null;
        String tlengthslon = null;

        if (mStop != null && mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null)
        {
            List<Property> properties = mStop.getPropertySet().getList();
            for (Property p : properties)
            {
                // Property names are matched case-insensitively; NE gives the top and right edges,
                // SW the bottom and left.
                if (p.getName().equalsIgnoreCase("bound_north_east_latitude"))
                {
                    tlengthslat = p.getProperty();
                }
                else if (p.getName().equalsIgnoreCase("bound_north_east_longitude"))
                {
                    tlengthslon = p.getProperty();
                }
                else if (p.getName().equalsIgnoreCase("bound_south_west_latitude"))
                {
                    blengthslat = p.getProperty();
                }
                else if (p.getName().equalsIgnoreCase("bound_south_west_longitude"))
                {
                    blengthslon = p.getProperty();
                }
            }
        }

        // GPS placement is turned on only when all four bounds are given; otherwise marker GPS
        // values are used as raw pixels.
        if (tlengthslat != null && tlengthslon != null && blengthslat != null && blengthslon != null)
        {
            try {
                // GPSPosition takes longitude first, then latitude.
                this.mapCoordinatesBottomLeft = new GPSPosition(Double.parseDouble(blengthslon), Double.parseDouble(blengthslat));
                this.mapCoordinatesTopLeft = new GPSPosition(Double.parseDouble(blengthslon), Double.parseDouble(tlengthslat));
                this.mapCoordinatesBottomRight = new GPSPosition(Double.parseDouble(tlengthslon), Double.parseDouble(blengthslat));

                isGPSMap = true;

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (source != null)
        {
            // The source record is loaded asynchronously, so the map is built in the callback.
            dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler()
            {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB)
                {
                    loadMapSrc(sourceDB);
                }
            });
        }
    }

    private void loadMapSrc(SourceDB sourceDB)
    {
        if (sourceDB == null || sourceDB.getFilePath() == null) {
            LOG.debug("MAP IS NULL ");
            return;
        }

        //On charge le plan
        String assetMapPath = sourceDB.getFilePath().replace("assets", "zips");
        assetMapPath = assetMapPath.replace(".zip", "") + "/";
        LOG.debug("assetMapPath " + assetMapPath);


        // If the file cannot be read the content stays empty, the regexes find nothing and the
        // sizes keep their earlier values.
        String imagePropertiesContent = "";
        try {
            imagePropertiesContent = IO.readFromFile(assetMapPath + "ImageProperties.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Matches WIDTH="3000" or WIDTH='3000'; the second regex pulls the digits. An empty value
        // such as WIDTH="" yields no number and leaves widthMap unchanged.
        Pattern pattern = Pattern.compile("WIDTH=('|\")[0-9]*('|\")");
        Matcher match = pattern.matcher(imagePropertiesContent);

        String widthStr = match.find() ? match.group(0) : ""; /// parses only the integer
        Matcher matchNumber = Pattern.compile("[0-9]+").matcher(widthStr);
        while (matchNumber.find())
        {
            widthMap = Integer.parseInt(matchNumber.group());
        }

        //heightMap
        pattern = Pattern.compile("HEIGHT=('|\")[0-9]*('|\")");
        match = pattern.matcher(imagePropertiesContent);

        String heightStr = match.find() ? match.group(0) : ""; /// parses only the integer
        matchNumber = Pattern.compile("[0-9]+").matcher(heightStr);
        while (matchNumber.find())
        {
            heightMap = Integer.parseInt(matchNumber.group());
        }

        LOG.debug("widthMap " + widthMap);
        LOG.debug("heightMap " + heightMap);

        ImageView backgroundView = new ImageView(getActivity());
        // Background color comes from the stop's map_bg_color, then the theme color, then white.
        Integer bgColor = TourMLManager.getInstance().getColorProperty(mStop, "map_bg_color");
        if (bgColor == null)
            bgColor = ThemeManager.getInstance().getColor("theme_map_bg_color", Color.WHITE);
        backgroundView.setBackgroundColor(bgColor != null ? bgColor : Color.WHITE);

        // The single lowest-detail image is drawn at index 0 so it sits behind the tiles while
        // they load.
        Picasso.get().load(new File(assetMapPath + "0-0-0.jpg")).into(backgroundView);
        tileView.addView(backgroundView, 0);

        tileView.setSize(widthMap, heightMap);

        tileView.setBitmapProvider((tile, context) ->
        {
            // The detail level's data is a path pattern; "%d-%d" becomes column-row. Example:
            // ".../3-%d-%d.jpg" for column 2, row 5 becomes ".../3-2-5.jpg". A missing or
            // unreadable tile returns null.
            String imagePath = tile.getData().toString().replace("%d-%d",
                    tile.getColumn() + "-" + tile.getRow());

            try {
                // RGB_565 uses 2 bytes per pixel instead of 4, and skipping Picasso's memory cache
                // keeps tiles from piling up in memory.
                return Picasso.get().load(new File(imagePath))
                        .config(Bitmap.Config.RGB_565)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .get();
            }
            catch (IOException e) {
                return null;
            }
        });

        // Number of halvings until the larger side fits one 256 px tile:
        // ceil(log2(ceil(max/256))). Example: 3000x2000 gives ceil(11.72)=12, log2 12≈3.58, so 4.
        // Any side of 256 or less gives 0. With both sizes zero the log is negative infinity, the
        // cast gives Integer.MIN_VALUE and no level is added.
        int levelOfDetails = (int) Math.ceil(Math.log10(
                Math.ceil(
                        Math.max(widthMap, heightMap) / 256f
                )) / Math.log10(2));

        int scale = 1;

        // The highest-numbered folder is full resolution. For 4 levels: level 4 at scale 1, 3 at
        // 0.5, 2 at 0.25, 1 at 0.125 and 0 at 0.0625.
        for (int i = levelOfDetails; i >= 0; i--)
        {
            String imagePath = assetMapPath + i + "-%d-%d.jpg";
            float detailScale = 1f / scale;

            LOG.debug("addDetailLevel " + imagePath + "  (scale : " + detailScale + ")");
            tileView.addDetailLevel(detailScale, imagePath);
            scale *= 2;
        }

        LOG.debug("levelOfDetails " + levelOfDetails);

        // Tile fade-in is turned off.
        tileView.setTransitionsEnabled(false);

        tileView.setShouldRenderWhilePanning(true);

        // Must run after the final widthMap/heightMap are known, because the transform
        // coefficients are scaled by them.
        if (isGPSMap)
        {
            try {
                recoverGPSparams();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }


        // Bottom edge length in meters via GPS.gps2m against its width in pixels. Example: 2000 px
        // over 400 m gives 5 px per meter.
        if (mapCoordinatesBottomRight != null && mapCoordinatesBottomLeft != null)
        {
            try {
                double lengthRouteMeters = GPS.gps2m(mapCoordinatesBottomRight.getLatitude(), mapCoordinatesBottomRight.getLongitude(),
                        mapCoordinatesBottomLeft.getLatitude(), mapCoordinatesBottomLeft.getLongitude());

                double lengthRoutePixels = widthMap;

                ratioMapPixelMeter = lengthRoutePixels/lengthRouteMeters;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (markers != null)
        {
            // Every marker is removed before any is added, so loading again does not place
            // duplicates.
            for(Marker marker : markers)
            {
                marker.setRatioMapPixelMeter(ratioMapPixelMeter);

                tileView.removeMarker(marker);

            }
            for(Marker marker : markers)
            {
                addMarker(marker);
            }
        }

        LOG.debug("bitmap levelOfDetails " + levelOfDetails);

        // Allows zooming from the minimum the scale mode permits up to twice full resolution.
        tileView.setScaleLimits(0, 2);

        // map_zoom "fill" or "fit" sets the minimum scale mode; any other value leaves the current
        // mode, and a missing property defaults to FILL.
        String mapZoom = TourMLManager.getInstance().getProperty(mStop, "map_zoom");
        if (mapZoom != null)
        {
            if (mapZoom.equalsIgnoreCase("fill"))
            {
                tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FILL);
            }
            else if (mapZoom.equalsIgnoreCase("fit"))
            {
                tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT);
            }
        }
        else
            tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FILL);

        // Re-centers now that size, levels and scale mode are all set.
        resetMapCamera();

        // Markers are resized on every zoom change, and the user marker with them; nothing is
        // resized when there is no marker list.
        tileView.registerForScaleChanged((scale1, previous) ->
        {
            if (markers == null) {
                return;
            }

            for (Marker marker : markers)
            {
                marker.updateSize(scale1);
                if (mUserMarker != null)
                    mUserMarker.updateSize(scale1);
            }

        });

        // Returning false only records the touch time and leaves panning and zooming to the tile
        // view.
        tileView.setOnTouchListener((v, event) ->
        {
            lastTimeScreenTouched = System.currentTimeMillis();
            return false;
        });

        // Theme color for the user dot, blue by default.
        int userPositionColor = Color.BLUE;
        if (ThemeManager.getInstance().getProperty("theme_map_user_position_bg_color") != null)
        {
            userPositionColor = ThemeManager.getInstance().getProperty("theme_map_user_position_bg_color");
        }

        // Created here but only put on the map by the first updateUserPosition call.
        mUserMarker = new MarkerUserPosition(getActivity(), userPositionColor);

        isMapLoaded = true;
        // Subclass hook, then the action bar is updated now that the back handling can depend on
        // the loaded map.
        onMapLoaded();
        updateActionBar();
    }

    private void addMarker(Marker marker)
    {
        // Markers start in the normal state; refresh later applies visited states.
        if (marker instanceof MarkerState)
            ((MarkerState)marker).setStateNormal();

        marker.setOnClickListener((v) ->
        {
            // Opens the stop only if the marker is clickable under the chaining rules; a marker
            // without a stop shows an error message.
            if (((Marker)v).stop != null)
            {
                if (isMarkerClickable((Marker)v))
                {
                    LOG.debug("open stop " + ((Marker)v).stop.getTitle());
                    openStop(((Marker)v).stop, false);
                }
            }
            else
            {
                BrateriaApplication.displayMessage(getContext(), "ERROR", "Stop is null");
            }
        });

        marker.setOnTouchListener((view, motionEvent) ->
        {

            // Multi-touch is left to the tile view for pinch zoom. Returning false keeps the click
            // listener working after the press/release states change.
            if (motionEvent.getPointerCount() > 1)
                return false;

            // Action down: when pressed
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                    && view instanceof MarkerState)
                ((MarkerState) view).setStateAlreadyVisited();

            // Action up: when finger lifted from view, even if event happens outside the views bounds
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    && view instanceof MarkerState)
                ((MarkerState) view).setStateNormal();

            return false;
        });

        double positionX=0, positionY=0;

        if (marker.positionXY != null)
        {
            // positionXY is in percent with y measured from the bottom. Example: on a 2000x1000
            // plan, (25, 10) gives pixel (500, 900).
            positionX = widthMap * marker.positionXY.x / 100.0;
            positionY = heightMap - heightMap * marker.positionXY.y / 100.0;
        }
        else if (marker.positionGPS != null)
        {
            // GPS positions go through the affine transform, or are used as raw pixels on non-GPS
            // maps.
            Point posXY = getXYPositionFromGPSposition(marker.positionGPS);

            positionX = posXY.x;
            positionY = posXY.y;
        }

        // A marker whose x or y is exactly 0, including one with no position at all, is not
        // placed.
        if (positionX != 0 && positionY != 0)
        {
            // Subtracts half the marker's current size and also passes -0.5 anchors, which
            // TileView applies as fractions of the view's size.
            tileView.addMarker(marker, positionX - marker.getWidth() / 2, positionY - marker.getHeight() / 2, -0.5f, -0.5f);
            marker.updateSize(1);

            // Stores the pixel position it was placed at, replacing the percent values.
            marker.positionXY = new XYPosition(positionX, positionY);

            try
            {
                // Tracks the smallest numeric code; a non-numeric code throws and is skipped.
                int code2Int = Integer.parseInt(marker.stopCode);

                if (code2Int <= poiCodeMin)
                    poiCodeMin = Integer.parseInt(marker.stopCode);

            } catch (Exception ex) {
                //IGNORE
            }
        }
    }

    @Override
    public void updateUserPosition(double longitude, double latitude, double altitude, float accuracy)
    {
        // Posted to the UI thread; positions that arrive before the map is loaded or after
        // destruction are dropped.
        tileView.post(() -> {

            if (isMapLoaded && tileView != null && mUserMarker != null)
            {
                if (isGPSMap)
                {
                    GPSPosition gps = new GPSPosition(longitude, latitude);

                    Point posXY = getXYPositionFromGPSposition(gps);

                    if (getResources().getBoolean(R.bool.gps_display_circle_accuracy))
                    {
                        mUserMarker.setAccuracy(accuracy);
                    }

                    // Removing and re-adding the user marker moves it to the new position.
                    tileView.removeMarker(mUserMarker);

                    tileView.addMarker(mUserMarker, posXY.x, posXY.y, -0.5f, -0.5f);
                    mUserMarker.updateSize(1);

                    mUserMarker.positionGPS = gps;

                    LOG.debug("posXY.x " + posXY.x);
                    LOG.debug("posXY.y " + posXY.y);

                    // Auto-centers only when the screen has not been touched for 5 s and the point
                    // has positive coordinates.
                    if (System.currentTimeMillis() - lastTimeScreenTouched >= DO_NOT_CENTER_ON_USER_POSITION_DURING_MS)
                        if (posXY.x > 0 && posXY.y > 0)
                            centerTo(posXY.x, posXY.y);
                }
            }
        });
    }

    // Transform Latitude and Longitude to floor plan coordinates
    private Point getXYPositionFromGPSposition(GPSPosition gps)
    {
        // Without GPS bounds, longitude and latitude are taken as pixel x and y, truncated to int.
        if (isGPSMap)
        {
            return applyAffineTransform(gps);
        }
        else
            return new Point((int)gps.getLongitude(), (int)gps.getLatitude()); // If there is no GPS Bounds (Latitude and Longitude), we simply consider they are the right coordinates for the Point on the floor plan..
    }

    private Point applyAffineTransform(GPSPosition bg)
    {
        // The linear forms give x from the left and y from the bottom; y is flipped because view
        // coordinates grow downward.
        int mX = (int) (transformLonToX * bg.getLongitude() + transformLatToX * bg.getLatitude() + transformOffsetX);
        int mY = heightMap - (int) (transformLonToY * bg.getLongitude() + transformLatToY * bg.getLatitude() + transformOffsetY);

        return new Point(mX, mY);
    }

    private void recoverGPSparams()
    {
        // Solves the affine map that sends bottom-left to (0, heightMap), top-left to (0, 0) and
        // bottom-right to (widthMap, heightMap). The inverse of the 3x3 matrix of corners gives
        // barycentric weights; x is the bottom-right weight times widthMap, and y from the bottom
        // is the top-left weight times heightMap. Example: lon 7.0–7.1, lat 48.0–48.1 on 1000x500
        // maps (7.05, 48.02) to x 500, y from bottom 100, so pixel y 400.
        GPSPosition p1 = mapCoordinatesBottomLeft, p2 = mapCoordinatesTopLeft, p3 = mapCoordinatesBottomRight;

        if (p1 != null && p3 != null && p2 != null)
        {
            // Reciprocal of the corner matrix determinant; collinear corners make it infinite, and
            // the coefficients become infinite or NaN.
            double main_det = 1.0 / (p1.getLongitude() * (p2.getLatitude() - p3.getLatitude()) - p1.getLatitude()
                    * (p2.getLongitude() - p3.getLongitude()) + (p2.getLongitude() * p3.getLatitude() - p3.getLongitude() * p2.getLatitude()));

            double[] matrice_inverse = new double[9];

            matrice_inverse[0] = p2.getLatitude() - p3.getLatitude();
            matrice_inverse[1] = p3.getLatitude() - p1.getLatitude();
            matrice_inverse[2] = p1.getLatitude() - p2.getLatitude();
            matrice_inverse[3] = p3.getLongitude() - p2.getLongitude();
            matrice_inverse[4] = p1.getLongitude() - p3.getLongitude();
            matrice_inverse[5] = p2.getLongitude() - p1.getLongitude();
            matrice_inverse[6] = p2.getLongitude() * p3.getLatitude() - p2.getLatitude() * p3.getLongitude();
            matrice_inverse[7] = p1.getLatitude() * p3.getLongitude() - p1.getLongitude() * p3.getLatitude();
            matrice_inverse[8] = p1.getLongitude() * p2.getLatitude() - p1.getLatitude() * p2.getLongitude();

            for (int i = 0; i < 9; ++i)
            {
                matrice_inverse[i] = matrice_inverse[i] * main_det;
            }

            transformLonToX = matrice_inverse[2] * widthMap;
            transformLonToY = matrice_inverse[1] * heightMap;
            transformLatToX = matrice_inverse[5] * widthMap;
            transformLatToY = matrice_inverse[4] * heightMap;
            transformOffsetX = matrice_inverse[8] * widthMap;
            transformOffsetY = matrice_inverse[7] * heightMap;
        }
    }

    /**
     * Empty hook that subclasses override to act once the map is ready.
     */
    protected void onMapLoaded()
    {

    }

    @Override
    public void clear()
    {

    }

    /**
     * Posts the scroll to the UI queue so it runs after pending layout, and skips it if the view
     * was destroyed in between.
     */
    protected void centerTo(final double x, final double y)
    {
        if (tileView == null) return;

        tileView.post(() -> {
            if (tileView != null) tileView.scrollToAndCenter(x, y);
        });
    }
    //endregion
}
