/*
 * Sends infrared codes to the tour's infrared manager from a separate thread, as the receiver
 * does. It then checks the screens the manager opens or closes: a code opens the popup for its
 * stop, a synchro code seeks the playing stop's video, and a stop code finishes only the matching
 * stop's screen.
 */
package com.aldenor.orpheodroidui.triggering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity;
import com.aldenor.orpheodroidui.triggering.manager.InfraredTriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import org.junit.Test;

/** The infrared receiver (a native library these machines lack) calls the manager back from its own thread. */
public class InfraredTriggeringTest extends TriggeringTest {

    /**
     * Runs the callback on a new thread and waits for it with join. It then drains the main
     * looper, so anything the manager posted to the main thread has run before the test asserts.
     */
    private static void fromReceiver(Runnable callback) throws InterruptedException {
        Thread receiver = new Thread(callback);
        receiver.start();
        receiver.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codesTriggerTheirStopSyncItsPlayerAndFinishIt() throws Exception {
        startTour("museum-en");
        InfraredTriggeringManager infrared = (InfraredTriggeringManager) binder().getTriggeringManager(TriggeringService.MANAGER_TYPE_INFRARED);
        // Cleared so that the next started activity is the popup this code opens, not an activity
        // left over from starting the tour.
        shadowOf(app).clearNextStartedActivities();

        fromReceiver(() -> infrared.onNewIRTrigger(5));
        Intent popupIntent = shadowOf(app).getNextStartedActivity();
        assertEquals("p-video360", popupIntent.getStringExtra(TriggerPopupActivity.EXTRA_STOP_ID));
        Activity popup = show(popupIntent).get();
        sampleVideoLastsASecond();
        popup.findViewById(R.id.popup_triggering_layout_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StopVideo360Activity video = (StopVideo360Activity) show(shadowOf(app).getNextStartedActivity()).get();
        await(video::isPlaying);

        fromReceiver(() -> infrared.onNewIRSynchro(5, 600));
        // A synchro at 600 must put playback at 600 ms or later, and under 1000.
        assertTrue(video.getCurrentPosition() >= 600 && video.getCurrentPosition() < 1000);

        fromReceiver(() -> infrared.onNewIRStop(4));
        // Code 4 does not match the 360 video's stop, which code 5 opened, so its screen stays
        // open.
        assertFalse(video.isFinishing());
        fromReceiver(() -> infrared.onNewIRStop(5));
        assertTrue(video.isFinishing());
    }
}
