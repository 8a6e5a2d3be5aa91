package com.aldenor.orpheodroidui.menu.fragments.list;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.list.base.BaseStopListFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.base.MarginItemDecoration;

public class StopListFragment extends BaseStopListFragment {

    /**
     * Provide a configuration for add item margin on {@link this#listView}
     *
     * @return an unique {@link MarginItemDecoration}
     */
    @Override
    protected MarginItemDecoration buildMarginItemDecoration() {
        int itemMargin = getResources().getDimensionPixelSize(R.dimen.list_item_divider_height);
        return new ListItemMarginDecoration(itemMargin);
    }

    /**
     * Provide an {@link ListAdapter} object
     *
     * @return an {@link ListAdapter} instance
     */
    @Override
    protected ListAdapter buildAdapter() {
        // Returns null when detached; the base class then dereferences the adapter, so this path
        // is only safe before the view is created.
        if (getContext() == null) return null;

        return new ListAdapter(getContext(), dataPersistence);
    }

    /**
     * Provide a configuration for {@link this#listView}
     *
     * @return an {@link LinearLayoutManager} with {@link LinearLayoutManager#VERTICAL} orientation
     */
    @Override
    protected RecyclerView.LayoutManager buildLayoutManager() {
        return new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    }
}
