package com.aldenor.orpheodroidui.menu.fragments.map.tileview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.fragments.map.MapTest;
import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerAuto;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerUserPosition;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.poimap.StopPoiMapActivity;
import com.qozix.tileview.markers.MarkerLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class StopMapFragmentTest extends MapTest {

    @Test
    public void tiledMapShowsItsFloorsMarkersAndTheUser() {
        ActivityController<MenuActivity> controller = startMuseum();
        MenuActivity menu = controller.get();
        StopMapFragment map = showTab(menu, 2);
        await(() -> map.isMapLoaded);
        idle(1000);

        // The plan (256 px) fits the view; markers stand where their assets put them (x 30 %, y 60 % from the bottom)
        MarkerAuto audio = (MarkerAuto) marker(map, "p-audio");
        assertEquals(76.8, audio.positionXY.x, 0.01);
        assertEquals(102.4, audio.positionXY.y, 0.01);
        assertEquals("1", audio.getText().toString());
        assertEquals(Math.min(map.tileView.getWidth(), map.tileView.getHeight()) / 256f, map.tileView.getScale(), 0.01);

        // The user's GPS fix at the plan's centre puts the user there
        fix(48.8610, 2.3370);
        MarkerUserPosition user = null;
        ViewGroup layout = (ViewGroup) audio.getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof MarkerUserPosition) user = (MarkerUserPosition) layout.getChildAt(i);
        }
        MarkerLayout.LayoutParams at = (MarkerLayout.LayoutParams) user.getLayoutParams();
        assertEquals(128, at.x, 1);
        assertEquals(128, at.y, 1);
        idle(100);

        // Floors: the plan is floor 0; the selector lists floors 1 and 0 and opens the one tapped
        assertEquals(2, map.floorSelector.getSize());
        map.floorSelector.findViewById(R.id.floor_selector_trigger).performClick();
        ViewGroup floors = map.floorSelector.findViewById(R.id.floor_selector_floors);
        assertEquals(View.VISIBLE, floors.getChildAt(0).getVisibility());
        floors.getChildAt(0).performClick();
        Intent floor = shadowOf(menu).getNextStartedActivity();
        while (!floor.getComponent().getClassName().equals(StopPoiMapActivity.class.getName())) floor = shadowOf(menu).getNextStartedActivity();
        assertEquals("plan-1", floor.getStringExtra("stop"));

        // Tapping a marker opens its stop, which shows as played once back on the map
        audio.performClick();
        Intent stop = shadowOf(menu).getNextStartedActivity();
        assertEquals(StopAudioActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals("p-audio", stop.getStringExtra("stop"));
        assertEquals(Color.WHITE, audio.getCurrentTextColor());
        controller.pause().resume();
        assertNotEquals(Color.WHITE, audio.getCurrentTextColor());
        assertEquals(Color.WHITE, ((MarkerAuto) marker(map, "p-video")).getCurrentTextColor());
    }

    @Test
    public void inDebugModeMarkersDrawTheirGpsTriggerZones() {
        // Android sets the canvas' compatibility version to the target SDK as the app starts
        ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion",
                ReflectionHelpers.ClassParameter.from(int.class, RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion));
        BrateriaApplication.isDebugModeEnabled = true;
        try {
            StopMapFragment map = showTab(startMuseum().get(), 2);
            await(() -> map.isMapLoaded);
            Marker audio = marker(map, "p-audio");
            assertNotNull(ReflectionHelpers.getField(audio, "trigger"));
            audio.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        } finally {
            BrateriaApplication.isDebugModeEnabled = false;
            ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", ReflectionHelpers.ClassParameter.from(int.class, 0));
        }
    }
}
