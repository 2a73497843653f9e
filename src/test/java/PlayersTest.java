import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Two players on one stand-in: invitations, team, trade, duel and the nearby list. */
public class PlayersTest {
    GameHarness h, b, c;

    @After
    public void stop() throws Exception {
        if (c != null) c.stop();
        if (b != null) b.stop();
        h.stop();
    }

    /** h here and b in a second JVM, both standing at the start of map 1. */
    void meet(String here, String other) throws Exception {
        h = GameHarness.start();
        h.enterWorld(here);
        b = GameHarness.startSecond();
        b.enterWorld(other);
        GameHarness.waitFor(() -> h.game().actors.length == 1, 15000);
    }

    static void until(GameHarness p, String path, String value) {
        GameHarness.waitFor(() -> p.value(path).equals(value), 15000);
    }

    static void presses(GameHarness p, int... keys) throws Exception {
        for (int k : keys) p.press(k);
    }

    /** FIRE beside the other player, then the type (0 friend, 1 team, 2 trade, 3 duel). */
    static void invite(GameHarness p, int type) throws Exception {
        p.press(-5);
        for (int i = 0; i < type; i++) p.press(-2);
        p.press(-5);
    }

    /** From the map: soft key B opens the menu, 队伍 is its sixth item. */
    static void openTeam(GameHarness p) throws Exception {
        presses(p, -7, -2, -2, -2, -2, -2, -5);
    }

    /** The invitation is the row under 没有队伍; answer 0 accepts, 1 refuses. */
    static void answer(GameHarness p, int answer) throws Exception {
        until(p, "game.player.events.size()", "1");
        openTeam(p);
        presses(p, -2, -5);
        if (answer == 1) p.press(-2);
        p.press(-5);
    }

    @Test
    public void teamUpFollowTheLeaderAndLeave() throws Exception {
        meet("team1", "team2");
        invite(h, 1);
        answer(b, 0);
        GameHarness.waitFor(() -> h.game().inBattle && h.game().player.isLeader, 15000);
        until(b, "game.team.info.name", "team1");
        assertEquals("false", b.value("game.player.isLeader"));
        h.display().keyPressed(-4); // the leader walks east; the follower walks after it
        Thread.sleep(800);
        h.display().keyReleased(-4);
        GameHarness.waitFor(() -> Integer.parseInt(b.value("game.player.defense")) > 130, 15000);
        presses(b, -2, -2, -5); // b's team menu: team1 (队长), team2, 离开队伍
        GameHarness.waitFor(() -> !h.game().inBattle && h.game().team == null, 15000);
        until(b, "game.inBattle", "false");
        assertTrue(h.game().systemMessages.contains("[ team2 ] 离开队伍"));
        until(b, "game.actors.length", "1"); // the former leader stays on b's map
        assertEquals("false", b.value("game.actors.0.info.isExpanded")); // without the leader's flag
        until(b, "game.teamCursor", "0"); // on 没有队伍

        // Team nodes as removeFriend rebuilds them: a promoted member keeps its own members, and
        // a node whose last member went answers further removals.
        FriendNode[] n = new FriendNode[5];
        for (int i = 1; i < 5; i++) {
            n[i] = new FriendNode();
            n[i].id = i;
        }
        n[1].children = new FriendNode[] {n[2], n[3]};
        n[2].children = new FriendNode[] {n[4]};
        FriendNode lead = n[1].removeFriend(1);
        assertSame(n[2], lead);
        assertArrayEquals(new FriendNode[] {n[3], n[4]}, lead.children);
        assertSame(lead, lead.removeFriend(3).removeFriend(4).removeFriend(9));
        assertNull(lead.removeFriend(2));
        Item front = new Item();
        front.type = 4097;
        assertEquals(2, TeamRules.checkFormation(new Item[] {null, null, front, front})); // slots 0 and 1 empty
    }

    @Test
    public void aLeaderWhoLeavesStaysOnTheOtherMembersMaps() throws Exception {
        meet("lead1", "lead2");
        c = GameHarness.startSecond();
        c.enterWorld("lead3");
        GameHarness.waitFor(() -> h.game().actors.length == 2, 15000);
        invite(h, 1); // lead2, the first beside h
        answer(b, 0);
        GameHarness.waitFor(() -> h.game().inBattle, 15000);
        openNearby(); // lead2, lead3
        GameHarness.waitFor(() -> h.game().nearby != null, 15000);
        presses(h, -2, -5, -2, -5); // lead3: 邀请组队
        answer(c, 0);
        until(c, "game.team.info.name", "lead1");
        GameHarness.waitFor(() -> h.game().team.children.length == 2, 15000);
        openTeam(h);
        presses(h, -2, -2, -2, -5); // lead1 (队长), lead2, lead3, 离开队伍
        until(b, "game.team.info.name", "lead2");
        until(c, "game.team.info.name", "lead2");
        until(b, "game.actors.1.info.name", "lead1"); // after lead3
        until(c, "game.actors.0.info.name", "lead1"); // lead2 walks as the leader now
    }

    @Test
    public void tradeAnItemForMoney() throws Exception {
        meet("trade1", "trade2");
        invite(h, 2);
        answer(b, 0);
        until(b, "game.screenState", "28");
        GameHarness.waitFor(() -> h.game().screenState == 28, 15000);
        presses(h, -5, -2, -5, -7); // 物品: the 木剑 (bag slot 1), back: the offer goes out
        presses(b, -4, -5); // 金钱
        b.type("金钱", "300");
        GameHarness.waitFor(() -> h.game().partnerGold == 300 && !h.game().busy, 15000);
        until(b, "game.partnerBag.0.type", "-32767");
        until(b, "game.busy", "false");
        presses(h, -4, -4, -5); // 锁定
        presses(b, -4, -5);
        GameHarness.waitFor(() -> h.game().partnerLocked, 15000);
        until(b, "game.partnerLocked", "true");
        presses(h, -4, -5); // 确认
        presses(b, -4, -5);
        GameHarness.waitFor(() -> h.game().player.timer == 1300 && h.game().player.itemSlots[1] == null, 15000);
        until(b, "game.player.timer", "700");
        until(b, "game.player.itemSlots.2.type", "-32767");
        assertEquals(0, h.game().screenState);
        assertTrue(h.game().systemMessages.contains("交易成功"));
    }

    @Test
    public void refuseATrade() throws Exception {
        meet("refuse1", "refuse2");
        invite(h, 2);
        answer(b, 1);
        GameHarness.waitFor(() -> h.game().systemMessages.contains("refuse2拒绝了您的交易请求"), 15000);
        assertEquals(0, h.game().screenState);
        assertEquals("24", b.value("game.screenState"));
        assertEquals("0", b.value("game.player.events.size()"));
    }

    @Test
    public void anAcceptedFriendInvitationBefriendsBoth() throws Exception {
        meet("pal1", "pal2");
        invite(h, 0);
        answer(b, 0);
        GameHarness.waitFor(() -> java.util.Collections.list(h.game().friendMap.elements()).stream()
                .anyMatch(f -> "pal2".equals(((Profile) f).label)), 15000);
        until(b, "game.friendMap.size()", "2");
        GameHarness.server().quietLimitMs = 5000; // over HTTP a closed game only goes quiet
        b.stop(); // pal2's window closes
        GameHarness.waitFor(() -> h.game().actors.length == 0 && h.game().systemMessages.contains("pal2 下线了"), 20000);
    }

    @Test
    public void anAcceptedDuelIsFoughtToItsEnd() throws Exception {
        meet("duel1", "duel2");
        GameHarness.server().setRoleLevelAndHp("duel1", 1, 30); // a short duel
        GameHarness.server().setRoleLevelAndHp("duel2", 1, 30);
        invite(h, 3);
        answer(b, 0);
        // 16396 category 1, own side first; the battle itself is BattleTest's (refreshItems).
        GameHarness.waitFor(() -> h.game().campSide == 1 && h.game().rolesB != null, 15000);
        assertEquals("duel1", h.game().rolesA[0].name);
        assertEquals("duel2", h.game().rolesB[0].name);
        assertEquals("小宠", h.game().petsA[0].name);
        until(b, "game.campSide", "1");
        assertEquals("duel1", b.value("game.rolesB.0.name"));
        // First round: duel2 defends, and survives the 重击 (30 or more to an undefended player) at 30 HP.
        until(h, "game.battleState", "1");
        presses(h, -2, -5, -5, -5); // 技能: 重击 on duel2
        until(h, "game.battleState", "1");
        presses(h, -5, -5); // the pet attacks
        until(b, "game.battleState", "1");
        presses(b, -2, -2, -2, -5); // 防御
        until(b, "game.battleState", "1");
        presses(b, -5, -5);
        GameHarness.waitFor(() -> h.game().battleState == 1 || h.game().battleState == 5, 15000);
        assertEquals(1, h.game().battleState); // the duel goes on
        // Both attack (FIRE on 攻击, FIRE on the first target) until one falls; the stand-in waits for both commands.
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end && !(h.value("game.battleState").equals("5") && b.value("game.battleState").equals("5"));) {
            for (GameHarness p : new GameHarness[] {h, b}) {
                if (p.value("game.battleState").equals("1")) presses(p, -5, -5);
            }
            Thread.sleep(100);
        }
        String titles = h.value("game.resultTitle()") + b.value("game.resultTitle()");
        assertTrue(titles, titles.equals("战斗结束战斗失败") || titles.equals("战斗失败战斗结束"));
        presses(h, -5);
        presses(b, -5);
        until(h, "game.inputMode", "8");
        until(b, "game.inputMode", "8");
    }

    @Test
    public void nearbyListInvitesAndTheLeaderKicks() throws Exception {
        meet("near1", "near2");
        openNearby();
        GameHarness.waitFor(() -> h.game().nearby != null, 15000);
        assertEquals(1, h.game().nearby.length);
        assertEquals("near2", h.game().nearby[0][1]);
        presses(h, -5, -2, -5); // near2: 邀请组队
        answer(b, 0);
        GameHarness.waitFor(() -> h.game().inBattle, 15000);
        openTeam(h);
        presses(h, -2, -5); // the row of near2: kicked
        GameHarness.waitFor(() -> h.game().team == null, 15000);
        until(b, "game.inBattle", "false");
        assertTrue(h.game().systemMessages.contains("[ near2 ] 被踢出队伍"));
    }

    /** The setting 显示周边玩家 on, then 队伍: 周边玩家 (under 没有队伍). */
    void openNearby() throws Exception {
        presses(h, -7, -2, -2, -2, -2, -2, -2, -5); // 设置
        for (int i = 0; i < 9; i++) h.press(-2);
        presses(h, -5, -7); // 显示周边玩家 on, back to the menu
        assertEquals(1, h.game().settings[9]);
        presses(h, -2, -2, -2, -2, -2, -5, -1, -5); // 周边玩家 is the last row
    }

    @Test
    public void withNobodyNearTheNearbyListSaysSo() throws Exception {
        h = GameHarness.start();
        h.enterWorld("alone1");
        openNearby();
        GameHarness.waitFor(() -> h.game().systemMessages.contains("周边没有其他玩家"), 15000); // 0x401A
        assertEquals(24, h.game().screenState);
        assertNull(h.game().nearby);
    }

    @Test
    public void aBagThatCannotTakeTheGoodsEndsTheTrade() throws Exception {
        meet("full1", "full2");
        GameHarness.server().fillBag("full2");
        invite(h, 2);
        answer(b, 0);
        GameHarness.waitFor(() -> h.game().screenState == 28, 15000);
        presses(h, -5, -2, -5, -7); // the 木剑
        until(b, "game.partnerAgreed", "true");
        GameHarness.waitFor(() -> !h.game().busy, 15000);
        presses(h, -4, -4, -5); // 锁定
        presses(b, -4, -4, -5);
        GameHarness.waitFor(() -> h.game().partnerLocked, 15000);
        until(b, "game.partnerLocked", "true");
        presses(h, -4, -5); // 确认
        presses(b, -4, -5);
        GameHarness.waitFor(() -> h.game().systemMessages.contains("交易一方物品栏空间不足，交易结束"), 15000);
        assertEquals(0, h.game().screenState);
        assertNotNull(h.game().player.itemSlots[1]);
        until(b, "game.screenState", "0");
    }
}
