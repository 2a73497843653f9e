/*
 * SaveReader.readLinks and readLinksIn fill targetId and a two-value buffer; drawWarp paints the
 * current frame through SpriteRenderer.paint, passing viewX and viewY and shifting the frame by
 * its negated anchor.
 */
import javax.microedition.lcdui.Graphics;
import ui.AnimatedSprite;
import ui.ParseState;
import ui.Sequence;
import ui.SpriteRenderer;

final class Warp extends ParseState {
    /**
     * Target ID for warp
     */
    public short targetId;

    public static final void drawWarp(Graphics graphics, Warp warp, int viewX, int viewY) {
        Sequence sequence;
        // only layers of kind 6 are animated sprites
        if ((sequence = warp.cursor.getLayer(warp.offset)).size() == 6) {
            AnimatedSprite sprite;
            int[] anchor = (sprite = (AnimatedSprite)sequence).getOffset(warp.count, warp.index);
            SpriteRenderer.paint(warp, graphics, viewX, viewY, -anchor[0], -anchor[1], 0);
        }
    }
}
