/*
 * Reads a short name string and two shorts after skipping a leading short; any I/O error yields
 * null.
 */
import java.io.DataInputStream;
import java.io.IOException;

import ui.CodecUtils;

final class NamedRecord {
   public String name;
   public short value1;
   public short value2;

   public static final NamedRecord read(DataInputStream stream) {
      try {
         NamedRecord record = new NamedRecord();
         stream.readShort();
         record.name = CodecUtils.readShortString(stream);
         record.value1 = stream.readShort();
         record.value2 = stream.readShort();
         return record;
      } catch (IOException e) {
         return null;
      }
   }
}
