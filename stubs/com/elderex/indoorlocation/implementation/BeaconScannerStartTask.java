// Stand-in for the provider's task that starts the beacon scanner.
package com.elderex.indoorlocation.implementation;

final class BeaconScannerStartTask implements Runnable {
    private final ElderexPositionProvider provider;

    BeaconScannerStartTask(ElderexPositionProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        provider.beaconScanner.start();
    }
}
