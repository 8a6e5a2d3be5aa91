/*
 * Decides whether a trigger should fire by running a fixed chain of checks and returning at the
 * first one that applies. The chain reads the service's configuration and played stops, the
 * resource flags and the tour properties. In order, it handles a missing stop, alarm stops, which
 * always pass, the no-triggering property, the upper keycode limit, chaining, the background
 * state, already-played stops and a stop that is already playing. The service and context are held
 * weakly, and if either has been collected the answer is false.
 */
package com.aldenor.orpheodroidui.triggering.strategy;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.triggering.TriggeringConfiguration;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.lang.ref.WeakReference;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultShouldTriggerStrategy implements IShouldTriggerStrategy {

    private Logger LOG = LoggerFactory.getLogger(DefaultShouldTriggerStrategy.class);

    private WeakReference<TriggeringService> triggeringServiceReference;
    private WeakReference<Context> contextWeakReference;

    public DefaultShouldTriggerStrategy(TriggeringService triggeringService, Context context){

        // Only the application context is kept, which is what the BrateriaApplication cast later
        // relies on.
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
        triggeringServiceReference = new WeakReference<>(triggeringService);
    }


    @Override
    public boolean shouldTrigger(Trigger trigger) {

        Context context = contextWeakReference.get();
        if(context == null) { return false; }

        TriggeringService triggeringService = triggeringServiceReference.get();
        if(triggeringService == null) { return false; }

        TriggeringConfiguration triggeringConfiguration = triggeringService.getTriggeringConfiguration();
        Tour currentTour = TourMLManager.getInstance().getCurrentTour();

        // A trigger without a stop is rejected unless the resource flag allows it; every later
        // check that needs the stop guards against null.
        if(! context.getResources().getBoolean(R.bool.trigger_even_if_stop_null) && trigger.stop == null){
            LOG.debug("Skip trigger because trigger's stop is null");
            return false;
        }

        if(trigger.stop != null){

            // An alarm stop returns true before any other check runs, so it fires even in the
            // background, when already played or while another stop is playing.
            if(trigger.stop.getView().equalsIgnoreCase("Poi ALARM")){
                LOG.debug("Stop triggered because it's a Poi ALARM");
                return true;
            }
        }

        if(trigger.stop != null && TourMLManager.getInstance().isProperty(trigger.stop, "poi_no_triggering")) {
            LOG.debug("Skip trigger because poi_no_trigger is true");
            return false;
        }

        if(triggeringConfiguration.getSkipUpperKeycodes() != null) {

            // The limit is stored as a string and parsed on each call; with a limit of 20, keycode
            // 21 is skipped and 20 goes on.
            int upperKeycode = Integer.parseInt(triggeringConfiguration.getSkipUpperKeycodes());
            if(trigger.keycode > upperKeycode) {

                String msg = "Skip trigger because trigger keycode "+trigger.keycode+" > "+upperKeycode;
                if(triggeringConfiguration.isDebugModeEnabled())
                    BrateriaApplication.showToast(context, msg);

                LOG.debug(msg);
                return false;
            }
        }

        // Skip the trigger if it's not added to any chain
        if(triggeringConfiguration.isChainingEnabled() && trigger.keycode != -1) {

            // First-trigger rule: with nothing played and a max first keycode of 3, keycode 5 is
            // rejected and 2 continues.
            if(triggeringService.maxKeycodePlayed() == -1 //nothing has been triggered yet
                    && triggeringConfiguration.getMaxFirstKeycode() != null
                    && trigger.keycode > triggeringConfiguration.getMaxFirstKeycode()){

                String msg = "Skip trigger because keycode "+trigger.keycode+" > Max first keycode";
                if(triggeringConfiguration.isDebugModeEnabled())
                    BrateriaApplication.showToast(context, msg);

                LOG.debug(msg);
                return false;
            }

            // Check if the trigger is one of the keycodes allowed after the last played one
            // or the trigger is one more than the one last played
            boolean inExpectedList = false;
            // If the map lists successors for the last played keycode, only those pass; otherwise
            // only the next keycode does. Example: last played 4 with {4: [6, 9]} lets 6 or 9
            // through and rejects 5, while no entry for 4 lets only 5 through.
            if (triggeringConfiguration.getChainingNextAllowedKeycodes().get(triggeringService.maxKeycodePlayed()) != null) {
                List<Integer> nextAllowedTriggers = triggeringConfiguration.getChainingNextAllowedKeycodes().get(triggeringService.maxKeycodePlayed());
                for (Integer nextAllowed : nextAllowedTriggers) {
                    if (nextAllowed != null && nextAllowed == trigger.keycode) {
                        inExpectedList = true;
                        break;
                    }
                }

            } else if(triggeringService.maxKeycodePlayed() == trigger.keycode - 1)
                inExpectedList = true;


            // When nothing has been played yet, membership in the expected list is not required,
            // so any keycode that passed the first-keycode rule goes on.
            if(triggeringService.maxKeycodePlayed() != -1 && !inExpectedList) {

                String msg = "Skip trigger "+trigger.keycode+": Not allowed";
                if(triggeringConfiguration.isDebugModeEnabled())
                    BrateriaApplication.showToast(context, msg);

                LOG.debug(msg);
                return false;
            }
        }


        // The cast assumes the application class is BrateriaApplication.
        BrateriaApplication brateriaApplication = (BrateriaApplication) context.getApplicationContext();
        // A null application or a non-visible one counts as running in the background.
        boolean isForeGroundRunning = brateriaApplication!= null && brateriaApplication.isApplicationVisible();


        // If the app is in background, don't trigger
        if(!(isForeGroundRunning) && ! context.getResources().getBoolean(R.bool.trigger_even_in_background)) {

            if (trigger.stop != null) {
                LOG.debug("Stop " + trigger.stop.getId() + " skipped because trigger_even_in_background == false");
                if(triggeringConfiguration.isDebugModeEnabled())
                    BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_in_background = false");

            }
            else {LOG.debug("Stop skipped because trigger_even_in_background == false");
                if(triggeringConfiguration.isDebugModeEnabled())
                    BrateriaApplication.showToast(context, "Ble triggering : Unknown Stop -> skip because trigger_even_in_background = false");
            }
            return false;
        }


        // Either the tour property or the resource flag turns on the already-played check, which
        // is done by set membership under the keycode comparator.
        if(trigger.stop != null && (TourMLManager.getInstance().isProperty(currentTour, "tour_trigger_only_once") || context.getResources().getBoolean(R.bool.trigger_skip_already_played_stop))  &&
                triggeringService.getTriggeredStops().contains(trigger.stop)){

            if(triggeringConfiguration.isDebugModeEnabled())
                BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because already triggered");

            LOG.debug("Stop "+trigger.stop.getId()+" skipped because already triggered");
            return false;
        }


        /////////////////////////////////////////////
        /////   Play stop if another stop is playing
        /////////////////////////////////////////////

        Stop currentStop = TourMLManager.getInstance().getCurrentStop();

        // These checks apply only while a stop is current. The tour property can only block: if it
        // is present and false the trigger is skipped, but if it is true the resource flag must
        // still be true. A trigger for the stop that is already playing is always skipped.
        if(currentStop != null && trigger.stop != null){

            // checks if the stop can be triggered if a POI is playing
            if (TourMLManager.getInstance().getProperty(currentTour, "tour_trigger_even_if_a_poi_is_playing") != null
                    && !TourMLManager.getInstance().isProperty(currentTour, "tour_trigger_even_if_a_poi_is_playing")) {

                if(triggeringConfiguration.isDebugModeEnabled())
                    BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because tour_trigger_even_if_a_poi_is_playing = false");

                LOG.debug("Stop " + trigger.stop.getId() + " skipped because tour_trigger_even_if_a_poi_is_playing = false");
                return false;

            }else if (!context.getResources().getBoolean(R.bool.trigger_even_if_a_poi_is_playing)) {

                if(triggeringConfiguration.isDebugModeEnabled())
                    BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_if_a_poi_is_playing = false");

                LOG.debug("Stop " + trigger.stop.getId() + " skipped because trigger_even_if_a_poi_is_playing = false");
                return false;

            }else if(currentStop.getId().equals(trigger.stop.getId())){

                if(triggeringConfiguration.isDebugModeEnabled())
                    BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because same poi is playing");

                LOG.debug("Stop " + trigger.stop.getId() + " skipped because same poi is playing");
                return false;
            }
        }

        // Reached only when no check vetoed the trigger.
        return true;
    }
}
