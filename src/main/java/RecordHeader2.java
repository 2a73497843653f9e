import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

final class RecordHeader2 {
	short id;
	byte kind;

	/**
	 * The header is four bytes: short id, one skipped byte, then the type byte. It returns null on
	 * IOException, with the stream partly consumed.
	 */
	public static final RecordHeader2 read(DataInputStream dataInputStream)
	{
		try
		{
			RecordHeader2 recordHeader = new RecordHeader2();
			recordHeader.id = dataInputStream.readShort();
			dataInputStream.readByte();
			recordHeader.kind = dataInputStream.readByte();
			return recordHeader;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Only id 5 acts: it removes EntityGroup elements whose code equals code. Other ids do nothing.
	 */
	public static final void removeById(byte id, Vector vector, short code)
	{
		switch (id)
		{
		case 5:
			for (int i = 0; i < vector.size(); i++) {
				EntityGroup group = (EntityGroup)vector.elementAt(i);
				if ((group).code == code) {
					vector.removeElementAt(i--);
				}
			}

		}
	}
}
