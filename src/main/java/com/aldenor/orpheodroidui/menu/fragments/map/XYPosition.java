package com.aldenor.orpheodroidui.menu.fragments.map;

/**
 * A point on a tiled map: first a percentage of the map (y from the bottom) read from the marker
 * asset, then the absolute position in pixels once the map is laid out.
 */
public class XYPosition {

    /**
     * Units change in place: percentages until the map is laid out, pixels after.
     */
    public double x;
    public double y;

    public XYPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
