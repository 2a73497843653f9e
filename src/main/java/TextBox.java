import java.util.Vector;

/**
 * Constructor stores nothing it builds; handleKey returns false for every key.
 */
public final class TextBox {
   public TextBox(int width, int height) {
      new Vector();
      UiUtil.largeFont.getHeight();
   }

   public final boolean handleKey(int key) {
      return false;
   }
}
