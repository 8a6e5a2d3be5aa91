package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.card.StopCardActivity;
import com.aldenor.orpheodroidui.stop.image.StopImageFullScreenActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

public class GalleryStopsTest extends StopTest {
    @Test
    public void cardShowsItsLabelItsImageFullScreenAndItsLinkedStops() {
        // The photo is not down yet: it arrives once the card is on screen
        assertFalse(!new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "database/sources/photo_2.png").delete());
        StopCardActivity card = open("p-card");
        assertEquals("Lute", text(card, R.id.stop_card_cartel_title));
        assertEquals("1650", text(card, R.id.stop_card_cartel_date));
        ViewPager gallery = card.findViewById(R.id.stop_audio_viewpager);
        await(() -> gallery.getChildCount() == 1 && ((ImageView) gallery.getChildAt(0)).getDrawable() != null);

        gallery.getChildAt(0).performClick();
        Intent image = shadowOf(card).getNextStartedActivity();
        assertEquals(StopImageFullScreenActivity.class.getName(), image.getComponent().getClassName());
        StopImageFullScreenActivity fullScreen = start(image);
        ViewPager pager = fullScreen.findViewById(R.id.stop_image_full_screen_viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Harp, side view", text(fullScreen, R.id.stop_image_full_screen_textview));

        // The "See also" list opens its stops
        ArrayList<View> harp = new ArrayList<>();
        card.findViewById(R.id.stop_card_scroll_layout).findViewsWithText(harp, "The harp", View.FIND_VIEWS_WITH_TEXT);
        click(harp.get(0));
        assertEquals(StopAudioActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the view, or the nearest parent that takes taps. */
    static void click(View view) {
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
