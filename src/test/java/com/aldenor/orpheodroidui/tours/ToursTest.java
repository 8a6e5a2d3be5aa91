/*
 * Robolectric tests of the tours list. Each test opens ToursActivity from the intent that
 * clickHomeBlock returns and reads cards from its RecyclerView through small helpers. They check
 * titles, state text, badge visibility and badge drawable as downloads, purchases and failures
 * play out. openTours sets the shared list field that card reads, so it must run first in every
 * test.
 */
package com.aldenor.orpheodroidui.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.tours.details.TourActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import contentserver.ContentServer;

public class ToursTest extends AppTest {
    private RecyclerView list;

    private ToursActivity openTours(Intent intent) {
        ToursActivity tours = Robolectric.buildActivity(ToursActivity.class, intent).setup().get();
        list = tours.findViewById(R.id.tours_recycler_view);
        return tours;
    }

    /**
     * Scrolling alone does not bind a holder. Idling the main looper lets layout run, so that
     * findViewHolderForAdapterPosition returns a bound holder instead of null. The cast expects
     * every item view to be a TourItemView.
     */
    private TourItemView card(int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (TourItemView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.tour_item_title)).getText().toString();
    }

    private static String state(View card) {
        return ((TextView) card.findViewById(R.id.tour_item_txt_state)).getText().toString();
    }

    private static boolean badgeShown(View card) {
        return card.findViewById(R.id.tour_item_layout_state).getVisibility() == View.VISIBLE;
    }

    private static int badgeImage(View card) {
        ImageView image = card.findViewById(R.id.tour_item_state_image);
        // The shadow reports the resource id the drawable was created from, which lets tests
        // compare the badge against R.drawable constants.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsTheBlockToursInIndexOrderWithTheirStates() {
        openTours(clickHomeBlock(0));
        // The block's tours in the current language (en), by tour_index: premium 0, museum 1, secret 3, store 5
        assertEquals(4, list.getAdapter().getItemCount());
        String[] titles = {"Curator's tour", "Museum highlights", "Secret room", "Kids' app"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], title(card(i)));
        }
        // Tours without assets are downloaded as soon as their XML is
        await(() -> !badgeShown(card(2)) && !badgeShown(card(3)));
        // The museum tour needs its assets
        TourItemView museum = card(1);
        // A size in KB together with a visible badge marks a tour whose assets still have to be
        // downloaded.
        assertTrue(state(museum).endsWith("KB") && badgeShown(museum));
        assertEquals(R.drawable.tour_item_download, badgeImage(museum));
        assertEquals("26", ((TextView) museum.findViewById(R.id.tour_item_txt_poi)).getText().toString());
        assertEquals("30min", ((TextView) museum.findViewById(R.id.tour_item_txt_duration)).getText().toString());

        // Its badge downloads the assets, showing the percentage, until the tour is downloaded
        museum.findViewById(R.id.tour_item_layout_state).performClick();
        // Right after the click, before any progress arrives, the state shows the starting
        // percentage.
        assertEquals("0%", state(museum));
        await(() -> !badgeShown(museum));
    }

    @Test
    public void aCardBoundToAnotherTourWhileItsTourDownloadsShowsTheOtherTourOnly() {
        openTours(clickHomeBlock(0));
        TourItemView card = card(1);
        // Wait for the size text so that the click below starts an asset download and not some
        // earlier step.
        await(() -> state(card).endsWith("KB"));
        card.findViewById(R.id.tour_item_layout_state).performClick();
        // The list binds the card to the premium tour
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(1), 0);
        // Once the museum task is gone, its late updates must not overwrite the card, which now
        // has to keep the premium tour's buy badge.
        await(() -> DownloadManager.getInstance().getDownloadTask("museum-en") == null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(badgeShown(card));
        assertEquals(R.drawable.tour_item_buy, badgeImage(card));
    }

    @Test
    public void premiumTourStaysToBuyWithTheUnpaidBilling() {
        openTours(clickHomeBlock(0));
        TourItemView premium = card(0);
        assertEquals(R.drawable.tour_item_buy, badgeImage(premium));
        premium.findViewById(R.id.tour_item_layout_state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // card(0) is fetched again because the click may have caused the holder to be rebound.
        assertEquals(R.drawable.tour_item_buy, badgeImage(card(0)));
        assertTrue(badgeShown(card(0)));
    }

    @Test
    public void aTourThatCannotBeLoadedFailsAndItsBadgeRetries() throws Exception {
        // The intent is built while the server still runs, and the port is kept so the server can
        // restart on the same address.
        Intent toursIntent = clickHomeBlock(0);
        int port = server.getPort();
        server.stop();
        openTours(toursIntent);
        // With the server down, the tour cannot load, so the card shows "0 KB" with a download
        // badge.
        await(() -> state(card(1)).equals("0 KB") && badgeImage(card(1)) == R.drawable.tour_item_download);

        server = ContentServer.start(port);
        card(1).findViewById(R.id.tour_item_layout_state).performClick();
        // The pattern needs a nonzero leading digit, so "0 KB" does not match and only a loaded
        // size ends the wait.
        await(() -> state(card(1)).matches("[1-9]\\d* KB"));
    }

    @Test
    public void aBlockWithASingleTourOpensItsDetails() {
        ToursActivity tours = openTours(clickHomeBlock(1));
        // Block 1 holds a single tour, so the list finishes at once and starts its details with
        // tourRefId "quest-en".
        assertTrue(tours.isFinishing());
        Intent details = shadowOf(tours).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("quest-en", details.getStringExtra("tourRefId"));
    }

    @Test
    public void aTourAssetWithoutUsageIsPassedOverByTheListAndTheDetails() throws Exception {
        // An extra AssetRef without a usage attribute is placed before the vignette reference, and
        // both screens must still open.
        serveChangedSample("applications/demo.xml", xml -> xml.replace("<AssetRef id=\"app-quest-vignette\" usage=\"vignette\"/>",
                "<AssetRef id=\"app-quest-vignette\"/><AssetRef id=\"app-quest-vignette\" usage=\"vignette\"/>"));
        ToursActivity tours = openTours(clickHomeBlock(1));
        TourActivity details = Robolectric.buildActivity(TourActivity.class, shadowOf(tours).getNextStartedActivity()).setup().get();
        assertEquals("Treasure quest", text(details, R.id.tour_txt_title));
    }
}
