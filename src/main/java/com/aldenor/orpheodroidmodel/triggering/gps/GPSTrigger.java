package com.aldenor.orpheodroidmodel.triggering.gps;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

/**
 * A circular GPS zone around a stop: entered inside innerRadius, left outside outerRadius (metres).
 */
public class GPSTrigger extends Trigger {

    public GPSPosition position;
    /**
     * Between innerRadius and outerRadius the zone state does not change, so small GPS jitter at
     * the edge does not toggle it.
     */
    public double innerRadius;
    public double outerRadius;
    public boolean isAlreadyTriggered;
    public boolean isEntering;
}
