/*
 * Converts short, int and long values to byte arrays and reads them back from any offset, in
 * ByteBuffer's default big-endian order, so both ends of a connection agree on the layout.
 */
package biz.garrivia.sonnet;

import java.nio.ByteBuffer;

/**
 * Numbers to bytes and back, most significant byte first, the same on both ends of a connection.
 */
public class BytesUtils {

    public static byte[] shortToBytes(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    public static byte[] intToBytes(int value) {
        // For example, 258 becomes {0, 0, 1, 2}, and bytesToInt of that array at offset 0 gives
        // 258 again.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static short bytesToShort(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 2).getShort();
    }

    public static int bytesToInt(byte[] bytes, int offset) {
        // Reads exactly four bytes from offset; if fewer remain, wrap throws
        // IndexOutOfBoundsException.
        return ByteBuffer.wrap(bytes, offset, 4).getInt();
    }

    public static int bytesToInt(byte[] bytes) {
        return bytesToInt(bytes, 0);
    }

    public static long bytesToLong(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 8).getLong();
    }
}
