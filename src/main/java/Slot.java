/**
 * Plain data holder for a kind, a count and an index.
 */
final class Slot {
    public short kind;
    public int count;
    public int index;
}
