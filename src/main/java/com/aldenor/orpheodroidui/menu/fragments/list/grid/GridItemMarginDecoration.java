/*
 * Adds grid spacing on top of the base margins: items in the right column get a left gap, and
 * items below the first row get a top gap.
 */
package com.aldenor.orpheodroidui.menu.fragments.list.grid;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.menu.fragments.list.base.MarginItemDecoration;

public class GridItemMarginDecoration extends MarginItemDecoration {

    public GridItemMarginDecoration(int margin) {
        super(margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Position 3, for example, is odd and past the first row, so it gets both gaps. Position 0
        // gets neither.
        if (parent.getChildAdapterPosition(view) % 2 != 0) {
            outRect.left = itemMarginPx;
        }
        if (parent.getChildAdapterPosition(view) > 1) {
            outRect.top = itemMarginPx;
        }
    }

}
