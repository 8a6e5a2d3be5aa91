/*
 * Follows a trigger from a GPS fix to what the visitor sees: a vibration; a popup whose OK opens
 * the stop and whose close button opens nothing; the popup closing itself when its stop is left;
 * and, with the app in the background, a notification that lasts until the stop is left. Each fix
 * goes through TriggeringTest.fix. Each popup is built from the next intent the application
 * started.
 */
package com.aldenor.orpheodroidui.triggering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class TriggerObserversTest extends TriggeringTest {


    /**
     * Fails unless the next started activity is the trigger popup. It builds the popup as Android
     * would, then drains the main looper so its views are filled in.
     */
    private TriggerPopupActivity popup() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TriggerPopupActivity.class.getName(), intent.getComponent().getClassName());
        TriggerPopupActivity popup = (TriggerPopupActivity) show(intent).get();
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    @Test
    public void popupShowsTheStopVibratesAndItsOkOpensTheStopThroughTheMenu() {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created from here on, so the test can check that the first one
        // created after this point is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startTour("museum-en");
        grantAskedPermissions();
        // Cleared so that the first intent read after the fix is the one the trigger started.
        shadowOf(app).clearNextStartedActivities();

        fix(48.8610, 2.3360);
        // The vibrator shadow keeps the length of the last vibration.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        TriggerPopupActivity popup = popup();
        assertEquals("Stop nearby", ((TextView) popup.findViewById(R.id.popup_triggering_txt_title)).getText().toString());
        assertEquals("4 - Restoration", ((TextView) popup.findViewById(R.id.popup_triggering_txt_description)).getText().toString());
        ImageView thumbnail = popup.findViewById(R.id.popup_triggering_img_thumbnail);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());
        assertTrue(players.get(0).isPlaying());

        popup.findViewById(R.id.popup_triggering_layout_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(StopVideoActivity.class.getName(), stop.getComponent().getClassName());
        // Confirming opens the stop as its own screen, with the stop id in the "stop" extra.
        assertEquals("p-video", stop.getStringExtra("stop"));
    }

    @Test
    public void popupCancelOpensNothingAndLeavingTheStopClosesIt() {
        // Turned off so the harp, once it has triggered, may trigger again when it is re-entered.
        ShadowBuildFlags.values.put(R.bool.trigger_skip_already_played_stop, false);
        startTour("museum-en");
        grantAskedPermissions();
        shadowOf(app).clearNextStartedActivities();

        fix(48.8606, 2.3376);
        TriggerPopupActivity popup = popup();
        popup.findViewById(R.id.popup_triggering_btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // 48.8616 is 0.001 degree of latitude, about 111 m, north of the harp, well past its 40 m
        // outer radius. So this fix exits the stop and the next one re-enters it.
        fix(48.8616, 2.3376);
        fix(48.8606, 2.3376);
        popup = popup();
        assertFalse(popup.isFinishing());
        fix(48.8616, 2.3376);
        assertTrue(popup.isFinishing());
        // Leaving the stop finishes the popup without opening the stop.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void inTheBackgroundANotificationTellsOfTheStopUntilItIsLeft() {
        // Without this flag nothing triggers while the menu is in the background.
        ShadowBuildFlags.values.put(R.bool.trigger_even_in_background, true);
        startTour("museum-en");
        grantAskedPermissions();
        menu.pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        fix(48.8606, 2.3376);
        Notification notification = shadowOf(notifications).getNotification(667);
        assertEquals("Stop nearby", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The harp", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the popup for the stop, with its id in EXTRA_STOP_ID.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TriggerPopupActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p-audio", tap.getStringExtra(TriggerPopupActivity.EXTRA_STOP_ID));

        fix(48.8616, 2.3376);
        // Leaving the stop cancels the notification, so none is left under the same id.
        assertNull(shadowOf(notifications).getNotification(667));
    }
}
