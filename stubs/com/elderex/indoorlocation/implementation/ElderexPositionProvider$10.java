// Stand-in for the provider's hand-over of a beacon snapshot to pending requests (a decompiled
// anonymous class). The SDK core that queued such requests is not rebuilt, so nothing is waiting.
package com.elderex.indoorlocation.implementation;

import java.util.ArrayList;

final class ElderexPositionProvider$10 implements Runnable {
    ElderexPositionProvider$10(ElderexPositionProvider provider, ArrayList beacons) {
    }

    @Override
    public void run() {
    }
}
