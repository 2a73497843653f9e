import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles against monsters on 郊外 (map 2), driven with keys: one new role walks into forced
 * encounters (GameStandIn.forceEncounter; the walk report starts them as a random one would).
 */
public class BattleTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, B = -7;
    static final String ROLE = "fighter";
    static GameHarness h;

    @BeforeClass
    public static void enterWorld() throws Exception {
        h = GameHarness.start();
        h.enterWorld(ROLE);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    static void await(String path, String value) {
        GameHarness.waitFor(() -> value.equals(h.value(path)), 20000);
    }

    static int num(String path) {
        return Integer.parseInt(h.value(path));
    }

    static void hold(int key, String path, String value) throws Exception {
        h.display().keyPressed(key);
        try {
            await(path, value);
        } finally {
            h.display().keyReleased(key);
        }
    }

    /** Meets monsters of these levels on map 2, walking there from the village first if needed. */
    static void encounter(int... levels) throws Exception {
        GameHarness.server().forceEncounter(ROLE, levels);
        if (num("game.player.attack") == 1) { // from (100, 100) below the wall block to the warp
            h.display().keyPressed(DOWN);
            GameHarness.waitFor(() -> num("game.player.speed") >= 156, 10000);
            h.display().keyReleased(DOWN);
            hold(RIGHT, "game.player.attack", "2");
        }
        hold(num("game.player.defense") < 200 ? RIGHT : LEFT, "game.inputMode", "10");
        assertEquals(levels.length, GameHarness.server().roleStatus(ROLE)[5] == 1 ? monsters() : -1);
    }

    static int monsters() {
        int n = 0;
        for (int i = 0; i < 6; i++) {
            n += "null".equals(h.value("game.otherSide." + i)) ? 0 : 1;
        }
        return n;
    }

    /** Waits for the command menu or the result screen; returns battleState (1 or 5). */
    static int turn() {
        GameHarness.waitFor(() -> num("game.battleState") == 1 || num("game.battleState") == 5, 60000);
        return num("game.battleState");
    }

    /** Attacks (FIRE on 攻击, FIRE on the first valid target) with the player and the pet until the end. */
    static void fightToEnd() throws Exception {
        while (turn() == 1) {
            h.press(FIRE);
            h.press(FIRE);
        }
    }

    /** Closes the result screen; the stand-in is told (BATTLE_CLOSED) and the world is back. */
    static void close(String title) throws Exception {
        assertEquals(title, h.value("game.resultTitle()"));
        h.press(FIRE);
        await("game.inputMode", "8");
        GameHarness.waitFor(() -> GameHarness.server().roleStatus(ROLE)[5] == 0, 10000);
    }

    @Test
    public void battleWonByAttacking() throws Exception {
        int exp = GameHarness.server().roleStatus(ROLE)[2];
        encounter(1);
        BattleUnit unit = null; // the player or the pet, no longer drawn once the battle is over
        for (int i = 5; i >= 0; i--) unit = h.game().ownSide[i] != null ? h.game().ownSide[i] : unit;
        fightToEnd();
        assertEquals("10", h.value("game.roleResult.version")); // experience for a level 1 monster
        close("战斗胜利");
        assertEquals(exp + 10, GameHarness.server().roleStatus(ROLE)[2]);
        assertEquals("2", h.value("game.player.attack"));
        // A hit result that cannot be shown, dropped on the tick that would end its display.
        unit.pendingActions.addElement(new CharacterSkills());
        ((CharacterSkills) unit.pendingActions.lastElement()).rank = 4;
        unit.actionTick = 9;
        unit.updateAnim();
        assertEquals(0, unit.actionTick);
    }

    @Test
    public void skillCostsMpAndIsCounted() throws Exception {
        encounter(1);
        int mp = GameHarness.server().roleStatus(ROLE)[1];
        turn();
        h.press(DOWN);
        h.press(FIRE); // 技能: the list holds 重击
        assertEquals("重击", h.value("game.battleList.firstElement().getData().nameText"));
        int level = num("game.battleList.firstElement().skillLevel"); // 2 once the level allowed the upgrade
        int cost = num("game.battleList.firstElement().getData().entries." + (level - 1) + ".extra");
        h.press(FIRE);
        h.press(FIRE); // on the monster
        assertEquals("1", h.value("game.autopilot.counts.0.0")); // addCount: skill 1 used
        fightToEnd();
        close("战斗胜利");
        assertEquals(mp - cost, GameHarness.server().roleStatus(ROLE)[1]);
        assertEquals("1", h.value("game.readBlobs().0.0")); // the use count went to the record store
        // A skill effect flying to a target straight below it.
        SmoothMover effect = new SmoothMover((byte) 47, GameDataLoader.findSkill((byte) 47, GameDataLoader.skills).description, h.game().resources[11]);
        for (int i = 0; i < 4 && !effect.moveTowards(0, 30); i++);
        assertEquals(30, effect.currentY);
    }

    @Test
    public void itemFromTheBag() throws Exception {
        encounter(1);
        int potions = GameHarness.server().roleStatus(ROLE)[4];
        int slot0 = num("game.player.itemSlots.0.getCount()");
        turn();
        h.press(DOWN);
        h.press(DOWN);
        h.press(FIRE); // 物品: 小红药
        h.press(FIRE);
        assertEquals("7", h.value("game.targetSlot")); // the player itself, the first valid target
        h.press(FIRE);
        h.press(FIRE); // the pet attacks
        h.press(FIRE);
        assertEquals(1, turn());
        assertEquals(potions - 1, GameHarness.server().roleStatus(ROLE)[4]);
        assertEquals(slot0 - 1, num("game.player.itemSlots.0.getCount()"));
        fightToEnd();
        close("战斗胜利");
    }

    @Test
    public void experienceFromBattlesRaisesTheLevelASkillUpgradeNeeds() throws Exception {
        encounter(2, 2); // 40 experience: two levels
        fightToEnd();
        close("战斗胜利");
        GameHarness.waitFor(() -> num("game.player.level") >= 3, 10000);
        h.press(FIRE);
        h.press(DOWN);
        h.press(FIRE); // the world menu: 技能
        await("game.screenState", "33");
        h.press(-6); // A: 重击 level 2 needs player level 3
        await("game.player.learnedSkills.0.skillLevel", "2");
        h.press(B);
        h.press(B); // back to the map
    }

    @Test
    public void flee() throws Exception {
        encounter(1, 2);
        turn();
        h.press(UP); // 逃跑
        h.press(FIRE);
        assertEquals(5, turn());
        close("逃跑成功");
        assertEquals("2", h.value("game.player.attack"));
    }

    @Test
    public void battleLost() throws Exception {
        encounter(30);
        fightToEnd();
        close("战斗失败");
        assertEquals("1", h.value("game.loadedMap")); // carried back to the village, its scene rebuilt
        assertEquals("1", String.valueOf(GameHarness.server().rolePosition(ROLE)[0]));
        assertEquals(50, GameHarness.server().roleStatus(ROLE)[0]);
    }

    @Test
    public void targetRefusedByCanApply() throws Exception {
        encounter(1);
        turn();
        h.press(FIRE); // 攻击: the cursor starts on the monster
        h.press(DOWN); // to the player itself
        assertEquals("7", h.value("game.targetSlot"));
        h.press(FIRE);
        assertEquals("4", h.value("game.battleState"));
        assertEquals("false", h.value("game.leftDead"));
        assertEquals("不能选择这个目标", h.value("game.battleNotice"));
        h.press(B);
        h.press(UP);
        h.press(FIRE); // 逃跑
        assertEquals(5, turn());
        close("逃跑成功");
    }
}
