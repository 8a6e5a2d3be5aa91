/*
 * Drives the debug keypad. enter() taps one digit key and OK and returns the screen that opens,
 * and uart() sends a broadcast to the app's own receivers and runs the main looper so that they
 * handle it. The test sets the keypad field after boot(), before it calls either helper. Code 1
 * opens the logcat view, code 2 opens the UART monitor, which lists events newest first, and code
 * 9 opens nothing and shows a toast.
 */
package com.aldenor.orpheodroidui.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidui.AppTest;
import com.aldenor.orpheodroidui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import fr.brateria.uartreceiver.RemoteCommand;

public class DebugTest extends AppTest {
    /**
     * Both helpers use this field, so it must be set before either one is called.
     */
    private DebugKeyboardActivity keypad;

    /** Types the one-digit code on the debug keypad, presses play and returns the screen it opens. */
    private Intent enter(int key) {
        // key is the id of a digit view, not the digit itself.
        keypad.findViewById(key).performClick();
        keypad.findViewById(R.id.stop_keyboard_layout_container_ok).performClick();
        // Null when the code opens no screen.
        return shadowOf(keypad).getNextStartedActivity();
    }

    /** Sends a broadcast as UartConnection does for what it reads on the UART. */
    private void uart(Intent intent) {
        // setPackage limits delivery to this app's receivers; the looper run lets them update the
        // screen before the asserts.
        keypad.sendBroadcast(intent.setPackage(keypad.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void debugKeypadOpensTheLogcatViewAndTheUartMonitor() {
        boot();
        keypad = Robolectric.buildActivity(DebugKeyboardActivity.class).setup().get();

        Intent logcat = enter(R.id.keyboard_layout_keycode_1);
        assertEquals(LogcatActivity.class.getName(), logcat.getComponent().getClassName());
        LogcatActivity logs = Robolectric.buildActivity(LogcatActivity.class, logcat).setup().get();
        // The logcat view opens with its filter already set to "trigger".
        assertEquals("trigger", ((TextView) logs.findViewById(R.id.logcat_filter)).getText().toString());

        Intent monitor = enter(R.id.keyboard_layout_keycode_2);
        assertEquals(UartDebugActivity.class.getName(), monitor.getComponent().getClassName());
        UartDebugActivity uartDebug = Robolectric.buildActivity(UartDebugActivity.class, monitor).setup().get();
        // The monitor's output is the first child of the navigation content.
        TextView output = (TextView) ((ViewGroup) uartDebug.findViewById(R.id.navigation_content)).getChildAt(0);
        uart(new Intent("fr.brateria.uartreceiver.Connected"));
        // The Connected broadcast alone turns the output background green.
        assertEquals(Color.GREEN, ((ColorDrawable) output.getBackground()).getColor());
        uart(new Intent("fr.brateria.uartreceiver.RemoteCommandReceived")
                .putExtra("command", RemoteCommand.FORCE_ROUTE).putExtra("routeId", 2));
        // Newest line first
        assertTrue(output.getText().toString(), output.getText().toString().matches("(?s)\\[[0-9:.]+\\] onForceRoute\\(2\\)\n\\[[0-9:.]+\\] onConnected\\(\\)\n"));

        assertEquals(null, enter(R.id.keyboard_layout_keycode_9));
        // The toast is read only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unknown code", ShadowToast.getTextOfLatestToast());
    }
}
