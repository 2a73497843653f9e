/**
 * Holds a kind byte and a key/value string pair; it has no behavior.
 */
final class ResourceEntry
{
	public byte kind;
	public String key;
	public String value;
}
