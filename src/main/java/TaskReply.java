/*
 * Reads a four-byte reply record (a short id, a skipped byte, then a kind byte) and offers a
 * removal helper for vectors of EntityGroup.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

final class TaskReply {
	short id;
	byte kind;

	public static final TaskReply read(DataInputStream dataInputStream)
	{
		try
		{
			TaskReply reply = new TaskReply();
			reply.id = dataInputStream.readShort();
			dataInputStream.readByte();
			reply.kind = dataInputStream.readByte();
			return reply;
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
				if (group.code == code) {
					// i-- steps back after a removal so the element shifted into slot i is also
					// checked; for example, codes [7, 7, 3] with code 7 leave [3].
					vector.removeElementAt(i--);
				}
			}

		}
	}
}
