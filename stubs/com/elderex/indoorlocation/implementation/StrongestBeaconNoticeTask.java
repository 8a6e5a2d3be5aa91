// Stand-in for the strongest-beacon task's delegate notice. The task does not expose its provider,
// so the delegate cannot be reached from here and the notice is dropped.
package com.elderex.indoorlocation.implementation;

import java.util.List;

final class StrongestBeaconNoticeTask implements Runnable {
    StrongestBeaconNoticeTask(ElderexPositionProvider.StrongestBeaconTask task, List<ILBeacon> beacons) {
    }

    @Override
    public void run() {
    }
}
