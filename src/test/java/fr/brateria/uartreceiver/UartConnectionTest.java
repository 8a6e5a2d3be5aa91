/*
 * Drives UartConnection against a shadowed USB connection: bytes the test queues come back from
 * UART reads on the connection's thread, and the decoded commands reach a CommandReceiver whose
 * callback records them as strings. Each test starts the receiver, then the connection, and waits
 * for the connected event before feeding frames with their CRC-8. The whole event list is
 * compared, so an extra or misdecoded frame fails the test. Tear-down interrupts and joins the
 * thread, then empties the shared queue.
 */
package fr.brateria.uartreceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Remote frames fed through the USB-UART bridge, read by the UartConnection thread and handed to
 * a CommandReceiver's callback, as in the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = UartConnectionTest.ShadowUartBridge.class)
public class UartConnectionTest {

    /**
     * The bridge: a UART read (request 0x42) returns the waiting bytes plus one status byte; a
     * read of the GPIO input register (0x93A) gives the jack line (bit 4 set: unplugged).
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowUartBridge extends ShadowUsbDeviceConnection {
        /**
         * Static because the shadow belongs to the connection object; the test thread adds and the
         * connection thread polls, hence a concurrent queue.
         */
        static final ConcurrentLinkedQueue<Byte> received = new ConcurrentLinkedQueue<>();
        /**
         * Volatile for the connection thread's reads; left at 0, bit 4 is clear and the jack reads
         * as plugged.
         */
        static volatile byte gpioInput;

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Only the GPIO register read gets a value; it then falls through to the next check
            // and returns length like any other non-UART request.
            if (request == 0x04 && value == 0x93A)
                buffer[0] = gpioInput;
            if (request != 0x42)
                return length;
            int n = 0;
            Byte b;
            // Leaves one slot for the status byte: with length 64 at most 63 queued bytes are
            // copied, and an empty queue returns 1.
            while (n < length - 1 && (b = received.poll()) != null)
                buffer[n++] = b;
            return n + 1;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private CommandReceiver receiver;
    private UartConnection connection;

    @Before
    public void setUp() throws Exception {
        receiver = new CommandReceiver(new CommandReceiver.DefaultCommandCallback() {
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onPlay(int group, int trackNumber) { events.add("play " + group + " " + trackNumber); }
            @Override public void onStop(int group, int trackNumber) { events.add("stop " + group + " " + trackNumber); }
            @Override public void onSync(int group, int trackNumber, long timeCode, long timestamp) {
                // The timestamp is left out so the string can be compared exactly.
                events.add("sync " + group + " " + trackNumber + " " + timeCode);
            }
        }, false);
        // The receiver starts before the connection so its first event, connected, is recorded;
        // setUp then waits for it.
        receiver.start(context);
        connection = new UartConnection(context, bridge());
        connection.start();
        awaitEvents(1);
    }

    @After
    public void tearDown() throws Exception {
        // Interrupt and join so no reader thread polls the queue while it is cleared or while the
        // next test runs.
        connection.interrupt();
        connection.join();
        receiver.stop(context);
        ShadowUartBridge.received.clear();
    }

    @Test
    public void playFrameAfterNoiseReachesCallback() throws Exception {
        feed(new byte[] {0x11, 0x22, 0x33});
        // Data bytes 0x01 and 0x02 give track 0x0102 = 258.
        feed(frame(RemoteCommand.PLAY, 3, 0, 0, 0, 0x01, 0x02, true));
        awaitEvents(2);
        assertEquals(Arrays.asList("connected", "play 3 258"), events);
    }

    @Test
    public void frameWithBadCrcIsDroppedAndNextFrameDecoded() throws Exception {
        // The same frame with a wrong CRC and track 7 must yield no event.
        feed(frame(RemoteCommand.STOP, 1, 0, 0, 0, 0, 7, false));
        feed(frame(RemoteCommand.STOP, 1, 0, 0, 0, 0, 9, true));
        awaitEvents(2);
        assertEquals(Arrays.asList("connected", "stop 1 9"), events);
    }

    @Test
    public void smpteFrameGivesTrackAndTimeCode() throws Exception {
        // track 5, frame count 50 at 25 fps = 2000 ms
        feed(frame(RemoteCommand.SMPTE_PAL_SECAM, 2, 0x00, 0x05, 0x00, 0x00, 50, true));
        awaitEvents(2);
        assertEquals(Arrays.asList("connected", "sync 2 5 2000"), events);
    }

    /** The USB-UART bridge of the remote receiver. */
    static UsbDevice bridge() {
        UsbConfiguration configuration = new UsbConfiguration(1, "uart", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "uart", 0xff, 0, 0)});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0424, 0x2530, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** [0] lead byte, [1] header 0xB6, [2] command, [3..7] data, [8] group, [9] CRC-8 (poly 0x97) of [1..8]. */
    static byte[] frame(RemoteCommand command, int group, int d3, int d4, int d5, int d6, int d7, boolean goodCrc) {
        byte[] f = {0, (byte) 0xB6, command.getNumVal(), (byte) d3, (byte) d4, (byte) d5, (byte) d6, (byte) d7, (byte) group, 0};
        int crc = 0;
        // MSB-first CRC-8 starting from 0 with no final XOR. One shift step: crc 0x80 gives (0x100
        // ^ 0x97) & 0xFF = 0x97.
        for (int i = 1; i <= 8; i++) {
            // The mask stops sign extension: header byte 0xB6 is -74 as a Java byte.
            crc ^= f[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x97 : crc << 1) & 0xFF;
        }
        // Flipping the low bit guarantees a bad CRC differs from the good one.
        f[9] = (byte) (goodCrc ? crc : crc ^ 0x01);
        return f;
    }

    static void feed(byte[] bytes) {
        for (byte b : bytes)
            ShadowUartBridge.received.add(b);
    }

    private void awaitEvents(int count) throws InterruptedException {
        // At most 300 rounds of 10 ms, about 3 s; each round idles the main looper so anything
        // posted to it runs.
        for (int i = 0; i < 300 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // let a wrongly decoded extra frame show up too
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
