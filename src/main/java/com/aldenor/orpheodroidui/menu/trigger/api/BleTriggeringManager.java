package com.aldenor.orpheodroidui.menu.trigger.api;

import android.bluetooth.le.ScanFilter;
import android.content.Context;

import com.aldenor.blesdk.BleScan;
import com.aldenor.orpheodroidui.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Owns the BLE scan for the site's beacons (iBeacon proximity UUIDs of R.array.ble_site_beacon_uuids),
 * which tells whether the visitor is on site, and knows the tour started there.
 */
public class BleTriggeringManager {

    private static final int APPLE_COMPANY_ID = 0x004C;

    private static BleTriggeringManager instance;

    private BleScan bleScan;
    private String currentTourId;

    public static synchronized BleTriggeringManager getInstance() {
        if (instance == null) {
            instance = new BleTriggeringManager();
        }
        return instance;
    }

    /**
     * Starts the scan once, when the build uses BLE (R.bool.ble) and names the site's beacons.
     *
     * @return true while a scan runs
     */
    public synchronized boolean startScan(Context context) {
        if (bleScan != null) {
            return true;
        }
        String[] uuids = context.getResources().getStringArray(R.array.ble_site_beacon_uuids);
        if (!context.getResources().getBoolean(R.bool.ble) || uuids.length == 0) {
            return false;
        }

        List<ScanFilter> filters = new ArrayList<>();
        byte[] mask = new byte[18];
        Arrays.fill(mask, (byte) 0xFF);
        for (String uuid : uuids) {
            UUID proximityUuid = UUID.fromString(uuid.trim());
            // iBeacon advertisement: type 0x02, length 0x15, then the proximity UUID
            byte[] data = ByteBuffer.allocate(18).put((byte) 0x02).put((byte) 0x15)
                    .putLong(proximityUuid.getMostSignificantBits())
                    .putLong(proximityUuid.getLeastSignificantBits()).array();
            filters.add(new ScanFilter.Builder().setManufacturerData(APPLE_COMPANY_ID, data, mask).build());
        }

        BleScan scan = new BleScan(context, filters, context.getResources().getInteger(R.integer.ble_site_timeout_ms));
        if (scan.start()) {
            bleScan = scan;
        }
        return bleScan != null;
    }

    /**
     * @return the running scan, or null when none was started
     */
    public BleScan getBleScan() {
        return bleScan;
    }

    public void setCurrentTourId(String currentTourId) {
        this.currentTourId = currentTourId;
    }
}
