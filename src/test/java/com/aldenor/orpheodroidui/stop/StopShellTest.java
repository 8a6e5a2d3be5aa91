/*
 * Drives the stop screens of a started sample tour through StopLauncher and the stop broadcasts.
 * The launcher turns a keycode or a stop id into an intent for the screen that fits the stop's
 * kind, and it announces each opening on a local broadcast. A shown stop becomes the tour's
 * current stop and obeys pause, resume and finish broadcasts. A chained stop replaces the screen
 * that opened it. Each test starts from the language screen, so the tour manager's state is set
 * before any stop opens.
 */
package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity;
import com.aldenor.orpheodroidui.stop.youtube.StopYoutubeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class StopShellTest extends StartedTourTest {

    @Test
    public void launcherOpensStopsByKeycodeIdOrStopAndTellsOfUnknownOnes() {
        Activity languages = startTourFromLanguages("museum-en");
        // Collects the local opened-stop broadcasts in arrival order; the receiver is registered
        // before any stop opens, so both openings below are caught.
        List<Intent> opened = new ArrayList<>();
        LocalBroadcastManager.getInstance(languages).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened.add(intent);
            }
        }, new IntentFilter(StopLauncher.BROADCAST_ON_STOP_OPENED));

        // Keycode 4 resolves to the stop p-video, whose kind maps to the video screen; the
        // launcher only starts the intent, so the test reads it off the shadow of the opening
        // activity.
        assertTrue(StopLauncher.openStop(languages, 4));
        Intent video = shadowOf(languages).getNextStartedActivity();
        assertEquals(StopVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("p-video", video.getStringExtra("stop"));
        // The two booleans passed here come back as the intro extra on the intent and as the
        // triggered flag of the second broadcast; the keycode call above left the triggered flag
        // false.
        assertTrue(StopLauncher.openStop(languages, "p-youtube", TourMLManager.getInstance().getCurrentTour(), true, true));
        Intent youtube = shadowOf(languages).getNextStartedActivity();
        assertEquals(StopYoutubeActivity.class.getName(), youtube.getComponent().getClassName());
        assertTrue(youtube.getBooleanExtra(StopActivity.EXTRA_STOP_IS_INTRO, false));
        // Local broadcasts are delivered through the main looper, so the list stays empty until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("p-video", opened.get(0).getStringExtra(StopLauncher.EXTRA_STOP_ID));
        assertFalse(opened.get(0).getBooleanExtra(StopLauncher.EXTRA_IS_TRIGGERED, true));
        assertTrue(opened.get(1).getBooleanExtra(StopLauncher.EXTRA_IS_TRIGGERED, false));

        // No such stop, and a stop no screen shows: nothing opens, the latter is told
        assertFalse(StopLauncher.openStop(languages, 999));
        assertFalse(StopLauncher.openStop(languages, "nowhere"));
        // timeline is a stop of the tour that no screen shows, so openStop returns false and the
        // latest toast names it.
        assertFalse(StopLauncher.openStop(languages, "timeline"));
        assertEquals("Unknown Stop timeline", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(languages).getNextStartedActivity());
        // Failed openings broadcast nothing: the count is still the two from above, and the
        // language screen is not finished.
        assertEquals(2, opened.size());
        assertFalse(languages.isFinishing());
    }

    @Test
    public void stopShowsItsKeycodeAndTitleIsCurrentAndAnswersTheStopBroadcasts() {
        Activity languages = startTourFromLanguages("museum-en");
        StopVideo360Activity stop = open(languages, "p-video360");
        await(stop::isPlaying);
        // The title joins the keycode and the stop's title with a dash, so keycode 5 and Hall in
        // 360 give "5 - Hall in 360".
        assertEquals("5 - Hall in 360", ((TextView) stop.findViewById(R.id.actionbar_custom_view_title)).getText().toString());
        assertEquals("p-video360", TourMLManager.getInstance().getCurrentStop().getId());
        // A stop opened outside a chain hides the next-stop button.
        assertEquals(View.GONE, stop.findViewById(R.id.stop_chaining_next).getVisibility());

        // A pause naming another stop leaves this one playing, while a pause with no stop id stops
        // it; the resume names this stop.
        broadcast(StopActivity.BROADCAST_ACTION_STOP_PAUSE, "p-audio");
        assertTrue(stop.isPlaying());
        broadcast(StopActivity.BROADCAST_ACTION_STOP_PAUSE, null);
        assertFalse(stop.isPlaying());
        broadcast(StopActivity.BROADCAST_ACTION_STOP_RESUME, "p-video360");
        assertTrue(stop.isPlaying());
        // Another stop opening pauses this one
        open(languages, "p-youtube");
        await(() -> !stop.isPlaying());
        broadcast(StopActivity.BROADCAST_ACTION_STOP_FINISH, null);
        assertTrue(stop.isFinishing());
    }

    @Test
    public void chainedStopOffersItsNextStopAndMakesWayForIt() {
        Activity languages = startTourFromLanguages("quest-en");
        assertTrue(StopLauncher.openStop(languages, "q1"));
        ActivityController<StopHTMLActivity> firstScreen = Robolectric.buildActivity(StopHTMLActivity.class,
                shadowOf(languages).getNextStartedActivity()).setup().windowFocusChanged(true);
        StopActivity first = firstScreen.get();
        // Opening q1 of the quest tour finishes the language screen.
        assertTrue(languages.isFinishing()); // chaining: stops replace the screens
        // 400 ms of looper time pass before the next-stop button is checked; in a chain the back
        // icon is hidden and the close icon shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Button next = first.findViewById(R.id.stop_chaining_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("Next room", next.getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.actionbar_custom_view_back_icon).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.actionbar_custom_view_close_icon).getVisibility());

        // Clicking next starts q2 from the first stop and finishes the first stop.
        next.performClick();
        Intent second = shadowOf(first).getNextStartedActivity();
        assertEquals("q2", second.getStringExtra("stop"));
        assertTrue(first.isFinishing());
        // Android shows the next stop, then ends the one that made way for it: the next one stays current
        firstScreen.pause();
        Robolectric.buildActivity(StopHTMLActivity.class, second).setup();
        // The first screen is stopped and destroyed only after q2 has been set up, and the current
        // stop is still q2 afterwards.
        firstScreen.stop().destroy();
        assertEquals("q2", TourMLManager.getInstance().getCurrentStop().getId());
    }

    /**
     * Sends the global stop broadcast with the action as a true boolean extra, naming a stop only
     * when one is given, then idles the main looper so the receivers have run before the caller
     * asserts.
     */
    private static void broadcast(String action, String stopId) {
        Intent intent = new Intent(StopActivity.BROADCAST_ACTION_STOP).putExtra(action, true);
        if (stopId != null) intent.putExtra(StopActivity.BROADCAST_EXTRA_STOP_ID, stopId);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
