package com.aldenor.orpheodroidui.triggering.observers;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

/**
 * Told by the TriggeringService when a stop is triggered or its trigger is left.
 */
public interface ITriggeringServiceObserver {

    /** @return true when the trigger is handled and the observers added before need not run */
    boolean triggerStop(Trigger trigger);

    /**
     * No return value: leaving a trigger cannot be marked as handled.
     */
    void exitTrigger(Trigger trigger);
}
