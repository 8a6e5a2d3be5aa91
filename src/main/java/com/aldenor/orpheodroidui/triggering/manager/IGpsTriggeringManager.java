/*
 * GPS trigger source that can switch between high- and low-accuracy location updates and exposes
 * its triggers.
 */
package com.aldenor.orpheodroidui.triggering.manager;

import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger;

import java.util.List;

public interface IGpsTriggeringManager extends ITriggeringManager {

    void startLocationHighAccuracy();

    void startLocationLowAccuracy();

    List<GPSTrigger> getTriggers();
}
