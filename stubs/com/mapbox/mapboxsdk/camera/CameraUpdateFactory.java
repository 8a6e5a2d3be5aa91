package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Stand-in for the Mapbox SDK's CameraUpdateFactory: a given position, or the centre and the
 * largest zoom that shows given bounds inside the map view less a padding (Web Mercator, 512 px
 * world at zoom 0).
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return mapboxMap -> cameraPosition;
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return mapboxMap -> {
            double width = MapboxMap.mercatorX(bounds.getLonEast()) - MapboxMap.mercatorX(bounds.getLonWest());
            double height = MapboxMap.mercatorY(bounds.getLatSouth()) - MapboxMap.mercatorY(bounds.getLatNorth());
            double scale = Math.min((mapboxMap.getWidth() - 2.0 * padding) / width,
                    (mapboxMap.getHeight() - 2.0 * padding) / height);
            // A single point or an unmeasured view gives no finite fit: the zoom is kept.
            double zoom = scale > 0 && !Double.isInfinite(scale)
                    ? Math.log(scale) / Math.log(2) : mapboxMap.getCameraPosition().zoom;
            return new CameraPosition(bounds.getCenter(), zoom);
        };
    }
}
