/*
 * Plays a 360-degree video stop in a VrVideoView. Setup first fixes the orientation from a stop
 * property and builds the VR player controller and the media controller. It then downloads the
 * stop's assets. When the "video_media" asset's stored file is found, a background task sets it as
 * the data source and starts playback. Playback position and the paused flag are saved and
 * restored when the activity is recreated. Rendering resumes in onResume and the controller is
 * released in onDestroy. On visioguide devices, system dialogs are closed whenever the window
 * loses focus.
 */
package com.aldenor.orpheodroidui.stop.video360;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.player.StopPlayerActivity;
import com.aldenor.orpheodroidui.stop.player.controller.VrMediaPlayerController;
import com.aldenor.orpheodroidutils.ClassUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class StopVideo360Activity extends StopPlayerActivity {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private static final String STATE_PROGRESS_TIME = "progressTime";
    private static final String STATE_VIDEO_DURATION = "videoDuration";
    private static final String STATE_IS_PAUSED = "isPaused";

    /**
     * One Options object is reused; its input format and type are overwritten each time a source
     * loads, then handed to the loader task.
     */
    private VrVideoView.Options videoOptions = new VrVideoView.Options();
    /**
     * Holds the latest loader so that a newer load can cancel it.
     */
    private VideoLoaderTask backgroundVideoLoaderTask;
    /**
     * Set only from restored state; when true, the prepare callback does not start playback.
     */
    private boolean isPaused = false;
    private IDataPersistence dataPersistence;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Close every kind of system dialog
        if (VisioguideManager.isVisioguide(this) && this.getResources().getBoolean(R.bool.visio_disable_power_button)) {
            if (!hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        super.initStopActivity(savedInstanceState);

        // Must come before initMediaController, which looks up video_view and
        // stop_video_360_container in this layout.
        setContentView(R.layout.stop_video_360);

        // Init screen orientation
        initScreenOrientation();
        // Initialize media controller
        initMediaController();

        // Download video assets and start reading when they are downloaded
        dataPersistence = new DataFilesPersistence(StopVideo360Activity.this);
        DownloadManager.getInstance().downloadStopAssets(StopVideo360Activity.this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {

            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                // Other assets, such as images, are ignored here.
                if (!downloadAsset.getAssetRef().getUsage().equals("video_media")) {
                    return;
                }

                if (downloadAsset.getAsset().getSourceList() == null) {

                    return;
                }

                // Only the first source of the asset is used.
                Source source = downloadAsset.getAsset().getSourceList().get(0);
                dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB sourceDB) {
                        // Nothing is played when no stored record exists for the source.
                        if (sourceDB == null) {
                            return;
                        }
                        // The stored file path becomes a Uri; the loader later reads it back
                        // through getPath.
                        Uri videoUri = Uri.parse(sourceDB.getFilePath());

                        videoOptions.inputFormat = VrVideoView.Options.FORMAT_DEFAULT;

                        String format = TourMLManager.getInstance().getProperty(mStop, "video_360_format");
                        // Format de la vidéo - monoscopique ou en haut/bas
                        videoOptions.inputType = VrVideoView.Options.TYPE_MONO;
                        // Example: "Top-Bottom" lowercases to a string containing "top", giving
                        // over-under stereo; any other value, or null, stays mono.
                        if (format != null && format.toLowerCase().contains("top")) {
                            videoOptions.inputType = VrVideoView.Options.TYPE_STEREO_OVER_UNDER;
                        }

                        if (backgroundVideoLoaderTask != null) {
                            // Cancel any task from a previous intent sent twice.
                            backgroundVideoLoaderTask.cancel(true);
                        }

                        backgroundVideoLoaderTask = new VideoLoaderTask();
                        backgroundVideoLoaderTask.execute(Pair.create(videoUri, videoOptions));
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // A failed lookup is only logged, and no video is loaded.
                        Log.e(getClass().getSimpleName(), "Error message: " + e.getMessage());
                        Log.e(getClass().getSimpleName(), "Error cause : " + e.getCause());
                    }
                });
            }
        });
    }

    /* Init media controller */
    private void initMediaController() {

        // Check if a media player controler already exists
        if (mediaPlayerController != null) {
            // Stop and release current video controller
            mediaPlayerController.release();
        }

        // Load layout for a video container
        VrVideoView videoView = findViewById(R.id.video_view);
        // The VR view's own buttons are hidden; the stereo mode button appears only when
        // video_360_display_vr is exactly "true".
        videoView.setInfoButtonEnabled(false);
        videoView.setFullscreenButtonEnabled(false);
        String videoDisplayGoogleVr = TourMLManager.getInstance().getProperty(mStop, "video_360_display_vr");
        videoView.setStereoModeButtonEnabled("true".equals(videoDisplayGoogleVr));
        // Completion events from the new controller are reported to this activity.
        mediaPlayerController = new VrMediaPlayerController(videoView);

        mediaPlayerController.setOnCompletionListener(this);

        // The controller class is named in a string resource and built through its Context
        // constructor; any reflection error is printed and the default used instead.
        try {
            // load the defined media controller, fallback is MediaController is any error
            this.mediaController = (MediaController) Class.forName((getResources().getString(R.string.class_mediacontroller)))
                    .getConstructor(Context.class).newInstance(this);

        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            // looks like the constructor is not existing or the class is not existing
            e.printStackTrace();
        } finally {
            // finally runs after both success and failure, so mediaController is non-null from
            // here on.
            if (this.mediaController == null)
                this.mediaController = new MediaController(this);
        }

        mediaController.setMediaPlayer(this);

        // Hide title bar when showing media controller feature
        if (getResources().getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller)) {
            // When the resource is true, the action bar is handed to the media controller and set
            // to hide on content scroll; an exception from that is only printed.
            mediaController.setActionBar(actionBar.getActionBar());
            try {
                actionBar.getActionBar().setHideOnContentScrollEnabled(true);
            } catch (Exception e) {
                // error with AppCompat Activity
                e.printStackTrace();
            }
        } else actionBar.getActionBar().setHideOnContentScrollEnabled(false);


        // Tapping the video toggles the media controller between shown and hidden.
        if (mediaPlayerController instanceof VrMediaPlayerController) {
            ((VrMediaPlayerController) mediaPlayerController).setOnClickListener(() -> {
                if (mediaController == null)
                    return;

                if (mediaController.isShowing())
                    hideMediaController();
                else
                    showMediaController();

            });
        }

        mediaController.setAnchorView(findViewById(R.id.stop_video_360_container));

        if (hasDescription()) {
            // The description button pauses playback, opens the HTML stop activity if its class
            // resolves, and logs the analytics event either way.
            mediaController.setDescriptionListener(v -> {
                mediaPlayerController.pause();
                Class descriptionClass = ClassUtils.getClassFromClassName(getResources().getString(R.string.intent_stop_html));
                if (descriptionClass != null) {
                    Intent intent = new Intent(this, descriptionClass);
                    // NEW_TASK with CLEAR_TOP, and the extras carry tour, stop, HTML text and
                    // title for that screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("tour", mTour.getId());
                    intent.putExtra("stop", mStop.getId());
                    intent.putExtra("html", mDescription);
                    intent.putExtra("title", mStop.getTitle());
                    startActivity(intent);
                }

                // [ANALYTICS] - Audio description selected
                Bundle params = new Bundle();
                params.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
                params.putString(getResources().getString(R.string.analytics_parameter_poi_title), mStop.getGATitle());
                FirebaseAnalytics.getInstance(this)
                        .logEvent(getResources().getString(R.string.analytics_event_select_audiodescription), params);
            });
        }

        // The controls start hidden until the video is tapped.
        hideMediaController();

        // Once prepared, playback starts unless a paused state was restored; the progress bar is
        // then hidden, the controls enabled and refreshed, and checkSync runs.
        mediaPlayerController.prepare(() -> {

            // start media player after preparing
            if (!isPaused) {
                mediaPlayerController.start();
            }

            if (mediaController != null) {
                mediaController.getProgressBar().setVisibility(View.GONE);
                mediaController.setEnabled(true);
                mediaController.updateStates();
            }
            checkSync();
        });
    }

    /* Init screen orientation */
    private void initScreenOrientation() {
        String screenOrientation = TourMLManager.getInstance().getProperty(mStop, "video_360_screen_orientation");
        // Example: null gives landscape and "portrait" gives portrait; any other value leaves the
        // orientation unchanged.
        if (screenOrientation == null || screenOrientation.equalsIgnoreCase("Landscape"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        else if (screenOrientation.equalsIgnoreCase("Portrait"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before calling super, so the values sit in the same bundle the system saves.
        outState.putLong(STATE_PROGRESS_TIME, mediaPlayerController.getCurrentPosition());
        outState.putLong(STATE_VIDEO_DURATION, mediaPlayerController.getDuration());
        outState.putBoolean(STATE_IS_PAUSED, isPaused);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // getLong returns 0 when the key is absent, which seeks to the start.
        long progressTime = savedInstanceState.getLong(STATE_PROGRESS_TIME);
        mediaPlayerController.seekTo(progressTime);
        isPaused = savedInstanceState.getBoolean(STATE_IS_PAUSED);

        // Re-applies a pause that was active before the activity was recreated.
        if (isPaused) {
            mediaPlayerController.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The VR view's rendering is resumed whenever the activity returns to the foreground.
        if (mediaPlayerController instanceof VrMediaPlayerController) {
            ((VrMediaPlayerController) mediaPlayerController).getVideoView().resumeRendering();
        }

        // [ANALYTICS] - Screen view
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(StopVideo360Activity.this);
        analytics.setCurrentScreen(StopVideo360Activity.this,
                getResources().getString(R.string.analytics_screen_poi_video360),
                getResources().getString(R.string.analytics_screen_poi_video360));
    }

    @Override
    public void onDestroy() {
        // The controller is released before the base class tears down; the null check covers an
        // activity destroyed before setup finished.
        if (mediaPlayerController != null) {
            mediaPlayerController.release();
        }
        super.onDestroy();
    }

    /**
     * An inner, non-static class, so it shares the activity's mediaPlayerController; it sets the
     * data source away from the main thread.
     */
    class VideoLoaderTask extends AsyncTask<Pair<Uri, VrVideoView.Options>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Pair<Uri, VrVideoView.Options>... params) {
            // Prevent null uri error
            if (params[0].first == null || params[0].first.getPath() == null) {
                // Unable to read video
                return true;
            }
            // The VR controller takes the Uri together with the mono or stereo options; any other
            // controller gets a File built from the path and a null second argument.
            if (mediaPlayerController instanceof VrMediaPlayerController) {
                ((VrMediaPlayerController) mediaPlayerController).setDataSource(params[0].first, params[0].second);
            } else {
                mediaPlayerController.setDataSource(new File(params[0].first.getPath()), null);
            }

            // Playback starts as soon as the source is set.
            mediaPlayerController.start();
            return true;
        }
    }
}
