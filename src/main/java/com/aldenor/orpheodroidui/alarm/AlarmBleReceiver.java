package com.aldenor.orpheodroidui.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the anti-theft alarm that the BLE gate detection broadcasts ("orpheodroid.ALARM") and
 * opens the alarm screen once; resetTrigger re-arms it after the alarm has been stopped.
 */
public class AlarmBleReceiver extends BroadcastReceiver {

    public static final String ACTION_ALARM = "orpheodroid.ALARM";

    private static final Logger LOG = LoggerFactory.getLogger(AlarmBleReceiver.class);

    /**
     * One shared receiver, so register, onReceive and resetTrigger all act on the same triggered
     * flag.
     */
    private static AlarmBleReceiver instance;

    private boolean triggered = false;

    /**
     * Synchronized so that two threads asking at once still get a single instance.
     */
    public static synchronized AlarmBleReceiver getInstance() {
        if (instance == null) {
            instance = new AlarmBleReceiver();
        }
        return instance;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_ALARM);
        // The detection runs outside the app, so the receiver must take broadcasts of other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.debug("onReceive: triggered={}", triggered);
        // Repeated alarm broadcasts are ignored until resetTrigger, so the alarm screen opens once
        // per alarm.
        if (triggered) {
            return;
        }
        triggered = true;

        Intent alarmIntent = new Intent(context, AlarmActivity.class);
        // NEW_TASK lets a receiver context start an activity; CLEAR_TOP with SINGLE_TOP bring back
        // an alarm screen already in the task instead of stacking a second one.
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(alarmIntent);
    }

    public void resetTrigger() {
        LOG.debug("resetTrigger");
        triggered = false;
    }
}
