package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.MotionEvent

/**
 * Decides from the touch events when a drag starts; returns whether the event was consumed.
 */
interface StartDragBehaviour {
    /**
     * dragListener is called when the motion starts a drag.
     */
    fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean
}
