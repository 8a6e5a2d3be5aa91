package com.aldenor.orpheodroidui.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.navigation.IBrateriaActivity;

/**
 * Base of the fragments shown in the menu tabs: the current tour and the stop named by the
 * "STOP_ID" argument, loaded when the view is created.
 */
public abstract class MenuFragment extends Fragment {

    public static final String ARG_STOP_ID = "STOP_ID";

    protected Tour mTour;
    protected Stop mStop;
    protected IDataPersistence dataPersistence;

    /**
     * The host activity, when it has an action bar to share; null otherwise.
     */
    protected IBrateriaActivity brateriaActivityCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts without an action bar leave it null, so every use checks it first.
        if (context instanceof IBrateriaActivity) {
            brateriaActivityCallback = (IBrateriaActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so a detached fragment no longer holds its activity.
        brateriaActivityCallback = null;
    }

    /**
     * Loads mTour, mStop and dataPersistence; subclasses call it first and build their own view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTour = TourMLManager.getInstance().getCurrentTour();
        // Without arguments the stop id is null, and mStop may then be null; updateActionBar
        // checks for it.
        String stopId = getArguments() != null ? getArguments().getString(ARG_STOP_ID) : null;
        mStop = TourMLManager.getInstance().getStopById(mTour, stopId);
        dataPersistence = new DataFilesPersistence(inflater.getContext());
        // Null here: subclasses inflate and return their own view.
        return null;
    }

    /**
     * Called when the fragment's tab is shown.
     */
    public abstract void refresh();

    /**
     * Called when the fragment's tab is hidden.
     */
    public abstract void clear();

    /**
     * The fragment on display shows its stop's title.
     */
    protected void updateActionBar() {
        // Hidden tab fragments stay alive, so only the one on display may set the title.
        if (brateriaActivityCallback != null && brateriaActivityCallback.isCurrentFragment(this) && mStop != null) {
            brateriaActivityCallback.getBrateriaActionBar().setTitle(mStop.getTitle());
        }
    }

    /**
     * Keeps mStop, once changed, as the fragment's stop (also when its view is built again).
     */
    protected void updateDataMenuFragment() {
        if (getArguments() != null && mStop != null) {
            // The arguments bundle is saved with the fragment, so onCreateView reloads the changed
            // stop; without arguments nothing is kept.
            getArguments().putString(ARG_STOP_ID, mStop.getId());
        }
    }
}
