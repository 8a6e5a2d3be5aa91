/*
 * Checks the tiled map-with-list tab. Each marker state's image (normal, focus, focus-near) is
 * checked by bitmap identity. A tapped marker expands the sliding panel with its room's stops. A
 * GPS fix inside the room's zone, followed by the follow button, scrolls the tile view onto the
 * marker.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.fragments.map.MapTest;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerState;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.maplist.MapListFragment;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;

public class MapListFragmentTest extends MapTest {

    /**
     * Reads the bitmap behind the marker's background; a background that is not a BitmapDrawable
     * fails the cast.
     */
    private static Bitmap shown(MarkerState marker) {
        return ((BitmapDrawable) marker.getBackground()).getBitmap();
    }

    @Test
    public void mapListFocusesTheTappedMarkerListsItsStopsAndFollowsTheVisitor() {
        MenuActivity menu = startTour("museum-en");
        MapListFragment map = tab(menu, 3);
        await(() -> map.isMapLoaded);
        // After loading, a second on the main looper is given before markers are read.
        idle(1000);
        MarkerState room = (MarkerState) marker(map, "room");
        SlidingUpPanelLayout panel = map.getView().findViewById(R.id.sliding_layout);
        assertSame(room.getImageNormal(), shown(room));
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());

        // The list item's marker, tapped, is in focus; the panel slides up with the room's stops
        room.performClick();
        // The panel slide is stepped by hand: five computeScroll calls, each followed by 200 ms,
        // run 1000 ms of animation.
        for (int frame = 0; frame < 5; frame++) {
            panel.computeScroll();
            idle(200);
        }
        assertSame(room.getImageFocus(), shown(room));
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        // The floor selector's bottom margin grows above 100 px while the panel is expanded.
        assertTrue(((ViewGroup.MarginLayoutParams) map.floorSelector.getLayoutParams()).bottomMargin > 100);
        assertEquals("Music room", ((TextView) map.getView().findViewById(R.id.map_list_txt_header)).getText().toString());
        ViewGroup items = map.getView().findViewById(R.id.map_list_viewpager);
        // The room's two stops are the pager's two items.
        assertEquals(2, items.getChildCount());
        items.getChildAt(0).performClick();
        assertEquals("p-audio", started(menu, StopAudioActivity.class).getStringExtra("stop"));

        // The visitor walks into the room's zone: its marker is near too; the centre button follows it
        fix(48.8615, 2.3380);
        // A fix inside the zone keeps the focus and adds the near state to the image.
        assertSame(room.getImageFocusNear(), shown(room));
        View follow = map.getView().findViewById(R.id.stop_mapbox_center_user_position);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        idle(100);
        // Scroll that centres the marker: its y times the scale, minus half the view height; with
        // y 100, scale 2 and height 300 that is 200 - 150 = 50.
        int centre = (int) (room.positionXY.y * map.tileView.getScale() - map.tileView.getHeight() / 2.0);
        // The scroll is capped at the scaled plan height minus the view height; with scale 2 and
        // height 300 the cap is 512 - 300 = 212, so 50 is kept.
        assertEquals(Math.min(centre, (int) (256 * map.tileView.getScale()) - map.tileView.getHeight()), map.tileView.getScrollY());
        // The follow button hides once the view follows the visitor.
        assertEquals(View.GONE, follow.getVisibility());
    }
}
