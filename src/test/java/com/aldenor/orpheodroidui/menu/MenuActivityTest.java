/*
 * Robolectric tests of MenuActivity on the museum-en tour. The first test covers the intro stop,
 * which opens only once, one tab per tab stop with its fragment, switching tabs, and opening a
 * stop picked in a fragment. The second covers a tour started from another tour, which makes the
 * first tour current again when its own menu really closes. startTour and await come from AppTest,
 * and the counts, ids and texts asserted are those of the sample tour.
 */
package com.aldenor.orpheodroidui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.grid.StopGridFragment;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.stop.StopActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MenuActivityTest extends AppTest {
    @Test
    public void menuShowsTheTourTabsAndOpensStopsAndTheIntroOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MenuActivity menu = startTour("museum-en");
        assertEquals("museum-en", TourMLManager.getInstance().getCurrentTour().getId());

        // The intro stop (tour_poi_introduction_keycode 100) opens as intro, once
        Intent intro = shadowOf(menu).getNextStartedActivity();
        assertEquals("intro", intro.getStringExtra("stop"));
        assertTrue(intro.getBooleanExtra(StopActivity.EXTRA_STOP_IS_INTRO, false));
        // A second menu built from the same intent starts nothing, so the intro does not open
        // again.
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class, menu.getIntent()).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());

        // One tab per tab stop, the first one selected
        LinearLayout tabs = menu.findViewById(R.id.menu_tabs);
        // The sample tour has 14 tab stops; each tab's fragment is tagged MenuActivity.TAB_
        // followed by its index.
        assertEquals(14, tabs.getChildCount());
        TextView first = tabs.getChildAt(0).findViewById(R.id.tabsText);
        TextView second = tabs.getChildAt(1).findViewById(R.id.tabsText);
        assertEquals("Works", first.getText().toString());
        assertEquals(Color.WHITE, first.getCurrentTextColor());
        // The colour of an unselected tab; once this tab is clicked it turns white.
        assertEquals(-5592406, second.getCurrentTextColor());
        assertNotNull(((ImageView) tabs.getChildAt(0).findViewById(R.id.tabsIcon)).getDrawable());
        Fragment list = menu.getSupportFragmentManager().findFragmentByTag("MenuActivity.TAB_0");
        Fragment grid = menu.getSupportFragmentManager().findFragmentByTag("MenuActivity.TAB_1");
        assertTrue(list instanceof StopListFragment);
        assertTrue(grid instanceof StopGridFragment);
        assertTrue(menu.isCurrentFragment(list));

        // Another tab shows its fragment
        tabs.getChildAt(1).performClick();
        await(() -> !grid.isHidden() && list.isHidden());
        assertTrue(menu.isCurrentFragment(grid));
        assertEquals(Color.WHITE, second.getCurrentTextColor());

        // A stop picked in a fragment opens through the menu
        RecyclerView items = grid.getView().findViewById(R.id.list_listview);
        // Measured and laid out by hand so the RecyclerView creates its item views before the
        // first one is clicked.
        items.measure(0, 0);
        items.layout(0, 0, 1080, 1920);
        items.getChildAt(0).performClick();
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals("p-audio", opened.getStringExtra("stop"));
        assertFalse(opened.getBooleanExtra(StopActivity.EXTRA_STOP_IS_INTRO, true));
        // Opening a stop through the menu also records it in alreadyPlayedStopIds.
        assertTrue(BrateriaApplication.alreadyPlayedStopIds.contains("p-audio"));
    }

    @Test
    public void aTourStartedFromAnotherGivesItBackWhenItsMenuClosesNotWhenItTurns() {
        MenuActivity museum = startTour("museum-en");
        // museum-en starts quest-en through TourPresenter, which should start a new MenuActivity
        // for that tour.
        new TourPresenter().startTourDirectly(museum, TourMLManager.getInstance().getTourRef(TourMLManager.getInstance().getCurrentApplication(), "quest-en"));
        Intent[] next = new Intent[1];
        // Each getNextStartedActivity call takes one started intent, so the loop skips any other
        // activity until one aims at MenuActivity.
        await(() -> (next[0] = shadowOf(museum).getNextStartedActivity()) != null
                && new ComponentName(museum, MenuActivity.class).equals(next[0].getComponent()));
        ActivityController<MenuActivity> quest = Robolectric.buildActivity(MenuActivity.class, next[0]).setup();
        // Recreating the quest menu, as on a rotation, must not give museum-en back.
        quest.recreate();
        assertEquals("quest-en", TourMLManager.getInstance().getCurrentTour().getId());
        // finish before destroy marks a real close, after which museum-en is current again.
        quest.get().finish();
        quest.pause().stop().destroy();
        assertEquals("museum-en", TourMLManager.getInstance().getCurrentTour().getId());
    }
}
