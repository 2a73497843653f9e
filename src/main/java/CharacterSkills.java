/*
 * Decodes a record made of an id, a rank, a byte-counted list of (type, int) effect pairs and a
 * byte-counted list of TypedValue entries, and reports whether the record can be learned. read
 * returns null if any read throws.
 */
import java.io.DataInputStream;
import java.util.Vector;

final class CharacterSkills
{
	public byte id;
	public byte rank;
	public Vector effects = new Vector();
	public Vector skillValues;

	public CharacterSkills()
	{
		this.skillValues = new Vector();
	}

	/**
	 * Returns true for rank 3 or lower. Above that, it returns true only if some effect has type 0
	 * or 1; for example, rank 5 with effect types {2, 0} gives true.
	 */
	public final boolean canLearn()
	{
		if (this.rank <= 3) {
			return true;
		}
		for (int i = 0; i < this.effects.size(); i++) {
			int[] effect = (int[])this.effects.elementAt(i);
			if ((effect[0] == 0) || (effect[0] == 1)) {
				return true;
			}
		}
		return false;
	}

	public static final CharacterSkills read(DataInputStream dataInputStream)
	{
		try {
			CharacterSkills skill = new CharacterSkills();

			skill.id = dataInputStream.readByte();
			skill.rank = dataInputStream.readByte();

			byte effectCount = dataInputStream.readByte();
			for (int i = 0; i < effectCount; i++) {
				int[] effect = new int[2];
				effect[0] = dataInputStream.readByte();
				effect[1] = dataInputStream.readInt();
				skill.effects.addElement(effect);
			}

			byte skillCount = dataInputStream.readByte();
			for (int i = 0; i < skillCount; i++) {
				// Null TypedValue results are dropped, so skillValues can end up shorter than
				// skillCount.
				TypedValue skillId = TypedValue.read(dataInputStream);
				if (skillId != null) {
					skill.skillValues.addElement(skillId);
				}
			}
			return skill;
		} catch (Exception e) {
		}
		return null;
	}
}
