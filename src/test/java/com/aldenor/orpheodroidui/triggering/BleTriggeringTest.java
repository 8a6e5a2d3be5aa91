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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.UUID;
import java.util.stream.Stream;

import contentserver.ContentServer;

public class BleTriggeringTest extends TriggeringTest {
    private static final UUID SITE = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    /** An iBeacon of the site advertising its name, seen by the scans it matches. */
    private static void beacon(String name) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.writeBytes(new byte[]{2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        ad.writeBytes(ByteBuffer.allocate(21).putLong(SITE.getMostSignificantBits()).putLong(SITE.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) 1).put((byte) -59).array());
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ad.write(text.length + 1);
        ad.write(0x09);
        ad.writeBytes(text);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(ad.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The application's settings ask for the visitor's attendance on site. */
    private void serveSiteAttendanceCheck() throws Exception {
        Path content = Files.createTempDirectory("content"), from = Paths.get(ContentServer.DEFAULT_FOLDER);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, content.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Path application = content.resolve("applications/demo.xml");
        Files.writeString(application, Files.readString(application).replace("<PropertySet>\n        <Property name=\"theme_",
                "<PropertySet>\n        <Property name=\"site_attendance_check\">true</Property><Property name=\"theme_"));
        server.stop();
        server = ContentServer.start(0, content.toFile());
        String[] servers = persistence.getServerURIs();
        servers[0] = server.getUri();
        persistence.saveServerURIs(servers);
    }

    @Test
    public void zoneBeaconsOpenTheirStopOnTheMapAndTheSiteBeaconsLetTheTourStart() throws Exception {
        serveSiteAttendanceCheck();
        ShadowBuildFlags.values.put(R.bool.ble, true);
        ShadowBuildFlags.values.put(R.array.ble_site_beacon_uuids, new String[]{SITE.toString()});
        ShadowBuildFlags.values.put(R.bool.trigger_skip_already_played_stop, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MenuActivity tourMenu = startTour("museum-en");
        grantAskedPermissions();
        tab(tourMenu, 3); // the map with its list
        shadowOf(app).clearNextStartedActivities();

        beacon("zone-1");
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(StopAudioActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals("p-audio", stop.getStringExtra("stop"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        beacon("zone-1"); // still in the zone
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // left
        beacon("zone-1");
        assertEquals("p-audio", shadowOf(app).getNextStartedActivity().getStringExtra("stop"));

        // the tour starts only on site: a site beacon seen within the time-out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        new TourPresenter().startTourActivity(tourMenu, "museum-en");
        Activity tour = show(shadowOf(app).getNextStartedActivity()).get();
        tour.findViewById(R.id.tour_item_action).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        beacon("any");
        tour.findViewById(R.id.tour_item_action).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
