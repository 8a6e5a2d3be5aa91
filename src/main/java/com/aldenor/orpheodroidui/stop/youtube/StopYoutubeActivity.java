/*
 * Shows a tour stop as a YouTube player laid over a themed background image. initStopActivity does
 * all the setup in order: it inflates the layout, starts an asynchronous load of the theme's
 * background asset through the file persistence layer, and scans the stop's properties for a
 * youtube_url. It then initializes the player fragment, whose success callback loads the video.
 * youtubeURL is filled before initialize is called, so the callback can read it once the player is
 * ready. pause and resume do nothing, and finishActivity closes the activity.
 */
package com.aldenor.orpheodroidui.stop.youtube;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.ImageFactory;

public class StopYoutubeActivity extends StopActivity {

    private ImageView mBackground;

    private String youtubeURL;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // In visioguide mode with the power-button resource flag on, losing window focus, as
        // happens when a system dialog opens over the activity, sends the CLOSE_SYSTEM_DIALOGS
        // broadcast to dismiss it.
        super.onWindowFocusChanged(hasFocus);
        if (VisioguideManager.isVisioguide(this)) {
            if (getResources().getBoolean(R.bool.visio_disable_power_button)) {
                if (!hasFocus) {
                    Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                    sendBroadcast(closeDialog);
                }
            }
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {

        setContentView(R.layout.stop_youtube);

        // Both views are looked up in the layout set just above, so setContentView must come
        // first.
        mBackground = (ImageView) findViewById(R.id.stop_youtube_background_imageview);

        YouTubePlayerSupportFragment youTubePlayerFragment = (YouTubePlayerSupportFragment) getSupportFragmentManager()
                .findFragmentById(R.id.youtube_fragment);
        IDataPersistence dataPersistence = new DataFilesPersistence(this);
        // The background is replaced only when the theme defines this asset. A null source or a
        // bitmap that fails to decode leaves the layout's default image, and only the decode
        // failure is logged.
        if (ThemeManager.getInstance().getAssetUri("theme_html_bg_image") != null) {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_html_bg_image"),
                    new PersistenceHandler() {

                        @Override
                        public void onSuccessLoadSource(SourceDB sourceDB) {
                            if (sourceDB != null) {
                                Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopYoutubeActivity.this,
                                        sourceDB.getFilePath());
                                if (bmp != null) {
                                    mBackground.setImageBitmap(bmp);
                                } else {
                                    Log.d(getClass().getSimpleName(), "bmp is null");
                                }
                            }
                        }
                    });
        }

        // If several properties are named youtube_url, the loop keeps the last one. A stop without
        // one leaves youtubeURL null, so the player initializes without loading a video.
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property prop : mStop.getPropertySet().getList()) {
                if (prop.getName().equals("youtube_url")) {
                    youtubeURL = prop.getProperty();
                }
            }
        }
        youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                    boolean wasRestored) {
                if (youtubeURL != null) {
                    player.loadVideo(
                            youtubeURL.replace("https://youtu.be/", "").replace("https://www.youtube.com/watch?v=", ""));
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                    YouTubeInitializationResult errorReason) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports this screen to Firebase Analytics on every resume, using the same string for the
        // screen name and the class override.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this,
                getResources().getString(R.string.analytics_screen_poi_youtube),
                getResources().getString(R.string.analytics_screen_poi_youtube));

    }
}
