/*
 * Holds an option bitmap and answer index; userAnswer stays null until an ImageAnswer is assigned,
 * and isRight can change.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view_model

import android.graphics.Bitmap

data class ImageOption(
    val image: Bitmap,
    val answerIndex: Int,
    var userAnswer: com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer?,
    var isRight: Boolean,
)
