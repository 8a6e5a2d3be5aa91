package com.aldenor.orpheodroidui.menu.fragments.map;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.aldenor.orpheodroidui.AppTest;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Base of the map tests: the museum tour's menu (AppTest.startTour), location granted, and GPS fixes. */
@Config(shadows = {ShadowFusedLocation.Client.class, ShadowFusedLocation.Settings.class})
public abstract class MapTest extends AppTest {

    // Every map test starts with fine location held.
    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the main looper for that many milliseconds of its clock. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The device's GPS gives a fix; a second goes by (the updates asked for come once a second). */
    protected static void fix(double latitude, double longitude) {
        gpsFix(latitude, longitude);
        // The shadow client delivers fixes on the main looper at the requested interval, so a
        // second of idling lets the fix reach the callbacks.
        idle(1000);
    }

    /** The next screen of that class the app asked for (the others asked for before are passed over). */
    protected static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent intent;
        // Started screens of other classes are skipped. If none of the class is left,
        // getNextStartedActivity returns null and getComponent throws, which fails the test.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    /** The marker of the stop, among the fragment's markers. */
    protected static Marker marker(MapFragment map, String stopId) {
        for (Marker marker : map.markers) {
            // Markers with no stop never match.
            if (marker.stop != null && marker.stop.getId().equals(stopId)) return marker;
        }
        // A missing marker fails the test.
        throw new AssertionError("no marker for " + stopId);
    }
}
