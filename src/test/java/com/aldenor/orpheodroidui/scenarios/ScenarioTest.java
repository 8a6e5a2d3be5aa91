package com.aldenor.orpheodroidui.scenarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.simpleframework.xml.core.Persister;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * Scenario tours: chaining, unlocking, score, bag and restart, on the quest tour.
 */
public class ScenarioTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The chaining button, score and bag fall back on the default background: the theme has no tour background colour. */
    @Before
    public void themeWithoutTourBackground() throws Exception {
        // Removing the property from every test's application file makes the scenario views use
        // the default background.
        serveChangedSample("applications/demo.xml", xml -> xml.replaceAll("<Property name=\"theme_tour_bg_color\">.*</Property>", ""));
    }

    /** Starts the screen that the activity asked for, as Android does: that one is paused, a screen finishing at its creation is not shown. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from) {
        // If no screen was asked for, this is null, and the call below throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The screen that asked is paused before the new one is created, in the order Android
        // uses.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        try {
            ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).create();
            // A screen that finishes during onCreate is returned without being started, so tests
            // can check isFinishing on it.
            return screen.get().isFinishing() ? screen.get() : screen.start().postCreate(null).resume().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a bubble with the text on the screen and returns it. */
    static View bubble(Activity activity, String text) {
        ViewGroup bubbles = activity.findViewById(R.id.bubbles);
        View[] found = new View[1];
        await(() -> {
            for (int i = 0; i < bubbles.getChildCount(); i++) {
                TextView bubbleText = bubbles.getChildAt(i).findViewById(R.id.bubble_text);
                // If several bubbles match, the last one wins. await repeats the search until one
                // appears.
                if (text.equals(bubbleText.getText().toString())) found[0] = bubbles.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void chainingLeadsFromStopToStopAndUnlocksTheNextOnes() {
        MenuActivity menu = startTour("quest-en");

        // The intro is shown and visited; the key it leads to goes into the bag, with a bubble
        StopActivity start = open(menu);
        // Only the intro, q1, counts as visited so far. The key it leads to, q2, is in the bag
        // rather than visited.
        assertEquals(Arrays.asList("q1"), ScenarioManager.getVisistedStopIds(app, "quest-en"));
        assertEquals(Arrays.asList("q2"), ScenarioManager.getBagObjects(app, "quest-en"));
        bubble(start, "The key");

        // The next stop button replaces the stop by the next one
        Button next = start.findViewById(R.id.stop_chaining_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("Next room", next.getText().toString());
        next.performClick();
        // The next stop button finishes the current screen so that the next one replaces it.
        assertTrue(start.isFinishing());
        StopActivity key = open(start);
        assertFalse(key.isFinishing());

        // A stop of the map not visited yet is only unlocked: visited, announced, not shown
        ((Button) key.findViewById(R.id.stop_chaining_next)).performClick();
        StopActivity chest = open(key);
        // A stop that is only unlocked finishes at creation but is still recorded as visited.
        assertTrue(chest.isFinishing());
        assertEquals(Arrays.asList("q1", "q3"), ScenarioManager.getVisistedStopIds(app, "quest-en"));
        // A fresh menu, built from the same intent, shows the unlock bubble.
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class, menu.getIntent()).setup().get();
        bubble(again, "New stop unlocked").performClick();
        assertEquals("q3", shadowOf(again).getNextStartedActivity().getStringExtra("stop"));

        // The timeline lists the visited stops, newest first
        RecyclerView timeline = tab(again, 4).getView().findViewById(R.id.list_listview);
        assertEquals("The chest", row(timeline, 0).text.getText().toString());
        assertEquals("The start", row(timeline, 1).text.getText().toString());
        // The older row's text is grey, 0xFF888888.
        assertEquals(0xFF888888, row(timeline, 1).text.getCurrentTextColor());
    }

    @Test
    public void quizPointsGoToTheScoreWhichOpensTheBagAndRestartsTheTour() {
        shadowOf(app).checkActivities(true); // a screen the manifest does not declare fails to start
        MenuActivity menu = startTour("quest-en");
        View bag = tab(menu, 3).getView();
        assertEquals("Nothing found yet.", ((TextView) bag.findViewById(R.id.bag_empty_text)).getText().toString());
        // The intro, where the key is found, left for the menu
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(open(menu));

        // The chest, picked in the list: unlocked first, then shown
        RecyclerView list = tab(menu, 1).getView().findViewById(R.id.list_listview);
        // The first tap on the chest only unlocks it, so its screen finishes at once. The second
        // tap shows it.
        row(list, 2).itemView.performClick();
        assertTrue(open(menu).isFinishing());
        row(list, 2).itemView.performClick();
        Activity quiz = open(menu);

        // The right answer brings the quiz's points, announced by a bubble that opens the score
        quiz.findViewById(R.id.stop_quizz_texts_text1).performClick();
        // The quiz finishes some time after the answer, so the test waits over time.
        awaitOverTime(quiz::isFinishing);
        Activity answer = open(quiz);
        // The right answer adds the quiz's 10 points to the score.
        assertEquals(10, ScenarioManager.getScore(app, "quest-en"));
        bubble(answer, "10 points").performClick();
        Activity score = open(answer);
        assertEquals("10 points", ((TextView) score.findViewById(R.id.score_unit)).getText().toString());

        // The bag holds the key
        score.findViewById(R.id.score_bag).performClick();
        Activity bagScreen = open(score);
        assertEquals("Objects", ((TextView) bagScreen.findViewById(R.id.bag_section_header_text)).getText().toString());
        assertEquals("The key", ((TextView) bagScreen.findViewById(R.id.bag_item_text)).getText().toString());

        // Restarting, once confirmed, empties the score, the bag and the visits and opens the tour again
        score.findViewById(R.id.score_restart).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restart the tour from the beginning?", shadowOf(confirm).getMessage().toString());
        // Nothing is reset until the restart is confirmed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(score::isFinishing);
        assertEquals(0, ScenarioManager.getScore(app, "quest-en"));
        assertTrue(ScenarioManager.getBagObjects(app, "quest-en").isEmpty());
        assertTrue(ScenarioManager.getVisistedStopIds(app, "quest-en").isEmpty());
        Intent restarted = shadowOf(score).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), restarted.getComponent().getClassName());
        // The restart asks for the menu with CLEAR_TOP, which clears the screens above it in the
        // task.
        assertTrue((restarted.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void withoutAnIntroKeycodeNoStopIsTheIntro() throws Exception {
        // A single-stop tour with no intro keycode.
        Tour tour = new Persister().read(Tour.class, "<Tour id=\"t\"><Stop id=\"s\" view=\"Poi HTML\"/></Tour>");
        assertFalse(ScenarioManager.isIntro(tour, "s"));
    }
}
