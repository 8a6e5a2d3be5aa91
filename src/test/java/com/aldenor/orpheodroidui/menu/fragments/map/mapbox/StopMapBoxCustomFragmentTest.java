/*
 * Checks the custom Mapbox tab, which hosts the map library's MapFragment as a child fragment. The
 * test reaches the library's MapView through its view tree and waits for the style, markers and
 * line. It then checks the top floor, the centre button after a GPS fix and a marker tap, then
 * switches to floor 0 through the floor selector.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.fragments.map.MapTest;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;

import fr.brateria.frameworks.maplibrary.MapFragment;

public class StopMapBoxCustomFragmentTest extends MapTest {

    /**
     * getMapAsync answers through the main looper, so idling 10 ms runs the callback; the
     * one-element array lets the lambda hand the map out, and it stays null if the callback has
     * not run.
     */
    private static MapboxMap mapboxMap(MapView view) {
        MapboxMap[] map = new MapboxMap[1];
        view.getMapAsync(m -> map[0] = m);
        idle(10);
        return map[0];
    }

    @Test
    public void nextGenMapShowsEachFloorWithItsStyleMarkersAndLine() {
        MenuActivity menu = startTour("museum-en");
        StopMapBoxCustomFragment nextGen = tab(menu, 5);
        MapFragment library = (MapFragment) nextGen.getChildFragmentManager().findFragmentById(com.aldenor.orpheodroidui.R.id.map_fragment_container);
        assertNotNull(library);
        // The MapView is the first child of the library's view and the centre button the third, so
        // both lookups depend on that layout's order.
        MapView view = (MapView) ((ViewGroup) library.getView()).getChildAt(0);
        MapboxMap map = mapboxMap(view);
        await(() -> map.getStyle() != null && !map.getMarkers().isEmpty() && !map.getPolylines().isEmpty());

        // The highest floor first, with its own style, its marker titled and its GeoJSON line
        assertEquals("mapbox://styles/demo/demo-floor-1", map.getStyle().getUri());
        ViewGroup floors = (ViewGroup) library.getFloorSelector();
        // The selector holds one child per floor, two here.
        assertEquals(2, floors.getChildCount());
        Marker html = map.getMarkers().get(0);
        assertEquals(1, map.getMarkers().size());
        assertEquals("7", html.getTitle());
        assertEquals(48.8612, html.getPosition().getLatitude(), 1e-9);
        // The floor's GeoJSON line becomes one polyline of three points.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        // GPS is on for this floor: the location component follows the device's fixes, and with
        // the first one the centre-on-user button shows (auto-follow is off)
        View centre = ((ViewGroup) library.getView()).getChildAt(2);
        // The centre button stays hidden until a first location arrives.
        assertEquals(View.GONE, centre.getVisibility());
        fix(48.8500, 2.3000);
        assertEquals(48.85, map.getLocationComponent().getLastKnownLocation().getLatitude(), 1e-9);
        assertEquals(View.VISIBLE, centre.getVisibility());

        // A tapped marker opens its stop
        view.getChildAt(0).performClick();
        // started() passes over activities started earlier, such as the intro, until it reaches a
        // stop screen.
        assertEquals("p-html", started(menu, StopHTMLActivity.class).getStringExtra("stop"));

        // Floor 0: its style and its two markers
        floors.getChildAt(1).performClick();
        // Switching floors reloads the style, so the wait covers both the new style and its two
        // markers.
        await(() -> map.getStyle() != null && map.getMarkers().size() == 2);
        assertEquals("mapbox://styles/demo/streets-v11", map.getStyle().getUri());
        assertEquals("1", map.getMarkers().get(0).getTitle());
        // marker() fails the test with an AssertionError if none of the fragment's markers belong
        // to p-audio.
        marker(nextGen, "p-audio");
    }
}
