/*
 * Decodes an item record from a stream. An id of 0 marks an empty entry, which returns null after
 * only the 8-byte id has been consumed.
 */
import java.io.DataInputStream;

import ui.CodecUtils;

final class ItemRecord
{
	long id;
	String name;
	byte grade;
	byte type;
	int hp;
	int mp;
	int maxHp;
	int maxMp;

	public static final ItemRecord read(DataInputStream dataInputStream)
	{
		try
		{
			ItemRecord itemRecord = new ItemRecord();

			itemRecord.id = dataInputStream.readLong();
			if (itemRecord.id == 0L) {
				return null;
			}

			itemRecord.name = CodecUtils.readShortString(dataInputStream);
			itemRecord.grade = dataInputStream.readByte();
			itemRecord.type = dataInputStream.readByte();
			// A short and a byte between type and hp are skipped so the next reads stay aligned.
			dataInputStream.readShort();
			dataInputStream.readByte();

			itemRecord.hp = dataInputStream.readInt();
			itemRecord.mp = dataInputStream.readInt();
			itemRecord.maxHp = dataInputStream.readInt();
			itemRecord.maxMp = dataInputStream.readInt();

			return itemRecord;
		} catch (Exception e) {
		}
		return null;
	}
}
