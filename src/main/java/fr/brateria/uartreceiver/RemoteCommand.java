package fr.brateria.uartreceiver;

/**
 * Commands of the remote UART frame (byte 2). The codes are kept as bytes so that the SMPTE
 * synchro codes (0x80 and up) compare equal to the signed frame byte. Travels as an intent
 * extra, hence Serializable (all enums are).
 */
public enum RemoteCommand {
    NO_COMMAND((byte) 0x00),
    PLAY((byte) 0x01),
    STOP((byte) 0x02),
    FORCE_ROUTE((byte) 0x03),
    ALARM_START((byte) 0x04),
    ALARM_STOP((byte) 0x05),
    BEEP((byte) 0x06),
    TURN_OFF((byte) 0x07),
    USB_MODE((byte) 0x08),
    TEST_BENCH((byte) 0x09),
    MASTER((byte) 0x0A),
    /**
     * The casts store 0x80..0x83 as -128..-125, the values a signed frame byte holds.
     */
    SMPTE_DEFAULT((byte) 0x80),
    SMPTE_PAL_SECAM((byte) 0x81),
    SMPTE_NTSC((byte) 0x82),
    SMPTE_CINEMA((byte) 0x83);

    /**
     * Match frame bytes on this value, not the ordinal: SMPTE_DEFAULT has ordinal 11.
     */
    private final byte numVal;

    RemoteCommand(byte numVal) {
        this.numVal = numVal;
    }

    public byte getNumVal() {
        return numVal;
    }
}
