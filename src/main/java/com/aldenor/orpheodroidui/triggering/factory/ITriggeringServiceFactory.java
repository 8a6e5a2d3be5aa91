package com.aldenor.orpheodroidui.triggering.factory;

import android.content.Context;

import com.aldenor.orpheodroidui.triggering.manager.ITriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidui.triggering.strategy.IShouldTriggerStrategy;

import java.util.HashMap;

/**
 * Builds the managers and the strategy of the TriggeringService. The implementation is named by
 * R.string.trigger_service_factory_class and needs a public no-argument constructor.
 */
public interface ITriggeringServiceFactory {

    /** Managers keyed by TriggeringService.MANAGER_TYPE_*. */
    HashMap<String, ITriggeringManager> createTriggeringManagers(Context context, TriggeringService triggeringService);

    /**
     * Returns the strategy that answers shouldTrigger for this service.
     */
    IShouldTriggerStrategy createShouldTriggerStrategy(Context context, TriggeringService triggeringService);
}
