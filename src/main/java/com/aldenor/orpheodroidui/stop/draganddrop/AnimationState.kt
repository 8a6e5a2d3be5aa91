package com.aldenor.orpheodroidui.stop.draganddrop

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Mutable holder for the animation state
 */
class AnimationState {

    /**
     * Atomic so a flag check and set can happen as one step.
     */
    private val animated = AtomicBoolean(false)

    fun isAnimated() = animated

}
