/*
 * Base for RecyclerView item decorations that space rows by a single pixel margin, kept in
 * itemMarginPx for subclasses to apply in getItemOffsets.
 */
package com.aldenor.orpheodroidui.menu.fragments.list.base;

import androidx.recyclerview.widget.RecyclerView;

public abstract class MarginItemDecoration extends RecyclerView.ItemDecoration {

    protected int itemMarginPx;

    public MarginItemDecoration(int itemMarginPx) {
        this.itemMarginPx = itemMarginPx;
    }
}
