package com.aldenor.orpheodroidui.stop.draganddrop

/**
 * Carries a value that may be null through Rx streams, which do not accept null items.
 */
class Optional<T>(val value: T? = null)
