/*
 * Reads a text entry laid out as a short id, a modified-UTF-8 string and a byte code.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class TextEntry {
    public byte code;
    public String text;

    public TextEntry(short id, String text, byte code) {
        this.text = text;
        this.code = code;
    }

    public static final TextEntry read(DataInputStream in)
            throws IOException {
        // Fields are read in the order id, text, code; an IOException from a short stream
        // propagates to the caller.
        short id = in.readShort();
        String text = in.readUTF();
        byte code = in.readByte();
        return new TextEntry(id, text, code);
    }
}
