/*
 * Sets up process-wide state when the app starts and keeps it for activities to use. onCreate
 * stores the application ID and server URIs and applies the visioguide device settings: status
 * bar, audio output and screen timeout. It then starts the UART listeners, rebuilds the Logback
 * setup, can pin a fixed location, registers the BLE alarm receiver, starts the triggering service
 * and installs a lifecycle handler and a kill receiver. Afterwards, activities read and change the
 * chosen Language, Locale, location and speaker routing through the instance methods, and static
 * helpers show dialogs and a single shared toast. The Locale chosen by updateLocaleLanguage is
 * applied again on every configuration change, so system changes do not replace it.
 */
package com.aldenor.orpheodroidui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidui.alarm.AlarmBleReceiver;
import com.aldenor.orpheodroidui.languages.uart.UartLanguageSwitchManager;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.AudioOutputUtils;
import com.aldenor.orpheodroidutils.Connection;

import fr.brateria.uartreceiver.CommandReceiver;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Application of the generic app.
 */

public class BrateriaApplication extends MultiDexApplication {

    private final static Logger LOG = LoggerFactory.getLogger(BrateriaApplication.class);

    public static String SHARED_PREF_FILE = "sharedPref.db";
    public static boolean isDebugModeEnabled = false;
    /**
     * Both sets are created once in the static block below and shared by all callers in the
     * process; HashSet is not synchronized, so use from several threads needs outside locking.
     */
    public static Set<String> alreadyPlayedIntroStopIds;
    public static Set<String> alreadyPlayedStopIds;

    /**
     * Current speaker routing state. toggleForceSpeaker flips it and forceSpeaker applies it.
     */
    private boolean forceSpeakerEnabled = false;
    private boolean isPluggedToPower;

    // User current location.
    private Location userLocation = null;
    /**
     * Assigned in onCreate. isApplicationVisible dereferences it, so it must not be called before
     * onCreate has run.
     */
    private AppLifecycleHandler appLifecycleHandler;
    /**
     * Null until setLanguage is called; getLanguage then builds one lazily from the default
     * locale.
     */
    private Language language;
    /**
     * Stays null until updateLocaleLanguage picks a language. While it is null,
     * onConfigurationChanged leaves the system locale as it is.
     */
    private Locale locale = null;

    // Toasts
    private static Toast toast;

    static {
        alreadyPlayedIntroStopIds = new HashSet<String>();
        alreadyPlayedStopIds = new HashSet<String>();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // No language has been chosen yet, so the incoming configuration stands unchanged.
        if (locale == null) {
            return;
        }

        // Works on a copy so the platform's newConfig object is left untouched. The chosen locale
        // is forced back in, together with the JVM default, because a system configuration change
        // would otherwise reset resources to the device locale.
        Configuration config = new Configuration(newConfig);
        config.locale = locale;
        Locale.setDefault(locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notify that the external storage is mounted
        try {
            // Newer platforms can refuse this system broadcast. Any exception is swallowed so that
            // the rest of startup still runs.
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://"
                            + Environment.getExternalStorageDirectory())));
        } catch (Exception e) {
            // Ignored
        }

        // Disable System Bar for Tablet !
        if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_status_bar)) {
            LOG.debug("Disable Status Bar by reflection");
            try {
                // StatusBarManager is not in the public SDK, so it is reached by reflection. Any
                // failure is only printed and startup goes on.
                Object statusBarService = getSystemService("statusbar");
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

                Method method = statusbarManager.getMethod("disable", int.class);
                method.setAccessible(true);

                // StatusBarManager disable flags
                int value = 0x00010000 | 0x00200000 | 0x00400000 | 0x00800000 | 0x01000000;

                method.invoke(statusBarService, value);

                LOG.debug("Status Bar Disabled");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Save application ID
        String applicationId = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "application_id");
        // Only a non-empty ID is stored. HomeActivity shows its scan action when this same value
        // is empty.
        if (applicationId != null && applicationId.length() > 0) {
            new DataFilesPersistence(this).saveApplicationID(applicationId);
        }

        // Save Server URIs
        String[] serverURIs = getResources().getStringArray(R.array.default_server_uris);
        // The URIs are saved only when the resource array has entries. An empty array is the other
        // case that makes HomeActivity show its scan action.
        if (serverURIs.length > 0) {
            new DataFilesPersistence(this).saveServerURIs(serverURIs);
        }

        // Initial power state, read once here; setPluggedPower replaces it later.
        isPluggedToPower = Connection.isPluggedPower(this);

        // Apply the audio output configured for visioguides
        if (VisioguideManager.isVisioguide(this)) {
            // The flags are checked in order and only the first true one applies: speaker, then
            // earpiece, then headset. The speaker case goes through forceSpeaker, so
            // forceSpeakerEnabled starts out true and a later toggle routes audio to the headset.
            if (getResources().getBoolean(R.bool.visio_force_use_speaker_at_start)) {
                forceSpeaker(true);
            } else if (getResources().getBoolean(R.bool.visio_force_use_earpiece_at_start)) {
                AudioOutputUtils.forceUseEarpiece(this);
            } else if (getResources().getBoolean(R.bool.visio_force_use_headset)) {
                AudioOutputUtils.forceUseHeadset(this);
            }
        }

        // Setting for the lock screen delays (only for those defined: 15, 30, 60, 120,300 - 600 - 1800 seconds, or forever.)
        if (VisioguideManager.isVisioguide(this)) {
            // The value is compared in milliseconds. Only the listed values or -1 are written, so
            // a configured 45000, for example, matches none and the system timeout stays as it
            // was.
            int mScreenLockDelay = getResources().getInteger(R.integer.visio_screen_lock_timeout);
            if (mScreenLockDelay == 15000 || mScreenLockDelay == 30000 || mScreenLockDelay == 60000 || mScreenLockDelay == 120000 || mScreenLockDelay == 300000 || mScreenLockDelay == 600000 || mScreenLockDelay == 1800000 || mScreenLockDelay == -1) {
                try {
                    // Writing system settings needs WRITE_SETTINGS access. Without it this call
                    // throws, and a toast is the only warning.
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, mScreenLockDelay);
                } catch (Exception e) {
                    Toast.makeText(this, "Warning: You should allows app to WRITE_SETTINGS", Toast.LENGTH_LONG).show();
                }
            }
        }

        // ----- Init UART receiver library ---------------------------------
        if (getResources().getBoolean(R.bool.uart) || getResources().getBoolean(R.bool.uart_languages)) {
            // The shared uart flag turns on both this manager and the jack/alarm receiver below;
            // uart_languages alone turns on only this one.
            LOG.info("Initializing UART language switching");
            new UartLanguageSwitchManager(this).start();
        }

        if (getResources().getBoolean(R.bool.uart) || getResources().getBoolean(R.bool.uart_jack_detect)) {
            LOG.info("Initializing UART jack detect & alarm");
            // Reacts to UART commands. An alarm opens AlarmActivity, plugging in the jack forces
            // the headset, and unplugging it falls back to the speaker or the earpiece, using the
            // same visio_force_use_speaker_at_start flag as startup.
            new CommandReceiver(new CommandReceiver.DefaultCommandCallback() {
                @Override
                public void onAlarmStart(int index) {
                    // touchemm builds ignore every alarm, and the alarm index is not used in any
                    // case.
                    if (getResources().getBoolean(R.bool.touchemm))
                        return;
                    Intent intent = new Intent(BrateriaApplication.this, AlarmActivity.class);
                    // NEW_TASK is required to start an activity from the application context.
                    // CLEAR_TOP with SINGLE_TOP brings an existing AlarmActivity forward instead
                    // of stacking another one on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

                @Override
                public void onJackConnected() {
                    AudioOutputUtils.forceUseHeadset(BrateriaApplication.this);
                }

                @Override
                public void onJackDisconnected() {
                    if (getResources().getBoolean(R.bool.visio_force_use_speaker_at_start))
                        AudioOutputUtils.forceUseSpeaker(BrateriaApplication.this);
                    else
                        AudioOutputUtils.forceUseEarpiece(BrateriaApplication.this);
                }
            },
                    getResources().getBoolean(R.bool.uart_bind_service)).start(this);
        }

        // This resets Logback, so messages logged above this line went through the earlier
        // configuration.
        configureLogback();

        // Force a fixed location if configured
        if (getResources().getBoolean(R.bool.gps_force_location)) {
            Location forcedLoc = new Location("gps_force_location");

            // Each resource string must parse as a decimal number, for example "45.5"; otherwise
            // parseDouble throws and onCreate stops here.
            double forcedLatitude = Double.parseDouble(getResources()
                    .getString(R.string.gps_force_latitude));
            double forcedLongitude = Double.parseDouble(getResources()
                    .getString(R.string.gps_force_longitude));
            double forcedAltitude = Double.parseDouble(getResources()
                    .getString(R.string.gps_force_altitude));

            forcedLoc.setLatitude(forcedLatitude);
            forcedLoc.setLongitude(forcedLongitude);
            forcedLoc.setAltitude(forcedAltitude);

            // getLocation skips the LocationManager while gps_force_location is on, so this forced
            // value is what it returns from now on.
            setLocation(forcedLoc);
        }

        // Register for Bluetooth Low Energy alarm detections
        AlarmBleReceiver.getInstance().register(this);

        // Start Triggering Service
        if (TriggeringService.canStartInForeground(this)) ContextCompat.startForegroundService(this, new Intent(this, TriggeringService.class));

        // One handler serves both the activity lifecycle and the component callbacks, and
        // isApplicationVisible reads its state.
        appLifecycleHandler = new AppLifecycleHandler();
        registerActivityLifecycleCallbacks(appLifecycleHandler);
        registerComponentCallbacks(appLifecycleHandler);

        BroadcastReceiver killReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The foreground service is stopped first, then System.exit ends the whole
                // process.
                stopService(new Intent(BrateriaApplication.this, TriggeringService.class));

                System.exit(0);
            }
        };
        // From Android 13 a dynamic receiver must say whether it is exported; the kill request
        // only comes from this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(killReceiver, new IntentFilter("orpheodroid.KILL"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(killReceiver, new IntentFilter("orpheodroid.KILL"));

        if (VisioguideManager.isVisioguide(this)) {
            // On visioguides, analytics data is cleared at every start, so each launch of the
            // shared device begins with a fresh app instance ID.
            FirebaseAnalytics.getInstance(this).resetAnalyticsData();
        }
    }

    public void setPluggedPower(boolean pluggedPower) {
        isPluggedToPower = pluggedPower;
    }

    /**
     * Switches the app's resources to the given language code. An empty code, or one that
     * resources already use (for example "fr" while showing French), returns with no change.
     * Otherwise the new Locale is stored, becomes the JVM default that getLanguage's fallback
     * reads, and is pushed into resources; onConfigurationChanged keeps it in place afterwards.
     */
    public void updateLocaleLanguage(String lang) {
        LOG.debug("updateLocaleLanguage {}", lang);
        Configuration config = getBaseContext().getResources().getConfiguration();

        if (lang.isEmpty() || config.locale.getLanguage().equals(lang)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Locale.Builder validates the code and throws IllformedLocaleException for a
            // malformed one, while the older constructor accepts any string.
            locale = new Locale.Builder().setLanguage(lang).build();
        } else {
            locale = new Locale(lang);
        }

        Locale.setDefault(locale);
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Shows an alert with a single button that does nothing when pressed. Any exception from
     * building or showing it is printed and not rethrown, so callers are never interrupted.
     */
    public static void displayMessage(Context context, String title, String message) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called from any thread because the work is posted to the context's main looper.
     * There, the previous toast is cancelled first, so only the newest one is visible.
     */
    public static void showToast(final Context context, final String toastText) {
        new Handler(context.getMainLooper()).post(() -> {
            if (toast != null) {
                // Close previous if needed
                toast.cancel();
            }

            // Display Toast
            toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
            toast.show();
        });
    }

    /**
     * Replaces the Logback setup with two appenders on the root logger: a rolling file that keeps
     * DEBUG and above, and logcat with a shorter pattern.
     */
    private void configureLogback() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Drops the existing appenders and settings before the new ones are attached.
        context.reset();

        PatternLayoutEncoder encoder1 = new PatternLayoutEncoder();
        encoder1.setContext(context);
        encoder1.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder1.start();

        ThresholdFilter filter = new ThresholdFilter();
        // The filter passes events at DEBUG or higher and drops TRACE.
        filter.setLevel(Level.DEBUG.levelStr);
        filter.start();

        RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<>();
        rfAppender.addFilter(filter);
        rfAppender.setAppend(true);
        rfAppender.setContext(context);

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();

        // log_destination picks the folder: ROOT uses the external storage root, APP the app's
        // external files directory, and NONE an empty prefix.
        String logDestination = getResources().getString(R.string.log_destination);

        String filePath = null;
        if (logDestination.equalsIgnoreCase("ROOT")) {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else if (logDestination.equalsIgnoreCase("APP")) {
            filePath = getExternalFilesDir(null).getAbsolutePath();
        } else if (logDestination.equalsIgnoreCase("NONE")) {
            filePath = "";
        }

        // No explicit file name is set, so the active file name comes from this pattern. %d uses
        // its default day format, so a new file starts each day.
        rollingPolicy.setFileNamePattern(filePath + "/log.%d.txt");

        // Keeps up to seven rolled periods, which here means seven days; older files are deleted.
        rollingPolicy.setMaxHistory(7);
        // The policy needs its parent appender and context before it starts, and the appender
        // needs the started policy and encoder before its own start. Logback does not start a
        // component whose parts are missing.
        rollingPolicy.setParent(rfAppender);
        rollingPolicy.setContext(context);
        rollingPolicy.start();

        rfAppender.setRollingPolicy(rollingPolicy);

        rfAppender.setEncoder(encoder1);
        rfAppender.start();

        // ---------------------------------------------------------------------------

        PatternLayoutEncoder encoder2 = new PatternLayoutEncoder();
        encoder2.setContext(context);
        encoder2.setPattern("[%thread] %msg%n");
        encoder2.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(encoder2);
        logcatAppender.start();

        // Attaching both appenders to the root logger makes every logger in the app inherit them.
        ch.qos.logback.classic.Logger rootlogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootlogger.addAppender(rfAppender);
        rootlogger.addAppender(logcatAppender);
    }

    /**
     * false routes audio to the headset, not to the earpiece.
     */
    private void forceSpeaker(boolean isForced) {
        forceSpeakerEnabled = isForced;

        if (forceSpeakerEnabled) {
            AudioOutputUtils.forceUseSpeaker(this);
        } else {
            AudioOutputUtils.forceUseHeadset(this);
        }
    }

    /**
     * Example: after a startup with visio_force_use_speaker_at_start, the flag is true, so one
     * call sets it to false and routes audio to the headset.
     */
    public void toggleForceSpeaker() {
        forceSpeakerEnabled = !forceSpeakerEnabled;
        forceSpeaker(forceSpeakerEnabled);
    }

    /**
     * Returns the cached location. When the cache is empty and no fixed location is configured, it
     * fills it from the last known fixes: GPS first, then the passive provider. A location, once
     * set, is not refreshed, while a null result lets the next call try again. Exceptions, such as
     * a SecurityException without location permission, are printed and the cached value is
     * returned.
     */
    public Location getLocation() {
        // Get the user current location.
        if (userLocation == null
                && !getApplicationContext().getResources().getBoolean(R.bool.gps_force_location)) {
            try {
                // Get the location manager
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null) {
                    Location location = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if (location != null) {
                        userLocation = location;
                    } else {
                        userLocation = locationManager
                                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return userLocation;
    }

    public void setLocation(Location loc) {
        this.userLocation = loc;
    }

    public boolean isApplicationVisible() {
        return appLifecycleHandler.isApplicationVisible();
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    /**
     * Never returns null. Without an earlier setLanguage it builds a Language from the current
     * default locale, which updateLocaleLanguage may have changed.
     */
    public Language getLanguage() {
        if (language == null) {
            language = new Language();
            language.setLang(Locale.getDefault().getLanguage());
        }

        return language;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LOG.debug("onLowMemory");
    }
}
