/*
 * Opens the geocaching stop from the museum tour's menu and feeds it location fixes. For each fix
 * the screen shows the distance to the next stop. Once a fix falls within that stop's radius, the
 * screen starts the stop's own screen.
 */
package com.aldenor.orpheodroidui.stop.geocaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.fragments.map.MapTest;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StopGeocachingActivityTest extends MapTest {

    @Test
    public void geocachingShowsTheDistanceToTheNextStopAndOpensItWithinItsRadius() {
        MenuActivity menu = startTour("museum-en");
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        menu.openStop(tour, TourMLManager.getInstance().getStopById(tour, "p-geocaching"), false, false);
        StopGeocachingActivity geocaching = Robolectric.buildActivity(StopGeocachingActivity.class, started(menu, StopGeocachingActivity.class)).setup().get();
        idle(100);
        TextView distance = geocaching.findViewById(R.id.stop_geocaching_distance);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // screens started before (the tour's introduction)

        // 100 m north of the harp (radius 40 m)
        fix(48.8615, 2.3376);
        // At 100 m the fix is outside the 40 m radius, so only the label changes and no screen
        // starts.
        assertEquals("Next stop: 100 m", distance.getText().toString());
        assertNull(shadowOf(geocaching).getNextStartedActivity());

        // 30 m away: the harp opens
        fix(48.86087, 2.3376);
        assertEquals("Next stop: 30 m", distance.getText().toString());
        // 30 m is within the 40 m radius, so the geocaching screen itself starts the audio screen
        // for p-audio.
        assertEquals("p-audio", started(geocaching, StopAudioActivity.class).getStringExtra("stop"));
    }
}
