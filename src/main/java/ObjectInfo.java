/*
 * Parses one object's kind, facing and position from a stream and skips the other values it reads.
 */
import ui.CodecUtils;

import java.io.DataInputStream;

final class ObjectInfo {
    public byte kind;
    public byte facing;
    public short posX;
    public short posY;

    public static final ObjectInfo read(DataInputStream in) {
        ObjectInfo info = new ObjectInfo();
        try {
            // The long, the flag and the later short are read only to advance the stream; any
            // exception, including running out of data, makes read return null.
            in.readLong();
            CodecUtils.readFlag(in);
            info.kind = in.readByte();
            info.facing = in.readByte();
            in.readShort();
            info.posX = in.readShort();
            info.posY = in.readShort();
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
