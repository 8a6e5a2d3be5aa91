package fr.brateria.uartreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.debug.UartDebugActivity;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.languages.uart.UartLanguageSwitchActivity;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.triggering.ShadowBuildFlags;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** A visioguide build with the UART remote receiver: the app's receivers follow the frames of the USB bridge. */
@Config(shadows = {ShadowBuildFlags.class, UartConnectionTest.ShadowUartBridge.class})
public class UartReceiverServiceTest extends AppTest {

    /** Set before the application starts; AppTest clears them at the end of the run. */
    @BeforeClass
    public static void uartBuild() {
        ShadowBuildFlags.values.put(R.bool.uart, true);
        ShadowBuildFlags.values.put(R.bool.uart_jack_detect, true);
        ShadowBuildFlags.values.put(R.bool.uart_bind_service, true);
        // The host creates the service that a bind resolves to, as Android does, in place of Robolectric's empty binder
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void otherBuilds() {
        // Cleared so other test classes in the same JVM get Robolectric's default binding again.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void remoteFramesPlayStopRaiseAlarmsSwitchLanguageAndRouteTheAudio() {
        Application app = RuntimeEnvironment.getApplication();
        // Every MediaPlayer source reports 500 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The second argument grants USB permission for the bridge.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(UartConnectionTest.bridge(), true);
        UartConnectionTest.ShadowUartBridge.gpioInput = 0x10; // no headset
        // The application's receiver has bound the service, which the manifest declares; the host creates it on the main thread
        Intent bound = shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> new ComponentName(app, UartReceiverService.class).equals(intent.getComponent())).findFirst().get();
        // The service must resolve from the manifest, or bindRealServices has nothing to create.
        assertNotNull(app.getPackageManager().resolveService(bound, 0));
        chooseLanguage("en");
        List<ActivityController<?>> screens = new ArrayList<>();
        try {
            // With bit 4 set (unplugged), the audio must go to the earpiece.
            await(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION); // earpiece
            // Clearing bit 4 reports the headset plugged in.
            UartConnectionTest.ShadowUartBridge.gpioInput = 0;
            await(() -> audio.getMode() == AudioManager.MODE_NORMAL && !audio.isSpeakerphoneOn()); // headset

            // the debug screen prints the play and stop commands
            screens.add(Robolectric.buildActivity(UartDebugActivity.class, new Intent(app, UartDebugActivity.class)).setup());
            Activity debugScreen = screens.get(0).get();
            ViewGroup content = debugScreen.findViewById(R.id.navigation_content);
            // The debug text is taken as the last child of navigation_content. A view added after
            // it would break this lookup.
            TextView debug = (TextView) content.getChildAt(content.getChildCount() - 1);
            UartConnectionTest.feed(UartConnectionTest.frame(RemoteCommand.PLAY, 1, 0, 0, 0, 0, 7, true));
            UartConnectionTest.feed(UartConnectionTest.frame(RemoteCommand.STOP, 1, 0, 0, 0, 0, 7, true));
            // The stop line is awaited because it comes last. The play line, sent first, must then
            // be present too.
            await(() -> debug.getText().toString().contains("Stop trackNumber=7"));
            assertTrue(debug.getText().toString().contains("Play trackNumber=7"));

            // the alarm screen opens on an alarm and closes when it stops
            UartConnectionTest.feed(UartConnectionTest.frame(RemoteCommand.ALARM_START, 1, 0, 0, 0, 0, 0, true));
            // A one-element array lets the lambda store the intent it found.
            Intent[] alarmIntent = new Intent[1];
            // Robolectric keeps one list of started activities for the process, so the
            // application's start shows up on this activity's shadow.
            await(() -> (alarmIntent[0] = shadowOf(debugScreen).getNextStartedActivity()) != null);
            assertEquals(AlarmActivity.class.getName(), alarmIntent[0].getComponent().getClassName());
            assertTrue((alarmIntent[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // started by the application
            // Robolectric does not launch started activities, so the alarm screen is built by hand
            // from its intent.
            screens.add(Robolectric.buildActivity(AlarmActivity.class, alarmIntent[0]).setup());
            Activity alarm = screens.get(1).get();
            // The alarm turns the speaker on even with the headset plugged in.
            assertTrue(audio.isSpeakerphoneOn());
            UartConnectionTest.feed(UartConnectionTest.frame(RemoteCommand.ALARM_STOP, 1, 0, 0, 0, 0, 0, true));
            await(alarm::isFinishing);

            // route 2 is French (assets/uart.json): the app restarts and switches to it
            UartConnectionTest.feed(UartConnectionTest.frame(RemoteCommand.FORCE_ROUTE, 1, 0, 0, 0, 0, 2, true));
            Intent[] restart = new Intent[1];
            await(() -> (restart[0] = shadowOf(alarm).getNextStartedActivity()) != null);
            assertEquals(BootActivity.class.getName(), restart[0].getComponent().getClassName());
            // The restart is not followed; the languages screen is built directly.
            screens.add(Robolectric.buildActivity(LanguagesActivity.class, boot()).setup());
            // Read from the same shared list of started activities.
            Intent switchIntent = shadowOf(alarm).getNextStartedActivity();
            assertEquals(UartLanguageSwitchActivity.class.getName(), switchIntent.getComponent().getClassName());
            assertEquals("fr", switchIntent.getStringExtra("LOCALE"));
        } finally {
            for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
            // The process ends: its binds go, and with them the service
            for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) app.unbindService(connection);
            // Runs the unbinds and the service's destruction before the next test.
            shadowOf(Looper.getMainLooper()).idle();
            // Frames that were never read would otherwise reach the next test.
            UartConnectionTest.ShadowUartBridge.received.clear();
        }
    }
}
