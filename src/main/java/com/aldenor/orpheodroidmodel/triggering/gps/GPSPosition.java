/*
 * Stores one position as public fields, readable directly or through the two getters.
 */
package com.aldenor.orpheodroidmodel.triggering.gps;

/**
 * A GPS point in decimal degrees.
 */
public class GPSPosition {

    public double longitude;
    public double latitude;

    /**
     * Takes longitude first, then latitude. Swapping the arguments raises no error; it just places
     * the point elsewhere.
     */
    public GPSPosition(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
