/*
 * Runs as a background thread that owns one USB device: it opens and claims the device, configures
 * its UART through vendor control transfers, then polls every 25 ms for received bytes. The bytes
 * collect at the front of a 20-byte shift buffer. checkFrameForCommands scans that buffer for
 * 10-byte frames with a header at offset 1 and a CRC-8 at offset 9, and turns each valid frame
 * into a broadcast for this app's package. The same loop polls a jack-detect input and broadcasts
 * debounced changes. interrupt ends the loop, and a failed transfer ends it with an ERROR
 * broadcast; both paths close the device and broadcast DISCONNECTED.
 */
package fr.brateria.uartreceiver;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UartConnection extends Thread {

    private static final String LOG_TAG = UartConnection.class.getSimpleName();

    static final String REMOTE_COMMAND_EXTRA_COMMAND = "command";
    static final String REMOTE_COMMAND_EXTRA_GROUP = "group";
    static final String REMOTE_COMMAND_EXTRA_TRACK_NUMBER = "trackNumber";
    static final String REMOTE_COMMAND_EXTRA_ROUTE_ID = "routeId";
    static final String REMOTE_COMMAND_EXTRA_TIME_CODE = "timeCode";
    static final String REMOTE_COMMAND_EXTRA_TIMESTAMP = "timestamp";
    static final String ACTION_REMOTE_COMMAND_RECEIVED = "fr.brateria.uartreceiver.RemoteCommandReceived";
    static final String ACTION_CONNECTED = "fr.brateria.uartreceiver.Connected";
    static final String ACTION_DISCONNECTED = "fr.brateria.uartreceiver.Disconnected";
    static final String ACTION_ERROR = "fr.brateria.uartreceiver.Error";
    static final String ACTION_JACK_CONNECTED = "fr.brateria.uartreceiver.JackConnected";
    static final String ACTION_JACK_DISCONNECTED = "fr.brateria.uartreceiver.JackDisconnected";

    /**
     * The app's signature permission, asked of the senders of these actions before Android 13,
     * where a receiver cannot be registered as not exported.
     */
    static String permission(Context context) {
        return context.getPackageName() + ".permission.UART";
    }

    /**
     * Milliseconds slept between polls of the device.
     */
    private static final int WAIT_TIME = 25;
    /**
     * Number of polls after which the buffered count is reset; at 25 ms of sleep per poll, 40000
     * polls span at least 1000 s.
     */
    private static final int PERIOD_PER_S = 40000;
    /**
     * Capacity of the shift buffer; each read asks only for the room left in it.
     */
    private static final int BUFFER_SIZE = 20;
    /**
     * Bytes in one frame; the read loop gathers at least this many before scanning.
     */
    private static final int FRAME_SIZE = 10;

    private static final int JACK_DETECT_GPIO_NUMBER = 44;
    /**
     * Number of polls during which no new jack change is reported after one was, about 20 × 25 ms
     * = 500 ms of sleep.
     */
    private static final int JACK_DETECT_DEBOUNCE_TIME = 20;

    private final UsbManager manager;
    private final UsbDevice device;
    private final Context context;

    /**
     * Expected at offset 1 of a frame, and compared unsigned in checkFrameForCommands.
     */
    private final static byte REMOTE_HEADER_UART = (byte) 0xb6;
    private final static byte TOPBIT = ((byte) 0x80);
    private final static byte WIDTH = 8;
    private final static byte POLYNOMIAL = ((byte) 0x97);
    private UsbDeviceConnection connection = null;

    /**
     * Set by interrupt or by a failed transfer; the read loop checks it on each pass, and
     * isRunning reports its inverse.
     */
    private boolean stop = false;
    private boolean isConnected = false;

    UartConnection(Context context, UsbDevice device) {
        this.context = context;
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.device = device;
    }

    boolean isRunning() {
        return !stop;
    }

    boolean isConnected() {
        return isConnected;
    }

    /**
     * Sets the flag before interrupting, so the loop still exits when the interrupt lands outside
     * Thread.sleep and no InterruptedException is thrown.
     */
    public void interrupt() {
        stop = true;
        super.interrupt();
    }

    public void run() {
        Log.d(LOG_TAG, "Thread started");
        try {
            // The device must be opened and claimed first, because every later step goes through
            // connection. GPIO setup runs only when the uart_jack_detect resource is true, but the
            // jack state is still read below.
            initUsb();
            initUart();
            if(context.getResources().getBoolean(R.bool.uart_jack_detect))
                initGpio();
            ArrayList<Byte> sequenceShift = new ArrayList<Byte>(BUFFER_SIZE);
            boolean clprc2Connected  = isJackDetectConnected();
            int jackDetectDebounceCounter = 0;

            // The jack state is broadcast before CONNECTED, so listeners know it by the time the
            // link is reported up.
            if(clprc2Connected)
                broadcast(new Intent(ACTION_JACK_CONNECTED));
            else
                broadcast(new Intent(ACTION_JACK_DISCONNECTED));

            // Set before the broadcast, so a client that queries the service on CONNECTED already
            // sees true.
            isConnected = true;
            broadcast(new Intent(ACTION_CONNECTED));

            // The list must hold BUFFER_SIZE elements because reads store into it with set(index),
            // which fails on an index past its size.
            for(int i = 0; i < BUFFER_SIZE; i++)
                sequenceShift.add((byte) 0);
            int nbBufferRead = 0;
            int timeOut = PERIOD_PER_S;
            while(!stop) {
                // Gathers bytes until a frame's worth is buffered. A count already at FRAME_SIZE
                // from the previous scan skips this loop and is scanned at once.
                while((nbBufferRead < FRAME_SIZE) && !stop) {
                    //////// JACK DETECT DEBOUNCING ////////
                    boolean gpio = isJackDetectConnected();
                    // A change is reported only while the counter is zero. The counter is then
                    // reloaded to 20 and counted down once per poll, so a flip inside that window
                    // is reported after it ends, and only if the input still differs from the last
                    // reported state.
                    if(gpio != clprc2Connected && jackDetectDebounceCounter == 0) {
                        if(gpio)
                            broadcast(new Intent(ACTION_JACK_CONNECTED));
                        else
                            broadcast(new Intent(ACTION_JACK_DISCONNECTED));
                        clprc2Connected = gpio;
                        jackDetectDebounceCounter = JACK_DETECT_DEBOUNCE_TIME;
                    }
                    if(jackDetectDebounceCounter > 0)
                        jackDetectDebounceCounter--;
                    //////// END JACK DETECT DEBOUNCING ////////
                    try {
                        Thread.sleep(WAIT_TIME);
                        // When the poll counter reaches zero, the buffered count drops to zero and
                        // the counter is reloaded. The resets below also reload it, but scanning a
                        // frame does not.
                        if(timeOut == 0) {
                            timeOut = PERIOD_PER_S;
                            nbBufferRead = 0;
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                    timeOut--;
                    // A negative count, from a full buffer or from a transfer that returned no
                    // bytes, discards everything gathered so far.
                    int nbRead = readUartFromUsbHub(sequenceShift, nbBufferRead);
                    if(nbRead < 0) {
                        timeOut = PERIOD_PER_S;
                        nbBufferRead = 0;
                        continue;
                    }
                    nbBufferRead += nbRead;
                }
                if (stop)
                    break;
                if (nbBufferRead < 0 || nbBufferRead > BUFFER_SIZE) {
                    timeOut = PERIOD_PER_S;
                    nbBufferRead = 0;
                    continue;
                }
                // Returns how many unconsumed bytes it left at the front of sequenceShift; that
                // becomes the starting count for the next read.
                nbBufferRead = checkFrameForCommands(sequenceShift, nbBufferRead);
            }
            Log.d(LOG_TAG, "Thread finished");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Thread failure", e);
            broadcast(new Intent(ACTION_ERROR));
            stop = true;
        }
        if(connection != null) {
            Log.d(LOG_TAG, "Closing connection");
            connection.close();
            connection = null;
        }

        isConnected = false;
        broadcast(new Intent(ACTION_DISCONNECTED));
    }

    private void broadcast(Intent intent) {
        // Limits delivery to this app's package, matching the unexported registration in
        // CommandReceiver.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Claims interface 0 with force set, which detaches any kernel driver bound to it; the
     * connection is closed if the claim fails.
     */
    private void initUsb() throws IOException {
        Log.d(LOG_TAG, "[init] Opening device...");
        connection = manager.openDevice(device);
        if (connection == null)
            throw new IOException("Failed to open device");
        Log.d(LOG_TAG, "[init] Claiming USB interface...");
        if (!connection.claimInterface(device.getInterface(0), true)) {
            connection.close();
            throw new IOException("[init] Failed to claim interface");
        }
    }

    /**
     * Sends two vendor OUT control transfers with fixed arguments; if either fails,
     * controlTransfer throws and the thread ends.
     */
    private void initUart() throws IOException {
        Log.v(LOG_TAG, "[init] Sending USB UART setup command 1/2...");
        controlTransfer(0x41, 0x2a, 32, 0, null, 0, 2000);
        byte[] trame = new byte[] { 1, 0, 1, 126, 0, 0 };
        Log.v(LOG_TAG, "[init] Sending USB UART setup command 2/2...");
        controlTransfer(0x41, 0x40, 0, 0, trame, 6, 2000);
        Log.d(LOG_TAG, "[init] Uart: Successful initialization");
    }

    /**
     * Each step is a read-modify-write of one device register. A failed transfer throws rather
     * than returning false, so the ignored results carry no transfer error.
     */
    private void initGpio() throws IOException {
        //////// Set Jack Detect Gpio in Input and set ICLAMP_OUT2 in output. ////////
        //// Set GPIO mux to Primary Function Low. ////////
        usbRegisterWrite(0x3C0C, new byte[] { 0x04 });
        //// Set GPIO as Input. ////////
        clearBitInRegister(0x932, 4);
        //// Disable Smart Driver Strength. ////////
        clearBitInRegister(0x93e, 4);
        //// Set GPIO as Output. ////////
        clearBitInRegister(0x92e, 4);
    }

    /**
     * Works on a copy so bytes can be dropped from its front while searching, then copies what is
     * kept back to the front of sequenceShift. It drops one byte at a time until index 1 holds the
     * header. It waits for more input when fewer than 3 bytes remain or the frame is incomplete,
     * and it handles at most one frame per call. Example: 14 bytes with the header at index 1 and
     * a good CRC give one broadcast, move bytes 10 to 13 to 0 to 3, and return 4.
     */
    private int checkFrameForCommands(ArrayList<Byte> sequenceShift, int nbBufferRead) {
        ArrayList<Byte> sequenceRead = new ArrayList<Byte>(sequenceShift);
        boolean trameTraitee = false;
        if (nbBufferRead <= 0)
            return nbBufferRead;
        while (trameTraitee == false) {
            if (nbBufferRead < 3) {
                //////// SOUBLE EN ATTENDANT LA SUITE TROP COURTE ////////
                for(int i=0; i<nbBufferRead; i++)
                    sequenceShift.set(i, sequenceRead.get(i));
                return nbBufferRead;
            }
            if((sequenceRead.get(1) & 0xFF) == (REMOTE_HEADER_UART & 0xFF)) {
                if (nbBufferRead >= FRAME_SIZE) {
                    // crc8 reads the first 8 bytes of this sublist, so the CRC covers window bytes
                    // 1 to 8, header through group, and must equal byte 9.
                    ArrayList<Byte> tmpCrc8 = new ArrayList<Byte>(sequenceRead.subList(1, sequenceRead.size()));
                    byte crc8 = crc8(tmpCrc8, 8);
                    // A bad CRC falls through to drop the first byte, so the search resumes one
                    // byte later instead of losing the whole buffer.
                    if (crc8 != sequenceRead.get(9)) {
						Log.d(LOG_TAG, "Bad crc 8");
					}
                    else {
                        //////// TRAME SYNCHRO ////////
                        if((sequenceRead.get(2) & 0xFF) >= 0x80
                                && (sequenceRead.get(2) & 0xFF) <= 0x84) {
                            sendSynchroIntent(sequenceRead, FRAME_SIZE);
                            nbBufferRead = 0;
							Log.d(LOG_TAG, "Remote Ir Uart Synchro");
                        } else {
                            sendRemoteCommandIntent(sequenceRead);
                            //////// ON COPIE LE RESTE DANS SEQUENCE_SHIFT POUR UNE NOUVELLE BOUCLE EVENTUELLE ////////
                            for(int i=0; i<nbBufferRead-FRAME_SIZE; i++)
                                sequenceShift.set(i, sequenceRead.get(i+FRAME_SIZE));
                            nbBufferRead -= FRAME_SIZE;
                        }
                        trameTraitee = true;
                        continue;
                    }
                } else {
                    //////// SOUBLE EN ATTENDANT LA SUITE DE LA TRAME ////////
                    for (int i = 0; i < nbBufferRead; i++)
						sequenceShift.set(i, sequenceRead.get(i));
                    return nbBufferRead;
                }
            }
            sequenceRead.remove(0);
            nbBufferRead--;
        }
        return nbBufferRead;
    }

    /**
     * Byte 2 selects the command. For PLAY, STOP and FORCE_ROUTE, bytes 6 and 7 carry the 16-bit
     * track or route. SMPTE_DEFAULT is sent as SMPTE_PAL_SECAM at 25 frames per second, and an
     * unmatched byte is still broadcast as NO_COMMAND. Every intent also gets the wall-clock time
     * in milliseconds and the group from byte 8.
     */
    private void sendRemoteCommandIntent(ArrayList<Byte> sequenceRead) {
        Intent intent = new Intent(ACTION_REMOTE_COMMAND_RECEIVED);
        Byte command = sequenceRead.get(2);
        Log.d(LOG_TAG, "sendRemoteCommandIntent: command=" + String.format("0x%04X", command));
        if (command == RemoteCommand.PLAY.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.PLAY);
            intent.putExtra(REMOTE_COMMAND_EXTRA_TRACK_NUMBER, bytesToInt(sequenceRead.get(6), sequenceRead.get(7)));
        } else if (command == RemoteCommand.STOP.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.STOP);
            intent.putExtra(REMOTE_COMMAND_EXTRA_TRACK_NUMBER, bytesToInt(sequenceRead.get(6), sequenceRead.get(7)));
        } else if (command == RemoteCommand.FORCE_ROUTE.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.FORCE_ROUTE);
            intent.putExtra(REMOTE_COMMAND_EXTRA_ROUTE_ID, bytesToInt(sequenceRead.get(6), sequenceRead.get(7)));
        } else if (command == RemoteCommand.ALARM_START.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.ALARM_START);
        } else if (command == RemoteCommand.ALARM_STOP.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.ALARM_STOP);
        } else if (command == RemoteCommand.BEEP.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.BEEP);
        } else if (command == RemoteCommand.TURN_OFF.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.TURN_OFF);
        } else if (command == RemoteCommand.SMPTE_PAL_SECAM.getNumVal() ||
                command == RemoteCommand.SMPTE_DEFAULT.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.SMPTE_PAL_SECAM);
            decodeSync(sequenceRead, intent, 25);
        } else if (command == RemoteCommand.SMPTE_NTSC.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.SMPTE_NTSC);
            decodeSync(sequenceRead, intent, 29.97);
        } else if (command == RemoteCommand.SMPTE_CINEMA.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.SMPTE_CINEMA);
            decodeSync(sequenceRead, intent, 24);
        } else if (command == RemoteCommand.USB_MODE.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.USB_MODE);
        } else if (command == RemoteCommand.TEST_BENCH.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.TEST_BENCH);
        } else if (command == RemoteCommand.MASTER.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.MASTER);
        } else {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.NO_COMMAND);
        }
        intent.putExtra(REMOTE_COMMAND_EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(REMOTE_COMMAND_EXTRA_GROUP, sequenceRead.get(8));
        broadcast(intent);
    }

    /**
     * Reads the track from bytes 3 and 4, and a 24-bit unsigned frame count from bytes 5 to 7
     * padded with zero bytes into a big-endian long. It then converts frames to milliseconds.
     * Example: 0x00, 0x01, 0x2C give 300 frames, which is 12000 ms at 25 fps and 10010 ms at 29.97
     * once the fraction is truncated.
     */
    private void decodeSync(List<Byte> sequenceRead, Intent intent, double refreshFrequency) {
        intent.putExtra(REMOTE_COMMAND_EXTRA_TRACK_NUMBER, bytesToInt(sequenceRead.get(3), sequenceRead.get(4)));
        byte[] timeStampBuff = new byte[8]; 
        timeStampBuff[0] = 0;
        timeStampBuff[1] = 0;
        timeStampBuff[2] = 0;    
        timeStampBuff[3] = 0;
        timeStampBuff[4] = 0;
        timeStampBuff[5] = sequenceRead.get(5);
        timeStampBuff[6] = sequenceRead.get(6);
        timeStampBuff[7] = sequenceRead.get(7);
        long timeStamp= 0;
        ByteBuffer buff = ByteBuffer.wrap(timeStampBuff);
        timeStamp = buff.getLong();    
        long timeCode = (long)((timeStamp*1000)/refreshFrequency);
        intent.putExtra(REMOTE_COMMAND_EXTRA_TIME_CODE, timeCode);
    }

    /**
     * Yields an unsigned big-endian 16-bit value in an int because the two upper bytes are zero:
     * 0x01, 0x02 gives 258, and 0xFF, 0xFF gives 65535 rather than a negative number.
     */
    private int bytesToInt(byte dataMSB, byte dataLSB) {
        byte[] trackNumberBuff = new byte[4];
        trackNumberBuff[0] = 0;
        trackNumberBuff[1] = 0;
        trackNumberBuff[2] = dataMSB;
        trackNumberBuff[3] = dataLSB;
        return ByteBuffer.wrap(trackNumberBuff).getInt();
    }

    private void sendSynchroIntent(ArrayList<Byte> sequenceRead, int nbByteRead) {
        Log.i(LOG_TAG, "Synchro command received");
        sendRemoteCommandIntent(sequenceRead);
    }

    /**
     * Computes an MSB-first CRC-8 with initial value zero and no final XOR. Each of the first len
     * bytes is XORed into the register, which is then shifted left eight times, XORing in
     * POLYNOMIAL whenever the bit shifted out was set.
     */
    private byte crc8(ArrayList<Byte> data, int len) {
        byte crc = (byte) 0x00;
        for(byte i = 0; i < len; i++, i = (byte)(i & 0xFF)) {
            crc ^= data.get(i) << 0;
            for(byte k = 8; k > 0; k--, k = (byte)(k & 0xFF)) {
                crc = (byte)((crc & TOPBIT) != 0
                        ? (byte)(crc << 1) ^ POLYNOMIAL
                        : (byte)(crc << 1));
            }
        }
        return crc;
    }

    /**
     * Asks for as many bytes as the buffer has room for. It stores the transfer's byte count minus
     * one, taken from the start of the reply, at index nbBufferRead. Example: with 6 bytes held it
     * asks for 14, and a 5-byte reply stores 4 bytes at indices 6 to 9 and returns 4. With no room
     * left it returns -1.
     */
    private int readUartFromUsbHub (ArrayList<Byte> sequenceShift, int nbBufferRead) throws IOException {
        int nombreChar = BUFFER_SIZE-nbBufferRead;
        if(nombreChar <= 0) {
            return -1;
        }
        byte[] readBuffer = new byte[nombreChar];
        int nbRead = controlTransfer(0xc1, 0x42, 0x00, 0, readBuffer, readBuffer.length, 500);
        int nbReadUart = nbRead-1;
        for(int i=0; i<nbReadUart; i++)
            sequenceShift.set(nbBufferRead+i, readBuffer[i]);
        return nbReadUart;
    }

    /**
     * A clear 0x10 bit in the register means connected, so a set bit reads as disconnected.
     */
    private boolean isJackDetectConnected() throws IOException {
        byte[] value = new byte[1];
        usbRegisterRead(0x93A, value);
        return (value[0]&0x10) != 0x10;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // SET BIT IN REGISTER
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean setBitInRegister (int registerAdress, int numBit) throws IOException {
        // The register is one byte, so only bits 0 to 7 are accepted; any other number logs an
        // error and returns false before any transfer.
        if (numBit < 0 || numBit > 7) {
            Log.e(LOG_TAG, "Bad bit Number");
            return false;
        }
        byte value[] = new byte[1];
        if (usbRegisterRead (registerAdress, value) == false)
            return false;
        // For bit 4, a register value of 0x21 is written back as 0x31.
        value[0] |= (byte) (1 << numBit);
        return usbRegisterWrite(registerAdress, value);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CLEAR BIT IN REGISTER
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean clearBitInRegister (int registerAdress, int numBit) throws IOException {
        if (numBit < 0 || numBit > 7) {
            Log.e(LOG_TAG, "Bad bit Number");
            return false;
        }
        byte value[] = new byte[1];
        if (usbRegisterRead (registerAdress, value) == false)
            return false;
        // The mask is the complement of the bit: for bit 4, 0x3F & 0xEF leaves 0x2F.
        value[0] &= ~(byte) (1 << numBit);
        return usbRegisterWrite(registerAdress, value);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // USB REGISTER WRITE
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean usbRegisterWrite(int addr, byte[] value) throws IOException {
        // Sends a vendor OUT transfer with the register address in the value field. Because
        // controlTransfer throws on a negative result, this returns true or throws.
        int numBytes = value.length;
        int OUT = 0x41;
        int requestCode = 0x03;
        int value_ = addr;
        int index = 0;
        int length = numBytes;
        int timeoutMillis = 500;
        int result = controlTransfer(OUT, requestCode, value_, index, value, length, timeoutMillis);
        return result >= 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // USB REGISTER READ
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean usbRegisterRead (int addr, byte[] buffer_toBeFilled) throws IOException {
        // Vendor IN counterpart of usbRegisterWrite that fills the buffer from the register. It
        // also returns true or throws, so callers' false checks only catch the bit-number case.
        int numBytes = buffer_toBeFilled.length;
        int IN = 0xc1;
        int requestCode = 0x04;
        int value_ = addr;
        int index = 0;
        int length = numBytes;
        int timeoutMillis = 500;
        int result = controlTransfer(IN, requestCode, value_, index, buffer_toBeFilled, length, timeoutMillis);
        return result >= 0;
    }

    /**
     * Every transfer in the class goes through here: a negative result becomes an IOException that
     * run catches to end the thread, and a non-negative result is the number of bytes transferred.
     */
    private int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) throws IOException {
        int result =  connection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        if (result < 0)
            throw new IOException("Error in control transaction");
        return result;
    }
}
