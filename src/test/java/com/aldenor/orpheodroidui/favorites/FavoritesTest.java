/*
 * Builds favourites from a saved tour and checks the favourites screen. clickHomeBlock(0) opens
 * the tours list, which saves "museum-en"; the tour is then loaded from persistence, and
 * FavoritePresenter adds two of its stops. clickHomeBlock(2) opens the favourites screen, whose
 * rows are filled, read and tapped. A stop is then removed and the screen is paused and resumed,
 * so the list must show only the remaining favourite.
 */
package com.aldenor.orpheodroidui.favorites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.FavoritePresenter;
import com.aldenor.orpheodroidui.tours.ToursActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FavoritesTest extends AppTest {

    /**
     * A field that is not VISIBLE gives null, so the asserts tell a hidden field from one with
     * empty text.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void favoritesListTheSavedStopsAndOpenThem() {
        // The tours list saves the museum tour; two of its stops are added from their screens
        Robolectric.buildActivity(ToursActivity.class, clickHomeBlock(0)).setup();
        // The save is done in the background and answers on the main looper, which await keeps
        // running until the tour is stored.
        await(() -> persistence.isTourSaved("museum-en"));
        // The one-slot array lets the anonymous handler hand the tour out; the next lines use
        // tour[0] at once, so they rely on the handler having run before getTourById returns.
        Tour[] tour = new Tour[1];
        persistence.getTourById("museum-en", new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour loaded) {
                tour[0] = loaded;
            }
        });
        FavoritePresenter favorites = new FavoritePresenter();
        // The stops are added p-card first, then p-slideshow, and the list below shows them in
        // that order.
        favorites.addStopToFavorites(RuntimeEnvironment.getApplication(), tour[0], TourMLManager.getInstance().getStopById(tour[0], "p-card"));
        favorites.addStopToFavorites(RuntimeEnvironment.getApplication(), tour[0], TourMLManager.getInstance().getStopById(tour[0], "p-slideshow"));

        // The index counts blocks across rows: the first row has two blocks, so index 2 is the
        // first block of the second row.
        Intent intent = clickHomeBlock(2);
        assertEquals(FavoritesActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class, intent).setup();
        FavoritesActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.favorites_list);
        // populateItems makes the list create its child rows from the adapter without a layout
        // pass, so getChildCount counts them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        View card = list.getChildAt(0);
        assertEquals("The lute", text(card, R.id.favorites_title));
        assertEquals("Unknown maker", text(card, R.id.favorites_artiste));
        assertEquals("1650", text(card, R.id.favorites_date));
        assertEquals("Paintings", text(list.getChildAt(1), R.id.favorites_title));
        // The slideshow stop has no visible artist field.
        assertEquals(null, text(list.getChildAt(1), R.id.favorites_artiste));

        list.performItemClick(card, 0, 0);
        Intent stop = shadowOf(activity).getNextStartedActivity();
        assertEquals("p-card", stop.getStringExtra("stop"));
        // The tap also makes the saved tour the current one, not only the stop in the extra.
        assertEquals("museum-en", TourMLManager.getInstance().getCurrentTour().getId());

        // A favorite removed elsewhere is gone when the list comes back
        favorites.removeStopFromFavorites(activity, tour[0], TourMLManager.getInstance().getStopById(tour[0], "p-card"));
        // The list reloads only on resume, and populateItems is called again to rebuild the child
        // rows from the new data.
        controller.pause().resume();
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        assertEquals("Paintings", text(list.getChildAt(0), R.id.favorites_title));
    }
}
