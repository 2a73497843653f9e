import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Wire helpers of GameStandIn, the plain stand-in for the game's server (which cannot be had):
 * frames, the payload cipher, a payload writer and a request-payload parser, written from the
 * client's ServerLink (notes/protocol.md 1.2, 1.3, 1.9). Kinds are handled as unsigned 16-bit
 * numbers (0xF100, 0x8005).
 */
final class StandInWire {

    static final int HEADER = 20;

    private StandInWire() {
    }

    /** One frame: header fields plus the payload as it was read (still encoded if top-level). */
    static final class Frame {
        long playId;
        long ts;
        int kind;
        byte[] payload;
    }

    private static int key0(int kind, int len) {
        return (len ^ (len >> 8) ^ kind ^ (kind >> 8)) & 0xFF;
    }

    /** Sender side (the client's method named decrypt): each output byte keys the next one. */
    static void encode(byte[] p, int kind) {
        if (p.length >= 0x8000) {
            return; // the client passes len as a short: its loop never runs, the payload goes plain
        }
        int k = key0(kind, p.length);
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) (p[i] ^ k);
            k = p[i] & 0xFF;
        }
    }

    /** Receiver side (the client's method named encrypt): each input byte keys the next one. */
    static void decode(byte[] c, int kind) {
        if (c.length >= 0x8000) {
            return;
        }
        int k = key0(kind, c.length);
        for (int i = 0; i < c.length; i++) {
            int in = c[i] & 0xFF;
            c[i] = (byte) (in ^ k);
            k = in;
        }
    }

    /** Header + payload; a top-level frame's payload is encoded (on a copy), a nested one is plain. */
    static byte[] frame(long playId, long ts, int kind, byte[] payload, boolean top) {
        byte[] p = payload.clone();
        if (top) {
            encode(p, kind);
        }
        int nlen = ~p.length;
        Out o = new Out().l(playId).l(ts).b(nlen).b(nlen >> 8).b(kind).b(kind >> 8);
        o.raw(p);
        return o.bytes();
    }

    /** Reads one bare frame; the payload is returned as read (not decoded). */
    static Frame readFrame(DataInputStream in) throws IOException {
        Frame f = new Frame();
        f.playId = in.readLong();
        f.ts = in.readLong();
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        int len = ~(b0 | (b1 << 8)) & 0xFFFF;
        int k0 = in.readUnsignedByte();
        f.kind = k0 | (in.readUnsignedByte() << 8);
        f.payload = new byte[len];
        in.readFully(f.payload);
        return f;
    }

    /** Kind of a frame built by {@link #frame}. */
    static int kindOf(byte[] frame) {
        return (frame[18] & 0xFF) | ((frame[19] & 0xFF) << 8);
    }

    /**
     * Splits a batch/bundle payload (u8 count + plain frames). Returns null unless it is exactly
     * count (>= 1) whole frames.
     */
    static List<Frame> parseFrames(byte[] p) {
        if (p.length < 1 || (p[0] & 0xFF) == 0) {
            return null;
        }
        List<Frame> list = new ArrayList<Frame>();
        int pos = 1;
        for (int n = p[0] & 0xFF; n > 0; n--) {
            if (pos + HEADER > p.length) {
                return null;
            }
            Frame f = new Frame();
            f.playId = getLong(p, pos);
            f.ts = getLong(p, pos + 8);
            int len = ~((p[pos + 16] & 0xFF) | ((p[pos + 17] & 0xFF) << 8)) & 0xFFFF;
            f.kind = (p[pos + 18] & 0xFF) | ((p[pos + 19] & 0xFF) << 8);
            pos += HEADER;
            if (pos + len > p.length) {
                return null;
            }
            f.payload = new byte[len];
            System.arraycopy(p, pos, f.payload, 0, len);
            pos += len;
            list.add(f);
        }
        return pos == p.length ? list : null;
    }

    /** Bundle (16640) payload: u8 count + the nested frames. */
    static byte[] bundle(List<byte[]> frames) {
        Out o = new Out().b(frames.size());
        for (byte[] f : frames) {
            o.raw(f);
        }
        return o.bytes();
    }

    private static long getLong(byte[] p, int at) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (p[at + i] & 0xFF);
        }
        return v;
    }

    /**
     * Parses a request payload by signature: b i8, h i16, i i32, l i64 (numbers as Long), s sstr
     * (String, null for a negative length), * the rest as byte[]. With exact, trailing bytes fail.
     * Returns null when the payload does not fit.
     */
    static Object[] parse(String sig, byte[] p, boolean exact) {
        Object[] v = new Object[sig.length()];
        int pos = 0;
        for (int i = 0; i < sig.length(); i++) {
            char c = sig.charAt(i);
            int n = c == 'b' ? 1 : c == 'h' ? 2 : c == 'i' ? 4 : c == 'l' ? 8 : 0;
            if (n > 0) {
                if (pos + n > p.length) {
                    return null;
                }
                long x = p[pos]; // sign from the first byte
                for (int j = 1; j < n; j++) {
                    x = (x << 8) | (p[pos + j] & 0xFF);
                }
                v[i] = Long.valueOf(x);
                pos += n;
            } else if (c == 's') {
                if (pos + 2 > p.length) {
                    return null;
                }
                int len = (short) (((p[pos] & 0xFF) << 8) | (p[pos + 1] & 0xFF));
                pos += 2;
                if (len >= 0) {
                    if (pos + len > p.length) {
                        return null;
                    }
                    v[i] = new String(p, pos, len, StandardCharsets.UTF_8);
                    pos += len;
                }
            } else { // '*'
                byte[] rest = new byte[p.length - pos];
                System.arraycopy(p, pos, rest, 0, rest.length);
                v[i] = rest;
                pos = p.length;
            }
        }
        return !exact || pos == p.length ? v : null;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(i == 0 ? "" : " ").append(String.format("%02x", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Big-endian payload writer (DataOutputStream order; s = CodecUtils.writeShortString, u = writeUTF). */
    static final class Out {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(buf);

        Out b(int v) {
            buf.write(v);
            return this;
        }

        Out h(int v) {
            return b(v >> 8).b(v);
        }

        Out i(int v) {
            return h(v >> 16).h(v);
        }

        Out l(long v) {
            return i((int) (v >> 32)).i((int) v);
        }

        Out s(String v) {
            if (v == null) {
                return h(-1);
            }
            byte[] e = v.getBytes(StandardCharsets.UTF_8);
            return h(e.length).raw(e);
        }

        Out u(String v) {
            try {
                out.writeUTF(v);
                out.flush();
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        Out raw(byte[] v) {
            buf.write(v, 0, v.length);
            return this;
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }
}
