/*
 * Full-screen score page for one stop. createIntent packs the stop id and a "stack" flag into the
 * intent. initActivity resolves the current tour and that stop, builds a ScoreView with them, and
 * sets the title and back button. Every resume logs the screen to analytics and re-renders the
 * view. Tour and stop are fixed when the view is built, so a refresh only re-reads the score,
 * texts and buttons for that same pair.
 */
package com.aldenor.orpheodroidui.scenarios.score;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

public class ScoreActivity extends NavigationViewActivity {
    private static final String EXTRA_STOP_ID = "STOP_ID";

    private ScoreView scoreView;

    public static Intent createIntent(Context context, String stopId) {
        Intent intent = new Intent(context, ScoreActivity.class);
        intent.putExtra(EXTRA_STOP_ID, stopId);
        intent.putExtra("stack", true);
        return intent;
    }

    public static void startActivity(Context context, String stopId) {
        context.startActivity(createIntent(context, stopId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Override makes the keyword public.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initActivity(Application app, Bundle savedInstanceState) {
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        // The stop is looked up once here and kept by the view, so a later change of current tour
        // does not reach this screen until it is recreated.
        Stop stop = TourMLManager.getInstance().getStopById(tour, getIntent().getStringExtra(EXTRA_STOP_ID));

        scoreView = new ScoreView(this, tour, stop);
        setContentView(scoreView);

        getBrateriaActionBar().setTitle(stop.getTitle());
        getBrateriaActionBar().displayBack(true);

        // Phones are locked to portrait (upright or upside down, as the user allows); tablets keep
        // any orientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics
        FirebaseAnalytics.getInstance(this)
                .setCurrentScreen(this, this.getResources().getString(R.string.analytics_screen_score),
                this.getResources().getString(R.string.analytics_screen_score));
        // The stored score is re-read on each return to the screen, so progress made on other
        // screens shows up.
        refresh();
    }

    private void refresh() {
        scoreView.refresh();
    }
}
