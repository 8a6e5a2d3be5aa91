package com.aldenor.orpheodroidui.stop;

import android.app.Activity;

import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The stop screens of the sample tour museum-en, opened through StopLauncher once the tour is started. */
public abstract class StopTest extends StartedTourTest {
    /** The screen the tour was started from, which opens the stops */
    protected Activity from;

    @Before
    public void startMuseumTour() {
        // The host's media player stands in for the device's: every sample sound lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        from = startTourFromLanguages("museum-en");
    }

    /**
     * Every stop opens from the screen the tour started from, as in the app.
     */
    protected <T extends Activity> T open(String stopId) {
        return open(from, stopId);
    }
}
