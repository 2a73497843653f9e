/**
 * Plain field holder with no logic or parsing; whoever builds it sets every field.
 */
final class ShopEntry
{
	public short id;
	public String name;
	public short quantity;
	public byte grade;
	public byte kind;
	public int price;
	public int stock;
}
