/*
 * Turns a ListAdapter view type into a holder by inflating a row layout against the RecyclerView
 * parent. VIEW_TYPE_LEFT_ALIGN gets the left-aligned thumbnail layout, and every other type,
 * including the fixed-height one, gets the full-width layout.
 */
package com.aldenor.orpheodroidui.menu.fragments.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.list.base.BaseItemHolderFactory;
import com.aldenor.orpheodroidui.menu.fragments.list.viewholder.BaseItemViewHolder;
import com.aldenor.orpheodroidui.menu.fragments.list.viewholder.FullThumbnailViewHolder;
import com.aldenor.orpheodroidui.menu.fragments.list.viewholder.LeftAlignThumbnailViewHolder;

public class ListItemHolderFactory implements BaseItemHolderFactory {
    @Override
    public BaseItemViewHolder makeItem(ViewGroup parent, int viewType) {
        BaseItemViewHolder viewHolder;
        if (viewType == ListAdapter.VIEW_TYPE_LEFT_ALIGN) {
            // attachToRoot is false because RecyclerView adds the row itself; the parent is still
            // passed so the layout's size attributes resolve against it.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stop_list_item_left_align, parent, false);
            viewHolder = new LeftAlignThumbnailViewHolder(view);
        } else {
            // Types 1 and 2 share this layout; ListAdapter sets the fixed height at bind time, so
            // the two types differ only in keeping separate holder pools.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stop_list_item_full_width, parent, false);
            viewHolder = new FullThumbnailViewHolder(view);
        }

        return viewHolder;
    }
}
