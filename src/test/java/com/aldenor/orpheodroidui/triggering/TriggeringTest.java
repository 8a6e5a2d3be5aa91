package com.aldenor.orpheodroidui.triggering;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Triggering in a tour started as the app starts it (AppTest.startTour), on the devices' stand-ins. */
@Config(shadows = ShadowBuildFlags.class)
public abstract class TriggeringTest extends AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Screens in the order show() built them, closed in reverse after each test.
     */
    private final List<ActivityController<?>> shown = new ArrayList<>();

    /** The device plays any media. */
    @Before
    public void anyMedia() {
        // Every source reports 4000 ms of media with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** The run ends: the screens it showed close (then AppTest closes the menu and the service). */
    @After
    public void closeScreens() {
        // Newest first. Screens already destroyed (finished during the test) are skipped so their
        // lifecycle is not driven twice.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!shown.get(i).get().isDestroyed()) shown.get(i).pause().stop().destroy();
        }
    }

    protected static TriggeringService.TriggeringBinder binder() {
        return (TriggeringService.TriggeringBinder) triggeringService.get().onBind(null);
    }

    /** Shows the screen the intent names, as Android does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> show(Intent intent) {
        try {
            // setup() runs create, start and resume. An intent without a component throws here.
            ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            shown.add(screen);
            return screen;
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test rather than throwing a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The visitor grants the permissions the menu asks for. */
    protected void grantAskedPermissions() {
        grantAskedPermissions(menu.get());
    }

    /** The visitor grants the permissions the screen asks for. */
    protected void grantAskedPermissions(Activity screen) {
        // Fails if the screen has asked for nothing.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // Granted to the app so permission checks pass, and also reported through the callback so
        // the screen acts on the grant.
        shadowOf(app).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, results);
    }

    /** A GPS fix a second after the last one (the GPS manager asks for one a second at most). */
    protected void fix(double latitude, double longitude) {
        // One second of looper time first, so the fix comes after the GPS manager's minimum
        // interval since the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        gpsFix(latitude, longitude);
    }
}
