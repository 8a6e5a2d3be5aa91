package com.aldenor.orpheodroidui;

import android.app.Activity;
import android.content.Intent;

/**
 * Helpers for starting activities.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Starts the intent as the only activity of a fresh task and finishes the calling activity, so
     * a screen that redirects from onCreate goes no further in its lifecycle.
     */
    public static void startActivityClearTask(Activity activity, Intent intent) {
        // CLEAR_TASK removes every activity of the task, so Back cannot return to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Finishing stops the caller's lifecycle from going on after the redirect.
        activity.finish();
    }
}
