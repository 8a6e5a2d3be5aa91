// Stand-in for the SDK's geographic coordinates: latitude and longitude, in degrees or in radians.
package com.elderex.indoorlocation;

public class ElderexCoordinates2D {
    private final double latitude;
    private final double longitude;
    private final boolean radians;

    public ElderexCoordinates2D(double latitude, double longitude, boolean radians) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radians = radians;
    }

    public ElderexCoordinates2D toRadians() {
        return radians ? this : new ElderexCoordinates2D(Math.toRadians(latitude), Math.toRadians(longitude), true);
    }

    public ElderexCoordinates2D toDegrees() {
        return radians ? new ElderexCoordinates2D(Math.toDegrees(latitude), Math.toDegrees(longitude), false) : this;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
