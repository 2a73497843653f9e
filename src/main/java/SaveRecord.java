/*
 * Reads one record: a discarded leading long, an int version, a long timestamp, then a byte count
 * of entries each parsed by SaveReader.readSection. Any exception is printed and yields null.
 */
import java.io.DataInputStream;

final class SaveRecord {
    public int version;
    public long timestamp;
    public Item[] entries;

    public static final SaveRecord read(final DataInputStream dataInputStream) {
        SaveRecord saveRecord = null;
        try {
            saveRecord = new SaveRecord();
            // leading long is read and ignored
            dataInputStream.readLong();
            saveRecord.version = dataInputStream.readInt();
            saveRecord.timestamp = dataInputStream.readLong();
            final byte count;
            // A negative signed count throws on allocation, so read returns null.
            saveRecord.entries = new Item[count = dataInputStream.readByte()];
            for (int i = 0; i < count; ++i) {
                saveRecord.entries[i] = SaveReader.readSection(dataInputStream);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return saveRecord;
    }
}
