/*
 * Drives GPS triggering through a started museum tour and records, in order, each stop the
 * triggering service reports as entered or exited. The fixes come from one of three sources: the
 * test's own fix calls, build flags that force one location, or a raw GPS track that a flag
 * switches on. Each test compares the whole recorded sequence with the one it expects. The shadow
 * below sends test-provider locations into simulateLocation so that they reach the location
 * listeners.
 */
package com.aldenor.orpheodroidui.triggering;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.triggering.observers.ITriggeringServiceObserver;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@Config(shadows = GpsTriggeringTest.ShadowMockLocations.class)
public class GpsTriggeringTest extends TriggeringTest {
    /** The GPS device with mock locations allowed (developer settings): a test provider's fix is a GPS fix. */
    @Implements(LocationManager.class)
    public static class ShadowMockLocations extends ShadowLocationManager {
        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            // Passes the location to Robolectric's simulateLocation, which stores it as the
            // provider's last known location and hands it to the registered listeners.
            simulateLocation(location);
        }
    }

    /**
     * The observer fills this in call order with "enter <stop id>" or "exit <stop id>". Because
     * the tests compare the list whole, both order and duplicates matter.
     */
    private final List<String> events = new ArrayList<>();

    private void startWatching() {
        startTour("museum-en");
        // The GPS manager registers for location updates only after this grant
        // (TriggeringServiceTest checks this), so without it no fix would reach the triggering.
        grantAskedPermissions();
        binder().registerObserver(new ITriggeringServiceObserver() {
            @Override
            public boolean triggerStop(Trigger trigger) {
                events.add("enter " + trigger.stop.getId());
                return true;
            }

            @Override
            public void exitTrigger(Trigger trigger) {
                events.add("exit " + trigger.stop.getId());
            }
        });
    }


    @Test
    public void enteringTheInnerRadiusTriggersAndLeavingTheOuterRadiusExits() {
        startWatching();
        fix(48.8606, 2.3376);   // at the harp (inner radius 20 m)
        fix(48.8608, 2.3376);   // 22 m away: between the radii
        fix(48.8609, 2.3376);   // 33 m away: still inside the outer radius (40 m)
        fix(48.8611, 2.3376);   // 56 m away
        fix(48.8610, 2.3361);   // 7 m from the restoration video (tour radii)
        // A stop is entered only inside its inner radius but is exited only once the visitor
        // leaves its outer radius. So of the four fixes along the harp's longitude, only the first
        // (enter) and the 56 m one (exit) produce events. The video stop is then entered and never
        // left.
        assertEquals(List.of("enter p-audio", "exit p-audio", "enter p-video"), events);
    }

    @Test
    public void forcedLocationFeedsTheTriggering() {
        // These are set before startWatching, so the flags already hold when the tour and its
        // triggering start.
        ShadowBuildFlags.values.put(R.bool.gps_force_location, true);
        ShadowBuildFlags.values.put(R.string.gps_force_latitude, "48.8610");
        ShadowBuildFlags.values.put(R.string.gps_force_longitude, "2.3360");
        startWatching();
        // Three seconds of main-looper time let the forced location be delivered. The forced point
        // is the one TriggerObserversTest uses next to the restoration video, hence a single
        // "enter p-video".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("enter p-video"), events);
        assertEquals(48.8610, ((BrateriaApplication) app).getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void gpxTrackFeedsTheTriggering() {
        ShadowBuildFlags.values.put(R.bool.gps_force_use_fake_location_raw_gps, true);
        startWatching();
        long end = System.currentTimeMillis() + 10000;
        // The loop is bounded by the wall clock, not by looper time. Each pass advances the main
        // looper by 100 ms, and after 10 s without four events the loop ends and the assertion
        // reports whatever did arrive.
        while (events.size() < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(List.of("enter p-audio", "exit p-audio", "enter p-video", "exit p-video"), events);
    }
}
