/*
 * Declares the playback operations a video player controller offers, plus four one-method
 * callbacks it reports through. In the Exo-based implementation, prepare(listener) only arms the
 * ready callback, so it should be called before a setDataSource overload starts loading.
 */
package com.aldenor.orpheodroidui.stop.player.controller;

import java.io.File;
import java.util.Locale;

public interface IMediaPlayerController {
    
    boolean isPlaying();
    
    void pause();
    
    void start();
    
    void stop();
    
    long getCurrentPosition();
    
    long getDuration();
    
    int getVideoHeight();
    
    int getVideoWidth();
    
    void seekTo(long msec);
    
    void prepare(OnPreparedListener listener);
    
    void release();
    
    void setOnCompletionListener(OnCompletionListener listener);
    
    void setSubtitlesListener(SubtitlesListener listener);

    void selectTrack(Locale locale);

    /**
     * The Exo implementation ignores the caption file in this URL overload, while the File
     * overload merges it in as SubRip subtitles.
     */
    void setDataSource(String publicVideoURL, File privateCaptionFile);

    void setDataSource(File publicVideoURL, File privateCaptionFile);
    
    void setOnVideoSizeChanged(VideoSizeChangedListener listener);
    
    interface OnCompletionListener {
        void onMediaCompletion();
    }
    
    interface OnPreparedListener {
        void onMediaPlayerPrepared();
    }
    
    interface SubtitlesListener {
        void onSubtitlesChanged(String subtitles);
    }
    
    interface VideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }
    
}
