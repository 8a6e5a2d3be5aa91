package com.aldenor.orpheodroidui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Counts the started activities of the app to tell whether the app is in the foreground.
 * Subclasses may override any callback to follow the activities.
 */
public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {

    /**
     * Lifecycle callbacks arrive on the main thread, so a plain int is enough.
     */
    private int startedActivities = 0;

    /**
     * @return true while at least one activity of the app is started (visible)
     */
    public boolean isApplicationVisible() {
        return startedActivities > 0;
    }

    /**
     * Empty overrides let subclasses implement only the callbacks they need.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counting started and stopped rather than resumed and paused keeps the count above 0
        // while switching screens. The next activity starts before the previous one stops.
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Each stop matches an earlier start, so the count never drops below 0.
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
