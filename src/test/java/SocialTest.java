import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Friends, strangers and the blacklist, chat between two players, player search, external chat login. */
public class SocialTest {
    GameHarness h, other;

    @After
    public void stop() throws Exception {
        if (other != null) other.stop();
        h.stop();
    }

    /** World menu 好友 (B opens the menu, as FIRE beside the other player would invite; 好友 is its fifth row), then row item of its menu. */
    static void openSocial(GameHarness p, int item) throws Exception {
        p.press(-7);
        for (int i = 0; i < 4; i++) p.press(-2);
        p.press(-5);
        for (int i = 0; i < item; i++) p.press(-2);
        p.press(-5);
    }

    /** 好友 > 添加好友: the name goes as a search (screenState 9); the results are screenState 22. */
    static void findByName(GameHarness p, String name) throws Exception {
        openSocial(p, 2);
        GameHarness.waitFor(() -> p.value("display.getCurrent().getTitle()").equals("添加好友"), 5000);
        p.text(0, name);
        p.command("确定");
        GameHarness.waitFor(() -> p.value("game.screenState").equals("22") && p.value("game.itemList.size()").equals("1"), 10000);
        assertEquals(name, p.value("game.itemList.firstElement().label"));
    }

    @Test
    public void twoPlayersBefriendAndChat() throws Exception {
        h = GameHarness.start();
        h.enterWorld("amy1");
        other = GameHarness.startSecond();
        other.enterWorld("bob1");
        findByName(h, "bob1");
        h.press(-5);
        h.press(-5); // 加为好友
        GameHarness.waitFor(() -> h.game().friendMap.size() == 2, 10000); // 游戏管理员 and bob1
        assertEquals("friends=[bob1] strangers=[] blacklist=[] inbox=0", GameHarness.server().socialState("amy1"));

        h.press(-7);
        h.press(-1);
        h.press(-1);
        h.press(-5); // 好友列表: 游戏管理员, bob1
        h.press(-2);
        h.press(-5);
        h.press(-2);
        h.press(-5); // 发消息
        assertEquals(11, h.game().inputMode);
        h.text(0, "hi bob1");
        h.command("确定");
        // bob1 has amy1 on no list: her message waits for his external chat login.
        GameHarness.waitFor(() -> GameHarness.server().socialState("bob1").endsWith("strangers=[amy1] blacklist=[] inbox=1"), 10000);

        openSocial(other, 3);
        other.text(0, "bob1");
        other.text(1, "pass1");
        other.command("登录");
        GameHarness.waitFor(() -> other.value("game.activeEvents.size()").equals("1"), 10000);
        assertEquals("1", other.value("game.blacklistMap.size()")); // 陌生人: amy1
        other.press(-1);
        other.press(-1);
        other.press(-1);
        other.press(-5); // 好友列表
        other.press(-4); // 陌生人: amy1
        other.press(-5);
        other.press(-5); // 查看消息
        assertEquals("11", other.value("game.inputMode"));
        assertEquals("hi bob1", other.value("game.currentMessages.firstElement().names.0"));
        other.press(-5); // reply
        other.text(0, "hi amy1");
        other.command("确定");
        // amy1 has bob1 as a friend and her chat with him is open: the reply shows there.
        GameHarness.waitFor(() -> h.game().currentMessages.size() == 2, 10000);
        assertEquals("hi amy1", ((SaveSlot) h.game().currentMessages.lastElement()).names[0]);
        GameHarness.waitFor(() -> GameHarness.server().socialState("amy1").endsWith("inbox=0")
                && GameHarness.server().socialState("bob1").endsWith("inbox=0"), 10000); // both acknowledged (12290)
        other.press(-7); // bob1 back on the 陌生人 tab; amy1 writes again
        h.press(-5);
        h.text(0, "more");
        h.command("确定");
        GameHarness.waitFor(() -> other.value("game.socialRows.firstElement().flag").equals("true"), 10000);
    }

    @Test
    public void searchByGenderAndNameThenBlacklistAndDelete() throws Exception {
        h = GameHarness.start();
        h.enterWorld("cat1");
        other = GameHarness.startSecond();
        other.enterWorld("dan1");
        for (int gender = 0; gender < 2; gender++) {
            if (gender == 0) {
                openSocial(h, 1); // 查找用户: by gender
            } else {
                h.press(-7);
                h.press(-5);
            }
            GameHarness.waitFor(() -> h.current() instanceof Form, 5000);
            ((ChoiceGroup) ((Form) h.current()).get(1)).setSelectedIndex(gender, true);
            h.command("查找");
            GameHarness.waitFor(() -> h.game().screenState == 22, 10000);
            String names = "";
            for (Object o : h.game().itemList) names += ((ItemInfo) o).label + ",";
            assertEquals(gender == 0, names.contains("dan1,")); // both roles are male
            assertFalse(names.contains("cat1,")); // not oneself
        }
        findByName(other, "cat1"); // dan1 keeps cat1's row for 写消息

        h.press(-7);
        h.press(-5); // 查找用户 by name
        GameHarness.waitFor(() -> h.current() instanceof Form, 5000);
        ((ChoiceGroup) ((Form) h.current()).get(0)).setSelectedIndex(1, true);
        h.text(2, "da");
        h.command("查找");
        GameHarness.waitFor(() -> h.game().screenState == 22 && h.game().itemList.size() == 1, 10000);
        h.press(-5);
        h.press(-5); // 加为好友
        GameHarness.waitFor(() -> h.game().friendMap.size() == 2, 10000);

        h.press(-7);
        h.press(-1);
        h.press(-5); // 好友列表
        h.press(-2);
        h.press(-5);
        h.press(-1);
        h.press(-5); // 加入黑名单 (the last action)
        GameHarness.waitFor(() -> h.game().blockedMap.size() == 1, 10000);
        assertEquals(1, h.game().friendMap.size());
        assertEquals("friends=[] strangers=[] blacklist=[dan1] inbox=0", GameHarness.server().socialState("cat1"));

        other.press(-5);
        other.press(-2);
        other.press(-5); // 写消息
        other.text(0, "hello");
        other.command("确定");
        for (int i = 0; i < 4; i++) other.press(-7); // chat, results, 好友, menu: back to the map
        findByName(other, "cat1"); // answered after the message: the stand-in has handled it
        assertTrue(GameHarness.server().socialState("cat1").endsWith("inbox=0")); // dropped

        h.press(-4);
        h.press(-4); // 黑名单: dan1
        h.press(-5);
        h.press(-5); // 加为好友
        GameHarness.waitFor(() -> h.game().friendMap.size() == 2 && h.game().blockedMap.isEmpty(), 10000);
        h.press(-3);
        h.press(-3); // 好友: 游戏管理员, dan1
        h.press(-2);
        h.press(-5);
        h.press(-2);
        h.press(-2);
        h.press(-5); // 删除好友
        GameHarness.waitFor(() -> h.game().friendMap.size() == 1, 10000);
        assertEquals("friends=[] strangers=[] blacklist=[] inbox=0", GameHarness.server().socialState("cat1"));
    }

    @Test
    public void badNameSearchAndBadExternalLoginAreRefused() throws Exception {
        h = GameHarness.start();
        h.enterWorld("eve1");
        openSocial(h, 1);
        GameHarness.waitFor(() -> h.current() instanceof Form, 5000);
        ((ChoiceGroup) ((Form) h.current()).get(0)).setSelectedIndex(1, true);
        h.command("查找");
        GameHarness.waitFor(() -> h.current() instanceof Alert, 3000);
        assertEquals("最小长度不能低于1位,大于16位,中文为2位", ((Alert) h.current()).getString());
        h.command("确定");
        GameHarness.waitFor(() -> h.current() instanceof Form, 3000);
        h.command("返回");
        assertEquals(8, h.game().inputMode);

        h.press(-2);
        h.press(-2);
        h.press(-5); // 登录外部聊天服务器
        h.text(0, "eve1");
        h.text(1, "wrong");
        h.command("登录");
        GameHarness.waitFor(() -> h.game().screenState == 15 && h.game().npcLines[0].equals("帐号或密码错误"), 10000);
    }
}
