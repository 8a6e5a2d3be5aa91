package com.aldenor.orpheodroidui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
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

import org.junit.Test;

public class MenuFragmentsTest extends AppTest {

    /** Shows the menu's tab at the index, as a tap on it does. */
    static Fragment tab(MenuActivity menu, int index) {
        ((LinearLayout) menu.findViewById(R.id.menu_tabs)).getChildAt(index).performClick();
        Fragment fragment = menu.getSupportFragmentManager().findFragmentByTag("MenuActivity.TAB_" + index);
        await(() -> fragment.isVisible());
        return fragment;
    }

    /** The row at the position, scrolled into view. */
    static BaseItemViewHolder row(RecyclerView items, int position) {
        items.scrollToPosition(position);
        items.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1080, 1920);
        return (BaseItemViewHolder) items.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listAndGridShowTheirStops() {
        MenuActivity menu = startTour("museum-en");
        StopListFragment list = (StopListFragment) tab(menu, 0);
        RecyclerView items = list.getView().findViewById(R.id.list_listview);

        // Sorted by keycode, keycodes shown, left-aligned thumbnails downloaded, resource colours
        BaseItemViewHolder first = row(items, 0);
        assertTrue(first instanceof LeftAlignThumbnailViewHolder);
        assertEquals("1 - The harp", first.text.getText().toString());
        assertEquals(0xFF212121, first.text.getCurrentTextColor());
        await(() -> first.progressBar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, first.vignette.getVisibility());
        Rect offsets = new Rect();
        items.getItemDecorationAt(0).getItemOffsets(offsets, row(items, 1).itemView, items, new RecyclerView.State());
        assertEquals(menu.getResources().getDimensionPixelSize(R.dimen.list_item_divider_height), offsets.top);

        // A group shows its description and opens in place, in its own thumbnail format; back returns
        BaseItemViewHolder group = row(items, 26);
        assertEquals("30 - Rooms", group.text.getText().toString());
        assertTrue(((TextView) group.itemView.findViewById(R.id.list_item_webview)).getText().toString().endsWith("Two rooms"));
        group.itemView.performClick();
        assertEquals(2, list.getStops().size());
        assertTrue(row(items, 0) instanceof FullThumbnailViewHolder);
        menu.getBrateriaActionBar().getBackImageView().performClick();
        assertEquals(27, list.getStops().size());

        // The grid: two columns, full-width cells of a fixed height, a gap before the right column
        RecyclerView grid = tab(menu, 1).getView().findViewById(R.id.list_listview);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        BaseItemViewHolder right = row(grid, 1);
        assertTrue(right instanceof FullThumbnailViewHolder);
        grid.getItemDecorationAt(0).getItemOffsets(offsets, right.itemView, grid, new RecyclerView.State());
        assertEquals(menu.getResources().getDimensionPixelSize(R.dimen.list_item_divider_height), offsets.left);
    }
}
