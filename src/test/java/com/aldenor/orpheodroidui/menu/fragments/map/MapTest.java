package com.aldenor.orpheodroidui.menu.fragments.map;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Base of the map tests: the museum tour's menu, started from the app's start, and GPS fixes. */
@Config(shadows = {ShadowFusedLocation.Client.class, ShadowFusedLocation.Settings.class})
public abstract class MapTest extends AppTest {

    /** A new run of the app: its providers created, no stop on screen or played yet. */
    @Before
    public void newRun() {
        // Android creates the manifest's providers (Picasso's) as the app starts, Robolectric when asked
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.aldenor.orpheodroidui.com.squareup.picasso").close();
        TourMLManager.getInstance().setCurrentStop(null);
        BrateriaApplication.alreadyPlayedStopIds.clear();
        BrateriaApplication.alreadyPlayedIntroStopIds.clear();
    }

    /** Boots, starts the museum tour as the tour screen does, and opens its menu, location granted. */
    protected static ActivityController<MenuActivity> startMuseum() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TriggeringService service = Robolectric.buildService(TriggeringService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TriggeringService.class),
                new ComponentName(app, TriggeringService.class), service.onBind(null));
        Activity languages = Robolectric.buildActivity(LanguagesActivity.class, boot()).setup().get();
        new TourPresenter().startTourDirectly(languages, TourMLManager.getInstance()
                .getTourRef(TourMLManager.getInstance().getCurrentApplication(), "museum-en"));
        Intent[] menu = new Intent[1];
        await(() -> (menu[0] = shadowOf(languages).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MenuActivity.class, menu[0]).setup().visible();
    }

    /** Taps the menu's tab and returns its fragment. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T showTab(MenuActivity menu, int index) {
        ((ViewGroup) menu.findViewById(R.id.menu_tabs)).getChildAt(index).performClick();
        idle(100);
        return (T) menu.getSupportFragmentManager().findFragmentByTag("MenuActivity.TAB_" + index);
    }

    /** Runs the main looper for that many milliseconds of its clock. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The device's GPS gives a fix; a second goes by (the updates asked for come once a second). */
    protected static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle(1000);
    }

    /** The next screen of that class the app asked for (the others asked for before are passed over). */
    protected static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    /** The marker of the stop, among the fragment's markers. */
    protected static Marker marker(MapFragment map, String stopId) {
        for (Marker marker : map.markers) {
            if (marker.stop != null && marker.stop.getId().equals(stopId)) return marker;
        }
        throw new AssertionError("no marker for " + stopId);
    }
}
