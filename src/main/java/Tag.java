/**
 * Pairs a short code with a text label and has no behaviour.
 */
final class Tag {
   public short code;
   public String label;
}
