/*
 * Reports when the app as a whole moves between foreground and background by counting resumed
 * activities across all of them. Each resume raises the count and each pause lowers it. The
 * listener hears FOREGROUND when a resume arrives at a count of zero or less, and BACKGROUND when
 * a pause brings the count to zero or less.
 */
package com.elderex.indoorlocation.implementation.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class ForegroundBackgroundStateMonitor implements Application.ActivityLifecycleCallbacks {

    private int activeCount = 0;

    private EventListener listener;

    public ForegroundBackgroundStateMonitor(Context context, EventListener listener) {
        // Callbacks are registered only when an Application is passed; any other Context leaves
        // the monitor silent.
        if(context instanceof Application) ((Application)context).registerActivityLifecycleCallbacks(this);
        this.listener = listener;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(activeCount <= 0 && listener != null){
            listener.onStateChanged(STATE_FOREGROUND);
        }
        this.activeCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Android pauses the old activity before resuming the next, so switching activities
        // reports BACKGROUND then FOREGROUND.
        this.activeCount--;
        if(activeCount <= 0 && listener != null) {
            listener.onStateChanged(STATE_BACKGROUND);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // empty implementation
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // empty implementation
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // empty implementation
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // empty implementation
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // empty implementation
    }

    public interface EventListener {
        void onStateChanged(int appState);
    }

    public static final int STATE_FOREGROUND = 0;
    public static final int STATE_BACKGROUND = 1;
}
