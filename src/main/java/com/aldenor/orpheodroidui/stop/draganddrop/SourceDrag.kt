/*
 * Makes a view a drag source for one answer option. A touch listener hands each motion event to
 * the ScrollableStartDragBehavior, and the block it runs installs a drag listener on the view,
 * builds a shadow from a copy of the shown bitmap, starts a platform drag carrying the option
 * index and a DragLocalState, then reports the detach. The drag listener later cleans up when that
 * same drag ends and reports a cancel if the drop never happened. All wiring happens in the
 * constructor, so creating an instance is the whole setup.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.annotation.SuppressLint
import android.content.ClipData
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.util.TypedValue
import android.view.DragEvent
import android.view.DragEvent.ACTION_DRAG_ENDED
import android.view.DragEvent.ACTION_DRAG_ENTERED
import android.view.DragEvent.ACTION_DRAG_EXITED
import android.view.DragEvent.ACTION_DRAG_STARTED
import android.view.DragEvent.ACTION_DROP
import android.view.View
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer

/**
 * The view is used only during construction and is not kept as a property.
 */
class SourceDrag(
    view: View,
    val name: String,
    val option: ImageAnswer,
    val listener: AnswerDetachListener,
    val startDragBehaviour: StartDragBehaviour
) {

    init {
        attachToView(view)
        Log.d("INIT", "SourceDrad $name")
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attachToView(view: View){
        // Returns true for every event, so the view keeps getting events for the rest of the drag;
        // it is installed only when a drag starts from this view.
        val dropListener = { v: View, event: DragEvent ->
            if(event.action == ACTION_DRAG_STARTED){
                Log.d("\\/", "ACTION_DRAG_STARTED SourceDrag ${this.name}")
            }
            if(event.action == ACTION_DROP){
                Log.d("\\/", "ACTION_DROP SourceDrag ${this.name}")
            }
            if(event.action == ACTION_DRAG_ENDED){
                Log.d("\\/", "ACTION_DRAG_ENDED SourceDrag ${this.name}")
            }
            if(event.action == ACTION_DRAG_ENTERED){
                Log.d("\\/", "ACTION_DRAG_ENTERED SourceDrag ${this.name}")
            }
            if(event.action == ACTION_DRAG_EXITED){
                Log.d("\\/", "ACTION_DRAG_EXITED SourceDrag ${this.name}")
            }

            val dragState = event.localState as DragLocalState

            if (event.action == ACTION_DRAG_ENDED && dragState.view === view) {
                // Removing the listener means each new drag installs a fresh one and none lingers
                // between drags.
                v.setOnDragListener(null)
                if (!dragState.isDropped) {
                    listener.dragCanceled()
                }
            }
            true
        }

        // A touch listener is set only for this behaviour type; with any other, no drag can start
        // from the view.
        if(startDragBehaviour is ScrollableStartDragBehavior){
            view.setOnTouchListener { v, event ->
                startDragBehaviour.onMotion(event) {
                    v.setOnDragListener(dropListener)
                    // The casts require the shadow view to be a ScaledView whose drawable is a
                    // BitmapDrawable.
                    val container = listener.getShadowView(view) as ScaledView
                    val vw = 130f
                    val image = (container.drawable as BitmapDrawable).bitmap.let {
                        it.copy(it.config, false)
                    }


                    // 130 dp is converted to pixels for this display, e.g. 260 px at density 2.0;
                    // setting right and bottom, with left and top at 0, gives the bare View that
                    // width and height, which DragShadowBuilder uses to size the shadow.
                    val shadowBitmap =
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            vw,
                            view.resources.displayMetrics
                        ).let { density ->

                            // Create a new container view, sized in pixels
                            View(view.context).apply {
                                setRight(density.toInt())
                                setBottom(density.toInt())
                            }
                        }.apply {
                            setBackground(BitmapDrawable(resources, image))
                        }


                    // Create a new ClipData. This is done to set the data for the drag event
                    val dragData = ClipData.newPlainText("index", option.optionIndex.toString())

                    // Instantiate the drag shadow builder
                    val builder = View.DragShadowBuilder(shadowBitmap)

                    // The local state starts with isDropped false and carries the option index,
                    // the same value as the plain-text clip data.
                    view.startDrag(
                        dragData,   // data to be dragged
                        builder,    // drag shadow builder
                        DragLocalState(view, false, option.optionIndex),
                        0           // flags (not currently used, set to 0)
                    )
                    // Called as soon as the drag starts, so the source cell can blank its image
                    // while the answer is being dragged.
                    listener.answerDetached()
                }
            }
            view.setTag("SourceDrag")
        }
    }
}
