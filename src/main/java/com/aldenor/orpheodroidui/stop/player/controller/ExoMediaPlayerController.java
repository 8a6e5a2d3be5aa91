package com.aldenor.orpheodroidui.stop.player.controller;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Adapts a SimpleExoPlayer to IMediaPlayerController and routes player state, video size and text
 * cue callbacks to the listeners registered through that interface. After release() every guarded
 * method is a no-op.
 */
public class ExoMediaPlayerController implements IMediaPlayerController, Player.EventListener, VideoListener, TextOutput {

    //region Private Members

    private boolean isMediaPlayerPrepared;
    /**
     * Held weakly so the controller does not keep the view's context alive; setDataSource(File,
     * File) returns without preparing once it has been collected.
     */
    private WeakReference<Context> contextWeakReference;
    private SimpleExoPlayer mediaPlayer;

    private OnCompletionListener completionListener;
    private OnPreparedListener preparedListener;

    private VideoSizeChangedListener videoSizeChangedListener;
    private int currentVideoHeight = 0;
    private int currentVideoWidth = 0;

    private SubtitlesListener subtitlesListener;

    private DefaultTrackSelector trackSelector = new DefaultTrackSelector();

    //endregion

    //region Constructor

    public ExoMediaPlayerController(SurfaceView surfaceView) {
        // English is the default audio preference until selectTrack chooses another language; it
        // must be set before the player is built from this selector.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setPreferredAudioLanguage("en"));
        mediaPlayer = ExoPlayerFactory.newSimpleInstance(surfaceView.getContext(), trackSelector);
        mediaPlayer.setVideoSurfaceView(surfaceView);
        mediaPlayer.addVideoListener(this);
        mediaPlayer.addListener(this);
        contextWeakReference = new WeakReference<>(surfaceView.getContext());

    }

    //endregion

    //region Override IMediaPlayerController

    /**
     * @return true if the media player is set to play when ready, false otherwise
     */
    @Override
    public boolean isPlaying() {
        if (mediaPlayer == null) return false;
        return mediaPlayer.getPlayWhenReady();
    }

    /**
     * Pause playback of media player
     */
    @Override
    public void pause() {
        if (mediaPlayer == null) return;
        mediaPlayer.setPlayWhenReady(false);
    }

    /**
     * Start or resume playback of media player
     */
    @Override
    public void start() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.getPlaybackState() == Player.STATE_ENDED) {
            // Seeking to C.TIME_UNSET restarts from the default position, so start() after the end
            // replays the media instead of staying in the ended state.
            mediaPlayer.seekTo(C.TIME_UNSET);
        }
        mediaPlayer.setPlayWhenReady(true);
    }

    /**
     * Stop playback of media player
     */
    @Override
    public void stop() {
        if (mediaPlayer == null) return;
        mediaPlayer.stop();
    }

    /**
     * @return Offset of current media position
     */
    @Override
    public long getCurrentPosition() {
        if (mediaPlayer == null) return 0;
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * @return Duration of current media
     */
    @Override
    public long getDuration() {
        if (mediaPlayer == null) return 0;
        return mediaPlayer.getDuration();
    }

    /**
     * @return Height of current video displayed
     */
    @Override
    public int getVideoHeight() {
        return currentVideoHeight;
    }

    /**
     * @return Width of current video displayed
     */
    @Override
    public int getVideoWidth() {
        return currentVideoWidth;
    }

    /**
     * Seek to position in media player
     *
     * @param msec position in ms where the player will go
     */
    @Override
    public void seekTo(long msec) {
        if (mediaPlayer == null) return;
        mediaPlayer.seekTo(msec);
    }

    /**
     * Sets the OnPreparedListener to notify when media player is prepared
     */
    @Override
    public void prepare(OnPreparedListener listener) {
        // Clearing the flag lets the next STATE_READY fire the listener once more, so call this
        // before setDataSource or the ready event can be missed.
        isMediaPlayerPrepared = false;
        preparedListener = listener;
    }

    /**
     * Release the media player
     */
    @Override
    public void release() {
        if (mediaPlayer != null) {
            // Stopping with reset clears the playlist and position before the player is released.
            mediaPlayer.stop(true);
            mediaPlayer.release();
        }
        // Nulling the listeners means callbacks that arrive late after release reach no one.
        mediaPlayer = null;
        completionListener = null;
        subtitlesListener = null;
        preparedListener = null;
    }

    /**
     * Sets the OnCompletionListener to notify when media is played completely
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Sets the SubtitlesListener to notify when subtitles change
     */
    @Override
    public void setSubtitlesListener(SubtitlesListener listener) {
        subtitlesListener = listener;
        // Not null-guarded, so calling this after release() throws. Each call registers this
        // object as a text output again.
        mediaPlayer.addTextOutput(this);
    }

    /**
     * Selects the preferred audio language depending on the selected locale
     */
    @Override
    public void selectTrack(Locale locale) {
        if (mediaPlayer == null) return;
        String languageName = localeToLangCode(locale);
        // Builds on the current parameters so other selector settings are kept; an empty code from
        // a null locale is passed through as it is.
        DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters()
                .setPreferredAudioLanguage(languageName);
        trackSelector.setParameters(parameters);
    }

    /**
     * Sets the data source of the player and prepare it. The video data source is the provided url; the caption
     * file is not used.
     */
    @Override
    public void setDataSource(String videoURL, File captionFile) {
        if (mediaPlayer == null) return;
        // Only HTTP sources are read here, and the caption file is ignored, so no subtitles appear
        // for URL playback.
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory("ExoMediaPlayerController");
        MediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoURL));
        // Resets position and state so a new source starts from its beginning.
        mediaPlayer.prepare(videoSource, true, false);
    }

    /**
     * Sets the data source of the player and prepare it. The video data source is the provided videoFile, and the subtitles data
     * source the provided captionFile, if any.
     */
    @Override
    public void setDataSource(File videoFile, File captionFile) {
        Context context = contextWeakReference.get();
        if (context == null || mediaPlayer == null) return;
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "ExoMediaPlayerController"));
        MediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(videoFile));
        if (captionFile != null) {
            // The captions are read as SubRip and flagged default so the text track is selected
            // without further configuration.
            Format textFormat = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_SUBRIP, C.SELECTION_FLAG_DEFAULT, null);
            MediaSource textMediaSource = new SingleSampleMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.fromFile(captionFile), textFormat, C.TIME_UNSET);
            // Merging plays the video and the caption file as one timeline, so cues stay aligned
            // with the video.
            MergingMediaSource mediaSource = new MergingMediaSource(videoSource, textMediaSource);
            mediaPlayer.prepare(mediaSource, true, false);
        } else {
            mediaPlayer.prepare(videoSource, true, false);
        }
    }

    /**
     * Sets the VideoSizeChangedListener to notify when video size change
     */
    @Override
    public void setOnVideoSizeChanged(VideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    //endregion

    //region Implements Player.EventListener

    /**
     * Called when the value returned from either {@link Player#getPlayWhenReady()} or
     * {@link Player#getPlaybackState()} changes.
     *
     * @param playWhenReady Whether playback will proceed when ready.
     * @param playbackState The new playback state. One of {@link Player#STATE_IDLE},
     *                      {@link Player#STATE_BUFFERING}, {@link Player#STATE_READY} or
     *                      {@link Player#STATE_ENDED}.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Completion is reported only when the media ends while playing. The seek then rewinds so
        // the player is not left in the ended state.
        if (completionListener != null && playbackState == Player.STATE_ENDED && playWhenReady) {
            completionListener.onMediaCompletion();
            mediaPlayer.seekTo(-1L);
        } else if (preparedListener != null && playbackState == Player.STATE_READY && !isMediaPlayerPrepared) {
            isMediaPlayerPrepared = true;
            preparedListener.onMediaPlayerPrepared();
        }
    }

    //endregion

    //region Implements VideoListener

    /**
     * Called when the video size changes.
     *
     * @param width                  The video width in pixels.
     * @param height                 The video height in pixels.
     * @param unappliedRotationDegre Rotation in degrees not applied to the video.
     * @param pixelWidthHeightRation Width to height ratio of each pixel.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegre, float pixelWidthHeightRation) {
        // Cached so the getters still answer between callbacks; both stay 0 until the first size
        // event.
        currentVideoHeight = height;
        currentVideoWidth = width;
        if (videoSizeChangedListener != null) {
            videoSizeChangedListener.onVideoSizeChanged(width, height);
        }
    }

    //endregion

    //region Implements TextOutput

    @Override
    public void onCues(List<Cue> cues) {
        if (subtitlesListener == null) return;
        StringBuilder subtitles = new StringBuilder();
        // Cue texts are concatenated with no separator, and an empty list yields "" so that
        // subtitles are cleared.
        for (Cue cue : cues) {
            subtitles.append(cue.text);
        }
        subtitlesListener.onSubtitlesChanged(subtitles.toString());
    }

    //endregion

    //region Private Methods

    /**
     * Transfer a Locale to the corresponding ISO 639-2 language code of the media
     *
     * @param locale Locale of the audio
     * @return LanguageName code
     */
    private String localeToLangCode(Locale locale) {
        // Locale.getISO3Language returns terminology codes, while media tracks may be tagged with
        // bibliographic ones. Four known differing pairs are mapped, e.g. "nld" becomes "dut", and
        // every other code is returned unchanged.
        if (locale == null) return "";
        HashMap<String, String> languageMap = new HashMap<>();
        languageMap.put("slk", "slo");
        languageMap.put("ron", "rum");
        languageMap.put("nld", "dut");
        languageMap.put("ces", "cze");
        String lang = locale.getISO3Language();
        if (languageMap.containsKey(lang)) {
            return languageMap.get(lang);
        }
        return lang;
    }

    //endregion

}
