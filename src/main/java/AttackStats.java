/**
 * Level paired with min–max attack and magic attack ranges.
 */
final class AttackStats {
   public short level;
   public int minAttack;
   public int maxAttack;
   public int minMagic;
   public int maxMagic;
}
