/*
 * Lets ListAdapter create its row holders through a replaceable strategy that maps a parent view
 * and a view type to a BaseItemViewHolder.
 */
package com.aldenor.orpheodroidui.menu.fragments.list.base;

import android.view.ViewGroup;

import com.aldenor.orpheodroidui.menu.fragments.list.viewholder.BaseItemViewHolder;

public interface BaseItemHolderFactory {

    BaseItemViewHolder makeItem(ViewGroup parent, int viewType);
}
