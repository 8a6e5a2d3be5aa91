/*
 * Drives the tour detail screen reached from the tour list of the first home block. Each test
 * checks the tour data shown, then the single action button, whose label and effect follow the
 * tour's state: download, pause and resume, start, QR unlock, buy, or a link to another app. The
 * old design of the screen is checked by starting it directly with the tour's reference.
 */
package com.aldenor.orpheodroidui.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.tours.details.OldTourActivity;
import com.aldenor.orpheodroidui.tours.details.TourActivity;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TourDetailTest extends AppTest {

    /** Opens the tours of the first home block and taps the card at that position; returns its details. */
    private static TourActivity openDetails(int position) {
        ToursActivity tours = Robolectric.buildActivity(ToursActivity.class, clickHomeBlock(0)).setup().get();
        RecyclerView list = tours.findViewById(R.id.tours_recycler_view);
        // The card is scrolled into view and the looper is idled so that its view holder exists
        // before the click.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return Robolectric.buildActivity(TourActivity.class, shadowOf(tours).getNextStartedActivity()).setup().get();
    }

    @Test
    public void detailsShowTheTourThenDownloadWithPauseAndResumeThenStartIt() {
        TourActivity details = openDetails(1);
        assertEquals("Museum highlights", text(details, R.id.tour_txt_title));
        assertTrue(text(details, R.id.tour_description).startsWith("Every kind of stop"));
        assertEquals("30min", text(details, R.id.tour_duration));
        // Gallery: the tour's image with its legend
        assertEquals(1, ((ViewPager) details.findViewById(R.id.tour_gallery_viewpager)).getAdapter().getCount());
        assertEquals("Main hall", text(details, R.id.tour_txt_description));

        // The label reads Download only after a while, so the test waits for it before clicking.
        await(() -> text(details, R.id.tour_item_state).equals("Download"));
        View action = details.findViewById(R.id.tour_item_action);
        // The same button moves the download through its states: the first click starts it, the
        // second pauses it, the third resumes it.
        action.performClick();
        assertEquals("Downloading…", text(details, R.id.tour_item_state));
        assertEquals(View.VISIBLE, details.findViewById(R.id.tour_item_progress_percentage).getVisibility());
        action.performClick();
        assertEquals("Paused", text(details, R.id.tour_item_state));
        assertTrue(DownloadManager.getInstance().getDownloadTask("museum-en").isPause());
        // Idling the looper after the pause runs any posted work, and the label must still read
        // Paused.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused", text(details, R.id.tour_item_state));
        action.performClick();
        assertEquals("Downloading…", text(details, R.id.tour_item_state));
        await(() -> text(details, R.id.tour_item_state).equals("Start the tour"));

        // Starting the tour makes museum-en the current tour and opens the menu with an extra
        // naming the tour to restore.
        action.performClick();
        Intent menu = shadowOf(details).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.hasExtra("NavigationViewActivity.EXTRA_RESTORE_TOUR_ID"));
        assertEquals("museum-en", TourMLManager.getInstance().getCurrentTour().getId());
    }

    @Test
    public void aQrLockedTourOpensOnlyWithItsCode() {
        // The locked tour's button finishes the details screen and starts the scanner with the
        // expected code SECRET-ROOM.
        TourActivity locked = openDetails(2);
        assertEquals("Scan the tour QR code", text(locked, R.id.tour_item_state));
        locked.findViewById(R.id.tour_item_action).performClick();
        assertTrue(locked.isFinishing());
        Intent scan = shadowOf(locked).getNextStartedActivity();
        assertEquals("SECRET-ROOM", scan.getStringExtra("tour_qrcode"));

        FragmentActivity scanner = Robolectric.buildActivity(TourQRCodeActivity.class, scan).setup().get();
        TourQRCodeFragment fragment = (TourQRCodeFragment) scanner.getSupportFragmentManager().getFragments().get(0);
        // A wrong code leaves the scanner open behind a dialog; the right code finishes it and
        // reopens the details for the tour secret-en.
        fragment.onQRCodeRead("ANOTHER-CODE", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!scanner.isFinishing());
        fragment.onQRCodeRead("SECRET-ROOM", null);
        assertTrue(scanner.isFinishing());

        Intent unlocked = shadowOf(scanner).getNextStartedActivity();
        assertEquals("secret-en", unlocked.getStringExtra("tourRefId"));
        TourActivity details = Robolectric.buildActivity(TourActivity.class, unlocked).setup().get();
        await(() -> text(details, R.id.tour_item_state).equals("Start the tour"));
    }

    @Test
    public void thePremiumTourStaysToBuyAndTheStoreTourLinksToItsApp() {
        // Clicking Buy leaves the label unchanged and creates no download task for the tour.
        TourActivity premium = openDetails(0);
        assertEquals("Buy", text(premium, R.id.tour_item_state));
        premium.findViewById(R.id.tour_item_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buy", text(premium, R.id.tour_item_state));
        assertEquals(null, DownloadManager.getInstance().getDownloadTask("premium-en"));

        TourActivity store = openDetails(3);
        assertEquals("Open the application", text(store, R.id.tour_item_state));
        store.findViewById(R.id.tour_item_action).performClick();
        // The store tour's action sends a view intent with the other app's store page to the
        // system.
        Intent link = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.example.kids", link.getDataString());
    }

    @Test
    public void theOldDesignShowsTheDurationBandAndTheImageThumbnails() {
        boot();
        // As TourPresenter starts it with R.bool.tour_activity_use_old_design
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OldTourActivity.class).putExtra("tourRefId", "museum-en");
        OldTourActivity details = Robolectric.buildActivity(OldTourActivity.class, intent).setup().get();
        assertEquals("Duration: 30min", text(details, R.id.tour_duration));
        ViewGroup row = details.findViewById(R.id.tour_gallery_row1);
        // The first gallery row holds five thumbnails, and the first already has its drawable.
        assertEquals(5, row.getChildCount());
        assertTrue(((ImageView) row.getChildAt(0)).getDrawable() != null);
        await(() -> text(details, R.id.tour_item_state).equals("Download"));
    }
}
