/*
 * Reads a byte count, then that many TextRecord entries in order, returning null on an
 * IOException.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class ObjectArrayReader {

	public static final TextRecord[] readArray(DataInputStream in) {
		try {
			byte count = in.readByte();
			TextRecord[] arr = new TextRecord[count];
			for (int i = 0; i < count; i++) {
				arr[i] = TextRecord.read(in);
			}
			return arr;
		} catch (IOException e) {
			return null;
		}
	}
}
