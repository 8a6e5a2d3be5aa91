/*
 * Builds the same item holders as the list factory, but gives each title at least two lines so
 * that grid cells keep an even text height whether or not a title wraps.
 */
package com.aldenor.orpheodroidui.menu.fragments.list.grid;

import android.view.ViewGroup;

import com.aldenor.orpheodroidui.menu.fragments.list.ListItemHolderFactory;
import com.aldenor.orpheodroidui.menu.fragments.list.viewholder.BaseItemViewHolder;

public class GridItemHolderFactory extends ListItemHolderFactory {

    @Override
    public BaseItemViewHolder makeItem(ViewGroup parent, int viewType) {
        BaseItemViewHolder viewHolder = super.makeItem(parent, viewType);
        viewHolder.text.setMinLines(2);
        return viewHolder;
    }

}
