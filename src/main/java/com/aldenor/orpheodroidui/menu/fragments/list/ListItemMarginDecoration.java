/*
 * Spaces list rows by adding itemMarginPx above every row except the one at adapter position 0, so
 * the margin sits between rows and not above the first.
 */
package com.aldenor.orpheodroidui.menu.fragments.list;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.menu.fragments.list.base.MarginItemDecoration;

public class ListItemMarginDecoration extends MarginItemDecoration {

    public ListItemMarginDecoration(int itemMarginPx) {
        super(itemMarginPx);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //Don't display margin if it's the first item
        if (parent.getChildAdapterPosition(view) == 0) {
            return;
        }

        // With a margin of 8 px, row 0 keeps a zero offset and rows 1, 2 and onward each get 8 px
        // above them; the other sides stay unchanged.
        outRect.top = itemMarginPx;
    }
}
