/*
 * Holds the protocol constants: negative error codes, the packet version, input modes, header
 * layout, size limits, message-type byte codes, a table of minimum payload lengths per message
 * type, and configuration failure codes. MIN_MESSAGE_LENGTH is sized from MAX_MESSAGE_TYPE and
 * filled in the static block, so adding a type above 21 needs both changed.
 */
package com.google.android.tv.remote;

public class PacketConstants {
    /**
     * Every error code is negative, running from -1 to -5.
     */
    public static final int BAD_PACKET = -1;
    public static final int BUFFER_TOO_SMALL = -2;
    public static final int PACKET_TOO_SHORT = -3;
    public static final int UNKNOWN_MESSAGE_TYPE = -4;
    public static final int DISCONNECTED = -5;

    public static final byte PACKET_VERSION = 1;

    public static final int INPUT_MODE_OBSOLETE_0 = 0;
    public static final int INPUT_MODE_OBSOLETE_1 = 1;
    public static final int INPUT_MODE_OBSOLETE_2 = 2;
    public static final int INPUT_MODE_VIRTUAL_REMOTE = 3;

    /**
     * A header is 4 bytes and the payload size sits at byte offset 2, which leaves two bytes for
     * it.
     */
    static final int HEADER_SIZE = 4;

    static final int PAYLOAD_SIZE_OFFSET = 2;

    static final int MAX_SUPPORTED_TOUCHES = 240;
    static final byte MAX_MESSAGE_TYPE = 21;
    /**
     * 65539 is HEADER_SIZE 4 plus 65535, the largest unsigned 16-bit payload size.
     */
    static final int MAX_PACKET_SIZE = 65539;

    static final int MAX_STRING_LENGTH = 1024;
    static final int MAX_INTENT_LENGTH = 2048;

    static final byte MT_CONFIGURE = 0;
    static final byte MT_KEYEVENT = 2;
    static final byte MT_MOTIONEVENT = 3;
    static final byte MT_IME_PERFORM_EDITOR_ACTION = 1;
    static final byte MT_IME_SET_COMPOSING_TEXT = 2;
    static final byte MT_IME_COMMIT_TEXT = 3;
    static final byte MT_IME_DELETE_SURROUNDING_TEXT = 4;
    static final byte MT_SHOWIME = 5;
    static final byte MT_HIDEIME = 6;
    static final byte MT_CONFIGURE_SUCCESS = 7;
    static final byte MT_CONFIGURE_FAILURE = 8;

    static final byte MT_PACKET_VERSION_TOO_HIGH = 9;
    static final byte MT_PACKET_VERSION_TOO_LOW = 10;
    static final byte MT_START_VOICE = 11;
    static final byte MT_STOP_VOICE = 12;
    static final byte MT_VOICE_CONFIG = 13;
    static final byte MT_VOICE_PACKET = 14;
    static final byte MT_STRING = 15;
    static final byte MT_INTENT = 16;
    static final byte MT_COMPLETION_INFO = 17;
    static final byte MT_IME_MESSAGE = 18;
    static final byte MT_INTERACTIVE = 19;
    static final byte MT_PING = 20;
    static final byte MT_PONG = 21;

    // Minimum payload length per message type, indexed by message type.
    static final short[] MIN_MESSAGE_LENGTH = new short[MAX_MESSAGE_TYPE + 1];

    static {
        // Only these nine types get a minimum here; every other entry keeps Java's default of 0,
        // and the three entries set to 0 state that explicitly.
        MIN_MESSAGE_LENGTH[MT_CONFIGURE] = 12;
        MIN_MESSAGE_LENGTH[MT_KEYEVENT] = 16;
        MIN_MESSAGE_LENGTH[MT_MOTIONEVENT] = 4 + 1;
        MIN_MESSAGE_LENGTH[MT_SHOWIME] = 0;
        MIN_MESSAGE_LENGTH[MT_HIDEIME] = 0;
        MIN_MESSAGE_LENGTH[MT_CONFIGURE_SUCCESS] = 0;
        MIN_MESSAGE_LENGTH[MT_CONFIGURE_FAILURE] = 4;
        MIN_MESSAGE_LENGTH[MT_PACKET_VERSION_TOO_HIGH] = 1;
        MIN_MESSAGE_LENGTH[MT_PACKET_VERSION_TOO_LOW] = 1;
    }

    static final int CONFIG_FAILURE_UNKNOWN = 0;
    static final int CONFIG_FAILURE_INVALID_SIZE = 1;
    static final int CONFIG_FAILURE_INVALID_INPUT_TYPE = 2;
    static final int CONFIG_FAILURE_TOO_MANY_POINTERS = 4;

    static final int MAX_SUPPORTED_POINTERS = 32;
}
