/*
 * Lays out a grid in which, when the adapter holds an odd number of items, the last item takes two
 * spans instead of one. Each constructor installs a private span lookup. Every adapter data change
 * passes the new item count to that lookup and clears its cached span indices, so the wide cell
 * moves to the new last position.
 */
package com.aldenor.orpheodroidui.menu.fragments.list.grid;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomGridLayoutManager extends GridLayoutManager {

    private GridSpanSizeLookup gridSpanSizeLookup;

    public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        init();
    }

    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        init();
    }

    private void init() {
        // The count starts at zero, so every item spans one until onItemsChanged first reports the
        // adapter size.
        gridSpanSizeLookup = new GridSpanSizeLookup(0);
        setSpanSizeLookup(gridSpanSizeLookup);
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        int itemCount = 0;
        if (recyclerView.getAdapter() != null) {
            itemCount = recyclerView.getAdapter().getItemCount();
        }
        // A missing adapter counts as zero items, which gives every position a span of one.
        gridSpanSizeLookup.setItemCount(itemCount);
    }

    private class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private int itemCount;

        GridSpanSizeLookup(int itemCount) {
            this.itemCount = itemCount;
        }

        // With an odd item count, the last item spans both columns
        @Override
        public int getSpanSize(int position) {
            // Example: with 5 items, positions 0 to 3 return 1 and position 4 returns 2, which
            // fills the whole row at the span count of 2 that StopGridFragment uses. With 4 items,
            // every position returns 1.
            return (itemCount % 2 != 0 && position >= itemCount - 1)
                    ? 2 : 1;
        }

        void setItemCount(int itemCount) {
            this.itemCount = itemCount;
            // Span indices cached under the old count would place items in the wrong columns, so
            // they are dropped here.
            invalidateSpanIndexCache();
        }

    }

}
