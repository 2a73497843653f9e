import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NPC services with one new player, in order: the shop on map 1 (商人 at 200,60), the warehouse
 * (260,60), the teleporter (320,60), the guard on map 2 (240,60), the tasks at 村长 (140,220).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcServicesTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, B = -7;
    static GameHarness h;
    static BattleCanvas g;
    static GameStandIn.Role role;

    @BeforeClass
    public static void enterWorld() throws Exception {
        h = GameHarness.start();
        GameHarness.server().encounterRate = 0; // the guard on 郊外 is reached without meeting monsters
        g = h.game();
        until(() -> g.inputMode == 0);
        keys(DOWN, FIRE); // 注册
        h.text(0, "npc5");
        h.text(1, "secret");
        h.text(2, "secret");
        h.text(3, "n@5.cn");
        h.command("注册");
        until(() -> g.inputMode == 5);
        keys(DOWN, FIRE, DOWN, FIRE); // 创建角色, 昵称
        h.text(0, "小五");
        h.command("确定");
        keys(DOWN, DOWN, FIRE);
        until(() -> g.inputMode == 5 && g.players.length == 1);
        keys(FIRE); // 开始游戏
        until(() -> g.inputMode == 8 && g.tileLayer != null);
        Method find = GameStandIn.class.getDeclaredMethod("findRole", String.class);
        find.setAccessible(true);
        role = (GameStandIn.Role) find.invoke(GameHarness.server(), "小五");
    }

    @Test
    public void a_buy() throws Exception {
        go(100, 70);
        go(200, 70);
        talk(0, 11);
        keys(FIRE); // 小红药, 20
        until(() -> g.player.timer == 980 && role.money == 980);
        assertEquals(3, g.player.itemSlots[0].getCount());
    }

    @Test
    public void b_sell() throws Exception {
        keys(RIGHT, FIRE); // the bag; one 小红药 for 10
        until(() -> g.player.timer == 990 && role.money == 990);
        assertEquals(2, g.player.itemSlots[0].getCount());
    }

    @Test
    public void c_purchaseWithoutMoney() throws Exception {
        synchronized (GameHarness.server()) {
            role.money = 50;
        }
        keys(LEFT, DOWN, DOWN, FIRE); // 木剑, 100
        until(() -> g.screenState == 15);
        assertEquals("金钱不足", g.npcLines[0]);
        assertEquals(50, role.money);
        assertNull(role.bag[2]);
        keys(FIRE);
        assertEquals(11, g.screenState);
    }

    @Test
    public void d_fullBag() throws Exception {
        synchronized (GameHarness.server()) {
            role.money = 1000;
            for (int i = 2; i < role.bag.length; i++) {
                role.bag[i] = new GameStandIn.Item((short) 0x9001, 0, 0);
            }
        }
        keys(FIRE); // 木剑 again
        until(() -> g.bagState == 6);
        synchronized (GameHarness.server()) {
            assertEquals(1000, role.money);
            for (int i = 2; i < role.bag.length; i++) {
                role.bag[i] = null;
            }
        }
    }

    @Test
    public void e_deposit() throws Exception {
        keys(B);
        go(260, 70);
        talk(0, 13);
        keys(DOWN, FIRE); // bag slot 0: 2 小红药
        until(() -> role.bag[0] == null && role.owner.warehouse[0].refine == 1 && g.warehouse.items[0] != null);
        keys(UP, FIRE, RIGHT, FIRE); // 存钱 100
        until(() -> role.owner.warehouseMoney == 100 && g.warehouse.timestamp == 100 && g.player.timer == 900);
    }

    @Test
    public void f_withdraw() throws Exception {
        keys(RIGHT, FIRE, RIGHT, FIRE); // 取钱 100
        until(() -> role.owner.warehouseMoney == 0 && g.player.timer == 1000);
        keys(DOWN, FIRE); // warehouse slot 0
        until(() -> role.owner.warehouse[0] == null && g.player.itemSlots[0] != null && g.player.itemSlots[0].getCount() == 2);
    }

    @Test
    public void g_teleport() throws Exception {
        keys(B);
        go(320, 70);
        talk(0, 14);
        keys(DOWN, FIRE); // 郊外
        until(() -> g.player.attack == 2 && g.screenState == 0 && g.loadedMap == 2);
        assertEquals("[2, 80, 160]", java.util.Arrays.toString(GameHarness.server().rolePosition("小五")));
    }

    @Test
    public void h_npcMessage() throws Exception {
        go(80, 70);
        go(240, 70);
        talk(0, 15);
        assertEquals("郊外常有怪物出没,", g.npcLines[0]);
        keys(FIRE, B);
        until(() -> g.screenState == 0);
    }

    @Test
    public void i_acceptTask() throws Exception {
        go(40, 70);
        go(40, 160); // the warp to map 1 (400,160)
        until(() -> g.player.attack == 1 && g.loadedMap == 1);
        go(400, 220);
        go(140, 220);
        acceptTask(1);
    }

    @Test
    public void j_submitTask() throws Exception {
        keys(FIRE); // closes the result
        openTask(1);
        keys(FIRE); // 提交任务: one 小红药 for 100
        until(() -> g.taskView == 2 && g.player.tasks.isEmpty() && g.player.timer == 1100);
        assertEquals(1, g.player.itemSlots[0].getCount());
        assertTrue(role.doneTasks.contains(1) && role.tasks.isEmpty());
        java.util.Vector twice = new java.util.Vector(); // the same task listed twice in a row
        for (int i = 0; i < 2; i++) {
            EntityGroup task = new EntityGroup();
            task.code = 1;
            twice.addElement(task);
        }
        TaskReply.removeById((byte) 5, twice, (short) 1);
        assertTrue(twice.isEmpty());
    }

    @Test
    public void k_abandonTask() throws Exception {
        keys(FIRE);
        acceptTask(2); // the only task left
        keys(FIRE);
        openTask(2);
        keys(FIRE); // 提交任务 without its 布衣: refused
        until(() -> g.screenState == 15);
        keys(FIRE); // back to the task's own text
        until(() -> g.screenState == 12);
        assertArrayEquals(g.npcTask.getLines(280), g.npcLines);
        keys(B, B, B, DOWN, DOWN, DOWN, FIRE); // the world menu: 任务
        until(() -> g.screenState == 16 && g.taskNames.length == 1);
        keys(FIRE);
        until(() -> g.taskMenuState == 1 && g.npcTask.level == 0);
        keys(FIRE); // 放弃任务
        until(() -> g.taskMenuState == 0 && g.taskNames.length == 0 && role.tasks.isEmpty());
    }

    /** At 村长: the task list, the first task's text, accept it. */
    static void acceptTask(int id) throws Exception {
        openTask(id);
        keys(FIRE);
        until(() -> g.taskView == 2 && g.player.tasks.size() == 1 && role.tasks.size() == 1);
    }

    /** At 村长: the task list, then the text of its first task, which is {@code id}. */
    static void openTask(int id) throws Exception {
        talk(0, 12);
        until(() -> g.options != null && g.options.length > 0);
        keys(FIRE);
        until(() -> g.taskView == 1 && g.npcTask.id == id);
    }

    /** FIRE beside an NPC, then its service number {@code service}, which opens {@code screen}. */
    static void talk(int service, int screen) throws Exception {
        keys(FIRE);
        until(() -> g.screenState == 10);
        for (int i = 0; i < service; i++) {
            keys(DOWN);
        }
        keys(FIRE);
        until(() -> g.screenState == screen);
    }

    /** Holds the arrow towards (x, y) on one axis until the player is there or the map changes. */
    static void go(int x, int y) throws Exception {
        int dx = x - g.player.defense;
        int dy = y - g.player.speed;
        int map = g.player.attack;
        boolean across = Math.abs(dx) > Math.abs(dy);
        int key = across ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
        h.display().keyPressed(key);
        until(() -> g.player.attack != map
                || (across ? (x - g.player.defense) * Integer.signum(dx) : (y - g.player.speed) * Integer.signum(dy)) <= 3);
        h.display().keyReleased(key);
        Thread.sleep(300);
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            h.press(c);
            Thread.sleep(150);
        }
    }

    static void until(BooleanSupplier c) {
        GameHarness.waitFor(c, 15000);
    }
}
