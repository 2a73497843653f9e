import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The start screen's jobs: main menu with the data loaded, settings saved across a restart, register form, exit. */
public class StartTest {
    GameHarness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void startsToTheMainMenuWithEveryTableLoaded() throws Exception {
        h = GameHarness.start();
        assertEquals(0, h.game().inputMode);
        assertTrue(GameDataLoader.isLoaded());
        assertEquals("新手村", GameDataLoader.getMapName((short) 1));
        assertNotNull(GameDataLoader.findObject((short) 1));
        assertNotNull(GameDataLoader.findSkill((byte) 47, GameDataLoader.skills));
        assertTrue(GameDataLoader.equipRequests.size() > 0 && GameDataLoader.conditionTypeList.size() > 0);
    }

    @Test
    public void settingsAndKeyCodesAreReadBackAfterARestart() throws Exception {
        h = GameHarness.start();
        h.press(-2);
        h.press(-2);
        h.press(-5); // 设置
        GameHarness.waitFor(() -> h.game().inputMode == 3, 3000);
        h.press(-5); // 音乐: 开 -> 关
        h.press(-1);
        h.press(-5); // 下一页
        GameHarness.waitFor(() -> h.game().inputMode == 4, 3000);
        h.press(-5); // A键: take the next key
        h.press(51);
        GameHarness.waitFor(() -> UiUtil.keyCodes[0] == 51, 3000);
        h.press(-7); // B: back to the first page
        h.press(-7); // B: leave the settings
        GameHarness.waitFor(() -> h.game().inputMode == 0, 3000);
        UiUtil.keyCodes[0] = -6; // only the record store can bring 51 back now
        h.restart();
        assertEquals(0, h.game().settings[0]);
        assertEquals(1, h.game().settings[1]);
        assertEquals(51, UiUtil.keyCodes[0]);
        UiUtil.keyCodes[0] = -6;
    }

    @Test
    public void registerFormRefusesDifferingPasswords() throws Exception {
        h = GameHarness.start();
        h.press(-2);
        h.press(-5); // 注册
        GameHarness.waitFor(() -> h.current() instanceof Form, 3000);
        h.text(0, "carol");
        h.text(1, "pass1");
        h.text(2, "pass2");
        h.text(3, "c@d.e");
        h.command("注册");
        GameHarness.waitFor(() -> h.current() instanceof Alert, 3000);
        assertEquals("两次输入的密码不相同", ((Alert) h.current()).getString());
        assertFalse(GameHarness.server().hasAccount("carol"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        h = GameHarness.start();
        h.press(-5); // 登陆
        for (int i = 0; i < 5; i++) h.press(-2);
        h.press(-5); // 返回: 登陆 highlighted again
        GameHarness.waitFor(() -> h.game().inputMode == 0, 3000);
        assertEquals(0, h.game().cursor);
        h.press(-1);
        h.press(-5); // 退出
        GameHarness.waitFor(() -> !BattleCanvas.active, 3000);
        assertEquals("null", h.value("instance"));
    }
}
