package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.graphics.Bitmap

/**
 * A target image and the index of the answer that matches it.
 */
data class TargetImage(
    val image: Bitmap?,
    val answerIndex: Int
)
