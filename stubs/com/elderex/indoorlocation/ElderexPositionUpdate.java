// Stand-in for the SDK's position update handed to the delegate. Origin: 0 centroid, 1 step, 2 GPS,
// 4 strongest beacon; accuracy in metres.
package com.elderex.indoorlocation;

import com.elderex.indoorlocation.implementation.ILBeacon;

import java.util.Date;
import java.util.List;

public class ElderexPositionUpdate {
    private final ElderexPosition estimatedPosition;
    private final ElderexPosition zonesCenterPosition;
    private final ElderexPosition closestNavigablePoint;
    private final ILBeacon closestBeacon;
    private final ElderexZone closestZone;
    private final List<ElderexZone> zones;
    private final Date date;
    private final int updateOrigin;
    private final double accuracy;

    public ElderexPositionUpdate(ElderexPosition estimatedPosition, ElderexPosition zonesCenterPosition,
                                 ElderexPosition closestNavigablePoint, ILBeacon closestBeacon, ElderexZone closestZone,
                                 List<ElderexZone> zones, Date date, int updateOrigin, double accuracy) {
        this.estimatedPosition = estimatedPosition;
        this.zonesCenterPosition = zonesCenterPosition;
        this.closestNavigablePoint = closestNavigablePoint;
        this.closestBeacon = closestBeacon;
        this.closestZone = closestZone;
        this.zones = zones;
        this.date = date;
        this.updateOrigin = updateOrigin;
        this.accuracy = accuracy;
    }

    public ElderexPosition getEstimatedPosition() {
        return estimatedPosition;
    }

    public ElderexPosition getClosestNavigablePoint() {
        return closestNavigablePoint;
    }

    public List<ElderexZone> getZones() {
        return zones;
    }

    public ElderexZone getClosestZone() {
        return closestZone;
    }

    public ILBeacon getClosestBeacon() {
        return closestBeacon;
    }

    public int getUpdateOrigin() {
        return updateOrigin;
    }
}
