/*
 * Checks three StringFormat helpers: the duration text, number extraction, and the HTML wrapper
 * that sizes its margin and font in dp.
 */
package com.aldenor.orpheodroidutils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringFormatTest {

    @Test
    public void durationAndNumbers() {
        assertEquals("45s", StringFormat.getDurationString(45, "s", "min"));
        // 125 s is 2 min and 5 s. The seconds are zero-padded to two digits, and they are dropped
        // when zero, as on the next line.
        assertEquals("2min05", StringFormat.getDurationString(125, "s", "min"));
        assertEquals("2min", StringFormat.getDurationString(120, "s", "min"));
        // All digits are joined in order, so "1" and "2" give 12. A string with no digits gives
        // -1.
        assertEquals(12, StringFormat.getNumberFromString("Stop 1-2b"));
        assertEquals(-1, StringFormat.getNumberFromString("none"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void htmlTakesFontSizeInDp() {
        // app_icon_size is 48dp: 96 px at xhdpi, back to 48 in the page's CSS, for the margin too
        String html = StringFormat.embbedHTMLString(null, RuntimeEnvironment.getApplication(),
                android.R.dimen.app_icon_size, android.R.dimen.app_icon_size);
        assertEquals("<html><head><meta name='viewport' content='width=device-width; initial-scale=1.0; maximum-scale=5.0;'>"
                + "<style type='text/css'> body { margin: 48px; font-size: 48px; }</style></head><body></body></html>", html);
    }
}
