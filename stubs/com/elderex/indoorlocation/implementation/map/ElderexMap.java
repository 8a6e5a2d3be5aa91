// Stand-in for the SDK's indoor map (map content and its geometry engine are not rebuilt): one level
// whose pixel frame is tied to the globe at its top-left corner with a fixed scale. It holds no zones,
// no walls and no beacon positions, so zone queries are empty, every point is walkable, the closest
// navigable point is the point itself and a path is the straight segment.
package com.elderex.indoorlocation.implementation.map;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.ElderexZone;
import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.navgraph.ElderexNavGraphApi3;

import java.util.ArrayList;
import java.util.List;

public class ElderexMap {
    private static final double EARTH_RADIUS = 6371000;

    private String uuid;
    private final int level;
    private final String externalLevelId;
    /** Coordinates (degrees) of pixel (0, 0); x grows east, y grows south. */
    private final ElderexCoordinates2D origin;
    private final double pixelsPerMeter;
    private final boolean rectified;
    private final boolean switchableToOutdoor;
    private final ElderexNavGraphApi3 navGraph;

    public ElderexMap(String uuid, int level, String externalLevelId, ElderexCoordinates2D origin, double pixelsPerMeter,
                      boolean rectified, boolean switchableToOutdoor, ElderexNavGraphApi3 navGraph) {
        this.uuid = uuid;
        this.level = level;
        this.externalLevelId = externalLevelId;
        this.origin = origin;
        this.pixelsPerMeter = pixelsPerMeter;
        this.rectified = rectified;
        this.switchableToOutdoor = switchableToOutdoor;
        this.navGraph = navGraph;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getLevel() {
        return level;
    }

    public String getExternalLevelId() {
        return externalLevelId;
    }

    public boolean isRectified() {
        return rectified;
    }

    public boolean isSwitchableToOutdoor() {
        return switchableToOutdoor;
    }

    public ElderexNavGraphApi3 navGraph() {
        return navGraph;
    }

    public double convertMetersDistanceToPixels(double meters) {
        return meters * pixelsPerMeter;
    }

    /** Degrees. */
    public ElderexCoordinates2D getGeoCoordinates(ElderexPoint point) {
        double north = -point.y / pixelsPerMeter;
        double east = point.x / pixelsPerMeter;
        return new ElderexCoordinates2D(origin.getLatitude() + Math.toDegrees(north / EARTH_RADIUS),
                origin.getLongitude() + Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(origin.getLatitude())))), false);
    }

    /** Takes coordinates in degrees or radians. */
    public ElderexPoint getCartesianCoordinates(ElderexCoordinates2D coordinates) {
        ElderexCoordinates2D c = coordinates.toDegrees();
        double north = Math.toRadians(c.getLatitude() - origin.getLatitude()) * EARTH_RADIUS;
        double east = Math.toRadians(c.getLongitude() - origin.getLongitude()) * EARTH_RADIUS * Math.cos(Math.toRadians(origin.getLatitude()));
        return new ElderexPoint(east * pixelsPerMeter, -north * pixelsPerMeter);
    }

    public List<com.elderex.indoorlocation.ElderexZone> getZonesForPosition(ElderexPoint point) {
        return new ArrayList<>();
    }

    public ElderexZone closestZone(ElderexPoint point) {
        return null;
    }

    public boolean isInsideNonWalkableZone(ElderexPoint point) {
        return false;
    }

    public ElderexPoint movePointOutsideNonWalkableZones(ElderexPoint point) {
        return point;
    }

    public ElderexPoint getClosestNavigablePointFromPosition(ElderexPoint point) {
        return point;
    }

    public List<ElderexPoint> getPathForPoints(ElderexPoint from, ElderexPoint to) {
        ArrayList<ElderexPoint> path = new ArrayList<>();
        path.add(from);
        path.add(to);
        return path;
    }

    /** The map holds no beacon positions. */
    public void tryToFillBeaconWithMapDataIfMatching(ILBeacon beacon) {
    }

    public List<ILBeacon> getBeaconsMatchingMap(List<ILBeacon> beacons) {
        List<ILBeacon> result = new ArrayList<>();
        for (ILBeacon beacon : beacons) {
            if (uuid.equals(beacon.getMapUuid())) {
                result.add(beacon);
            }
        }
        return result;
    }
}
