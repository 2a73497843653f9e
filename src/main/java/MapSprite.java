/*
 * Draws map sprites with two outlined text lines above them and tests whether a sprite lies inside
 * the view. Both paths act only when the current layer sequence has six entries and is cast to
 * AnimatedSprite. Positions are buffer[0] and buffer[1] minus the anchor offset for count and
 * index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.AnimatedSprite;
import ui.ParseState;
import ui.Sequence;
import ui.SpriteRenderer;

final class MapSprite extends ParseState {
   public short spriteId;

   /**
    * "name_3" gives frameKey "name" and count 3. A label without "_" is kept whole as frameKey,
    * and count is -1.
    */
   public final void setLabel(String label) {
      int separator = label.indexOf("_");
      if(separator < 0) {
         this.frameKey = label;
         this.count = -1;
         return;
      }

      this.frameKey = label.substring(0, separator);
      // Only the first underscore splits the label; a suffix that is not a plain integer, as in
      // "a_b_c", makes parseInt throw.
      this.count = Integer.parseInt(label.substring(separator + 1));
   }

   public static final void drawItem(Graphics g, MapSprite sprite, int viewX, int viewY) {
      Sequence sequence = sprite.cursor.getLayer(sprite.offset);
      // Sequences of any other size draw nothing.
      if(sequence.size() == 6) {
         AnimatedSprite animated = (AnimatedSprite)sequence;
         int[] anchor = animated.getOffset(sprite.count, sprite.index);
         SpriteRenderer.paint(sprite, g, viewX, viewY, -anchor[0], -anchor[1], 0);
         if(sprite.tags != null) {
            // Blink the top text every 7 frames while tags are pending.
            if(blinkCounter++ % 7 == 0) {
               blinkOn = !blinkOn;
            }

            if(blinkOn) {
               UiUtil.drawOutlinedString(g, sprite.topText, sprite.buffer[0] - anchor[0] / 2 - viewX + 5, sprite.buffer[1] - anchor[1] - viewY, 65, 16776960, 0);
            }
         } else {
            UiUtil.drawOutlinedString(g, sprite.topText, sprite.buffer[0] - anchor[0] / 2 - viewX + 5, sprite.buffer[1] - anchor[1] - viewY, 65, 16776960, 0);
         }

         // The bottom text sits 15 pixels above the top text and 5 pixels to its left.
         UiUtil.drawOutlinedString(g, sprite.bottomText, sprite.buffer[0] - anchor[0] / 2 - viewX, sprite.buffer[1] - anchor[1] - viewY - 15, 65, '\uffff', 0);
      }
   }

   public static final boolean isOnScreen(MapSprite sprite, int viewX, int viewY) {
      Sequence sequence = sprite.cursor.getLayer(sprite.offset);
      // A sprite whose layer is not a six-entry sequence always counts as on screen.
      if(sequence.size() == 6) {
         AnimatedSprite animated = (AnimatedSprite)sequence;
         short[] size = animated.getSize(sprite.count);
         int[] anchor = animated.getOffset(sprite.count, sprite.index);
         int left = sprite.buffer[0] - anchor[0];
         int top = sprite.buffer[1] - anchor[1];
         // Tests overlap with a 320 by 240 view. With left 100 and viewX 450, 100 - 450 + width
         // stays negative for widths under 350, so the sprite is off screen.
         if(left - viewX + size[0] < 0 || left - viewX > 320 || top - viewY + size[1] < 0 || top - viewY > 240) {
            return false;
         }
      }

      return true;
   }

   public String frameKey;
   public String topText;
   public String bottomText;
   public SkillEffect[] frames;
   public Vector tags;
   /**
    * Shared by all sprites, so the blink advances once for each draw of any tagged sprite.
    */
   static boolean blinkOn = true;
   static int blinkCounter = 0;
}
