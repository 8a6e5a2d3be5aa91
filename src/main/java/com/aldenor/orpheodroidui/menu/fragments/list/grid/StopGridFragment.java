/*
 * Shows stops as a two-column grid and stretches the item height so that a capped number of rows
 * fills the list view. The row cap comes from a tour property read when the view is created. On
 * resume and on a configuration change, a global-layout listener recomputes the item height from
 * the measured layout and pushes it into the adapter. The adapter, layout manager and margin
 * decoration built here all assume the same two-column layout.
 */
package com.aldenor.orpheodroidui.menu.fragments.list.grid;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.list.ListAdapter;
import com.aldenor.orpheodroidui.menu.fragments.list.ListThumbnailFormat;
import com.aldenor.orpheodroidui.menu.fragments.list.base.BaseStopListFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.base.MarginItemDecoration;

public class StopGridFragment extends BaseStopListFragment {

    private static final int GRID_COLUMN_NUMBER = 2;
    private static final String PROPERTY_MAX_ROW_ON_SCREEN = "grid_max_row_on_screen";

    private int maxRowOnScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Integer gridPropertyMaxRowOnScreen = TourMLManager.getInstance().getIntProperty(mStop, PROPERTY_MAX_ROW_ON_SCREEN);
        // Without the property, the cap falls back to 2, the column count reused as a row count.
        maxRowOnScreen = gridPropertyMaxRowOnScreen == null ? GRID_COLUMN_NUMBER : gridPropertyMaxRowOnScreen;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateItemsSize(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateItemsSize(true);
    }

    @Override
    protected MarginItemDecoration buildMarginItemDecoration() {
        int dividerSize = getResources().getDimensionPixelSize(R.dimen.list_item_divider_height);
        return new GridItemMarginDecoration(dividerSize);
    }

    @Override
    protected ListAdapter buildAdapter() {
        // Returns null while the fragment is not attached to a context.
        if (getContext() == null) return null;
        ListAdapter listAdapter = new ListAdapter(getContext(), this.dataPersistence);
        listAdapter.setItemHolderFactory(new GridItemHolderFactory());
        return listAdapter;
    }

    @Override
    protected RecyclerView.LayoutManager buildLayoutManager() {
        return new CustomGridLayoutManager(getContext(), GRID_COLUMN_NUMBER);
    }

    @Override
    protected ListThumbnailFormat getThumbnailFormat(Stop stop) {
        return ListThumbnailFormat.FullWidthFixedHeight;
    }

    private void updateItemsSize(final boolean onConfigurationChanged) {
        // The size is captured before the next layout so that a configuration change can be
        // detected by comparing against it.
        final int oldHeight = mLayout.getHeight();
        final int oldWidth = mLayout.getWidth();
        mLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // On resume, the listener runs once. After a configuration change it stays
                        // registered and recomputes on every layout pass until a pass in which
                        // both the height and the width differ from the captured values.
                        if (!onConfigurationChanged || ((mLayout.getHeight() != oldHeight) && (mLayout.getWidth() != oldWidth))) {
                            mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        listAdapter.updateItemSize(getItemsSize());
                    }
                });
    }

    private int getItemsSize() {
        // Example: 5 items give ceil(5 / 2) = 3 rows, capped at 2. With a 1000 px layout and a 10
        // px divider, each item is (1000 - 10) / 2 = 495 px, then 475 px, because 5 items exceed
        // the 4 visible cells.
        int rowCount = (int) (Math.ceil(listAdapter.getItemCount() / (float) GRID_COLUMN_NUMBER));
        if (rowCount > maxRowOnScreen) {
            rowCount = maxRowOnScreen;
        }
        // An empty adapter still counts as one row, which keeps the division by rowCount valid.
        if (rowCount == 0) {
            rowCount = 1;
        }
        int dividerHeight = (rowCount - 1) * getResources()
                .getDimensionPixelSize(R.dimen.list_item_divider_height);
        int result = (mLayout.getHeight() - dividerHeight) / rowCount;
        return listAdapter.getItemCount() > (rowCount * GRID_COLUMN_NUMBER) ? result - 20 : result;
    }

}
