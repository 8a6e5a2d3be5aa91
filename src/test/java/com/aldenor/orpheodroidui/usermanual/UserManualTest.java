/*
 * Checks the user manual screen against the demo application's config, edited to hold a third
 * slide. The pager must count three slides, the legend must follow the current slide and hide for
 * a slide that has none, and the root background must take the configured colour.
 */
package com.aldenor.orpheodroidui.usermanual;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserManualTest extends AppTest {
    @Test
    public void userManualShowsTheApplicationSlidesWithTheirLegends() throws Exception {
        // A third slide, with no legend among the translations
        serveChangedSample("applications/demo.xml", xml -> xml.replace("<AssetRef id=\"app-manual-2\" usage=\"image\"/>",
                "<AssetRef id=\"app-manual-2\" usage=\"image\"/><AssetRef id=\"app-manual-1\" usage=\"image\"/>"));
        boot();
        // As the stop redirecting to the user manual opens it
        UserManualActivity manual = Robolectric.buildActivity(UserManualActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = manual.findViewById(R.id.user_manual_viewpager);
        TextView legend = manual.findViewById(R.id.user_manual_textview);
        // The added AssetRef reuses app-manual-1's image, so it counts as a third slide without
        // bringing a legend of its own.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, manual.findViewById(R.id.user_manual_indicator).getVisibility());
        assertEquals("Choose a tour, download it, then start it.", legend.getText().toString());
        pager.setCurrentItem(1);
        // Idling runs whatever the page change posted before the legend is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Type the number shown next to a work to hear about it.", legend.getText().toString());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The third slide has no legend among the translations, so the text view is hidden instead
        // of keeping the previous slide's text.
        assertEquals(View.GONE, legend.getVisibility());
        // tuto_bg_color of the application config
        assertEquals(-1, ((ColorDrawable) manual.findViewById(R.id.user_manual_root_layout).getBackground()).getColor());
    }
}
