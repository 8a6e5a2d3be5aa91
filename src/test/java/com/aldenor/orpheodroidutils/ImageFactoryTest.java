/*
 * Writes solid red PNGs of chosen sizes to a temporary folder and decodes them with ImageFactory
 * in three ways: at full size, with an explicit sample size, and reduced for a small screen. The
 * qualifiers fix the screen at 320 by 480 px at mdpi, which the reduction test depends on.
 */
package com.aldenor.orpheodroidutils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w320dp-h480dp-mdpi")
public class ImageFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the path of a new PNG filled with opaque red. The TemporaryFolder rule deletes the
     * file after the test.
     */
    private String png(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void decodesFileAtSizeOrSubSampled() throws Exception {
        String path = png(40, 20);
        Bitmap full = ImageFactory.createBitmapFromFilePath(context, path);
        assertEquals(40, full.getWidth());
        assertEquals(20, full.getHeight());
        // The opaque red pixel shows that pixel data decodes, not only the dimensions.
        assertEquals(0xFFFF0000, full.getPixel(10, 10));
        // A sample size of 2 halves each side, so 40x20 becomes 20x10.
        Bitmap half = ImageFactory.createBitmapFromFilePath(context, path, 2);
        assertEquals(20, half.getWidth());
        assertEquals(10, half.getHeight());
    }

    @Test
    public void largeImageIsReducedToScreenSize() throws Exception {
        // 2000 px wide on a 480 px screen: halved twice (500 px), not three times (250 px)
        Bitmap bitmap = ImageFactory.createBitmapFromFilePath(context, png(2000, 100));
        assertEquals(500, bitmap.getWidth());
    }
}
