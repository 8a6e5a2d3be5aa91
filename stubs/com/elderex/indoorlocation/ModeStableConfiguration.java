// Stand-in for the SDK's "stable" positioning mode: the Configuration values it sets are this build's own choice.
package com.elderex.indoorlocation;

public class ModeStableConfiguration extends Configuration {
    public ModeStableConfiguration() {
        beaconTimeout = 10000;
        maxGpsError = 20;
        attractorMode = false;
        improbableDistanceBetweenFilteredUpdateAndBleUpdate = 10;
        improbableJump = 8;
        holdOffCounterMax = 3;
    }
}
