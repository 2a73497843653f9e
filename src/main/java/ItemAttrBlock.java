/*
 * Parses one attribute block of variable layout from a stream into a Vector of boxed values, in
 * wire order. The leading kind byte, always stored first, decides how many bytes and shorts follow
 * and whether a counted list of skill records or an embedded item comes next. Any exception
 * discards the partial block and returns null.
 */
import java.io.DataInputStream;
import java.util.Vector;

final class ItemAttrBlock {
   public Vector attrs;

   public static final ItemAttrBlock read(DataInputStream stream) {
      try {
         ItemAttrBlock block;
         (block = new ItemAttrBlock()).attrs = new Vector();
         // Kind 6, and any kind not handled below, leaves only the kind byte in the block.
         byte kind = stream.readByte();
         block.attrs.addElement(new Byte(kind));
         byte skillCount;
         CharacterSkills skills;
         // Kind 0 holds kind, four bytes, two shorts, the skill count, then the skills. Kind 4
         // adds two more shorts, and kind 5 has a single byte before the count.
         if(kind == 0) {
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Short(stream.readShort()));
            block.attrs.addElement(new Short(stream.readShort()));
            skillCount = stream.readByte();
            block.attrs.addElement(new Byte(skillCount));

            // Skill records that read as null are dropped, so the stored count can exceed the
            // number of skills actually present.
            for(int i = 0; i < skillCount; ++i) {
               if((skills = CharacterSkills.read(stream)) != null) {
                  block.attrs.addElement(skills);
               }
            }
         } else if(kind == 1) {
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Byte(stream.readByte()));
            // Kind 1 puts an item, read by SaveReader, between its three bytes and the skill list.
            Item item = SaveReader.readSection(stream);
            block.attrs.addElement(item);
            skillCount = stream.readByte();
            block.attrs.addElement(new Byte(skillCount));

            for(int i = 0; i < skillCount; ++i) {
               if((skills = CharacterSkills.read(stream)) != null) {
                  block.attrs.addElement(skills);
               }
            }
         } else if(kind == 2) {
            block.attrs.addElement(new Byte(stream.readByte()));
         } else if(kind == 3) {
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Byte(stream.readByte()));
         } else if(kind == 4) {
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Short(stream.readShort()));
            block.attrs.addElement(new Short(stream.readShort()));
            block.attrs.addElement(new Short(stream.readShort()));
            block.attrs.addElement(new Short(stream.readShort()));
            skillCount = stream.readByte();
            block.attrs.addElement(new Byte(skillCount));

            for(int i = 0; i < skillCount; ++i) {
               if((skills = CharacterSkills.read(stream)) != null) {
                  block.attrs.addElement(skills);
               }
            }
         } else if(kind == 5) {
            block.attrs.addElement(new Byte(stream.readByte()));
            skillCount = stream.readByte();
            block.attrs.addElement(new Byte(skillCount));

            for(int i = 0; i < skillCount; ++i) {
               if((skills = CharacterSkills.read(stream)) != null) {
                  block.attrs.addElement(skills);
               }
            }
         } else if(kind == 7) {
            // Kind 7 carries three bytes and a short, with no skill list.
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Byte(stream.readByte()));
            block.attrs.addElement(new Short(stream.readShort()));
         }

         return block;
      } catch (Exception e) {
         return null;
      }
   }
}
