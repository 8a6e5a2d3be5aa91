/*
 * Vibrates for half a second on every triggered stop and ignores exits; returning false lets the
 * other observers still run.
 */
package com.aldenor.orpheodroidui.triggering.observers;

import android.content.Context;
import android.os.Vibrator;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

import java.lang.ref.WeakReference;

/**
 * Vibrates when a stop is triggered.
 */
public class VibrateTriggeringObserver implements ITriggeringServiceObserver {

    private static final long VIBRATION_MS = 500;

    /**
     * Holds the application context weakly; once it is gone the trigger is skipped without
     * vibrating.
     */
    private WeakReference<Context> contextWeakReference;

    public VibrateTriggeringObserver(Context context) {
        contextWeakReference = new WeakReference<Context>(context.getApplicationContext());
    }

    @Override
    public boolean triggerStop(Trigger trigger) {
        Context context = contextWeakReference.get();
        if (context == null)
            return false;

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(VIBRATION_MS);
        return false;
    }

    @Override
    public void exitTrigger(Trigger trigger) {
        //do nothing
    }
}
