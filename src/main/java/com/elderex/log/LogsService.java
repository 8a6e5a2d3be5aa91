/*
 * Runs a started Android service that uploads stored log items at a fixed interval and also
 * accepts intents to store, post or stop. Each start command reloads the interval from shared
 * preferences and starts the posting loop if no handler exists. The loop posts postLogsRunnable on
 * a Handler, and the Postman listener either schedules the next pass after postIntervalMinutes or
 * stops the service once the vault reports no logs. shouldAutoRestartService decides whether
 * removing the app's task relaunches the service, both at once and through an alarm five seconds
 * later. Logs that fail to post are broadcast only to receivers in this app's package.
 */
package com.elderex.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/**
 * Class responsible for handling app logs processing and posting mechanism and persistence.
 */
public class LogsService extends Service {

    public static final String TAG = LogsService.class.getCanonicalName();

    /**
     * Each action string is matched in the onStartCommand switch against the intent action, so
     * senders must use these exact values.
     */
    public static final String ACTION_START_SERVICE = "com.elderex.log.LogsService.ACTION_START_SERVICE";
    public static final String ACTION_RESTART_SERVICE = "com.elderex.log.LogsService.ACTION_RESTART_SERVICE";
    public static final String ACTION_STOP_SERVICE = "com.elderex.log.LogsServiceACTION_STOP_SERVICE";
    public static final String ACTION_ADD_LOG = "com.elderex.log.LogsService.ACTION_ADD_LOG";
    public static final String ACTION_POST_LOG = "com.elderex.log.LogsService.ACTION_POST_LOG";
    public static final String ACTION_PROBLEMATIC_LOG = "com.elderex.log.LogsService.ACTION_PROBLEMATIC_LOG";
    public static final int DEFAULT_POST_INTERVAL_MINUTES = 30;
    /**
     * Interval in minutes; reloadConfig overwrites it from preferences on every start command, and
     * initServiceFromIntent may replace it and persist the new value.
     */
    private long postIntervalMinutes = DEFAULT_POST_INTERVAL_MINUTES;
    /**
     * A null handler means the loop is stopped; the listener checks for null so that a pass
     * finishing after stop() does not schedule another one.
     */
    private Handler postLogsHandler;
    /**
     * Cleared when the vault is found empty, so onTaskRemoved does not relaunch a service that has
     * nothing to post.
     */
    private boolean shouldAutoRestartService = true;
    public static final String PREF_FILE_NAME = "ELDEREX_LOGS_SERVICE_PREFS";
    public static final String PREF_INTERVAL_MINUTES = "interval_minutes";
    /**
     * Created lazily in reloadConfig or onTaskRemoved; the preference helpers assume it is already
     * set.
     */
    private SharedPreferences mSharedPref;

    /**
     * Receives the result of each Postman.postLogs pass and decides whether the loop continues.
     */
    private Postman.PostAllLogsEventListener postLogsResultListener = new Postman.PostAllLogsEventListener() {

        @Override
        public void success() {
            Log.i(TAG, "Processing of the log files finished. Next processing in: " + postIntervalMinutes + " min.");
            if (postLogsHandler != null) {
                // Converts minutes to milliseconds in long arithmetic, e.g. 30 * 60 * 1000 =
                // 1,800,000 ms before the next pass.
                postLogsHandler.postDelayed(postLogsRunnable, postIntervalMinutes * 60 * 1000);
            }
        }

        @Override
        public void onProblematicLog(LogItem log, Error error) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PROBLEMATIC_LOG);
            // Limits the broadcast to this app's package; receivers read the item and the error
            // texts from the named extras.
            intent.setPackage(getPackageName());
            intent.putExtra("log_item", log);
            intent.putExtra("error_message", error.getMessage());
            intent.putExtra("error_cause", error.getCause().getMessage());
            sendBroadcast(intent);
        }

        @Override
        public void error(Error error) {
            // Postman reports an empty vault only through this message text, so the comparison
            // must match Postman.ERROR_NO_LOGS exactly; stopSelf then leads to onDestroy, which
            // clears the handler.
            if(error.getMessage().equals(Postman.ERROR_NO_LOGS)){
                Log.i(TAG, error.getMessage());
                shouldAutoRestartService = false;
                stopSelf();
            } else {
                Log.e(TAG, error.getMessage());
                if (postLogsHandler != null) {
                    // Every other error, including a pass already running or no network, retries
                    // after a full interval.
                    postLogsHandler.postDelayed(postLogsRunnable, postIntervalMinutes * 60 * 1000);
                }
            }
        }
    };

    private Runnable postLogsRunnable = new Runnable() {
        public void run() {
            Postman.postLogs(getApplicationContext(), postLogsResultListener);
        }
    };

    @Override
    public void onDestroy() {
        // Removes pending passes so none runs after the service is destroyed.
        stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs before the action is handled, so any start command, even ACTION_ADD_LOG, starts an
        // immediate posting pass when the loop is not running.
        reloadConfig();

        if (intent != null) {
            String action = intent.getAction();
            Log.i(TAG, "LogsService received action: " + action);

            switch (action) {
                case ACTION_START_SERVICE:
                    initServiceFromIntent(intent);
                    break;
                case ACTION_RESTART_SERVICE:
                    Bundle bundleCheckStatus = new Bundle();
                    // The listener only rides inside a Bundle handed to LogsVault in this process,
                    // so its parcel methods write nothing.
                    bundleCheckStatus.putParcelable(LogsVault.ARGUMENT_LOGS_DELIVERER, new LogsVault.LogItemsListener() {
                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel parcel, int i) {

                        }

                        @Override
                        public void logItemsReceived(List<LogItem> logItemList) {
                            // With logs left, the loop restarts using the interval carried in the
                            // intent; with none, the service ends and will not relaunch itself.
                            if (logItemList != null && logItemList.size() > 0) {
                                shouldAutoRestartService = true;
                                initServiceFromIntent(intent);
                            } else {
                                Log.i(TAG, "No logs left in the vault. Service shutting down ");
                                shouldAutoRestartService = false;
                                stopSelf();
                            }
                        }
                    });
                    // The vault lists files on AsyncTask's serial executor and calls the listener
                    // back on the main thread.
                    LogsVault.performAction(getApplicationContext(), LogsVault.ACTION_GET_LOGS, bundleCheckStatus);
                    break;
                case ACTION_STOP_SERVICE:
                    stopSelf();
                    break;
                case ACTION_ADD_LOG:
                    LogItem logItem = intent.getParcelableExtra("logItem");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(LogsVault.ARGUMENT_NEW_LOG_ITEM, logItem);
                    // Stores the item from the "logItem" extra on disk; the running loop uploads
                    // it on a later pass.
                    LogsVault.performAction(getApplicationContext(), LogsVault.ACTION_ADD_LOG, bundle);
                    break;
                case ACTION_POST_LOG:
                    final LogItem logItemOne = intent.getParcelableExtra("logItem");
                    // One-off upload outside the periodic pass; only a failure matters, because
                    // the item is then saved to the vault so a later pass retries it.
                    Postman.postLog(getApplicationContext(), logItemOne, new Postman.PostLogResultListener() {
                        @Override
                        public void success(LogItem log) {
                            // Log post ok
                        }

                        @Override
                        public void error(LogItem log, Error error) {
                            // Log post fail
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(LogsVault.ARGUMENT_NEW_LOG_ITEM, logItemOne);
                            LogsVault.performAction(getApplicationContext(), LogsVault.ACTION_ADD_LOG, bundle);
                        }
                    });
                    break;

            }
        }
        // START_STICKY lets the system recreate the service after it is killed, passing a null
        // intent, which is why the intent is null-checked; reloadConfig still restarts the loop in
        // that case.
        return START_STICKY;
    }

    /**
     * Takes the interval extra, and only a positive value replaces the current one, e.g. 0 keeps
     * the value loaded from preferences while 10 sets and persists 10 minutes; start() then
     * restarts the loop with an immediate pass.
     */
    private void initServiceFromIntent(Intent intent) {
        long postIntervalFromIntent = intent.getLongExtra(PREF_INTERVAL_MINUTES, LogsService.DEFAULT_POST_INTERVAL_MINUTES);
        if (postIntervalFromIntent > 0) {
            postIntervalMinutes = postIntervalFromIntent;
        }
        setPreferenceLong(PREF_INTERVAL_MINUTES, postIntervalMinutes);
        start();
    }

    private void reloadConfig() {
        if (mSharedPref == null) {
            mSharedPref = getApplicationContext().getSharedPreferences(
                    PREF_FILE_NAME, Context.MODE_PRIVATE);
        }
        postIntervalMinutes = getPreferenceLong(PREF_INTERVAL_MINUTES, DEFAULT_POST_INTERVAL_MINUTES);

        // Starts only when the loop is stopped, so repeated start commands do not reset the wait
        // until the next pass.
        if (postLogsHandler == null) {
            start();
        }
    }

    private void setPreferenceString(String key, String value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private String getPreferenceString(String key, String defaultValue) {
        return mSharedPref.getString(key, defaultValue);
    }

    private void setPreferenceLong(String key, long value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong(key, value);
        // apply() writes in the background; the in-memory preferences show the value at once.
        editor.apply();
    }

    private long getPreferenceLong(String key, long defaultValue) {
        return mSharedPref.getLong(key, defaultValue);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if(shouldAutoRestartService) {
            /**
             * Survive even mighty Android closer
             */
            if (mSharedPref == null) {
                mSharedPref = getApplicationContext().getSharedPreferences(
                        PREF_FILE_NAME, Context.MODE_PRIVATE);
            }

            Log.i(TAG, "LogsVault is probably not empty. Restarting the service");
            Intent intent = new Intent(getApplicationContext(), LogsService.class);
            intent.setAction(LogsService.ACTION_RESTART_SERVICE);
            // Carries the persisted interval so the relaunched service keeps the same interval.
            intent.putExtra(PREF_INTERVAL_MINUTES, getPreferenceLong(PREF_INTERVAL_MINUTES, DEFAULT_POST_INTERVAL_MINUTES));
            intent.setPackage(getPackageName());
            // Tries to relaunch at once and arms a one-shot alarm that sends the same intent again
            // five seconds later on the elapsed-time clock.
            startService(intent);

            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            // ELAPSED_REALTIME does not wake the device, so the alarm may be delivered late while
            // the device sleeps.
            alarmService.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 5000,
                    pendingIntent);
        }
        super.onTaskRemoved(rootIntent);
    }

    private void start() {
        stop(); // stop before start

        if (postLogsHandler != null) {
            postLogsHandler.removeCallbacksAndMessages(null);
        }
        // The Handler binds to the looper of the calling thread, and post runs the first pass as
        // soon as that looper gets to it.
        postLogsHandler = new Handler();
        postLogsHandler.post(postLogsRunnable);
    }

    private void stop() {
        if (postLogsHandler != null) {
            postLogsHandler.removeCallbacksAndMessages(null);
        }
        // Dropping the reference is what the result listener checks before it reschedules.
        postLogsHandler = null;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Hands the running service instance to clients that bind within the same process.
     */
    public class LocalBinder extends Binder {
        public LogsService getService() {
            // Return this instance of LogsService so clients can call public methods
            return LogsService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
