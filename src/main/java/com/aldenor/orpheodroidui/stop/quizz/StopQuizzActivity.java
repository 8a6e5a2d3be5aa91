package com.aldenor.orpheodroidui.stop.quizz;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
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
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

import java.util.HashMap;

/**
 * This abstract class is a generic representation of a Quizz.
 * It implements basic rules and behaviour.
 * It descends from StopActivity.
 * In this class, the parameters of the quizz are present: the answer indexes and the question.
 * This class provides the logic to validate an answer and animations to indicate the validation to the user.
 *
 */
public abstract class StopQuizzActivity extends StopActivity {

    /**
     * Bundle keys for state that survives recreation: audio position, play state and found
     * answers.
     */
    private static final String SAVED_INSTANCE_PREVIOUS_POSITION = "PreviousPosition";
    private static final String SAVED_INSTANCE_IS_PLAYING = "IsPlaying";
    private static final String SAVED_INSTANCE_ANSWERS = "SAVED_INSTANCE_ANSWERS";
    protected IDataPersistence dataPersistence;
    /**
     * The indexes of the right answers.
     */
    protected String[] answersIndex;
    /**
     * The audio file path.
     */
    protected String audioFilePath;
    /**
     * The mp.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * The previousPosition.
     */
    protected int previousPosition = -1;
    /**
     * The isPlaying.
     */
    protected boolean isPlaying = true;

    /**
     * A map containing the answers found by the user
     */
    protected HashMap<String, Boolean> answers = new HashMap<>();

    /**
     * True if the user clicked an answer and we are waiting for the animation to end
     * False if the user can click on answers
     */
    protected boolean checkingAnswer = false;


    /**
     * Read from the "quizz_question_text" property.
     */
    protected String question;

    protected TextView questionTextView;

    /**
     * Corrects answer background color
     */
    protected int colorRightAnswer;

    /**
     * Wrong answer background color
     */
    protected int colorWrongAnswer;

    /**
     * Cleared in onStop so an audio callback that arrives after the screen is hidden does not
     * start playback.
     */
    protected boolean isActivityActive = true;

    /**
     * Restores saved state before the audio download, so playAudio resumes at the saved position
     * and play state.
     */
    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        dataPersistence = new DataFilesPersistence(this);

        // Retrieve existing instance
        if (savedInstanceState != null) {

            // Retrieve previous position
            if (savedInstanceState.containsKey(SAVED_INSTANCE_PREVIOUS_POSITION)) {
                previousPosition = savedInstanceState.getInt(SAVED_INSTANCE_PREVIOUS_POSITION);
            }

            // Retrieve playing state
            if (savedInstanceState.containsKey(SAVED_INSTANCE_IS_PLAYING)) {
                isPlaying = savedInstanceState.getBoolean(SAVED_INSTANCE_IS_PLAYING);
            }

            // Retrieve answers
            if (savedInstanceState.containsKey(SAVED_INSTANCE_ANSWERS)) {
                // Replaces the empty default map, so answers found before recreation are kept.
                answers = (HashMap<String, Boolean>) savedInstanceState.getSerializable(SAVED_INSTANCE_ANSWERS);
            }
        }

        colorRightAnswer = ThemeManager.getInstance().getColor("theme_quizz_color_right_answer", Color.GREEN);
        colorWrongAnswer = ThemeManager.getInstance().getColor("theme_quizz_color_wrong_answer", Color.RED);

        // Get to stop's properties
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("quizz_question_text")) {
                    question = property.getProperty();
                } else if (property.getName().equalsIgnoreCase("quizz_answers_index")) {
                    String answersValue = property.getProperty();
                    if (answersValue != null) {
                        answersIndex = answersValue.trim().split("\\s+");
                    }
                }
            }
        }

        // audio is dereferenced in the callback via getSourceList().get(0), so the stop needs a
        // "quizz_question_audio" asset that has a source.
        Asset audio = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_audio");

        DownloadManager.getInstance().downloadAsset(this, audio, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onStartDownload() {

            }

            @Override
            public void onDownloadedAsset(final DownloadAsset asset) {

                // Resolves the file path only once, even if the handler fires again.
                if (audioFilePath == null) {

                    dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            audioFilePath = source.getFilePath();
                            if (isActivityActive) playAudio();
                        }
                    });
                }
            }


        });
    }

    private void playAudio() {
        // Does nothing until the downloaded file's path is known.
        if (audioFilePath == null) return;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.prepare();
            // -1 means no saved position, so playback starts from the beginning.
            if (previousPosition != -1) {
                mediaPlayer.seekTo(previousPosition);
            }
            if (isPlaying) {
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Covers the answer's parent view with a green background, then checks all answers after a delay.
     *
     * @param answerView : the view on which to apply the green animation
     */
    protected void animateGreen(final View answerView) {
        RelativeLayout background = new RelativeLayout(this);
        background.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        background.setBackgroundColor(colorRightAnswer);
        ((ViewGroup) answerView.getParent()).addView(background);

        // The green overlay is never removed, because the activity finishes on victory; while
        // answers are still missing, it stays on screen.
        new Handler().postDelayed(() -> {
            checkAllAnswers();
            // Clicks stay blocked for the 1300 ms animation and are re-enabled only afterwards.
            checkingAnswer = false;
        }, 1300);
    }

    /**
     * Covers the answer's parent view with a red background, removes it after a delay, then ends the quizz on
     * the defeat screen if defeat is enabled.
     *
     * @param answerView : the view on which to apply the red animation
     */
    private void animateRed(final View answerView) {
        RelativeLayout background = new RelativeLayout(this);
        background.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        background.setBackgroundColor(colorWrongAnswer);
        ((ViewGroup) answerView.getParent()).addView(background);

        // The red overlay stays visible for 1300 ms before it is removed.
        new Handler().postDelayed(() -> {
            ((ViewGroup) answerView.getParent()).removeView(background);
            if (isDefeatEnabled()) {
                startAnswerActivity(false);
            }
            checkingAnswer = false;
        }, 1300);
    }


    /**
     * This method is called after the user clicked on an answer.
     * If all the right answers have been found it starts the victory answer activity.
     */
    protected void checkAllAnswers() {
        // Without configured answers the quiz never ends.
        if (answersIndex == null) return;
        boolean all_answered = true;
        for (String answerIndex : answersIndex) {
            // Every configured index must be marked true; a missing key counts as not found.
            if (answers.get(answerIndex) == null || !answers.get(answerIndex)) {
                all_answered = false;
            }
        }
        // If user finished the quizz
        if (all_answered) {
            startAnswerActivity(true);
        }
    }

    protected void startAnswerActivity(boolean isVictory) {
        Intent intent = new Intent(this, StopQuizzAnswerActivity.class);
        intent.putExtra("tour", mTour.getId());
        intent.putExtra("stop", mStop.getId());
        intent.putExtra(StopQuizzAnswerActivity.EXTRA_VICTORY, isVictory); // display different message based on result
        // Finishing first removes the quiz from the back stack, so Back skips it.
        finish();
        startActivity(intent);
    }

    /**
     * Defeat is enabled only when the stop defines "quizz_lose_text".
     */
    protected boolean isDefeatEnabled() {
        String textLoseQuizz = TourMLManager.getInstance().getProperty(mStop, "quizz_lose_text");
        return textLoseQuizz != null;
    }


    /**
     * Apply a green animation and check end of activity if the view contains the correct Tag (answer index)
     * Apply a red animation in the other case
     *
     * @param answerView : the view on which to apply animations
     */
    protected void onAnswerViewClicked(View answerView) {
        if (checkingAnswer) return;

        checkingAnswer = true;

        // checkingAnswer stays true here, so with no configured answers every later click is
        // ignored.
        if (answersIndex == null) return;

        boolean isRightAnswser = false;
        for (String answerIndex : answersIndex) {
            // Answer views must carry a String tag equal to an index; a null tag throws
            // NullPointerException.
            if (answerView.getTag().equals(answerIndex)) {
                // Marks every matching index; duplicate indexes are marked together.
                answers.put(answerIndex, true);
                isRightAnswser = true;
            }
        }
        if (isRightAnswser) {
            animateGreen(answerView);
        } else {
            animateRed(answerView);
        }
    }


    @Override
    public void finishActivity() {
        //finish the activity
        finish();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Audio that finishes downloading while the screen is hidden is not played; it is played
        // once, later, if the path arrives while active.
        isActivityActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityActive = true;

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        String screenName = getResources().getString(R.string.analytics_screen_poi_quizz);
        String screenClass = getResources().getString(R.string.analytics_screen_poi_quizz);
        analytics.setCurrentScreen(this, screenName, screenClass);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        try {
            if (mediaPlayer != null) {
                // Also updates the field, so a later playAudio in this instance resumes from here.
                previousPosition = mediaPlayer.getCurrentPosition();
                savedInstanceState.putInt(SAVED_INSTANCE_PREVIOUS_POSITION, previousPosition);
                savedInstanceState.putBoolean(SAVED_INSTANCE_IS_PLAYING, mediaPlayer.isPlaying());
            }
            if (answers != null) {
                // HashMap is Serializable, which lets the map go through the Bundle.
                savedInstanceState.putSerializable(SAVED_INSTANCE_ANSWERS, answers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
