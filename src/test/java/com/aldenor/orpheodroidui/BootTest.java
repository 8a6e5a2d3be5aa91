/*
 * Robolectric tests of BootActivity's start: an online boot with download progress, the saved-copy
 * fallback when the server is down, the failure popup for an unknown application or a refused
 * camera, and configuration from QR codes. Loading runs through asynchronous callbacks, so each
 * test builds the activity with Robolectric.buildActivity and then waits on isFinishing or on the
 * latest dialog. server, persistence, await, boot and backCamera come from AppTest.
 */
package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class BootTest extends AppTest {
    @Test
    public void bootChecksTheServerDownloadsTheApplicationAndItsAssetsWithProgressAndOpensTheLanguages() throws Exception {
        // A slow network: each request waits before being redirected to the content server, so
        // the asset download lasts long enough to report its progress
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request waits 200 ms and is answered with a 302 to the same path on the content
        // server; substring(1) drops the leading slash because the server URI ends with one, so
        // /applications/demo.xml becomes <server uri>applications/demo.xml.
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Rethrown as an error because the handler lambda may not throw the checked
                // InterruptedException.
                throw new AssertionError(e);
            }
            exchange.getResponseHeaders().set("Location", server.getUri() + exchange.getRequestURI().getPath().substring(1));
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        slow.start();
        // Port 0 above let the system choose a free port, which is read back here.
        String slowUri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        // The slow server is listed first, so the check is expected to pick it even though the
        // plain server also answers; the assets are then fetched through its redirects.
        persistence.saveServerURIs(new String[]{slowUri, "http://127.0.0.1:8765/"});

        BootActivity boot = Robolectric.buildActivity(BootActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Finishing means the language screen was started; the slow server is stopped only after
        // that, since every request passes through it.
        await(boot::isFinishing);
        slow.stop(0);
        Intent next = shadowOf(boot).getNextStartedActivity();
        assertEquals(LanguagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(slowUri, ServerManager.getInstance().getCheckedServer().getUri());
        assertEquals("demo", TourMLManager.getInstance().getCurrentApplication().getId());
        // The application's kill switch listens to this package only (required from Android 14)
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(receiver ->
                receiver.intentFilter.hasAction("orpheodroid.KILL") && receiver.flags == Context.RECEIVER_NOT_EXPORTED));
        // The assets are named under the configured server and fetched from the checked one
        assertTrue(persistence.isSourceSaved("http://127.0.0.1:8765/media/app/home_tours.png"));
        // The bar must have left indeterminate mode, and the message must show the same percent;
        // the 200 ms delay gives the download time to report it.
        ProgressBar progress = boot.findViewById(R.id.boot_progress);
        assertFalse(progress.isIndeterminate());
        assertTrue(progress.getProgress() > 0);
        assertEquals("Downloading… " + progress.getProgress() + "%", ((TextView) boot.findViewById(R.id.boot_message)).getText().toString());
    }

    @Test
    public void serverDownStartsFromTheSavedApplication() {
        // A first online boot saves the application; its object is kept to show that the second
        // boot loads a different one.
        boot();
        Object online = TourMLManager.getInstance().getCurrentApplication();
        server.stop();
        // Only the stopped server is configured, so the check finds none and start-up uses the
        // saved copy.
        persistence.saveServerURIs(new String[]{server.getUri()});

        Intent next = boot();
        assertEquals(LanguagesActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ServerManager.getInstance().getCheckedServer());
        assertEquals("demo", TourMLManager.getInstance().getCurrentApplication().getId());
        // A different object shows that the saved copy replaced the current application instead of
        // leaving the first one in place.
        assertNotSame(online, TourMLManager.getInstance().getCurrentApplication());
    }

    @Test
    public void unknownApplicationShowsTheFailure() {
        // An unknown id makes both the download and the saved lookup fail, so the popup shows the
        // download message; the activity stays open for a retry.
        persistence.saveApplicationID("unknown");
        BootActivity boot = Robolectric.buildActivity(BootActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        await(() -> ShadowDialog.getLatestDialog() instanceof Popup);
        Popup popup = (Popup) ShadowDialog.getLatestDialog();
        assertEquals("Error", ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        assertEquals("The download failed.", ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
        assertEquals("The download failed.", ((TextView) boot.findViewById(R.id.boot_message)).getText().toString());
        assertFalse(boot.isFinishing());
    }

    @Test
    public void aRefusedCameraShowsTheFailureWithItsRetry() {
        // No saved servers force the QR reader, whose camera request is then answered with a
        // refusal.
        persistence.saveServerURIs(new String[0]);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(boot).getLastRequestedPermission();
        boot.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Popup popup = (Popup) ShadowDialog.getLatestDialog();
        assertEquals("Camera permission denied.", ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
    }

    @Test
    public void qrCodeConfiguresTheApplicationAndTheServers() {
        Application app = RuntimeEnvironment.getApplication();
        backCamera();

        // Asked for by the scan icon even when configured, once the camera is allowed
        BootActivity forced = Robolectric.buildActivity(BootActivity.class, new Intent().putExtra("FORCE_SHOW_QRCODE", true)).setup().get();
        // The camera is requested first; granting it on the shadow application and replaying the
        // answer runs showQRCodeReader again, which inflates the reader.
        ShadowActivity.PermissionsRequest request = shadowOf(forced).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        forced.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(forced.findViewById(R.id.qrcode_qrdecoderview).isShown());

        // No server configured: the reader shows, refuses other codes, and boots from a configuration code
        persistence.saveServerURIs(new String[0]);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(boot.findViewById(R.id.qrcode_qrdecoderview).isShown());
        // Text that is not JSON is refused while the reader stays open.
        boot.onQRCodeRead("SECRET-ROOM", null);
        assertEquals(boot.getString(R.string.boot_qrcode_invalid), ((TextView) boot.findViewById(R.id.boot_message)).getText().toString());
        // A configuration code pointing at the test server saves both values and boots through
        // them; the saved values are checked afterwards.
        boot.onQRCodeRead("{\"application_id\": \"demo\", \"server_uris\": [\"" + server.getUri() + "\"]}", null);
        await(boot::isFinishing);
        assertEquals(LanguagesActivity.class.getName(), shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(new String[]{server.getUri()}, persistence.getServerURIs());
        assertEquals("demo", persistence.getApplicationId());
    }
}
