/*
 * Robolectric tests of the museum-en quiz stops: texts, images, puzzle and code quizzes, each
 * checked through the answer screen it opens and the score that ScenarioManager keeps for the
 * tour. open, text, serveChangedSample, startTourFromLanguages and the from field come from
 * StopTest. answerScreen advances the paused main looper past the answer animation and builds any
 * result activity the quiz started, so most tests run without waiting. The asset test instead
 * holds AsyncTask work in a list and releases it only after the answer screen is paused, to
 * control when the sound arrives.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopTest;
import com.aldenor.orpheodroidui.stop.quizz.code.StopQuizzCodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class QuizzTest extends StopTest {

    /** Lets the answer animation run out and returns the result screen the quiz opens, if any. */
    private static ActivityController<StopQuizzAnswerActivity> answerScreen(Activity quiz) {
        // Advances 1300 ms of fake main-looper time so that whatever the answer schedules, such as
        // starting the result screen, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent next = shadowOf(quiz).getNextStartedActivity();
        // null means the quiz kept going; otherwise the quiz must have finished itself after
        // starting the result screen.
        if (next == null) return null;
        assertTrue(quiz.isFinishing());
        return Robolectric.buildActivity(StopQuizzAnswerActivity.class, next).setup();
    }

    private static int score() {
        // Read again on every call, so it reflects whatever the last answer saved.
        return ScenarioManager.getScore(RuntimeEnvironment.getApplication(), "museum-en");
    }

    @Test
    public void textsQuizzRightAnswersWinThePointsWrongAnswerLoses() {
        // Every media source reports a 4000 ms duration with no preparation delay, so the
        // question's audio can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        StopQuizzTextsActivity quiz = open("p-quiz-texts");
        assertEquals("Which of these have strings?", text(quiz, R.id.stop_quizz_texts_question));
        assertEquals("Drum", text(quiz, R.id.stop_quizz_texts_text2));
        assertNotNull(((ImageView) quiz.findViewById(R.id.stop_quizz_texts_question_image)).getDrawable());
        assertTrue(quiz.mediaPlayer.isPlaying());

        // One of the two right answers: the quizz goes on, though it has a defeat screen.
        quiz.findViewById(R.id.stop_quizz_texts_text1).performClick();
        assertNull(answerScreen(quiz));
        quiz.findViewById(R.id.stop_quizz_texts_text3).performClick();
        ActivityController<StopQuizzAnswerActivity> won = answerScreen(quiz);
        assertEquals("Well done", text(won.get(), R.id.stop_quizz_answer_message));
        assertEquals("Right!", text(won.get(), R.id.stop_quizz_answer_text));
        assertEquals(View.VISIBLE, won.get().findViewById(R.id.stop_quizz_answer_image).getVisibility());
        assertEquals(10, score());
        // Both right answers gave 10 points; recreating the answer screen must not award them
        // again.
        won.recreate();
        assertEquals(10, score());

        // A wrong answer ends the quizz on the defeat screen, with no points.
        quiz = open("p-quiz-texts");
        quiz.findViewById(R.id.stop_quizz_texts_text2).performClick();
        StopQuizzAnswerActivity lost = answerScreen(quiz).get();
        assertEquals("Try again", text(lost, R.id.stop_quizz_answer_message));
        assertEquals("Wrong answer", text(lost, R.id.stop_quizz_answer_text));
        // Still 10 from the first round: the defeat changes nothing.
        assertEquals(10, score());
    }

    @Test
    public void anAnswerWhoseSoundArrivesWhileItIsLeftShowsItsImageOnReturn() throws Exception {
        // A tour whose stops fetch their own assets, with an answer sound
        serveChangedSample("tours/museum-en.xml", xml -> xml.replace("<Property name=\"tour_download_process\">Complete", "<Property name=\"tour_download_process\">Specific")
                .replace("<AssetRef id=\"a-answer\" usage=\"quizz_answer_image\"/>",
                        "<AssetRef id=\"a-answer\" usage=\"quizz_answer_image\"/><AssetRef id=\"a-answer-audio\" usage=\"quizz_answer_audio\"/>")
                .replace("<Asset id=\"a-answer\" ", "<Asset id=\"a-answer-audio\" type=\"quizz_answer_audio\"><Source uri=\"http://127.0.0.1:8765/media/museum/chime.wav?answer\" format=\"audio/wav\" filesize=\"1244\"/></Asset>\n  <Asset id=\"a-answer\" "));
        persistence.saveTourLastModified("museum-en", ""); // changed on the server
        from = startTourFromLanguages("museum-en");
        // The stop's downloads are held until the answer is left
        List<Runnable> held = new ArrayList<>();
        // From here on every AsyncTask is queued in the list instead of run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        StopQuizzTextsActivity quiz = open("p-quiz-texts");
        quiz.findViewById(R.id.stop_quizz_texts_text1).performClick();
        assertNull(answerScreen(quiz));
        quiz.findViewById(R.id.stop_quizz_texts_text3).performClick();
        // The answer screen is paused before the queue is released, so the sound is saved while
        // the screen is left.
        ActivityController<StopQuizzAnswerActivity> answer = answerScreen(quiz).pause();
        // The real pool is restored first, so any tasks the held ones start also run.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        await(() -> persistence.isSourceSaved("http://127.0.0.1:8765/media/museum/chime.wav?answer"));
        // Runs the main-thread callbacks of the finished download before the screen resumes.
        shadowOf(Looper.getMainLooper()).idle();
        answer.resume();
        // The progress view disappears once the resumed screen has the saved sound, and the image
        // must then be set.
        await(() -> answer.get().findViewById(R.id.stop_quizz_answer_pg).getVisibility() == View.GONE);
        assertNotNull(((ImageView) answer.get().findViewById(R.id.stop_quizz_answer_image)).getDrawable());
    }

    @Test
    public void imagesQuizzWithoutDefeatLetsTheUserTryAgain() {
        StopQuizzImagesActivity quiz = open("p-quiz-images");
        assertEquals("Which one is green?", text(quiz, R.id.stop_quizz_images_question));
        ImageView image1 = quiz.findViewById(R.id.stop_quizz_images_image1);
        assertNotNull(image1.getDrawable());

        image1.performClick();
        ViewGroup cell = (ViewGroup) image1.getParent();
        // Counted while the first answer is showing; after the animation the cell has one child
        // fewer.
        int children = cell.getChildCount();
        // A second answer is not taken while the first one is being shown.
        quiz.findViewById(R.id.stop_quizz_images_image2).performClick();
        assertNull(answerScreen(quiz));
        assertEquals(children - 1, cell.getChildCount());

        // This quiz has no defeat screen, so after the first answer the second image can still be
        // picked, and it wins 5 points.
        quiz.findViewById(R.id.stop_quizz_images_image2).performClick();
        assertNotNull(answerScreen(quiz));
        assertEquals(5, score());
    }

    @Test
    public void puzzleIsSolvedWhenEveryPieceIsOnItsCell() {
        StopQuizzPuzzleActivity quiz = open("p-puzzle");
        // Idling lets the board lay out, so the cells have a size before anything is dropped.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup strip = quiz.findViewById(R.id.stop_quizz_puzzle_drag_layout);
        ViewGroup board = quiz.findViewById(R.id.stop_quizz_puzzle_drop_layout);
        assertEquals(4, strip.getChildCount());
        // Cell n (column-major, 2 columns) takes the piece whose description is n.
        View[] cells = new View[4];
        for (int c = 0; c < 2; c++) {
            for (int r = 0; r < 2; r++) {
                // Board children are columns of 2 cells each: column c, row r gives index c*2+r,
                // so column 1, row 0 is cell 2.
                cells[c * 2 + r] = ((ViewGroup) board.getChildAt(c)).getChildAt(r);
            }
        }
        View piece0 = strip.findViewWithTag(0);
        // Piece 0 on cell 1 is the wrong cell: the piece stays visible in the strip.
        drop(piece0, cells[1]);
        assertEquals(View.INVISIBLE, cells[1].getVisibility());
        assertEquals(View.VISIBLE, piece0.getVisibility());

        for (int n = 0; n < 4; n++) {
            View piece = strip.findViewWithTag(n);
            drop(piece, cells[n]);
            assertEquals(View.VISIBLE, cells[n].getVisibility());
            assertEquals(View.GONE, piece.getVisibility());
        }
        assertNotNull(answerScreen(quiz));
        assertEquals(10, score());
    }

    /** A long press on the piece, then the finger lifted over the cell. */
    private static void drop(View piece, View cell) {
        assertTrue(cell.getWidth() > 0);
        // The drop point is the cell's centre in screen coordinates: a cell 200 wide starting at x
        // 100 is hit at x 200.
        int[] at = new int[2];
        cell.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        piece.performLongClick();
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f, 0));
    }

    @Test
    public void codeQuizzTakesTheCodeTypedOnItsKeyboard() {
        StopQuizzCodeActivity quiz = open("p-code");
        ViewGroup keys = (ViewGroup) ((ViewGroup) quiz.findViewById(R.id.stop_quizz_code_keyboard)).getChildAt(0);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < keys.getChildCount(); i++) labels.append(((TextView) keys.getChildAt(i)).getText());
        // The first keyboard row holds the keys 0, 1, 2, 3, 5 and 6 in that order.
        assertEquals("012356", labels.toString());
        View validate = quiz.findViewById(R.id.stop_quizz_code_validate);
        assertEquals("OK", ((TextView) validate).getText().toString());

        // Four digits enable the validate button; 1652 is a wrong code.
        type(keys, "1652");
        assertTrue(validate.isEnabled());
        // A wrong code without a lose text clears the field.
        validate.performClick();
        assertFalse(validate.isEnabled());
        assertNull(shadowOf(quiz).getNextStartedActivity());

        // Three digits keep it disabled; the fourth makes 1650, the right code.
        type(keys, "165");
        assertFalse(validate.isEnabled());
        type(keys, "0");
        validate.performClick();
        assertNotNull(answerScreen(quiz));
        assertEquals(10, score());
    }

    private static void type(ViewGroup keys, String code) {
        // Each character clicks the key whose label starts with it; a character with no key is
        // skipped.
        for (char ch : code.toCharArray()) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                TextView key = (TextView) keys.getChildAt(i);
                if (key.getText().charAt(0) == ch) key.performClick();
            }
        }
    }
}
