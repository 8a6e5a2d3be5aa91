package com.aldenor.orpheodroidui.stop.poimap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.fragments.map.MapTest;
import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.StopMapBoxCustomFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.StopMapFragment;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidui.stop.mapbox.StopMapNextGenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StopPoiMapActivityTest extends MapTest {

    private static Intent started(android.app.Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(screen.getName())) intent = shadowOf(activity).getNextStartedActivity();
        return intent;
    }

    @Test
    public void mapStopsShowTheirMapsInTheirOwnScreens() {
        MenuActivity menu = startMuseum().get();
        StopMapFragment plan = showTab(menu, 2);
        await(() -> plan.getView().findViewById(R.id.floor_selector_floors) != null);
        ViewGroup floors = plan.getView().findViewById(R.id.floor_selector_floors);

        // The first floor, tapped in the plan's floor selector, shows in the map stop's screen
        plan.getView().findViewById(R.id.floor_selector_trigger).performClick();
        floors.getChildAt(0).performClick();
        StopPoiMapActivity floor = Robolectric.buildActivity(StopPoiMapActivity.class, started(menu, StopPoiMapActivity.class)).setup().get();
        StopPoiMapFragment map = (StopPoiMapFragment) floor.getSupportFragmentManager().findFragmentById(R.id.stop_poi_map_frame_layout);
        ViewGroup markers = (ViewGroup) map.getView().findViewById(R.id.stop_map_tileview);
        await(() -> findMarker(markers) != null);
        Marker html = findMarker(markers);
        assertEquals(View.VISIBLE, html.getVisibility());
        html.performClick();
        assertEquals("p-html", started(floor, StopHTMLActivity.class).getStringExtra("stop"));

        // The NextGen map stop hosts the NextGen map
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        menu.openStop(tour, TourMLManager.getInstance().getStopById(tour, "floors"), false, false);
        StopMapNextGenActivity nextGen = Robolectric.buildActivity(StopMapNextGenActivity.class, started(menu, StopMapNextGenActivity.class)).setup().get();
        assertTrue(nextGen.getSupportFragmentManager().findFragmentById(R.id.stop_poi_map_frame_layout) instanceof StopMapBoxCustomFragment);
    }

    private static Marker findMarker(View view) {
        if (view instanceof Marker) return (Marker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Marker marker = findMarker(((ViewGroup) view).getChildAt(i));
                if (marker != null) return marker;
            }
        }
        return null;
    }
}
