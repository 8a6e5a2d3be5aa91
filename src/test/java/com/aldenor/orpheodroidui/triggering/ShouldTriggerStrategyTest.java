/*
 * Checks, one rule per test, which triggers the triggering service's shouldTrigger accepts. The
 * rules covered are: a trigger without a stop, an alarm stop, a stop marked not to trigger, a
 * keycode past the tour's limit, chained keycodes, the app in the background, a stop already
 * played, and another stop still playing. Triggers are built by hand from the current tour's stops
 * and their keycode property. Build flags in ShadowBuildFlags switch several of the rules off.
 */
package com.aldenor.orpheodroidui.triggering;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** DefaultShouldTriggerStrategy's rules, in the order it applies them, on the sample tours. */
public class ShouldTriggerStrategyTest extends TriggeringTest {

    private static Stop stop(String stopId) {
        return TourMLManager.getInstance().getStopById(TourMLManager.getInstance().getCurrentTour(), stopId);
    }

    private static Trigger trigger(Stop stop, int keycode) {
        Trigger trigger = new Trigger();
        trigger.stop = stop;
        trigger.keycode = keycode;
        return trigger;
    }

    private boolean should(String stopId) {
        // Unboxing into trigger's int parameter throws NullPointerException if the stop has no
        // keycode property.
        Integer keycode = TourMLManager.getInstance().getIntProperty(stop(stopId), "keycode");
        return triggeringService.get().shouldTrigger(trigger(stop(stopId), keycode));
    }

    /** The visitor opens the stop from the menu; it shows and counts as played. */
    private ActivityController<Activity> open(String stopId) {
        menu.get().openStop(TourMLManager.getInstance().getCurrentTour(), stop(stopId), false, false);
        // The stop's screen is built from the intent the menu started, and the looper is drained,
        // so the stop counts as opened before the caller checks anything.
        ActivityController<Activity> stop = show(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        return stop;
    }

    @Test
    public void aTriggerWithoutStopIsSkippedUnlessTheBuildAllowsIt() {
        startTour("museum-en");
        // A trigger with no stop is refused unless trigger_even_if_stop_null is set.
        assertFalse(triggeringService.get().shouldTrigger(trigger(null, 3)));
        ShadowBuildFlags.values.put(R.bool.trigger_even_if_stop_null, true);
        assertTrue(triggeringService.get().shouldTrigger(trigger(null, 3)));
    }

    @Test
    public void anAlarmStopTriggersEvenInTheBackgroundAndPlayed() {
        startTour("museum-en");
        // Triggering the alarm first makes it already played, and pausing and stopping the menu
        // puts the app in the background. The alarm still passes both of those rules, while an
        // ordinary stop does not.
        triggeringService.get().trigger(trigger(stop("p-alarm"), 23));
        menu.pause().stop();
        assertTrue(should("p-alarm"));
        assertFalse(should("p-audio"));
    }

    @Test
    public void aStopMarkedNoTriggeringIsSkipped() {
        startTour("museum-en");
        assertFalse(should("p-url"));
        assertTrue(should("p-html"));
    }

    @Test
    public void keycodesAboveTheTourLimitAreSkipped() {
        startTour("museum-en");
        assertTrue(should("p-ar"));
        // p-ar-video's keycode is above the museum tour's limit.
        assertFalse(should("p-ar-video"));
    }

    @Test
    public void withChainingOnlyTheKeycodesNamedAfterTheLastPlayedTrigger() {
        startTour("quest-en"); // its introduction, keycode 1, opens first
        assertFalse(should("q2"));
        // Only the keycodes named after the last played trigger pass. After the introduction's
        // keycode 1 that admits 3 but not 2.
        assertTrue(should("q3"));
        triggeringService.get().trigger(trigger(stop("q3"), 3));
        assertFalse(should("q2")); // after 3 only 4
    }

    @Test
    public void inTheBackgroundNothingTriggersUnlessTheBuildAllowsIt() {
        startTour("museum-en");
        menu.pause().stop();
        assertFalse(should("p-audio"));
        ShadowBuildFlags.values.put(R.bool.trigger_even_in_background, true);
        assertTrue(should("p-audio"));
    }

    @Test
    public void aPlayedStopIsSkippedUnlessTheBuildAllowsIt() {
        startTour("museum-en");
        assertTrue(should("p-html"));
        // Opening the stop and then fully closing it records it as played. Once the flag is turned
        // off, the played rule no longer refuses it.
        open("p-html").pause().stop().destroy();
        assertFalse(should("p-html"));
        ShadowBuildFlags.values.put(R.bool.trigger_skip_already_played_stop, false);
        assertTrue(should("p-html"));
    }

    @Test
    public void whileAStopPlaysNoOtherTriggersUnlessTheBuildAllowsItAndNeverItself() {
        startTour("museum-en");
        open("p-html");
        // The played rule is turned off first, so only the playing rule can refuse. p-html stays
        // refused even with the flag, because it is the stop that is playing.
        ShadowBuildFlags.values.put(R.bool.trigger_skip_already_played_stop, false);
        assertFalse(should("p-audio"));
        ShadowBuildFlags.values.put(R.bool.trigger_even_if_a_poi_is_playing, true);
        assertTrue(should("p-audio"));
        assertFalse(should("p-html"));
    }
}
