/*
 * Base activity for a tour stop that plays audio or video, linking the MediaController UI to an
 * IMediaPlayerController backend. initStopActivity reads the controller display timeout, the
 * auto-resync flag and the sync offset, and registers a headset-plug receiver that pauses playback
 * and shows a popup on unplug. While started, the activity listens to SyncManager; the first
 * matching update seeks to the computed position and marks the player as synced, after which user
 * pause and seek are ignored and later updates only re-seek when drift is large enough. On
 * completion it opens a linked stop or may finish, then clears the synced state.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;
import com.aldenor.orpheodroidui.triggering.manager.SyncManager;
import com.aldenor.orpheodroidutils.Connection;

import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity display a video or an audio. This class manage common stuff between
 * the two.
 */
public class StopPlayerActivity extends StopActivity implements MediaController.MediaPlayerControl, IMediaPlayerController.OnCompletionListener, SyncManager.SyncListener {

    /**
     * Project-wide offset from the theme, used only when the stop itself defines no offset.
     */
    private static final String KEY_PROJECT_OFFSET = "visio_synchro_offset_ms";
    private static final String KEY_POI_OFFSET = "poi_synchro_offset_ms";

    /**
     * @see IMediaPlayerController
     * Playback management
     */
    protected IMediaPlayerController mediaPlayerController;

    /**
     * @see MediaController
     * Media controller interface
     */
    protected MediaController mediaController;

    /**
     * Log
     */
    protected Logger LOG = LoggerFactory.getLogger(StopPlayerActivity.class);

    /**
     * Description text
     */
    protected String mDescription = null;

    /**
     * Synchro
     */
    private boolean isSynced = false;
    /**
     * When false, only the first sync update is applied and later drift is never corrected.
     */
    private boolean autoResync;
    /**
     * Drift threshold in milliseconds, compared with the absolute difference between current and
     * target positions.
     */
    private static final int MIN_DIFF_FOR_RESYNC = 200;
    /**
     * Minimum milliseconds since the last applied sync before another re-seek is allowed, so
     * bursts of updates don't cause repeated seeks.
     */
    private static final int MIN_DELAY_BETWEEN_RESYNC = 500;
    /**
     * Wall-clock milliseconds of the last sync that actually seeked; unchanged when a sync is
     * skipped.
     */
    private long lastSyncTime;
    /**
     * Milliseconds added to every computed target position; it may be negative.
     */
    private int syncOffset;

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {

        // Theme time out
        Integer timeoutConfig = ThemeManager.getInstance().getProperty("theme_player_mediacontroller_display_time");
        // The timeout is static, so setting it here affects every MediaController; without a theme
        // value the existing default is kept.
        if (timeoutConfig != null) {
            MediaController.mediaControlTimeout = timeoutConfig;
        }

        autoResync = getResources().getBoolean(R.bool.player_auto_resync);
        syncOffset = computeSyncOffset();

        // Headphone hot plug
        registerReceiver(this.receiverHeadphone, new IntentFilter(
                Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Updates are only pushed while the activity is started; checkSync can pull the latest
        // stored value for a stop.
        SyncManager.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        SyncManager.getInstance().removeListener(this);
        super.onStop();
    }

    /**
     * Headphone management
     */
    private BroadcastReceiver receiverHeadphone = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null
                    && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra yields -1 and falls to the default branch.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0: {
                        LOG.debug("Headset is unplugged");

                        // Force to pause if headphone unplugged
                        if (mediaPlayerController != null
                                && mediaPlayerController.isPlaying()) {
                            // Goes through pause(), which does nothing while synced, so synced
                            // playback keeps running although the popup is still shown.
                            pause();
                            displayPopupNoHeadphone();
                        }
                        break;
                    }
                    case 1: {
                        LOG.debug("Headset is plugged");
                        // Hide popup if it is currently displayed
                        if (popupNoHeadphoneDetected != null) {
                            // The field keeps the dismissed dialog, so later plug events just
                            // dismiss it again.
                            popupNoHeadphoneDetected.dismiss();
                        }
                        break;
                    }
                    default: {
                        LOG.debug("I have no idea what the headset state is");
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister headphone hot plug management
        try {
            // Any exception, such as the receiver not being registered, is ignored so teardown
            // continues.
            unregisterReceiver(this.receiverHeadphone);
        } catch (Exception ex) {
        }
    }

    @Override
    public void pause() {
        // User pauses are ignored while synced so playback stays aligned with the sync source.
        if (mediaPlayerController != null && !isSynced) {
            mediaPlayerController.pause();
            if (mediaController != null) {
                mediaController.updateStates();
            }
        }
    }

    /**
     * Unlike start(), this resumes without the headphone check.
     */
    @Override
    public void resume() {
        if (mediaPlayerController != null) {
            mediaPlayerController.start();
            if (mediaController != null) {
                mediaController.show();
                mediaController.updateStates();
            }
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayerController == null) {
            return 0;
        }
        // The long position is narrowed to int milliseconds as MediaPlayerControl requires.
        return (int) mediaPlayerController.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        if (mediaPlayerController == null) {
            return 0;
        }
        return (int) mediaPlayerController.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayerController != null && mediaPlayerController.isPlaying();
    }

    @Override
    public void seekTo(int pos) {
        // A position of -1 is ignored, and so is any seek while synced.
        if (pos != -1) {
            if (!isSynced) {
                mediaPlayerController.seekTo(pos);
            }
        }
    }

    @Override
    public void start() {
        boolean isToEarPiece = this.getResources().getBoolean(
                R.bool.visio_force_use_earpiece_at_start);
        boolean isToSpeaker = this.getResources().getBoolean(
                R.bool.visio_force_use_speaker_at_start);
        // A forced earpiece or speaker output skips the headphone requirement.
        boolean forcedOutput = isToEarPiece || isToSpeaker;

        // Don't start the player until a headphone is connected
        if (ThemeManager.getInstance().isProperty(
                "theme_player_disable_if_no_headphone") && !forcedOutput) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Either a wired or a Bluetooth headset is enough to start.
            if (!audioManager.isWiredHeadsetOn() && !Connection.isBluetoothHeadsetConnected()) {
                displayPopupNoHeadphone();
            } else {
                if (mediaPlayerController != null) {
                    mediaPlayerController.start();
                }
            }
        } else {
            // For others case start player directly
            if (mediaPlayerController != null) {
                mediaPlayerController.start();
            }
        }
    }

    private void displayPopupNoHeadphone() {
        String info = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_please_connect_headphone");
        // Each call builds a new dialog and overwrites the field; a dialog already showing is not
        // dismissed here.
        popupNoHeadphoneDetected = new AlertDialog.Builder(this)
                .setMessage(info)
                .setPositiveButton(getString(R.string.ui_ok), null)
                .create();
        popupNoHeadphoneDetected.show();
    }

    @Override
    public boolean hasDescription() {
        // An empty string counts as no description.
        return mDescription != null && mDescription.length() > 0;
    }

    protected void showMediaController() {
        if (mediaController != null) {
            mediaController.show(MediaController.mediaControlTimeout);
        }
    }

    protected void hideMediaController() {
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    /**
     * Resolution order: a stop value of 150 gives 150; with no stop value and a theme value of 300
     * gives 300; with neither gives 0.
     */
    private int computeSyncOffset() {
        Integer resValue = TourMLManager.getInstance().getIntProperty(mStop, KEY_POI_OFFSET);
        if (resValue == null) {
            resValue = ThemeManager.getInstance().getProperty(KEY_PROJECT_OFFSET);
        }
        if (resValue != null) {
            return resValue;
        }
        return 0;
    }

    protected void checkSync() {
        LOG.debug("checkSync()");
        // Looks up the last sync stored for this stop's id.
        SyncManager.SyncData syncData = SyncManager.getInstance().get(mStop.getId());
        if (syncData != null) {
            applySync(syncData);
        }
    }

    /**
     * Synchronized on the activity so callers cannot interleave the seek, start and the isSynced
     * and lastSyncTime writes.
     */
    private synchronized void applySync(SyncManager.SyncData syncData) {
        LOG.debug("applySync()");
        long targetPos = computeTargetPosition(syncData);
        // A target at or beyond the end is skipped and isSynced is left unchanged.
        if (targetPos < mediaPlayerController.getDuration()) {
            mediaPlayerController.seekTo(targetPos);
            if (!mediaPlayerController.isPlaying()) {
                mediaPlayerController.start();
            }
            isSynced = true;
            lastSyncTime = System.currentTimeMillis();
        } else {
            LOG.debug("applySync: target position is after end => skip it");
        }
    }

    private int computeTargetPosition(SyncManager.SyncData syncData) {
        long now = System.currentTimeMillis();
        long syncTime = syncData.timestamp;
        long delta = now - syncTime;
        // Example: timeCode 10000, timestamp 2000 ms ago and offset 300 give 10000 + 2000 + 300 =
        // 12300.
        int targetPos = (int) (syncData.timeCode + delta + syncOffset);
        return targetPos;
    }

    @Override
    public void onSyncUpdated(String key, SyncManager.SyncData syncData) {
        // Updates keyed to other stops are ignored.
        if (Objects.equals(key, mStop.getId())) {
            if (isSynced) {
                if (autoResync) {
                    int currentPos = getCurrentPosition();
                    int targetPos = computeTargetPosition(syncData);
                    // A positive diff means the player is ahead of the sync source.
                    int diff = currentPos - targetPos;
                    // Example: position 12600 and target 12300 give diff 300 > 200; with the last
                    // sync 800 ms ago (> 500) it re-seeks, while a diff of 150 would not.
                    if (Math.abs(diff) > MIN_DIFF_FOR_RESYNC && System.currentTimeMillis() - lastSyncTime > MIN_DELAY_BETWEEN_RESYNC) {
                        LOG.debug("onSyncUpdated: diff is too big (" + diff + ") => apply sync");
                        applySync(syncData);
                    }
                }
            } else {
                LOG.debug("onSyncUpdated: apply sync");
                applySync(syncData);
            }
        }
    }

    @Override
    public void onMediaCompletion() {
        LOG.debug("onMediaCompletion()");
        // Reads the linked stop id from either the video or the audio property of the current
        // stop.
        String linkedStopId = TourMLManager.getInstance().getProperty(mStop, Arrays.asList(
                "video_open_poi_when_media_finished",
                "audio_open_poi_when_media_finished"));
        Stop nextStop = null;
        if (linkedStopId != null) {
            nextStop = TourMLManager.getInstance().getStopById(mTour, linkedStopId);
        }
        if (nextStop != null) {
            Intent intent = StopIntentFactory.createStopActivityIntent(this, nextStop);
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            // Without a linked stop, a resource flag decides whether the activity closes.
            if (getResources().getBoolean(R.bool.player_quite_when_media_finished)) {
                finish();
            }
        }
        // Cleared so user pause and seek work again and the next sync update is applied without
        // the drift check.
        isSynced = false;
    }

    @Override
    public int getBufferPercentage() {
        // Buffering is not tracked, so this is always 0.
        return 0;
    }
}
