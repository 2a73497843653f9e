/*
 * Wraps one battle combatant around a pet, monster or role record, and drives its movement,
 * animation, buffs and floating hit numbers. Each constructor picks the record and mode, sets
 * facing from the side index, places the unit at a preset point and finds its animation layer in
 * the tile map. A caller runs advanceFrame every frame to move the unit in hundredths of a pixel,
 * step its sprite and age the queue of pending actions. The play...Anim methods switch animations
 * and report when the sprite state reaches 2. applyAction changes hp, mp and buffs together and
 * queues the action, so drawEffects can show its numbers until actionTick reaches 10.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.AnimatedSprite;
import ui.CodecUtils;
import ui.ImageSprite;
import ui.ParseState;
import ui.Sequence;
import ui.SpriteRenderer;
import ui.TileMap;

/**
 * One combatant on the battle field, backed by exactly one of petData, monsterData or roleData as
 * chosen by mode. Position is kept twice: whole pixels in posX/posY and hundredths of a pixel in
 * scaledX/scaledY, so motion can be slower than one pixel per frame.
 */
public final class BattleUnit extends ParseState {
    /**
     * Vertical position in hundredths of a pixel; advanceFrame rebuilds its whole part from posY
     * each frame and keeps only the remainder below 100.
     */
    public int scaledY;
    /**
     * Vertical speed in hundredths of a pixel per frame; advanceFrame adds accelY to it before
     * adding it to scaledY.
     */
    public int velY;
    /**
     * Added to velY once per advanceFrame; only the constructors set it to 0.
     */
    public int accelY;
    public int velX;
    /**
     * Frames the head of pendingActions has been shown; at 10 the head is dropped and the count
     * restarts, and drawDamageText raises the text 2 pixels per tick.
     */
    public int actionTick;
    public byte mode = 0;           // selects petData (0), monsterData (1) or roleData (2)
    public int posX;
    public int posY;
    /**
     * -1 for side index 0 and 1 otherwise; a positive value selects the second animation of each
     * pair and puts floating text 15 pixels toward lower x.
     */
    public byte facing;
    public boolean dead;            // set once hp drops to zero
    public boolean moved = false;
    public Vector pendingActions = new Vector();  // hit results waiting to be shown as floating numbers
    /**
     * TypedValue entries; addBuff keeps at most one per typeId and subtype pair.
     */
    public Vector buffs = new Vector();
    public boolean idleFlag = false;
    /**
     * Last result of SpriteRenderer.advanceFrame; the play...Anim methods return true when it
     * equals 2.
     */
    private int animState;
    private ItemRecord petData;
    private ShopEntry monsterData;
    private EquipmentItem roleData;
    /**
     * Horizontal counterpart of scaledY, rebuilt from posX the same way.
     */
    public int scaledX;
    public int accelX;
    /**
     * Scratch list shared by all units for drawNumber; it is cleared on every call, so two
     * drawNumber calls must not run at the same time.
     */
    static Vector digitBuffer;

    static {
        // status effect labels, not referenced anywhere
        String[] statusNames = {"\u660f", "\u6df7", "\u5c01\u9b54", "\u5c01\u6280", "\u65e0\u6cd5\u52a0\u8840",
                "\u65e0\u6cd5\u4f7f\u7528\u7269\u54c1", "\u65e0\u6cd5\u9003\u8dd1", "\u52a0\u8840", "\u51cf\u8840",
                "\u52a0\u5170", "\u51cf\u5170", "\u52a0\u7269\u653b", "\u52a0\u7269\u9632", "\u51cf\u7269\u653b",
                "\u51cf\u7269\u9632", "\u52a0\u9b54\u653b", "\u52a0\u9b54\u9632", "\u51cf\u9b54\u653b",
                "\u51cf\u9b54\u9632"};
        BattleUnit.digitBuffer = new Vector();
    }

    /**
     * Builds a pet unit: camIndex 0 gives facing -1, any other side gives 1, and camUnit picks the
     * start point from UiUtil.pointLists[camIndex].
     */
    public BattleUnit(final ItemRecord petData, final TileMap camTileMap, final byte camIndex, final int camUnit) {
        this.mode = 0;
        this.facing = (byte)((camIndex == 0) ? -1 : 1);
        this.cursor = camTileMap;
        this.petData = petData;
        // Looks up the pet's animation name, chosen by grade, in the map's layer names; drawing
        // and updateAnim later fetch the layer at this index.
        this.offset = CodecUtils.indexOfObject(camTileMap.layerNames, BattleCanvas.unitAnimations[this.petData.grade]);
        // Starts on the idle animation playIdleAnim would pick for this facing: 0 for facing -1, 4
        // otherwise.
        this.count = (camIndex == 0) ? 0 : 4;
        this.posX = UiUtil.pointLists[camIndex][camUnit][0];
        this.posY = UiUtil.pointLists[camIndex][camUnit][1];
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        // Whole-pixel start with a zero fraction; for example posX 120 gives scaledX 12000.
        this.scaledX = this.posX * 100;
        this.scaledY = this.posY * 100;
    }

    /**
     * Builds a monster unit the same way as the pet constructor, but chooses the animation name by
     * the record's kind.
     */
    public BattleUnit(final ShopEntry monsterData, final TileMap camTileMap, final byte camIndex, final int camUnit) {
        this.facing = (byte)((camIndex == 0) ? -1 : 1);
        this.mode = 1;
        this.monsterData = monsterData;
        this.cursor = camTileMap;
        this.offset = CodecUtils.indexOfObject(camTileMap.layerNames, BattleCanvas.unitAnimations[this.monsterData.kind]);
        this.count = (camIndex == 0) ? 0 : 4;
        this.posX = UiUtil.pointLists[camIndex][camUnit][0];
        this.posY = UiUtil.pointLists[camIndex][camUnit][1];
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.scaledX = this.posX * 100;
        this.scaledY = this.posY * 100;
    }

    /**
     * Builds a role unit; its animation name comes from UiUtil.animationNames by kind, and its
     * animation numbers are UiUtil constants instead of 0 to 7.
     */
    public BattleUnit(final EquipmentItem roleData, final TileMap map, final byte camIndex, final int camUnit) {
        this.facing = (byte)((camIndex == 0) ? -1 : 1);
        this.mode = 2;
        this.roleData = roleData;
        this.cursor = map;
        this.offset = CodecUtils.indexOfObject(map.layerNames, UiUtil.animationNames[roleData.kind]);
        // Same idle choice playIdleAnim makes for mode 2: slotTwenty for facing -1, slotNineteenth
        // otherwise.
        this.count = (camIndex == 0) ? UiUtil.slotTwenty : UiUtil.slotNineteenth;
        this.posX = UiUtil.pointLists[camIndex][camUnit][0];
        this.posY = UiUtil.pointLists[camIndex][camUnit][1];
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.scaledX = this.posX * 100;
        this.scaledY = this.posY * 100;
    }

    /**
     * Adds delta to the backing record's hp, clamps the result to 0..max and sets dead from it;
     * for mode 2, hp lives in extraValue with baseValue as max. Example: hp 30, max 100, delta -50
     * gives -20, clamped to 0, so dead becomes true. A zero delta returns before dead is
     * recomputed.
     */
    public final void changeHp(int delta) {
        if (delta == 0) {
            return;
        }
        switch (this.mode) {
            case 0: {
                this.petData.hp += delta;
                this.petData.hp = ((this.petData.hp < 0) ? 0 : ((this.petData.hp > this.petData.maxHp) ? this.petData.maxHp : this.petData.hp));
                break;
            }
            case 1: {
                this.monsterData.hp += delta;
                this.monsterData.hp = ((this.monsterData.hp < 0) ? 0 : ((this.monsterData.hp > this.monsterData.maxHp) ? this.monsterData.maxHp : this.monsterData.hp));
                break;
            }
            case 2: {
                this.roleData.extraValue += delta;
                this.roleData.extraValue = ((this.roleData.extraValue < 0) ? 0 : ((this.roleData.extraValue > this.roleData.baseValue) ? this.roleData.baseValue : this.roleData.extraValue));
                break;
            }
        }
        if (this.getHp() <= 0) {
            this.dead = true;
        } else {
            this.dead = false;
        }
    }

    /**
     * Queues the action for floating-number display, applies each effect pair [type, amount] in
     * order, then adds the action's skillValues through addBuff. Only the low byte of the type is
     * compared, and unknown types are ignored.
     */
    public final void applyAction(final CharacterSkills action) {
        this.pendingActions.addElement(action);
        for (int i = 0; i < action.effects.size(); ++i) {
            final int[] effect;
            if ((byte)(effect = (int[])action.effects.elementAt(i))[0] == 0) {
                this.changeHp(effect[1]);
            } else if ((byte)effect[0] == 1) {
                this.changeMp(effect[1]);
            } else if ((byte)effect[0] == 2) {
                // Revive: clearing dead and adding 1 hp brings a unit at 0 hp back to 1, and
                // changeHp then recomputes dead as false.
                this.dead = false;
                this.changeHp(1);
            } else if ((byte)effect[0] == 3) {
                // Amounts 0 to 5 pick a removeBuffsOfKind group; any other amount, including 6,
                // which would clear all, removes nothing here.
                if (effect[1] == 0) {
                    this.removeBuffsOfKind(0);
                } else if (effect[1] == 1) {
                    this.removeBuffsOfKind(1);
                } else if (effect[1] == 2) {
                    this.removeBuffsOfKind(2);
                } else if (effect[1] == 3) {
                    this.removeBuffsOfKind(3);
                } else if (effect[1] == 4) {
                    this.removeBuffsOfKind(4);
                } else if (effect[1] == 5) {
                    this.removeBuffsOfKind(5);
                }
            } else if ((byte)effect[0] == 4) {
                // Removes one buff by position; Vector throws ArrayIndexOutOfBoundsException when
                // the amount is not a valid index.
                this.buffs.removeElementAt(effect[1]);
            }
        }
        // Runs after the removals, so a buff that the same action both removes and grants stays.
        for (int j = 0; j < action.skillValues.size(); ++j) {
            this.addBuff((TypedValue)action.skillValues.elementAt(j));
        }
        // Only sets dead; clearing it is left to changeHp.
        if (this.getHp() <= 0) {
            this.dead = true;
        }
    }

    /**
     * Applies the same clamp as changeHp to mp: pets use mp up to maxMp, roles use durability up
     * to bonusValue, and for mode 1 nothing changes. dead is not touched.
     */
    public final void changeMp(int delta) {
        if (delta == 0) {
            return;
        }
        switch (this.mode) {
            case 0: {
                this.petData.mp += delta;
                this.petData.mp = ((this.petData.mp < 0) ? 0 : ((this.petData.mp > this.petData.maxMp) ? this.petData.maxMp : this.petData.mp));
                break;
            }
            case 2: {
                this.roleData.durability += delta;
                this.roleData.durability = ((this.roleData.durability < 0) ? 0 : ((this.roleData.durability > this.roleData.bonusValue) ? this.roleData.bonusValue : this.roleData.durability));
                break;
            }
        }
    }

    /**
     * Returns the backing record's id field, not an experience value, and 0 when mode is outside
     * 0..2.
     */
    public final long getExp() {
        switch (this.mode) {
            case 0: {
                return this.petData.id;
            }
            case 1: {
                return this.monsterData.id;
            }
            case 2: {
                return this.roleData.id;
            }
            default: {
                return 0L;
            }
        }
    }

    /**
     * Mode 2 reads extraValue, the same field changeHp clamps.
     */
    public final int getHp() {
        switch (this.mode) {
            case 0: {
                return this.petData.hp;
            }
            case 1: {
                return this.monsterData.hp;
            }
            case 2: {
                return this.roleData.extraValue;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Monsters and unknown modes report 0.
     */
    public final int getMp() {
        switch (this.mode) {
            case 0: {
                return this.petData.mp;
            }
            case 2: {
                return this.roleData.durability;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * The bound changeHp clamps to; drawHpBar divides by it.
     */
    public final int getMaxHp() {
        switch (this.mode) {
            case 0: {
                return this.petData.maxHp;
            }
            case 1: {
                return this.monsterData.maxHp;
            }
            case 2: {
                return this.roleData.baseValue;
            }
            default: {
                return 0;
            }
        }
    }

    public final String getName() {
        switch (this.mode) {
            case 0: {
                return this.petData.name;
            }
            case 1: {
                return this.monsterData.name;
            }
            case 2: {
                return this.roleData.name;
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Switches to the attack animation (6 for positive facing, else 2; roles use UiUtil
     * constants), restarts it at frame 0 and returns false. Later calls, while it is still
     * selected, return whether animState is 2, so callers poll once per frame after advanceFrame.
     * Pets and monsters pair idle 0/4, hurt 1/5, attack 2/6 and guard 3/7.
     */
    public final boolean playAttackAnim() {
        switch (this.mode) {
            case 0:
            case 1: {
                if (this.count == ((this.facing > 0) ? 6 : 2)) {
                    return this.animState == 2;
                }
                this.count = (this.facing > 0) ? 6 : 2;
                this.index = 0;
                return false;
            }
            case 2: {
                if (this.count == ((this.facing > 0) ? UiUtil.slotTwentySix : UiUtil.slotTwentyFive)) {
                    return this.animState == 2;
                }
                this.count = (this.facing > 0) ? UiUtil.slotTwentySix : UiUtil.slotTwentyFive;
                this.index = 0;
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Same polling contract as playAttackAnim with idle 0 or 4. Constructors already start on this
     * animation, so a first call on a fresh unit reports the current animState instead of
     * restarting.
     */
    public final boolean playIdleAnim() {
        switch (this.mode) {
            case 0:
            case 1: {
                if (this.count == ((this.facing > 0) ? 4 : 0)) {
                    return this.animState == 2;
                }
                this.count = (this.facing > 0) ? 4 : 0;
                this.index = 0;
                return false;
            }
            case 2: {
                if (this.count == ((this.facing > 0) ? UiUtil.slotNineteenth : UiUtil.slotTwenty)) {
                    return this.animState == 2;
                }
                this.count = (this.facing > 0) ? UiUtil.slotNineteenth : UiUtil.slotTwenty;
                this.index = 0;
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Only roles have a skill animation; for modes 0 and 1 it returns false and leaves the
     * animation unchanged.
     */
    public final boolean playSkillAnim() {
        switch (this.mode) {
            case 2: {
                if (this.count == ((this.facing > 0) ? UiUtil.slotTwentyFour : UiUtil.slotTwentyThree)) {
                    return this.animState == 2;
                }
                this.count = (this.facing > 0) ? UiUtil.slotTwentyFour : UiUtil.slotTwentyThree;
                this.index = 0;
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Same contract with guard 3 or 7; updateAnim selects this same animation.
     */
    public final boolean playGuardAnim() {
        this.facing = this.facing;
        switch (this.mode) {
            case 0:
            case 1: {
                if (this.count == ((this.facing > 0) ? 7 : 3)) {
                    return this.animState == 2;
                }
                this.count = (this.facing > 0) ? 7 : 3;
                this.index = 0;
                return false;
            }
            case 2: {
                if (this.count == ((this.facing > 0) ? UiUtil.slotTwentyOne : UiUtil.slotTwentyTwo)) {
                    return this.animState == 2;
                }
                this.count = (this.facing > 0) ? UiUtil.slotTwentyOne : UiUtil.slotTwentyTwo;
                this.index = 0;
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Same contract with hurt 1 or 5.
     */
    public final boolean playHurtAnim() {
        switch (this.mode) {
            case 0:
            case 1: {
                if (this.count == ((this.facing > 0) ? 5 : 1)) {
                    return this.animState == 2;
                }
                this.count = (this.facing > 0) ? 5 : 1;
                this.index = 0;
                return false;
            }
            case 2: {
                if (this.count == ((this.facing > 0) ? UiUtil.slotEighteenth : UiUtil.slotSeventeenth)) {
                    return this.animState == 2;
                }
                this.count = (this.facing > 0) ? UiUtil.slotEighteenth : UiUtil.slotSeventeenth;
                this.index = 0;
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Holds the guard animation on its last frame without calling SpriteRenderer, and ages
     * pendingActions much as advanceFrame does. Example: a guard animation of 8 frames leaves
     * index at 7.
     */
    public final void updateAnim() {
        switch (this.mode) {
            case 0:
            case 1: {
                this.count = (this.facing > 0) ? 7 : 3;
                break;
            }
            case 2: {
                this.count = (this.facing > 0) ? UiUtil.slotTwentyOne : UiUtil.slotTwentyTwo;
                break;
            }
        }
        // The layer at offset must be an AnimatedSprite, or the cast throws ClassCastException.
        this.index = ((AnimatedSprite)this.cursor.getLayer(this.offset)).getFrameCount(this.count) - 1;
        if (this.pendingActions.size() > 0) {
            // Entries whose canLearn() is false are dropped first, so only an entry passing it
            // stays at the head and gets counted.
            while (this.pendingActions.size() > 0 && !((CharacterSkills)this.pendingActions.elementAt(0)).canLearn()) {
                this.pendingActions.removeElementAt(0);
            }
            ++this.actionTick;
            // After 10 ticks the head has been shown long enough and is removed, and the next
            // entry counts from 0.
            if (this.actionTick >= 10) {
                if (this.pendingActions.size() > 0) {
                    this.pendingActions.removeElementAt(0);
                }
                this.actionTick = 0;
            }
        }
    }

    /**
     * Per-frame step: moves the unit, advances its sprite through SpriteRenderer, ages the
     * pending-action queue, and clears idleFlag while hp is above 0.
     */
    public final void advanceFrame() {
        // Rebuilds the scaled position from posX while keeping the fraction, so code that writes
        // posX directly moves the unit. Example: scaledX 1234 with posX set to 50 becomes 34 +
        // 5000 = 5034.
        this.scaledX = this.scaledX % 100 + this.posX * 100;
        this.scaledY = this.scaledY % 100 + this.posY * 100;
        // Acceleration feeds velocity before velocity feeds position. Example: scaledX 5034, velX
        // 50 and accelX 0 give 5084 and posX 50, then 5134 and posX 51 on the next frame.
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.scaledX += this.velX;
        this.scaledY += this.velY;
        // Integer division drops the fraction, and the short cast keeps only 16 bits.
        this.posX = (short)(this.scaledX / 100);
        this.posY = (short)(this.scaledY / 100);
        this.animState = SpriteRenderer.advanceFrame(this);
        if (this.pendingActions.size() > 0) {
            while (this.pendingActions.size() > 0 && !((CharacterSkills)this.pendingActions.elementAt(0)).canLearn()) {
                this.pendingActions.removeElementAt(0);
                // Resetting here gives a newly exposed head its full 10 frames.
                this.actionTick = 0;
            }
            ++this.actionTick;
            if (this.actionTick >= 10) {
                if (this.pendingActions.size() > 0) {
                    this.pendingActions.removeElementAt(0);
                }
                this.actionTick = 0;
            }
        }
        // idleFlag is only cleared here; a unit at 0 hp keeps whatever value it had.
        if (this.getHp() > 0) {
            this.idleFlag = false;
        }
    }

    /**
     * Skips the per-unit draw when nothing is queued.
     */
    public static final void drawEffects(final Graphics graphics, final BattleUnit battleUnit, final TileMap tileMap) {
        if (battleUnit.pendingActions.size() > 0) {
            battleUnit.drawPendingEffects(graphics, tileMap);
        }
    }

    /**
     * Draws a 40 by 3 hp bar inside a double frame 45 pixels above the unit, with the name at the
     * same height. Fill width is hp*40/maxHp, raised to 1 whenever hp is not 0, so a nearly dead
     * unit still shows a sliver. Example: hp 5 of 300 gives 200/300 = 0, drawn as 1; hp 150 of 300
     * gives 20.
     */
    public static final void drawHpBar(final Graphics graphics, final BattleUnit battleUnit) {
        graphics.setColor(0);
        graphics.drawRect(battleUnit.posX - 22, battleUnit.posY - 45, 43, 6);
        graphics.setColor(16380420);
        graphics.drawRect(battleUnit.posX - 21, battleUnit.posY - 44, 41, 4);
        graphics.setColor(0);
        graphics.fillRect(battleUnit.posX - 20, battleUnit.posY - 43, 40, 3);
        graphics.setColor(16515072);
        graphics.fillRect(battleUnit.posX - 20, battleUnit.posY - 43, (battleUnit.getHp() == 0) ? 0 : Math.max(1, battleUnit.getHp() * 40 / battleUnit.getMaxHp()), 3);
        graphics.setColor(0);
        UiUtil.drawOutlinedString(graphics, battleUnit.getName(), battleUnit.posX, battleUnit.posY - 45, 33, 16711680, 0);
    }

    /**
     * Dispatches to the sprite painter for the mode; any other mode draws nothing.
     */
    public static final void drawUnit(final Graphics graphics, final BattleUnit battleUnit) {
        if (battleUnit.mode == 1) {
            drawMonsterSprite(graphics, battleUnit, battleUnit.monsterData);
        } else if (battleUnit.mode == 0) {
            drawPetSprite(graphics, battleUnit, battleUnit.petData);
        } else if (battleUnit.mode == 2) {
            drawRoleSprite(graphics, battleUnit, battleUnit.roleData);
        }
    }

    // draws at most one pending entry that has something to show
    public final void drawPendingEffects(final Graphics graphics, final TileMap tileMap) {
        // Walks from the head and stops after the first entry drawDamageText actually draws, so
        // entries with nothing to show let a later one appear. shown is 0 whenever a draw is
        // tried, so the tick passed is actionTick.
        int shown = 0;
        for (int i = 0; this.pendingActions.size() > 0 && shown < 1 && i < this.pendingActions.size(); ++i) {
            if (this.drawDamageText(graphics, tileMap, (CharacterSkills)this.pendingActions.elementAt(i), this.actionTick - shown * 10)) {
                ++shown;
            }
        }
    }

    /**
     * Rank 2 and rank 0 pick the baoji and miss label layers; hp and mp effect amounts are summed
     * separately, and a nonzero hp sum is shown instead of mp. Returns false with nothing drawn
     * when there is no label and both sums are 0.
     */
    public final boolean drawDamageText(final Graphics graphics, final TileMap tileMap, final CharacterSkills characterSkills, final int tick) {
        ImageSprite label = null;
        if (characterSkills.rank == 2) {
            label = (ImageSprite)tileMap.findLayer("baoji");
        } else if (characterSkills.rank == 0) {
            label = (ImageSprite)tileMap.findLayer("miss");
        }
        int hpDelta = 0;
        int mpDelta = 0;
        for (int i = 0; i < characterSkills.effects.size(); ++i) {
            final int[] effect;
            if ((effect = (int[])characterSkills.effects.elementAt(i))[0] == 0) {
                hpDelta += effect[1];
            } else if (effect[0] == 1) {
                mpDelta += effect[1];
            }
        }
        // Text starts 30 pixels above posY and climbs 2 pixels per tick, so tick 9 puts it 48
        // pixels above.
        final int rise = 30 + tick * 2;
        if (hpDelta == 0 && mpDelta == 0 && label == null) {
            return false;
        }
        if (label != null) {
            // Label sits 25 pixels above the hp number, offset 15 pixels to the side chosen by
            // facing.
            SpriteRenderer.paintImage(graphics, label, 0, this.posX + ((this.facing > 0) ? -15 : 15), this.posY - rise - 25, 0, 0);
        }
        if (hpDelta != 0) {
            final ImageSprite hpDigits = (ImageSprite)tileMap.findLayer("hpnum");
            final ImageSprite hpSign = (ImageSprite)tileMap.findLayer("hpop");
            drawNumber(graphics, hpDelta, this.posX + ((this.facing > 0) ? -15 : 15), this.posY - rise, hpDigits, hpSign);
        } else if (mpDelta != 0) {
            final ImageSprite mpDigits = (ImageSprite)tileMap.findLayer("mpnum");
            final ImageSprite mpSign = (ImageSprite)tileMap.findLayer("mpop");
            // MP numbers sit 15 pixels lower than hp numbers would.
            drawNumber(graphics, mpDelta, this.posX + ((this.facing > 0) ? -15 : 15), this.posY - rise + 15, mpDigits, mpSign);
        }
        return true;
    }

    /**
     * Draws the sign cell just left of x and the digits from x onward, one cell width apart.
     * Digits are collected least significant first and painted in reverse. Example: -305 gives
     * sign frame 1 and buffer 5, 0, 3, painted as 3, 0, 5.
     */
    public static final void drawNumber(final Graphics graphics, int value, final int x, final int y, final ImageSprite digits, final ImageSprite sign) {
        final int signFrame = (value >= 0) ? 0 : 1;
        long remaining = Math.abs(value);
        BattleUnit.digitBuffer.removeAllElements();
        // A do-while loop, so a value of 0 still yields one digit.
        do {
            final int digit = (int)(remaining % 10L);
            remaining /= 10L;
            BattleUnit.digitBuffer.addElement(new Integer(digit));
        } while (remaining != 0L);
        int column = 0;
        SpriteRenderer.paintImage(graphics, sign, signFrame, x - sign.cellSize[0], y, 0, 0);
        for (int i = BattleUnit.digitBuffer.size() - 1; i >= 0; --i) {
            SpriteRenderer.paintImage(graphics, digits, ((Integer)BattleUnit.digitBuffer.elementAt(i)).intValue(), x + column * digits.cellSize[0], y, 0, 0);
            ++column;
        }
    }

    /**
     * Paints the monster's current frame only when its layer holds 6 elements. getOffset gives the
     * frame's anchor, which is subtracted so the anchor lands on posX, posY; the two frame tables
     * come from frameSequences by kind, row 0 and row quality.
     */
    private static final void drawMonsterSprite(final Graphics graphics, final BattleUnit battleUnit, final ShopEntry shopEntry) {
        final Sequence resource = battleUnit.cursor.getLayer(battleUnit.offset);
        if (resource.size() != 6) {
            return;
        }
        final AnimatedSprite animatedSprite = (AnimatedSprite)resource;
        final int[] offset = animatedSprite.getOffset(battleUnit.count, battleUnit.index);
        SpriteRenderer.paintAnimationLinked(graphics, UiUtil.frameSequences[shopEntry.kind][0], UiUtil.frameSequences[shopEntry.kind][shopEntry.quality], animatedSprite, battleUnit.count, battleUnit.index, 0, 0, battleUnit.posX - offset[0], battleUnit.posY - offset[1], 0);
    }

    /**
     * Receives roleData, so EquipmentItem is a UnitTemplate; only tier is read here.
     */
    private static final void drawRoleSprite(final Graphics graphics, final BattleUnit battleUnit, final UnitTemplate unitTemplate) {
        // Uses the same size check and anchoring as drawMonsterSprite, with spriteFrames entries 1
        // and tier.
        final Sequence resource = battleUnit.cursor.getLayer(battleUnit.offset);
        if (resource.size() != 6) {
            return;
        }
        final AnimatedSprite animatedSprite = (AnimatedSprite)resource;
        final int[] offset = animatedSprite.getOffset(battleUnit.count, battleUnit.index);
        SpriteRenderer.paintAnimationLinked(graphics, UiUtil.spriteFrames[1], UiUtil.spriteFrames[unitTemplate.tier], animatedSprite, battleUnit.count, battleUnit.index, 0, 0, battleUnit.posX - offset[0], battleUnit.posY - offset[1], 0);
    }

    /**
     * Works like drawMonsterSprite, but the tables come from frameSequences by grade, row 1 and
     * row type.
     */
    private static final void drawPetSprite(final Graphics graphics, final BattleUnit battleUnit, final ItemRecord itemRecord) {
        final Sequence resource = battleUnit.cursor.getLayer(battleUnit.offset);
        if (resource.size() != 6) {
            return;
        }
        final AnimatedSprite animatedSprite = (AnimatedSprite)resource;
        final int[] offset = animatedSprite.getOffset(battleUnit.count, battleUnit.index);
        SpriteRenderer.paintAnimationLinked(graphics, UiUtil.frameSequences[itemRecord.grade][1], UiUtil.frameSequences[itemRecord.grade][itemRecord.type], animatedSprite, battleUnit.count, battleUnit.index, 0, 0, battleUnit.posX - offset[0], battleUnit.posY - offset[1], 0);
    }

    /**
     * Removes every buff with the same typeId and subtype, then appends the new one at the end.
     * The backward loop keeps indexes valid while removing.
     */
    public final void addBuff(final TypedValue buff) {
        for (int i = this.buffs.size() - 1; i >= 0; --i) {
            final TypedValue old = (TypedValue)this.buffs.elementAt(i);
            if (old.typeId == buff.typeId && old.subtype == buff.subtype) {
                this.buffs.removeElementAt(i);
            }
        }
        this.buffs.addElement(buff);
    }

    /**
     * Removes buff groups: 0 is typeId 8 to 11 with a negative first value; 1 is typeId 1; 2 is
     * typeId 2; 3 is typeId 3 or 4; 4 is typeId 1 to 7, or any other typeId with a negative first
     * value; 5 is typeId above 7 with a positive first value; 6 is everything. Other kinds remove
     * nothing.
     */
    public final void removeBuffsOfKind(final int kind) {
        if (kind == 6) {
            this.buffs.removeAllElements();
            return;
        }
        // Walks backward so removals do not shift entries not yet checked.
        for (int i = this.buffs.size() - 1; i >= 0; --i) {
            final TypedValue typedValue;
            switch (kind) {
                case 0: {
                    // Where the first element of values is read it must be a Short, or the cast
                    // throws ClassCastException.
                    if ((typedValue = (TypedValue)this.buffs.elementAt(i)).typeId < 8 || typedValue.typeId > 11 || ((Short)typedValue.values.elementAt(0)).shortValue() >= 0) {
                        continue;
                    }
                    this.buffs.removeElementAt(i);
                    continue;
                }
                case 1: {
                    if (((TypedValue)this.buffs.elementAt(i)).typeId != 1) {
                        continue;
                    }
                    this.buffs.removeElementAt(i);
                    continue;
                }
                case 2: {
                    if (((TypedValue)this.buffs.elementAt(i)).typeId != 2) {
                        continue;
                    }
                    this.buffs.removeElementAt(i);
                    continue;
                }
                case 3: {
                    if (((TypedValue)this.buffs.elementAt(i)).typeId != 3 && ((TypedValue)this.buffs.elementAt(i)).typeId != 4) {
                        continue;
                    }
                    this.buffs.removeElementAt(i);
                    continue;
                }
                case 4: {
                    if (((TypedValue)this.buffs.elementAt(i)).typeId >= 1 && ((TypedValue)this.buffs.elementAt(i)).typeId <= 7) {
                        this.buffs.removeElementAt(i);
                        continue;
                    }
                    if (((Short)((TypedValue)this.buffs.elementAt(i)).values.elementAt(0)).shortValue() >= 0) {
                        continue;
                    }
                    this.buffs.removeElementAt(i);
                    continue;
                }
                case 5: {
                    if (((TypedValue)this.buffs.elementAt(i)).typeId <= 7 || ((Short)((TypedValue)this.buffs.elementAt(i)).values.elementAt(0)).shortValue() <= 0) {
                        continue;
                    }
                    this.buffs.removeElementAt(i);
                    continue;
                }
            }
        }
    }
}
