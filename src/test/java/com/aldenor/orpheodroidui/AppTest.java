package com.aldenor.orpheodroidui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/** Base of the app's job tests: the real application, the content server stand-in on a free port, the boot. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ContentServer server;
    protected DataFilesPersistence persistence;

    @Before
    public void startServer() throws Exception {
        // Each test is a new run of the app: nothing played yet, no receiver left by an earlier test
        BrateriaApplication.alreadyPlayedIntroStopIds.clear();
        BrateriaApplication.alreadyPlayedStopIds.clear();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);

        // Android creates the manifest's providers when the process starts; Robolectric leaves it to the test
        Robolectric.setupContentProvider(PicassoProvider.class);
        server = ContentServer.start(0);
        persistence = new DataFilesPersistence(RuntimeEnvironment.getApplication());
        // The stand-in first, then the configured server that the sample's asset URIs name (the
        // app rewrites them to the server that answers)
        persistence.saveServerURIs(new String[]{server.getUri(), persistence.getServerURIs()[0]});
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background downloads answer on it). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity as Android does and returns the screen it opens once the boot is over. */
    protected static Intent boot() {
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        await(boot.get()::isFinishing);
        Intent next = shadowOf(boot.get()).getNextStartedActivity();
        boot.pause().stop().destroy(); // Android ends the finished screen
        return next;
    }

    /** The triggering service and the menu of the last tour started. */
    protected static ServiceController<TriggeringService> triggeringService;
    protected static ActivityController<MenuActivity> menu;

    /** Boots, then downloads and starts the tour as the app does after a download; returns its menu. */
    protected static MenuActivity startTour(String tourId) {
        // Robolectric only records the triggering service that the application starts: run it, for the menu to bind
        Intent service = new Intent(RuntimeEnvironment.getApplication(), TriggeringService.class);
        triggeringService = Robolectric.buildService(TriggeringService.class, service).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service.getComponent(),
                triggeringService.get().onBind(service));
        ActivityController<LanguagesActivity> languages = Robolectric.buildActivity(LanguagesActivity.class, boot()).setup();
        Activity from = languages.get();
        new TourPresenter().startTourDirectly(from, TourMLManager.getInstance().getTourRef(TourMLManager.getInstance().getCurrentApplication(), tourId));
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && new ComponentName(from, MenuActivity.class).equals(next[0].getComponent()));
        languages.pause().stop(); // under the menu
        menu = Robolectric.buildActivity(MenuActivity.class, next[0]).setup();
        return menu.get();
    }

    /** Boots, taps the language on the language screen and returns the intent of the screen it opens. */
    protected static Intent chooseLanguage(String lang) {
        Activity languages = Robolectric.buildActivity(LanguagesActivity.class, boot()).setup().get();
        ListView list = languages.findViewById(R.id.languages_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (lang.equals(((Language) list.getItemAtPosition(i)).getLang())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return shadowOf(languages).getNextStartedActivity();
    }

    /** Boots, opens the home screen and clicks its block at that index; returns the intent it starts. */
    protected static Intent clickHomeBlock(int index) {
        boot();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup rows = home.findViewById(R.id.home_layout);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            if (index < row.getChildCount()) {
                row.getChildAt(index).performClick();
                return shadowOf(home).getNextStartedActivity();
            }
            index -= row.getChildCount();
        }
        throw new AssertionError("no such block");
    }
}
