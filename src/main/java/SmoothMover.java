/*
 * Moves a sprite in a straight line toward a target by up to 18 units per call and plays
 * animations from the map layer named at construction. moveTowards switches to sequence 1 and
 * returns true once the target is reached. isComplete switches to sequence 0 and returns true once
 * SpriteRenderer.advanceFrame returns 2. Each switch resets index and stores the current time in
 * position, and draw paints at currentX, currentY minus the frame anchor.
 */
import javax.microedition.lcdui.Graphics;
import ui.AnimatedSprite;
import ui.CodecUtils;
import ui.ParseState;
import ui.Sequence;
import ui.SpriteRenderer;
import ui.TileMap;

public final class SmoothMover extends ParseState {

    public int currentX;
    public int currentY;
    public byte stage;

    /**
     * The first argument is ignored.
     */
    public SmoothMover(byte unused, String layerName, TileMap map) {
        this.cursor = map;
        this.offset = CodecUtils.indexOfObject(map.layerNames, layerName);
        this.count = 0;
        this.index = 0;
        this.active = false;
        this.stage = 0;
    }

    public final boolean moveTowards(int targetX, int targetY) {
        if (this.count != 1) {
            this.count = 1;
            this.index = 0;
            this.position = System.currentTimeMillis();
        }

        SpriteRenderer.advanceFrame(this);
        if (targetX == this.currentX && this.currentY == targetY) {
            return true;
        } else {
            int stepY = 0;
            // x moves at most 18 per call, y proportionally, or at most 18 when x is already there
            stepY = targetX == this.currentX ? 18 : 18 * Math.abs(targetY - this.currentY) / Math.abs(targetX - this.currentX);
            // From (0,0) to (90,30), stepY is 18*30/90 = 6, so the point moves to (18,6); from
            // (0,0) to (100,4), stepY is 0 at first, so y stays put until the x distance is small
            // enough for the quotient to reach 1.
            this.currentX += Math.abs(targetX - this.currentX) > 18 ? (targetX > this.currentX ? 18 : -18) : targetX - this.currentX;
            this.currentY += Math.abs(targetY - this.currentY) > stepY ? (targetY > this.currentY ? stepY : -stepY) : targetY - this.currentY;
            return false;
        }
    }

    public final boolean isComplete() {
        if (this.count != 0) {
            this.count = 0;
            this.index = 0;
            this.position = System.currentTimeMillis();
        }
        if (SpriteRenderer.advanceFrame(this) == 2) return true;
        else
            return false;
    }

    public final void draw(Graphics graphics) {
        Sequence sequence;
        if ((sequence = this.cursor.getLayer(this.offset)).size() == 6) {
            AnimatedSprite sprite;
            int[] anchor = (sprite = (AnimatedSprite)sequence).getOffset(this.count, this.index);
            SpriteRenderer.paint(this, graphics, 0, 0, this.currentX - anchor[0], this.currentY - anchor[1], 0);
        }
    }
}
