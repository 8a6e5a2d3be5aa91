package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.View

/**
 * Told by SourceDrag when its answer leaves its place and when the drag ends with no drop.
 */
interface AnswerDetachListener {

    /**
     * The view whose image is drawn as the drag shadow: a ScaledView holding a BitmapDrawable.
     */
    fun getShadowView(view: View): View

    /**
     * Called once the answer has left its place; dragCanceled may follow.
     */
    fun answerDetached()

    fun dragCanceled()
}
