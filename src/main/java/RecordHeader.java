/*
 * Reads past a fixed header of a short, a byte, an int and a short (2+1+4+2 = 9 bytes) and returns
 * an empty RecordHeader.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class RecordHeader {
    public static final RecordHeader readHeader(DataInputStream in) {
        try {
            RecordHeader h = new RecordHeader();
            in.readShort();
            in.readByte();
            in.readInt();
            in.readShort();
            return h;
        } catch (IOException e) {
            // An IOException, such as the stream ending early, yields null.
            return null;
        }
    }
}
