/**
 * Fixed array of 80 item slots, with a timestamp starting at zero.
 */
final class Inventory {
   public Item[] items = new Item[80];
   public long timestamp = 0L;
}
