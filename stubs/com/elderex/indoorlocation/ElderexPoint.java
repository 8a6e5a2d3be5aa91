// Stand-in for the SDK's map point: cartesian x, y in map pixels.
package com.elderex.indoorlocation;

public class ElderexPoint {
    public double x;
    public double y;

    public ElderexPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void move(double dx, double dy) {
        x += dx;
        y += dy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ElderexPoint && ((ElderexPoint) o).x == x && ((ElderexPoint) o).y == y;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }
}
