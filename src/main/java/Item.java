/*
 * Represents one item whose type sign decides its behaviour: positive types stack, with refine
 * holding the count minus one, and negative types are equipment, with refine holding the remaining
 * socket uses and stats looked up by type range. The display lines are built from the lazily
 * fetched template and the attributes, then cached. Each call then extends them with equipment
 * requirements and, for shop views, a price line.
 */
import java.util.Vector;

final class Item {
   public short type;
   public Persistable[] attrs;
   public byte quality;
   public byte refine;
   private ItemTemplate template;
   private TextLine[] cachedDescs;
   private TextLine[] sellDescs;
   /**
    * Percent factors indexed by quality, so quality must be 0 to 4; getPrice applies the factor
    * twice.
    */
   public static final int[] QUALITY_SCALES = new int[]{100, 150, 200, 250, 300};
   public static final int[] QUALITY_COLORS = new int[]{16699133, 16777215, 8572159, 16768512, 16744448};

   /**
    * The copy shares the attrs array with this item. refine is copied only for negative types, so
    * a copied stack reads a count of 1 from getCount.
    */
   public final Item copy() {
      Item copy = new Item();
      copy.type = this.type;
      copy.quality = this.quality;
      copy.attrs = this.attrs;
      if(this.type < 0) {
         copy.refine = this.refine;
      }

      return copy;
   }

   public final byte getCount() {
      // For positive types, refine 4 gives a count of 5; all other types count as 1.
      return (byte)(this.type > 0?this.refine + 1:1);
   }

   /**
    * Stores a stack size of 1 to 99 as the value minus one, so 5 becomes refine 4. Out-of-range
    * values and negative types are ignored.
    */
   public final void setRefine(byte value) {
      if(value < 1 || value > 99) {
         return;
      }

      if(this.type >= 0) {
         this.refine = (byte)(value - 1);
      }

   }

   public final boolean equals(Object other) {
      if(other == null) {
         return false;
      } else if(!(other instanceof Item)) {
         return false;
      } else {
         Item item;
         if((item = (Item)other).type == this.type) {
            if(item.quality != this.quality) {
               return false;
            }

            if(item.type < 0) {
               if(item.refine != this.refine) {
                  return false;
               }

               // Attributes match in any order: the lengths must be equal and each of the other
               // item's entries must equal one of this item's.
               if(item.attrs.length == this.attrs.length) {
                  for(int i = 0; i < item.attrs.length; ++i) {
                     boolean found = false;

                     for(int j = 0; j < this.attrs.length; ++j) {
                        if(item.attrs[i].equals(this.attrs[j])) {
                           found = true;
                           break;
                        }
                     }

                     if(!found) {
                        return false;
                     }
                  }

                  return true;
               }

               return false;
            }

            // Stackable items skip the refine check, so stacks of different sizes with the same
            // attributes compare equal.
            if(item.type > 0) {
               if(item.attrs.length == this.attrs.length) {
                  for(int i = 0; i < item.attrs.length; ++i) {
                     boolean found = false;

                     for(int j = 0; j < this.attrs.length; ++j) {
                        if(item.attrs[i].equals(this.attrs[j])) {
                           found = true;
                           break;
                        }
                     }

                     if(!found) {
                        return false;
                     }
                  }

                  return true;
               }

               return false;
            }
         }

         return false;
      }
   }

   /**
    * Looks the template up by type on first use and caches it; a null result is looked up again on
    * the next call.
    */
   public final ItemTemplate getTemplate() {
      if(this.template != null) {
         return this.template;
      } else {
         this.template = GameDataLoader.findObject(this.type);
         return this.template;
      }
   }

   /**
    * Uses the template field directly, so the template must already be loaded, for example by
    * getTemplate.
    */
   public final byte[] toBytes(MapState mapState) {
      return this.template.encodeActions(mapState, this);
   }

   public final int getFlagBits() {
      return this.template.getFlagBits();
   }

   /**
    * sellDescs is reused while its length fits and is shared with getBuyInfo, so each call
    * overwrites the array returned by the previous call. The last line shows half of getPrice, or
    * a not-for-sale notice.
    */
   public final TextLine[] getSellInfo(MapState mapState) {
      TextLine[] descriptions = this.getDescriptions(mapState);
      if(this.sellDescs == null || this.sellDescs.length != descriptions.length + 1) {
         this.sellDescs = new TextLine[descriptions.length + 1];
      }

      System.arraycopy(descriptions, 0, this.sellDescs, 0, descriptions.length);
      if(this.template.sellable) {
         this.sellDescs[this.sellDescs.length - 1] = new TextLine("售价:" + this.getPrice() / 2, 16776960, 120, UiUtil.largeFont);
      } else {
         this.sellDescs[this.sellDescs.length - 1] = new TextLine("不可出售", 16711680, 120, UiUtil.largeFont);
      }

      return this.sellDescs;
   }

   // Base price scaled by the square of the quality factor (percent).
   public final int getPrice() {
      // Long math keeps the product from overflowing. A base of 1000 at quality 2 gives 1000 × 200
      // × 200 / 1,000,000 = 40, and at quality 0 it gives 10.
      return (int)((long)this.getTemplate().price * (long)QUALITY_SCALES[this.quality] * (long)QUALITY_SCALES[this.quality] / 1000000L);
   }

   public final TextLine[] getBuyInfo(MapState mapState) {
      TextLine[] descriptions = this.getDescriptions(mapState);
      if(this.sellDescs == null || this.sellDescs.length != descriptions.length + 1) {
         this.sellDescs = new TextLine[descriptions.length + 1];
      }

      System.arraycopy(descriptions, 0, this.sellDescs, 0, descriptions.length);
      this.sellDescs[this.sellDescs.length - 1] = new TextLine("单价:" + this.getPrice(), 16776960, 120, UiUtil.largeFont);
      return this.sellDescs;
   }

   public final TextLine[] getDescriptions(MapState mapState) {
      TextLine[] base = this.buildDescriptions();
      Vector requirements;
      if(this.type < 0 && (requirements = GameDataLoader.buildRequirementTexts(this.type, mapState)).size() > 0) {
         TextLine[] merged;
         (merged = new TextLine[base.length + requirements.size() + 1])[0] = base[0];
         merged[1] = new TextLine("装备要求:", 16776960, 120, UiUtil.largeFont);

         for(int i = 0; i < requirements.size(); ++i) {
            merged[2 + i] = (TextLine)requirements.elementAt(i);
         }

         System.arraycopy(base, 1, merged, 2 + requirements.size(), base.length - 1);
         return merged;
      } else {
         return base;
      }
   }

   /**
    * Caches the lines on the first call, so later changes to quality, refine or attrs are not
    * shown. Returns null, with nothing cached, when no template is found.
    */
   private TextLine[] buildDescriptions() {
      if(this.cachedDescs != null) {
         return this.cachedDescs;
      } else {
         // Types 28673 to 32767 are forced to quality 0, which also lowers getPrice and changes
         // the colours.
         if(this.type > 28672 && this.type < 32768) {
            this.quality = 0;
         }

         Vector lines = new Vector();
         ItemTemplate template;
         if((template = this.getTemplate()) == null) {
            return null;
         } else {
            lines.addElement(new TextLine(template.title, QUALITY_COLORS[this.quality], 120, UiUtil.largeFont));
            String text;
            if(this.type > 0) {
               lines.addElement(new TextLine("数量:" + (this.refine + 1), 16777215, 120, UiUtil.largeFont));
            }

            // Types -32767 to -28673 show attack ranges; types -28671 to -2 show the count and
            // index of the looked-up Slot as the two defence lines.
            if(this.type > -32768 && this.type < -28672) {
               AttackStats stats = GameDataLoader.findArms(this.type);
               lines.addElement(new TextLine("攻击:" + stats.minAttack + "~" + stats.maxAttack, 16777215, 120, UiUtil.largeFont));
               lines.addElement(new TextLine("魔攻:" + stats.minMagic + "~" + stats.maxMagic, 16777215, 120, UiUtil.largeFont));
            } else if(this.type > -28672 && this.type < -1) {
               Slot defense = GameDataLoader.findEquip(this.type);
               lines.addElement(new TextLine("防御:" + defense.count, 16777215, 120, UiUtil.largeFont));
               lines.addElement(new TextLine("魔防:" + defense.index, 16777215, 120, UiUtil.largeFont));
            }

            int i;
            // Positive types read attrs as EffectEntry and every other type reads them as
            // EffectArgs; null texts are skipped.
            if(this.type > 0) {
               for(i = 0; i < this.attrs.length; ++i) {
                  if((text = GameDataLoader.formatPetInfo((EffectEntry)this.attrs[i])) != null) {
                     lines.addElement(new TextLine(text, QUALITY_COLORS[this.quality], 120, UiUtil.largeFont));
                  }
               }
            } else {
               for(i = 0; i < this.attrs.length; ++i) {
                  if((text = GameDataLoader.formatEffect((EffectArgs)this.attrs[i])) != null) {
                     lines.addElement(new TextLine(text, QUALITY_COLORS[this.quality], 120, UiUtil.largeFont));
                  }
               }
            }

            if(this.type < 0 && this.refine > 0) {
               lines.addElement(new TextLine("还可镶嵌:" + this.refine + "次", QUALITY_COLORS[1], 120, UiUtil.largeFont));
            }

            lines.addElement(new TextLine(template.description, 11513775, 120, UiUtil.largeFont));
            if(!template.storable) {
               lines.addElement(new TextLine("不可存仓库", 16711680, 120, UiUtil.largeFont));
            }

            if(!template.tradable) {
               lines.addElement(new TextLine("不可交易", 16711680, 120, UiUtil.largeFont));
            }

            if(!template.discardable) {
               lines.addElement(new TextLine("不可丢弃", 16711680, 120, UiUtil.largeFont));
            }

            this.cachedDescs = new TextLine[lines.size()];
            lines.copyInto(this.cachedDescs);
            return this.cachedDescs;
         }
      }
   }
}
