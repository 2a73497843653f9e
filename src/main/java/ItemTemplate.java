/**
 * Holds the fixed data for one item type and turns it into the menu choices and the targeting mask
 * the item offers. encodeActions picks ACTIONS indices from the use flags, the kind and the map
 * state, and getFlagBits packs the targeting flags.
 */
final class ItemTemplate {
   public short kind;
   public String title;
   public String description;
   public String note;
   public int price;
   public boolean storable;
   public boolean tradable;
   public boolean discardable;
   public boolean hasFlags;
   public boolean useSelf;
   public boolean usePet;
   public boolean ownFrontRow;
   public boolean ownBackRow;
   public boolean anyFoe;
   public boolean foeFrontRow;
   public boolean foeBackRow;
   public boolean hasUse;
   public boolean hasSkill;
   public boolean sellable;
   public static String[] ACTIONS = new String[]{"对自己使用", "对宠物使用", "装备物品", "丢弃物品", "整理装备栏", "训养宠物"};
   /**
    * Scratch space shared by every call. At most five actions are ever chosen, which matches its
    * size.
    */
   private static byte[] actionBuffer = new byte[5];

   // Returns the indices into ACTIONS that apply to the given item.
   public final byte[] encodeActions(MapState mapState, Item item) {
      int count = 0;
      // Kind 8193 cannot be used in battle unless mapState.isLeader is set.
      if((this.kind != 8193 || !mapState.inBattle || mapState.isLeader) && this.hasUse) {
         // Kind 16385 offers only training, when parameter 4 of the last attribute is at most the
         // map level. A value of 10 at level 10 passes, since 10 < 11.
         if(this.kind == 16385) {
            EffectEntry entry = (EffectEntry)item.attrs[item.attrs.length - 1];
            if(((Short)entry.params.elementAt(4)).shortValue() < mapState.level + 1) {
               actionBuffer[count++] = 5;
            }
         } else {
            if(this.useSelf) {
               actionBuffer[count++] = 0;
            }

            if(this.usePet) {
               actionBuffer[count++] = 1;
            }
         }
      }

      // Equipping is offered only for negative kinds whose requirements the map state meets.
      if(this.kind < 0 && GameDataLoader.meetsRequirement(this.kind, mapState)) {
         actionBuffer[count++] = 2;
      }

      if(this.discardable) {
         actionBuffer[count++] = 3;
      }

      // Organizing is always offered and always comes last.
      actionBuffer[count++] = 4;
      byte[] actions = new byte[count];
      System.arraycopy(actionBuffer, 0, actions, 0, count);
      return actions;
   }

   // Packs the use flags into a bit mask, or -1 when the template has none.
   public final int getFlagBits() {
      int bits;
      if(this.hasFlags) {
         // Bits run from 1 for self to 64 for the foe back row, so useSelf with foeFrontRow gives
         // 33.
         bits = 0;
         if(this.useSelf) {
            bits = 1;
         }

         if(this.usePet) {
            bits |= 2;
         }

         if(this.ownFrontRow) {
            bits |= 4;
         }

         if(this.ownBackRow) {
            bits |= 8;
         }

         if(this.anyFoe) {
            bits |= 16;
         }

         if(this.foeFrontRow) {
            bits |= 32;
         }

         if(this.foeBackRow) {
            bits |= 64;
         }
      } else {
         bits = -1;
      }

      return bits;
   }
}
