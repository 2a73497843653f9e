/*
 * Encodes one node of a type-12 SkillEffect. Positive types carry a short; -128 a byte; -127 a
 * byte count and that many Item sections; -126 a leading byte, then a count and that many Item
 * sections; -125 a short and a byte. Item sections pass through SaveReader.readSection and
 * writeSection, so the node format depends on theirs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

final class SkillEffectNode
{
	public byte type;
	public Vector params = new Vector();

	public final void write(DataOutputStream dataOutputStream)
	{
		try
		{
			dataOutputStream.writeByte(this.type);
			if (this.type > 0) {
				dataOutputStream.writeShort(((Short)this.params.elementAt(0)).shortValue());
			} else if (this.type == -128) {
				dataOutputStream.writeByte(((Byte)this.params.elementAt(0)).byteValue());
			} else if (this.type == -127) {
				dataOutputStream.writeByte(((Byte)this.params.elementAt(0)).byteValue());
				// For -127 the items follow the count, starting at index 1.
				for (int i = 0; i < ((Byte)this.params.elementAt(0)).byteValue(); i++) {
					SaveReader.writeSection((Item)this.params.elementAt(1 + i), dataOutputStream);
				}
			} else if (this.type == -126) {
				dataOutputStream.writeByte(((Byte)this.params.elementAt(0)).byteValue());
				dataOutputStream.writeByte(((Byte)this.params.elementAt(1)).byteValue());
				// For -126 the count sits at index 1, so the items start at index 2.
				for (int i = 0; i < ((Byte)this.params.elementAt(1)).byteValue(); i++) {
					SaveReader.writeSection((Item)this.params.elementAt(i + 2), dataOutputStream);
				}
			} else if (this.type == -125) {
				dataOutputStream.writeShort(((Short)this.params.elementAt(0)).shortValue());
				dataOutputStream.writeByte(((Byte)this.params.elementAt(1)).byteValue());
			}
		} catch (Exception exception) {
		}
	}

	public static final SkillEffectNode read(DataInputStream dataInputStream)
	{
		try
		{
			SkillEffectNode skillEffectNode = new SkillEffectNode();
			byte b = dataInputStream.readByte();
			skillEffectNode.type = b;
			if (b > 0) {
				skillEffectNode.params.addElement( new Short( dataInputStream.readShort()));
			}else if (b == -128) {
				skillEffectNode.params.addElement(new Byte(dataInputStream.readByte()));
			}
			else if (b == -127) {
				// b is reused for the count after the type has already been stored, and the
				// else-if branch is already chosen.
				b = dataInputStream.readByte();
				skillEffectNode.params.addElement(new Byte(b));
				for (int i = 0; i < b; i++) {
					Item item = SaveReader.readSection(dataInputStream);
					skillEffectNode.params.addElement(item);
				}
			}
			else if (b == -126) {
				skillEffectNode.params.addElement(new Byte(dataInputStream.readByte()));
				b = dataInputStream.readByte();
				skillEffectNode.params.addElement(new Byte(b));
				for (int i = 0; i < b; i++) {
					Item item = SaveReader.readSection(dataInputStream);
					skillEffectNode.params.addElement(item);
				}
			}
			else if (b == -125) {
				skillEffectNode.params.addElement(new Short(dataInputStream.readShort()));
				skillEffectNode.params.addElement(new Byte(dataInputStream.readByte()));
			}return skillEffectNode; } catch (Exception exception) {
		}
		return null;
	}
}
