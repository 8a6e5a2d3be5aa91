package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Stand-in for the Mapbox SDK's OfflineTilePyramidRegionDefinition: a style, bounds and zoom
 * range, and the number of 512 px tiles they cover.
 */
public class OfflineTilePyramidRegionDefinition {

    private final String styleURL;
    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;
    private final float pixelRatio;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom,
                                              double maxZoom, float pixelRatio) {
        this.styleURL = styleURL;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    public String getStyleURL() {
        return styleURL;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * Tiles of every whole zoom level from minZoom to maxZoom that meet the bounds.
     */
    long getTileCount() {
        long count = 0;
        for (int zoom = (int) Math.floor(minZoom); zoom <= (int) Math.ceil(maxZoom); zoom++) {
            double tiles = Math.pow(2, zoom) / 512;
            long columns = (long) Math.floor(MapboxMap.mercatorX(bounds.getLonEast()) * tiles)
                    - (long) Math.floor(MapboxMap.mercatorX(bounds.getLonWest()) * tiles) + 1;
            long rows = (long) Math.floor(MapboxMap.mercatorY(bounds.getLatSouth()) * tiles)
                    - (long) Math.floor(MapboxMap.mercatorY(bounds.getLatNorth()) * tiles) + 1;
            count += columns * rows;
        }
        return count;
    }
}
