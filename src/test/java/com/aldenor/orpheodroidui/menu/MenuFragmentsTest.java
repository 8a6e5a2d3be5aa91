/*
 * Drives the tour menu's tabs through AppTest.startTour and tab(menu, index), and checks each
 * fragment type through its views. It covers stop lists and grids with their view holders and item
 * decorations, and a group stop that opens in place and closes with back. It also covers a news
 * tab with inline HTML and one with a page URL, the keycode keypad and its popup, and the
 * placeholder for a tab of unknown type. Tab indexes are positions in the sample tours' menus, and
 * row indexes are positions in their stop lists.
 */
package com.aldenor.orpheodroidui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.viewholder.BaseItemViewHolder;
import com.aldenor.orpheodroidui.menu.fragments.list.viewholder.FullThumbnailViewHolder;
import com.aldenor.orpheodroidui.menu.fragments.list.viewholder.LeftAlignThumbnailViewHolder;
import com.aldenor.orpheodroidui.menu.fragments.popup.StopPopupFragment;
import com.aldenor.orpheodroidui.menu.fragments.unknown.StopUnknownFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class MenuFragmentsTest extends AppTest {

    @Test
    public void listAndGridShowTheirStops() {
        // The museum tour's first tab is a list; its rows are read through the RecyclerView the
        // fragment inflates.
        MenuActivity menu = startTour("museum-en");
        StopListFragment list = (StopListFragment) tab(menu, 0);
        RecyclerView items = list.getView().findViewById(R.id.list_listview);

        // Keycodes shown, left-aligned thumbnails downloaded, resource colours, a divider between rows
        BaseItemViewHolder first = row(items, 0);
        assertTrue(first instanceof LeftAlignThumbnailViewHolder);
        assertEquals("1 - The harp", first.text.getText().toString());
        // The colour is compared as an opaque ARGB int resolved from resources.
        assertEquals(0xFF212121, first.text.getCurrentTextColor());
        // The thumbnail loads in the background; the vignette is only checked once the progress
        // bar is gone.
        awaitOverTime(() -> first.progressBar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, first.vignette.getVisibility());
        Rect offsets = new Rect();
        // The decoration is asked about the second row, which has a row above it; the same Rect is
        // filled again for the grid below.
        items.getItemDecorationAt(0).getItemOffsets(offsets, row(items, 1).itemView, items, new RecyclerView.State());
        assertEquals(menu.getResources().getDimensionPixelSize(R.dimen.list_item_divider_height), offsets.top);

        // The grid: two columns, full-width cells of a fixed height, a gap before the right column
        RecyclerView grid = tab(menu, 1).getView().findViewById(R.id.list_listview);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // With two spans, position 0 and 1 fill the first row, so position 1 is the first cell of
        // the right column.
        BaseItemViewHolder right = row(grid, 1);
        assertTrue(right instanceof FullThumbnailViewHolder);
        grid.getItemDecorationAt(0).getItemOffsets(offsets, right.itemView, grid, new RecyclerView.State());
        // A left offset equal to the divider height is the gap before the right column.
        assertEquals(menu.getResources().getDimensionPixelSize(R.dimen.list_item_divider_height), offsets.left);

        // A group shows its description and opens in place, in its own thumbnail format; back returns
        MenuActivity quest = startTour("quest-en");
        StopListFragment questList = (StopListFragment) tab(quest, 1);
        items = questList.getView().findViewById(R.id.list_listview);
        BaseItemViewHolder group = row(items, 3);
        assertEquals("Clues", group.text.getText().toString());
        // The view under the webview id is read as a TextView, and only the end of its text is
        // checked.
        assertTrue(((TextView) group.itemView.findViewById(R.id.list_item_webview)).getText().toString().endsWith("Where to look"));
        group.itemView.performClick();
        // Tapping the group replaces the list's stops with its two children in the same fragment.
        assertEquals(2, questList.getStops().size());
        assertTrue(row(items, 0) instanceof FullThumbnailViewHolder);
        quest.getBrateriaActionBar().getBackImageView().performClick();
        // Back in the action bar restores the four stops shown before the group opened.
        assertEquals(4, questList.getStops().size());
    }

    @Test
    public void newsKeyboardPopupAndUnknownTabs() {
        // Location is granted before the menu starts, so it already holds as the tabs are created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MenuActivity menu = startTour("museum-en");
        // Takes the intro off the started-activity queue so the next read gives the stop opened
        // from the keypad.
        shadowOf(menu).getNextStartedActivity(); // the intro

        // News: inline html, or the page at the stop's url
        ShadowWebView html = shadowOf((WebView) tab(menu, 6).getView().findViewById(R.id.stop_html_webview));
        // The HTML is loaded asynchronously; waits until the web view's shadow has recorded data.
        await(() -> html.getLastLoadDataWithBaseURL() != null);
        assertTrue(html.getLastLoadDataWithBaseURL().data.contains("Open every day"));
        ShadowWebView web = shadowOf((WebView) tab(menu, 7).getView().findViewById(R.id.stop_html_webview));
        await(() -> web.getLastLoadedUrl() != null);
        assertTrue(web.getLastLoadedUrl().endsWith("/pages/about.html"));

        // A typed keycode opens its stop; a stop with a popup text shows over the tabs until closed
        View keypad = tab(menu, 8).getView();
        TextView display = keypad.findViewById(R.id.stop_keyboard_layout_text);
        // Keys 4 then 0 build the keycode 40; OK resolves it to a stop with popup text, which puts
        // a StopPopupFragment in the popup container instead of starting an activity.
        keypad.findViewById(R.id.keyboard_layout_keycode_4).performClick();
        keypad.findViewById(R.id.keyboard_layout_keycode_0).performClick();
        keypad.findViewById(R.id.stop_keyboard_layout_container_ok).performClick();
        await(() -> menu.getSupportFragmentManager().findFragmentById(R.id.menu_popup_container) != null);
        Fragment popup = menu.getSupportFragmentManager().findFragmentById(R.id.menu_popup_container);
        assertTrue(popup instanceof StopPopupFragment);
        assertTrue(shadowOf((WebView) popup.getView().findViewById(R.id.stop_popup_webview)).getLastLoadDataWithBaseURL().data.contains("Closed on Mondays"));
        popup.getView().findViewById(R.id.stop_popup_close).performClick();
        // Closing the popup removes the fragment from the container, so the keypad can be used
        // again.
        await(() -> menu.getSupportFragmentManager().findFragmentById(R.id.menu_popup_container) == null);
        // Keycode 7 resolves to p-html, which opens as its own activity.
        keypad.findViewById(R.id.keyboard_layout_keycode_7).performClick();
        keypad.findViewById(R.id.stop_keyboard_layout_container_ok).performClick();
        assertEquals("p-html", shadowOf(menu).getNextStartedActivity().getStringExtra("stop"));
        // After OK the typed keycode is cleared from the display.
        assertEquals("", display.getText().toString());

        // A tab of an unknown type
        assertTrue(tab(menu, 13) instanceof StopUnknownFragment);
        // The unknown tab also sets the action bar title to its not-found message.
        assertEquals("Poi ref not found", menu.getBrateriaActionBar().getTitleTextView().getText().toString());
    }
}
