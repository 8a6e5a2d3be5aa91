/*
 * Plays the matching stop of the museum tour by sending the touch and drag events that the system
 * would deliver. A long press detaches an answer, and a drop onto a target cell sets that target's
 * answer. Once every target is right, the game starts the result screen. The test picks the right
 * and wrong answers by comparing each answer's option index with the first target's answer index.
 * It then checks that the score saved for the tour survives a recreation of the result screen.
 */
package com.aldenor.orpheodroidui.stop.draganddrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopTest;
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswersAdapter;
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.OptionsAdapter;
import com.aldenor.orpheodroidui.stop.draganddrop.view.answer.MatchingAnswerActivity;
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.MatchingActivity;
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState;
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer;
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;

public class MatchingTest extends StopTest {

    /**
     * Assigned by the test before drag runs, because drag dispatches its events through this
     * screen's decor view.
     */
    private MatchingActivity game;

    @Test
    public void eachAnswerDraggedOntoItsTargetWinsThePoints() {
        game = open("p-matching");

        RecyclerView targets = game.findViewById(R.id.optionsRecyclerView);
        RecyclerView answers = game.findViewById(R.id.answersRecyclerView);
        // Waits until both targets are bound and the second answer has a view holder, since drag
        // looks up view holders by adapter position.
        await(() -> targets.getAdapter().getItemCount() == 2 && answers.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Match each dark colour with its light one.",
                ((TextView) game.findViewById(R.id.questionTextView)).getText().toString());
        OptionsAdapter options = (OptionsAdapter) targets.getAdapter();
        ImageOption target = options.getOptions().get(0);
        ImageAnswer right = null, wrong = null;
        // The answer whose option index equals the first target's answer index is the right one;
        // any other becomes the wrong one, and the last one seen wins.
        for (ImageAnswer a : ((AnswersAdapter) answers.getAdapter()).getOptions()) {
            if (a.getOptionIndex() == target.getAnswerIndex()) right = a; else wrong = a;
        }

        // A wrong answer is marked, then flies back to the answers.
        drag(answers, wrong, targets, 0);
        assertFalse(target.isRight());
        // A final copy of wrong for the lambda, since wrong is assigned more than once and so
        // cannot be captured.
        ImageAnswer back = wrong;
        awaitOverTime(() -> !back.getDetached());
        assertNull(target.getUserAnswer());

        drag(answers, right, targets, 0);
        assertTrue(target.isRight());
        // With one target matched, the result screen has not started yet.
        assertNull(shadowOf(game).getNextStartedActivity());
        // The wrong answer for target 0 is dropped on target 1, and this drop completes the game,
        // as the started result screen shows.
        drag(answers, wrong, targets, 1);

        Intent result = shadowOf(game).getNextStartedActivity();
        assertEquals(MatchingAnswerActivity.class.getName(), result.getComponent().getClassName());
        ActivityController<MatchingAnswerActivity> screen = Robolectric.buildActivity(MatchingAnswerActivity.class, result).setup();
        MatchingAnswerActivity answer = screen.get();
        assertEquals("Well done", ((TextView) answer.findViewById(R.id.answerMessageTextView)).getText().toString());
        assertEquals("All matched!", ((TextView) answer.findViewById(R.id.answerTextView)).getText().toString());
        await(() -> ((ImageView) answer.findViewById(R.id.answerImageView)).getDrawable() != null);
        assertEquals(10, ScenarioManager.getScore(RuntimeEnvironment.getApplication(), "museum-en"));
        // After a recreation of the result screen the score is still 10, so the points are not
        // added a second time.
        screen.recreate();
        assertEquals(10, ScenarioManager.getScore(RuntimeEnvironment.getApplication(), "museum-en"));
    }

    /** A long press on the answer, then the drag and drop the system would deliver onto the target cell. */
    private void drag(RecyclerView answers, ImageAnswer answer, RecyclerView targets, int targetPosition) {
        int position = ((AnswersAdapter) answers.getAdapter()).getOptions().indexOf(answer);
        View source = answers.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image);
        long now = SystemClock.uptimeMillis();
        // A single down event with no up event; the answer counts as detached only later, so the
        // test waits for it.
        source.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        await(answer::getDetached);

        // The drop point is the cell's centre in window coordinates; a cell at (0, 300) sized 200
        // by 100 gives (100, 350).
        View cell = targets.findViewHolderForAdapterPosition(targetPosition).itemView;
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        // The local state holds the source view and the answer's option index, and the clip
        // repeats that index as text.
        DragLocalState state = new DragLocalState(source, false, answer.getOptionIndex());
        ClipData clip = ClipData.newPlainText("index", String.valueOf(answer.getOptionIndex()));
        View root = game.getWindow().getDecorView();
        // The started, drop and ended events go to the decor view in that order so that the
        // listeners see a whole drag; the looper is then idled to run the work they post.
        root.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, 0, 0, state, clip));
        root.dispatchDragEvent(event(DragEvent.ACTION_DROP, at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f, state, clip));
        root.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, 0, 0, state, clip));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the drop event carries the clip data, and only the ended event reports a successful
     * result.
     */
    private static DragEvent event(int action, float x, float y, DragLocalState state, ClipData clip) {
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(state)
                .setClipDescription(clip.getDescription()).setClipData(action == DragEvent.ACTION_DROP ? clip : null)
                .setResult(action == DragEvent.ACTION_DRAG_ENDED).build();
    }
}
