/*
 * Turns device location fixes into enter and exit events for tour stops that carry geoposition
 * properties. init builds one GPSTrigger per qualifying stop, and startGPS, run from the
 * constructor and again from onPermissionsGranted, registers this object for GPS updates. Each
 * onLocationChanged may swap in a configured forced position, stores the location on the
 * application, and runs the triggers through an inner/outer radius hysteresis unless the current
 * tour has chaining. The resulting events go to the TriggeringService, and the position is then
 * broadcast. The isAlreadyTriggered flag on each trigger is shared state, set in triggerGPS and
 * cleared in getTriggers.
 */
package com.aldenor.orpheodroidui.triggering.manager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.triggering.SimulateOnLocationChangedGPX;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.GPS;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpsTriggeringManager implements LocationListener, IGpsTriggeringManager {

    private Logger LOG = LoggerFactory.getLogger(GpsTriggeringManager.class);

    // List of the content of the XML
    private List<GPSTrigger> triggers;

    // Managers
    private LocationManager locationManager;

    // GPS
    private boolean previousGPSStatus = false;

    // Location forced
    private Location forceLocation;

    // contexts
    private WeakReference<Context> contextWeakReference;

    /**
     * Receives exit, veto and trigger calls from triggerGPS and the debug-mode check in
     * onLocationChanged; it is held weakly like the context.
     */
    private WeakReference<TriggeringService> triggeringServiceReference;

    // process
    private SimulateOnLocationChangedGPX simulateOnLocationChangedGPXProcess;

    public GpsTriggeringManager(Context context, TriggeringService triggeringService) {
        // The application context is stored rather than the caller's context, and every later use
        // of the context goes through this weak reference.
        contextWeakReference = new WeakReference<Context>(context.getApplicationContext());
        triggeringServiceReference = new WeakReference<TriggeringService>(triggeringService);
        // This must be filled before startGPS runs below, because isPermissionsGranted iterates
        // this list; the field is declared further down but has no initializer, so it is null
        // until this line.
        permissionsNeeded = new ArrayList<String>();
        permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (context.getResources().getBoolean(R.bool.gps)) {
            // receiverGPSStatus is a field with an initializer, and those run before the
            // constructor body whatever their position in the class, so it is already non-null
            // here. onDestroy unregisters it under the same R.bool.gps condition.
            context.registerReceiver(receiverGPSStatus, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            // If ACCESS_FINE_LOCATION is not yet granted, startGPS returns early, and
            // onPermissionsGranted calls it again later.
            startGPS();
        }

        if (context.getResources().getBoolean(R.bool.gps_force_location)) {
            // A resource string that is not a number throws NumberFormatException out of the
            // constructor, because nothing catches it here.
            double latitude = Double.parseDouble(context.getResources().getString(R.string.gps_force_latitude));
            double longitude = Double.parseDouble(context.getResources().getString(R.string.gps_force_longitude));
            double altitude = Double.parseDouble(context.getResources().getString(R.string.gps_force_altitude));
            // onLocationChanged copies only latitude and longitude from this object; it sets the
            // altitude to 0 instead of using the one stored here.
            forceLocation = new Location("gps_force_location");
            forceLocation.setLatitude(latitude);
            forceLocation.setLongitude(longitude);
            forceLocation.setAltitude(altitude);
        }
    }

    // Dangerous permissions
    private List<String> permissionsNeeded;

    // **** init **** IGpsTriggeringManager section

    @Override
    public void init(Tour tour) {
        // Context
        Context context = contextWeakReference.get();
        // process
        if (context != null && context.getResources().getBoolean(R.bool.gps_force_use_fake_location_raw_gps)) {
            // Any earlier simulation run is cancelled first, so calling init again does not leave
            // two runs feeding positions.
            if (simulateOnLocationChangedGPXProcess != null) {
                simulateOnLocationChangedGPXProcess.cancel(true);
            }
            simulateOnLocationChangedGPXProcess = new SimulateOnLocationChangedGPX(context);
            simulateOnLocationChangedGPXProcess.execute();
        }

        // triggers
        initTriggers(tour);
    }

    /**
     * Init the triggers list
     */
    private void initTriggers(Tour tour) {
        // init triggers
        triggers = new ArrayList<>();

        // populate triggers from Tour.XML
        if (tour != null && tour.getStopList() != null) {
            // Default outer radius & inner radius
            double outer_radius = contextWeakReference.get().getResources().getInteger(R.integer.gps_outer_radius);
            // These resource integers are the default radii, and the tour-level properties below
            // override them.
            double inner_radius = contextWeakReference.get().getResources().getInteger(R.integer.gps_inner_radius);

            // Radius
            String tour_outer_radius = TourMLManager.getInstance().getProperty(tour, "tour_gps_default_outer_radius");
            // When a property value is null, the resource default for that radius is kept.
            String tour_inner_radius = TourMLManager.getInstance().getProperty(tour, "tour_gps_default_inner_radius");
            // set the radius
            if (tour_inner_radius != null) {
                // A value that cannot be parsed, such as "abc", is silently ignored, and the
                // resource default stays in force.
                try {
                    inner_radius = Double.parseDouble(tour_inner_radius);
                } catch (NumberFormatException _numberFormatEx) {

                }
            }
            if (tour_outer_radius != null) {
                try {
                    outer_radius = Double.parseDouble(tour_outer_radius);
                } catch (NumberFormatException _numberFormatEx) {

                }
            }

            // For all stops
            for (Stop stop : tour.getStopList()) {
                // if stops have some properties
                if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
                    // Temp parameters
                    int keycode = -1;
                    // Zero doubles as "not found": because of the check further down, a stop whose
                    // latitude or longitude is exactly 0 gets no trigger.
                    double longitude = 0;
                    double latitude = 0;
                    // These are per-stop copies, so one stop's own radius overrides never carry
                    // over to the next stop.
                    double outer_radius_tmp = outer_radius;
                    double inner_radius_tmp = inner_radius;

                    // When a name appears twice, the later value wins. A value that fails to parse
                    // is printed and skipped, and the variable keeps its previous value.
                    for (Property property : stop.getPropertySet().getList()) {
                        try {
                            if (property.getName().equals("keycode")) {
                                keycode = Integer.parseInt(property.getProperty());
                            } else if (property.getName().equals("geoposition_latitude")) {
                                latitude = Double.parseDouble(property.getProperty());
                            } else if (property.getName().equals("geoposition_longitude")) {
                                longitude = Double.parseDouble(property.getProperty());
                            } else if (property.getName().equals("geoposition_inner_radius")) {
                                inner_radius_tmp = Double.parseDouble(property.getProperty());
                            } else if (property.getName().equals("geoposition_outer_radius")) {
                                outer_radius_tmp = Double.parseDouble(property.getProperty());
                            }
                        } catch (Exception _ex) {
                            _ex.printStackTrace();
                        }
                    }

                    // if we found longitude and latitude properties
                    if (longitude != 0 && latitude != 0) {
                        // Create the GPS trigger
                        GPSTrigger trigger = new GPSTrigger();
                        // GPSPosition takes longitude first and latitude second, which is the
                        // reverse of the parameter order GPS.gps2m uses in getTriggers.
                        trigger.position = new GPSPosition(longitude, latitude);
                        trigger.innerRadius = inner_radius_tmp;
                        trigger.outerRadius = outer_radius_tmp;
                        trigger.stop = stop;
                        // This stays -1 when the stop has no keycode property; the trigger is
                        // still created from its coordinates alone.
                        trigger.keycode = keycode;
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
        // This returns the field itself rather than a copy, holding only ACCESS_FINE_LOCATION as
        // filled by the constructor.
        return permissionsNeeded;
    }

    // **** Triggers **** IGpsTriggeringManager section

    /**
     * Retrieve the triggers from the XML
     * according to a location
     * Takes into account triggers
     * Entering a trigger and exiting a trigger
     *
     * @param location
     * @return List<GPSTrigger>
     */
    private List<GPSTrigger> getTriggers(Location location) {
        // Hysteresis with inner 20 and outer 50: a fix 15 m away from an untriggered stop is
        // returned as entering. Fixes between 20 m and 50 m return nothing. Once the stop is
        // triggered, a fix 60 m away returns it as exiting and clears the flag. If the service
        // vetoes the entry, the flag stays false and every later fix inside 20 m is offered again.
        List<GPSTrigger> list = new ArrayList<>();

        // Before init runs, no triggers exist, so the result is empty.
        if (triggers == null) return list;

        for (GPSTrigger trigger : triggers) {
            // we check the distance from your location
            double distance = GPS.gps2m(trigger.position.getLatitude(), trigger.position.getLongitude(), location.getLatitude(), location.getLongitude());

            // The exit case is checked first, and both bounds are inclusive: exactly outerRadius
            // counts as an exit and exactly innerRadius counts as an entry.
            if (trigger.isAlreadyTriggered && distance >= trigger.outerRadius) {
                // if the trigger is already triggered
                // and we leave the outer_radius we can exit the trigger
                // so reset the isAlreadyTriggered bool
                trigger.isAlreadyTriggered = false;
                // it is not entering
                trigger.isEntering = false;
                // The flag is reset here, before triggerGPS reports the exit, so exitTrigger
                // always sees a trigger that is no longer marked as triggered.
                list.add(trigger);
            } else if (!trigger.isAlreadyTriggered && distance <= trigger.innerRadius) {
                // if the trigger is not triggered yet
                // and we enter the inner_radius we can trigger the stop
                trigger.isEntering = true;
                list.add(trigger);
            }
        }
        return list;
    }
    // **** END **** Triggers section

    // **** Life Cycles **** IGpsTriggeringManager section

    @Override
    public void onDestroy() {
        // Cleanup runs only when R.bool.gps is set, matching the constructor's registration. The
        // simulation cancel sits inside that same condition, so it is skipped when the flag is
        // off.
        Context context = contextWeakReference.get();
        if(context != null && context.getResources().getBoolean(R.bool.gps)){
            try {
                // Android throws IllegalArgumentException when the receiver is not registered;
                // swallowing it lets onDestroy run more than once.
                context.unregisterReceiver(receiverGPSStatus);
            }catch(IllegalArgumentException _ile){

            }
            stopLocation();

            if(simulateOnLocationChangedGPXProcess != null){
                simulateOnLocationChangedGPXProcess.cancel(true);
            }
        }
    }

    /**
     * The Gps triggering manager cannot be initialized
     * On create because it may need permissions to be granted
     * So when it is called, permissions it needs are granted
     */
    @Override
    public void onPermissionsGranted() {
        // startGPS rechecks the context, the configuration and the permissions, so this call does
        // nothing when any of them is still missing.
        startGPS();
    }

    /**
     * Check that the Permissions have been granted
     *  Return true: they are all available
     *  Otherwise: they are missing
     * @return boolean
     */
    private boolean isPermissionsGranted(){
        // Every listed permission must be granted, and an empty list yields true. Callers must
        // make sure the context is still alive, because it is passed straight to
        // checkSelfPermission.
        for (String permission : permissionsNeeded) {
            if (ContextCompat.checkSelfPermission(contextWeakReference.get(), permission) != PackageManager.PERMISSION_GRANTED) {
                // one of the permission is missing
                return false;
            }
        }
        return true;
    }

    // **** START **** location section

    /**
     * Start the GPS
     * Gps exists, location manager OK
     * Configuration set to use gps from this device
     */
    private void startGPS() {
        // context
        Context context = contextWeakReference.get();

        // Context null
        if(context == null){
            return;
        }

        // check if gps is enabled in the configuration
        if (!context.getResources().getBoolean(R.bool.gps)){
            return;
        }

        // check if have the permissions
        if(!isPermissionsGranted()){
            return;
        }

        // Create location manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // The manager is kept even when the provider is off, so receiverGPSStatus can later query
        // it through isGPSEnabled and start updates when GPS turns on.
        if (isGPSEnabled()) {
            startLocationHighAccuracy();
            if (context.getResources().getBoolean(R.bool.gps_force_location)) {
                // The no-argument Handler posts to the calling thread's Looper. After 3000 ms a
                // blank Location goes through onLocationChanged, which overwrites its coordinates
                // with the forced ones, so the forced position is processed without waiting for a
                // real fix.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onLocationChanged(new Location(""));
                    }
                }, 3000);
            }
        }
    }

    @Override
    public void startLocationHighAccuracy() {
        // isGPSEnabled also returns false while locationManager is null, so this method does
        // nothing before startGPS has run.
        if (!isGPSEnabled()) return;

        Context context = contextWeakReference.get();

        if (locationManager != null && context != null) {
            try {
                // The resource integers are the minimum time in milliseconds and the minimum
                // distance in meters between updates. A SecurityException, thrown when the
                // permission is missing, is printed, and no updates are requested.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        context.getResources().getInteger(R.integer.gps_min_time_high_accuracy),
                        context.getResources().getInteger(R.integer.gps_min_distance_high_accuracy),
                        this);
            } catch (SecurityException _exception) {
                _exception.printStackTrace();
            }
        }
    }

    @Override
    public void startLocationLowAccuracy() {
        if (!isGPSEnabled()) return;

        Context context = contextWeakReference.get();

        if (locationManager != null && context != null) {
            try {
                // This is the same request as the high-accuracy one but with the low-accuracy
                // resource values, for the same listener.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        context.getResources().getInteger(R.integer.gps_min_time_low_accuracy),
                        context.getResources().getInteger(R.integer.gps_min_distance_low_accuracy),
                        this);
            } catch (SecurityException _exception) {
                _exception.printStackTrace();
            }
        }
    }

    private void stopLocation() {
        // locationManager stays null until startGPS gets past its permission check, so in that
        // case there is nothing to remove.
        if (locationManager == null) return;
        locationManager.removeUpdates(this);
    }
    // **** END **** location section

    @Override
    public List<GPSTrigger> getTriggers(){
        // This is null until init has run.
        return triggers;
    }

    // **** Triggering **** IGpsTriggeringManager section

    private void triggerGPS(GPSTrigger trigger) {
        // is exiting
        if (!trigger.isEntering) {
            // Exits bypass shouldTrigger, so the service is told about every exit that getTriggers
            // reports.
            LOG.debug("Exiting trigger " + trigger.keycode);
            triggeringServiceReference.get().exitTrigger(trigger);
            return;
        }
        // When the service vetoes an entry, isAlreadyTriggered stays false, so the entry can fire
        // on a later fix.
        if(!triggeringServiceReference.get().shouldTrigger(trigger)){
            return;
        }
        triggeringServiceReference.get().trigger(trigger);
        // The flag is set only after a successful trigger, and getTriggers then ignores this stop
        // until the user moves beyond outerRadius.
        trigger.isAlreadyTriggered = true;
    }
    // **** END **** Triggering section

    // **** START **** GPS section

    /**
     * Check if the GPS provider is enabled
     *
     * @return boolean
     */
    private boolean isGPSEnabled() {
        if (locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    // **** END **** GPS section

    // **** START **** LocationListener interface section

    @Override
    public void onLocationChanged(Location location) {
        // Only the coordinates are replaced, and the altitude is zeroed. Accuracy and provider
        // keep the values of the incoming fix, and those are what the broadcast below reports.
        if(forceLocation != null){
            location.setLatitude(forceLocation.getLatitude());
            location.setLongitude(forceLocation.getLongitude());
            location.setAltitude(0);
        }

        // Set location
        ((BrateriaApplication) contextWeakReference.get().getApplicationContext()).setLocation(location);

        // If we do not have chaining
        // Check the geoloc triggers
        if (!ScenarioManager.hasChaining(TourMLManager.getInstance().getCurrentTour())) {
            // When the current tour has chaining, this whole block is skipped, and no
            // isAlreadyTriggered or isEntering flag changes for that fix.
            List<GPSTrigger> gpsTriggers = getTriggers(location);
            for(GPSTrigger trigger: gpsTriggers){
                triggerGPS(trigger);
            }
        }

        Context context = contextWeakReference.get();

        // The broadcast is sent after the triggers have been handled, and it is skipped once the
        // context has been collected.
        if(context != null) {
            // Build the location broadcast
            Intent intent = new Intent(BROADCAST_ACTION_LOCATION);

            // Latitude, altitude and longitude go out as doubles, accuracy as a float and provider
            // as a String; receivers must read them with the matching getter types.
            intent.putExtra(BROADCAST_ACTION_LOCATION_LATITUDE, location.getLatitude());
            intent.putExtra(BROADCAST_ACTION_LOCATION_ALTITUDE, location.getAltitude());
            intent.putExtra(BROADCAST_ACTION_LOCATION_LONGITUDE, location.getLongitude());
            intent.putExtra(BROADCAST_ACTION_LOCATION_ACCURACY, location.getAccuracy());
            intent.putExtra(BROADCAST_ACTION_LOCATION_PROVIDER, location.getProvider());

            // send broadcast
            context.sendBroadcast(intent);

            // on debug mode
            if (triggeringServiceReference.get().getTriggeringConfiguration().isDebugModeEnabled()) {
                // Only in debug mode, a long toast shows each fix, including forced and simulated
                // ones.
                Toast.makeText(context, "OnLocationChanged lat: " + location.getLatitude() + " / long: " + location.getLongitude(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Status changes are ignored; provider on/off changes are tracked through receiverGPSStatus
     * instead.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The action and the key constants below form the broadcast contract; the provider key is
     * private, so other classes cannot refer to it by this name.
     */
    public static final String BROADCAST_ACTION_LOCATION = "location_service";

    private static final String BROADCAST_ACTION_LOCATION_PROVIDER = "location_service_provider";
    public static final String BROADCAST_ACTION_LOCATION_LATITUDE = "location_service_latitude";
    public static final String BROADCAST_ACTION_LOCATION_LONGITUDE = "location_service_longitude";
    public static final String BROADCAST_ACTION_LOCATION_ALTITUDE = "location_service_altitude";
    public static final String BROADCAST_ACTION_LOCATION_ACCURACY = "location_service_accuracy";
    // **** END **** LocationListener interface section

    // receiver
    private BroadcastReceiver receiverGPSStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // PROVIDERS_CHANGED_ACTION fires for any provider. Comparing with previousGPSStatus,
            // which starts false, keeps only real GPS on/off flips, so the first broadcast
            // received while GPS is on counts as a change.
            boolean isOn = isGPSEnabled();
            if (previousGPSStatus == isOn) return;
            previousGPSStatus = isOn;

            LOG.debug("Gps status changed to: " + (isOn ? "enabled" : "disabled"));

            // Turning GPS off only records the new status; location updates are not removed here.
            if (contextWeakReference.get().getResources().getBoolean(R.bool.gps) && isOn) {
                LOG.debug("GPS is set, request location");

                startLocationHighAccuracy();

                // This is the same delayed forced fix that startGPS schedules, repeated so the
                // forced position is applied again after GPS comes back on.
                if (contextWeakReference.get().getResources().getBoolean(R.bool.gps_force_location)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onLocationChanged(new Location(""));
                        }
                    }, 3000);
                }
            }
        }
    };
}
