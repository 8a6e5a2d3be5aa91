/*
 * Follows the triggering service from a started tour through three stages. First, the managers it
 * builds for the tour's stops. Next, the GPS manager registering for location updates and the
 * service starting in the foreground, both only after the visitor grants the asked permissions.
 * Last, the notification's Stop action ending both the foreground state and the service. The
 * service is driven through its Robolectric controller by replaying the intents the application
 * sent.
 */
package com.aldenor.orpheodroidui.triggering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.GpsTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.IGpsTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.InfraredTriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import org.junit.Test;
import org.robolectric.shadows.ShadowService;

public class TriggeringServiceTest extends TriggeringTest {

    @Test
    public void menuHandsTourAndGrantsToTheServiceWhichRunsInTheForegroundUntilItsStopAction() {
        startTour("museum-en");
        // the managers the factory resource names, given the tour's stops
        IGpsTriggeringManager gps = (IGpsTriggeringManager) binder().getTriggeringManager(TriggeringService.MANAGER_TYPE_GPS);
        assertTrue(gps instanceof GpsTriggeringManager);
        assertTrue(binder().getTriggeringManager(TriggeringService.MANAGER_TYPE_INFRARED) instanceof InfraredTriggeringManager);
        assertTrue(binder().getTriggeringManager(TriggeringService.MANAGER_TYPE_BLE) instanceof BleTriggeringManager);
        // p-audio has a GPS area, so the GPS manager holds a trigger for it.
        assertTrue(gps.getTriggers().stream().anyMatch(trigger -> trigger.stop.getId().equals("p-audio")));
        // Android 14: no location foreground service before the grant
        shadowOf(app).clearStartedServices();
        ShadowService service = shadowOf(triggeringService.get());
        assertNull(service.getLastForegroundNotification());

        grantAskedPermissions();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // After the grant, the GPS manager itself is one of the location manager's listeners.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(gps));
        // The started services were cleared before the grant, so this is the start that the grant
        // caused.
        Intent start = shadowOf(app).getNextStartedService();
        // Replays that start on the service with start id 1.
        triggeringService.withIntent(start).startCommand(0, 1);
        Notification notification = service.getLastForegroundNotification();
        assertEquals(666, service.getLastForegroundNotificationId());
        assertEquals("Museum guide is watching for nearby stops", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title.toString());

        // Sends the service the intent saved in the Stop action's PendingIntent, with start id 2,
        // which is what tapping Stop does.
        triggeringService.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
    }
}
