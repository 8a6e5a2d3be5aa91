package com.aldenor.orpheodroidmodel.triggering;

import com.aldenor.orpheodroidmodel.tourml.Stop;

/**
 * A stop that a triggering source (GPS, infrared, BLE) can open, with its keycode.
 */
public class Trigger {

    /**
     * Public fields and no constructor: a trigger is filled field by field after creation.
     */
    public Stop stop;
    public int keycode;
}
