/*
 * Android service that owns the triggering managers and the should-trigger strategy. Both are
 * built by a factory whose class name comes from resources, and the service stops itself when the
 * factory yields no managers. A trigger passes through shouldTrigger, which delegates to the
 * strategy, and then trigger, which records the stop in a keycode-ordered set and calls the
 * observers. That set is shared with the strategy through maxKeycodePlayed and getTriggeredStops,
 * and a local broadcast also adds stops that were opened without a trigger. Clients bind to get
 * TriggeringBinder, which reports permissions, resets the tour and registers observers, and the
 * service enters the foreground only when canStartInForeground allows it.
 */
package com.aldenor.orpheodroidui.triggering.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.StopKeycodeComparator;
import com.aldenor.orpheodroidui.triggering.TriggeringConfiguration;
import com.aldenor.orpheodroidui.triggering.factory.ITriggeringServiceFactory;
import com.aldenor.orpheodroidui.triggering.manager.ITriggeringManager;
import com.aldenor.orpheodroidui.triggering.observers.ITriggeringServiceObserver;
import com.aldenor.orpheodroidui.triggering.observers.NotificationTriggeringObserver;
import com.aldenor.orpheodroidui.triggering.observers.PopupTriggeringObserver;
import com.aldenor.orpheodroidui.triggering.observers.VibrateTriggeringObserver;
import com.aldenor.orpheodroidui.triggering.strategy.IShouldTriggerStrategy;
import com.aldenor.orpheodroidutils.ClassUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service managing all triggering managers and notifying the triggering observers
 *
 */
public class TriggeringService extends Service {

    /**
     * Set on the intent behind the notification's stop action and checked in onStartCommand to
     * shut the service down.
     */
    private static final String EXTRA_STOP_SELF = "EXTRA_STOP_SELF";
    public static final String MANAGER_TYPE_INFRARED = "MANAGER_TYPE_INFRARED";
    public static final String MANAGER_TYPE_BLE = "MANAGER_TYPE_BLE";
    public static final String MANAGER_TYPE_UART = "MANAGER_TYPE_UART";
    public static final String MANAGER_TYPE_GPS = "MANAGER_TYPE_GPS";

    private Logger LOG = LoggerFactory.getLogger(TriggeringService.class);

    /**
     * Ordered by StopKeycodeComparator, so last() is what maxKeycodePlayed reads, and stops the
     * comparator ranks equal are kept only once.
     */
    private TreeSet<Stop> triggeredStops = new TreeSet<>(new StopKeycodeComparator());
    /**
     * The initial empty map is replaced by the factory's map in onCreate and set to null in
     * onDestroy; binder lookups use its String keys.
     */
    private HashMap<String, ITriggeringManager> triggeringManagers = new HashMap<String, ITriggeringManager>();
    /**
     * Order matters: trigger walks this list from the end, so the last observer added is called
     * first, while exitTrigger walks it from the start.
     */
    private List<ITriggeringServiceObserver> triggeringObservers = new ArrayList<ITriggeringServiceObserver>();
    private TriggeringConfiguration triggeringConfiguration;
    private TriggeringBinder triggeringBinder;
    private IShouldTriggerStrategy shouldTriggerStrategy;


    /**
     * retrieve & add stop which is played in triggeredStop if it was not added by the trigger
     **/
    private BroadcastReceiver onStopOpenedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isTriggered = intent.getBooleanExtra("EXTRA_IS_TRIGGERED", false);

            // Stops opened by a trigger are already added in trigger(); this adds the other opened
            // stops, but only when the resource flag allows it, so the chaining and already-played
            // checks count them too.
            if(getResources().getBoolean(R.bool.trigger_add_played_stop_to_triggers_stop) && ! isTriggered){
                String stopId = intent.getStringExtra("EXTRA_STOP_ID");
                if (stopId == null)
                    return;

                Stop stop = TourMLManager.getInstance().getStopById(TourMLManager.getInstance().getCurrentTour(), stopId);
                triggeredStops.add(stop);
            }

        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        LOG.debug("Service created");

        // The same notification id is used here and in onStartCommand, so a second startForeground
        // replaces the notification instead of adding one.
        if (canStartInForeground(this))
            startForeground(666, createServiceNotification());

        triggeringBinder = new TriggeringBinder();
        // The configuration starts with no tour and is rebuilt when a client calls resetTour.
        initTriggeringConfiguration(null);

        triggeringObservers.add(new VibrateTriggeringObserver(this));
        triggeringObservers.add(new NotificationTriggeringObserver(this));
        // The popup, when enabled, is added after vibration and notification, so trigger() reaches
        // it before them; observers registered later through the binder come earlier still.
        if(getResources().getBoolean(R.bool.trigger_display_popup))
            triggeringObservers.add(new PopupTriggeringObserver(this));


        // Create the triggering manager implementation according to trigger_service_factory_class
        String factoryClassName = getResources().getString(R.string.trigger_service_factory_class);
        // Reflection builds the factory from the resource class name; a null result leaves the
        // managers map empty, which stops the service just below.
        ITriggeringServiceFactory triggeringServiceFactory = (ITriggeringServiceFactory) ClassUtils.newInstanceFromClassName(factoryClassName);
        if(triggeringServiceFactory != null) {

            triggeringManagers = triggeringServiceFactory.createTriggeringManagers(getApplicationContext(), this);
            shouldTriggerStrategy = triggeringServiceFactory.createShouldTriggerStrategy(getApplicationContext(), this);

        }else
            LOG.error("Triggering manager factory cannot be created");

        // Stopping here returns before the receiver is registered, so an unconfigured service
        // never listens for opened stops.
        if(triggeringManagers == null || triggeringManagers.isEmpty()) {
           LOG.debug("Service creation canceled because their is no triggering configured");
           stopForeground(true);
           stopSelf();
           return;
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(onStopOpenedReceiver, new IntentFilter("BROADCAST_ON_STOP_OPENED"));
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // The intent can be null when the system restarts the service, so only a non-null intent
        // carrying the stop flag shuts it down.
        if(intent != null && intent.getBooleanExtra(EXTRA_STOP_SELF, false)) {

            LOG.debug("Command 'stop self' received");

            stopForeground(true);

            stopSelf();

            return super.onStartCommand(intent, flags, startId);
        }

        LOG.debug("Service started");

        if (canStartInForeground(this))
            startForeground(666, createServiceNotification());

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        LOG.debug("Service bound");
        // Every client gets the same binder instance, created in onCreate.
        return triggeringBinder;
    }


    @Override
    public boolean onUnbind(Intent intent) {

        LOG.debug("Service unbound");

        return super.onUnbind(intent);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        LOG.debug("Service destroyed");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onStopOpenedReceiver);

        // The managers map is null if onCreate got none from the factory.
        if (triggeringManagers != null)
            for (ITriggeringManager manager : triggeringManagers.values())
                manager.onDestroy();

        triggeringManagers = null;
        triggeringBinder = null;
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///          Public methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public TriggeringConfiguration getTriggeringConfiguration(){return triggeringConfiguration;}

    /**
     * From Android 14 a location foreground service cannot start before a location permission is
     * granted: until then the service only runs bound, and the grant brings it to the foreground.
     */
    public static boolean canStartInForeground(Context context) {
        // Example: below API 34 this is true with no permission check; on API 34 and above it is
        // true only once fine location has been granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the live set, not a copy, so callers see later triggers and changes they make affect
     * the strategy.
     */
    public TreeSet<Stop> getTriggeredStops() {
        return triggeredStops;
    }


    public int maxKeycodePlayed() {
        // Gives -1 both when nothing has been triggered and when the last stop has no integer
        // keycode property; the strategy reads -1 as "nothing played yet".
        if (triggeredStops == null || triggeredStops.isEmpty()) { return -1; }

        Integer maxKeycode = TourMLManager.getInstance().getIntProperty(triggeredStops.last(), "keycode");
        return maxKeycode != null ? maxKeycode : -1;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///          Private methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * init the triggering configuration
     * */
    private void initTriggeringConfiguration(Tour tour) {

        // Clearing the set on every tour reset makes maxKeycodePlayed return -1 again, so chaining
        // starts over from the first-keycode rule.
        triggeredStops.clear();
        triggeringConfiguration = new TriggeringConfiguration(tour);
        triggeringConfiguration.setDebugModeEnabled(getResources().getBoolean(R.bool.trigger_debug));
    }


    public boolean shouldTrigger(Trigger trigger){

        // With no current tour or a null trigger the strategy is never consulted.
        if(TourMLManager.getInstance().getCurrentTour() == null || trigger == null) {return false;}

        LOG.debug("Should trigger stop "+trigger.keycode+" ?");
        return shouldTriggerStrategy.shouldTrigger(trigger);
    }


    public void trigger(Trigger trigger) {

        LOG.debug("Triggering stop keycode "+trigger.keycode);

        // The stop is recorded before the observers run, so the next shouldTrigger call already
        // treats it as played and as the chaining reference.
        triggeredStops.add(trigger.stop);

        boolean triggered = false;

        // Observers are called in reverse order from addition, until one of them returns true
        for (int i = triggeringObservers.size() - 1; i >= 0 && !triggered; i--)
            triggered = triggeringObservers.get(i).triggerStop(trigger);
    }

    public void exitTrigger(Trigger trigger) {

        LOG.debug("Exiting trigger stop keycode "+trigger.keycode);

        // Every observer is told of the exit, in the order they were added, whatever they returned
        // from triggerStop.
        for (ITriggeringServiceObserver triggeringServiceObserver : triggeringObservers)
            triggeringServiceObserver.exitTrigger(trigger);
    }


    /**
     * Create the foreground notification of the service, with an action to stop it
     * */
    private Notification createServiceNotification() {

        NotificationCompat.Builder builder;
        // From Android O a notification needs a channel; the channel id is the app title string,
        // and creating a channel that already exists does not add a second one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name_title_bar);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name_title_bar), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a notification manager no notification is built, and null is returned to the
            // caller.
            if (notificationManager == null)
                return null;

            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        }else{
            builder = new NotificationCompat.Builder(this);
        }

        Intent intent = new Intent(this, TriggeringService.class);
        intent.putExtra(EXTRA_STOP_SELF, true);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request code, and
        // FLAG_IMMUTABLE keeps the stop extra fixed.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Tapping the action sends EXTRA_STOP_SELF back through onStartCommand.
        builder.addAction(0, getString(R.string.dialog_stop), pendingIntent);
        builder.setContentTitle(getString(R.string.trigger_notification_message, getString(R.string.app_name_under_icon)));
        builder.setSmallIcon(R.drawable.icon);
        return builder.build();
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///          Class used to make a link between the activity and the service
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    public class TriggeringBinder extends Binder {

        /**
         * Union of every manager's permissions; a permission asked for by several managers appears
         * once.
         */
        public Set<String> getPermissionsNeeded(){

            Set<String> permissions = new HashSet<>();

            for (ITriggeringManager manager : triggeringManagers.values())
                permissions.addAll(manager.getPermissionsNeeded());

            return permissions;
        }


        /**
         * Managers are told first; then, once canStartInForeground passes, the service starts
         * itself again, and onStartCommand calls startForeground.
         */
        public void onPermissionGranted(){

            for (ITriggeringManager manager : triggeringManagers.values())
                manager.onPermissionsGranted();

            if (canStartInForeground(TriggeringService.this))
                ContextCompat.startForegroundService(TriggeringService.this, new Intent(TriggeringService.this, TriggeringService.class));
        }


        public ITriggeringManager getTriggeringManager(String type){
            // Returns null for a type with no manager.
            return triggeringManagers.get(type);
        }


        /**
         * register the observer for observe the triggering service
         * */
        public void registerObserver(ITriggeringServiceObserver observer){

            if(observer == null)
                return;

            // Duplicates are not checked, so an observer registered twice is called twice per
            // trigger.
            triggeringObservers.add(observer);
        }

        /**
         * unregister the observer for observe the triggering service
         * */
        public void unRegisterObserver(ITriggeringServiceObserver observer){

            if(observer == null)
                return;

            // List.remove drops only the first occurrence of the observer.
            triggeringObservers.remove(observer);
        }


        /**
         * reinitialize the configuration and call init on each triggering manager
         */
        public void resetTour(Tour tour){

            LOG.debug("Service init managers with tour " + (tour == null ? "null" : tour.getId()));

            // The configuration and triggered stops are reset before any manager is initialised,
            // so managers start against an empty played history.
            initTriggeringConfiguration(tour);

            // Call the init method on each active manager
            for (ITriggeringManager manager : triggeringManagers.values())
                manager.init(tour);
        }


        public TreeSet<Stop> getTriggeredStops() {
            return triggeredStops;
        }
    }
}
