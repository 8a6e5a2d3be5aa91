package com.aldenor.orpheodroidui.stop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;

import org.robolectric.Robolectric;

/** Stop screens opened in a started tour, as the app opens them. */
public abstract class StartedTourTest extends AppTest {

    /** Boots and starts the tour (downloaded with its assets) from the language screen, which it returns. */
    protected Activity startTourFromLanguages(String tourId) {
        // Each test boots afresh and starts the tour from the language screen, as the app does.
        Activity languages = Robolectric.buildActivity(LanguagesActivity.class, boot()).setup().get();
        new TourPresenter().startTourDirectly(languages,
                TourMLManager.getInstance().getTourRef(TourMLManager.getInstance().getCurrentApplication(), tourId));
        // Taking the tour's first screen here leaves later getNextStartedActivity calls only the
        // screens the stops ask for.
        await(() -> shadowOf(languages).getNextStartedActivity() != null);
        sampleVideoLastsASecond();
        return languages;
    }

    /** Opens the stop through StopLauncher and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Activity from, String stopId) {
        // A stop the launcher refuses fails the test at once.
        if (!StopLauncher.openStop(from, stopId)) throw new AssertionError("not opened: " + stopId);
        // The cast is unchecked, so a wrong T fails as a ClassCastException where the result is
        // used.
        return (T) started(from);
    }

    /** Starts and shows the screen the activity asked for, as Android does. */
    protected static Activity started(Activity from) {
        // With no screen asked for, this is null and the test fails on it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // setup() creates, starts and resumes the screen, and window focus then comes as it
            // does on a device.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().windowFocusChanged(true).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
