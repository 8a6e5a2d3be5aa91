/*
 * Turns a view into a drop slot for drag-and-drop answers at a given position. Constructing it
 * installs a drag listener that logs each drag event. For any event except a drop, the listener
 * returns the consumer's isFree, so a slot that is not free declines the drag from its start. On a
 * drop it passes the dragged answer index to consumeAnswer, marks the drag state as dropped and
 * returns true.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.util.Log
import android.view.DragEvent
import android.view.View
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState

class AnswerDropListener(view: View, val position: Int, val answerConsumer: AnswerConsumer) {

    init {
        attachToView(view)
    }

    private fun attachToView(view: View) {
        view.setOnDragListener(object : View.OnDragListener {
            override fun onDrag(mView: View, event: DragEvent): Boolean {
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> Log.d("AnswerDropListener", "ACTION_DRAG_STARTED $position")
                    DragEvent.ACTION_DRAG_ENTERED -> Log.d("AnswerDropListener", "ACTION_DRAG_ENTERED $position")
                    DragEvent.ACTION_DRAG_EXITED -> Log.d("AnswerDropListener", "ACTION_DRAG_EXITED $position")
                    DragEvent.ACTION_DROP -> Log.d("AnswerDropListener", "ACTION_DROP $position")
                    DragEvent.ACTION_DRAG_ENDED -> Log.d("AnswerDropListener", "ACTION_DRAG_ENDED $position")
                }

                val free = if (event.action != DragEvent.ACTION_DROP) answerConsumer.isFree else {
                    // localState is the object given when the drag began; the cast assumes it is a
                    // DragLocalState, and isDropped lets the drag source see that the drop landed.
                    answerConsumer.consumeAnswer((event.localState as DragLocalState).answerIndex)
                    (event.localState as DragLocalState).isDropped = true
                    true
                }

                return free
            }
        })
    }

}
