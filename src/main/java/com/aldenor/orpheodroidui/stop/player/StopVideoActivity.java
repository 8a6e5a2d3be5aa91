/*
 * Plays the video of one tour stop and keeps its playback alive across the activity lifecycle. The
 * flow runs in this order. initStopActivity reads saved state and the stop's properties, then
 * initPlayer builds the on-screen controller and registers for surface events. When the surface
 * exists, surfaceCreated downloads the stop's assets and stores the local video path.
 * launchThePlayerIfNeeded then creates a fresh player for that file or for a YouTube stream, and
 * playVideo prepares it and restores position and play state. onStop releases the player and
 * onStart builds a new one, so mPreviousPosition and isPlaying carry the state between player
 * instances.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.player.controller.ExoMediaPlayerController;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;
import com.aldenor.orpheodroidui.stop.player.controller.MediaPlayerController;
import com.aldenor.orpheodroidutils.ClassUtils;
import com.aldenor.orpheodroidutils.IO;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.MissingResourceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopVideoActivity extends StopPlayerActivity implements SurfaceHolder.Callback, IMediaPlayerController.SubtitlesListener, IMediaPlayerController.VideoSizeChangedListener
{

    private Logger LOG = LoggerFactory.getLogger(StopVideoActivity.class);

    // UI
    private SurfaceView mSurfaceView;
    /**
     * Shows the current subtitle cue. onSubtitlesChanged fills it and onVideoSizeChanged lifts it
     * above the media controller.
     */
    private TextView txtSubtitles;
    private ProgressBar mProgressBar;

    private RelativeLayout mLayout;
    private ImageView mBackground;

    /**
     * Position in milliseconds to seek to once the player is prepared. The value -1 means nothing
     * was saved; it is refreshed in onStop and onSaveInstanceState.
     */
    private long mPreviousPosition = -1;

    // Data Management
    private IDataPersistence dataPersistence;

    // Attributes
    private String mVideoFilePath;
    /**
     * Used only when no local video file path is known.
     */
    private String mYoutubeURL;
    /**
     * Raw SRT text from the stop's "video_srt" property, written to a file before local playback.
     */
    private String srt;
    /**
     * Defaults to true so the first preparation starts playback. onPause overwrites it with the
     * real state, so a paused video stays paused after the player is rebuilt.
     */
    private boolean isPlaying = true;
    /**
     * Cleared in onPause, onStop and onDestroy. Asynchronous download callbacks check it before
     * launching the player, so a finished download does not start video in a hidden activity.
     */
    private boolean isActivityActive = true;

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Only in visioguide mode with the power-button flag set: when the window loses focus, a
        // broadcast asks the system to close its dialogs, such as the one opened by the power
        // button.
        if (VisioguideManager.isVisioguide(this))
        {
            if(getResources().getBoolean(R.bool.visio_disable_power_button))
            {
                if (!hasFocus)
                {
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(closeDialog);
                }
            }
        }
    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState)
    {
        super.initStopActivity(savedInstanceState);

        this.setContentView(R.layout.stop_video);

        isActivityActive = true;

        // Restores the values written in onSaveInstanceState. Each key is checked separately, so a
        // missing key keeps the field default (-1 and true).
        if (savedInstanceState != null)
        {

            if (savedInstanceState.containsKey("PreviousPosition"))
                mPreviousPosition = savedInstanceState.getLong("PreviousPosition");
            if (savedInstanceState.containsKey("IsPlaying"))
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
        }

        // Views
        mLayout = findViewById(R.id.stop_video_root_layout);
        mLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_player_video_bg_color",Color.WHITE));

        mBackground = findViewById(R.id.stop_video_background_imageview);
        mProgressBar = findViewById(R.id.stop_video_progressbar);
        txtSubtitles = findViewById(R.id.stop_video_subtitles);
        mSurfaceView = findViewById(R.id.stop_video_surface);


        dataPersistence = new DataFilesPersistence(this);

        // Set background Image
        if (ThemeManager.getInstance().getAssetUri("theme_player_video_bg_image") != null)
        {
            // Loads the theme's background image asynchronously. A null source or an undecodable
            // file leaves the background view unchanged.
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_video_bg_image"), new PersistenceHandler() {

                @Override
                public void onSuccessLoadSource(SourceDB sourceDB)
                {
                    if(sourceDB == null) return;

                    Bitmap bitmap = ImageFactory.createBitmapFromFilePath(StopVideoActivity.this, sourceDB.getFilePath());
                    if (bitmap != null)
                        mBackground.setImageBitmap(bitmap);
                }

            });
        }

        // get the properties
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null)
        {
            for (Property property : mStop.getPropertySet().getList())
            {
                // Any of the three description names fills mDescription. If several are present,
                // the last one in the list wins. The font size property is read as a whole number
                // of scale-independent pixels.
                if (property.getName().equalsIgnoreCase("description") || property.getName().equalsIgnoreCase("poi_description") || property.getName().equalsIgnoreCase("video_description"))
                    mDescription = property.getProperty();
                else if (property.getName().equalsIgnoreCase("youtube_url"))
                    mYoutubeURL = property.getProperty();
                else if (property.getName().equalsIgnoreCase("video_srt_font_size")) {
                    int fontSize = Integer.parseInt(property.getProperty());
                    txtSubtitles.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                }
                else if(property.getName().equalsIgnoreCase("video_srt"))
                    srt = property.getProperty();
            }
        }

        initPlayer();

    }

    private void initPlayer()
    {
        // Media Controller Init
        try{
            // The controller class name comes from resources and must have a public constructor
            // taking a Context. If the lookup or instantiation fails, the finally block falls back
            // to the default MediaController, so mediaController is non-null afterwards.
            Class playerClass = Class.forName(getResources().getString(R.string.class_mediacontroller));
            Constructor constructor = playerClass.getConstructor(Context.class);
            mediaController = (MediaController) constructor.newInstance(StopVideoActivity.this);
        }catch(ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }finally {
            if(mediaController == null){//configured media controller class could not be loaded
                mediaController = new MediaController(this);
            }
        }

        // let the media controller hide the action bar, or keep the action bar always visible
        if(getResources().getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller)){
            // hide action bar with the media controller
            mediaController.setActionBar(actionBar.getActionBar());
            // This call can throw, depending on how the action bar is set up. A failure is only
            // printed, and the action bar then stays visible.
            try{
                actionBar.getActionBar().setHideOnContentScrollEnabled(true);
            }catch(Exception e){
                e.printStackTrace();
            }

        }else{//never hide action bar
            actionBar.getActionBar().setHideOnContentScrollEnabled(false);
        }

        // Tapping anywhere on the root layout toggles the controller. This mirrors the menu-key
        // handling in onKeyDown.
        mLayout.setOnClickListener(v -> {
            if (mediaController != null)
            {
                if (!mediaController.isShowing())
                {
                    showMediaController();
                }
                else
                {
                    hideMediaController();
                }
            }

        });
        mediaController.setAnchorView(mLayout);

        // Listener
        if (hasDescription())
        {

            // The description button pauses playback and opens the HTML stop screen with the tour,
            // stop, description and title extras. The analytics event is logged even when the
            // screen class cannot be resolved.
            mediaController.setDescriptionListener(v -> {

                mediaPlayerController.pause();

                Class descriptionClass = ClassUtils.getClassFromClassName(getResources().getString(R.string.intent_stop_html));
                if (descriptionClass != null)
                {
                    Intent descriptionIntent = new Intent(StopVideoActivity.this, descriptionClass);
                    descriptionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    descriptionIntent.putExtra("tour", mTour.getId());
                    descriptionIntent.putExtra("stop", mStop.getId());
                    descriptionIntent.putExtra("html", mDescription);
                    descriptionIntent.putExtra("title", mStop.getTitle());
                    startActivity(descriptionIntent);
                }

                Bundle event = new Bundle();
                event.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
                event.putString(getResources().getString(R.string.analytics_parameter_poi_title), mStop.getGATitle());
                FirebaseAnalytics.getInstance(StopVideoActivity.this).logEvent(getResources().getString(R.string.analytics_event_select_audiodescription), event);

            });
        }

        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);

        // Only versions older than Jelly Bean get the push-buffers surface type. On newer versions
        // that setting is deprecated and ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // Starts with the controller hidden; the first tap or menu press shows it.
        hideMediaController();

    }

    /**
     * Runs from onStart and again from the download callback once the video path is known. Each
     * call releases the previous player first, so only one player ever holds the surface. If
     * neither a file path nor a YouTube URL is set yet, it only builds an idle player.
     */
    public void launchThePlayerIfNeeded()
    {

        if (mediaPlayerController != null)
            mediaPlayerController.release();
        mediaController.setMediaPlayer(this);

        // Media Player
        if(getResources().getBoolean(R.bool.player_use_new_media_player))
            mediaPlayerController = new ExoMediaPlayerController(mSurfaceView);
        else
            mediaPlayerController = new MediaPlayerController(mSurfaceView);

        mediaPlayerController.setSubtitlesListener(this);

        // A downloaded local file takes priority over the YouTube URL.
        if (mVideoFilePath != null)
        {

            File srtFile = null;
            // The SRT text is written to "<external files dir>/assets/<stop id>.srt". It is
            // rewritten on every launch, so the file always matches the current property value.
            if(srt != null && !srt.isEmpty()){
                srtFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/assets/" + mStop.getId() + ".srt");
                IO.writeToFile(srtFile.getAbsolutePath(), srt);
            }

            mediaPlayerController.setDataSource(new File(mVideoFilePath), srtFile);

            playVideo();

        }
        else if (mYoutubeURL != null)
        {

            String youtubeID = mYoutubeURL.replace("https://youtu.be/", "").replace("https://www.youtube.com/watch?v=", "");
            YouTubeExtractor youtubeExtractor = new YouTubeExtractor(youtubeID);
            youtubeExtractor.startExtracting(new YouTubeExtractor.YouTubeExtractorListener()
            {
                @Override
                public void onSuccess(YouTubeExtractor.YouTubeExtractorResult data)
                {

                    LOG.debug("YouTubeExtractor: SUCCESS");

                    try
                    {

                        // If the stream URL cannot be used, the exception ends the activity
                        // instead of leaving a blank player.
                        String videoUrl = data.getVideoUri().toString();
                        mediaPlayerController.setDataSource(videoUrl, null);
                        mProgressBar.setVisibility(View.GONE);
                        mediaController.getProgressBar().setVisibility(View.GONE);
                        playVideo();

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        finish();
                    }
                }

                @Override
                public void onFailure(Error error)
                {
                    // On extraction failure the error is only logged, and the progress bar stays
                    // visible.
                    LOG.debug("YouTubeExtractor: ERROR IN SURFACE CREATION ");
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The menu key toggles the controller and consumes the event. All other keys, and the menu
        // key when there is no controller, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            if (mediaController != null)
            {
                if (!mediaController.isShowing())
                {
                    showMediaController();
                    return true;
                }
                else
                {
                    hideMediaController();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The player can already be null here if onStop released it, hence the check.
        if (mediaPlayerController != null) mediaPlayerController.stop();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // After onStop the controller is null, so this call throws and is caught. The position
        // stored in onStop is then the one that gets saved.
        try
        {
            mPreviousPosition = mediaPlayerController.getCurrentPosition();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        outState.putLong("PreviousPosition", mPreviousPosition);
        outState.putBoolean("IsPlaying", isPlaying);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        isActivityActive = true;
        mLayout.setKeepScreenOn(true);
        // Rebuilds the player after every onStop. If mVideoFilePath was set during an earlier run,
        // playback resumes right away; otherwise the player waits for surfaceCreated and the
        // download.
        launchThePlayerIfNeeded();

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        isActivityActive = false;
        mLayout.setKeepScreenOn(false);

        // Records the position before releasing, then nulls the reference. Later calls such as
        // onBackPressed and onPause depend on that null check.
        if (mediaPlayerController != null)
        {
            mPreviousPosition = mediaPlayerController.getCurrentPosition();
            mediaPlayerController.release();
            mediaPlayerController = null;
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        isActivityActive = false;
        if (mediaController != null)
        {
            mediaController.removeAllViews();

            mediaController = null;
        }
    }

    @Override
    protected void onPause()
    {
        // isPlaying is read before pause() is called. Reversing the order would always store
        // false, and the video would not resume after coming back.
        isActivityActive = false;
        if (mediaPlayerController != null)
        {
            isPlaying = mediaPlayerController.isPlaying();
            mediaPlayerController.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isActivityActive = true;
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_video), getResources().getString(R.string.analytics_screen_poi_video));
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {


        LOG.debug("Surface created");

        // Runs each time the surface is created. Only an asset whose usage is "video_media" is
        // used, and only the first source of that asset. Its stored file path then triggers a
        // relaunch.
        if (mStop.getAssetRefList() != null)
        {
            DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler()
            {
                @Override
                public void onStartDownload()
                {
                    LOG.debug("DOWNLOAD STARTED");
                }

                @Override
                public void onDownloadedAsset(DownloadAsset downloadAsset)
                {
                    if (downloadAsset.getAssetRef().getUsage().equals("video_media"))
                    {
                        if (downloadAsset.getAsset().getSourceList() != null)
                        {
                            Source source = downloadAsset.getAsset().getSourceList().get(0);
                            dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler()
                            {

                                @Override
                                public void onSuccessLoadSource(SourceDB sourceDB)
                                {

                                    // The persistence callback can arrive off the UI thread, so
                                    // the player launch is posted to it. The launch is skipped
                                    // while the activity is paused or stopped, and onStart picks
                                    // up the stored path later.
                                    mVideoFilePath = sourceDB.getFilePath();

                                    runOnUiThread(() -> {

                                        if (isActivityActive)
                                        {
                                            launchThePlayerIfNeeded();
                                        }

                                    });

                                }

                                @Override
                                public void onFailure(Throwable error)
                                {
                                    LOG.debug("Error message: " + error.getMessage());
                                    LOG.debug("Error cause : " + error.getCause());
                                }
                            });
                        }
                    }
                }

                @Override
                public void onDownloadingAsset(DownloadAsset downloadAsset)
                {

                }
            });
        }

    }

    /**
     * Preparation is asynchronous, and the lambda runs once the media is ready. Inside it,
     * playback starts only if isPlaying is set, then seeks to the saved position. The loading
     * indicators are hidden and the controller is enabled and refreshed.
     */
    private void playVideo()
    {

        mediaPlayerController.prepare(() -> {

            mProgressBar.setVisibility(View.GONE);

            if (isPlaying)
                mediaPlayerController.start();

            mediaPlayerController.seekTo(mPreviousPosition);

            if (mediaController != null)
            {
                mediaController.getProgressBar().setVisibility(View.GONE);
                mediaController.setEnabled(true);
                mediaController.updateStates();
            }

            checkSync();

        });

        // Selects the track that matches the application language, for example "fr" gives a French
        // locale. A locale the library cannot resolve is only printed, and the default track stays
        // selected.
        try {
            Locale locale = new Locale(((BrateriaApplication) getApplication()).getLanguage().getLang());
            mediaPlayerController.selectTrack(locale);
        } catch (MissingResourceException e) {
            e.printStackTrace();
        }

        mediaPlayerController.setOnVideoSizeChanged(this);
        mediaPlayerController.setOnCompletionListener(this);

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {
        LOG.debug("Surface CHANGED");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        LOG.debug("Surface DESTROYED");
    }

    @Override
    public void onSubtitlesChanged(String subtitles) {
        if(subtitles!=null){
            // Subtitle text is treated as HTML for inline styling. An 80% opaque black background
            // (alpha 204 of 255) covers the whole cue to keep it readable over the video. A null
            // cue hides the view while keeping its place in the layout.
            SpannableStringBuilder contentsString = (SpannableStringBuilder)Html.fromHtml(subtitles);
            contentsString.setSpan(new BackgroundColorSpan(Color.argb(204, 0, 0, 0)), 0, contentsString.length() , 0);
            txtSubtitles.setText(contentsString);
            txtSubtitles.setVisibility(View.VISIBLE);
        }else{
            txtSubtitles.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onVideoSizeChanged(int mediaPlayerWidth, int mediaPlayerHeight) {

        // Fits the video inside the usable screen while keeping its aspect ratio. The action bar
        // height is subtracted only when the bar stays permanently visible.
        float mediaPlayerRatio = ((float)mediaPlayerWidth)/((float)mediaPlayerHeight);

        int actionBarOffset = (getResources().getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller))?0:1;

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y - (actionBarOffset * actionBar.getActionBar().getHeight());

        float screenRatio = ((float)screenWidth)/((float)screenHeight);

        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        //video_scaling_type "fill" makes the video surface use the full screen width
        String videoScalingType = TourMLManager.getInstance().getProperty(mStop,"video_scaling_type");
        // A video wider than the screen, or scaling type "fill", fills the width. Otherwise it
        // fills the height. Example: a 1920x1080 video on a 1080x1776 area has ratio 1.78 against
        // 0.61, so the surface becomes 1080 wide and 1080/1.78 = 607 high.
        if (mediaPlayerRatio > screenRatio || (videoScalingType != null && videoScalingType.equalsIgnoreCase("fill"))){
            lp.width = screenWidth;
            lp.height = (int)(((float)screenWidth) / mediaPlayerRatio);
        }
        else{
            lp.width = (int)(mediaPlayerRatio * ((float)screenHeight));
            lp.height = screenHeight;
        }
        mSurfaceView.setLayoutParams(lp);

        // Surface first, then subtitles, so the subtitles end up on top of the video.
        mSurfaceView.bringToFront();
        txtSubtitles.bringToFront();
        // keep the subtitles above the mediaController
        mediaController.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener removes itself after the first layout pass, when the controller
                // height is known, so the margin is computed only once per size change.
                mediaController.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The margin is whatever part of the controller's height is not already covered by
                // the empty band below the video. Example: screen height 1080, video height 1080
                // and controller height 150 give a band of 0 and a 150 margin. A band of 584 with
                // the same controller gives a margin of 0.
                int bottomSpace = (screenHeight - lp.height)/2;
                bottomSpace = (bottomSpace < mediaController.getHeight())?(mediaController.getHeight()-bottomSpace):0;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtSubtitles.getLayoutParams();
                params.setMargins(0,0,0,bottomSpace);
                txtSubtitles.setLayoutParams(params);
            }
        });

    }
}
