/*
 * Shows the score as a menu entry. onCreateView builds a ScoreView for the fragment's tour and
 * stop. Each resume reports the screen to analytics and then calls refresh, which updates the
 * action bar before re-rendering the view. updateActionBar shows a back button that finishes the
 * activity when it is not the task root, and hides the button otherwise.
 */
package com.aldenor.orpheodroidui.scenarios.score;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;

/**
 * Fragment of the score menu item.
 */
public class ScoreMenuFragment extends MenuFragment {
    public static final String TYPE = "score";

    private ScoreView scoreView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // mTour and mStop are captured here once; ScoreView keeps them final, so a different tour
        // or stop needs a new view.
        scoreView = new ScoreView(getContext(), mTour, mStop);
        return scoreView;
    }

    @Override
    public void onResume(){
        super.onResume();

        FirebaseAnalytics.getInstance(getActivity())
                .setCurrentScreen(getActivity(), this.getResources().getString(R.string.analytics_screen_score),
                this.getResources().getString(R.string.analytics_screen_score));
        refresh();
    }

    @Override
    public void refresh() {
        Log.d(getClass().getSimpleName(), "refresh()");

        // Update the ActionBar in order to display Fragment's title.
        updateActionBar();

        // scoreView is set only in onCreateView, so refresh depends on the view having been
        // created.
        scoreView.refresh();
    }

    @Override
    public void clear() {
        Log.d(getClass().getSimpleName(), "clear()");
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
                // Finishing returns to the activity below in the task, which exists because this
                // one is not the root.
                actionBar.setOnClickBackListener( view -> getActivity().finish());
            }
            else{
                actionBar.displayBack(false);
            }
        }
    }

}
