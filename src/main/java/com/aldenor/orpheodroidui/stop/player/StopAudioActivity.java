/*
 * Shows a tour stop's audio track with a swipeable image gallery and a caption under it.
 * initStopActivity restores the saved position and play state, builds the views and the media
 * controller, and reads the description, synchronisation and gallery flags from theme and stop
 * properties. It then starts the stop's asset downloads, whose callbacks fill the image bitmaps
 * and the background and record the audio path. Once the audio is local, initPlayer either hands a
 * new MediaPlayerController to RequestSynchroTaskThenPlay or prepares it directly, and
 * onMediaPlayerPrepared restores the position and starts SwitchImageAuto. That worker thread pages
 * the gallery to follow image timecodes, holding off for pauseSwitchAuto ms after the user touches
 * the gallery.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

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
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;
import com.aldenor.orpheodroidui.stop.player.controller.MediaPlayerController;
import com.aldenor.orpheodroidui.stop.player.synchro.RequestSynchroTaskThenPlay;
import com.aldenor.orpheodroidui.triggering.manager.IInfraredTriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.ClassUtils;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.StringFormat;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class StopAudioActivity extends StopPlayerActivity implements
        IMediaPlayerController.OnPreparedListener, ServiceConnection, ViewPager.OnPageChangeListener {

    /**
     * Position in ms to seek to once the player is prepared; -1 until restored from saved state or
     * captured in onPauseStop or onSaveInstanceState.
     */
    private int mPreviousPosition = -1;
    /**
     * Decides whether onMediaPlayerPrepared calls start; defaults to true so a freshly opened stop
     * plays, and is overwritten from the "IsPlaying" saved key.
     */
    private boolean isPlaying = true;

    /**
     * Local path of the downloaded audio_media asset; null until that download's callback runs,
     * and onResume only rebuilds the player once it is set.
     */
    private String mAudioFilePath;
    private IDataPersistence dataPersistence;
    protected RelativeLayout mLayout;
    private ImageView mBackground;
    protected ImageViewPager mViewPager;
    protected CircleIndicator mIndicator;
    protected ImagePagerAdapter imagePagerAdapter;
    protected List<Image> images = new ArrayList<Image>();
    protected ImageView arrowLeft;
    protected ImageView arrowRight;
    protected ExpandableTextView descriptionView;
    /**
     * Kept so onDestroy can stop and cancel the synchronisation task.
     */
    private RequestSynchroTaskThenPlay task;

    /**
     * initPlayer takes the synchronised path only when both this and mSynchroNTPServer are
     * non-null.
     */
    private String mSynchroURLStartVideo = null;
    private String mSynchroNTPServer = null;

    /**
     * Set asynchronously by onServiceConnected; stays null if onDestroy runs before the service
     * connects, in which case the infrared pause is skipped.
     */
    private TriggeringService.TriggeringBinder triggeringBinder;

    /**
     * SwitchImageAuto leaves the gallery alone until the clock passes this time; user touches push
     * it pauseSwitchAuto ms ahead, and seekTo resets it to now.
     */
    private long restartSwitchImageTime = System.currentTimeMillis();
    /**
     * Loop flag for SwitchImageAuto: set in initStopActivity when any image has a timecode other
     * than -1, cleared in onDestroy to end the loop.
     */
    protected boolean switchImageRunning = false;
    /**
     * Written by the worker thread and read by its UI-thread runnable; -1 means no timecode has
     * been reached yet.
     */
    private int imageToDisplay = -1;
    /**
     * Set around setCurrentItem so an automatic page change is not started while another is in
     * progress.
     */
    private boolean imageIsChanging = false;
    /**
     * Delay in ms after a user gesture before automatic paging resumes; with 4000, a swipe at
     * t=10000 blocks switching until t=14000.
     */
    private long pauseSwitchAuto = 4000;

    /**
     * Defaults that the theme properties override first and the stop's own properties override
     * last.
     */
    private boolean displayBubbles = true;
    private boolean displayArrows = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Both the visioguide mode and the resource flag must hold; otherwise losing focus has no
        // effect here.
        if (VisioguideManager.isVisioguide(this)
                && getResources().getBoolean(R.bool.visio_disable_power_button)) {
            // Close system dialogs (e.g. the power menu) when focus is lost
            if (!hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        // Super runs first so mStop and mTour are available, and the layout must be set before any
        // findViewById below.
        super.initStopActivity(savedInstanceState);
        setContentView(R.layout.stop_audio);

        isActivityActive = true;

        //DETECTION SAVEDINSTANCESTATE
        if (savedInstanceState != null) {
            // Keys are checked before reading so missing entries keep the field defaults (-1 and
            // true).
            if (savedInstanceState.containsKey("PreviousPosition")) {
                mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
            }

            if (savedInstanceState.containsKey("IsPlaying")) {
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }

        mLayout = (RelativeLayout) findViewById(R.id.stop_audio_root_layout);
        mLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_player_audio_bg_color", Color.WHITE));
        // Runs on every layout pass and pads the caption's bottom by the controller's height only
        // while the controller is showing, so the caption is not hidden under it.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mediaController != null) {
                    descriptionView.setPadding(0, 0, 0, mediaController.isShowing() ? mediaController.getMeasuredHeight() : 0);
                }
            }
        });

        mBackground = (ImageView) findViewById(R.id.stop_audio_background_imageview);
        mViewPager = (ImageViewPager) findViewById(R.id.stop_audio_viewpager);
        mIndicator = (CircleIndicator) findViewById(R.id.stop_audio_indicator);
        arrowLeft = (ImageView) findViewById(R.id.stop_audio_arrow_letf);
        arrowRight = (ImageView) findViewById(R.id.stop_audio_arrow_right);
        descriptionView = (ExpandableTextView) findViewById(R.id.stop_audio_description);
        mViewPager.addOnPageChangeListener(this);
        // Returns false so the pager still receives the gesture and swipes; the listener only
        // postpones automatic paging.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                return false;
            }
        });

        // Arrows step one page; onPageSelected disables the left arrow on page 0 and the right one
        // on the last page.
        arrowLeft.setOnClickListener(
                v -> {
                    restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                }
        );
        arrowRight.setOnClickListener(
                v -> {
                    restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
        );

        // One persistence instance serves the theme background, the downloads and the
        // synchronisation task.
        dataPersistence = new DataFilesPersistence(this);

//        set background image from theme
        if (ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image") != null) {
            // The theme background is loaded first and can be replaced later by the stop's own
            // audio_bg_image download.
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source != null) {
                        Bitmap bitmap = ImageFactory.createBitmapFromFilePath(StopAudioActivity.this, source.getFilePath());
                        if (bitmap != null) {
                            mBackground.setImageBitmap(bitmap);
                        }
                    }
                }
            });
        }
//        check whether the stop has an audio file
        boolean audioFound = false;
        // A substring match on usage decides whether a media controller is built; the download
        // callback later needs usage to equal "audio_media" exactly.
        if (mStop.getAssetRefList() != null) {
            for (AssetRef assetRef : mStop.getAssetRefList()) {
                if (assetRef.getUsage().contains("audio_media")) {
                    audioFound = true;
                    break;
                }
            }
        }

        if (audioFound) {
            //        Media Controller
            try {
                // The controller class name comes from a resource and needs a public constructor
                // taking a Context; any reflection failure is printed and the finally block falls
                // back to a plain MediaController.
                Class cls = Class.forName(getResources().getString(R.string.class_mediacontroller));
                Constructor constructor = cls.getConstructor(Context.class);
                mediaController = (MediaController) constructor.newInstance(this);
            } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                e.printStackTrace();
            } finally {
                if (mediaController == null) {
                    mediaController = new MediaController(this);
                }
            }

            // OnClickListener to show or hide media controller
            mLayout.setOnClickListener(
                    v -> {
                        if (mediaController != null) {
                            if (!mediaController.isShowing()) {
                                showMediaController();
                            } else {
                                mediaController.hide();
                            }
                        }
                    }
            );
            // Returning false lets the layout's click listener above still fire.
            mLayout.setOnTouchListener(
                    (v, event) -> false
            );

            // Initialisation du mediacontroller
            mediaController.setAnchorView(mLayout);
            // The play button stays hidden until onMediaPlayerPrepared makes it visible.
            mediaController.getPlayButton().setVisibility(View.INVISIBLE);
            showMediaController();
        }

        // Theme values are read before the property loop below, so a stop property of the same
        // name wins.
        if (ThemeManager.getInstance().getPropertyString("gallery_display_bubbles") != null){
            displayBubbles = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_bubbles"));
        }
        if (ThemeManager.getInstance().getPropertyString("gallery_display_arrows") != null){
            displayArrows = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_arrows"));
        }

        /* Recuperation des infos */
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            // Every matching property overwrites the previous value, so if a stop has both
            // "description" and "audio_description", the one later in the list is kept.
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("description") ||
                        property.getName().equalsIgnoreCase("poi_description") ||
                        property.getName().equalsIgnoreCase("audio_description")) {

                    mDescription = property.getProperty();
                }

                if (property.getName().equalsIgnoreCase("audio_synchro_ntp_server")) {
                    mSynchroNTPServer = property.getProperty();
                }

                if (property.getName().equalsIgnoreCase("audio_synchro_url_start_video")) {
                    mSynchroURLStartVideo = property.getProperty();
                }
                if (property.getName().equalsIgnoreCase("gallery_display_bubbles")) {
                    displayBubbles = Boolean.parseBoolean(property.getProperty());
                }
                if (property.getName().equalsIgnoreCase("gallery_display_arrows")) {
                    displayArrows = Boolean.parseBoolean(property.getProperty());
                }
            }
        }
//        Get the images
        images = TourMLManager.getInstance().getImages(mTour, mStop);
        // One image with a timecode other than -1 is enough to enable timecode-driven paging.
        for (Image image : images) {
            if (image.timecode != -1) {
                switchImageRunning = true;
            }
        }

        // The description is turned into embedded HTML once here and later passed as-is to the
        // description activity.
        mDescription = formatAudioDescription(mDescription);

        downloadStopAudioAssets();

        // The binding is used only in onDestroy, to reach the infrared triggering manager.
        Intent service = new Intent(this, TriggeringService.class);
        bindService(service, this, Context.BIND_AUTO_CREATE);
    }

    private void downloadStopAudioAssets() {
        // Each downloaded asset is dispatched on its exact usage string: "audio_media" sets up the
        // player, "image" fills a gallery bitmap and "audio_bg_image" replaces the background.
        DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onStartDownload() {
            }

            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                if (downloadAsset.getAssetRef().getUsage().equals("audio_media")) {
                    // Only the asset's first source is looked up.
                    dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (source == null) {
                                return;
                            }
                            // Stored before the activity check so that, if the activity is paused,
                            // onResume finds the path and builds the player then.
                            mAudioFilePath = source.getFilePath();
                            runOnUiThread(
                                    () -> {
                                        if (StopAudioActivity.this.isActivityActive)
                                            initPlayer(true);
                                    }
                            );
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // With init false the direct path sets no data source and only hides
                            // the progress bar.
                            initPlayer(false);
                        }
                    });
                }

                /* Download Images */
                if (downloadAsset.getAssetRef().getUsage().equals("image") && downloadAsset.getAsset().getSourceList() != null && downloadAsset.getAsset().getSourceList().get(0) != null) {
                    dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (source == null) {
                                return;
                            }

                            Bitmap bitmap = ImageFactory.createBitmapFromFilePath(StopAudioActivity.this, source.getFilePath());
                            if (bitmap == null) {
                                return;
                            }
                            // Mise à jour de l'image correpondante
                            for (Image image : images) {
                                // Every image whose id matches the asset gets the bitmap, and then
                                // the whole pager is rebuilt on the UI thread.
                                if (image.id.equals(downloadAsset.getAsset().getId())) {
                                    image.bitmap = bitmap;
                                }
                            }
                            runOnUiThread(()->{
                                    updateViewPager();
                            });
                        }
                    });
                }

                /* Download Stop Backgorund */
                if (downloadAsset.getAssetRef().getUsage().equals("audio_bg_image") && downloadAsset.getAsset().getSourceList() != null && downloadAsset.getAsset().getSourceList().get(0) != null) {
                    dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (source == null) {
                                return;
                            }
                            LOG.debug("asset.getFilePath() " + source.getFilePath());
                            Bitmap bitmap = ImageFactory.createBitmapFromFilePath(StopAudioActivity.this, source.getFilePath());
                            if (bitmap == null) {
                                return;
                            }
                            // The view update is posted to the UI thread because persistence
                            // callbacks are not assumed to run there.
                            runOnUiThread(
                                    () -> mBackground.setImageBitmap(bitmap));
                        }
                    });
                }
            }

            @Override
            public void onCancelDownloadTask(String message) {
            }
        });
    }
    /**
     * Rebuilds the adapter from all images, passing a null bitmap for each image not downloaded
     * yet. It keeps the current page only if an adapter already existed and reapplies the stop's
     * fullscreen and scaling settings. The last step re-selects the page after the pager has
     * processed the new adapter.
     */
    protected void updateViewPager() {
//        pass only bitmaps to Adapter.
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        for (Image image : images) {
            bitmaps.add(image.bitmap);
        }
        int pageToSelect = 0;
        if (mViewPager.getAdapter() != null) {
            pageToSelect = mViewPager.getCurrentItem();
        }
        imagePagerAdapter = new ImagePagerAdapter(bitmaps,
                v -> {
                    restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                    if (mediaController != null) {
                        if (!mediaController.isShowing()) {
                            showMediaController();
                        } else {
                            hideMediaController();
                        }
                    }
                },
                (position, positionOffset, positionOffsetPixels) -> restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto
        );

        String galleryDisplayImageFullscreen = TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen");
        // Only the value "true", in any case, enables fullscreen; null or anything else disables
        // it.
        if (galleryDisplayImageFullscreen != null && galleryDisplayImageFullscreen.toLowerCase().equals("true")) {
            imagePagerAdapter.setImageFullScreen(true);
        } else {
            imagePagerAdapter.setImageFullScreen(false);
        }

        String imageScalingType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");
        if (imageScalingType != null) {
            imagePagerAdapter.setImageScalingType(imageScalingType);
        }
        mViewPager.setAdapter(imagePagerAdapter);
        mViewPager.setCurrentItem(pageToSelect);
        updateArrowsAndBubblesVisibility();
        // The page index is copied into a final local so the posted lambda can use it.
        final int i = pageToSelect;
        mViewPager.post(
             ()->onPageSelected(i)
        );
    }

    /**
     * Bubbles and arrows appear only when there is more than one image and their flag is set; for
     * example, one image with displayArrows true leaves the arrows invisible. The indicator is
     * reattached because the adapter may have been replaced.
     */
    public void updateArrowsAndBubblesVisibility() {
        //        Update ArrowAndBubbles Visibility
        if (images.size() > 1 && displayBubbles) {
            if (displayBubbles) {
                mIndicator.setVisibility(View.VISIBLE);
                mIndicator.setViewPager(mViewPager);
            }
        } else {
            mIndicator.setVisibility(View.GONE);
        }
        if (!(images.size() > 1 && displayArrows)) {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        } else if (displayArrows) {
            arrowLeft.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * init is true when the audio file is available. The first page's caption is refreshed after
     * layout.
     */
    protected void initPlayer(boolean init) {
        mViewPager.post(
                () -> onPageSelected(0));
        // On vérifie s'il y a besoin de synchroniser l'audio
        if (mSynchroNTPServer != null && mSynchroURLStartVideo != null) {
            // In the synchronised path the controller is disabled and hidden, and the task is
            // given the player with its data source already set when init is true.
            mediaController.setEnabled(false);
            mediaController.hide();
            mediaController.updateStates();
            mediaPlayerController = new MediaPlayerController(null);
            if (init) mediaPlayerController.setDataSource(new File(mAudioFilePath), null);
            task = new RequestSynchroTaskThenPlay(this, dataPersistence, mTour, mSynchroNTPServer, mSynchroURLStartVideo, mediaPlayerController);
            // On API 11 and above the task is put explicitly on the serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            // In the direct path the controller drives this activity as its player interface.
            mediaPlayerController = new MediaPlayerController(null);
            mediaController.setMediaPlayer(this);

            // Chargement de l'audio
            if (init) {
                // The description button is wired only when the stop has a description, and
                // opening it logs an analytics event before starting the activity.
                if (hasDescription()) {
                    mediaController.setDescriptionListener(
                            v -> {
                                // GOOGLE ANALYTICS TRACK AUDIO DESCRIPTION OPEN
                                final Bundle bundle = new Bundle();
                                bundle.putString(StopAudioActivity.this.getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
                                bundle.putString(StopAudioActivity.this.getResources().getString(R.string.analytics_parameter_poi_title), mStop.getGATitle());
                                FirebaseAnalytics.getInstance(StopAudioActivity.this).logEvent(StopAudioActivity.this.getResources().getString(R.string.analytics_event_select_audiodescription), bundle);

                                // The target activity class name comes from a resource; if it
                                // cannot be resolved, the click does nothing.
                                final Class<?> classtoload = ClassUtils.getClassFromClassName(getResources().getString(R.string.intent_stop_html));
                                if (classtoload == null) {
                                    return;
                                }
                                final Intent intent = new Intent(StopAudioActivity.this, classtoload);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("tour", mTour.getId());
                                intent.putExtra("stop", mStop.getId());
                                intent.putExtra("html", mDescription);
                                intent.putExtra("title", mStop.getTitle());
                                intent.putExtra("EXTRA_STOP_PAUSE_AUDIO", false);
                                startActivity(intent);
                            }
                    );
                }
                playAudio();
            } else {
                mediaController.getProgressBar().setVisibility(View.GONE);
            }
        }
    }

    /**
     * The data source is set before prepare; onMediaPlayerPrepared is called on this activity when
     * preparation completes, and completion is routed to onMediaCompletion.
     */
    private void playAudio() {
        mediaPlayerController.setDataSource(new File(mAudioFilePath), null);
        mediaPlayerController.prepare(this);
        mediaPlayerController.setOnCompletionListener(this);
    }

    protected String formatAudioDescription(String value) {
        // Null passes through unchanged, so a stop without a description keeps mDescription null.
        if (value == null) {
            return null;
        }

        // On formate le texte de la description
        return StringFormat.embbedHTMLString(value, this, R.dimen.textBody1,
                R.dimen.webviewPadding);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu toggles the controller and is consumed only when a controller exists; any other key
        // goes to super.
        if (keyCode == KeyEvent.KEYCODE_MENU && mediaController != null) {
            if (!mediaController.isShowing()) {
                showMediaController();
            } else {
                mediaController.hide();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The player is stopped after super so audio does not continue while the activity closes.
        if (mediaPlayerController != null) {
            mediaPlayerController.stop();
        }

        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any exception from the player is printed and not rethrown, so the state save does not
        // fail.
        try {
            // The cast truncates a long position to an int, which is valid for durations under
            // about 24.8 days. When the player is already released, the position kept by
            // onPauseStop and the playing state it will resume with are saved instead.
            if (mediaPlayerController != null) {
                mPreviousPosition = (int) mediaPlayerController.getCurrentPosition();
            }
            outState.putInt("PreviousPosition", mPreviousPosition);
            outState.putBoolean("IsPlaying", mediaPlayerController != null ? mediaPlayerController.isPlaying() : isPlaying);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPauseStop() {
        // The position is captured before release, and nulling the controller is what makes
        // onResume rebuild the player with initPlayer(true); isPlaying is left as it was.
        super.onPauseStop();

        if (mediaPlayerController != null) {
            mPreviousPosition = (int) mediaPlayerController.getCurrentPosition();
            mediaPlayerController.release();
            mediaPlayerController = null;
        }
    }

    @Override
    public void onDestroy() {
        // Teardown releases the player and controller, stops the image thread, stops the
        // synchronisation task, recycles every downloaded bitmap, optionally pauses infrared
        // triggering and unbinds the service.
        super.onDestroy();
        if (mediaPlayerController != null) {
            mediaPlayerController.release();
            mediaPlayerController = null;
        }
        if (mediaController != null) {
            mediaController.removeAllViews();
            mediaController = null;
        }
        try {
            // Clearing the flag ends the loop at its next check, and interrupt wakes the thread
            // from sleep, which throws and exits run through its outer catch.
            switchImageRunning = false;
            if (switchImageAuto != null) {
                switchImageAuto.interrupt();
                switchImageAuto = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (task != null) {
            task.stopProcessing();
            task.cancel(true);
        }
        if (images != null) {
            for (Image image : images) {
                if (image.bitmap != null) {
                    image.bitmap.recycle();
                }
            }
        }
        if (ThemeManager.getInstance().getProperty("visio_infrared_disabled_during_ms_when_quit_a_stop") != null) {
//			PAUSE INFRARED
            if (triggeringBinder != null) {
                IInfraredTriggeringManager infraredTriggeringManager = (IInfraredTriggeringManager) triggeringBinder.getTriggeringManager("MANAGER_TYPE_INFRARED");
                if (infraredTriggeringManager != null) {
                    // The property string is passed unchanged as the pause duration.
                    infraredTriggeringManager.pauseInfraredTriggeringDuring(ThemeManager.getInstance().getProperty("visio_infrared_disabled_during_ms_when_quit_a_stop"));
                }
            }
        }
        try {
            // unbindService throws if the activity is not bound, and that exception is ignored
            // here.
            unbindService(this);
        } catch (Exception e) {

        }
    }

    @Override
    public void seekTo(int i) {
        // Resetting to now lets the next SwitchImageAuto pass jump straight to the image for the
        // new position.
        restartSwitchImageTime = System.currentTimeMillis();
        super.seekTo(i);
    }

    /**
     * False between onPause and onResume; the audio download callback reads it to decide whether
     * to build the player immediately.
     */
    public boolean isActivityActive = true;

    @Override
    protected void onPause() {
        super.onPause();
        isActivityActive = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityActive = true;

        // This rebuilds the player after onPauseStop released it, or when the download finished
        // while the activity was paused.
        if (mAudioFilePath != null) {
            if (mediaPlayerController == null)
                initPlayer(true);
        }
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_audio), getResources().getString(R.string.analytics_screen_poi_audio));

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        triggeringBinder = (TriggeringService.TriggeringBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        triggeringBinder = null;
    }

    @Override
    public void onMediaPlayerPrepared() {
        // The progress bar gives way to the play button once the audio is ready.
        mediaController.getProgressBar().setVisibility(View.GONE);
        mediaController.getPlayButton().setVisibility(View.VISIBLE);
        // Playback starts before the seek; when a state restore left mPreviousPosition at -1,
        // seekTo receives that value.
        if (isPlaying) {
            start();
        }

        seekTo(mPreviousPosition);
        mediaController.setEnabled(true);
        showMediaController();
        mediaController.updateStates();
        // Any previous worker is interrupted before a new one starts, so repeated preparations
        // leave a single SwitchImageAuto running.
        if (switchImageRunning) {
            if (switchImageAuto != null) switchImageAuto.interrupt();
            switchImageAuto = new SwitchImageAuto();
            switchImageAuto.start();
        }
        checkSync();
    }

    @Override
    public void onMediaCompletion() {
        // After super handles completion, the track is rewound to the start.
        super.onMediaCompletion();
        seekTo(0);
    }

    @Override
    public void onPageSelected(int position) {
        try {
            String imageDescription = "";
            if (images.get(position).description != null) {
                imageDescription += images.get(position).description;
                imageDescription = imageDescription.replaceAll("<p>", "").replaceAll("</p>", "");
            } else {
                if (images.get(position).title != null) {
                    imageDescription = "<b>" + images.get(position).title + "</b>";
                }
                if (images.get(position).legend != null) {
                    if (images.get(position).title != null) {
                        imageDescription += "<br />";
                    }
                    imageDescription += "<i>" + images.get(position).legend + "</i>";
                }
                if (images.get(position).copyright != null) {
                    if (images.get(position).title != null || images.get(position).legend != null) {
                        imageDescription += "<br />";
                    }
                    imageDescription += images.get(position).copyright;
                }
            }

            if (imageDescription.length() > 0) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(Html.fromHtml(imageDescription));
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            if (position == 0) {
                arrowLeft.setEnabled(false);
            } else {
                arrowLeft.setEnabled(true);
            }
            if (position == images.size() - 1) {
                arrowRight.setEnabled(false);
            } else {
                arrowRight.setEnabled(true);
            }
//        reset Zoom
            imagePagerAdapter.resetScaleImage(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // Switches the displayed image according to the audio position and the images' timecodes
    private class SwitchImageAuto extends Thread {
        /**
         * About every 333 ms (1000 / 3 in integer maths), while the player is playing and the
         * restart time has passed, the worker scans all images. It keeps the last one in list
         * order whose timecode the position has reached: timecodes [-1, 0, 5000, 12000] at
         * position 7000 give index 2. The page change is then posted to the UI thread.
         */
        @Override
        public void run() {
            try {
                while (switchImageRunning) {
                    if (mediaPlayerController != null) {
                        if (mediaPlayerController.isPlaying()) {
                            try {
                                if (switchImageRunning && System.currentTimeMillis() > restartSwitchImageTime) {
                                    imageToDisplay = -1;
                                    int currentImageToDisplay = 0;
                                     for (Image image : images) {
                                        if (image.timecode != -1) {
                                            if (mediaPlayerController.getCurrentPosition() >= image.timecode) {
                                                imageToDisplay = currentImageToDisplay;
                                            }
                                        }
                                        currentImageToDisplay++;
                                    }
                                    runOnUiThread(
                                            () -> {
                                                try {
                                                    // Pages only when an image was found, it differs
                                                    // from the current page, and no change is already in
                                                    // progress.
                                                    if (imageToDisplay != -1 && imageToDisplay != mViewPager.getCurrentItem() && !imageIsChanging) {
                                                        imageIsChanging = true;
                                                        if (imageToDisplay != -1 && imageToDisplay != mViewPager.getCurrentItem()) {
                                                            mViewPager.setCurrentItem(imageToDisplay);
                                                        }
                                                        imageIsChanging = false;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    imageIsChanging = false;
                                                }

                                            }
                                    );
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The sleep is outside the playing check, so the loop keeps polling while
                    // playback is paused.
                    sleep(1000 / 3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The current worker; replaced in onMediaPlayerPrepared, and interrupted and cleared in
     * onDestroy.
     */
    private SwitchImageAuto switchImageAuto;

}
