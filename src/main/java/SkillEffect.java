/*
 * Serializes a skill effect as a type byte plus a type-dependent payload held flat in params.
 * Types 1-4, 6 and 13 carry one short; 10 carries a byte count, then that many triples of shorts;
 * 11 carries a short count, then that many pairs of a short and a short string; 12 carries a byte
 * count, then that many SkillEffectNode records. read puts the count first in params and write
 * walks params with the same index arithmetic. read returns null and write stops silently on any
 * exception.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import ui.CodecUtils;

final class SkillEffect
{
	public byte type;
	public Vector params = new Vector();

	public final void write(DataOutputStream dataOutputStream)
	{
		try
		{
			dataOutputStream.writeByte(this.type);
			if ((this.type > 0) && (this.type <= 4)) {
				dataOutputStream.writeShort(((Short)this.params.elementAt(0)).shortValue());
			}
			else if (this.type == 6) {
				dataOutputStream.writeShort(((Short)this.params.elementAt(0)).shortValue());
			} else if (this.type == 10) {
				dataOutputStream.writeByte(((Byte)this.params.elementAt(0)).byteValue());
				// Triple i occupies indices 1+3i to 3+3i; for example, a count of 2 uses indices
				// 1-6.
				for (int i = 0; i < ((Byte)this.params.elementAt(0)).byteValue(); i++) {
					dataOutputStream.writeShort(((Short)this.params.elementAt(1 + i * 3)).shortValue());
					dataOutputStream.writeShort(((Short)this.params.elementAt(2 + i * 3)).shortValue());
					dataOutputStream.writeShort(((Short)this.params.elementAt(3 + i * 3)).shortValue());
				}
			} else if (this.type == 11) {
				short count = ((Short)this.params.elementAt(0)).shortValue();
				dataOutputStream.writeShort(count);
				for (int i = 0; i < count; i++) {
					// Pair i has its short at index 1+2i and its string at 2+2i.
					dataOutputStream.writeShort(((Short)this.params.elementAt(1 + i * 2)).shortValue());
					CodecUtils.writeShortString((String)this.params.elementAt(2 + i * 2), dataOutputStream);
				}
			} else if (this.type == 12) {
				byte count = ((Byte)this.params.elementAt(0)).byteValue();
				dataOutputStream.writeByte(count);
				for (int i = 0; i < count; i++) {
					SkillEffectNode skillEffectNode = (SkillEffectNode)this.params.elementAt(1 + i);
					skillEffectNode.write(dataOutputStream);
				}
			} else if (this.type == 13) {
				dataOutputStream.writeShort(((Short)this.params.elementAt(0)).shortValue());
			}
		} catch (Exception exception) {
		}
	}

	public static final SkillEffect read(DataInputStream dataInputStream)
	{
		try
		{
			SkillEffect skillEffect = new SkillEffect();
			byte b = dataInputStream.readByte();
			skillEffect.type = b;
			// Types 0, 5, 7-9 and negative values read nothing after the type byte.
			if ((b > 0) && (b <= 4)) {
				skillEffect.params.addElement(new Short(dataInputStream.readShort()));
			} else if (b == 6) {
				skillEffect.params.addElement(new Short(dataInputStream.readShort()));
			} else if (b == 10) {
				b = dataInputStream.readByte();
				skillEffect.params.addElement(new Byte(b));
				// A negative count byte runs this loop zero times; the same holds for the type-12
				// count.
				for (int i = 0; i < b; i++) {
					skillEffect.params.addElement(new Short(dataInputStream.readShort()));
					skillEffect.params.addElement(new Short(dataInputStream.readShort()));
					skillEffect.params.addElement(new Short(dataInputStream.readShort()));
				}
			} else if (b == 11) {
				short count = dataInputStream.readShort();
				skillEffect.params.addElement(new Short(count));
				for (int i = 0; i < count; i++) {
					skillEffect.params.addElement(new Short(dataInputStream.readShort()));
					skillEffect.params.addElement(CodecUtils.readShortString(dataInputStream));
				}
			} else if (b == 12) {
				byte count = dataInputStream.readByte();
				skillEffect.params.addElement(new Byte(count));
				for (int i = 0; i < count; i++) {
					// SkillEffectNode.read returns null on failure, and that null is stored as an
					// element, which write would later fail on.
					SkillEffectNode skillEffectNode = SkillEffectNode.read(dataInputStream);
					skillEffect.params.addElement(skillEffectNode);
				}
			} else if (b == 13) {
				skillEffect.params.addElement(new Short(dataInputStream.readShort()));
			}
			return skillEffect; } catch (Exception exception) {
		}
		return null;
	}
}
