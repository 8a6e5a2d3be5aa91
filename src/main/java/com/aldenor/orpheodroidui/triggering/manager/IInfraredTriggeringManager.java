package com.aldenor.orpheodroidui.triggering.manager;

/**
 * An infrared source whose triggering can be paused for a given time.
 */
public interface IInfraredTriggeringManager extends ITriggeringManager {

    /** Ignores infrared triggers for the given time. */
    void pauseInfraredTriggeringDuring(int milliseconds);
}
