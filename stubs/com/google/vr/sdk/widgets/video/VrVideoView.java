package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the Google VR SDK's 360° VrVideoView (a native renderer, not served): a plain view
 * that reads a video's duration, runs a play clock over it and calls back load success or error,
 * click and completion on the main thread. It shows and plays nothing.
 */
public class VrVideoView extends FrameLayout {

    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private VrVideoEventListener eventListener;
    private long duration;
    private long position;
    /** Uptime at which playback last started from position, or -1 while paused. */
    private long playStartedAt = -1;

    public VrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (eventListener != null) eventListener.onClick();
        });
    }

    public void setEventListener(VrVideoEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * May run off the main thread; the outcome is reported on it.
     *
     * @throws IOException when a file video cannot be read
     */
    public void loadVideo(Uri uri, Options options) throws IOException {
        // The options are ignored here, whereas the Google VR SDK uses their format and stereo
        // type to decode the video.
        if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).canRead()) {
            throw new FileNotFoundException(uri.getPath());
        }
        String durationText;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            durationText = null;
        } finally {
            retriever.release();
        }
        final String loadedDuration = durationText;
        handler.post(() -> {
            if (loadedDuration == null) {
                if (eventListener != null) eventListener.onLoadError("Cannot read the video " + uri);
                return;
            }
            pauseVideo();
            duration = Long.parseLong(loadedDuration);
            position = 0;
            if (eventListener != null) eventListener.onLoadSuccess();
        });
    }

    public void playVideo() {
        if (playStartedAt >= 0 || duration <= 0) return;
        playStartedAt = SystemClock.uptimeMillis();
        handler.postDelayed(completion, duration - position);
    }

    public void pauseVideo() {
        position = getCurrentPosition();
        playStartedAt = -1;
        handler.removeCallbacks(completion);
    }

    public long getCurrentPosition() {
        if (playStartedAt < 0) return position;
        return Math.min(duration, position + SystemClock.uptimeMillis() - playStartedAt);
    }

    public long getDuration() {
        return duration;
    }

    public void seekTo(long positionMs) {
        boolean playing = playStartedAt >= 0;
        pauseVideo();
        position = Math.max(0, Math.min(duration, positionMs));
        if (playing) playVideo();
    }

    /**
     * The volume is ignored here; the Google VR SDK view sets the playback volume.
     */
    public void setVolume(float volume) {
    }

    /**
     * This does nothing here; the Google VR SDK view pauses its renderer.
     */
    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    /**
     * Stops the clock; no event is reported afterwards.
     */
    public void shutdown() {
        pauseVideo();
        eventListener = null;
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
    }

    private void complete() {
        position = duration;
        playStartedAt = -1;
        if (eventListener != null) eventListener.onCompletion();
    }
}
