package com.aldenor.blesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import java.util.List;

/**
 * Replacement for the maker's BLE SDK scanner (com.aldenor.blesdk, not in the tree), over Android's
 * BLE scanner: it scans for the site's beacons (the filters it is given) and tells a listener of
 * each one seen. The visitor is on site while a beacon was seen within the time-out; the scan is in
 * time-out when it runs but has failed or seen no beacon for that long.
 */
public class BleScan {

    private final Context context;
    private final List<ScanFilter> siteBeacons;
    private final long timeoutMillis;
    private BluetoothLeScanner scanner;
    private volatile long startedAt = -1;
    private volatile long lastBeaconAt = -1;
    private volatile boolean failed;
    private volatile BeaconListener beaconListener;

    /** Told of each site beacon seen, on the scanner's callback thread. */
    public interface BeaconListener {
        void onBeacon(ScanResult result);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            lastBeaconAt = SystemClock.elapsedRealtime();
            BeaconListener listener = beaconListener;
            if (listener != null) listener.onBeacon(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            failed = true;
        }
    };

    public BleScan(Context context, List<ScanFilter> siteBeacons, long timeoutMillis) {
        this.context = context.getApplicationContext();
        this.siteBeacons = siteBeacons;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * @return false when Bluetooth is missing or off, or scanning is not permitted
     */
    public boolean start() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) return false;
        stop();
        scanner = adapter.getBluetoothLeScanner();
        try {
            scanner.startScan(siteBeacons, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(), scanCallback);
        } catch (SecurityException e) {
            scanner = null;
            return false;
        }
        failed = false;
        startedAt = SystemClock.elapsedRealtime();
        return true;
    }

    public void stop() {
        if (scanner == null) return;
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            // The adapter was turned off or the permission withdrawn: the scan has already ended.
        }
        scanner = null;
        startedAt = -1;
    }

    public void setBeaconListener(BeaconListener beaconListener) {
        this.beaconListener = beaconListener;
    }

    public boolean isInSite() {
        return lastBeaconAt >= 0 && SystemClock.elapsedRealtime() - lastBeaconAt <= timeoutMillis;
    }

    public boolean isServiceInTimeOut() {
        return startedAt >= 0 && (failed || SystemClock.elapsedRealtime() - Math.max(startedAt, lastBeaconAt) > timeoutMillis);
    }
}
