/*
 * Checks beacon triggering from boot to stop. The app's settings ask for attendance on site, so
 * the boot requests permissions and starts scanning. A tour then starts only after a beacon with
 * the site UUID has been seen. Once the tour's map tab is shown, a zone beacon opens its stop, and
 * it does so again only after the zone has been left. Beacons are built as advertising records and
 * handed only to the active scans whose filters match them.
 */
package com.aldenor.orpheodroidui.triggering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;

import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;

import org.junit.Test;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

public class BleTriggeringTest extends TriggeringTest {
    /**
     * The UUID set as the only site beacon UUID below and written into each beacon this test
     * builds.
     */
    private static final UUID SITE = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    /** An iBeacon of the site advertising its name, seen by the scans it matches. */
    private static void beacon(String name) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        // Fixed header bytes of the record, followed by the 21-byte block built next.
        ad.writeBytes(new byte[]{2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        // 8 + 8 bytes of UUID, two shorts and one byte fill exactly the 21 bytes allocated.
        ad.writeBytes(ByteBuffer.allocate(21).putLong(SITE.getMostSignificantBits()).putLong(SITE.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) 1).put((byte) -59).array());
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        // The name goes in its own field, whose length byte counts the type byte plus the text:
        // zone-1 is 6 bytes, so its length byte is 7.
        ad.write(text.length + 1);
        ad.write(0x09);
        ad.writeBytes(text);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(ad.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
        // A scan with no filter matching the record never receives the beacon.
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // The looper is idled so that work posted by the callbacks runs before the caller checks
        // what started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onAFirstRunTheSiteBeaconsLetTheTourStartThenZoneBeaconsOpenTheirStopOnTheMap() throws Exception {
        // The application's settings ask for the visitor's attendance on site
        serveChangedSample("applications/demo.xml", xml -> xml.replace("<PropertySet>\n        <Property name=\"theme_",
                "<PropertySet>\n        <Property name=\"site_attendance_check\">true</Property><Property name=\"theme_"));
        // The build flags turn BLE on, list the site UUID and let an already played stop open
        // again, so the zone can reopen p-audio later.
        ShadowBuildFlags.values.put(R.bool.ble, true);
        ShadowBuildFlags.values.put(R.array.ble_site_beacon_uuids, new String[]{SITE.toString()});
        ShadowBuildFlags.values.put(R.bool.trigger_skip_already_played_stop, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // The boot asks for the scan, which starts once granted, before any tour
        Activity boot = show(new Intent(Intent.ACTION_MAIN, null, app, BootActivity.class)).get();
        // The boot's permission request is awaited and granted, then the boot finishes and its
        // next screen is shown.
        await(() -> shadowOf(boot).getLastRequestedPermission() != null);
        grantAskedPermissions(boot);
        await(boot::isFinishing);
        Activity languages = show(shadowOf(boot).getNextStartedActivity()).get();
        shadowOf(app).clearNextStartedActivities(); // the permission screen, answered

        // The tour, once downloaded, starts only on site: a site beacon seen within the time-out
        new TourPresenter().startTourActivity(languages, "museum-en");
        Activity tour = show(shadowOf(languages).getNextStartedActivity()).get();
        await(() -> text(tour, R.id.tour_item_state).equals("Download"));
        tour.findViewById(R.id.tour_item_action).performClick();
        await(() -> text(tour, R.id.tour_item_state).equals("Start the tour"));
        tour.findViewById(R.id.tour_item_action).performClick();
        // Before any site beacon, starting shows a dialog and opens nothing; after one site beacon
        // the same click opens the menu.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(tour).getNextStartedActivity());
        beacon("any");
        tour.findViewById(R.id.tour_item_action).performClick();
        Intent started = shadowOf(tour).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), started.getComponent().getClassName());

        MenuActivity tourMenu = openMenu(started);
        grantAskedPermissions();
        tab(tourMenu, 3); // the map with its list
        // Clears the screens started so far, so the next check sees only what the zone beacon
        // opens.
        shadowOf(app).clearNextStartedActivities();

        beacon("zone-1");
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(StopAudioActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals("p-audio", stop.getStringExtra("stop"));
        // 20 s later the beacon is still seen and p-audio does not reopen; after 31 s more without
        // it, the next sighting opens p-audio again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        beacon("zone-1"); // still in the zone
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // left
        beacon("zone-1");
        assertEquals("p-audio", shadowOf(app).getNextStartedActivity().getStringExtra("stop"));
    }
}
