/*
 * Checks that a route command broadcast by the UART receiver switches the app to that route's
 * language and starts a tour. The switch manager is started by hand and a French tour is saved,
 * then the languages screen is put in front. The broadcast makes that screen start boot again, and
 * the next boot leads to the switch screen. The switch screen shows the language and tour, sets
 * the application's language and hands over to the menu with that tour current.
 */
package com.aldenor.orpheodroidui.languages.uart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.tours.details.TourActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import fr.brateria.uartreceiver.RemoteCommand;

public class UartLanguageSwitchTest extends AppTest {


    /**
     * The media info gives any source 200 ms of duration and no preparation delay, so the shadow
     * player has something to open for the beep's source.
     */
    @Test
    public void aUartRouteRestartsTheAppInItsLanguageAndStartsItsTour() {
        // The device plays the beep
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        BrateriaApplication application = (BrateriaApplication) RuntimeEnvironment.getApplication();
        // As the application starts it with R.bool.uart_languages
        new UartLanguageSwitchManager(application).start();
        Intent languages = boot();
        // The French tour was downloaded before
        Robolectric.buildActivity(TourActivity.class, new Intent(application, TourActivity.class).putExtra("tourRefId", "museum-fr")).setup();
        // The route names no tour, so the switch can only find a French tour already on the
        // device; this waits until persistence reports it saved.
        await(() -> persistence.isTourSaved("museum-fr"));
        // This languages screen is the one in front when the command arrives, so its shadow is
        // where the restart shows up.
        Activity front = Robolectric.buildActivity(LanguagesActivity.class, languages).setup().get();

        // Route 2 of assets/uart.json: French, no given tour
        application.sendBroadcast(new Intent("fr.brateria.uartreceiver.RemoteCommandReceived").setPackage(application.getPackageName())
                .putExtra("command", RemoteCommand.FORCE_ROUTE).putExtra("routeId", 2));
        // Runs the main looper so the broadcast reaches its receiver before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(front).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), restart.getComponent().getClassName());

        Robolectric.buildActivity(LanguagesActivity.class, boot()).setup();
        // The switch screen is read from the application's started activities rather than from the
        // languages screen's.
        Intent switchIntent = shadowOf(application).getNextStartedActivity();
        assertEquals(UartLanguageSwitchActivity.class.getName(), switchIntent.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(UartLanguageSwitchActivity.class, switchIntent).setup().get();
        assertEquals("Français", text(screen, R.id.switch_language));
        assertEquals("fr", application.getLanguage().getLang());
        // The only French tour is started
        assertEquals("Les incontournables du musée", text(screen, R.id.switch_tour_title));
        // The switch screen finishes by itself; its next started activity is only read once it
        // has.
        awaitOverTime(screen::isFinishing);
        assertEquals(MenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("museum-fr", TourMLManager.getInstance().getCurrentTour().getId());
    }
}
