/*
 * Loads one text record from a stream and wraps its body for display. read skips one short between
 * amount and body and returns null on an I/O error. getLines wraps again only when the width
 * changes, passing "#" to the wrapper.
 */
import java.io.DataInputStream;
import java.io.IOException;

import ui.CodecUtils;

final class TextRecord {
   short id;
   byte kind;
   String title;
   int amount;
   String body;
   byte level;
   String[] lines;
   int linesKey;

   // Wrapped body lines, cached for the last requested width.
   public final String[] getLines(int width) {
      // A fresh record always wraps, even at width 0, because lines starts out null.
      if(this.lines == null || width != this.linesKey) {
         this.lines = UiUtil.wrapTextLines(this.body, UiUtil.largeFont, width, "#");
         this.linesKey = width;
      }

      return this.lines;
   }

   public static final TextRecord read(DataInputStream stream) {
      try {
         TextRecord record;
         (record = new TextRecord()).id = stream.readShort();
         record.kind = stream.readByte();
         record.title = CodecUtils.readShortString(stream);
         record.amount = stream.readInt();
         stream.readShort();
         record.body = CodecUtils.readShortString(stream);
         record.level = stream.readByte();
         return record;
      } catch (IOException e) {
         return null;
      }
   }
}
