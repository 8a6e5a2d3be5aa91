/*
 * Reacts to a trigger in two steps: it broadcasts a stop action with the pause extra set, then
 * opens a popup activity for the triggered stop of the current tour. The activity is started as a
 * new task because the held context is the application context. That context is kept weakly, and
 * if it has been collected nothing is done.
 */
package com.aldenor.orpheodroidui.triggering.observers;

import android.content.Context;
import android.content.Intent;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.triggering.TriggerPopupActivity;

import java.lang.ref.WeakReference;

public class PopupTriggeringObserver implements ITriggeringServiceObserver {

    private WeakReference<Context> contextWeakReference;


    public PopupTriggeringObserver(Context context) {
        contextWeakReference = new WeakReference<Context>(context.getApplicationContext());
    }


    @Override
    public boolean triggerStop(Trigger trigger) {
        Context context = contextWeakReference.get();

        if(context == null){
            return false;
        }

        Intent stopIntent = new Intent("BROADCAST_ACTION_STOP");
        stopIntent.putExtra("BROADCAST_ACTION_STOP_PAUSE", true);
        context.sendBroadcast(stopIntent);

        Intent intent = TriggerPopupActivity.newInstance(context, TourMLManager.getInstance().getCurrentTour(), trigger.stop);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // Returning false lets the service keep calling the observers added before this one.
        return false;
    }

    @Override
    public void exitTrigger(Trigger trigger) {
        //do nothing
    }
}
