/*
 * Turns touch events into a long-press drag trigger: onMotion pushes DOWN or UP into a subject,
 * and a debounced subscription calls the latest drag listener on the main thread once DOWN has
 * stayed the last state for 500 ms. For example, DOWN then UP at 300 ms lets only UP through at
 * 800 ms, which the filter drops.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit

class ScrollableStartDragBehavior(val context: Context) : StartDragBehaviour {
    private val motionStateSubject : Subject<MotionState>
    /**
     * Starts as a no-op and is replaced on every onMotion call, so a drag runs the listener passed
     * with the latest event.
     */
    private var dragListener: () -> Unit = {}

    init {
        motionStateSubject =  BehaviorSubject.create<MotionState>()

        // A press held for 500 ms without release starts the drag
        motionStateSubject
            .debounce(500, TimeUnit.MILLISECONDS)
            .filter { state -> state == MotionState.DOWN }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { _ ->
                motionStateSubject.onNext(MotionState.UP)
                dragListener()
            }
    }

    override fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean {
        Log.d("MOTION",motionEvent.action.toString())
        this.dragListener = dragListener
        return when(motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                Log.d("MOTION","DOWN")
                motionStateSubject.onNext(MotionState.DOWN)
                true
            }
            // Cancel is treated like a release, so an interrupted gesture never starts a drag.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                Log.d("MOTION","UP")
                motionStateSubject.onNext(MotionState.UP)
                return true
            }
            else -> false
        }
    }

    enum class MotionState {
        DOWN,UP
    }
}
