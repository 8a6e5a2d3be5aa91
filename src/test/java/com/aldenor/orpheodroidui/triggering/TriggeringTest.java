package com.aldenor.orpheodroidui.triggering;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A tour started as the app starts it, its menu bound to the triggering service as Android binds it. */
@Config(shadows = ShadowBuildFlags.class)
public abstract class TriggeringTest extends AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<TriggeringService> serviceController;
    protected TriggeringService.TriggeringBinder binder;
    protected ActivityController<MenuActivity> menuController;

    private final List<ActivityController<?>> shown = new ArrayList<>();

    /** The run ends: its screens and service close. */
    @After
    public void endRun() {
        ShadowBuildFlags.values.clear();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!shown.get(i).get().isDestroyed()) shown.get(i).destroy();
        }
        if (serviceController != null) serviceController.destroy();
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

    /** Boots, then starts the tour from the language screen; the menu opens, bound to the service. */
    protected MenuActivity startTour(String tourId) {
        // a new run of the app: no stop left playing or introduced by an earlier test; the device plays any media
        TourMLManager.getInstance().setCurrentStop(null);
        BrateriaApplication.alreadyPlayedIntroStopIds.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ActivityController<Activity> languagesController = show(boot());
        Activity languages = languagesController.get();
        new TourPresenter().startTourDirectly(languages, TourMLManager.getInstance().getTourRef(TourMLManager.getInstance().getCurrentApplication(), tourId));
        Intent[] menu = new Intent[1];
        await(() -> (menu[0] = shadowOf(languages).getNextStartedActivity()) != null);
        serviceController = Robolectric.buildService(TriggeringService.class).create();
        binder = (TriggeringService.TriggeringBinder) serviceController.get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TriggeringService.class),
                new ComponentName(app, TriggeringService.class), binder);
        menuController = show(menu[0]);
        languagesController.pause().stop(); // the menu covers it
        shadowOf(Looper.getMainLooper()).idle();
        return menuController.get();
    }

    /** The visitor grants the permissions the menu asks for. */
    protected void grantAskedPermissions() {
        MenuActivity menu = menuController.get();
        String[] asked = shadowOf(menu).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        menu.onRequestPermissionsResult(shadowOf(menu).getLastRequestedPermission().requestCode, asked, results);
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
