package fr.brateria.frameworks.maplibrary.point;

/**
 * Replacement for the maker's map library (not available): a latitude/longitude point.
 */
public class Point {

    private final double latitude;
    private final double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
