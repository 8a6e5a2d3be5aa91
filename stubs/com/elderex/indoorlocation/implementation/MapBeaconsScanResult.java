// Stand-in for the scan task's result wrapper: the map's beacons and the RSSI margin (dB) by which
// the strongest beacon must lead in attractor mode.
package com.elderex.indoorlocation.implementation;

import com.elderex.indoorlocation.obfuscated.BeaconScanResult;

import java.util.List;

final class MapBeaconsScanResult implements BeaconScanResult {
    private final List<ILBeacon> beacons;

    MapBeaconsScanResult(ElderexPositionProvider.BeaconScanTask task, List<ILBeacon> beacons) {
        this.beacons = beacons;
    }

    @Override
    public List<ILBeacon> getBeacons() {
        return beacons;
    }

    @Override
    public int getRssiMargin() {
        return 6;
    }
}
