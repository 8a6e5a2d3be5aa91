package com.aldenor.orpheodroidui.triggering.strategy;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

/**
 * Decides whether a trigger opens its stop.
 */
public interface IShouldTriggerStrategy {

    /**
     * False leaves the stop unopened.
     */
    boolean shouldTrigger(Trigger trigger);
}
