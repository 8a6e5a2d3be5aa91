/*
 * Starts the drag at once on ACTION_DOWN and consumes only that event; every other action returns
 * false, leaving it unhandled.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.MotionEvent

class SimpleStartDragBehavior : StartDragBehaviour {
    override fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean {
        return when(motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                dragListener()
                return true
            }
            else -> return false
        }
    }
}
