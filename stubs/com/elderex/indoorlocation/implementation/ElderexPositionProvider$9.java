// Stand-in for the provider's "start GPS scanning" task (a decompiled anonymous class).
package com.elderex.indoorlocation.implementation;

final class ElderexPositionProvider$9 implements Runnable {
    private final ElderexPositionProvider provider;

    ElderexPositionProvider$9(ElderexPositionProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        provider.beaconScanner.start();
    }
}
