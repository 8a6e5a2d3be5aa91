// Stand-in for the SDK's positioning settings: thresholds read by the position provider.
package com.elderex.indoorlocation;

public class Configuration {
    protected long beaconTimeout;
    protected float maxGpsError;
    protected boolean attractorMode;
    protected double improbableDistanceBetweenFilteredUpdateAndBleUpdate;
    protected double improbableJump;
    protected int holdOffCounterMax;

    /** Milliseconds after which an unseen beacon is dropped. */
    public long getBeaconTimeout() {
        return beaconTimeout;
    }

    /** Metres; a GPS fix less accurate than this does not take over from BLE. */
    public float getMaxGpsError() {
        return maxGpsError;
    }

    /** True snaps the position to the strongest beacon instead of a centroid. */
    public boolean getAttractorModeFlag() {
        return attractorMode;
    }

    /** Metres. */
    public double getImprobableDistanceBetweenFilteredUpdateAndBleUpdate() {
        return improbableDistanceBetweenFilteredUpdateAndBleUpdate;
    }

    /** Metres. */
    public double getImprobableJump() {
        return improbableJump;
    }

    public int getHoldOffCounterMax() {
        return holdOffCounterMax;
    }
}
