package com.aldenor.orpheodroidui.triggering;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.menu.MenuActivity;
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
    private final List<ActivityController<?>> shown = new ArrayList<>();

    /** No stop left playing by an earlier test; the device plays any media. */
    @Before
    public void newRun() {
        TourMLManager.getInstance().setCurrentStop(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** The run ends: its screens and service close. */
    @After
    public void endRun() {
        ShadowBuildFlags.values.clear();
        if (menu != null) shown.add(menu);
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!shown.get(i).get().isDestroyed()) shown.get(i).pause().stop().destroy();
        }
        if (triggeringService != null) triggeringService.destroy();
        menu = null;
        triggeringService = null;
    }

    protected static TriggeringService.TriggeringBinder binder() {
        return (TriggeringService.TriggeringBinder) triggeringService.get().onBind(null);
    }

    /** Shows the screen the intent names, as Android does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> show(Intent intent) {
        try {
            ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            shown.add(screen);
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The visitor grants the permissions the menu asks for. */
    protected void grantAskedPermissions() {
        MenuActivity screen = menu.get();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, results);
    }

    /** A GPS fix a second after the last one (the GPS manager asks for one a second at most). */
    protected void fix(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
