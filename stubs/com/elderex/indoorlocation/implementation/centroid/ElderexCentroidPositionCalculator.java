// Stand-in for the SDK's centroid calculator: the weight-averaged position of the given beacons.
package com.elderex.indoorlocation.implementation.centroid;

import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.ILBeacon;

import java.util.List;

public class ElderexCentroidPositionCalculator {
    /** Null when no beacon has a position and a positive weight. */
    public static ElderexPoint calculatePosition(List<ILBeacon> beacons) {
        double x = 0, y = 0, total = 0;
        for (ILBeacon beacon : beacons) {
            if (beacon.getPosition() != null && beacon.weight > 0) {
                x += beacon.getPosition().x * beacon.weight;
                y += beacon.getPosition().y * beacon.weight;
                total += beacon.weight;
            }
        }
        return total > 0 ? new ElderexPoint(x / total, y / total) : null;
    }
}
