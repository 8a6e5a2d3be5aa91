/*
 * Returns a copy of a bitmap framed by a solid border 12 dp wide.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.TypedValue

class BorderedImage {

    companion object {
        fun withBorder(bmp: Bitmap, borderColor: Int, resources: Resources): Bitmap {

            val borderSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics)

            // Each side grows by two borders: at density 2.0 the border is 24 px, so a 100×50
            // bitmap becomes 148×98.
            val bmpWithBorder = Bitmap.createBitmap(
                    (bmp.width + borderSize * 2).toInt(),
                    (bmp.height + borderSize * 2).toInt(),
                    bmp.config)

            val canvas = Canvas(bmpWithBorder)
            canvas.drawColor(borderColor)

            // The colour fill covers the whole canvas first; drawing the source at the border
            // offset leaves only the frame showing.
            canvas.drawBitmap(bmp, borderSize, borderSize, null) // Draw the image inside the border
            return bmpWithBorder

        }
    }

}
