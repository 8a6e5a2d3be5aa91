/*
 * Drives the custom action bar of HomeActivity and StopCardActivity under Robolectric. Each test
 * starts from the intent built by AppTest's chooseLanguage. Results are checked through shadows:
 * the next started activity, the latest dialog, toast or popup window, and the main looper's fake
 * clock for timing. The last test first downloads and starts the museum-en tour, so its card stop
 * has an image to share and an id to store among the favorites.
 */
package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.drawerlayout.widget.DrawerLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.debug.DebugKeyboardActivity;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidui.stop.card.StopCardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ActionBarTest extends AppTest {
    @Test
    public void iconsOpenTheMenuGoHomeScanAndGoBack() {
        Intent homeIntent = chooseLanguage("en");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        View menu = home.findViewById(R.id.actionbar_custom_view_menu_icon);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Sixty 16 ms frames add up to about one second of fake time. computeScroll moves the
        // drawer one step after each frame has elapsed.
        for (int frame = 0; frame < 60; frame++) {
            // The frames Robolectric does not draw: the drawer slides open on each
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(home.findViewById(R.id.navigation_view)));

        // The menu has a HOME item, so the home icon is hidden; a tap restarts the home screen
        assertEquals(View.GONE, home.getBrateriaActionBar().getHomeImageView().getVisibility());
        home.getBrateriaActionBar().clickHome();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The flags are compared exactly: home must restart as the only activity of a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(home.isFinishing());

        // A fresh activity is built because the previous one is already finishing.
        HomeActivity scanned = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        scanned.findViewById(R.id.actionbar_custom_view_scan_icon).performClick();
        next = shadowOf(scanned).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), next.getComponent().getClassName());
        // The scan icon reopens BootActivity with FORCE_SHOW_QRCODE set to true and finishes the
        // home screen.
        assertTrue(next.getBooleanExtra("FORCE_SHOW_QRCODE", false));
        assertTrue(scanned.isFinishing());

        HomeActivity back = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        back.getBrateriaActionBar().goBack();
        assertTrue(back.isFinishing());
    }

    @Test
    public void soundControlLongPressAndSevenTapsForDebug() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, chooseLanguage("en")).setup().get();
        home.findViewById(R.id.actionbar_custom_view_sound_icon).performClick();
        SeekBar volume = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sound_control_seekbar);
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        // The seekbar spans the whole music stream range. Moving it to 3 sets that stream's volume
        // to 3 directly.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        View bar = home.getBrateriaActionBar().getActionBar().getCustomView();
        bar.performLongClick();
        // A long press on the bar reports the data's last-modified value in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Last modified : "));

        // Seven taps within two seconds open the debug keypad
        for (int i = 0; i < 6; i++) bar.performClick();
        // Two seconds pass after six taps, so tap seven falls outside the window and opens
        // nothing. Counting restarts with it, and six more taps make seven in a row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        bar.performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        for (int i = 0; i < 6; i++) bar.performClick();
        assertEquals(DebugKeyboardActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuPlusSharesTheStopImageAndAddsAndRemovesTheFavorite() {
        // Every media source is given a 1000 ms length and no preparation delay, so
        // ShadowMediaPlayer can prepare the tour's media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, chooseLanguage("en")).setup().get();
        // A one-element array lets the anonymous handler store the downloaded tour.
        Tour[] tour = new Tour[1];
        new TourPresenter().fullDownloadTour(home, null, TourMLManager.getInstance().getTourRef(
                TourMLManager.getInstance().getCurrentApplication(), "museum-en"), new TourPresenter.ITourHandler() {
            @Override
            public void onDownloadTour(Tour downloaded) {
                tour[0] = downloaded;
            }
        });
        await(() -> tour[0] != null);
        // The tour is started before the stop screen is built from the "p-card" stop's intent.
        new TourPresenter().startTourDirectly(home, tour[0]);
        Stop card = TourMLManager.getInstance().getStopById(tour[0], "p-card");
        StopCardActivity stop = Robolectric.buildActivity(StopCardActivity.class, StopIntentFactory.createStopActivityIntent(home, card)).setup().get();

        View menuPlus = stop.findViewById(R.id.actionbar_custom_view_menu_plus);
        assertEquals(View.VISIBLE, menuPlus.getVisibility());
        ListView items = popup(menuPlus);
        // The popup lists exactly two items, Share first and the favorite toggle second.
        assertEquals(2, items.getCount());
        assertEquals("Share", items.getItemAtPosition(0).toString());
        assertEquals("Add to favorites", items.getItemAtPosition(1).toString());

        // Share saves the stop's image and hands it to the media scanner. Exactly one scanned
        // path, ending in photo_2.png, is expected.
        items.performItemClick(null, 0, 0);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().iterator().next().endsWith("photo_2.png"));

        items = popup(menuPlus);
        // Item 1 toggles the favorite, and its label flips to "Remove from favorites" once the
        // stop is stored.
        items.performItemClick(null, 1, 1);
        assertTrue(favorites().contains("p-card"));
        items = popup(menuPlus);
        assertEquals("Remove from favorites", items.getItemAtPosition(1).toString());
        items.performItemClick(null, 1, 1);
        assertTrue(!favorites().contains("p-card"));
    }

    private static ListView popup(View menuPlus) {
        menuPlus.performClick();
        // Menu items appear in the latest PopupWindow, whose content view is the ListView the
        // tests click.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static String favorites() {
        // Favorites are read back as a single string. Callers only test whether it contains the
        // stop id, and an empty string means none.
        return RuntimeEnvironment.getApplication().getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE)
                .getString("favorites", "");
    }
}
