/*
 * Moves and draws an animated unit on a tile map. owner.defense and owner.speed hold the unit's
 * whole-unit map position, used for drawing and collision, while tileX and tileY keep the finer
 * position. setDirection chooses a count value and a per-step displacement for one of eight
 * headings. move adds the displacement when the target cell is 0 and advances the frame.
 * stopMoving clears the displacement, and turnAround switches owner.kind to its paired animation.
 * drawAt draws relative to cx/cy; drawAtScreen draws at the given screen point.
 */
import ui.AnimatedSprite;
import ui.CodecUtils;
import ui.ParseState;
import ui.Sequence;
import ui.SpriteRenderer;
import ui.TileLayer;
import ui.TileMap;

import javax.microedition.lcdui.Graphics;

public final class WalkingSprite extends ParseState {
    public int deltaX;
    public int deltaY;
    public int direction;
    public UnitTemplate owner;
    public int velX;
    public int velY;
    // positions in hundredths of a map unit
    public int tileY;
    public int tileX;

    public WalkingSprite(UnitTemplate owner, TileMap cursor) {
        this.owner = owner;
        this.cursor = cursor;
        // offset is the index, in cursor.layerNames, of the animation name for owner.kind; the
        // fine position starts at the owner's whole-unit position, for example defense 12 gives
        // tileX 1200.
        offset = CodecUtils.indexOfObject(cursor.layerNames, UiUtil.animationNames[owner.kind]);
        deltaX = 0;
        deltaY = 0;
        velX = 0;
        velY = 0;
        tileX = 100 * owner.defense;
        tileY = 100 * owner.speed;
    }

    public final void turnAround() {
        // Swaps kind 0 with 2 and kind 1 with 3, then looks up the new layer and resets index and
        // count so the new animation starts from its first frame.
        owner.kind = owner.kind < 2 ? (byte) (owner.kind + 2) : (byte) (owner.kind - 2);
        offset = CodecUtils.indexOfObject(cursor.layerNames, UiUtil.animationNames[owner.kind]);
        index = 0;
        super.count = 0;
    }

    public final void move(TileLayer tileLayer) {
        // Looks up the layer again in case owner.kind was changed elsewhere since the last call.
        if (offset != CodecUtils.indexOfObject(cursor.layerNames, UiUtil.animationNames[owner.kind])) {
            offset = CodecUtils.indexOfObject(cursor.layerNames, UiUtil.animationNames[owner.kind]);
        }
        // Keeps the fraction from tileX and the whole part from owner.defense. Example: tileX
        // 1250, defense 12, deltaX 600 give tx 50 + 1200 + 600 = 1850, which lands in cell 18.
        int tx = tileX % 100 + owner.defense * 100;
        int ty = tileY % 100 + owner.speed * 100;
        // The velocity accumulates into the displacement on each call, so a non-zero velX keeps
        // speeding up the step.
        deltaX += velX;
        deltaY += velY;
        tx += deltaX;
        ty += deltaY;
        int tile = tileLayer.getCell(tx / 100, ty / 100);
        // Only a cell value of 0 accepts the move; otherwise the position stays unchanged and the
        // displacement is kept for the next call.
        if (tile == 0) {
            tileX = tx;
            tileY = ty;
            owner.defense = (short) (tx / 100);
            owner.speed = (short) (ty / 100);
        }
        // The frame advances even when the move was blocked.
        SpriteRenderer.advanceFrame(this);
    }

    /**
     * Headings run clockwise from 0, which moves toward negative y, in 45-degree steps; kinds
     * below 2 take count from slotOrder and the others from slotPermutation.
     */
    public final void setDirection(int dir) {
        direction = dir;
        if (owner.kind < 2) {
            super.count = UiUtil.slotOrder[dir];
        } else {
            super.count = UiUtil.slotPermutation[dir];
        }
        switch (dir) {
            case 0:
                deltaY = -600;
                deltaX = 0;
                return;
            case 1:
                // 424 is about 600 divided by √2, so a diagonal step (424² + 424² ≈ 600²) covers
                // the same distance as a straight one.
                deltaY = -424;
                deltaX = 424;
                return;
            case 2:
                deltaY = 0;
                deltaX = 600;
                return;
            case 3:
                deltaY = 424;
                deltaX = 424;
                return;
            case 4:
                deltaY = 600;
                deltaX = 0;
                return;
            case 5:
                deltaY = 424;
                deltaX = -424;
                return;
            case 6:
                deltaY = 0;
                deltaX = -600;
                return;
            case 7:
                deltaY = -424;
                deltaX = -424;
                break;
            default:
                break;
        }
    }

    /**
     * Clears only the displacement, so later move calls still add velX/velY; count comes from
     * slotDisplayOrder for kinds below 2 and from slotPermutation for the others.
     */
    public final void stopMoving() {
        deltaY = 0;
        deltaX = 0;
        if (owner.kind < 2) {
            super.count = UiUtil.slotDisplayOrder[direction];
        } else {
            super.count = UiUtil.slotPermutation[direction];
        }
    }

    /**
     * Draws at the owner's map position minus the current frame's offset, with cx/cy passed
     * through to the renderer; only a layer whose size() is 6 is drawn.
     */
    public static final void drawAt(Graphics g, WalkingSprite sprite, int cx, int cy) {
        Sequence seq = sprite.cursor.getLayer(sprite.offset);
        if (seq.size() == 6) {
            AnimatedSprite anim = (AnimatedSprite) seq;
            int[] offset = anim.getOffset(sprite.count, sprite.index);
            if (sprite.owner.kind < 2) {
                SpriteRenderer.paintAnimationLinked(g, UiUtil.spriteFrames[1],
                        UiUtil.spriteFrames[sprite.owner.tier], anim, sprite.count,
                        sprite.index, cx, cy, sprite.owner.defense - offset[0], sprite.owner.speed - offset[1], 0);
            } else {
                SpriteRenderer.paintAnimation(g, anim, sprite.count, sprite.index, cx, cy,
                        sprite.owner.defense - offset[0], sprite.owner.speed - offset[1], 0);
            }
        }
    }

    /**
     * Same choice of renderer as drawAt, but it passes 0,0 where drawAt passes cx/cy, places the
     * frame at cx/cy, and applies no frame offset.
     */
    public static final void drawAtScreen(Graphics g, WalkingSprite sprite, int cx, int cy) {
        Sequence seq = sprite.cursor.getLayer(sprite.offset);
        if (seq.size() == 6) {
            AnimatedSprite anim = (AnimatedSprite) seq;
            if (sprite.owner.kind < 2) {
                SpriteRenderer.paintAnimationLinked(g, UiUtil.spriteFrames[1],
                        UiUtil.spriteFrames[sprite.owner.tier], anim, sprite.count,
                        sprite.index, 0, 0, cx, cy, 0);
            } else {
                SpriteRenderer.paintAnimation(g, anim, sprite.count, sprite.index, 0, 0, cx, cy, 0);
            }
        }
    }
}
