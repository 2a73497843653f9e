/**
 * Plain data holder for one item's label, category, amount, rarity, quality and expireTime.
 */
final class ItemInfo {
    public long expireTime;
    public String label;
    public byte category;
    public short amount;
    public byte rarity;
    public byte quality;
}
