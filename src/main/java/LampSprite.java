/*
 * Draws an object described by an ObjectInfo. A background layer, found by the name in labelText
 * on the node map, is drawn first. The object's animation layer is drawn over it; the constructor
 * looks up that layer in the owner map by the animation name for info.kind. release advances that
 * animation by one frame.
 */
import ui.AnimatedSprite;
import ui.CodecUtils;
import ui.ParseState;
import ui.Sequence;
import ui.SpriteRenderer;
import ui.TileMap;

import javax.microedition.lcdui.Graphics;

public final class LampSprite extends ParseState {
    ObjectInfo info;
    TileMap map;
    TileMap owner;
    public static String labelText = "路灯与伞";

    public LampSprite(ObjectInfo info, TileMap owner, TileMap node) {
        this.info = info;
        this.map = owner;
        this.cursor = owner;
        this.owner = node;
        // offset is the index, in owner.layerNames, of the animation name selected by info.kind.
        offset = CodecUtils.indexOfObject(owner.layerNames, UiUtil.animationNames[info.kind]);
        // Fixes count to display-order entry 4, and nothing in this class changes it.
        super.count = UiUtil.slotDisplayOrder[4];
    }

    public final void release() {
        SpriteRenderer.advanceFrame(this);
    }

    public static final void paint(Graphics g, LampSprite sprite, int cx, int cy) {
        AnimatedSprite bg = (AnimatedSprite) sprite.owner.findLayer(labelText);
        int[] bgOff = bg.getOffset(1, 0);
        // The background always uses animation arguments 1 and 0, positioned at the object's
        // posX/posY minus that frame's offset.
        SpriteRenderer.paintAnimation(g, bg, 1, 0, cx, cy, sprite.info.posX - bgOff[0], sprite.info.posY - bgOff[1], 0);
        Sequence fg = sprite.map.getLayer(sprite.offset);
        // Only a layer whose size() is 6 is cast and drawn; any other layer is skipped.
        if (fg.size() == 6) {
            AnimatedSprite fgSeq = (AnimatedSprite) fg;
            int[] fgOff = fgSeq.getOffset(sprite.count, sprite.index);
            // Kinds below 2 are drawn linked with spriteFrames[1] and the frame chosen by
            // info.facing; the others use plain paintAnimation.
            if (sprite.info.kind < 2) {
                SpriteRenderer.paintAnimationLinked(g, UiUtil.spriteFrames[1],
                        UiUtil.spriteFrames[sprite.info.facing], fgSeq, sprite.count,
                        sprite.index, cx, cy, sprite.info.posX - fgOff[0], sprite.info.posY - fgOff[1], 0);
            } else {
                SpriteRenderer.paintAnimation(g, fgSeq, sprite.count, sprite.index, cx, cy,
                        sprite.info.posX - fgOff[0], sprite.info.posY - fgOff[1], 0);
            }
        }
    }
}
