/*
 * Moves and draws one map entity described by a FriendNode, walking it through the waypoint queue
 * in info.records and optionally pulling a chain of child actors behind it. Each update calls move
 * one to three times. move aims the actor at the head waypoint through setDirectionTo, or halts it
 * through stop, and commits the step only when the target TileLayer cell is 0. Positions are
 * written back into info.rank and info.extraValue, which drawActor then uses as draw coordinates,
 * so the FriendNode is state shared by movement and rendering.
 */
import javax.microedition.lcdui.Graphics;
import ui.AnimatedSprite;
import ui.CodecUtils;
import ui.ImageSprite;
import ui.ParseState;
import ui.Sequence;
import ui.SpriteRenderer;
import ui.TileLayer;
import ui.TileMap;

/**
 * Inherited fields are used as follows: cursor holds the TileMap, offset is the layer index of the
 * current animation, count is the sequence chosen from the direction tables, and index is passed
 * with count to getOffset and the paint calls.
 */
public final class Actor extends ParseState {

    byte direction = 4;  // Default direction is down
    public int offsetX;
    public int offsetY;
    public int stepX;
    public int stepY;
    /**
     * Position scaled by 100: after each committed move, pixelX / 100 equals info.rank, and pixelX
     * % 100 keeps the fraction carried between moves.
     */
    public int pixelX;
    public int pixelY;
    FriendNode info;  // Entity data
    public int idleTicks;  // Moves without reaching the next waypoint
    Actor[] children;  // Child objects
    /**
     * Lift of the name label above the position: index 0 for types 0 and 1, index 1 for all higher
     * types.
     */
    public static int[] LABEL_OFFSETS = new int[]{37, 27};

    public Actor(FriendNode node, TileMap map) {
        this.info = node;
        this.cursor = map;
        this.offset = CodecUtils.indexOfObject(map.layerNames, UiUtil.animationNames[node.type]);
        this.offsetX = 0;
        this.offsetY = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.pixelX = 100 * node.rank;
        this.pixelY = 100 * node.extraValue;

        // Children are built once, recursively, and only for an expanded node with children;
        // otherwise children stays null.
        if (node.hasChildren && node.isExpanded) {
            this.children = new Actor[node.children.length];

            for (int i = 0; i < this.children.length; ++i) {
                this.children[i] = new Actor(node.children[i], map);
            }
        }

    }

    /**
     * Switches between the two animation sets and restarts the animation
     */
    public final void flipFacing() {
        // Types 0 and 1 become 2 and 3, and types 2 and above drop by 2, so two calls on a type
        // from 0 to 3 restore it.
        this.info.type = this.info.type < 2 ? (byte)(this.info.type + 2) : (byte)(this.info.type - 2);
        this.offset = CodecUtils.indexOfObject(this.cursor.layerNames, UiUtil.animationNames[this.info.type]);
        this.index = 0;
        this.count = 0;
    }

    /**
     * Updates the position of the entity
     */
    public final void update(TileLayer layer) {
        // After more than 10 moves without reaching the head waypoint, the actor jumps onto that
        // waypoint and drops it; only move resets idleTicks, when it reaches a waypoint.
        if (this.idleTicks > 10 && this.info.records.size() > 0) {
            short[] waypoint = (short[]) this.info.records.elementAt(0);
            this.info.rank = waypoint[0];
            this.info.extraValue = waypoint[1];
            this.info.records.removeElementAt(0);
        }

        // move faster when many waypoints are queued
        if (this.info.records.size() > 90) {
            this.move(layer);
        }

        // Together with the check above, more than 90 queued waypoints give three moves per tick,
        // 31 to 90 give two, and fewer give one.
        if (this.info.records.size() > 30) {
            this.move(layer);
        }

        this.move(layer);
        // Each child trails the one before it, and child 0 trails this actor; it moves only while
        // UiUtil.isInsideBox with size 20 by 20 returns false for that pair, and otherwise it
        // stops and only animates.
        if (this.info.hasChildren && this.info.isExpanded) {
            for (int i = 0; i < this.info.children.length; ++i) {
                if (i == 0) {
                    if (!UiUtil.isInsideBox(this.info.rank, this.info.extraValue, this.info.children[i].rank, this.info.children[i].extraValue, 20, 20)) {
                        this.children[i].update(layer);
                    } else {
                        this.children[i].stop();
                        SpriteRenderer.advanceFrame(this.children[i]);
                    }
                } else if (!UiUtil.isInsideBox(this.info.children[i - 1].rank, this.info.children[i - 1].extraValue, this.info.children[i].rank, this.info.children[i].extraValue, 20, 20)) {
                    this.children[i].update(layer);
                } else {
                    this.children[i].stop();
                    SpriteRenderer.advanceFrame(this.children[i]);
                }
            }
        }

        SpriteRenderer.advanceFrame(this);
    }

    /**
     * Entity movement
     */
    public final void move(TileLayer layer) {
        if (this.info.records.size() > 0) {
            short[] waypoint;
            if (this.info.rank == (waypoint = (short[]) this.info.records.elementAt(0))[0] && this.info.extraValue == waypoint[1]) {
                this.stop();
            } else {
                this.setDirectionTo(waypoint);
            }
        } else {
            this.stop();
        }

        // Rebuilds the scaled position from rank, so a jump made in update is taken up while the
        // old fraction is kept; for example, pixelX 735 with rank now 9 gives baseX 935.
        int baseX = this.pixelX % 100 + this.info.rank * 100;
        int baseY = this.pixelY % 100 + this.info.extraValue * 100;
        this.offsetX += this.stepX;
        this.offsetY += this.stepY;
        int nextX = baseX + this.offsetX;
        int nextY = baseY + this.offsetY;
        // The step is committed only when the layer cell under the new position is 0; otherwise
        // position and rank stay as they were for this move.
        if (layer.getCell(nextX / 100, nextY / 100) == 0) {
            this.pixelX = nextX;
            this.pixelY = nextY;
            this.info.rank = (short)(nextX / 100);
            this.info.extraValue = (short)(nextY / 100);
        }

        // Reaching the head waypoint drops it and clears idleTicks; any other move with waypoints
        // pending counts toward idleTicks, and with none queued it is left unchanged.
        if (this.info.records.size() > 0) {
            short[] waypoint = (short[]) this.info.records.elementAt(0);
            if (this.info.rank == waypoint[0] && this.info.extraValue == waypoint[1]) {
                this.info.records.removeElementAt(0);
                this.idleTicks = 0;
                return;
            }

            ++this.idleTicks;
        }
    }

    /**
     * Sets the movement direction
     */
    public final void setDirectionTo(short[] waypoint) {
        int deltaX = (waypoint[0] - this.info.rank) * 100;
        int deltaY = (waypoint[1] - this.info.extraValue) * 100;
        // Directions 0 to 7 run clockwise, starting at negative y; when both deltas are 0, no
        // branch matches and direction keeps its old value.
        if (deltaX < 0 && deltaY == 0) {
            this.direction = 6;
        } else if (deltaX < 0 && deltaY < 0) {
            this.direction = 7;
        } else if (deltaX < 0 && deltaY > 0) {
            this.direction = 5;
        } else if (deltaX == 0 && deltaY < 0) {
            this.direction = 0;
        } else if (deltaX == 0 && deltaY > 0) {
            this.direction = 4;
        } else if (deltaX > 0 && deltaY == 0) {
            this.direction = 2;
        } else if (deltaX > 0 && deltaY < 0) {
            this.direction = 1;
        } else if (deltaX > 0 && deltaY > 0) {
            this.direction = 3;
        }

        if (this.info.type < 2) {
            this.count = UiUtil.slotOrder[this.direction];
        } else {
            this.count = UiUtil.slotPermutation[this.direction];
        }

        // Offsets are the whole remaining distance, capped at 600 on a straight axis or 424 per
        // axis on a diagonal, which is about 600 divided by the square root of 2; a waypoint 3
        // units right gives offsetX 300 and is reached in one move, while 10 units gives 600 per
        // move.
        switch(this.direction) {
            case 0:
                this.offsetY = Math.max(-600, deltaY);
                this.offsetX = 0;
                return;
            case 1:
                this.offsetY = Math.max(-424, deltaY);
                this.offsetX = Math.min(424, deltaX);
                return;
            case 2:
                this.offsetY = 0;
                this.offsetX = Math.min(600, deltaX);
                return;
            case 3:
                this.offsetY = Math.min(424, deltaY);
                this.offsetX = Math.min(deltaX, 424);
                return;
            case 4:
                this.offsetY = Math.min(deltaY, 600);
                this.offsetX = 0;
                return;
            case 5:
                this.offsetY = Math.min(deltaY, 424);
                this.offsetX = Math.max(deltaX, -424);
                return;
            case 6:
                this.offsetY = 0;
                this.offsetX = Math.max(deltaX, -600);
                return;
            case 7:
                this.offsetY = Math.max(deltaY, -424);
                this.offsetX = Math.max(deltaX, -424);
            default:
        }
    }

    /**
     * Stops movement
     */
    public final void stop() {
        // With zero offsets, the next move stays on the current position; types below 2 stand in a
        // sequence from slotDisplayOrder, while higher types keep the slotPermutation entry they
        // also walk with.
        this.offsetY = this.offsetX = 0;
        if (this.info.type < 2) {
            this.count = UiUtil.slotDisplayOrder[this.direction];
        } else {
            this.count = UiUtil.slotPermutation[this.direction];
        }
    }

    /**
     * Draws the actor
     */
    public static final void drawActor(Graphics graphics, Actor actor, int viewX, int viewY, ImageSprite icon) {
        Sequence sequence;
        // Nothing is drawn, not even the name, unless the layer's size() is 6, the only case in
        // which it is cast to AnimatedSprite.
        if ((sequence = actor.cursor.getLayer(actor.offset)).size() == 6) {
            AnimatedSprite sprite;
            int[] anchor = (sprite = (AnimatedSprite)sequence).getOffset(actor.count, actor.index);
            if (actor.info.type < 2) {
                SpriteRenderer.paintAnimationLinked(graphics, UiUtil.spriteFrames[1], UiUtil.spriteFrames[actor.info.status], sprite, actor.count, actor.index, viewX, viewY, actor.info.rank - anchor[0], actor.info.extraValue - anchor[1], 0);
            } else {
                SpriteRenderer.paintAnimation(graphics, sprite, actor.count, actor.index, viewX, viewY, actor.info.rank - anchor[0], actor.info.extraValue - anchor[1], 0);
            }

            UiUtil.drawOutlinedString(graphics, actor.info.name, actor.info.rank - viewX, actor.info.extraValue - viewY - LABEL_OFFSETS[actor.info.type > 1 ? 1 : 0], 33, 16777215, 0);
            if (actor.info.isExpanded) {
                // A name 40 pixels wide places the icon 30 pixels left of the entity's x and 12
                // pixels above the label line.
                SpriteRenderer.paintImage(graphics, icon, 0, actor.info.rank - viewX - 10 - graphics.getFont().stringWidth(actor.info.name) / 2, actor.info.extraValue - viewY - LABEL_OFFSETS[actor.info.type > 1 ? 1 : 0] - 12, 0, 0);
            }
        }
    }
}
