/*
 * Builds outgoing packets as a Vector whose first element is a Byte kind tag, and writes them to a
 * DataOutputStream. Kind 0 carries two bytes, kind 1 carries two bytes plus an Item section, and
 * kinds 2 and 3 carry only the tag.
 */
import java.io.DataOutputStream;
import java.util.Vector;

final class Packet {

	Packet() {
	}

	public Vector items;

	/**
	 * Kind 0 with the given byte first and a fixed zero second.
	 */
	public static final Packet createTypeOne(byte type) {
		Packet p = new Packet();
		p.items = new Vector();
		p.items.addElement(new Byte((byte)0));
		p.items.addElement(new Byte(type));
		p.items.addElement(new Byte((byte)0));
		return p;
	}

	public static final Packet createTypeOnePair(byte a, byte b) {
		Packet p = new Packet();
		p.items = new Vector();
		p.items.addElement(new Byte((byte)0));
		p.items.addElement(new Byte(a));
		p.items.addElement(new Byte(b));
		return p;
	}

	public static final Packet createWithPayload(byte a, byte b, Item item) {
		Packet p = new Packet();
		p.items = new Vector();
		p.items.addElement(new Byte((byte)1));
		p.items.addElement(new Byte(a));
		p.items.addElement(new Byte(b));
		// The refine value 1 is set on the object returned by copy, and that object is what
		// writeTo serializes.
		Item copy = item.copy();
		copy.setRefine((byte)1);
		p.items.addElement(copy);
		return p;
	}

	public static final Packet createTypeTwo() {
		Packet p = new Packet();
		p.items = new Vector();
		p.items.addElement(new Byte((byte)2));
		return p;
	}

	public static final Packet createTypeThree() {
		Packet p = new Packet();
		p.items = new Vector();
		p.items.addElement(new Byte((byte)3));
		return p;
	}

	public static final void writeTo(Packet pkt, DataOutputStream out) {
		// Any exception, including a failed cast from an unexpected Vector layout, is swallowed,
		// so output may stop partway with no signal to the caller.
		try {
			byte type = (Byte)pkt.items.elementAt(0);
			out.writeByte(type);
			if (type == 0) {
				out.writeByte(((Byte)pkt.items.elementAt(1)).byteValue());
				out.writeByte(((Byte)pkt.items.elementAt(2)).byteValue());
			} else if (type == 1) {
				out.writeByte(((Byte)pkt.items.elementAt(1)).byteValue());
				out.writeByte(((Byte)pkt.items.elementAt(2)).byteValue());
				Item item = (Item)pkt.items.elementAt(3);
				SaveReader.writeSection(item, out);
			}
		} catch (Exception e) {
		}
	}
}
