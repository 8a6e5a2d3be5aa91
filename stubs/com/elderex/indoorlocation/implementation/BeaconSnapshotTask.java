// Stand-in for the provider's hand-over of a beacon snapshot to pending requests. The SDK core that
// queued such requests is not rebuilt, so nothing is waiting.
package com.elderex.indoorlocation.implementation;

import java.util.ArrayList;

final class BeaconSnapshotTask implements Runnable {
    BeaconSnapshotTask(ElderexPositionProvider provider, ArrayList beacons) {
    }

    @Override
    public void run() {
    }
}
