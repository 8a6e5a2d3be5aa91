package com.aldenor.orpheodroidui.stop;

import android.app.Activity;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The stop screens of the sample tour museum-en, opened through StopLauncher once the tour is started. */
abstract class StopTest extends StartedTourTest {
    /** The screen the tour was started from, which opens the stops */
    protected Activity from;

    @Before
    public void startMuseumTour() {
        // Android starts the app's content providers: Picasso takes its context from its own
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The host's media player stands in for the device's: every sample sound lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        from = startTourFromLanguages("museum-en");
    }

    protected <T extends Activity> T open(String stopId) {
        return open(from, stopId);
    }
}
