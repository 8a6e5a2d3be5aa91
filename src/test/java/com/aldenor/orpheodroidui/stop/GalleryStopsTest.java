/*
 * Checks the card, slideshow and flip-image stop screens by opening each sample stop and reading
 * or driving its views. Images arrive asynchronously, so the card test waits until its pager holds
 * a drawable. After a synthetic swipe, the flip test lets a second of main-looper time pass before
 * reading the result. swipeLeft builds a three-event touch gesture by hand. click climbs to the
 * first ancestor with a click listener, for rows whose text view is not itself clickable.
 */
package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.card.StopCardActivity;
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesActivity;
import com.aldenor.orpheodroidui.stop.image.StopImageFullScreenActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class GalleryStopsTest extends StopTest {
    @Test
    public void cardShowsItsLabelItsImageFullScreenAndItsLinkedStops() {
        // The photo is not down yet: it arrives once the card is on screen
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "database/sources/photo_2.png").delete());
        StopCardActivity card = open("p-card");
        assertEquals("Lute", text(card, R.id.stop_card_cartel_title));
        assertEquals("1650", text(card, R.id.stop_card_cartel_date));
        ViewPager gallery = card.findViewById(R.id.stop_audio_viewpager);
        await(() -> gallery.getChildCount() == 1 && ((ImageView) gallery.getChildAt(0)).getDrawable() != null);

        gallery.getChildAt(0).performClick();
        // Tapping the image starts the full-screen viewer, which holds the card's single image
        // along with its source caption.
        StopImageFullScreenActivity fullScreen = (StopImageFullScreenActivity) started(card);
        ViewPager pager = fullScreen.findViewById(R.id.stop_image_full_screen_viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Harp, side view", text(fullScreen, R.id.stop_image_full_screen_textview));

        // The "See also" list opens its stops
        ArrayList<View> harp = new ArrayList<>();
        // The search runs inside the scroll layout and finds the text view of the "See also" row,
        // which need not be the clickable view itself; click climbs from there.
        card.findViewById(R.id.stop_card_scroll_layout).findViewsWithText(harp, "The harp", View.FIND_VIEWS_WITH_TEXT);
        click(harp.get(0));
        assertEquals(StopAudioActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void slideshowPagesThroughTheImagesWithTheirCaptions() {
        StopSlideShowActivity slideshow = open("p-slideshow");
        ViewPager pager = slideshow.findViewById(R.id.stop_slideshow_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Harp\nFront\nDemo museum", text(slideshow, R.id.stop_slideshow_sliding_content_textview));
        View right = slideshow.findViewById(R.id.stop_slideshow_arrow_right);
        assertEquals(View.VISIBLE, right.getVisibility());
        right.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Harp, side view", text(slideshow, R.id.stop_slideshow_sliding_content_textview));
        // A tap on the image hides the caption, another shows it again
        View caption = slideshow.findViewById(R.id.stop_slideshow_sliding_content);
        // Tapping the first page hides the caption panel by making it INVISIBLE rather than GONE,
        // so the layout keeps its space.
        pager.getChildAt(0).performClick();
        assertEquals(View.INVISIBLE, caption.getVisibility());
    }

    @Test
    public void flipImagesTurnOverOnASwipe() {
        StopFlipImagesActivity flip = open("p-flip");
        ImageView front = flip.findViewById(R.id.stop_flip_images_image_1);
        ImageView back = flip.findViewById(R.id.stop_flip_images_image_2);
        assertNotNull(front.getDrawable());
        assertNotNull(back.getDrawable());
        assertEquals("Harp\nFront\nDemo museum", text(flip, R.id.stop_flip_images_sliding_content_textview));

        swipeLeft(front);
        // Runs a second of queued main-looper work so the turn started by the swipe is complete
        // before the visibilities and caption are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, front.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("Harp, side view", text(flip, R.id.stop_flip_images_sliding_content_textview));
    }

    /**
     * A leftward drag of 300 px over 40 ms along y 100: down at x 400, move at 250, up at 100. All
     * three events share down time t, so they form one gesture.
     */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** Taps the view, or the nearest parent that takes taps. */
    static void click(View view) {
        // Precondition: the view or one of its ancestors has a click listener. The loop climbs
        // parents until it finds one, then clicks that view instead of the one passed in.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

}
