/*
 * Drives the battle animation one tick at a time. runStep takes the action at the head of
 * game.actionQueue through phases 0 to 8. Along the way it places units, queues SmoothMover
 * effects in pending, applies the action's stat updates and finally dequeues it, while
 * updateSprites, refreshSprites and resetPositions keep poses, frames and home points in step.
 * Units are named by signed ids read relative to game.targetIndex, and getUnit, getUnitAt,
 * getOffset, canApply and checkFlags share that rule and a grid of two rows of three slots per
 * side. counts and altCounts keep per-skill use counts that refreshLists uses to list usable
 * skills most-used first, and paint draws the pending movers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Autopilot {
    /**
     * The battle this class reads and writes: both unit arrays, actionQueue, targetIndex,
     * campSide, the player, the team and the two skill lists that refreshLists rebuilds.
     */
    BattleCanvas game;
    /**
     * Pairs of {skill id, use count} for the player's skills. addCount raises a count or appends a
     * pair, getCount reads one, and refreshLists orders usable skills by these counts.
     */
    public int[][] counts;
    /**
     * The same {skill id, use count} pairs for the pet, chosen whenever the pet flag of addCount,
     * getCount or findLearnedSkill is true.
     */
    public int[][] altCounts;

    /**
     * Six rows per side, indexed by slot: rows 0-5 serve units in otherSide and rows 6-11 units in
     * ownSide (see getOffset).
     */
    private static final int[][] offsets = new int[][]{{20, 0}, {23, 13}, {35, 12}, {17, 8}, {27, 8}, {20, 0}, {-35, -18}, {-15, -10}, {-30, -10}, {-10, -10}, {-22, -8}, {-35, -18}};
    /**
     * Number of SmoothMover effects queued for a skill, indexed by its entry's element value (the
     * range). Each mover's index in pending is also the neighbor direction it aims at, so indexes
     * 4 and up find no unit. Example: range 2 queues 4 movers covering the target, the slots on
     * either side of it in its row and the slot across.
     */
    public static final int[] moveCounts = new int[]{12, 1, 4, 6};
    /**
     * Phase of the head action: 0 takes it, 1 prepares units, 2 waits for the start animation and
     * queues movers, 3 flies movers, 4 plays them on the targets, 5 applies results, 6 plays hit
     * animations, 7 settles units and 8 dequeues.
     */
    int state = 0;
    /**
     * The action being animated, read from the queue head. Its attrs vector starts with the type
     * byte, and the layout of the rest depends on that type.
     */
    ItemAttrBlock currentAction;
    /**
     * SmoothMover effects of the current action: filled in phase 2, advanced in phases 3 and 4,
     * drawn by paint and emptied in phase 5.
     */
    Vector pending = new Vector();
    /**
     * busy and waiting latch, for a type 4 action, whether the actor and the target have finished
     * their start animation. Phase 1 clears both.
     */
    public boolean busy = false;
    public boolean waiting = false;
    /**
     * Ticks left in phase 6. Phase 5 sets it to 4 before entering that phase.
     */
    int timer = 4;

    /**
     * Seeds the use counts from the two byte arrays of readBlobs, index 0 for the player and 1 for
     * the pet. Earlier ids get larger counts, so the stored order survives sorting. Example: ids
     * {7, 3, 9} become {7,3}, {3,2}, {9,1}.
     */
    public Autopilot(BattleCanvas battleCanvas) {
        this.game = battleCanvas;
        byte[][] readBlobs = this.game.readBlobs();
        this.counts = new int[readBlobs[0].length][2];
        for (int i = 0; i < this.counts.length; i++) {
            this.counts[i][0] = readBlobs[0][i];
            this.counts[i][1] = readBlobs[0].length - i;
        }
        this.altCounts = new int[readBlobs[1].length][2];
        for (int i = 0; i < this.altCounts.length; i++) {
            this.altCounts[i][0] = readBlobs[1][i];
            this.altCounts[i][1] = readBlobs[1].length - i;
        }
    }

    /**
     * Called at the end of phases 0, 3, 4, 5 and 8, after a type 8 action in phase 1, and when the
     * queue is empty. Unlike refreshSprites, it chooses each living unit's pose before advancing
     * its frame.
     */
    public final void updateSprites() {
        // ownSide and otherSide may be null here; refreshSprites has no such check. Dead units only
        // run updateAnim. Living ones pick the skill or idle pose from moved and then advance a
        // frame.
        for (int i = 0; this.game.ownSide != null && i < this.game.ownSide.length; i++) {
            if (this.game.ownSide[i] != null) {
                if (this.game.ownSide[i].dead) {
                    this.game.ownSide[i].updateAnim();
                } else {
                    if (this.game.ownSide[i].moved) {
                        this.game.ownSide[i].playSkillAnim();
                    } else {
                        this.game.ownSide[i].playIdleAnim();
                    }
                    this.game.ownSide[i].advanceFrame();
                }
            }
        }
        for (int i = 0; this.game.otherSide != null && i < this.game.otherSide.length; i++) {
            if (this.game.otherSide[i] != null) {
                if (this.game.otherSide[i].dead) {
                    this.game.otherSide[i].updateAnim();
                } else {
                    if (this.game.otherSide[i].moved) {
                        this.game.otherSide[i].playSkillAnim();
                    } else {
                        this.game.otherSide[i].playIdleAnim();
                    }
                    this.game.otherSide[i].advanceFrame();
                }
            }
        }
    }

    /**
     * Advances one frame for each living unit without choosing a pose, so the pose set earlier
     * keeps playing. Unlike updateSprites, both side arrays must be non-null here.
     */
    public final void refreshSprites() {
        for (int i = 0; i < this.game.ownSide.length; i++) {
            if (this.game.ownSide[i] != null && !this.game.ownSide[i].dead) {
                this.game.ownSide[i].advanceFrame();
            }
        }
        for (int i = 0; i < this.game.otherSide.length; i++) {
            if (this.game.otherSide[i] != null && !this.game.otherSide[i].dead) {
                this.game.otherSide[i].advanceFrame();
            }
        }
    }

    // Advances the action at the head of the queue by one phase; state holds the current phase.
    public final void runStep() {
        // With an empty queue only the sprites animate. With a non-empty queue each call handles
        // exactly one phase and returns, so the caller must keep calling it every tick.
        if (this.game.actionQueue.size() > 0) {
            // Phase 0, or no action held, takes the head without removing it. Only phase 8 removes
            // it, so the same action is read in every phase.
            if (this.state == 0 || this.currentAction == null) {
                this.currentAction = (ItemAttrBlock) this.game.actionQueue.firstElement();
                this.state = 1;
                updateSprites();
                return;
            }
            BattleUnit battleUnit;
            if (this.state == 1) {
                // Phase 1 moves on to phase 2 by default. The busy and waiting latches are cleared
                // here so a type 4 action starts with both unset.
                byte type = ((Byte) this.currentAction.attrs.elementAt(0)).byteValue();
                this.state = 2;
                this.busy = false;
                this.waiting = false;
                // Type 8 clears moved on every unit, so updateSprites shows them in the idle pose
                // again. This branch calls updateSprites instead of the refreshSprites at the end
                // of the phase.
                if (type == 8) {
                    for (int i = 0; i < this.game.ownSide.length; i++) {
                        if (this.game.ownSide[i] != null) {
                            this.game.ownSide[i].moved = false;
                        }
                    }
                    for (int i = 0; i < this.game.otherSide.length; i++) {
                        if (this.game.otherSide[i] != null) {
                            this.game.otherSide[i].moved = false;
                        }
                    }
                    updateSprites();
                    return;
                }
                if (type == 0) {
                    byte actorId = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    byte targetId = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                    byte skillId = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue();
                    BattleUnit actor = getUnit(actorId);
                    BattleUnit target = getUnit(targetId);
                    // Type 0 layout: attrs[1] is the actor, attrs[2] the target, attrs[3] the
                    // skill id (0 for none) and attrs[4] the skill level starting at 1. Units with
                    // mode 0 or 1 that use no skill are first placed beside the target, at the
                    // target's offset.
                    if ((actor.mode == 1 || actor.mode == 0) && skillId == 0) {
                        actor.posX = target.posX + getOffset(targetId)[0];
                        actor.posY = target.posY + getOffset(targetId)[1];
                    }
                } else if (type == 3) {
                    byte unitId = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    byte fleeResult = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                    BattleUnit unit = getUnit(unitId);
                    // velX is +600 for a unit on the own side and -600 otherwise. The unit
                    // faces the opposite way from the facing it takes when acting in phase 2.
                    unit.velX = (unitId * this.game.targetIndex > 0) ? 600 : -600;
                    if (unit.mode == 2) {
                        unit.count = (unitId * this.game.targetIndex > 0) ? UiUtil.slotEighth : UiUtil.slotThird;
                    } else {
                        unit.count = (unitId * this.game.targetIndex > 0) ? 0 : 4;
                    }
                    // Type 3 stays in phase 1 and repeats each tick until posX passes a limit.
                    // attrs[2] at 0 waits for posX outside 0 to 320. Any other value stops the
                    // unit once it leaves 10 to 310 and puts it back on its home point. Both cases
                    // stop velX and go to phase 5.
                    this.state = 1;
                    if (fleeResult == 0) {
                        if (unit.posX < 0 || unit.posX > 320) {
                            this.state = 5;
                            unit.velX = 0;
                        }
                    } else if (unit.posX < 10 || unit.posX > 310) {
                        this.state = 5;
                        unit.velX = 0;
                        // Math.abs(unitId) - 1 is the slot index, and the row of pointLists is
                        // chosen by the same side test as getUnit.
                        unit.posX = UiUtil.pointLists[(unitId * this.game.targetIndex > 0) ? 1 : 0][Math.abs(unitId) - 1][0];
                        unit.posY = UiUtil.pointLists[(unitId * this.game.targetIndex > 0) ? 1 : 0][Math.abs(unitId) - 1][1];
                    }
                } else if (type == 2) {
                    // Type 2 marks the unit moved, so the next updateSprites plays its skill pose.
                    // Phase 5 sets the same flag again.
                    getUnit(((Byte) this.currentAction.attrs.elementAt(1)).byteValue()).moved = true;
                }
                // Every type except 8 ends phase 1 here, which advances frames without changing
                // poses.
                refreshSprites();
                return;
            } else if (this.state == 2) {
                byte type;
                // Phase 2 waits until the actor's playIdleAnim returns true before queuing movers.
                // Until then the state stays 2 and the same branch runs next tick. Types other
                // than 0, 7 and 4 go straight to phase 5.
                if ((type = ((Byte) this.currentAction.attrs.elementAt(0)).byteValue()) == 0) {
                    byte actorId = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    byte skillId = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue();
                    byte skillLevel = ((Byte) this.currentAction.attrs.elementAt(4)).byteValue();
                    // Without a skill (id 0) these defaults apply: category 1 and range 1, which
                    // means one mover and then phase 4.
                    int category = 1;
                    int range = 1;
                    String description = "0";
                    if (skillId != 0) {
                        NpcData skill;
                        // skillLevel starts at 1, so level 1 reads entries[0]. category decides
                        // between phase 3 and phase 4, and the entry's element is the range index
                        // into moveCounts.
                        category = (skill = GameDataLoader.findSkill(skillId, GameDataLoader.skills)).entries[skillLevel - 1].category;
                        range = skill.entries[skillLevel - 1].element;
                        description = skill.description;
                    }
                    if ((battleUnit = getUnit(actorId)).playIdleAnim()) {
                        // Category 3 goes through phase 3, so the movers fly out from the actor.
                        // Any other category starts them on the targets in phase 4.
                        this.state = (category == 3) ? 3 : 4;

                        for (int i = 0; i < moveCounts[range]; i++) {
                            this.pending.addElement(new SmoothMover(skillId, description, this.game.resources[11]));
                        }
                        if (battleUnit.mode == 2) {
                            battleUnit.count = (actorId * this.game.targetIndex > 0) ? UiUtil.slotNineteenth : UiUtil.slotTwenty;
                        } else {
                            battleUnit.count = (actorId * this.game.targetIndex > 0) ? 4 : 0;
                        }
                    }
                } else if (type == 7) {
                    // Type 7 uses the fixed skill 47 with one mover and skips the flight phase.
                    byte actorId = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    NpcData skill = GameDataLoader.findSkill((byte) 47, GameDataLoader.skills);
                    String description = skill.description;
                    if ((battleUnit = getUnit(actorId)).playIdleAnim()) {
                        this.state = 4;
                        for (int j = 0; j < moveCounts[1]; j++) {
                            this.pending.addElement(new SmoothMover((byte) 47, description, this.game.resources[11]));
                        }
                        if (battleUnit.mode == 2) {
                            battleUnit.count = (actorId * this.game.targetIndex > 0) ? UiUtil.slotNineteenth : UiUtil.slotTwenty;
                        } else {
                            battleUnit.count = (actorId * this.game.targetIndex > 0) ? 4 : 0;
                        }
                    }
                } else if (type == 4) {
                    // Type 4 needs both the actor and the target to finish their start animation.
                    // Each latch is set once and then left alone, so either unit may finish first
                    // over several ticks. Only then are six movers queued and phase 4 entered.
                    byte actorId = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    byte targetId = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                    byte skillId;
                    // For type 4 the skill id is read from attrs[4], not from attrs[3] as in type
                    // 0.
                    NpcData skill = GameDataLoader.findSkill(skillId = ((Byte) this.currentAction.attrs.elementAt(4)).byteValue(), GameDataLoader.skills);
                    BattleUnit actor = getUnit(actorId);
                    BattleUnit target = getUnit(targetId);
                    if (!this.busy) {
                        this.busy = actor.playIdleAnim();
                        if (this.busy) {
                            if (actor.mode == 2) {
                                actor.count = (actorId * this.game.targetIndex > 0) ? UiUtil.slotNineteenth : UiUtil.slotTwenty;
                            } else {
                                actor.count = (actorId * this.game.targetIndex > 0) ? 4 : 0;
                            }
                        }
                    }
                    if (!this.waiting) {
                        this.waiting = target.playIdleAnim();
                        if (this.waiting) {
                            if (target.mode == 2) {
                                // The target's values are swapped compared with the actor's rule:
                                // a target on the own side gets slotTwenty or 0, where an actor
                                // would get slotNineteenth or 4.
                                target.count = (targetId * this.game.targetIndex > 0) ? UiUtil.slotTwenty : UiUtil.slotNineteenth;
                            } else {
                                target.count = (targetId * this.game.targetIndex > 0) ? 0 : 4;
                            }
                        }
                    }
                    if (this.busy && this.waiting) {
                        this.state = 4;
                        for (int k = 0; k < moveCounts[3]; k++) {
                            this.pending.addElement(new SmoothMover(skillId, skill.description, this.game.resources[11]));
                        }
                    }
                } else {
                    // Every other type, including 1, 2, 5 and 8, moves on to phase 5 without
                    // queuing movers.
                    this.state = 5;
                }

                refreshSprites();
                return;
            } else if (this.state == 3) {
                // Phase 3 is entered only for type 0 actions of category 3. Mover i aims at the
                // target's neighbor in direction i (see getUnitAt) and starts from the actor's
                // position plus the actor's offset.
                byte actorId = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                byte targetId = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                byte skillId = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue();
                byte skillLevel = ((Byte) this.currentAction.attrs.elementAt(4)).byteValue();
                int range = 1;
                BattleUnit actor = getUnit(actorId);
                // The offset row is chosen by the actor's id, so the start point sits beside the
                // actor rather than at its home point.
                int[] offset = getOffset(actorId);
                if (skillId != 0) {
                    NpcData skill = GameDataLoader.findSkill(skillId, GameDataLoader.skills);
                    range = skill.entries[skillLevel - 1].element;
                }
                if (range != 0 || range != 3) {
                    boolean arrived = true;
                    for (int i = 0; i < this.pending.size(); i++) {
                        final SmoothMover mover;
                        // The stages are 0 new, 1 flying, 9 at target and 10 finished. A mover
                        // with no unit in its direction skips straight to 9.
                        if ((mover = (SmoothMover) this.pending.elementAt(i)).stage == 0) {
                            BattleUnit target;
                            if ((target = getUnitAt(targetId, i)) != null) {
                                mover.active = true;
                                mover.currentX = actor.posX + offset[0];
                                mover.currentY = actor.posY + offset[1];
                                mover.stage = 1;
                            } else {
                                mover.stage = 9;
                            }
                        } else if (mover.stage == 1) {
                            BattleUnit target;
                            // moveTowards is called once per tick for each flying mover, and true
                            // marks arrival. While the aimed slot is empty the mover waits at
                            // stage 1.
                            if ((target = getUnitAt(targetId, i)) != null && mover.moveTowards(target.posX, target.posY)) {
                                mover.stage = 9;
                            }
                        }
                        if (mover.stage != 9) {
                            arrived = false;
                        }
                    }
                    // Phase 4 starts only once every mover has reached stage 9.
                    if (arrived) {
                        this.state = 4;
                    }
                }
                updateSprites();
                return;
            } else if (this.state == 4) {
                // Phase 4 plays the movers on their targets. A mover still at stage 0 (coming
                // straight from phase 2) is placed on its aimed unit. A mover at stage 9 ends at
                // stage 10 once isComplete returns true or its slot empties. Phase 5 follows when
                // every mover is at stage 10.
                byte type = ((Byte) this.currentAction.attrs.elementAt(0)).byteValue();
                byte actorId = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                byte targetId = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                int skillLevel;
                byte skillId;
                // Type 7 keeps other data at attrs[3] and attrs[4], so skill 47 at level 1 is used
                // instead of reading them.
                if (type == 7) {
                    skillId = 47;
                    skillLevel = 1;
                } else {
                    skillId = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue();
                    skillLevel = ((Byte) this.currentAction.attrs.elementAt(4)).byteValue();
                }
                int actorMode = (battleUnit = getUnit(actorId)).mode;
                int range = 1;
                // A mode 1 actor without a skill ends the animation here, but the mover loop
                // below still runs this tick.
                if (actorMode == 1 && skillId == 0) {
                    this.state = 5;
                }
                if (skillId != 0) {
                    NpcData skill;
                    range = (skill = GameDataLoader.findSkill(skillId, GameDataLoader.skills)).entries[skillLevel - 1].element;
                }
                if (range != 0 || range != 3) {
                    boolean finished = true;
                    for (int i = 0; i < this.pending.size(); i++) {
                        final SmoothMover mover;
                        if ((mover = (SmoothMover) this.pending.elementAt(i)).stage == 0) {
                            BattleUnit target;
                            if ((target = getUnitAt(targetId, i)) != null) {
                                mover.active = true;
                                mover.currentX = target.posX;
                                mover.currentY = target.posY;
                                mover.stage = 9;
                            } else {
                                mover.stage = 10;
                            }
                        } else if (mover.stage == 9) {
                            if (getUnitAt(targetId, i) != null) {
                                if (mover.isComplete()) {
                                    mover.active = false;
                                    mover.stage = 10;
                                }
                            } else {
                                mover.stage = 10;
                            }
                        }
                        if (mover.stage != 10) {
                            finished = false;
                        }
                    }
                    if (finished) {
                        this.state = 5;
                    }
                }
                updateSprites();
                return;
            } else if (this.state == 5) {
                // Phase 5 ends the effects and then applies the action's results through
                // game.applyUpdate. Most types keep a count byte followed by that many
                // CharacterSkills objects, each type at its own position in attrs.
                for (int i = 0; i < this.pending.size(); i++) {
                    ((SmoothMover) this.pending.elementAt(i)).active = false;
                }
                this.pending.removeAllElements();
                byte type;
                if ((type = ((Byte) this.currentAction.attrs.elementAt(0)).byteValue()) == 0) {
                    // attrs[6] is a Short. A positive amount becomes a rank 4 update for the actor
                    // at attrs[1], with the effect pair {1, -amount}. Example: amount 15 gives {1,
                    // -15}, and amount 0 adds nothing.
                    short amount = ((Short) this.currentAction.attrs.elementAt(6)).shortValue();
                    byte unitId = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    if (amount > 0) {
                        final CharacterSkills update = new CharacterSkills();
                        update.id = unitId;
                        update.effects.addElement(new int[]{1, -amount});
                        update.rank = 4;
                        this.game.applyUpdate(update);
                    }
                    // attrs[7] counts the updates stored from attrs[8] on. Example: a count of 2
                    // applies attrs[8] and then attrs[9].
                    byte updateCount = ((Byte) this.currentAction.attrs.elementAt(7)).byteValue();
                    for (int i = 0; i < updateCount; i++) {
                        this.game.applyUpdate((CharacterSkills) this.currentAction.attrs.elementAt(8 + i));
                    }
                } else if (type == 1) {
                    // Type 1 uses an item. The inventory changes only when the user id equals
                    // targetIndex, the id the type 3 branch treats as the player. The count of the
                    // Item at attrs[4] is then removed from itemSlots[attrs[3]] through consume.
                    byte userId = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    final Item item = (Item) this.currentAction.attrs.elementAt(4);
                    byte slot = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue();
                    if (userId == this.game.targetIndex) {
                        this.game.player.itemSlots[slot] = consume(this.game.player.itemSlots[slot], item.getCount());
                    }
                    // Type 1 keeps its update count at attrs[5] and its updates from attrs[6].
                    byte updateCount = ((Byte) this.currentAction.attrs.elementAt(5)).byteValue();
                    for (int i = 0; i < updateCount; i++) {
                        this.game.applyUpdate((CharacterSkills) this.currentAction.attrs.elementAt(6 + i));
                    }
                } else if (type == 2) {
                    getUnit(((Byte) this.currentAction.attrs.elementAt(1)).byteValue()).moved = true;
                } else if (type == 3) {
                    byte unitId = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    battleUnit = getUnit(unitId);
                    // attrs[2] at 0 removes the unit from its side's array. getUnit was read
                    // first, so battleUnit can still be used after its slot is nulled.
                    if (((Byte) this.currentAction.attrs.elementAt(2)).byteValue() == 0) {
                        if (unitId * this.game.targetIndex > 0) {
                            this.game.ownSide[Math.abs(unitId) - 1] = null;
                        } else {
                            this.game.otherSide[Math.abs(unitId) - 1] = null;
                        }
                        // For mode 2 units the battle state and team are rebuilt. The player's
                        // own removal ends the battle. Any other unit on the own side is
                        // looked up in team.info by getExp(), and the battle ends if it is not
                        // found.
                        if (battleUnit.mode == 2) {
                            if (unitId == this.game.targetIndex) {
                                this.game.inBattle = false;
                                this.game.player.inTeam = false;
                                this.game.player.isLeader = false;
                                this.game.team = null;
                            } else if (unitId * this.game.targetIndex > 0) {
                                FriendNode root;
                                if ((root = this.game.team.info.removeFriend(battleUnit.getExp())) == null) {
                                    this.game.inBattle = false;
                                    this.game.player.inTeam = false;
                                    this.game.player.isLeader = false;
                                    this.game.team = null;
                                } else if (root.id == this.game.player.id) {
                                    this.game.inBattle = root.hasChildren;
                                    this.game.player.inTeam = root.hasChildren;
                                    this.game.player.isLeader = root.isExpanded;
                                    if (!this.game.player.inTeam) {
                                        this.game.team = null;
                                    } else {
                                        this.game.team = new Actor(root, this.game.resources[1]);
                                    }
                                } else {
                                    this.game.inBattle = root.hasChildren;
                                    this.game.player.inTeam = root.hasChildren;
                                    this.game.player.isLeader = false;
                                    this.game.team = new Actor(root, this.game.resources[1]);
                                }
                            }
                        }
                    }
                } else if (type == 4) {
                    // Type 4 keeps its update count at attrs[9] and its updates from attrs[10].
                    byte updateCount = ((Byte) this.currentAction.attrs.elementAt(9)).byteValue();
                    for (int i = 0; i < updateCount; i++) {
                        this.game.applyUpdate((CharacterSkills) this.currentAction.attrs.elementAt(10 + i));
                    }
                } else if (type == 5) {
                    // Type 5 keeps its update count at attrs[2] and its updates from attrs[3].
                    byte updateCount = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                    for (int i = 0; i < updateCount; i++) {
                        this.game.applyUpdate((CharacterSkills) this.currentAction.attrs.elementAt(3 + i));
                    }
                } else if (type == 7) {
                    byte unitId = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    final byte removedId = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                    final boolean remove = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue() == 0;
                    final short amount = ((Short) this.currentAction.attrs.elementAt(4)).shortValue();
                    if (remove) {
                        // Type 7: attrs[2] is an otherSide slot that is cleared when attrs[3] is 0.
                        // attrs[4] is applied to attrs[1] the same way as the type 0 amount.
                        this.game.otherSide[Math.abs(removedId) - 1] = null;
                    }
                    if (amount > 0) {
                        final CharacterSkills update = new CharacterSkills();
                        update.id = unitId;
                        update.effects.addElement(new int[]{1, -amount});
                        update.rank = 4;
                        this.game.applyUpdate(update);
                    }
                }
                // Every type reaches phase 6 here, including 2 and 8, with a four-tick timer.
                this.state = 6;
                this.timer = 4;
                updateSprites();
                return;
            } else if (this.state == 6) {
                // Phase 6 spends four ticks playing the attack animation on each unit whose
                // pending actions include an update of rank 1, 2 or 3. The tick that finds the
                // timer at 0 only moves to phase 7, without animating.
                if (this.timer > 0) {
                    --this.timer;
                    for (int i = 0; i < this.game.ownSide.length; ++i) {
                        if (this.game.ownSide[i] != null) {
                            boolean attacking = false;
                            for (int j = 0; j < this.game.ownSide[i].pendingActions.size(); ++j) {
                                final CharacterSkills update;
                                // Rank 4, the rank used for the amount updates built in phase 5,
                                // does not start the animation here.
                                if ((update = (CharacterSkills) this.game.ownSide[i].pendingActions.elementAt(j)).rank == 1 || update.rank == 3 || update.rank == 2) {
                                    attacking = true;
                                    break;
                                }
                            }
                            if (attacking) {
                                this.game.ownSide[i].playAttackAnim();
                            }
                        }
                    }
                    for (int i = 0; i < this.game.otherSide.length; ++i) {
                        if (this.game.otherSide[i] != null) {
                            boolean attacking = false;
                            for (int j = 0; j < this.game.otherSide[i].pendingActions.size(); ++j) {
                                final CharacterSkills update;
                                if ((update = (CharacterSkills) this.game.otherSide[i].pendingActions.elementAt(j)).rank == 1 || update.rank == 3 || update.rank == 2) {
                                    attacking = true;
                                    break;
                                }
                            }
                            if (attacking) {
                                this.game.otherSide[i].playAttackAnim();
                            }
                        }
                    }
                    refreshSprites();
                    return;
                }
                this.state = 7;
                return;
            } else if (this.state == 7) {
                // Phase 7 puts every unit back on its home point each tick and repeats until no
                // unit has pending actions and every unit at 0 hp or below is marked dead.
                resetPositions();
                boolean unsettled = false;
                for (int i = 0; i < this.game.ownSide.length; ++i) {
                    if (this.game.ownSide[i] != null && (this.game.ownSide[i].pendingActions.size() > 0 || (this.game.ownSide[i].getHp() <= 0 && !this.game.ownSide[i].dead))) {
                        unsettled = true;
                        if (this.game.ownSide[i].getHp() <= 0) {
                            if (!this.game.ownSide[i].dead) {
                                this.game.ownSide[i].advanceFrame();
                                // dead becomes true only when playGuardAnim returns true. Until
                                // then the unit plays that animation again each tick, and after it
                                // updateAnim takes over.
                                this.game.ownSide[i].dead = this.game.ownSide[i].playGuardAnim();
                            }
                            if (this.game.ownSide[i].dead) {
                                this.game.ownSide[i].updateAnim();
                            }
                        } else {
                            // A unit with hp above 0 that still has pending actions is cleared of
                            // dead and shown idle.
                            this.game.ownSide[i].dead = false;
                            this.game.ownSide[i].playIdleAnim();
                            this.game.ownSide[i].advanceFrame();
                        }
                    }
                }
                for (int i = 0; i < this.game.otherSide.length; ++i) {
                    if (this.game.otherSide[i] != null && (this.game.otherSide[i].pendingActions.size() > 0 || (this.game.otherSide[i].getHp() <= 0 && !this.game.otherSide[i].dead))) {
                        unsettled = true;
                        if (this.game.otherSide[i].getHp() <= 0) {
                            if (!this.game.otherSide[i].dead) {
                                this.game.otherSide[i].advanceFrame();
                                this.game.otherSide[i].dead = this.game.otherSide[i].playGuardAnim();
                            }
                            if (this.game.otherSide[i].dead) {
                                this.game.otherSide[i].updateAnim();
                            }
                        } else {
                            this.game.otherSide[i].dead = false;
                            this.game.otherSide[i].playIdleAnim();
                            this.game.otherSide[i].advanceFrame();
                        }
                    }
                }
                // unsettled stays false only when no unit in either array still needs settling.
                if (!unsettled) {
                    this.state = 8;
                }
                return;
            } else if (this.state == 8) {
                // The head leaves the queue only here. When campSide is 0, otherSide units at 0 hp
                // or defeated are removed afterwards.
                this.game.actionQueue.removeElementAt(0);
                this.state = 0;
                updateSprites();
                if (this.game.campSide == 0) {
                    for (int i = 0; i < this.game.otherSide.length; ++i) {
                        // idleFlag removes a unit here just as hp at 0 or below does. canApply
                        // also rejects such units unless evenDefeated is set.
                        if (this.game.otherSide[i] != null && (this.game.otherSide[i].getHp() <= 0 || this.game.otherSide[i].idleFlag)) {
                            this.game.otherSide[i] = null;
                        }
                    }
                }
                return;
            }
        } else {
            updateSprites();
        }
    }

    /**
     * Called on every tick of phase 7. It also undoes the type 0 placement beside the target made
     * in phase 1.
     */
    public final void resetPositions() {
        for (int i = 0; i < this.game.ownSide.length; i++) {
            if (this.game.ownSide[i] != null) {
                // ownSide slot i uses pointLists[1][i] and otherSide slot i uses pointLists[0][i].
                // Phase 1 type 3 snaps units with the same mapping.
                this.game.ownSide[i].posX = UiUtil.pointLists[1][i][0];
                this.game.ownSide[i].posY = UiUtil.pointLists[1][i][1];
            }
        }
        for (int i = 0; i < this.game.otherSide.length; i++) {
            if (this.game.otherSide[i] != null) {
                this.game.otherSide[i].posX = UiUtil.pointLists[0][i][0];
                this.game.otherSide[i].posY = UiUtil.pointLists[0][i][1];
            }
        }
    }

    /**
     * Draws the movers in queue order, so later movers are painted over earlier ones.
     */
    public final void paint(Graphics graphics) {
        if (this.pending != null && this.pending.size() > 0) {
            for (int i = 0; i < this.pending.size(); i++) {
                ((SmoothMover) this.pending.elementAt(i)).draw(graphics);
            }
        }
    }

    /**
     * Unit ids are signed and start at 1, and they are read relative to targetIndex. An id with
     * the same sign as targetIndex names ownSide[|id| - 1]; the other sign names otherSide[|id| -
     * 1]. Example: targetIndex 2, id -3 gives otherSide[2]; targetIndex -2, id -3 gives ownSide[2].
     */
    public final BattleUnit getUnit(byte id) {
        if (this.game.targetIndex > 0) {
            if (id > 0) {
                // Precondition: id is nonzero and |id| is within the chosen array. A null result
                // means an empty slot.
                return this.game.ownSide[id - 1];
            }
            return this.game.otherSide[-1 * id - 1];
        } else {
            if (id < 0) {
                return this.game.ownSide[-1 * id - 1];
            }
            return this.game.otherSide[id - 1];
        }
    }

    /**
     * Picks the side by the same sign test as getUnit. It then returns the unit in the slot that
     * neighbor gives, or null when that slot is off the grid, beyond the array or empty. Example:
     * id 5 on the own side with direction 3 gives slot 4, then 1, so ownSide[1].
     */
    public final BattleUnit getUnitAt(byte id, int direction) {
        BattleUnit[] side;
        if (id * this.game.targetIndex > 0) {
            side = this.game.ownSide;
        } else {
            side = this.game.otherSide;
        }
        byte slot;
        if ((slot = (byte) this.neighbor((byte) (Math.abs(id) - 1), direction)) >= 0 && slot < side.length) {
            return side[slot];
        }
        return null;
    }

    // Slot next to the given slot in the given direction on a 2x3 grid, or -1 if there is none.
    public final int neighbor(byte slot, int direction) {
        // Slots 0-2 form one row and 3-5 the other. Direction 0 is the slot itself, 1 one step
        // down in the row, 2 one step up, 3 the same column in the other row. Example: slot 4 gives
        // 3, 5 and 1 for directions 1 to 3; slot 3 with direction 1 gives -1.
        switch (direction) {
            case 0: {
                return slot;
            }
            case 1: {
                if (slot == 3 || slot == 0) {
                    return -1;
                }
                return slot - 1;
            }
            case 2: {
                if (slot == 2 || slot == 5) {
                    return -1;
                }
                return slot + 1;
            }
            case 3: {
                if (slot < 3) {
                    return slot + 3;
                }
                return slot - 3;
            }
            // Any direction outside 0 to 3, such as mover indexes 4 to 11, yields -1, so getUnitAt
            // returns null.
            default: {
                return -1;
            }
        }
    }

    /**
     * Uses the same side rule as getUnit. Example: targetIndex 1 and id 2 give offsets[7] = {-15,
     * -10}.
     */
    public final int[] getOffset(byte id) {
        if (this.game.targetIndex > 0) {
            if (id > 0) {
                return Autopilot.offsets[id - 1 + 6];
            }
            return Autopilot.offsets[-1 * id - 1];
        } else {
            if (id < 0) {
                return Autopilot.offsets[-1 * id - 1 + 6];
            }
            return Autopilot.offsets[id - 1];
        }
    }

    public static final Item consume(final Item item, final byte amount) {
        byte count;
        // Removes amount from the item's count. Example: count 5 and amount 2 calls setRefine(3)
        // and returns the same item; count 2 and amount 2 returns null, which empties the slot. An
        // item of type 0 or less with more than amount left comes back unchanged.
        if ((count = item.getCount()) - amount > 0) {
            if (item.type > 0) {
                item.setRefine((byte) (count - amount));
            }
        } else if (count - amount <= 0) {
            return null;
        }
        return item;
    }

    /**
     * n is a cell of the twelve-cell target grid: 0 to 5 are otherSide slots and 6 to 11 ownSide
     * slots, matching the rows of offsets. The cell becomes a signed id relative to targetIndex so
     * getUnit and checkFlags can read it. Example: targetIndex -1 and n 2 give index 2 and id -3,
     * flipped to 3, which getUnit reads as otherSide[2].
     */
    public final boolean canApply(final byte actorId, int n, Object o) {
        int index = (n >= 6) ? (n - 6) : n;
        byte targetId = (byte) ((index + 1) * ((n >= 6) ? 1 : -1));
        // Cells 12 and up give |id| of 7 or more and are rejected.
        if ((targetId *= ((this.game.targetIndex < 0) ? -1 : 1)) != 0 && targetId <= 6 && targetId >= -6) {
            // From here n holds the target mask. An object of any other type leaves it 0, which
            // checkFlags rejects.
            n = 0;
            boolean evenDefeated = false;
            final BattleUnit target = this.getUnit(targetId);
            // The object chooses the target mask. A plain Integer uses 112, which is 0x10, 0x20
            // and 0x40, so it can only target the other side; items and skills carry their own
            // mask. evenDefeated lets a defeated or 0-hp unit still be chosen.
            if (o instanceof Integer) {
                n = 112;
                evenDefeated = false;
            } else if (o instanceof Item) {
                n = ((Item) o).getTemplate().getFlagBits();
                evenDefeated = ((Item) o).getTemplate().hasSkill;
            } else if (o instanceof SkillInfo) {
                n = ((SkillInfo) o).getData().entries[((SkillInfo) o).skillLevel - 1].tier;
                evenDefeated = ((SkillInfo) o).getData().entries[((SkillInfo) o).skillLevel - 1].alive;
            }
            o = null;
            // The target must exist and be either alive (no idleFlag and hp above 0) or allowed by
            // evenDefeated.
            if (target != null && (!target.idleFlag && target.getHp() > 0 || evenDefeated)) {
                return this.checkFlags(targetId, actorId, n);
            }
            return false;
        }
        return false;
    }

    /**
     * targetId is the target, actorId the acting unit and mask a bit mask. Any matching bit accepts
     * the target; id 0 or an empty target slot rejects it. |id| 1-3 is the first row and 4-6 the
     * second.
     */
    public final boolean checkFlags(final int targetId, final int actorId, final int mask) {
        if (targetId == 0) {
            return false;
        }
        if (((targetId * this.game.targetIndex > 0) ? this.game.ownSide[Math.abs(targetId) - 1] : this.game.otherSide[Math.abs(targetId) - 1]) == null) {
            return false;
        }
        boolean accepted = false;
        // 0x1 accepts only the actor itself.
        if ((mask & 0x1) != 0x0 && targetId == actorId) {
            accepted = true;
        }
        // 0x2 accepts the slot three further on the same sign as the actor: actor 2 accepts 5 and
        // actor -1 accepts -4.
        if ((mask & 0x2) != 0x0 && targetId == actorId + ((actorId < 0) ? -3 : 3)) {
            accepted = true;
        }
        // 0x4 and 0x8 accept the first or the second row of the actor's own side. The side is
        // judged by sign against actorId, not against targetIndex.
        if ((mask & 0x4) != 0x0 && targetId * actorId > 0 && Math.abs(targetId) - 1 < 3) {
            accepted = true;
        }
        if ((mask & 0x8) != 0x0 && targetId * actorId > 0 && Math.abs(targetId) - 1 >= 3) {
            accepted = true;
        }
        // 0x10 accepts any slot of the opposite side when campSide is 0. 0x20 and 0x40 split the
        // opposite side by row and apply only when campSide is 1.
        if ((mask & 0x10) != 0x0 && targetId * actorId < 0 && this.game.campSide == 0) {
            accepted = true;
        }
        if ((mask & 0x20) != 0x0 && targetId * actorId < 0 && Math.abs(targetId) - 1 < 3 && this.game.campSide == 1) {
            accepted = true;
        }
        if ((mask & 0x40) != 0x0 && targetId * actorId < 0 && Math.abs(targetId) - 1 >= 3 && this.game.campSide == 1) {
            accepted = true;
        }
        return accepted;
    }

    /**
     * Records one use of skill id for the player, or for the pet when pet is true. A known id has
     * its count raised. A new id is appended as {id, 1} after the rows are copied into an array
     * one longer, which keeps the same row arrays. Example: {7,3},{3,2} plus id 9 becomes
     * {7,3},{3,2},{9,1}.
     */
    public final void addCount(final boolean pet, final byte id) {
        if (pet) {
            boolean found = false;
            for (int i = 0; i < this.altCounts.length; ++i) {
                if (this.altCounts[i][0] == id) {
                    ++this.altCounts[i][1];
                    found = true;
                    break;
                }
            }
            if (!found) {
                final int[][] old;
                System.arraycopy(old = this.altCounts, 0, this.altCounts = new int[old.length + 1][2], 0, old.length);
                this.altCounts[old.length][0] = id;
                this.altCounts[old.length][1] = 1;
            }
        } else {
            boolean found = false;
            for (int i = 0; i < this.counts.length; ++i) {
                if (this.counts[i][0] == id) {
                    ++this.counts[i][1];
                    found = true;
                    break;
                }
            }
            if (!found) {
                final int[][] old;
                System.arraycopy(old = this.counts, 0, this.counts = new int[old.length + 1][2], 0, old.length);
                this.counts[old.length][0] = id;
                this.counts[old.length][1] = 1;
            }
        }
    }

    /**
     * Sorts the rows in place by row[1], largest first, by insertion. Each row moves in front of
     * the first earlier row with a strictly smaller count, shifting the rows between them right.
     * Ties keep their order. Example: {a,2},{b,5},{c,2} becomes {b,5},{a,2},{c,2}.
     */
    public static final void sortByCount(final int[][] array) {
        for (int i = 1; i < array.length; ++i) {
            final int[] entry = array[i];
            for (int j = 0; j < i; ++j) {
                if (entry[1] > array[j][1]) {
                    System.arraycopy(array, j, array, j + 1, i - j);
                    array[j] = entry;
                    break;
                }
            }
        }
    }

    /**
     * Returns the use count of id from the pet or player table, or 0 when the id was never
     * recorded. Recorded counts start at 1, so unrecorded skills sort after every recorded one.
     */
    public final int getCount(final boolean pet, final byte id) {
        if (pet) {
            for (int i = 0; i < this.altCounts.length; ++i) {
                if (this.altCounts[i][0] == id) {
                    return this.altCounts[i][1];
                }
            }
            return 0;
        }
        for (int j = 0; j < this.counts.length; ++j) {
            if (this.counts[j][0] == id) {
                return this.counts[j][1];
            }
        }
        return 0;
    }

    /**
     * Returns the first SkillInfo with this id among the pet profile's skills or the player's
     * learnedSkills, or null. The pet branch expects getPetProfile to return a profile.
     */
    public final SkillInfo findLearnedSkill(final boolean pet, final byte id) {
        if (pet) {
            final PlayerProfile petProfile = this.game.player.getPetProfile();
            for (int i = 0; i < petProfile.skills.length; ++i) {
                if (petProfile.skills[i].skillId == id) {
                    return petProfile.skills[i];
                }
            }
            return null;
        }
        for (int j = 0; j < this.game.player.learnedSkills.length; ++j) {
            if (this.game.player.learnedSkills[j].skillId == id) {
                return this.game.player.learnedSkills[j];
            }
        }
        return null;
    }

    /**
     * Rebuilds playerSkills from the player's skills and petSkills from the pet's skills,
     * most-used first. A skill is listed only if its rank is not 4, its level is at least 1, and
     * its current level's cost (extra) is strictly below player.mp (pet.gold for the pet).
     */
    public final void refreshLists() {
        this.game.playerSkills.removeAllElements();
        this.game.petSkills.removeAllElements();
        // The vector holds {skillId, use count} pairs. It is copied into an array for sorting and
        // later reused for the pet.
        final Vector vector = new Vector();
        for (int i = 0; i < this.game.player.learnedSkills.length; ++i) {
            // extra of the current level must be strictly below mp. Example: with mp 10, a skill
            // costing 10 is left out and one costing 9 is listed.
            if (this.game.player.learnedSkills[i].getData().rank != 4 && this.game.player.learnedSkills[i].skillLevel > 0 && this.game.player.learnedSkills[i].getData().entries[this.game.player.learnedSkills[i].skillLevel - 1].extra < this.game.player.mp) {
                vector.addElement(new int[]{this.game.player.learnedSkills[i].skillId, this.getCount(false, this.game.player.learnedSkills[i].skillId)});
            }
        }
        final int[][] ranked = new int[vector.size()][];
        vector.copyInto(ranked);
        sortByCount(ranked);
        for (int j = 0; j < ranked.length; ++j) {
            // Each sorted id is mapped back to its SkillInfo, which is found because the id came
            // from the same learnedSkills array.
            this.game.playerSkills.addElement(this.findLearnedSkill(false, (byte) ranked[j][0]));
        }
        final PlayerProfile petProfile;
        // Without a pet profile, petSkills stays empty.
        if ((petProfile = this.game.player.getPetProfile()) != null) {
            vector.removeAllElements();
            for (int k = 0; k < petProfile.skills.length; ++k) {
                // The pet uses the same rule, with the pet profile's gold in place of the player's
                // mp.
                if (petProfile.skills[k].getData().rank != 4 && petProfile.skills[k].skillLevel > 0 && petProfile.skills[k].getData().entries[petProfile.skills[k].skillLevel - 1].extra < petProfile.gold) {
                    vector.addElement(new int[]{petProfile.skills[k].skillId, this.getCount(true, petProfile.skills[k].skillId)});
                }
            }
            final int[][] petRanked = new int[vector.size()][];
            vector.copyInto(petRanked);
            sortByCount(petRanked);
            for (int l = 0; l < petRanked.length; ++l) {
                this.game.petSkills.addElement(this.findLearnedSkill(true, (byte) petRanked[l][0]));
            }
        }
    }
}
