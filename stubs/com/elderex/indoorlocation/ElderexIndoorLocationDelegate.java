// Stand-in for the SDK's delegate interface: what the host app hears from the position provider.
package com.elderex.indoorlocation;

import com.elderex.indoorlocation.implementation.ILBeacon;

import java.util.List;

public interface ElderexIndoorLocationDelegate {
    void beaconsUpdated(List<ILBeacon> beacons);

    void positionChanged(ElderexPositionUpdate update);

    void closestNavigablePointChanged(ElderexPositionUpdate update);

    void zonesChanged(List<ElderexZone> zones);

    void closestZoneChanged(ElderexPositionUpdate update);

    void closestBeaconChanged(ElderexPositionUpdate update);

    void movementChanged(boolean moving);
}
