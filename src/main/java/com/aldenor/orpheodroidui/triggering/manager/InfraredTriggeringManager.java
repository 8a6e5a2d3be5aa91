package com.aldenor.orpheodroidui.triggering.manager;

import android.content.Context;
import android.content.Intent;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.trigger.InfraredTrigger;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Maps infrared codes received from the native "infrared" library to tour stops. The native side
 * calls back the onNewIR* methods.
 */
public class InfraredTriggeringManager implements IInfraredTriggeringManager {

	// List of the content of the XML
	private List<InfraredTrigger>		triggers;

    // Dangerous permissions
    private List<String> permissionsNeeded;

	// contexts
	private WeakReference<Context> contextWeakReference;

	private WeakReference<TriggeringService> triggeringServiceReference;

	private Timer timerTriggeringPause;
	private boolean triggeringPaused;

	public InfraredTriggeringManager(Context context, TriggeringService triggeringService){
		contextWeakReference = new WeakReference<Context>(context.getApplicationContext());
		triggeringServiceReference = new WeakReference<TriggeringService>(triggeringService);
		permissionsNeeded = new ArrayList<String>();

		if (context.getResources().getBoolean(R.bool.neo_infrared)){
			try {
				// Both the library load and the thread start are skipped if the library is
				// missing. The error is only logged.
				System.loadLibrary("infrared");
				startIRThread();
			}catch (UnsatisfiedLinkError _ule){
				_ule.printStackTrace();
			}
		}
	}

	// **** init **** IInfraredTriggeringManager section

	/**
	 * Init the IInfraredTriggeringManager
	 * Init triggers according to the XML
	 * @param tour
	 */
	@Override
	public void init(Tour tour) {
		initTriggers(tour);
	}

	/**
	 * Init the IInfraredTriggeringManager.triggers
	 * Retrieve triggers from the XML
	 * @param tour
	 */
	private void initTriggers(Tour tour) {
		// init triggers
		triggers = new ArrayList<>();

		// populate triggers from Tour.XML
		if (tour != null && tour.getStopList() != null){
			// For all stops
			for (Stop stop : tour.getStopList()){
				// if stops have some properties
				if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null){
					int keycode = -1;
					int keycode_ir = -1;

					for(Property property : stop.getPropertySet().getList()){
						try {
							if ( property.getName().equals("keycode")){
								keycode = Integer.parseInt( property.getProperty() );
							}
							if ( property.getName().equals("keycode_ir")){
								keycode_ir = Integer.parseInt( property.getProperty() );
							}
						} catch (Exception _ex){
							_ex.printStackTrace();
						}
					}

					// we just need keycode or keycode_ir
					if (keycode != -1 || keycode_ir != -1){
						InfraredTrigger trigger = new InfraredTrigger();
						trigger.keycode = keycode;
						trigger.keycodeIR = keycode_ir;
						trigger.stop = stop;
						triggers.add(trigger);
					}
				}
			}
		}
	}

	// **** END **** init section

	/**
	 * Permissions this manager needs to work
	 */
	@Override
	public List<String> getPermissionsNeeded() {
		return permissionsNeeded;
	}

	// **** Triggers **** IInfraredTriggeringManager section

	private void checkTrigger(InfraredTrigger trigger) {
		// Context
		Context context = contextWeakReference.get();
		if (context == null || triggeringServiceReference.get() == null) {
			return;
		}

		if (isInfraredTriggeringPaused()){
			if( triggeringServiceReference.get().getTriggeringConfiguration().isDebugModeEnabled()){
				BrateriaApplication.showToast(context, "Trigger " + trigger .keycode + " but triggering is paused");
			}
			return;
		}

		// Check if chaining by keycode is set
		// If yes, triggers only if the keycode numero is well followed by the previous one
		if (TourMLManager.getInstance().isProperty(TourMLManager.getInstance().getCurrentTour(), "tour_infrared_chaining_triggering_by_keycode")
				|| ThemeManager.getInstance().isProperty("theme_infrared_chaining_triggering_by_keycode")){
			// In chaining mode, a trigger without a keycode is dropped silently.
			if ( trigger.keycode != -1){
				// Accepts the first trigger of the tour (nothing played yet, -1), or only the next
				// keycode in sequence. For example, after 4 was played only 5 fires.
				if (triggeringServiceReference.get().maxKeycodePlayed() == -1 || trigger.keycode == triggeringServiceReference.get().maxKeycodePlayed() + 1){
					triggerInfrared(trigger);
				}else{
					if( triggeringServiceReference.get().getTriggeringConfiguration().isDebugModeEnabled()){
						BrateriaApplication.showToast(context, "Trigger " + trigger .keycode + " but " + (trigger .keycode - 1) + " was not the last keycode played");
					}
				}
			}
		}else{
			// Default behavior
			triggerInfrared(trigger);
		}
	}

	// **** END **** Triggers section

	// **** Life Cycles **** IInfraredTriggeringManager section
	@Override
	public void onDestroy(){
		if (contextWeakReference.get().getResources().getBoolean(R.bool.neo_infrared)){
			try {
				stopIRThread();
			}catch (UnsatisfiedLinkError _ule){
				_ule.printStackTrace();
			}
		}
	}

	@Override
	public void onPermissionsGranted() {

	}

	public native void startIRThread();
	public native void stopIRThread();
	
	public void onNewIRSynchro(int irCodeSynchro, int val){
		if (triggers == null) return;

		// check for each triggers and triggering
		for (InfraredTrigger trigger : triggers){
			if(trigger.keycodeIR == irCodeSynchro){
				// Put in the queue
				SyncManager.getInstance().put(trigger.stop.getId(), new SyncManager.SyncData(val, System.currentTimeMillis()));
				checkTrigger(trigger);
			}
		}
	}

	public void onNewIRTrigger(int irCode) {
		if (triggers == null) return;

		// check for each triggers and triggering
		for (InfraredTrigger trigger : triggers){
			if(trigger.keycodeIR == irCode){
				checkTrigger(trigger);
			}
		}
	}
	
	public void onNewIRStop(int irCode) {
		triggerStop(irCode);
	}

	// **** END **** Triggers section
	
	private void triggerStop(int irCode){
		// current stop
		Stop stop = TourMLManager.getInstance().getCurrentStop();
		if (stop == null) return;
		
		// keycode IR
		int keycodeIR;
		
		// try parsing the keycode IR
		try {
			// A stop without a parsable keycode_ir can only be finished by the 0xFFFF code.
			keycodeIR = Integer.parseInt(TourMLManager.getInstance().getProperty(stop, "keycode_ir"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			if (irCode != 0xFFFF) return;
			keycodeIR = -1;
		}
		
		// 0xFFFF matches any stop, so it ends whichever stop is current.
		if(keycodeIR == irCode || irCode == 0xFFFF){
			// send broadcast for trigger the stop IR
			Intent intent = new Intent("BROADCAST_ACTION_STOP");
			intent.putExtra("BROADCAST_ACTION_STOP_FINISH", true);
			contextWeakReference.get().sendBroadcast(intent);
		}
	}
	
	private void triggerInfrared(InfraredTrigger trigger) {
		if(!triggeringServiceReference.get().shouldTrigger(trigger)){
			return;
		}
		triggeringServiceReference.get().trigger(trigger);
	}

	private boolean isInfraredTriggeringPaused(){
		return triggeringPaused;
	}

	@Override
	public void pauseInfraredTriggeringDuring(int millisecondsDuration) {

		// Each call restarts the pause with the new duration. The earlier timer is cancelled so it
		// cannot clear the flag early.
		triggeringPaused = true;

		if (timerTriggeringPause != null){
			timerTriggeringPause.cancel();
		}

		timerTriggeringPause = new Timer();

		timerTriggeringPause.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, while the IR callbacks read the flag from another
				// thread.
				triggeringPaused = false;
			}
		}, millisecondsDuration);
	}
}
