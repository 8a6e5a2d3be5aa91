/*
 * Draws the image scaled by scaleFactor from the view's top-left corner, leaving the view's
 * measured size unchanged.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class ScaledView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = -1): AppCompatImageView(context,attrs,defStyleAttr) {

    /**
     * Setting this does not invalidate the view, so the new scale shows only on the next redraw.
     */
    var scaleFactor : Float = 1f

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.scale(scaleFactor, scaleFactor)
        super.onDraw(canvas)
        canvas.restore()
    }
}
