/*
 * Reads one equipment record from a stream into the inherited UnitTemplate fields and this class's
 * numeric fields, and returns null on any exception.
 */
import java.io.DataInputStream;

import ui.CodecUtils;

class EquipmentItem extends UnitTemplate
{
	public short code;
	public int baseValue;
	public int bonusValue;
	public int extraValue;
	public int durability;

	public static final EquipmentItem read(DataInputStream dataInputStream)
	{
		try
		{
			EquipmentItem equipmentItem = new EquipmentItem();

			equipmentItem.id = dataInputStream.readLong();
			equipmentItem.name = CodecUtils.readShortString(dataInputStream);
			// These flags are inverted: a 0 byte means true for both inTeam and isLeader.
			equipmentItem.inTeam = (dataInputStream.readByte() == 0);
			equipmentItem.isLeader = (dataInputStream.readByte() == 0);
			equipmentItem.kind = dataInputStream.readByte();
			equipmentItem.level = dataInputStream.readByte();
			// One byte between level and tier is read and discarded to keep the stream aligned.
			dataInputStream.readByte();
			equipmentItem.tier = dataInputStream.readByte();

			equipmentItem.code = dataInputStream.readShort();
			equipmentItem.baseValue = dataInputStream.readInt();
			equipmentItem.bonusValue = dataInputStream.readInt();
			equipmentItem.extraValue = dataInputStream.readInt();
			equipmentItem.durability = dataInputStream.readInt();
			equipmentItem.exp = dataInputStream.readLong();
			// A non-zero exp is followed by a short string and a byte, which are read and dropped;
			// when exp is zero they are absent from the stream.
			if (equipmentItem.exp != 0L) {
				CodecUtils.readShortString(dataInputStream);
				dataInputStream.readByte();
			}

			return equipmentItem;
		} catch (Exception e) {
		}
		return null;
	}
}
