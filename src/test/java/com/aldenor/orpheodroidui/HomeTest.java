/*
 * Drives the home screen after a language has been chosen, using the AppTest helpers:
 * chooseLanguage boots, taps a language and returns the intent that HomeActivity is then built
 * with. The tests read the grid as rows, each a ViewGroup of blocks, through the block and title
 * helpers. They check each block's colour, title and image, which blocks are hidden for a
 * language, and the intents that block clicks and drawer items start. AppTest's setup clears the
 * played stops and the broadcast manager before each test, so every test starts as a fresh run.
 */
package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.aldenor.orpheodroidui.favorites.FavoritesActivity;
import com.aldenor.orpheodroidui.tours.ToursActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {
    @Test
    public void homeShowsTheBlocksInAGridWithTheirColoursImagesAndTitles() {
        // The intent is the one the language screen started after the tap on "en", so the home
        // screen is built as Android would open it after that choice.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, chooseLanguage("en")).setup().get();
        assertEquals("Home", home.getBrateriaActionBar().getTitleTextView().getText().toString());
        ViewGroup grid = home.findViewById(R.id.home_layout);
        // Four blocks: two rows of two
        assertEquals(2, grid.getChildCount());
        // Only the second row's size is counted here; the first row's two blocks are reached below
        // through block(grid, 0, 0) and block(grid, 0, 1).
        assertEquals(2, ((ViewGroup) grid.getChildAt(1)).getChildCount());
        View tours = block(grid, 0, 0);
        // The colour is read as the int of the block's ColorDrawable background, so a block drawn
        // with another kind of drawable fails with a cast error rather than a colour mismatch.
        assertEquals(-14575885, ((ColorDrawable) tours.getBackground()).getColor());
        assertEquals("Tours", title(tours).getText().toString());
        assertEquals(-1, title(tours).getCurrentTextColor());
        assertEquals("Tour", title(block(grid, 0, 1)).getText().toString());
        assertEquals("Favorites", title(block(grid, 1, 0)).getText().toString());
        // A block without translation key shows its image alone
        assertEquals(View.GONE, title(block(grid, 1, 1)).getVisibility());
        // The title is GONE, but the block still has its image drawable, so the block is not
        // empty.
        assertTrue(((ImageView) block(grid, 1, 1).findViewById(R.id.block_image)).getDrawable() != null);
    }

    @Test
    public void blocksWithoutAVisibleTourInTheLanguageAreHidden() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, chooseLanguage("fr")).setup().get();
        ViewGroup grid = home.findViewById(R.id.home_layout);
        // No quest in French: three blocks left, in one column
        assertEquals(3, grid.getChildCount());
        // Only the first row is checked for a single child; together with the three rows this
        // gives the one-column layout.
        assertEquals(1, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        assertEquals("Tours", title(block(grid, 0, 0)).getText().toString());
        assertEquals("Favorites", title(block(grid, 1, 0)).getText().toString());
    }

    @Test
    public void blocksAndDrawerMenuItemsOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, chooseLanguage("en")).setup().get();
        ViewGroup grid = home.findViewById(R.id.home_layout);
        // Robolectric records the intent a click starts, and getNextStartedActivity removes it
        // from that record, so each later call sees only the next start.
        block(grid, 0, 0).performClick();
        Intent tours = shadowOf(home).getNextStartedActivity();
        assertEquals(ToursActivity.class.getName(), tours.getComponent().getClassName());
        // The grid's Tours block passes its tour ids in this exact order.
        assertArrayEquals(new String[]{"museum", "secret", "premium", "store"}, tours.getStringArrayExtra("tours"));
        block(grid, 1, 0).performClick();
        assertEquals(FavoritesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Menu menu = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("Home", menu.getItem(0).getTitle().toString());
        assertEquals("Tours", menu.getItem(1).getTitle().toString());
        assertEquals("Favorites", menu.getItem(2).getTitle().toString());
        assertTrue(menu.getItem(1).getIcon() != null);
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        Intent homeAgain = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), homeAgain.getComponent().getClassName());
        // The flags must equal exactly these two, so any further flag on the intent fails the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, homeAgain.getFlags());
        ((MenuBuilder) menu).performItemAction(menu.getItem(1), 0);
        // The drawer's Tours item passes a different id list from the grid's Tours block at 400.
        assertArrayEquals(new String[]{"museum", "quest"}, shadowOf(home).getNextStartedActivity().getStringArrayExtra("tours"));
        ((MenuBuilder) menu).performItemAction(menu.getItem(2), 0);
        assertEquals(FavoritesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The row index picks a child of the grid and the column a child of that row; an index past
     * the end makes getChildAt return null.
     */
    private static View block(ViewGroup grid, int row, int column) {
        return ((ViewGroup) grid.getChildAt(row)).getChildAt(column);
    }

    /**
     * findViewById searches the block and all its descendants for the title view.
     */
    private static TextView title(View block) {
        return block.findViewById(R.id.block_title);
    }
}
