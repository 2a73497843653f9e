/*
 * Reads and writes small binary values: integers stored as a run of 7-bit groups closed by a byte
 * with its high bit set, strings prefixed by such an integer or by a two-byte length, and one-byte
 * flags. readUtf8String chains readTerminatedBytes, decodeInt and a chunked read, so the stream
 * must sit at a length run followed by the string's bytes. writeShortString and readShortString
 * are a matching pair over Data streams. The rest are lookups: linear array searches, a
 * slash-based prefix helper, and a check of a string against two static code tables, which are
 * public and reassignable, so their contents at call time decide the answer.
 */
package ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public final class CodecUtils
{
    /**
     * Each array lists the numbers 0 to 7 exactly once, in a different order; the references are
     * final but any caller can still reassign their elements.
     */
    public static final int[] permutation = {0, 5, 3, 6, 2, 7, 1, 4};
    public static final int[] altPermutation = {4, 7, 6, 5, 0, 3, 2, 1};

    /**
     * A final byte equal to this value makes the decode methods negate their result; it is also
     * what readTerminatedBytes stores when the stream ends, because read returns -1 there.
     */
    private static byte negativeMarker = (byte)0xFF;

    public static final String readUtf8String(InputStream src)
        throws IOException
    {
        // The length prefix is a terminated 7-bit run; a negative result, which comes from a final
        // 0xFF, is rejected below.
        byte[] bytes = readTerminatedBytes(src);
        int strlen = decodeInt(bytes);
        if (strlen < 0)
            throw new IOException("invalid string length: " + strlen);
        // Buffers are capped at 8192 bytes so a large declared length is not allocated up front; a
        // length of 0 skips the loop and yields an empty string.
        int chunkSize = Math.min(strlen, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = strlen;
        while (remaining > 0) {
            int n = src.read(chunk, 0, Math.min(remaining, chunk.length));
            // If the stream ends early, the bytes read so far are decoded, so the result can be
            // shorter than the declared length.
            if (n < 0) break;
            out.write(chunk, 0, n);
            remaining -= n;
        }
        // Malformed UTF-8 is replaced by the String constructor rather than raising an error.
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Returns every byte up to and including the first one with its high bit set, so the last
     * element is always the terminator; the array grows by one element per byte read.
     */
    public static final byte[] readTerminatedBytes(InputStream src)
        throws IOException
    {
        byte[] buf = new byte[0];
        while (true) {
            byte[] old = buf;
            buf = new byte[buf.length + 1];
            System.arraycopy(old, 0, buf, 0, old.length);
            // The cast turns end of stream (-1) into 0xFF, which is negative, so an exhausted
            // stream also ends the loop with 0xFF as the last element.
            buf[buf.length - 1] = (byte)src.read();
            if (buf[buf.length - 1] < 0) break;
        }
        return buf;
    }

    /**
     * Only a byte value of exactly 1 gives true; 0, any other value and end of stream give false.
     */
    public static final boolean readFlag(InputStream src) throws IOException
    {
        int val = src.read();
        return (val == 1) ? true : false;
    }

    /**
     * Same scheme as decodeInt, but each step is narrowed to 8 bits, so runs wider than one byte
     * lose their high bits.
     */
    public static final byte decodeByte(byte[] bytes)
    {
        byte val = 0;
        int idx = bytes.length - 1;
        for (int shift = idx - 1; shift >= 0; shift--) {
            int bval = (int)bytes[shift];
            val = (byte)((val<<7) | bval);
        }
        val |= ~bytes[idx]<<(7*idx);
        if (bytes[idx] == negativeMarker)
            val *= -1;
        return val;
    }

    /**
     * Same scheme as decodeInt, narrowed to 16 bits at each step.
     */
    public static final short decodeShort(byte[] bytes)
    {
        short val = 0;
        int idx = bytes.length - 1;
        for (int shift = idx - 1; shift >= 0; shift--) {
            int bval = (int)bytes[shift];
            val = (short)((val<<7) | bval);
        }
        val |= (short)(~bytes[idx]<<(7*idx));
        if (bytes[idx] == negativeMarker)
            val *= -1;
        return val;
    }

    /**
     * Expects output of readTerminatedBytes: bytes before the last are 0 to 127 and form
     * little-endian 7-bit groups; an empty array throws, which that method never returns.
     */
    public static final int decodeInt(byte[] bytes)
    {
        int val = 0;
        int idx = bytes.length - 1;
        // Walking from the group nearest the terminator down to bytes[0], shifting left 7 each
        // time, leaves bytes[0] in the lowest bits.
        for (int shift = idx - 1; shift >= 0; shift--) {
            int bval = (int)bytes[shift];
            val = (val<<7) | bval;
        }
        // For a last byte 0x80|g, ~ on its sign-extended value gives 127-g, which becomes the
        // highest group; {0x05, 0xFE} gives 1<<7 | 5 = 133, and a single 0xF0 gives 15.
        val |= ~bytes[idx]<<(7*idx);
        // A last byte of 0xFF adds 0 above and flips the sign instead, so {0x05, 0xFF} decodes to
        // -5.
        if (bytes[idx] == negativeMarker)
            val *= -1;
        return val;
    }

    /**
     * Checks only the first needle.length positions; an empty needle matches anything, and a
     * haystack shorter than the needle throws ArrayIndexOutOfBoundsException.
     */
    public static final boolean startsWith(byte[] haystack, byte[] needle) {
        for (int i = 0; i < needle.length; i++)
            if (haystack[i] != needle[i])
                return false;
        return true;
    }

    /**
     * Returns the first index whose element equals val, or -1; each element's own equals is
     * called, so a null element throws NullPointerException when reached.
     */
    public static final int indexOfObject(Object[] s, Object val) {
        for (int i = 0; i < s.length; i++)
            if (s[i].equals(val))
                return i;
        return -1;
    }

    /**
     * Same first-match linear scan, comparing primitives with ==.
     */
    public static final int indexOfInt(int[] s, int val) {
        for (int i = 0; i < s.length; i++)
            if (s[i] == val)
                return i;
        return -1;
    }

    public static final int indexOfLong(long[] s, long val) {
        for (int i = 0; i < s.length; i++)
            if (s[i] == val)
                return i;
        return -1;
    }

    /**
     * Keeps everything up to and including the last '/', so "a/b/C" gives "a/b/"; with no slash,
     * or only one at index 0, the input comes back unchanged.
     */
    public static final String packagePrefix(String cls)
    {
        int idx = cls.lastIndexOf('/');
        if (idx <= 0)
            return cls;
        return cls.substring(0, idx+1);
    }

    /**
     * Writes the stack trace to standard error; the exception is not rethrown.
     */
    public static final void printError(Exception e) {
        e.printStackTrace();
    }

    /**
     * Writes a two-byte big-endian length, then the UTF-8 bytes; readShortString reads this same
     * layout back.
     */
    public static final void writeShortString(String val, DataOutputStream dst)
        throws IOException
    {
        if (val == null) {
            // -1 marks null, since a real length is never negative.
            dst.writeShort(-1);
            return;
        }

        byte[] encoded = val.getBytes("UTF-8");
        // The length must fit a signed short, at most 32767 encoded bytes; the check runs before
        // anything is written, so a failure leaves the stream untouched.
        if (encoded.length > Short.MAX_VALUE)
            throw new UTFDataFormatException("encoded string too long: " +
                encoded.length + " bytes");

        dst.writeShort(encoded.length);
        if (encoded.length > 0)
            dst.write(encoded);
    }

    public static final String readShortString(DataInputStream src)
        throws IOException
    {
        short len = src.readShort();
        // Any negative length maps back to null, matching the -1 written for null; readFully below
        // throws EOFException if fewer than len bytes remain.
        if (len < 0)
            return null;
        byte[] encoded = new byte[len];
        src.readFully(encoded);
        return new String(encoded, 0, len, "UTF-8");
    }

    /**
     * Four rows of 42 codes each; the rows share one suffix pattern and differ only in their
     * leading digit, and isKnownCode compares val against every entry.
     */
    public static String[][] codeTable = {
        { "3001#0",
          "3001#1",
          "3001#2",
          "3001#3",
          "3001#4",
          "3001#5",
          "3001#6",
          "3001#7",
          "3001#8",
          "3001#9",
          "3002#0",
          "3002#1",
          "3003#0",
          "3003#1",
          "3003#2",
          "3003#3",
          "3003#4",
          "3003#5",
          "3003#6",
          "3003#7",
          "3003#8",
          "3003#9",
          "3004#0",
          "3004#1",
          "3004#2",
          "3004#3",
          "3004#4",
          "3004#5",
          "3004#6",
          "3004#7",
          "3004#8",
          "3004#9",
          "3005#0",
          "3005#1",
          "3005#2",
          "3005#3",
          "3005#4",
          "3006#0",
          "3006#1",
          "3006#2",
          "3006#3",
          "3006#4"
        }, {
          "0001#0",
          "0001#1",
          "0001#2",
          "0001#3",
          "0001#4",
          "0001#5",
          "0001#6",
          "0001#7",
          "0001#8",
          "0001#9",
          "0002#0",
          "0002#1",
          "0003#0",
          "0003#1",
          "0003#2",
          "0003#3",
          "0003#4",
          "0003#5",
          "0003#6",
          "0003#7",
          "0003#8",
          "0003#9",
          "0004#0",
          "0004#1",
          "0004#2",
          "0004#3",
          "0004#4",
          "0004#5",
          "0004#6",
          "0004#7",
          "0004#8",
          "0004#9",
          "0005#0",
          "0005#1",
          "0005#2",
          "0005#3",
          "0005#4",
          "0006#0",
          "0006#1",
          "0006#2",
          "0006#3",
          "0006#4"
        }, {
          "1001#0",
          "1001#1",
          "1001#2",
          "1001#3",
          "1001#4",
          "1001#5",
          "1001#6",
          "1001#7",
          "1001#8",
          "1001#9",
          "1002#0",
          "1002#1",
          "1003#0",
          "1003#1",
          "1003#2",
          "1003#3",
          "1003#4",
          "1003#5",
          "1003#6",
          "1003#7",
          "1003#8",
          "1003#9",
          "1004#0",
          "1004#1",
          "1004#2",
          "1004#3",
          "1004#4",
          "1004#5",
          "1004#6",
          "1004#7",
          "1004#8",
          "1004#9",
          "1005#0",
          "1005#1",
          "1005#2",
          "1005#3",
          "1005#4",
          "1006#0",
          "1006#1",
          "1006#2",
          "1006#3",
          "1006#4"
        }, {
          "2001#0",
          "2001#1",
          "2001#2",
          "2001#3",
          "2001#4",
          "2001#5",
          "2001#6",
          "2001#7",
          "2001#8",
          "2001#9",
          "2002#0",
          "2002#1",
          "2003#0",
          "2003#1",
          "2003#2",
          "2003#3",
          "2003#4",
          "2003#5",
          "2003#6",
          "2003#7",
          "2003#8",
          "2003#9",
          "2004#0",
          "2004#1",
          "2004#2",
          "2004#3",
          "2004#4",
          "2004#5",
          "2004#6",
          "2004#7",
          "2004#8",
          "2004#9",
          "2005#0",
          "2005#1",
          "2005#2",
          "2005#3",
          "2005#4",
          "2006#0",
          "2006#1",
          "2006#2",
          "2006#3",
          "2006#4"
        }
    };

    /**
     * Sixteen rows of six codes, n#0 to n#5 for n from 1 to 16, searched by isKnownCode after
     * codeTable.
     */
    public static String[][] simpleCodes = {
        { "1#0", "1#1", "1#2", "1#3", "1#4", "1#5" },
        { "2#0", "2#1", "2#2", "2#3", "2#4", "2#5" },
        { "3#0", "3#1", "3#2", "3#3", "3#4", "3#5" },
        { "4#0", "4#1", "4#2", "4#3", "4#4", "4#5" },
        { "5#0", "5#1", "5#2", "5#3", "5#4", "5#5" },
        { "6#0", "6#1", "6#2", "6#3", "6#4", "6#5" },
        { "7#0", "7#1", "7#2", "7#3", "7#4", "7#5" },
        { "8#0", "8#1", "8#2", "8#3", "8#4", "8#5" },
        { "9#0", "9#1", "9#2", "9#3", "9#4", "9#5" },
        { "10#0", "10#1", "10#2", "10#3", "10#4", "10#5" },
        { "11#0", "11#1", "11#2", "11#3", "11#4", "11#5" },
        { "12#0", "12#1", "12#2", "12#3", "12#4", "12#5" },
        { "13#0", "13#1", "13#2", "13#3", "13#4", "13#5" },
        { "14#0", "14#1", "14#2", "14#3", "14#4", "14#5" },
        { "15#0", "15#1", "15#2", "15#3", "15#4", "15#5" },
        { "16#0", "16#1", "16#2", "16#3", "16#4", "16#5" }
    };

    /**
     * True when val equals any entry of codeTable or simpleCodes, by exact case-sensitive
     * comparison; null never matches.
     */
    public static final boolean isKnownCode(String val) {
        boolean isKnownCode = false;
        for (int i = 0; i < codeTable.length; i++) {
        for (int j = 0; j < codeTable[i].length; j++) {
            if (codeTable[i][j].equals(val)) {
                isKnownCode = true;
                break;
            }
        }
            // The inner break leaves only the inner loop, so the flag is checked again here to
            // stop the outer one.
            if (isKnownCode) break;
        }

        // simpleCodes is scanned only when codeTable had no match.
        if (!isKnownCode)
        for (int i = 0; i < simpleCodes.length; i++) {
        for (int j = 0; j < simpleCodes[i].length; j++) {
            if (simpleCodes[i][j].equals(val)) {
                isKnownCode = true;
                break;
            }
        }
            if (isKnownCode) break;
        }
        return isKnownCode;
    }
}
