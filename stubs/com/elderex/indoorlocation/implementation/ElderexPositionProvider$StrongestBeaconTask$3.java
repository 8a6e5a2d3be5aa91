// Stand-in for the strongest-beacon task's delegate notice (a decompiled anonymous class). In source
// form the task does not expose its provider, so the delegate cannot be reached from here and the
// notice is dropped.
package com.elderex.indoorlocation.implementation;

import java.util.List;

final class ElderexPositionProvider$StrongestBeaconTask$3 implements Runnable {
    ElderexPositionProvider$StrongestBeaconTask$3(ElderexPositionProvider.StrongestBeaconTask task, List<ILBeacon> beacons) {
    }

    @Override
    public void run() {
    }
}
