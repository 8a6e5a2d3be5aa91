/*
 * Hosts the bag as a menu entry. onCreateView creates a BagView, and each resume pushes the
 * fragment's tour and stop into it through refresh. updateActionBar adds a back button that
 * finishes the activity when it is not the task root, and hides the button otherwise.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;

/**
 * Fragment of the bag menu item.
 */
public class BagMenuFragment extends MenuFragment {
    public static final String TYPE = "bag";

    private BagView bagView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        bagView = new BagView(getActivity());
        return bagView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void refresh() {
        // mTour and mStop come from MenuFragment; bagView exists only after onCreateView, so
        // refresh must not run before it.
        bagView.setStop(mTour, mStop);
    }

    @Override
    public void clear() {

    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();

        // Set the back button if not on the root task.
        // NB. If not done, override the previous fragment button.
        if(brateriaActivityCallback != null && brateriaActivityCallback.isCurrentFragment(this)){
            IBrateriaActionBar actionBar = brateriaActivityCallback.getBrateriaActionBar();
            if(!getActivity().isTaskRoot()){
                actionBar.displayBack(true);
                // When this activity is not the root of its task, finishing it returns to the
                // screen that launched it.
                actionBar.setOnClickBackListener( view -> getActivity().finish());
            }
            else{
                actionBar.displayBack(false);
            }
        }
    }
}
