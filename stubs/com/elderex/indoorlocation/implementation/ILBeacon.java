// Stand-in for the SDK's positioning beacon: the latest sighting of a UBeacon plus what the map knows
// of it (position), its fuzzy weight and its distance estimated from RSSI.
package com.elderex.indoorlocation.implementation;

import android.bluetooth.BluetoothDevice;

import com.elderex.beacon.UBeacon;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

import java.util.Date;

public class ILBeacon {
    /** Largest estimated distance (m) for a beacon to be used. */
    static int MIN_ACCEPTABLE_BEACON_ACCURACY = 20;
    /** Weakest RSSI (dBm) for a beacon to be used. */
    static int MIN_ACCEPTABLE_BEACON_RSSI = -90;
    /** RSSI (dBm) of an iBeacon-style beacon at 1 m. */
    private static final int TX_POWER = -59;

    private UBeacon uBeacon;
    private Date lastSeen;
    private String mapUuid;
    private boolean validated;
    public ElderexPoint position;
    public ElderexCoordinates2D geographicalPosition;
    public double weight;
    public boolean usedForPositioning;

    public ILBeacon(UBeacon uBeacon) {
        setUBeacon(uBeacon);
    }

    public ILBeacon(ILBeacon other) {
        uBeacon = other.uBeacon;
        lastSeen = other.lastSeen;
        mapUuid = other.mapUuid;
        validated = other.validated;
        position = other.position;
        geographicalPosition = other.geographicalPosition;
        weight = other.weight;
        usedForPositioning = other.usedForPositioning;
    }

    public boolean matchesUBeacon(UBeacon other) {
        return uBeacon.getMajor() == other.getMajor() && uBeacon.getMinor() == other.getMinor();
    }

    public void setUBeacon(UBeacon uBeacon) {
        this.uBeacon = uBeacon;
        this.lastSeen = new Date();
    }

    public String getMapUuid() {
        return mapUuid;
    }

    public void setMapUuid(String mapUuid) {
        this.mapUuid = mapUuid;
    }

    public int getRssi() {
        return uBeacon.rssi;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public BluetoothDevice getBluetoothDevice() {
        return uBeacon.device;
    }

    public ElderexPoint getPosition() {
        return position;
    }

    public ElderexCoordinates2D getGeographicalPosition() {
        return geographicalPosition;
    }

    /** Log-distance path-loss estimate in metres (free-space exponent 2). */
    public double getDistance() {
        return Math.pow(10, (TX_POWER - getRssi()) / 20.0);
    }

    public void isValidatedForPositionCalculation(boolean validated) {
        this.validated = validated;
    }

    static boolean isBeaconValidForPositionCalculation(ILBeacon beacon) {
        return beacon.getPosition() != null && beacon.getRssi() >= MIN_ACCEPTABLE_BEACON_RSSI
                && beacon.getDistance() <= MIN_ACCEPTABLE_BEACON_ACCURACY;
    }
}
