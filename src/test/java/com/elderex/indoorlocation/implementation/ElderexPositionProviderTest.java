/*
 * Runs ElderexPositionProvider on a Robolectric device that has location permission and a
 * simulated GPS fix. It checks that the fix reaches the delegate's positionChanged as exactly one
 * position update carrying the same coordinates. The delegate records only positionChanged; all
 * its other callbacks are empty. The provider is built over an ElderexIndoorLocationManager for
 * that delegate and a ModeStableConfiguration.
 */
package com.elderex.indoorlocation.implementation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.ElderexPositionUpdate;
import com.elderex.indoorlocation.ElderexZone;
import com.elderex.indoorlocation.ModeStableConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** As far as the stand-ins let the provider run: the GPS fallback, with no beacons and no map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK needs none of the app's start-up
public class ElderexPositionProviderTest {
    @Test
    public void gpsFallbackFixReachesTheDelegate() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before anything reads location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8606111);
        fix.setLongitude(2.3376444);
        fix.setAccuracy(5);
        // Simulated before the provider exists. Robolectric's location manager keeps it as the
        // last known GPS location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        List<ElderexPositionUpdate> positions = new ArrayList<>();
        ElderexIndoorLocationDelegate delegate = new ElderexIndoorLocationDelegate() {
            public void positionChanged(ElderexPositionUpdate update) { positions.add(update); }
            public void beaconsUpdated(List<ILBeacon> beacons) { }
            public void closestNavigablePointChanged(ElderexPositionUpdate update) { }
            public void zonesChanged(List<ElderexZone> zones) { }
            public void closestZoneChanged(ElderexPositionUpdate update) { }
            public void closestBeaconChanged(ElderexPositionUpdate update) { }
            public void movementChanged(boolean moving) { }
        };
        ElderexPositionProvider provider = new ElderexPositionProvider(new ElderexIndoorLocationManager(app, delegate), new ModeStableConfiguration());

        // This is the test's only call into the provider. The main looper is then idled so
        // anything posted during the call runs before the checks.
        provider.onSensorStateChanged(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, positions.size());
        // The update's origin code must be 2 for this fix.
        assertEquals(2, positions.get(0).getUpdateOrigin());
        // The 1e-9 tolerance shows the coordinates pass through unchanged.
        assertEquals(48.8606111, positions.get(0).getEstimatedPosition().getGeographicalCoordinates().getLatitude(), 1e-9);
        assertEquals(2.3376444, positions.get(0).getEstimatedPosition().getGeographicalCoordinates().getLongitude(), 1e-9);
    }
}
