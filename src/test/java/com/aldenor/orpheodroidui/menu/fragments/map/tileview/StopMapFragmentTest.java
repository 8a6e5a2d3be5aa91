/*
 * Checks the tiled map tab: markers placed on a 256-pixel plan scaled to fit the view, the user
 * marker placed from a GPS fix, and the floor selector. It also checks a marker's played colour
 * after returning from its stop, and, in debug mode, that markers carry and draw a trigger zone.
 * The second test changes two process-wide statics, the debug flag and the Canvas compatibility
 * version, and resets both in finally so later tests start from them again.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.fragments.map.MapTest;
import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerAuto;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerUserPosition;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.qozix.tileview.markers.MarkerLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class StopMapFragmentTest extends MapTest {

    @Test
    public void tiledMapShowsItsFloorsMarkersAndTheUser() {
        MenuActivity menu = startTour("museum-en");
        StopMapFragment map = tab(menu, 2);
        await(() -> map.isMapLoaded);
        idle(1000);

        // The plan (256 px) fits the view; markers stand where their assets put them (x 30 %, y 60 % from the bottom)
        MarkerAuto audio = (MarkerAuto) marker(map, "p-audio");
        // x is 30 % of 256: 0.3 × 256 = 76.8.
        assertEquals(76.8, audio.positionXY.x, 0.01);
        // y counts from the top, so 60 % from the bottom is 256 - 0.6 × 256 = 102.4.
        assertEquals(102.4, audio.positionXY.y, 0.01);
        assertEquals("1", audio.getText().toString());
        // The scale fits the plan's 256 px into the view's smaller side; a 512 by 768 view gives
        // 2.
        assertEquals(Math.min(map.tileView.getWidth(), map.tileView.getHeight()) / 256f, map.tileView.getScale(), 0.01);

        // The user's GPS fix at the plan's centre puts the user there
        fix(48.8610, 2.3370);
        ViewGroup layout = (ViewGroup) audio.getParent();
        // The user marker is the last child of the marker layout, added after the stop markers.
        View user = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(user instanceof MarkerUserPosition);
        // The fix at the plan's centre lands at plan coordinates 128, 128, within one pixel.
        assertEquals(128, ((MarkerLayout.LayoutParams) user.getLayoutParams()).x, 1);
        assertEquals(128, ((MarkerLayout.LayoutParams) user.getLayoutParams()).y, 1);

        // Floors: the plan is floor 0; its selector, tapped, shows floors 1 and 0
        assertEquals(2, map.floorSelector.getSize());
        ViewGroup floors = map.floorSelector.findViewById(R.id.floor_selector_floors);
        // The floor list stays hidden until the trigger is tapped.
        assertEquals(View.GONE, floors.getChildAt(0).getVisibility());
        map.floorSelector.findViewById(R.id.floor_selector_trigger).performClick();
        assertEquals(View.VISIBLE, floors.getChildAt(0).getVisibility());

        // Tapping a marker opens its stop, which shows as played once back on the map
        audio.performClick();
        assertEquals("p-audio", started(menu, StopAudioActivity.class).getStringExtra("stop"));
        // Right after the tap, the marker's text is still white.
        assertEquals(Color.WHITE, audio.getCurrentTextColor());
        // Pausing and resuming the menu's controller refreshes the markers, which then show the
        // played stop in another colour.
        AppTest.menu.pause().resume();
        assertNotEquals(Color.WHITE, audio.getCurrentTextColor());
        // A stop that was not opened keeps white text.
        assertEquals(Color.WHITE, ((MarkerAuto) marker(map, "p-video")).getCurrentTextColor());
    }

    @Test
    public void inDebugModeMarkersDrawTheirGpsTriggerZones() {
        // Android sets the canvas' compatibility version to the target SDK as the app starts
        ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion",
                ReflectionHelpers.ClassParameter.from(int.class, RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion));
        // The flag is static and shared by the whole process, so the finally block clears it even
        // when an assertion fails.
        BrateriaApplication.isDebugModeEnabled = true;
        try {
            StopMapFragment map = tab(startTour("museum-en"), 2);
            await(() -> map.isMapLoaded);
            Marker audio = marker(map, "p-audio");
            // In debug mode the marker holds a trigger, read by reflection.
            assertNotNull(ReflectionHelpers.getField(audio, "trigger"));
            // Drawing onto a 100 by 100 bitmap must run without throwing; nothing else about the
            // drawing is checked.
            audio.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        } finally {
            BrateriaApplication.isDebugModeEnabled = false;
            ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", ReflectionHelpers.ClassParameter.from(int.class, 0));
        }
    }
}
