/*
 * Reads a type id and a subtype, then a payload chosen by the id: ids 1 to 7 add one Byte to
 * values, ids 8 to 27 add a Byte then a Short, and any other id adds nothing. Any exception during
 * reading yields null.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * A type id followed by values whose layout depends on it
 */
final class TypedValue {
    public byte typeId;
    public byte subtype;
    public Vector values = new Vector();

    public static final TypedValue read(DataInputStream stream) {
        try {
            TypedValue value;
            (value = new TypedValue()).typeId = stream.readByte();
            value.subtype = stream.readByte();
            if (value.typeId >= 1 && value.typeId <= 7) {
                value.values.addElement(new Byte(stream.readByte()));
            } else if (value.typeId >= 8 && value.typeId <= 27) {
                value.values.addElement(new Byte(stream.readByte()));
                value.values.addElement(new Short(stream.readShort()));
            }

            return value;
        } catch (Exception e) {
            return null;
        }
    }
}
