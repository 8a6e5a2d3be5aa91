/*
 * Wraps an Android MediaPlayer behind the player-controller interface, adding optional SubRip
 * subtitles and forwarding player events to the caller's listeners. The expected order is to
 * construct with an optional surface, call a setDataSource overload, then prepare. A subtitle file
 * given to setDataSource is added as a timed-text source and sets subtitlesPending. onPrepared
 * consumes that flag to select the first timed-text track before notifying the prepared listener.
 * Most accessors return 0, false or nothing when the player field is null, but prepare, release,
 * selectTrack and the setDataSource overloads do not check it.
 */
package com.aldenor.orpheodroidui.stop.player.controller;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class MediaPlayerController implements IMediaPlayerController, MediaPlayer.OnPreparedListener {

  private MediaPlayer mediaPlayer;
  private OnPreparedListener preparedListener;
  private OnCompletionListener completionListener;
  private SubtitlesListener subtitlesListener;
  /**
   * Set by setSubtitles and cleared by onPrepared, so the timed-text track is selected once, after
   * the player is prepared.
   */
  private boolean subtitlesPending;

  public MediaPlayerController(SurfaceView surface) {
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setScreenOnWhilePlaying(true);

    if (surface != null) {
      mediaPlayer.setDisplay(surface.getHolder());
    }

    // Returning true marks every error as handled, so MediaPlayer does not go on to call the
    // completion listener for an error.
    mediaPlayer.setOnErrorListener((mp, what, extra) -> true);
  }

  @Override
  public boolean isPlaying() {
    if (mediaPlayer == null) {
      return false;
    }
    return mediaPlayer.isPlaying();
  }

  @Override
  public void pause() {
    if (mediaPlayer == null) {
      return;
    }
    mediaPlayer.pause();
  }

  @Override
  public void start() {
    if (mediaPlayer == null) {
      return;
    }
    mediaPlayer.start();
  }

  @Override
  public void stop() {
    if (mediaPlayer == null) {
      return;
    }
    mediaPlayer.stop();
  }

  @Override
  public long getCurrentPosition() {
    if (mediaPlayer == null) {
      return 0;
    }
    return mediaPlayer.getCurrentPosition();
  }

  @Override
  public long getDuration() {
    if (mediaPlayer == null) {
      return 0;
    }
    return mediaPlayer.getDuration();
  }

  @Override
  public void seekTo(long position) {
    if (mediaPlayer == null) {
      return;
    }
    // The position is narrowed to int because MediaPlayer.seekTo takes int milliseconds.
    mediaPlayer.seekTo((int) position);
  }

  @Override
  public void setOnCompletionListener(OnCompletionListener completionListener) {
    this.completionListener = completionListener;

    if (mediaPlayer != null) {
      // Registered only when the player exists; the lambda reads the field when playback ends, so
      // passing null later silences it without unregistering.
      mediaPlayer.setOnCompletionListener(mp -> {
        if (this.completionListener == null) {
          return;
        }
        this.completionListener.onMediaCompletion();
      });
    }
  }

  @Override
  public void setSubtitlesListener(SubtitlesListener subtitlesListener) {
    this.subtitlesListener = subtitlesListener;
  }

  @Override
  public void prepare(OnPreparedListener listener) {
    this.preparedListener = listener;
    // This object is registered rather than the caller's listener so that onPrepared can select a
    // pending subtitle track first.
    mediaPlayer.setOnPreparedListener(this);

    try {
      // prepareAsync returns at once and completion arrives through onPrepared; an
      // IllegalStateException is only logged, and no prepared callback follows.
      mediaPlayer.prepareAsync();
    } catch (IllegalStateException exception) {
      Log.e("MediaPlayerController", "Error preparing media", exception);
    }
  }

  @Override
  public void release() {
    mediaPlayer.reset();
    mediaPlayer.release();
  }

  @Override
  public void selectTrack(Locale locale) {
    // Track languages are compared, ignoring case, against the three-letter ISO 639-2 code, e.g.
    // Locale.FRENCH gives "fra".
    String localeString = locale.getISO3Language();

    MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
    if (trackInfo == null) return;

    int idx = 0;
    // idx follows the array position, and only the first track whose language matches is selected,
    // whatever its track type.
    for (MediaPlayer.TrackInfo info : trackInfo) {
      // check track language
      if (info.getLanguage().equalsIgnoreCase(localeString)) {
        // select the track
        try {
          mediaPlayer.selectTrack(idx);
        } catch (Exception e) {
          e.printStackTrace();
        }
        return;
      }
      idx++;
    }
  }

  @Override
  public int getVideoHeight() {
    if (mediaPlayer == null) {
      return 0;
    }
    return mediaPlayer.getVideoHeight();
  }

  @Override
  public int getVideoWidth() {
    if (mediaPlayer == null) {
      return 0;
    }
    return mediaPlayer.getVideoWidth();
  }

  @Override
  public void setDataSource(String path, File subtitles) {
    try {
      mediaPlayer.setDataSource(path);

      if (subtitles != null) {
        setSubtitles(subtitles);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setDataSource(File path, File subtitles) {
    try {
      FileInputStream inputStream = new FileInputStream(path);
      // An exception at any step here is printed and the subtitle file is then not added.
      mediaPlayer.setDataSource(inputStream.getFD());
      inputStream.close();

      if (subtitles != null) {
        setSubtitles(subtitles);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setOnVideoSizeChanged(VideoSizeChangedListener listener) {
    // This does not register a listener: it reports the current size once, which is 0 by 0 before
    // the video size is known.
    if (listener != null) {
      listener.onVideoSizeChanged(getVideoWidth(), getVideoHeight());
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (subtitlesPending) {
      subtitlesPending = false;
      try {
        // With no timed-text track the index is -1 and nothing is selected.
        int subtitleTrackIndex = findTrackIndexFor(mp.getTrackInfo());
        if (subtitleTrackIndex >= 0) {
          mp.selectTrack(subtitleTrackIndex);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The caller's listener runs after the subtitle selection, even if that selection threw.
    if (preparedListener == null) return;

    preparedListener.onMediaPlayerPrepared();
  }

  /**
   * Returns the index of the timed text track, or -1 if there's no such track.
   */
  private int findTrackIndexFor(MediaPlayer.TrackInfo[] info) {
    int index = -1;
    for (int i = 0; i < info.length; i++) {
      if (info[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
        index = i;
        break;
      }
    }
    return index;
  }

  private void setSubtitles(File subtitles) {
    if (subtitles == null) return;

    try {
      // The SubRip file is added as an extra track, then the first timed-text track is selected
      // once the player is prepared so cues start being delivered.
      mediaPlayer.addTimedTextSource(subtitles.getAbsolutePath(), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
      subtitlesPending = true;

      // The subtitles listener field is read at cue time, so it may be set before or after the
      // data source.
      mediaPlayer.setOnTimedTextListener((mp, text) -> {
        if (subtitlesListener == null) return;

        if (text != null && text.getText() != null) {
          subtitlesListener.onSubtitlesChanged(text.getText());
        } else {
          subtitlesListener.onSubtitlesChanged(null);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
