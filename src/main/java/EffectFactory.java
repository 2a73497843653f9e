/*
 * Builds effect arguments from string parameters, parsing each one with
 * GameDataLoader.parseIntSafe and narrowing it to a byte or short. Positive types and -128..-57
 * match the EffectArgs layouts; -56 gives byte, byte, short, byte; -55 gives two bytes. Any
 * exception, such as an index past the end of params, yields null.
 */
import java.util.Vector;

final class EffectFactory
{
	public byte type;
	public Vector args = new Vector();

	public static final EffectFactory create(byte type, String[] params)
	{
		try {
			EffectFactory effectFactory = new EffectFactory();

			effectFactory.type = type;
			if (type > 0) {
				// Narrowing keeps only the low bits; for example, a parsed 70000 becomes (short)
				// 4464.
				effectFactory.args.addElement(new Short((short)GameDataLoader.parseIntSafe(params[0])));
			} else if ((type >= -128) && (type < -56)) {
				effectFactory.args.addElement(new Byte((byte)GameDataLoader.parseIntSafe(params[0])));
				effectFactory.args.addElement(new Short((short)GameDataLoader.parseIntSafe(params[1])));
			} else if (type == -56) {
				effectFactory.args.addElement(new Byte((byte)GameDataLoader.parseIntSafe(params[0])));
				effectFactory.args.addElement(new Byte((byte)GameDataLoader.parseIntSafe(params[1])));
				effectFactory.args.addElement(new Short((short)GameDataLoader.parseIntSafe(params[2])));
				effectFactory.args.addElement(new Byte((byte)GameDataLoader.parseIntSafe(params[3])));
			} else if (type == -55) {
				effectFactory.args.addElement(new Byte((byte)GameDataLoader.parseIntSafe(params[0])));
				effectFactory.args.addElement(new Byte((byte)GameDataLoader.parseIntSafe(params[1])));
			}

			return effectFactory;
		} catch (Exception exception) {
		}
		return null;
	}
}
