/*
 * Covers two ways a map stop opens. A floor picked in the menu's plan tab starts the POI map
 * screen. Its map fragment places a marker for each stop, and tapping a marker opens that stop.
 * The floors stop, opened from the menu, starts the NextGen screen with its own map fragment.
 */
package com.aldenor.orpheodroidui.stop.poimap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.fragments.map.MapTest;
import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.StopMapBoxCustomFragment;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidui.stop.mapbox.StopMapNextGenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StopPoiMapActivityTest extends MapTest {

    @Test
    public void mapStopsShowTheirMapsInTheirOwnScreens() {
        MenuActivity menu = startTour("museum-en");
        // The plan is the menu's tab at index 2, and its view holds the floor selector.
        View plan = tab(menu, 2).getView();

        // The first floor, tapped in the plan's floor selector, shows in the map stop's screen
        plan.findViewById(R.id.floor_selector_trigger).performClick();
        ((ViewGroup) plan.findViewById(R.id.floor_selector_floors)).getChildAt(0).performClick();
        StopPoiMapActivity floor = Robolectric.buildActivity(StopPoiMapActivity.class, started(menu, StopPoiMapActivity.class)).setup().get();
        StopPoiMapFragment map = (StopPoiMapFragment) floor.getSupportFragmentManager().findFragmentById(R.id.stop_poi_map_frame_layout);
        Marker html = marker(map, "p-html");
        // The marker is not in the view tree at first, so the test waits until it has a parent
        // before checking that it shows.
        await(() -> html.getParent() != null);
        assertEquals(View.VISIBLE, html.getVisibility());
        // The tapped marker opens its stop from the floor screen, not from the menu.
        html.performClick();
        assertEquals("p-html", started(floor, StopHTMLActivity.class).getStringExtra("stop"));

        // The NextGen map stop hosts the NextGen map
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        menu.openStop(tour, TourMLManager.getInstance().getStopById(tour, "floors"), false, false);
        StopMapNextGenActivity nextGen = Robolectric.buildActivity(StopMapNextGenActivity.class, started(menu, StopMapNextGenActivity.class)).setup().get();
        // Both map screens put their map in the same frame id, so the fragment's type alone shows
        // which map the stop hosts.
        assertTrue(nextGen.getSupportFragmentManager().findFragmentById(R.id.stop_poi_map_frame_layout) instanceof StopMapBoxCustomFragment);
    }
}
