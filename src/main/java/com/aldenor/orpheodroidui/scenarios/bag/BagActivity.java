/*
 * Shows the bag screen for one stop. The stop id travels in the launching intent. initActivity
 * builds the BagView once, and each resume logs the screen to analytics and then calls refresh.
 * refresh reads the current tour from TourMLManager, looks up the stop by that id, sets the action
 * bar title and fills the view. Because refresh uses bagView, it depends on initActivity having
 * run first.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

public class BagActivity extends NavigationViewActivity {
    private static final String EXTRA_STOP_ID = "STOP_ID";

    private BagView bagView;

    public static void startActivity(Context context, final String stopId){
        Intent intent = new Intent(context,BagActivity.class);
        intent.putExtra(EXTRA_STOP_ID, stopId);
        context.startActivity(intent);
    }

    @Override
    protected void initActivity(Application app, Bundle savedInstanceState){
        bagView = new BagView(this);
        setContentView(bagView);

        actionBar.displayBack(true);
        setupScoreAction();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Analytics
        FirebaseAnalytics.getInstance(this)
                .setCurrentScreen(this, this.getResources().getString(R.string.analytics_screen_bag),
                this.getResources().getString(R.string.analytics_screen_bag));
        // Refreshing on every resume rather than only at creation re-reads the current tour, so
        // the bag reflects changes made while this screen was in the background.
        refresh();
    }

    private void refresh() {
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        Stop stop =  TourMLManager.getInstance().getStopById(tour, getIntent().getStringExtra(EXTRA_STOP_ID));
        getBrateriaActionBar().setTitle(stop.getTitle());
        bagView.setStop(tour, stop);
    }
}
