/*
 * Decides when application content is refreshed and compares stored and new timestamps of venues
 * and maps. checkForUpdates starts one UpdateThread on first use and posts the shared UpdateTask
 * either at once or after a delay worked out from the last update time kept in shared preferences.
 * saveUpdateTimeAndReschedule records a finished run and queues the next one a day later. The
 * static helpers take the manager explicitly, and the notify helpers forward to the sdk as a
 * ContentUpdateListener when it is not null.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateUtils;

import com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ContentUpdateManager {
    public static final String TAG = ContentUpdateManager.class.getSimpleName();
    UpdateThread updateThread;
    UpdateTask updateTask = new UpdateTask(this);

    public ElderexIndoorLocationSDK sdk;
    public Application cachedApplication;
    public Application application;
    public ArrayList changedVenues = null;
    public ArrayList pendingVenues;
    public ArrayList changedMaps = null;
    Context context;

    private TimeZone utc = TimeZone.getTimeZone("UTC");
    /**
     * Parses timestamps written in UTC with a literal trailing Z; the constructor sets the UTC
     * zone so the Z is not read in the device's local zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public ContentUpdateManager(Context context, ElderexIndoorLocationSDK sdk) {
        this.context = context;
        this.sdk = sdk;

        dateFormat.setTimeZone(utc);
    }

    /**
     * Finds the previous updated_at of one map by scanning for the venue with a matching id, then
     * its maps by uuid. It returns the first date that parses and skips an unparsable match; null
     * means no application, no such record or no parsable date.
     */
    final Date getMapUpdatedDate(int venueId, String mapUuid, Application application)
    {
        if(application != null && application.u_venues != null)
        {
            for(Venue venue : application.u_venues)
            {
                if(venue.id != venueId)
                    continue;
                for(Map map : venue.u_maps)
                {
                    if(!map.uuid.equals(mapUuid))
                        continue;
                    try {
                        return dateFormat.parse(map.updated_at);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    final Date getVenueUpdatedDate(int venueId, Application application)
    {
        if(application != null && application.u_venues != null)
        {
            // The do/while with an explicit break walks the venues until a matching id yields a
            // parsable date; a matching venue whose date fails to parse is skipped and the scan
            // goes on, ending in null.
            Iterator iterator = application.u_venues.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                Venue venue = (Venue)iterator.next();
                if(venue.id != venueId)
                    continue;
                try {
                    return dateFormat.parse(venue.updated_at);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } while(true);
        }
        return null;
    }

    public final void checkForUpdates(boolean immediate, Application application)
    {
        this.application = application;

        // The thread and its handler are created once and reused; the handler is bound to the
        // thread's looper only after start.
        if(updateThread == null)
        {
            updateThread = new UpdateThread(TAG);
            updateThread.start();
            updateThread.handler = new Handler(updateThread.getLooper());
        }

        UpdateThread thread = updateThread;
        // Cancels a pending scheduled run so repeated calls replace the schedule rather than stack
        // it.
        thread.handler.removeCallbacks(thread.task);

        if(immediate)
        {
            thread = updateThread;
            UpdateTask task = updateTask;
            thread.handler.post(task);
            return;
        }

        long lastUpdate = context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", Context.MODE_PRIVATE).getLong("last_content_update_time", 0L);

        long delay = 0L;
        if(lastUpdate != 0L) {
            // Waits out the rest of a day since the last run: a last run 20 hours ago gives 4
            // hours, while 30 hours ago gives minus 6 hours, which is clamped to one second.
            delay = DateUtils.DAY_IN_MILLIS - (System.currentTimeMillis() - lastUpdate);
            if(delay < 0L)
                delay = 1000L;
        } else {
            // first run
            delay = DateUtils.DAY_IN_MILLIS;
        }
        thread = updateThread;
        // Records the task in the thread so the next call's removeCallbacks can cancel it.
        thread.task = updateTask;
        thread.handler.postDelayed(thread.task, delay);
    }

    /**
     * A venue with no previous record counts as updated; otherwise only a strictly later
     * updated_at does, so an equal timestamp means no change.
     */
    static boolean isVenueUpdated(ContentUpdateManager manager, Venue venue, Application application) throws ParseException
    {
        Date previousDate = manager.getVenueUpdatedDate(venue.id, application);
        if(previousDate != null)
        {
            Date updatedDate = manager.dateFormat.parse(venue.updated_at);
            return updatedDate != null && updatedDate.after(previousDate);
        }
        return true;
    }

    static boolean isMapUpdated(ContentUpdateManager manager, Map map, int venueId, Application application) throws ParseException
    {
        // A missing local map file counts as updated whatever the timestamps say.
        if(!FileStorage.exists(manager.context, "map-" + map.uuid + ".json", "elderex_indoor_location"))
        {
            new StringBuilder("New map ").append(map.uuid).append(" available.");
            return true;
        }
        Date previousDate = manager.getMapUpdatedDate(venueId, map.uuid, application);
        // With a previous record only a strictly later updated_at counts; with none the map is
        // treated as new.
        if(previousDate != null)
        {
            if(manager.dateFormat.parse(map.updated_at).after(previousDate))
            {
                new StringBuilder("New version of the map ").append(map.uuid).append(" available.");
                return true;
            }
            return false;
        }
        new StringBuilder("New map ").append(map.uuid).append(" available.");
        return true;
    }

    static void notifyMapsReceived(ContentUpdateManager manager, List list)
    {
        ContentUpdateListener listener = manager.sdk;
        if(listener != null)
        {
            listener.onMapsReceived(list);
        }
    }

    static void saveUpdateTimeAndReschedule(ContentUpdateManager manager)
    {
        SharedPreferences.Editor editor = manager.context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", Context.MODE_PRIVATE).edit();
        // Stores the finish time that checkForUpdates reads back; apply writes asynchronously, and
        // the next run is queued a full day out however long this one took.
        editor.putLong("last_content_update_time", System.currentTimeMillis());
        editor.apply();
        UpdateThread thread = manager.updateThread;
        thread.task = manager.updateTask;
        thread.handler.postDelayed(thread.task, DateUtils.DAY_IN_MILLIS);
    }

    static void notifyError(ContentUpdateManager manager, String s)
    {
        ContentUpdateListener listener = manager.sdk;
        if(listener != null)
        {
            listener.onError(s);
        }
    }

    static void notifyMessage(ContentUpdateManager manager, String s)
    {
        ContentUpdateListener listener = manager.sdk;
        if(listener != null)
        {
            listener.onMessage(s);
        }
    }

    /**
     * Receives update results; the notify helpers call it through the sdk field, so the sdk type
     * must implement it.
     */
    public static interface ContentUpdateListener
    {
        public abstract void onError(String s);

        public abstract void onUpdateFinished(boolean updated, ArrayList changes);

        public abstract void onApplicationUpdated(Application application);

        public abstract void onMessage(String s);

        public abstract void onMapsReceived(List<Map> maplist);
    }
}
