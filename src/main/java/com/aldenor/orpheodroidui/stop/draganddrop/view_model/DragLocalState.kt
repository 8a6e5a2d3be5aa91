/*
 * Carries a dragged View with its answer index; isDropped starts false and can change.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view_model

import android.view.View

data class DragLocalState (
    val view: View,
    var isDropped: Boolean = false,
    val answerIndex: Int,
)
