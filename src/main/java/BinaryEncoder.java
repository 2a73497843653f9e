import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ui.CodecUtils;

/**
 * Byte packing for the request payloads: big-endian, strings through CodecUtils.writeShortString.
 * Every call returns a fresh array, because ServerLink encodes a packet's data in place.
 */
final class BinaryEncoder {

    public static final byte[] encodeTwoBytesAndString(byte a, byte b, String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(a);
        out.writeByte(b);
        CodecUtils.writeShortString(s, out);
        return bytes.toByteArray();
    }

    public static final byte[] encodeTwoStringsAndByte(String s1, String s2, byte b) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        CodecUtils.writeShortString(s1, out);
        CodecUtils.writeShortString(s2, out);
        out.writeByte(b);
        return bytes.toByteArray();
    }

    public static final byte[] encodeLongAndByteChecked(long value, byte b) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(value);
        out.writeByte(b);
        return bytes.toByteArray();
    }

    /**
     * A one-byte count, then the longs; the same shape as the id list of packet 16415.
     */
    public static final byte[] encodeLongArray(long[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeLong(values[i]);
        }
        return bytes.toByteArray();
    }
}
