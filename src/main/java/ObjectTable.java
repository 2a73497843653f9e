/*
 * Reads a table: one skipped short, an entry count, then that many SaveReader.readSection items,
 * each of which may be null for an empty slot; any IOException makes read return null rather than
 * a partial table.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class ObjectTable {
    Item[] entries;

    public static final ObjectTable read(DataInputStream stream) {
        try {
            ObjectTable table = new ObjectTable();
            stream.readShort();
            short entryCount = stream.readShort();
            table.entries = new Item[entryCount];

            for (int i = 0; i < entryCount; ++i) {
                table.entries[i] = SaveReader.readSection(stream);
            }

            return table;
        } catch (IOException e) {
            return null;
        }
    }
}
