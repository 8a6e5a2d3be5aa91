/*
 * Shows the outcome screen after a quiz, with the intent's victory flag (true when absent)
 * choosing the stop property prefix "quizz_answer_" or "quizz_lose_". Setup fills the message and
 * text from those properties, colours the banner from the theme, downloads the outcome audio and
 * then the stop's assets, plays the audio and shows the image when its asset arrives. It also
 * marks the outcome's next stop as visited and adds the outcome's points to the tour score once.
 * isActivityActive, kept by the lifecycle callbacks, gates audio start from the download
 * callbacks.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.ImageFactory;

public class StopQuizzAnswerActivity extends StopActivity {

    private static final String LOG_TAG = StopQuizzAnswerActivity.class.getSimpleName();
    /**
     * StopQuizzActivity sets this boolean extra; isVictory reads true when it is missing.
     */
    public static final String EXTRA_VICTORY = "VICTORY";

    private ImageView image;

    private ProgressBar pg;

    private MediaPlayer mp;

    private String audioFilePath;

    /**
     * -1 means no saved position, and playAudio seeks only for other values.
     */
    private int previousPosition = -1;

    /**
     * Restored from saved state so a paused track stays paused after recreation; playAudio starts
     * playback only when true.
     */
    private boolean isPlaying = true;

    /**
     * Stays null until a decodable image file is loaded; displayImage hides the image view while
     * it is null.
     */
    private Bitmap bitmapAnswer = null;

    private Asset audio = null;

    private IDataPersistence dataPersistence;

    /**
     * False after onPause or onStop and true again after onStart or onResume; the audio callback
     * checks it before starting playback.
     */
    private boolean isActivityActive = true;

    /**
     * Set once initializeBitmap has run, whether or not a bitmap was obtained.
     */
    boolean imageAnswerInitialized = false;

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        //Step 1 : inflate the view

        setContentView(R.layout.stop_quizz_answer);

        isActivityActive = true;


        // Retrieve existing instance
        if (savedInstanceState != null) {

            // Retrieve previous position
            if (savedInstanceState.containsKey("PreviousPosition")) {
                previousPosition = savedInstanceState.getInt("PreviousPosition");
            }

            // Retrieve playing state
            if (savedInstanceState.containsKey("PreviousPosition")) {
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }

        TextView message = findViewById(R.id.stop_quizz_answer_message);
        TextView text = findViewById(R.id.stop_quizz_answer_text);
        image = findViewById(R.id.stop_quizz_answer_image);

        pg = this.findViewById(R.id.stop_quizz_answer_pg);
        // The progress bar stays visible until displayImage hides it.
        pg.setVisibility(View.VISIBLE);

        // The banner is recoloured only when the theme defines a colour for this outcome;
        // otherwise the layout's own background stays.
        if (isVictory() && ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer") != null) {
            message.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer"));
        } else if (!isVictory() && ThemeManager.getInstance().getProperty("theme_quizz_color_banner_wrong_answer") != null) {
            message.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_wrong_answer"));
        }

        dataPersistence = new DataFilesPersistence(this);


        // Names match case-insensitively against the prefixed key, so a defeat screen reads
        // "quizz_lose_text" and "quizz_lose_message"; a later matching property overwrites an
        // earlier one.
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase(getPropKey("text"))) {
                    text.setText(property.getProperty());
                }
                if (property.getName().equalsIgnoreCase(getPropKey("message"))) {
                    message.setText(property.getProperty());
                }
            }
        }

        // Asset usages take the same prefix, so a victory looks up "quizz_answer_audio" and
        // "quizz_answer_image".
        audio = TourMLManager.getInstance().getAsset(mTour, mStop, getPropKey("audio"));
        final Asset assetImage = TourMLManager.getInstance().getAsset(mTour, mStop, getPropKey("image"));

        // With no image asset, displayImage runs now, hiding the progress bar and, as bitmapAnswer
        // is still null, the image view.
        if (assetImage == null) {
            displayImage();
        }

        //Step 2 : get the stop's assets, download and display them if needed
        if (audio != null) {
            // Stop assets are requested from the audio callback, so the image download waits for
            // the audio; without audio they are requested at once.
            downloadAssetAudio();
        } else {
            downloadStopQuizzAssets();
        }

        // getChainingStop prefers the outcome's own "next" property before the parent's choice.
        Stop stopNext = getChainingStop();
        if (stopNext != null) {
            ScenarioManager.visitStop(this, mTour, stopNext);
        }

        // update score if quiz has a valid points property, once: not again on a recreation
        if (savedInstanceState == null) {
            // Saved state means a recreation, so points are added only when the screen is first
            // opened.
            updateScore();
        }
    }

    private void downloadAssetAudio() {

        if (audio != null) {

            // Fetches the outcome audio, resolves its local file path, then plays it and starts
            // the stop asset download.
            DownloadManager.getInstance().downloadAsset(this, audio, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
                    Log.d(getClass().getSimpleName(), "DOWNLOAD Started in quizz ANSWER activity");

                }

                @Override
                public void onDownloadedAsset(DownloadAsset asset) {
                    Log.d(getClass().getSimpleName(), "Complete audio asset downlaod");

                    // Only the first source of the audio asset is used; the callback stores its
                    // file path.
                    dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            audioFilePath = source.getFilePath();
                        }
                    });

                    // playAudio does nothing if audioFilePath is still null when this runs.
                    runOnUiThread(() -> {
                        if (isActivityActive) {
                            playAudio();
                        }
                        // Runs even when the screen is inactive, so the image is still fetched.
                        downloadStopQuizzAssets();
                    });
                }

            });
        } else {
            Log.d(getClass().getSimpleName(), "Audio is null");
        }
    }

    /**
     * Download the stop's attached assets
     * and display the answer image once it is received
     */
    private void downloadStopQuizzAssets() {


        // The callback fires per downloaded asset; only the one whose usage equals the outcome's
        // image key is rendered.
        DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence,
                new DownloadAssetHandler() {
                    @Override
                    public void onStartDownload() {
                        Log.d(getClass().getSimpleName(), "DOWNLOAD STARTED Quizz ANSWER");
                    }

                    @Override
                    public void onDownloadedAsset(final DownloadAsset asset) {

                        // Render content if needed
                        if (asset.getAssetRef().getUsage().equals(getPropKey("image"))) {
                            Log.d(getClass().getSimpleName(), "image received");

                            // Decoding and the view update both run on the UI thread, after which
                            // the progress bar is hidden.
                            runOnUiThread(() -> {
                                initializeBitmap(asset.getAsset());
                                displayImage();
                            });
                        }
                    }
                });
    }

    /**
     * Initialize the bitmap
     *
     * @param asset : the image asset from which to get the bitmap
     */
    private void initializeBitmap(Asset asset) {
        // Only the first source is read; with no source list the load is skipped but the flag
        // below is still set.
        if (asset.getSourceList() != null && asset.getSourceList().get(0) != null) {
            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    // A missing source leaves bitmapAnswer as it was.
                    if (source == null) {
                        return;
                    }

                    Bitmap bitmapTmp = ImageFactory.createBitmapFromFilePath(StopQuizzAnswerActivity.this, source.getFilePath());
                    // A failed decode keeps any earlier bitmap rather than clearing it.
                    if (bitmapTmp != null) {
                        bitmapAnswer = bitmapTmp;
                    }
                }
            });
        }
        imageAnswerInitialized = true;

    }

    private void playAudio() {
        if (audioFilePath != null) {
            try {
                // A fresh player is prepared synchronously on each call; any exception is printed
                // and leaves playback off.
                mp = new MediaPlayer();
                mp.setDataSource(audioFilePath);
                mp.prepare();

                // If loaded for the first time, set the previous position if it exists
                if (previousPosition != -1) {
                    mp.seekTo(previousPosition);
                }

                if (isPlaying) {
                    mp.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the progress bar and displays the answer image,
     * or hides the image view if there is no image
     */
    private void displayImage() {
        // Hidden in every case, whether or not an image is shown.
        pg.setVisibility(View.GONE);
        Log.d(getClass().getSimpleName(), "displayImage");
        if (bitmapAnswer != null) {
            image.setImageBitmap(bitmapAnswer);
        } else {
            // GONE rather than INVISIBLE, so the layout closes the gap.
            image.setVisibility(View.GONE);
        }
    }

    @Override
    public void finishActivity() {
        //finish the activity
        finish();
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isActivityActive = false;
        // The player is released here only; pause and stop leave it as it is.
        if (mp != null) {
            mp.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityActive = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityActive = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityActive = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        try {
            if (mp != null) {
                // Capturing the position and real playing state lets playAudio resume at the same
                // point with the same state after recreation.
                previousPosition = mp.getCurrentPosition();
                savedInstanceState.putInt("PreviousPosition", previousPosition);
                savedInstanceState.putBoolean("IsPlaying", mp.isPlaying());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean isVictory() {
        // Defaults to true, so an intent without the extra shows the victory screen.
        return getIntent().getBooleanExtra(EXTRA_VICTORY, true);
    }

    private String getPropKey(String key) {
        // For example, getPropKey("points") gives "quizz_answer_points" on victory and
        // "quizz_lose_points" on defeat.
        return (isVictory() ? "quizz_answer_" : "quizz_lose_") + key;
    }

    private void updateScore() {
        Log.d(LOG_TAG, "updateScore()");
        final String key = getPropKey("points");
        String pointsStr = TourMLManager.getInstance().getProperty(mStop, key);
        if (pointsStr != null) {
            try {
                // A value such as "10" passes 10 to addToScore; a value such as "ten" throws, is
                // logged, and leaves the score untouched.
                int points = Integer.parseInt(pointsStr);
                ScenarioManager.addToScore(this, mTour, points);
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "updateScore: failed to parse points '" + pointsStr + "'", e);
            }
        } else {
            Log.d(LOG_TAG, "updateScore: no score defined in " + key);
        }
    }

    @Override
    protected Stop getChainingStop() {
        // When the outcome's "next" property exists, the parent is never consulted, even if the id
        // matches no stop.
        String stopId = TourMLManager.getInstance().getProperty(mStop, getPropKey("next"));
        if (stopId != null) {
            return TourMLManager.getInstance().getStopById(mTour, stopId);
        }
        return super.getChainingStop();
    }
}
