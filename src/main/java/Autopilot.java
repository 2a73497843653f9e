import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Autopilot {
    BattleCanvas game;
    public int[][] counts;
    public int[][] altCounts;

    /**
     * Six rows per side, indexed by slot: rows 0-5 serve units in otherSide and rows 6-11 units in
     * ownSide (see getOffset).
     */
    private static final int[][] offsets = new int[][]{{20, 0}, {23, 13}, {35, 12}, {17, 8}, {27, 8}, {20, 0}, {-35, -18}, {-15, -10}, {-30, -10}, {-10, -10}, {-22, -8}, {-35, -18}};
    /**
     * Indexed by a skill entry's count; gives how many movers one action spawns.
     */
    public static final int[] moveCounts = new int[]{12, 1, 4, 6};
    int state = 0;
    ItemAttrBlock currentAction;
    Vector pending = new Vector();
    /**
     * busy and waiting are set in phase 2 of type 4 once the actor (busy) or the target (waiting)
     * is idle, and cleared in phase 1.
     */
    public boolean busy = false;
    public boolean waiting = false;
    /**
     * Ticks left in phase 6, reset to 4 each time phase 5 ends.
     */
    int timer = 4;

    public Autopilot(BattleCanvas battleCanvas) {
        this.game = battleCanvas;
        byte[][] readBlobs = this.game.readBlobs();
        this.counts = new int[readBlobs[0].length][2];
        for (int i = 0; i < this.counts.length; i++) {
            this.counts[i][0] = readBlobs[0][i];
            // Each list starts ranked by its stored order: the first id gets the list length as
            // its count and the last gets 1. Example: three ids get 3, 2 and 1.
            this.counts[i][1] = readBlobs[0].length - i;
        }
        this.altCounts = new int[readBlobs[1].length][2];
        for (int i = 0; i < this.altCounts.length; i++) {
            this.altCounts[i][0] = readBlobs[1][i];
            this.altCounts[i][1] = readBlobs[1].length - i;
        }
    }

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
     * Only advances frames of living units and keeps their current animation; both arrays must be
     * non-null.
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
        // Each call runs at most one phase for the head of actionQueue and then returns, so one
        // action spans many ticks. The phases are: 1 setup, 2 wait for the actor and queue movers,
        // 3 movers travel, 4 movers play at their targets, 5 apply results, 6 four ticks of hit
        // animation, 7 wait for units to settle, 8 dequeue and go back to 0. In every phase
        // attrs[0] holds the action type.
        if (this.game.actionQueue.size() > 0) {
            // A null currentAction restarts from the head even in mid-phase. The head is only read
            // here and is removed in phase 8, so the same element stays current throughout.
            if (this.state == 0 || this.currentAction == null) {
                this.currentAction = (ItemAttrBlock) this.game.actionQueue.firstElement();
                this.state = 1;
                updateSprites();
                return;
            }
            BattleUnit battleUnit;
            if (this.state == 1) {
                int intValue = ((Byte) this.currentAction.attrs.elementAt(0)).byteValue();
                // Phase 2 is the default next step; type 3 below sets it back to 1 so that it
                // repeats. busy and waiting are cleared here because type 4 latches them across
                // ticks in phase 2.
                this.state = 2;
                this.busy = false;
                this.waiting = false;
                // Type 8 clears moved on every unit, so in updateSprites all units go back to the
                // idle animation instead of the skill one.
                if (intValue == 8) {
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
                if (intValue == 0) {
                    int intValue2 = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    int intValue3 = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                    int intValue4 = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue();
                    BattleUnit piece = getPiece((byte) intValue2);
                    BattleUnit piece2 = getPiece((byte) intValue3);
                    // Type 0 layout: attrs[1] is the actor, attrs[2] the target, attrs[3] the
                    // skill id (0 for none) and attrs[4] the skill level starting at 1. Units with
                    // mode 0 or 1 that use no skill are first placed beside the target, at the
                    // target's offset.
                    if ((piece.mode == 1 || piece.mode == 0) && intValue4 == 0) {
                        piece.posX = piece2.posX + getOffset((byte) intValue3)[0];
                        piece.posY = piece2.posY + getOffset((byte) intValue3)[1];
                    }
                } else if (intValue == 3) {
                    int intValue5 = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    int intValue6 = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                    BattleUnit piece3 = getPiece((byte) intValue5);
                    // velX is +600 for a unit on the own side and -600 otherwise. The unit
                    // faces the opposite way from the facing it takes when acting in phase 2.
                    piece3.velX = (intValue5 * this.game.targetIndex > 0) ? 600 : -600;
                    if (piece3.mode == 2) {
                        piece3.count = (intValue5 * this.game.targetIndex > 0) ? UiUtil.slotEighth : UiUtil.slotThird;
                    } else {
                        piece3.count = (intValue5 * this.game.targetIndex > 0) ? 0 : 4;
                    }
                    // Staying in phase 1 repeats this branch every tick until the unit crosses its
                    // bound. With attrs[2] at 0 the bound is leaving 0..320. Otherwise it is
                    // leaving 10..310, and the unit is then snapped to its layout slot, the same
                    // point resetPositions uses.
                    this.state = 1;
                    if (intValue6 == 0) {
                        if (piece3.posX < 0 || piece3.posX > 320) {
                            this.state = 5;
                            piece3.velX = 0;
                        }
                    } else if (piece3.posX < 10 || piece3.posX > 310) {
                        this.state = 5;
                        piece3.velX = 0;
                        piece3.posX = UiUtil.pointLists[(intValue5 * this.game.targetIndex > 0) ? 1 : 0][Math.abs(intValue5) - 1][0];
                        piece3.posY = UiUtil.pointLists[(intValue5 * this.game.targetIndex > 0) ? 1 : 0][Math.abs(intValue5) - 1][1];
                    }
                } else if (intValue == 2) {
                    getPiece(((Byte) this.currentAction.attrs.elementAt(1)).byteValue()).moved = true;
                }
                refreshSprites();
                return;
            } else if (this.state == 2) {
                int byteValue;
                if ((byteValue = ((Byte) this.currentAction.attrs.elementAt(0)).byteValue()) == 0) {
                    int intValue7 = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                    int byteValue2 = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue();
                    int byteValue3 = ((Byte) this.currentAction.attrs.elementAt(4)).byteValue();
                    int byteValue4 = 1;
                    int byteValue5 = 1;
                    String s = "0";
                    if (byteValue2 != 0) {
                        NpcData findSkill;
                        // Level 1 reads entries[0]. Without a skill the defaults are category 1,
                        // count 1 (a single mover) and description "0".
                        byteValue4 = (findSkill = GameDataLoader.findSkill((byte) byteValue2, GameDataLoader.skills)).entries[byteValue3 - 1].category;
                        byteValue5 = findSkill.entries[byteValue3 - 1].element;
                        s = findSkill.description;
                    }
                    // Nothing happens until the actor is idle; the phase stays at 2 and this is
                    // retried on the next tick.
                    if ((battleUnit = getPiece((byte) intValue7)).playIdleAnim()) {
                        // Category 3 takes the travel phase 3, where movers fly from the actor to
                        // the targets. Every other category skips to phase 4, which shows the
                        // movers on the targets directly.
                        this.state = (byteValue4 == 3) ? 3 : 4;

                        // moveCounts[count] movers are queued: count 0 gives 12, 1 gives 1, 2
                        // gives 4 and 3 gives 6. Movers at index 4 or higher have no direction in
                        // neighbor, so they finish without being placed.
                        for (int i2 = 0; i2 < moveCounts[byteValue5]; i2++) {
                            this.pending.addElement(new SmoothMover((byte) byteValue2, s, this.game.resources[11]));
                        }
                        if (battleUnit.mode == 2) {
                            battleUnit.count = (intValue7 * this.game.targetIndex > 0) ? UiUtil.slotNineteenth : UiUtil.slotTwenty;
                        } else {
                            battleUnit.count = (intValue7 * this.game.targetIndex > 0) ? 4 : 0;
                        }
                    }
                } else if (byteValue == 7) {
                    int intValue8 = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    NpcData findSkill = GameDataLoader.findSkill((byte) 47, GameDataLoader.skills);
                    String description = findSkill.description;
                    if ((battleUnit = getPiece((byte) intValue8)).playIdleAnim()) {
                        this.state = 4;
                        for (int j = 0; j < moveCounts[1]; j++) {
                            this.pending.addElement(new SmoothMover((byte) 47, description, this.game.resources[11]));
                        }
                        if (battleUnit.mode == 2) {
                            battleUnit.count = (intValue8 * this.game.targetIndex > 0) ? UiUtil.slotNineteenth : UiUtil.slotTwenty;
                        } else {
                            battleUnit.count = (intValue8 * this.game.targetIndex > 0) ? 4 : 0;
                        }
                    }
                } else if (byteValue == 4) {
                    byte byteValue6 = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    byte byteValue7 = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                    byte n6;
                    NpcData findSkill2 = GameDataLoader.findSkill(n6 = ((Byte) this.currentAction.attrs.elementAt(4)).byteValue(), GameDataLoader.skills);
                    BattleUnit piece4 = getPiece(byteValue6);
                    BattleUnit piece5 = getPiece(byteValue7);
                    // The actor and target of type 4 may become idle on different ticks. busy and
                    // waiting latch each one so it is turned only once. The six movers
                    // (moveCounts[3]) are queued only after both have latched.
                    if (!this.busy) {
                        this.busy = piece4.playIdleAnim();
                        if (this.busy) {
                            if (piece4.mode == 2) {
                                piece4.count = (byteValue6 * this.game.targetIndex > 0) ? UiUtil.slotNineteenth : UiUtil.slotTwenty;
                            } else {
                                piece4.count = (byteValue6 * this.game.targetIndex > 0) ? 4 : 0;
                            }
                        }
                    }
                    if (!this.waiting) {
                        this.waiting = piece5.playIdleAnim();
                        if (this.waiting) {
                            if (piece5.mode == 2) {
                                // The target turns back toward the actor: its facing mapping is
                                // the reverse of the actor's.
                                piece5.count = (byteValue7 * this.game.targetIndex > 0) ? UiUtil.slotTwenty : UiUtil.slotNineteenth;
                            } else {
                                piece5.count = (byteValue7 * this.game.targetIndex > 0) ? 0 : 4;
                            }
                        }
                    }
                    if (this.busy && this.waiting) {
                        this.state = 4;
                        for (int k = 0; k < moveCounts[3]; k++) {
                            this.pending.addElement(new SmoothMover((byte) n6, findSkill2.description, this.game.resources[11]));
                        }
                    }
                } else {
                    // Any other type has no animation and goes straight to applying results.
                    this.state = 5;
                }

                refreshSprites();
                return;
            } else if (this.state == 3) {
                int intValue9 = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                int intValue10 = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                int byteValue8 = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue();
                int byteValue9 = ((Byte) this.currentAction.attrs.elementAt(4)).byteValue();
                int byteValue10 = 0;
                // Without a skill the count defaults to 1.
                int n7 = 1;
                BattleUnit piece6 = getPiece((byte) intValue9);
                // Movers start at the actor's position plus its side's offset row, so they leave
                // from beside the actor.
                int[] array = getOffset((byte) intValue9);
                if (byteValue8 != 0) {
                    NpcData findSkill3 = GameDataLoader.findSkill((byte) byteValue8, GameDataLoader.skills);
                    n7 = findSkill3.entries[byteValue9 - 1].element;
                }
                if (n7 != 0 || n7 != 3) {
                    boolean b2 = true;
                    for (int l = 0; l < this.pending.size(); l++) {
                        final SmoothMover smoothMover;
                        // mode3 steps are 0 new, 1 flying, 9 at target and 10 finished. A mover
                        // with no unit in its direction skips straight to 9.
                        if ((smoothMover = (SmoothMover) this.pending.elementAt(l)).mode3 == 0) {
                            BattleUnit piece7;
                            if ((piece7 = getPieceAt((byte) intValue10, l)) != null) {
                                smoothMover.active = true;
                                smoothMover.currentX = piece6.posX + array[0];
                                smoothMover.currentY = piece6.posY + array[1];
                                smoothMover.mode3 = 1;
                            } else {
                                smoothMover.mode3 = 9;
                            }
                        } else if (smoothMover.mode3 == 1) {
                            BattleUnit piece8;
                            // A true result from moveTowards marks arrival. The phase ends only
                            // when every mover is at 9.
                            if ((piece8 = getPieceAt((byte) intValue10, l)) != null && smoothMover.moveTowards(piece8.posX, piece8.posY)) {
                                smoothMover.mode3 = 9;
                            }
                        }
                        if (smoothMover.mode3 != 9) {
                            b2 = false;
                        }
                    }
                    if (b2) {
                        this.state = 4;
                    }
                }
                updateSprites();
                return;
            } else if (this.state == 4) {
                int intValue11 = ((Byte) this.currentAction.attrs.elementAt(0)).byteValue();
                int intValue12 = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                int intValue13 = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                int n9;
                byte byteValue11;
                // Type 7 has no skill or level attributes, so it always uses skill 47 at level 1.
                if (intValue11 == 7) {
                    byteValue11 = 47;
                    n9 = 1;
                } else {
                    byteValue11 = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue();
                    n9 = ((Byte) this.currentAction.attrs.elementAt(4)).byteValue();
                }
                int b4 = (battleUnit = getPiece((byte) intValue12)).mode;
                int n11 = 1;
                // A mode 1 actor without a skill ends the animation here, but the mover loop
                // below still runs this tick.
                if (b4 == 1 && byteValue11 == 0) {
                    this.state = 5;
                }
                String description2 = null;
                if (byteValue11 != 0) {
                    NpcData findSkill4;
                    n11 = (findSkill4 = GameDataLoader.findSkill(byteValue11, GameDataLoader.skills)).entries[n9 - 1].element;
                }
                if (n11 != 0 || n11 != 3) {
                    boolean b5 = true;
                    for (int n12 = 0; n12 < this.pending.size(); n12++) {
                        final SmoothMover smoothMover2;
                        // Movers coming from phase 3 are already at 9 and only wait for
                        // isComplete. Fresh movers from phase 2 are placed on their unit and go to
                        // 9 in one step. A mover whose unit has gone finishes at once.
                        if ((smoothMover2 = (SmoothMover) this.pending.elementAt(n12)).mode3 == 0) {
                            BattleUnit piece9;
                            if ((piece9 = getPieceAt((byte) intValue13, n12)) != null) {
                                smoothMover2.active = true;
                                smoothMover2.currentX = piece9.posX;
                                smoothMover2.currentY = piece9.posY;
                                smoothMover2.mode3 = 9;
                            } else {
                                smoothMover2.mode3 = 10;
                            }
                        } else if (smoothMover2.mode3 == 9) {
                            BattleUnit piece10;
                            if ((piece10 = getPieceAt((byte) intValue13, n12)) != null) {
                                if (smoothMover2.isComplete()) {
                                    smoothMover2.active = false;
                                    smoothMover2.mode3 = 10;
                                }
                            } else {
                                smoothMover2.mode3 = 10;
                            }
                        }
                        if (smoothMover2.mode3 != 10) {
                            b5 = false;
                        }
                    }
                    if (b5) {
                        this.state = 5;
                    }
                }
                updateSprites();
                return;
            } else if (this.state == 5) {
                // Movers are released and dropped before results are applied, so paint draws
                // nothing from here on.
                for (int n13 = 0; n13 < this.pending.size(); n13++) {
                    ((SmoothMover) this.pending.elementAt(n13)).active = false;
                }
                this.pending.removeAllElements();
                byte byteValue12;
                // attrs[6] is a Short amount. When positive, it is applied to the unit in attrs[1]
                // as effect {1, -amount} with rank 4. attrs[7] is the number of CharacterSkills
                // updates stored from attrs[8]; for example, 2 reads attrs[8] and attrs[9].
                if ((byteValue12 = ((Byte) this.currentAction.attrs.elementAt(0)).byteValue()) == 0) {
                    short shortValue = ((Short) this.currentAction.attrs.elementAt(6)).shortValue();
                    byte byteValue13 = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    if (shortValue > 0) {
                        final CharacterSkills such = new CharacterSkills();
                        such.id = byteValue13;
                        such.effects.addElement(new int[]{1, -shortValue});
                        such.rank = 4;
                        this.game.applyUpdate(such);
                    }
                    byte byteValue14 = ((Byte) this.currentAction.attrs.elementAt(7)).byteValue();
                    for (int n15 = 0; n15 < byteValue14; n15++) {
                        final CharacterSkills such2 = (CharacterSkills) this.currentAction.attrs.elementAt(8 + n15);
                        this.game.applyUpdate(such2);
                    }
                } else if (byteValue12 == 1) {
                    // Type 1: attrs[1] is the user, attrs[3] the inventory slot, attrs[4] the Item
                    // used and attrs[5] the number of updates stored from attrs[6]. Only a use by
                    // the player itself (user equal to targetIndex) consumes from the inventory.
                    byte byteValue15 = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    final Item item = (Item) this.currentAction.attrs.elementAt(4);
                    byte byteValue16 = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue();
                    if (byteValue15 == this.game.targetIndex) {
                        this.game.player.itemSlots[byteValue16] = consume(this.game.player.itemSlots[byteValue16], item.getCount());
                    }
                    byte byteValue17 = ((Byte) this.currentAction.attrs.elementAt(5)).byteValue();
                    for (int n18 = 0; n18 < byteValue17; n18++) {
                        final CharacterSkills such3 = (CharacterSkills) this.currentAction.attrs.elementAt(6 + n18);
                        this.game.applyUpdate(such3);
                    }
                } else if (byteValue12 == 2) {
                    getPiece(((Byte) this.currentAction.attrs.elementAt(1)).byteValue()).moved = true;
                } else if (byteValue12 == 3) {
                    byte byteValue18 = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    byte byteValue19;
                    battleUnit = getPiece(byteValue18);
                    // attrs[2] at 0 removes the unit from its side's array. getPiece was read
                    // first, so battleUnit can still be used after its slot is nulled.
                    if ((byteValue19 = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue()) == 0) {
                        if (byteValue18 * this.game.targetIndex > 0) {
                            this.game.ownSide[Math.abs(byteValue18) - 1] = null;
                        } else {
                            this.game.otherSide[Math.abs(byteValue18) - 1] = null;
                        }
                        // For mode 2 units the battle state and panel are rebuilt. The player's
                        // own removal ends the battle. Any other unit on the own side is
                        // looked up in panel.info by getExp(), and the battle ends if it is not
                        // found.
                        if (battleUnit.mode == 2) {
                            if (byteValue18 == this.game.targetIndex) {
                                this.game.inBattle = false;
                                this.game.player.inTeam = false;
                                this.game.player.isLeader = false;
                                this.game.panel = null;
                            } else if (byteValue18 * this.game.targetIndex > 0) {
                                FriendNode findById;
                                if ((findById = this.game.panel.info.removeFriend(battleUnit.getExp())) == null) {
                                    this.game.inBattle = false;
                                    this.game.player.inTeam = false;
                                    this.game.player.isLeader = false;
                                    this.game.panel = null;
                                } else if (findById.id == this.game.player.id) {
                                    this.game.inBattle = findById.hasChildren;
                                    this.game.player.inTeam = findById.hasChildren;
                                    this.game.player.isLeader = findById.isExpanded;
                                    if (!this.game.player.inTeam) {
                                        this.game.panel = null;
                                    } else {
                                        this.game.panel = new Actor(findById, this.game.resources[1]);
                                    }
                                } else {
                                    this.game.inBattle = findById.hasChildren;
                                    this.game.player.inTeam = findById.hasChildren;
                                    this.game.player.isLeader = false;
                                    this.game.panel = new Actor(findById, this.game.resources[1]);
                                }
                            }
                        }
                    }
                } else if (byteValue12 == 4) {
                    // Types 4 and 5 differ only in where the update count sits. Type 4 uses
                    // attrs[9] with updates from attrs[10]; type 5 uses attrs[2] with updates from
                    // attrs[3].
                    int byteValue20 = ((Byte) this.currentAction.attrs.elementAt(9)).byteValue();
                    for (int n23 = 0; n23 < byteValue20; n23++) {
                        final CharacterSkills such4 = (CharacterSkills) this.currentAction.attrs.elementAt(10 + n23);
                        this.game.applyUpdate(such4);
                    }
                } else if (byteValue12 == 5) {
                    int byteValue21 = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                    for (int n24 = 0; n24 < byteValue21; n24++) {
                        final CharacterSkills such5 = (CharacterSkills) this.currentAction.attrs.elementAt(3 + n24);
                        this.game.applyUpdate(such5);
                    }
                } else if (byteValue12 == 7) {
                    byte byteValue22 = ((Byte) this.currentAction.attrs.elementAt(1)).byteValue();
                    final byte byteValue23 = ((Byte) this.currentAction.attrs.elementAt(2)).byteValue();
                    final boolean b6 = ((Byte) this.currentAction.attrs.elementAt(3)).byteValue() == 0;
                    final short shortValue2 = ((Short) this.currentAction.attrs.elementAt(4)).shortValue();
                    if (b6) {
                        // Type 7: attrs[2] is an otherSide slot that is cleared when attrs[3] is 0.
                        // attrs[4] is applied to attrs[1] the same way as the type 0 amount.
                        this.game.otherSide[Math.abs(byteValue23) - 1] = null;
                    }
                    if (shortValue2 > 0) {
                        final CharacterSkills such6 = new CharacterSkills();
                        such6.id = byteValue22;
                        such6.effects.addElement(new int[]{1, -shortValue2});
                        such6.rank = 4;
                        this.game.applyUpdate(such6);
                    }
                }
                this.state = 6;
                this.timer = 4;
                updateSprites();
                return;
            } else if (this.state == 6) {
                // For four ticks, every unit with a pending update of rank 1, 2 or 3 plays its
                // attack animation each tick. Rank 4 updates, such as the amounts built in phase
                // 5, don't trigger it. The tick that ends the countdown moves to 7 without
                // updating sprites.
                if (this.timer > 0) {
                    --this.timer;
                    for (int n30 = 0; n30 < this.game.ownSide.length; ++n30) {
                        if (this.game.ownSide[n30] != null) {
                            boolean b7 = false;
                            for (int n31 = 0; n31 < this.game.ownSide[n30].pendingActions.size(); ++n31) {
                                final CharacterSkills such7;
                                if ((such7 = (CharacterSkills) this.game.ownSide[n30].pendingActions.elementAt(n31)).rank == 1 || such7.rank == 3 || such7.rank == 2) {
                                    b7 = true;
                                    break;
                                }
                            }
                            if (b7) {
                                this.game.ownSide[n30].playAttackAnim();
                            }
                        }
                    }
                    for (int n32 = 0; n32 < this.game.otherSide.length; ++n32) {
                        if (this.game.otherSide[n32] != null) {
                            boolean b8 = false;
                            for (int n33 = 0; n33 < this.game.otherSide[n32].pendingActions.size(); ++n33) {
                                final CharacterSkills such8;
                                if ((such8 = (CharacterSkills) this.game.otherSide[n32].pendingActions.elementAt(n33)).rank == 1 || such8.rank == 3 || such8.rank == 2) {
                                    b8 = true;
                                    break;
                                }
                            }
                            if (b8) {
                                this.game.otherSide[n32].playAttackAnim();
                            }
                        }
                    }
                    refreshSprites();
                    return;
                }
                this.state = 7;
                return;
            } else if (this.state == 7) {
                // Units are snapped back to their layout slots on every tick of this phase.
                resetPositions();
                boolean b9 = false;
                for (int n34 = 0; n34 < this.game.ownSide.length; ++n34) {
                    // A unit keeps this phase open while it still has pending updates, or while it
                    // is at 0 hp and its guard animation has not finished. dead becomes true only
                    // when playGuardAnim returns true. A unit with hp above 0 has dead cleared.
                    if (this.game.ownSide[n34] != null && (this.game.ownSide[n34].pendingActions.size() > 0 || (this.game.ownSide[n34].getHp() <= 0 && !this.game.ownSide[n34].dead))) {
                        b9 = true;
                        if (this.game.ownSide[n34].getHp() <= 0) {
                            if (!this.game.ownSide[n34].dead) {
                                this.game.ownSide[n34].advanceFrame();
                                this.game.ownSide[n34].dead = this.game.ownSide[n34].playGuardAnim();
                            }
                            if (this.game.ownSide[n34].dead) {
                                this.game.ownSide[n34].updateAnim();
                            }
                        } else {
                            this.game.ownSide[n34].dead = false;
                            this.game.ownSide[n34].playIdleAnim();
                            this.game.ownSide[n34].advanceFrame();
                        }
                    }
                }
                for (int n35 = 0; n35 < this.game.otherSide.length; ++n35) {
                    if (this.game.otherSide[n35] != null && (this.game.otherSide[n35].pendingActions.size() > 0 || (this.game.otherSide[n35].getHp() <= 0 && !this.game.otherSide[n35].dead))) {
                        b9 = true;
                        if (this.game.otherSide[n35].getHp() <= 0) {
                            if (!this.game.otherSide[n35].dead) {
                                this.game.otherSide[n35].advanceFrame();
                                this.game.otherSide[n35].dead = this.game.otherSide[n35].playGuardAnim();
                            }
                            if (this.game.otherSide[n35].dead) {
                                this.game.otherSide[n35].updateAnim();
                            }
                        } else {
                            this.game.otherSide[n35].dead = false;
                            this.game.otherSide[n35].playIdleAnim();
                            this.game.otherSide[n35].advanceFrame();
                        }
                    }
                }
                if (!b9) {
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
                    for (int n36 = 0; n36 < this.game.otherSide.length; ++n36) {
                        if (this.game.otherSide[n36] != null && (this.game.otherSide[n36].getHp() <= 0 || this.game.otherSide[n36].idleFlag)) {
                            this.game.otherSide[n36] = null;
                        }
                    }
                }
                return;
            }
        } else {
            // With nothing queued, sprites still animate.
            updateSprites();
        }
    }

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

    public final void paint(Graphics graphics) {
        // Movers draw in queue order, so later ones overlap earlier ones.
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
    public final BattleUnit getPiece(byte b) {
        if (this.game.targetIndex > 0) {
            if (b > 0) {
                return this.game.ownSide[b - 1];
            }
            return this.game.otherSide[-1 * b - 1];
        } else {
            if (b < 0) {
                return this.game.ownSide[-1 * b - 1];
            }
            return this.game.otherSide[b - 1];
        }
    }

    public final BattleUnit getPieceAt(byte b, int n) {
        BattleUnit[] array;
        if (b * this.game.targetIndex > 0) {
            array = this.game.ownSide;
        } else {
            array = this.game.otherSide;
        }
        byte n2;
        // The direction is the mover's index in pending. Mover 0 hits the target itself, 1 and 2
        // its neighbours in the row, and 3 the slot in the other row. Any higher index, or a
        // missing neighbour, gives null.
        if ((n2 = (byte) this.neighbor((byte) (Math.abs(b) - 1), n)) >= 0 && n2 < array.length) {
            return array[n2];
        }
        return null;
    }

    // Slot next to b in the given direction on a 2x3 grid, or -1 if there is none.
    public final int neighbor(byte b, int n) {
        // Slots 0-2 form one row and 3-5 the other. Direction 0 is b itself, 1 one step down in
        // the row, 2 one step up, 3 the same column in the other row. Example: b 4 gives 3, 5 and
        // 1 for directions 1 to 3; b 3 with direction 1 gives -1.
        byte n3 = b;
        switch (n) {
            case 0: {
                return n3;
            }
            case 1: {
                if (n3 == 3 || n3 == 0) {
                    return -1;
                }
                return n3 - 1;
            }
            case 2: {
                if (n3 == 2 || n3 == 5) {
                    return -1;
                }
                return n3 + 1;
            }
            case 3: {
                if (n3 < 3) {
                    return n3 + 3;
                }
                return n3 - 3;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Uses the same side rule as getPiece. Example: targetIndex 1 and id 2 give offsets[7] = {-15,
     * -10}.
     */
    public final int[] getOffset(byte b) {
        if (this.game.targetIndex > 0) {
            if (b > 0) {
                return Autopilot.offsets[b - 1 + 6];
            }
            return Autopilot.offsets[-1 * b - 1];
        } else {
            if (b < 0) {
                return Autopilot.offsets[-1 * b - 1 + 6];
            }
            return Autopilot.offsets[b - 1];
        }
    }

    public static final Item consume(final Item item, final byte b) {
        byte count;
        // Removes b from the item's count. Example: count 5 and b 2 calls setRefine(3) and returns
        // the same item; count 2 and b 2 returns null, which empties the slot. An item of type 0
        // or less with more than b left comes back unchanged.
        if ((count = item.getCount()) - b > 0) {
            if (item.type > 0) {
                item.setRefine((byte) (count - b));
            }
        } else if (count - b <= 0) {
            return null;
        }
        return item;
    }

    public final boolean canApply(final byte b, int n, Object o) {
        // Slot n from 0 to 11 becomes a signed id. Slots 0-5 become -1..-6 and slots 6-11 become
        // 1..6, and the sign flips when targetIndex is negative. Example: n 7 gives 2, or -2 with
        // a negative targetIndex.
        int n2 = (n >= 6) ? (n - 6) : n;
        byte b2 = (byte) ((n2 + 1) * ((n >= 6) ? 1 : -1));
        if ((b2 *= ((this.game.targetIndex < 0) ? -1 : 1)) != 0 && b2 <= 6 && b2 >= -6) {
            n = 0;
            boolean b3 = false;
            final BattleUnit piece = this.getPiece(b2);
            // The object chooses the target mask. A plain Integer uses 112, which is 0x10, 0x20
            // and 0x40, so it can only target the other side; items and skills carry their own
            // mask. b3 lets a defeated or 0-hp unit still be chosen.
            if (o instanceof Integer) {
                n = 112;
                b3 = false;
            } else if (o instanceof Item) {
                n = ((Item) o).getTemplate().getFlagBits();
                b3 = ((Item) o).getTemplate().hasSkill;
            } else if (o instanceof SkillInfo) {
                n = ((SkillInfo) o).getData().entries[((SkillInfo) o).skillLevel - 1].tier;
                b3 = ((SkillInfo) o).getData().entries[((SkillInfo) o).skillLevel - 1].alive;
            }
            o = null;
            if (piece != null && (!piece.idleFlag && piece.getHp() > 0 || b3)) {
                return this.checkFlags(b2, b, n);
            }
            return false;
        }
        return false;
    }

    /**
     * n is the target id, n2 the acting id and n3 a bit mask. Any matching bit accepts the target;
     * id 0 or an empty target slot rejects it. |id| 1-3 is the first row and 4-6 the second.
     */
    public final boolean checkFlags(final int n, final int n2, final int n3) {
        if (n == 0) {
            return false;
        }
        if (((n * this.game.targetIndex > 0) ? this.game.ownSide[Math.abs(n) - 1] : this.game.otherSide[Math.abs(n) - 1]) == null) {
            return false;
        }
        boolean b = false;
        // Bits: 0x1 is the actor itself. 0x2 is the slot three further in the actor's sign (2
        // gives 5, -1 gives -4). 0x4 and 0x8 are the own side's first or second row. 0x10 is any
        // opposing unit when campSide is 0. 0x20 and 0x40 are the opposing first or second row
        // when campSide is 1.
        if ((n3 & 0x1) != 0x0 && n == n2) {
            b = true;
        }
        if ((n3 & 0x2) != 0x0 && n == n2 + ((n2 < 0) ? -3 : 3)) {
            b = true;
        }
        if ((n3 & 0x4) != 0x0 && n * n2 > 0 && Math.abs(n) - 1 < 3) {
            b = true;
        }
        if ((n3 & 0x8) != 0x0 && n * n2 > 0 && Math.abs(n) - 1 >= 3) {
            b = true;
        }
        if ((n3 & 0x10) != 0x0 && n * n2 < 0 && this.game.campSide == 0) {
            b = true;
        }
        if ((n3 & 0x20) != 0x0 && n * n2 < 0 && Math.abs(n) - 1 < 3 && this.game.campSide == 1) {
            b = true;
        }
        if ((n3 & 0x40) != 0x0 && n * n2 < 0 && Math.abs(n) - 1 >= 3 && this.game.campSide == 1) {
            b = true;
        }
        return b;
    }

    /**
     * true counts pet skill uses in altCounts; false counts the player's in counts. An unknown id
     * is appended with count 1, growing the array by one.
     */
    public final void addCount(final boolean b, final byte b2) {
        if (b) {
            boolean b3 = false;
            for (int n = 0; n < this.altCounts.length; ++n) {
                if (this.altCounts[n][0] == b2) {
                    final int[] array = this.altCounts[n];
                    final int n2 = 1;
                    ++array[n2];
                    b3 = true;
                    break;
                }
            }
            if (!b3) {
                final int[][] altCounts;
                System.arraycopy(altCounts = this.altCounts, 0, this.altCounts = new int[altCounts.length + 1][2], 0, altCounts.length);
                this.altCounts[altCounts.length][0] = b2;
                this.altCounts[altCounts.length][1] = 1;
            }
        } else {
            boolean b4 = false;
            for (int n3 = 0; n3 < this.counts.length; ++n3) {
                if (this.counts[n3][0] == b2) {
                    final int[] array2 = this.counts[n3];
                    final int n4 = 1;
                    ++array2[n4];
                    b4 = true;
                    break;
                }
            }
            if (!b4) {
                final int[][] counts;
                System.arraycopy(counts = this.counts, 0, this.counts = new int[counts.length + 1][2], 0, counts.length);
                this.counts[counts.length][0] = b2;
                this.counts[counts.length][1] = 1;
            }
        }
    }

    /**
     * This is a descending insertion sort on [1], done in place. An element moves only in front of
     * a strictly smaller count, so equal counts keep their order. Example: counts 2, 5, 5 for a,
     * b, c sort to b, c, a.
     */
    public static final void sortByCount(final int[][] array) {
        for (int i = 1; i < array.length; ++i) {
            final int[] array2 = array[i];
            for (int j = 0; j < i; ++j) {
                if (array2[1] > array[j][1]) {
                    System.arraycopy(array, j, array, j + 1, i - j);
                    array[j] = array2;
                    break;
                }
            }
        }
    }

    /**
     * Returns 0 for an id not yet counted.
     */
    public final int getCount(final boolean b, final byte b2) {
        if (b) {
            for (int i = 0; i < this.altCounts.length; ++i) {
                if (this.altCounts[i][0] == b2) {
                    return this.altCounts[i][1];
                }
            }
            return 0;
        }
        for (int j = 0; j < this.counts.length; ++j) {
            if (this.counts[j][0] == b2) {
                return this.counts[j][1];
            }
        }
        return 0;
    }

    /**
     * true searches the pet's skills and false the player's; returns null if no skill has that
     * type.
     */
    public final SkillInfo findItem(final boolean b, final byte b2) {
        if (b) {
            final PlayerProfile petProfile = this.game.player.getPetProfile();
            for (int i = 0; i < petProfile.skills.length; ++i) {
                if (petProfile.skills[i].skillId == b2) {
                    return petProfile.skills[i];
                }
            }
            return null;
        }
        for (int j = 0; j < this.game.player.learnedSkills.length; ++j) {
            if (this.game.player.learnedSkills[j].skillId == b2) {
                return this.game.player.learnedSkills[j];
            }
        }
        return null;
    }

    /**
     * Rebuilds leftTargets from the player's skills and rightTargets from the pet's skills,
     * most-used first. A skill is listed only if its rank is not 4, its level is at least 1, and
     * its current level's cost (extra) is strictly below player.attack2 (pet.gold for the pet).
     */
    public final void refreshLists() {
        this.game.leftTargets.removeAllElements();
        this.game.rightTargets.removeAllElements();
        final Vector<int[]> vector = new Vector<int[]>();
        for (int i = 0; i < this.game.player.learnedSkills.length; ++i) {
            if (this.game.player.learnedSkills[i].getData().rank != 4 && this.game.player.learnedSkills[i].skillLevel > 0 && this.game.player.learnedSkills[i].getData().entries[this.game.player.learnedSkills[i].skillLevel - 1].extra < this.game.player.attack2) {
                vector.addElement(new int[]{this.game.player.learnedSkills[i].skillId, this.getCount(false, this.game.player.learnedSkills[i].skillId)});
            }
        }
        final int[][] array = new int[vector.size()][];
        vector.copyInto(array);
        sortByCount(array);
        for (int j = 0; j < array.length; ++j) {
            this.game.leftTargets.addElement(this.findItem(false, (byte) array[j][0]));
        }
        final PlayerProfile petProfile;
        // Without a pet profile, rightTargets stays empty.
        if ((petProfile = this.game.player.getPetProfile()) != null) {
            vector.removeAllElements();
            for (int k = 0; k < petProfile.skills.length; ++k) {
                if (petProfile.skills[k].getData().rank != 4 && petProfile.skills[k].skillLevel > 0 && petProfile.skills[k].getData().entries[petProfile.skills[k].skillLevel - 1].extra < petProfile.gold) {
                    vector.addElement(new int[]{petProfile.skills[k].skillId, this.getCount(true, petProfile.skills[k].skillId)});
                }
            }
            final int[][] array2 = new int[vector.size()][];
            vector.copyInto(array2);
            sortByCount(array2);
            for (int l = 0; l < array2.length; ++l) {
                this.game.rightTargets.addElement(this.findItem(true, (byte) array2[l][0]));
            }
        }
    }
}
