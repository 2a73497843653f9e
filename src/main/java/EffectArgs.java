/*
 * Serializes a typed argument set whose layout depends on the signed type byte. Positive types
 * carry one short; -128..-57 carry a byte and a short; -56..-1 carry byte, byte, short, byte; type
 * 0 carries nothing. read and write follow the same order, so an EffectArgs that is written and
 * then read again compares equal. EffectEntry reads one as the payload of its type -128.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final class EffectArgs
	implements Persistable
{
	public byte type;
	public Vector params = new Vector();

	public final void read(DataInputStream dataInputStream)
	{
		try
		{
			// read appends to params without clearing them, so it expects a fresh instance.
			this.type = dataInputStream.readByte();
			if (this.type > 0) {
				this.params.addElement(new Short(dataInputStream.readShort()));
			} else if ((this.type >= -128) && (this.type < -56)) {
				this.params.addElement(new Byte(dataInputStream.readByte()));
				this.params.addElement(new Short(dataInputStream.readShort()));
			} else if ((this.type >= -56) && (this.type < 0)) {
				this.params.addElement(new Byte(dataInputStream.readByte()));
				this.params.addElement(new Byte(dataInputStream.readByte()));
				this.params.addElement(new Short(dataInputStream.readShort()));
				this.params.addElement(new Byte(dataInputStream.readByte()));
			}
		} catch (IOException iOException) {
		}
	}

	public final void write(DataOutputStream dos)
	{
		try
		{
			// write(int) emits only the low byte, the same single byte that readByte consumes.
			dos.write(this.type);
			if (this.type > 0) {
				dos.writeShort(((Short)this.params.elementAt(0)).shortValue());
			} else if ((this.type >= -128) && (this.type < -56)) {
				dos.writeByte(((Byte)this.params.elementAt(0)).byteValue());
				dos.writeShort(((Short)this.params.elementAt(1)).shortValue());
			} else if ((this.type >= -56) && (this.type < 0)) {
				dos.writeByte(((Byte)this.params.elementAt(0)).byteValue());
				dos.writeByte(((Byte)this.params.elementAt(1)).byteValue());
				dos.writeShort(((Short)this.params.elementAt(2)).shortValue());
				dos.writeByte(((Byte)this.params.elementAt(3)).byteValue());
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Equality needs the same type and params that are equal element by element, in order. A
	 * Short(5) and a Byte(5) differ, because boxed equals also checks the class.
	 */
	public final boolean equals(Object obj)
	{
		if ((!(obj instanceof EffectArgs)) || (((EffectArgs)obj).type != this.type) || (((EffectArgs)obj).params.size() != this.params.size())) {
			return false;
		}
		for (int i = 0; i < this.params.size(); i++) {
			if (!this.params.elementAt(i).equals(((EffectArgs)obj).params.elementAt(i))) {
				return false;
			}
		}
		return true;
	}
}
