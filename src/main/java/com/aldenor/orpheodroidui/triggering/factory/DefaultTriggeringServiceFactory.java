/*
 * Builds the default trigger sources for a TriggeringService: a new GPS manager and a new infrared
 * manager on each call, plus the shared BLE manager rebound to that service. It also builds a new
 * default decision strategy on each call.
 */
package com.aldenor.orpheodroidui.triggering.factory;

import android.content.Context;

import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.GpsTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.ITriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.InfraredTriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidui.triggering.strategy.DefaultShouldTriggerStrategy;
import com.aldenor.orpheodroidui.triggering.strategy.IShouldTriggerStrategy;

import java.util.HashMap;

/**
 * GPS, infrared and BLE zone triggering (each switched on by its own resource flag), decided by
 * the DefaultShouldTriggerStrategy.
 */
public class DefaultTriggeringServiceFactory implements ITriggeringServiceFactory {

    @Override
    public HashMap<String, ITriggeringManager> createTriggeringManagers(Context context, TriggeringService triggeringService) {
        HashMap<String, ITriggeringManager> managers = new HashMap<>();
        managers.put(TriggeringService.MANAGER_TYPE_GPS, new GpsTriggeringManager(context, triggeringService));
        managers.put(TriggeringService.MANAGER_TYPE_INFRARED, new InfraredTriggeringManager(context, triggeringService));
        // BLE uses one singleton, so it is pointed at the given service before being returned;
        // each call moves it to the latest service.
        BleTriggeringManager.getInstance().setTriggeringService(triggeringService);
        managers.put(TriggeringService.MANAGER_TYPE_BLE, BleTriggeringManager.getInstance());
        return managers;
    }

    @Override
    public IShouldTriggerStrategy createShouldTriggerStrategy(Context context, TriggeringService triggeringService) {
        // This constructor takes the service before the context, the reverse of the interface
        // method.
        return new DefaultShouldTriggerStrategy(triggeringService, context);
    }
}
