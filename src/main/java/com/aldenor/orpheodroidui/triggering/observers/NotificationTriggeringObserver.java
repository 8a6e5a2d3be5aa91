/*
 * Posts a fixed-ID notification for a triggered stop while the app is not visible, and cancels it
 * when that same stop's trigger is left. The id of the stop it showed is remembered between the
 * two calls. triggerStop always returns false, so the other observers still run.
 */
package com.aldenor.orpheodroidui.triggering.observers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.triggering.TriggerPopupActivity;

import java.lang.ref.WeakReference;

/**
 * While the app is in the background, tells of a triggered stop by a notification (on the
 * service's channel) whose tap shows the trigger popup. Removed when the stop's trigger is left.
 */
public class NotificationTriggeringObserver implements ITriggeringServiceObserver {

    /**
     * One ID for every stop, so a newer notification replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 667;

    private WeakReference<Context> contextWeakReference;
    /**
     * Id of the stop last posted; exitTrigger cancels only for this id, then clears it.
     */
    private String notifiedStopId;

    public NotificationTriggeringObserver(Context context) {
        contextWeakReference = new WeakReference<Context>(context.getApplicationContext());
    }

    @Override
    public boolean triggerStop(Trigger trigger) {
        Context context = contextWeakReference.get();
        // The application context must be a BrateriaApplication for this cast; while the app is
        // visible nothing is posted.
        if (context == null || trigger.stop == null || ((BrateriaApplication) context).isApplicationVisible())
            return false;

        Intent intent = TriggerPopupActivity.newInstance(context, TourMLManager.getInstance().getCurrentTour(), trigger.stop);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent whose extras are
        // replaced by the newest stop; FLAG_IMMUTABLE is required on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The app-name string is used as the notification channel id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name_title_bar))
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "triggering_popup_title"))
                .setContentText(trigger.stop.getTitle())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
            // Recorded only once the notification was actually posted.
            notifiedStopId = trigger.stop.getId();
        }
        return false;
    }

    @Override
    public void exitTrigger(Trigger trigger) {
        Context context = contextWeakReference.get();
        if (context == null || trigger.stop == null || !trigger.stop.getId().equals(notifiedStopId))
            return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(NOTIFICATION_ID);
        // Cleared so a later exit for the same stop does nothing.
        notifiedStopId = null;
    }
}
