/*
 * Covers the plain Mapbox tab and saving its map offline. The first test reads the fragment's
 * mapboxMap and mapView fields once markers and line are in. It then checks style, marker
 * positions, the camera fit, GeoJSON order and the centre button after a GPS fix. The second test
 * serves a tour whose stop refers to one more marker asset and expects the map and camera
 * unchanged. The third downloads the museum tour from its details screen and reads the region that
 * Mapbox's OfflineManager then holds.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.fragments.map.MapTest;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.tours.details.TourActivity;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StopMapBoxFragmentTest extends MapTest {

    @Test
    public void mapboxMapShowsTheStyleMarkersLineAndUser() {
        MenuActivity menu = startTour("museum-en");
        StopMapBoxFragment map = tab(menu, 4);
        // mapboxMap is set asynchronously, so it is tested for null before its markers and
        // polylines are read.
        await(() -> map.mapboxMap != null && map.mapboxMap.getMarkers().size() == 2 && !map.mapboxMap.getPolylines().isEmpty());
        MapboxMap mapboxMap = map.mapboxMap;

        assertEquals("mapbox://styles/demo/demo-city", mapboxMap.getStyle().getUri());
        // The first marker is the audio stop's, titled with the stop id.
        Marker audio = mapboxMap.getMarkers().get(0);
        assertEquals("p-audio", audio.getTitle());
        assertEquals(48.8606, audio.getPosition().getLatitude(), 1e-9);
        // The camera fits both markers, around their middle
        CameraPosition camera = mapboxMap.getCameraPosition();
        // With the audio marker at 48.8606 and the target at 48.8608 as the middle of the markers'
        // bounds, the other marker sits at 48.8610.
        assertEquals(48.8608, camera.target.getLatitude(), 1e-9);
        assertEquals(2.3368, camera.target.getLongitude(), 1e-9);
        // The stop's GeoJSON line, read as longitude, latitude
        assertEquals(48.8610, mapboxMap.getPolylines().get(0).getPoints().get(1).getLatitude(), 1e-9);
        // No location has been given before the first fix.
        assertNull(mapboxMap.getLocationComponent().getLastKnownLocation());

        // The user's position: the centre button moves the camera to the last GPS fix
        fix(48.8500, 2.3000);
        View centre = map.getView().findViewById(R.id.stop_mapbox_center_user_position);
        assertEquals(View.VISIBLE, centre.getVisibility());
        centre.performClick();
        // Lets the camera move to the fix before its target is read.
        idle(10);
        assertEquals(48.85, mapboxMap.getCameraPosition().target.getLatitude(), 1e-9);

        // A tapped marker opens its stop
        for (int i = 0; i < map.mapView.getChildCount(); i++) {
            if (map.mapView.getChildAt(i).getTag() == audio) map.mapView.getChildAt(i).performClick();
        }
        assertEquals("p-audio", started(menu, StopAudioActivity.class).getStringExtra("stop"));
    }

    @Test
    public void aMarkerWithoutGpsPositionIsLeftOutOfTheMapAndItsCamera() throws Exception {
        // Adds a reference to the m-room asset as a marker next to the existing one in the served
        // tour XML.
        serveChangedSample("tours/museum-en.xml", xml -> xml.replace("<AssetRef id=\"mb-video\" usage=\"marker\"/><AssetRef id=\"a-city-area\"",
                "<AssetRef id=\"mb-video\" usage=\"marker\"/><AssetRef id=\"m-room\" usage=\"marker\"/><AssetRef id=\"a-city-area\""));
        MenuActivity menu = startTour("museum-en");
        StopMapBoxFragment map = tab(menu, 4);
        // Still two markers: the added one has no GPS position and gets no marker.
        await(() -> map.mapboxMap != null && map.mapboxMap.getMarkers().size() == 2);
        idle(10);
        // The centre is unchanged, so the added marker played no part in the camera fit either.
        assertEquals(48.8608, map.mapboxMap.getCameraPosition().target.getLatitude(), 1e-9);
    }

    @Test
    public void downloadingATourWithAMapboxStopSavesItsMapOffline() {
        Activity languages = Robolectric.buildActivity(LanguagesActivity.class, boot()).setup().get();
        // TourPresenter starts the details screen from the languages screen, whose started intent
        // is then built.
        new TourPresenter().startTourActivity(languages, "museum-en");
        Activity tour = Robolectric.buildActivity(TourActivity.class, shadowOf(languages).getNextStartedActivity()).setup().get();
        idle(100);
        // The details screen's action button starts the download.
        tour.findViewById(R.id.tour_item_action).performClick();
        await(() -> !OfflineManager.getInstance(tour).getOfflineRegions().isEmpty());

        OfflineRegion region = OfflineManager.getInstance(tour).getOfflineRegions().get(0);
        assertEquals("mapbox://styles/demo/demo-city", region.getDefinition().getStyleURL());
        assertEquals(48.8608, region.getDefinition().getBounds().getLatNorth(), 1e-9);
        // The region's metadata is JSON bytes carrying the region's name.
        assertEquals("{\"OFFLINE_JSON_FIELD_REGION_NAME\":\"City\"}", new String(region.getMetadata()));
        // Waits until the download manager holds no task for the tour.
        await(() -> DownloadManager.getInstance().getDownloadTask("museum-en") == null);
    }
}
