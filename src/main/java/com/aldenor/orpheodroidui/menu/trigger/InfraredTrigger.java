package com.aldenor.orpheodroidui.menu.trigger;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

/**
 * A stop opened by an infrared code: keycodeIR is the code the receiver reads for it.
 */
public class InfraredTrigger extends Trigger {

    /**
     * Zero until set, like any int field left unassigned.
     */
    public int keycodeIR;
}
