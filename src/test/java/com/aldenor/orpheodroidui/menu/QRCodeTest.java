/*
 * Checks QR-code scanning in the menu's scanner tab and in the stand-alone scanner stop. Scans are
 * fed by calling onQRCodeRead with the decoded text: either JSON naming a tour and a stop, or a
 * URL whose keycode parameter picks the stop. The "stop" extra of the started activity shows which
 * stop opened. Setup runs backCamera() and grants location for every test. Camera permission is
 * granted inside each test, so the stop's own permission request can be observed.
 */
package com.aldenor.orpheodroidui.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.menu.fragments.qrcode.StopQRCodeFragment;
import com.aldenor.orpheodroidui.scenarios.StopQRCodeActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class QRCodeTest extends AppTest {
    /**
     * JUnit builds a new instance per test, so this holds the Robolectric application of the
     * running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void cameraAndLocation() {
        backCamera();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void qrCodeTabOpensTheScannedStop() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MenuActivity menu = startTour("museum-en");
        shadowOf(menu).getNextStartedActivity(); // the intro
        // Tab 9 is the scanner, reached with the camera already granted.
        StopQRCodeFragment scanner = tab(menu, 9);

        scanner.onQRCodeRead("{\"tourUUID\":\"museum-en\",\"stopUUID\":\"p-html\"}", null);
        assertEquals("p-html", shadowOf(menu).getNextStartedActivity().getStringExtra("stop"));
        scanner.onQRCodeRead("{\"tourUUID\":\"museum-en\",\"stopUUID\":\"p-html\"}", null);
        // The same code scanned again opens nothing.
        assertNull(shadowOf(menu).getNextStartedActivity());

        // Back on the tab, a URL's keycode opens its stop
        tab(menu, 8);
        // Leaving the tab and coming back lets a scan open a stop again; keycode 8 maps to p-url.
        tab(menu, 9);
        scanner.onQRCodeRead("http://museum.example/scan?keycode=8", null);
        assertEquals("p-url", shadowOf(menu).getNextStartedActivity().getStringExtra("stop"));
    }

    @Test
    public void qrCodeStopAsksForTheCameraAndSaysWhenACodeIsUnknown() {
        MenuActivity menu = startTour("museum-en");
        // Builds the intent the app itself would use for the tour's stop with id scan.
        Intent intent = StopIntentFactory.createStopActivityIntent(menu,
                TourMLManager.getInstance().getStopById(TourMLManager.getInstance().getCurrentTour(), "scan"));
        StopQRCodeActivity activity = Robolectric.buildActivity(StopQRCodeActivity.class, intent).setup().get();

        // The camera is asked for; once granted, scanning starts
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first permission asked for is the camera alone.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests, so the grant is delivered to the
        // activity by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The scanner is the first fragment the activity holds once the camera is granted.
        StopQRCodeFragment scanner = (StopQRCodeFragment) activity.getSupportFragmentManager().getFragments().get(0);

        scanner.onQRCodeRead("hello", null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Text that is neither tour JSON nor a known keycode shows a dialog instead of opening a
        // stop.
        assertEquals("This QR code does not match any stop of the tour.", message.getText().toString());

        scanner.onQRCodeRead("http://museum.example/scan?keycode=7", null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Keycode 7 opens p-html here too, as in the menu tab.
        assertEquals("p-html", opened.getStringExtra("stop"));
    }
}
