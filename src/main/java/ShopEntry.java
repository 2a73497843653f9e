/**
 * Plain data holder for a shop listing; it has no methods.
 */
final class ShopEntry
{
	public short id;
	public String name;
	public short level;
	public byte quality;
	public byte kind;
	public int maxHp;
	public int hp;
}
