import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Bag and item actions, equipment, skills and pets, from the world menu, with the stand-in. */
public class CharacterTest {
    static final short SWORD = (short) 0x8001;
    GameHarness h;
    MapState p;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    /** A new role (2 小红药, a 木剑, skill 重击 1, one pet out), then world menu item 0 背包, 1 技能 or 2 宠物. */
    void open(String name, int menuItem) throws Exception {
        h = GameHarness.start();
        h.enterWorld(name);
        p = h.game().player;
        h.press(-5);
        for (int i = 0; i < menuItem; i++) {
            h.press(-2);
        }
        h.press(-5);
    }

    /** FIRE on the selected bag row, then the action at that row of its menu. */
    void act(int action) throws Exception {
        h.press(-5);
        for (int i = 0; i < action; i++) {
            h.press(-2);
        }
        h.press(-5);
    }

    @Test
    public void aPotionUsedOnSelfHealsAndIsUsedUp() throws Exception {
        open("bag1", 0);
        GameHarness.server().setRoleLevelAndHp("bag1", 1, 50);
        assertEquals(30, h.game().screenState);
        act(0); // 对自己使用
        GameHarness.waitFor(() -> p.itemSlots[0].getCount() == 1 && p.hp == 80, 5000);
    }

    @Test
    public void aWeaponIsEquippedAndTakenOff() throws Exception {
        open("bag2", 0);
        h.press(-2);
        act(0); // 装备物品
        GameHarness.waitFor(() -> p.spriteSlots[0] != null && p.spriteSlots[0].type == SWORD && p.itemSlots[1] == null, 5000);
        h.press(-4); // the equipment page
        assertEquals(32, h.game().screenState);
        h.press(-5); // 卸下
        GameHarness.waitFor(() -> p.spriteSlots[0] == null && p.itemSlots[1].type == SWORD, 5000);
        Item best = p.itemSlots[1].copy();
        best.quality = 4; // the highest of QUALITY_SCALES
        assertEquals(Item.QUALITY_COLORS[4], best.getDescriptions(p)[0].color);
    }

    @Test
    public void discardEmptiesTheSlotAndArrangeCloses() throws Exception {
        open("bag3", 0);
        act(2); // 丢弃物品 (after the two uses)
        GameHarness.waitFor(() -> p.itemSlots[0] == null && p.itemSlots[1].type == SWORD, 5000);
        h.press(-2);
        act(2); // 整理装备栏 (after 装备, 丢弃)
        GameHarness.waitFor(() -> p.itemSlots[0] != null && p.itemSlots[0].type == SWORD && p.itemSlots[1] == null, 5000);
    }

    @Test
    public void aSkillUpgradesOnlyAtTheLevelItNeeds() throws Exception {
        open("skill1", 1);
        assertEquals(33, h.game().screenState);
        h.press(-6); // A: level 2 needs player level 3
        GameHarness.waitFor(() -> h.game().screenState == 15 && h.game().npcLines[0].equals("等级不足,需要3级"), 5000);
        assertEquals(1, p.learnedSkills[0].skillLevel);
        h.press(-5); // closes the message
        GameHarness.waitFor(() -> h.game().screenState == 33, 3000);
        GameHarness.server().setRoleLevelAndHp("skill1", 3, 100);
        h.press(-5);
        GameHarness.waitFor(() -> p.learnedSkills[0].skillLevel == 2, 5000);
    }

    @Test
    public void thePetOutRestsAndIsChosenAgain() throws Exception {
        open("pet1", 2);
        assertSame(p.pets[0], p.getPetProfile());
        h.press(-5);
        GameHarness.waitFor(() -> p.pets[0].stage == 0 && p.getPetProfile() == null, 5000);
        h.press(-5);
        GameHarness.waitFor(() -> p.getPetProfile() == p.pets[0], 5000);
    }
}
