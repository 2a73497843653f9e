/*
 * Encodes one effect entry as a type byte followed by a payload that depends on the type. Types
 * 10..16 carry a short; 17..20 carry a short and a byte; -128 carries a nested EffectArgs; -1 and
 * -2 carry a short string through CodecUtils; -3 carries a short string, then eight bytes and two
 * shorts in a fixed order. Other types carry no payload. read fills params in wire order and write
 * emits that same order, so param indices must match the casts in write.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import ui.CodecUtils;

final class EffectEntry implements Persistable {
	public byte type;
	public Vector params = new Vector();

	public final void read(DataInputStream dataInputStream)
	{
		try
		{
			this.type = dataInputStream.readByte();
			// Both range checks are inclusive, so 16 takes the one-short branch and 17 takes the
			// short-plus-byte branch.
			if ((this.type >= 10) && (this.type <= 16)) {
				this.params.addElement(new Short(dataInputStream.readShort()));
			} else if ((this.type > 16) && (this.type <= 20)) {
				this.params.addElement(new Short(dataInputStream.readShort()));
				this.params.addElement(new Byte(dataInputStream.readByte()));
			} else if (this.type == -128) {
				// The nested EffectArgs consumes its own type byte and payload from the same
				// stream and is stored as the single param.
				EffectArgs args = new EffectArgs();
				args.read(dataInputStream);
				this.params.addElement(args);
			} else if (this.type == -2) {
				this.params.addElement(CodecUtils.readShortString(dataInputStream));
			} else if (this.type == -1) {
				this.params.addElement(CodecUtils.readShortString(dataInputStream));
			} else if (this.type == -3) {
				// For -3 the params are laid out as: index 0 the string, 1-3 bytes, 4 a short, 5-9
				// bytes, 10 a short. A wrong boxed type at any index makes write throw
				// ClassCastException, which the IOException handler does not catch.
				this.params.addElement(CodecUtils.readShortString(dataInputStream));
				this.params.addElement(new Byte(dataInputStream.readByte()));
				this.params.addElement(new Byte(dataInputStream.readByte()));
				this.params.addElement(new Byte(dataInputStream.readByte()));
				this.params.addElement(new Short(dataInputStream.readShort()));
				this.params.addElement(new Byte(dataInputStream.readByte()));
				this.params.addElement(new Byte(dataInputStream.readByte()));
				this.params.addElement(new Byte(dataInputStream.readByte()));
				this.params.addElement(new Byte(dataInputStream.readByte()));
				this.params.addElement(new Byte(dataInputStream.readByte()));
				this.params.addElement(new Short(dataInputStream.readShort()));
			}
		} catch (IOException iOException) {
		}
	}

	public final void write(DataOutputStream dos)
	{
		try
		{
			dos.write(this.type);
			if ((this.type >= 10) && (this.type <= 16)) {
				dos.writeShort(((Short)this.params.elementAt(0)).shortValue());
			} else if ((this.type > 16) && (this.type <= 20)) {
				dos.writeShort(((Short)this.params.elementAt(0)).shortValue());
				dos.writeByte(((Byte)this.params.elementAt(1)).byteValue());
			} else if (this.type == -128) {
				EffectArgs args = (EffectArgs)this.params.elementAt(0);
				args.write(dos);
			} else if (this.type == -2) {
				CodecUtils.writeShortString((String)this.params.elementAt(0), dos);
			} else if (this.type == -1) {
				CodecUtils.writeShortString((String)this.params.elementAt(0), dos);
			} else if (this.type == -3) {
				CodecUtils.writeShortString((String)this.params.elementAt(0), dos);
				dos.writeByte(((Byte)this.params.elementAt(1)).byteValue());
				dos.writeByte(((Byte)this.params.elementAt(2)).byteValue());
				dos.writeByte(((Byte)this.params.elementAt(3)).byteValue());
				dos.writeShort(((Short)this.params.elementAt(4)).shortValue());
				dos.writeByte(((Byte)this.params.elementAt(5)).byteValue());
				dos.writeByte(((Byte)this.params.elementAt(6)).byteValue());
				dos.writeByte(((Byte)this.params.elementAt(7)).byteValue());
				dos.writeByte(((Byte)this.params.elementAt(8)).byteValue());
				dos.writeByte(((Byte)this.params.elementAt(9)).byteValue());
				dos.writeShort(((Short)this.params.elementAt(10)).shortValue());
			}
		} catch (IOException iOException) {
		}
	}

	/**
	 * Each param's own equals is used, which for the -128 case is EffectArgs.equals, so nested
	 * arguments compare by value.
	 */
	public final boolean equals(Object obj)
	{
		if ((!(obj instanceof EffectEntry)) || (((EffectEntry)obj).type != this.type) || (((EffectEntry)obj).params.size() != this.params.size())) {
			return false;
		}
		for (int i = 0; i < this.params.size(); i++) {
			if (!this.params.elementAt(i).equals(((EffectEntry)obj).params.elementAt(i))) {
				return false;
			}
		}
		return true;
	}
}
