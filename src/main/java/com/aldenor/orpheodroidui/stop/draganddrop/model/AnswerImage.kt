package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.graphics.Bitmap

/**
 * An image to drag, the image shown once it is matched right, and the option it matches (a
 * negative index for a decoy).
 */
data class AnswerImage(
    val image: Bitmap?,
    val imageResult: Bitmap?,
    val optionIndex: Int
)
