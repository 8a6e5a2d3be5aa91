// Stand-in for the SDK's geometry helpers: great-circle distance and destination (spherical earth),
// plane distance and rounding.
package com.elderex.indoorlocation.obfuscated;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

public class GeoMath {
    private static final double EARTH_RADIUS = 6371000;

    /** Metres between two points given in radians (haversine). */
    public static Double geoDistance(ElderexCoordinates2D a, ElderexCoordinates2D b) {
        double dLat = b.getLatitude() - a.getLatitude();
        double dLon = b.getLongitude() - a.getLongitude();
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(a.getLatitude()) * Math.cos(b.getLatitude()) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public static double distance(ElderexPoint a, ElderexPoint b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    public static double round(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    /** The point (radians) reached from start (radians) after meters along bearing (radians from north). */
    public static ElderexCoordinates2D destination(ElderexCoordinates2D start, double meters, double bearing) {
        double d = meters / EARTH_RADIUS;
        double lat1 = start.getLatitude();
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
        double lon2 = start.getLongitude()
                + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new ElderexCoordinates2D(lat2, lon2, true);
    }
}
