/*
 * Checks two colour helpers: alterColor, which scales the RGB channels and keeps alpha, and the
 * colour state list built from a single colour.
 */
package com.aldenor.orpheodroidutils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.ColorStateList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorTest {

    @Test
    public void alterColorScalesRgbAndKeepsAlpha() {
        // At 0.5, alpha 0x80 is kept, and channels 0x80, 0x40 and 0x20 halve to 0x40, 0x20 and
        // 0x10.
        assertEquals(0x80402010, Color.alterColor(0x80804020, 0.5f));
        // Each 0x80 channel times 4 is 0x200, which is clamped to 0xFF.
        assertEquals(0xFFFFFFFF, Color.alterColor(0xFF808080, 4f));
    }

    @Test
    public void selectableColorStateListFadesPressedColour() {
        ColorStateList list = ResourceUtils.getSelectableColorStateList(0xFF336699);
        // The pressed state keeps the RGB and takes alpha 0x99, which is 153 of 255, or 60%.
        assertEquals(0x99336699, list.getColorForState(new int[] {android.R.attr.state_pressed}, 0));
        assertEquals(0xFF336699, list.getDefaultColor());
    }
}
