/*
 * Checks stop screens whose role is to lead to other stops. Each test opens a sample stop,
 * triggers its tile, button or keypad, and asserts which screen class and stop id the resulting
 * intent names. The POI list and grid stops are checked through the class of their hosted fragment
 * and the row count their RecyclerView adapter reports.
 */
package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidui.stop.interactive.StopInteractiveActivity;
import com.aldenor.orpheodroidui.stop.keyboard.StopKeyboardActivity;
import com.aldenor.orpheodroidui.stop.next.StopNextActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.poigrid.StopPoiGridActivity;
import com.aldenor.orpheodroidui.stop.poigrid.StopPoiGridFragment;
import com.aldenor.orpheodroidui.stop.poilist.StopPoiListActivity;
import com.aldenor.orpheodroidui.stop.poilist.StopPoiListFragment;

import org.junit.Test;

public class NavigationStopsTest extends StopTest {
    @Test
    public void interactiveStopOpensTheStopOfATile() {
        StopInteractiveActivity interactive = open("p-interactive");
        assertEquals("Choose a theme", text(interactive, R.id.stop_interactive_text));
        ViewGroup grid = interactive.findViewById(R.id.stop_interactive_grid_layout);
        assertEquals(2, grid.getChildCount());
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.stop_interactive_item_image)).getDrawable());
        // The first of the two tiles leads to the HTML stop, whose id travels in the stop extra.
        grid.getChildAt(0).performClick();
        assertStarted(interactive, StopHTMLActivity.class, "p-html");
    }

    @Test
    public void nextStopLeadsToItsNextStop() {
        StopNextActivity next = open("p-next");
        assertEquals("Go to the harp.", text(next, R.id.stop_next_text).trim()); // html text ends with a line break
        assertNotNull(((ImageView) next.findViewById(R.id.stop_next_image)).getDrawable());
        assertEquals("The harp", text(next, R.id.stop_next_next));
        next.findViewById(R.id.stop_next_next).performClick();
        assertStarted(next, StopAudioActivity.class, "p-audio");
    }

    @Test
    public void poiListAndGridStopsListTheirStops() {
        StopPoiListActivity list = open("list");
        // 26 and 4 are the row counts the list and grid stops yield for the sample tour; a change
        // to the sample changes them.
        assertEquals(26, items(list, StopPoiListFragment.class));
        StopPoiGridActivity grid = open("grid");
        assertEquals(4, items(grid, StopPoiGridFragment.class));
    }

    @Test
    public void keyboardStopOpensTheStopOfATypedKeycode() {
        StopKeyboardActivity keyboard = open("p-keyboard");
        // Each key adds its digit to the code shown above. OK then resolves the typed code to a
        // stop, here the audio stop.
        keyboard.findViewById(R.id.keyboard_layout_keycode_1).performClick();
        assertEquals("1", text(keyboard, R.id.stop_keyboard_layout_text));
        keyboard.findViewById(R.id.stop_keyboard_layout_container_ok).performClick();
        assertStarted(keyboard, StopAudioActivity.class, "p-audio");
    }

    private static int items(FragmentActivity activity, Class<?> fragment) {
        // Both screens host their fragment in the same container id and share the list view id, so
        // one helper serves both; the class check tells the list from the grid.
        assertEquals(fragment, activity.getSupportFragmentManager().findFragmentById(R.id.stop_poi_list_frame_layout).getClass());
        return ((RecyclerView) activity.findViewById(R.id.list_listview)).getAdapter().getItemCount();
    }

    private static void assertStarted(Activity from, Class<? extends Activity> screen, String stopId) {
        // getNextStartedActivity removes the intent from the shadow's queue, so successive calls
        // see starts in order. The stop extra carries the target stop id.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(stopId, intent.getStringExtra("stop"));
    }
}
