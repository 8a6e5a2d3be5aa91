/*
 * Turns UART routing commands into a language and tour switch by restarting the app's screen flow.
 * start() loads UartConfig, starts a CommandReceiver with this object as callback, and tracks each
 * started activity through lifecycle callbacks. onForceRoute maps the received value to a locale
 * and an optional tour ref id, stores them as pending, and clears the task back to BootActivity.
 * When LanguagesActivity later starts, the pending locale launches UartLanguageSwitchActivity, and
 * that screen's start clears the pending locale.
 */
package com.aldenor.orpheodroidui.languages.uart;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.AppLifecycleHandler;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;

import fr.brateria.uartreceiver.CommandReceiver;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class UartLanguageSwitchManager extends CommandReceiver.DefaultCommandCallback {

    private static final String LOG_TAG = UartLanguageSwitchManager.class.getSimpleName();

    private final BrateriaApplication application;

    private CommandReceiver commandReceiver;
    private UartConfig config;
    /**
     * Locale of the last accepted command. It is cleared once the switch screen starts, so it only
     * blocks repeats while the restart is in progress.
     */
    private String pendingLocale;
    /**
     * Never cleared, so it still identifies the last applied tour for the duplicate checks in
     * onForceRoute.
     */
    private String pendingTourRefId;
    /**
     * The last activity to reach onStart, used as the context for clearing the task. It is null
     * until an activity has started.
     */
    private Activity currentActivity;

    public UartLanguageSwitchManager(final BrateriaApplication application) {
        this.application = application;
    }

    public void start() {
        try {
            // A failed read leaves config null; routing commands are then ignored.
            config = UartConfig.load(application);
        } catch (final IOException e) {
            Log.w(LOG_TAG, "Failed to read config", e);
        }
        commandReceiver = new CommandReceiver(this, application.getResources().getBoolean(R.bool.uart_bind_service));
        commandReceiver.start(application);

        application.registerActivityLifecycleCallbacks(new AppLifecycleHandler() {
            @Override
            public void onActivityStarted(final Activity activity) {
                currentActivity = activity;

                if (activity instanceof LanguagesActivity) {
                    onLanguageScreen();

                } else if (activity instanceof UartLanguageSwitchActivity) {
                    onSwitchScreen();
                }
            }
        });
    }

    /**
     * Only UARTValue is used. A command is dropped when the tour data is not loaded, when it
     * matches the current language and last tour, or when it repeats the still-pending request.
     */
    @Override
    public void onForceRoute(final int GPIOValue, final int UARTValue) {
        if (config == null) {
            Log.w(LOG_TAG, "onForceRoute(" + UARTValue + ") => no config, ignored");
            return;
        }
        final String locale = getLocale(UARTValue);
        final String tourRefId = getTourRefId(UARTValue);

        if (TourMLManager.getInstance().getCurrentApplication() == null) {
            Log.i(LOG_TAG, "onForceRoute(" + locale + ") => application not loaded yet");

        } else if (Objects.equals(application.getLanguage().getLang(), locale) && Objects.equals(tourRefId, pendingTourRefId)) {
            Log.i(LOG_TAG, "onForceRoute(" + locale + ") => current language ignored");

        } else if (Objects.equals(pendingLocale, locale) && Objects.equals(tourRefId, pendingTourRefId)) {
            Log.i(LOG_TAG, "onForceRoute(" + locale + ") => pending language ignored");

        } else {
            Log.i(LOG_TAG, "onForceRoute(" + locale + ") => set new locale and restart app");
            playBeep();

            pendingLocale = locale;
            pendingTourRefId = tourRefId;

            final Intent bootIntent = new Intent(application, BootActivity.class);
            // Restarting from BootActivity leads back to LanguagesActivity, where onLanguageScreen
            // picks up the pending values.
            ActivityUtils.startActivityClearTask(currentActivity, bootIntent);
        }
    }

    private void onLanguageScreen() {
        if (pendingLocale != null) {
            Log.i(LOG_TAG, "onLanguageScreen: pending locale => start switch screen");
            UartLanguageSwitchActivity.startActivity(application, pendingLocale, pendingTourRefId);
        }
    }

    private void onSwitchScreen() {
        Log.d(LOG_TAG, "onSwitchScreen()");
        pendingLocale = null;
    }

    /**
     * Returns the outer key of the first inner entry whose value equals the UART value. Example:
     * languages {"fr": {"default": 3, "museum": 4}}: value 4 gives locale "fr" and tour
     * "museum-fr", value 3 gives "fr" and no tour, and an unmapped value gives null for both.
     */
    private String getLocale(final int uartValue) {
        for (final Map.Entry<String, Map<String, Integer>> entry : config.languages.entrySet()) {
            for (final Map.Entry<String, Integer> entry2 : entry.getValue().entrySet()) {
                if (entry2.getValue() == uartValue) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    // Tour ref id is "<key>-<locale>"; the "default" key selects no specific tour.
    private String getTourRefId(final int uartValue) {
        for (final Map.Entry<String, Map<String, Integer>> entry : config.languages.entrySet()) {
            for (final Map.Entry<String, Integer> entry2 : entry.getValue().entrySet()) {
                if (entry2.getValue() == uartValue) {
                    return "default".equals(entry2.getKey()) ? null : entry2.getKey() + "-" + entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Plays the raw beep once on the notification stream. prepare() is synchronous, and the player
     * releases itself when playback completes.
     */
    private void playBeep() {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

        try {
            final AssetFileDescriptor afd = application.getResources().openRawResourceFd(R.raw.beep);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        } catch (final IOException e) {
            Log.w(LOG_TAG, "Failed to play beep", e);
        }
    }

}
