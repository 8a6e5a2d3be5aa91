/*
 * Adapts a VR video view to the same player-controller interface and also serves as a SeekBar
 * listener for scrubbing. The view's events reach the controller through the inner
 * ActivityEventListener: a successful load stands in for preparation, clicks are forwarded, and
 * completion rewinds to the start before notifying. prepare only stores the listener, so the
 * prepared callback comes when the load started by setDataSource succeeds, and fires only if a
 * listener is stored by then. Playing state is tracked locally by start and pause, and subtitles,
 * track selection and size-change notices are not supported.
 */
package com.aldenor.orpheodroidui.stop.player.controller;

import android.net.Uri;
import android.util.Log;
import android.widget.SeekBar;

import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class VrMediaPlayerController implements IMediaPlayerController, SeekBar.OnSeekBarChangeListener {
  public interface OnClickListener {
    void onClick();
  }

  private OnCompletionListener onCompletionListener;
  private OnPreparedListener onPreparedListener;
  private OnClickListener onClickListener;

  /**
   * Set by start and cleared by pause; the view itself is never asked whether it is playing.
   */
  private boolean isPlaying;
  private VrVideoView videoWidgetView;
  /**
   * Reflects the last setIsMuted call and starts false.
   */
  private boolean isMuted;

  public VrMediaPlayerController(VrVideoView videoView) {
    this.videoWidgetView = videoView;
    this.videoWidgetView.setEventListener(new ActivityEventListener());
  }

  @Override
  public void setSubtitlesListener(SubtitlesListener listener) {
    // not supported
  }

  @Override
  public boolean isPlaying() {
    if (videoWidgetView == null) return false;

    return isPlaying;
  }

  @Override
  public void pause() {
    if (videoWidgetView == null) return;

    videoWidgetView.pauseVideo();
    isPlaying = false;
  }

  @Override
  public void start() {
    if (videoWidgetView == null) return;

    videoWidgetView.playVideo();
    isPlaying = true;
  }

  @Override
  public void stop() {
    // Stop is only a pause here, so the position is kept and start resumes from it.
    pause();
  }

  @Override
  public long getCurrentPosition() {
    if (videoWidgetView == null) return 0;

    return videoWidgetView.getCurrentPosition();
  }

  @Override
  public long getDuration() {
    if (videoWidgetView == null) return 0;

    return videoWidgetView.getDuration();
  }

  @Override
  public int getVideoHeight() {
    if (videoWidgetView == null) return 0;

    // Returns the widget's on-screen height, not the video's frame size.
    return videoWidgetView.getHeight();
  }

  @Override
  public int getVideoWidth() {
    if (videoWidgetView == null) return 0;

    return videoWidgetView.getWidth();
  }

  @Override
  public void seekTo(long position) {
    if (videoWidgetView == null) return;

    // The position is passed through as a long, unlike the int narrowing in the MediaPlayer
    // controller.
    videoWidgetView.seekTo(position);
  }

  @Override
  public void prepare(OnPreparedListener listener) {
    this.onPreparedListener = listener;
  }

  @Override
  public void release() {
    if (videoWidgetView == null) return;

    videoWidgetView.pauseRendering();
    videoWidgetView.shutdown();
  }

  @Override
  public void setOnCompletionListener(OnCompletionListener completionListener) {
    this.onCompletionListener = completionListener;
  }

  public void setOnClickListener(OnClickListener listener) {
    this.onClickListener = listener;
  }

  @Override
  public void setDataSource(String path, File subtitles) {
    // The subtitles argument is ignored in both overloads, and each load uses default options.
    setDataSource(Uri.parse(path), new VrVideoView.Options());
  }

  @Override
  public void setDataSource(File path, File subtitles) {
    setDataSource(Uri.fromFile(path), new VrVideoView.Options());
  }

  public void setDataSource(Uri uri, VrVideoView.Options options) {
    try {
      videoWidgetView.loadVideo(uri, options);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setOnVideoSizeChanged(VideoSizeChangedListener listener) {
    // not supported
  }

  @Override
  public void selectTrack(Locale locale) {
    // not supported
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags seek, so progress that code sets while playing causes no seek; the bar's
    // progress is used directly as the seek position.
    if (fromUser) {
      videoWidgetView.seekTo(progress);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {

  }

  private void setIsMuted(boolean muted) {
    this.isMuted = muted;
    // Mute/unmute is handled by lowering our stereo volume to 0 on mute.
    videoWidgetView.setVolume(isMuted ? 0.0f : 1.0f);
  }

  public boolean isMuted() {
    return isMuted;
  }

  /**
   * Listen to the important events from widget.
   */
  private class ActivityEventListener extends VrVideoEventListener {
    @Override
    public void onLoadSuccess() {
      if (onPreparedListener == null) return;

      onPreparedListener.onMediaPlayerPrepared();
    }

    @Override
    public void onLoadError(String errorMessage) {
      // Load errors are only logged, and the prepared listener is not called.
      Log.e("VrMediaPlayerController", "Error loading video: " + errorMessage);
    }

    @Override
    public void onClick() {
      if (onClickListener == null) return;

      onClickListener.onClick();
    }

    @Override
    public void onNewFrame() {
    }

    @Override
    public void onCompletion() {
      // Rewinding on completion lets a later start replay from the beginning; isPlaying is left
      // unchanged.
      videoWidgetView.seekTo(0);
      if (onCompletionListener != null) {
        onCompletionListener.onMediaCompletion();
      }
    }
  }

  public VrVideoView getVideoView() {
    return videoWidgetView;
  }
}
