/*
 * Fallback tab for a stop whose tab type is missing or not recognised. It inflates a fixed layout,
 * has nothing to refresh or clear, and changes the action bar only while it is the current
 * fragment.
 */
package com.aldenor.orpheodroidui.menu.fragments.unknown;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;

public class StopUnknownFragment extends MenuFragment  {

    public StopUnknownFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.stop_unknown, container, false);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void clear() {

    }

    @Override
    protected void updateActionBar() {
        if (null != brateriaActivityCallback && brateriaActivityCallback.isCurrentFragment(this)) {
            IBrateriaActionBar brateriaActionBar = brateriaActivityCallback.getBrateriaActionBar();
            TextView textView = brateriaActionBar.getTitleTextView();

            if(null != mStop && null != mStop.getTitle()) {
                // The title is replaced only when mStop and its title are both non-null; otherwise
                // the action bar keeps its previous title.
                textView.setText("Poi ref not found");
            }

            // The back button is hidden whenever this tab is current.
            brateriaActionBar.displayBack(false);
        }
    }
}
