package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Opens the stops of the sample tour museum-en as the app does: boot, start the tour, StopLauncher from its menu. */
abstract class StopTest extends AppTest {
    protected Activity menu;

    @Before
    public void startMuseumTour() {
        // The sample content names its files on the default port: the app swaps that server for the checked one
        persistence.saveServerURIs(new String[]{server.getUri(), "http://127.0.0.1:8765/"});
        // Android starts the app's content providers: Picasso takes its context from its own
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity languages = Robolectric.buildActivity(LanguagesActivity.class, boot()).setup().get();
        new TourPresenter().startTourDirectly(languages, TourMLManager.getInstance().getTourRef(
                TourMLManager.getInstance().getCurrentApplication(), "museum-en"));
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(languages).getNextStartedActivity()) != null && next[0].getComponent().getClassName().equals(MenuActivity.class.getName()));
        // The menu opens the stops; its tabs are left out (not created)
        menu = Robolectric.buildActivity(MenuActivity.class, next[0]).get();
    }

    /** Opens the stop through StopLauncher and shows the screen the app starts for it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(String stopId) {
        assertTrue(StopLauncher.openStop(menu, stopId));
        return start(shadowOf(menu).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) {
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
