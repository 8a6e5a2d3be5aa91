// Stand-in for the SDK's scan result: the beacons of one scan and the RSSI margin to apply.
package com.elderex.indoorlocation.obfuscated;

import com.elderex.indoorlocation.implementation.ILBeacon;

import java.util.List;

public interface BeaconScanResult {
    List<ILBeacon> getBeacons();

    int getRssiMargin();
}
