package com.aldenor.orpheodroidui.menu.trigger.api;

import android.Manifest;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.aldenor.blesdk.BleScan;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.triggering.manager.ITriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Owns the BLE scan for the site's beacons (iBeacon proximity UUIDs of R.array.ble_site_beacon_uuids),
 * which tells whether the visitor is on site, and knows the tour started there. As the triggering
 * manager of the zones, it enters the zone of a stop whose poi_zone_id is the name a beacon
 * advertises, and leaves it when another zone is entered or its beacon is not seen for the site
 * time-out.
 */
public class BleTriggeringManager implements ITriggeringManager, BleScan.BeaconListener {

    /** The permission the scan needs: Android 12 has its own, earlier versions the fine location. */
    public static final String SCAN_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * iBeacon frames carry their manufacturer data under this company identifier; every scan
     * filter keys on it.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;

    private static BleTriggeringManager instance;

    private BleScan bleScan;
    private String currentTourId;

    /**
     * Weak so this process-wide singleton does not keep a destroyed service alive; never a null
     * reference, only a cleared one.
     */
    private WeakReference<TriggeringService> triggeringServiceReference = new WeakReference<>(null);
    private final List<Trigger> zoneTriggers = new ArrayList<>();
    private Trigger currentZone;
    private long zoneTimeoutMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance, so removeCallbacks cancels exactly the pending time-out.
     */
    private final Runnable zoneTimeout = this::exitZone;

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
        // A second call keeps the first scan and its filters; resources are not read again.
        if (bleScan != null) {
            return true;
        }
        String[] uuids = context.getResources().getStringArray(R.array.ble_site_beacon_uuids);
        if (!context.getResources().getBoolean(R.bool.ble) || uuids.length == 0) {
            return false;
        }

        List<ScanFilter> filters = new ArrayList<>();
        // Type, length and the 16 UUID bytes are all compared exactly; the bytes after these 18
        // are not part of the filter, so every beacon of a listed UUID matches.
        byte[] mask = new byte[18];
        Arrays.fill(mask, (byte) 0xFF);
        for (String uuid : uuids) {
            // A malformed entry throws IllegalArgumentException and no scan starts; trim allows
            // spaces around it in the resource.
            UUID proximityUuid = UUID.fromString(uuid.trim());
            // iBeacon advertisement: type 0x02, length 0x15, then the proximity UUID
            byte[] data = ByteBuffer.allocate(18).put((byte) 0x02).put((byte) 0x15)
                    .putLong(proximityUuid.getMostSignificantBits())
                    .putLong(proximityUuid.getLeastSignificantBits()).array();
            filters.add(new ScanFilter.Builder().setManufacturerData(APPLE_COMPANY_ID, data, mask).build());
        }

        // One value serves as the scan's argument and as the zone time-out of onBeacon.
        zoneTimeoutMillis = context.getResources().getInteger(R.integer.ble_site_timeout_ms);
        BleScan scan = new BleScan(context, filters, zoneTimeoutMillis);
        scan.setBeaconListener(this);
        // bleScan stays null when start fails, so a later call tries again.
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

    /** The service told of the zones entered and left (set by the triggering factory). */
    public void setTriggeringService(TriggeringService triggeringService) {
        triggeringServiceReference = new WeakReference<>(triggeringService);
    }

    //region ITriggeringManager

    @Override
    public void init(Tour tour) {
        // Leaves the previous tour's zone before its triggers are dropped, so the service still
        // hears of the exit.
        exitZone();
        zoneTriggers.clear();
        if (tour == null) {
            return;
        }
        for (Stop stop : tour.getStopList()) {
            if (TourMLManager.getInstance().getProperty(stop, "poi_zone_id") != null) {
                Trigger trigger = new Trigger();
                trigger.stop = stop;
                Integer keycode = TourMLManager.getInstance().getIntProperty(stop, "keycode");
                // -1 when the stop has no keycode property.
                trigger.keycode = keycode != null ? keycode : -1;
                zoneTriggers.add(trigger);
            }
        }
    }

    /** The boot and the menu ask for the scan permission themselves, as the scan also serves the attendance check. */
    @Override
    public List<String> getPermissionsNeeded() {
        return Collections.emptyList();
    }

    @Override
    public void onPermissionsGranted() {
    }

    @Override
    public void onDestroy() {
        exitZone();
        triggeringServiceReference = new WeakReference<>(null);
    }

    //endregion

    /** Scan results come on the main thread. */
    @Override
    public void onBeacon(ScanResult result) {
        String zoneId = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        Trigger zone = null;
        // No break: when two stops share a zone id, the last one in the tour wins.
        for (Trigger trigger : zoneTriggers) {
            // The zone id is the advertised device name, matched to poi_zone_id regardless of
            // case.
            if (zoneId != null && zoneId.equalsIgnoreCase(TourMLManager.getInstance().getProperty(trigger.stop, "poi_zone_id"))) {
                zone = trigger;
            }
        }
        // A beacon of no known zone neither enters a zone nor pushes back the time-out.
        if (zone == null) {
            return;
        }

        // The same zone again triggers nothing; only the time-out is pushed back.
        if (zone != currentZone) {
            exitZone();
            // Set even when the service is gone or declines, so the zone is not offered again
            // until it is left.
            currentZone = zone;
            TriggeringService triggeringService = triggeringServiceReference.get();
            if (triggeringService != null && triggeringService.shouldTrigger(zone)) {
                triggeringService.trigger(zone);
            }
        }
        // Every sighting restarts the countdown: with a 10000 ms time-out and sightings at 0 and
        // 4000 ms, the zone is left at 14000 ms.
        handler.removeCallbacks(zoneTimeout);
        handler.postDelayed(zoneTimeout, zoneTimeoutMillis);
    }

    /**
     * With no current zone only the pending time-out is cancelled; the exit reaches the service
     * only while it is alive, and currentZone is cleared either way.
     */
    private void exitZone() {
        handler.removeCallbacks(zoneTimeout);
        TriggeringService triggeringService = triggeringServiceReference.get();
        if (currentZone != null && triggeringService != null) {
            triggeringService.exitTrigger(currentZone);
        }
        currentZone = null;
    }
}
