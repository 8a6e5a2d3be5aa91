// Stand-in for the SDK's position: a map point with its geographic coordinates and level.
package com.elderex.indoorlocation;

public class ElderexPosition {
    private final ElderexPoint cartesianCoordinates;
    private final ElderexCoordinates2D geographicalCoordinates;
    private final int level;
    private final String externalLevelId;

    public ElderexPosition(ElderexPoint cartesianCoordinates, ElderexCoordinates2D geographicalCoordinates, int level, String externalLevelId) {
        this.cartesianCoordinates = cartesianCoordinates;
        this.geographicalCoordinates = geographicalCoordinates;
        this.level = level;
        this.externalLevelId = externalLevelId;
    }

    public ElderexPoint getCartesianCoordinates() {
        return cartesianCoordinates;
    }

    public ElderexCoordinates2D getGeographicalCoordinates() {
        return geographicalCoordinates;
    }
}
