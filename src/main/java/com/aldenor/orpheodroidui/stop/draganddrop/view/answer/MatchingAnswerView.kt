/*
 * Supplies the presenter's context and property keys for the "audio" and "image" suffixes, and
 * renders the possibly empty image.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.answer

import android.content.Context
import android.graphics.Bitmap

import com.aldenor.orpheodroidui.stop.draganddrop.Optional

interface MatchingAnswerView {

    /**
     * Render image.
     */
    fun renderImage(bitmapOptional: Optional<Bitmap>)

    fun context(): Context

    fun getPropKey(suffix: String): String
}
