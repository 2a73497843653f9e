import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Register, log in, roles and entering the game against the stand-in, over both links. */
public class AccountTest {
    GameHarness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    void register(String account) throws Exception {
        h.press(-2);
        h.press(-5);
        // Two presses reach the registration form; text indexes 0 to 3 are account, password, its
        // repeat and the mail.
        GameHarness.waitFor(() -> h.current() instanceof Form, 3000);
        h.text(0, account);
        h.text(1, "pass1");
        h.text(2, "pass1");
        h.text(3, account + "@mail");
        h.command("注册");
    }

    /** From the main menu; link 0 is cmwap (HTTP), 1 cmnet (socket). */
    void logIn(String account, String password, int link) throws Exception {
        h.press(-5); // 登陆
        // With link 0 this is two presses of -2 and two of -1, with link 1 three each, so the
        // cursor picks the link row and is back at the top for the account row.
        for (int i = 0; i < 2 + link; i++) h.press(-2);
        h.press(-5); // cmwap or cmnet
        for (int i = 0; i < 2 + link; i++) h.press(-1);
        h.press(-5);
        h.type("账号", account);
        h.press(-2);
        h.press(-5);
        h.type("密码", password);
        h.press(-2);
        h.press(-2);
        h.press(-2);
        h.press(-5); // 登陆
    }

    void createRole(String name) throws Exception {
        h.press(-2);
        h.press(-5); // 创建角色
        h.press(-2);
        h.press(-5);
        h.type("昵称", name);
        h.press(-2);
        h.press(-2);
        h.press(-5); // 确定
    }

    void waitForMessage(String[] pair) {
        // The pair is compared by reference, so it must be the very array from UiUtil that the
        // game shows.
        GameHarness.waitFor(() -> h.game().inputMode == 7 && h.game().messagePair == pair, 15000);
    }

    void waitForRoles(int n) {
        GameHarness.waitFor(() -> h.game().inputMode == 5 && h.game().players.length == n, 15000);
    }

    @Test
    public void registerThenRefuseTheTakenAccount() throws Exception {
        h = GameHarness.start();
        register("acc1");
        // A successful registration goes straight to the role list, empty for a new account.
        waitForRoles(0);
        assertTrue(GameHarness.server().hasAccount("acc1"));
        h.press(-1);
        h.press(-5); // 返回
        register("acc1");
        // The second registration of the same name must be refused; confirming the message returns
        // inputMode to 0.
        waitForMessage(UiUtil.accountExistsMessages);
        h.press(-5);
        assertEquals(0, h.game().inputMode);
    }

    @Test
    public void logInOverBothLinksAndRefuseAWrongPassword() throws Exception {
        h = GameHarness.start();
        register("acc2");
        waitForRoles(0);
        // Back to the login flow from the role list, so each login starts from the same menu.
        h.game().enterLogin();
        logIn("acc2", "wrong", 0);
        waitForMessage(UiUtil.loginFailMessages);
        h.press(-5);
        logIn("acc2", "pass1", 1);
        waitForRoles(0);
        assertEquals(1, h.game().connection.mode);
        h.game().enterLogin();
        logIn("acc2", "pass1", 0);
        waitForRoles(0);
        assertEquals(0, h.game().connection.mode);

        // A resent packet goes out as it went the first time: scrambled once.
        Snapshot poll = new Snapshot((short) 4608, new byte[] {1, 2, 3});
        java.io.ByteArrayOutputStream first = new java.io.ByteArrayOutputStream(), again = new java.io.ByteArrayOutputStream();
        h.game().connection.writePacket(new java.io.DataOutputStream(first), poll, true, false);
        h.game().connection.writePacket(new java.io.DataOutputStream(again), poll, true, true);
        // Offsets 20 to 22 hold the three payload bytes; a second scrambling on resend would make
        // them differ.
        assertArrayEquals(java.util.Arrays.copyOfRange(first.toByteArray(), 20, 23), java.util.Arrays.copyOfRange(again.toByteArray(), 20, 23));
        // A short string whose bytes come in pieces, then the field after it.
        java.io.DataInputStream slow = new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[] {0, 3, 'a', 'b', 'c', 7}) {
            public synchronized int read(byte[] b, int off, int len) {
                // At most one byte per read, so readShortString has to keep reading until all
                // three string bytes arrive.
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals("abc", ui.CodecUtils.readShortString(slow));
        // The byte after the string must still be unread, so the string read took exactly its
        // three bytes.
        assertEquals(7, slow.readByte());
        // The one text box, reused with a larger size after a numeric one.
        h.midlet().showTextBox("金钱", new StringBuffer("123456789"), 9, 1, javax.microedition.lcdui.TextField.NUMERIC, false, 0);
        // Twelve characters with a limit of 16 follow a numeric box limited to 9; the reused box
        // must keep them all.
        h.midlet().showTextBox("昵称", new StringBuffer("abcdefghijkl"), 16, 1, javax.microedition.lcdui.TextField.ANY, false, 0);
        GameHarness.waitFor(() -> h.current() instanceof javax.microedition.lcdui.TextBox, 3000);
        assertEquals("abcdefghijkl", ((javax.microedition.lcdui.TextBox) h.current()).getString());
    }

    @Test
    public void createRolesUpToTheLimitThenDeleteOne() throws Exception {
        h = GameHarness.start();
        register("acc3");
        waitForRoles(0);
        createRole("Ann3");
        waitForRoles(1);
        createRole("Ann3");
        waitForMessage(UiUtil.roleExistsMessages);
        h.press(-5);
        createRole("Bob3");
        waitForRoles(2);
        createRole("Cid3");
        waitForMessage(UiUtil.roleLimitMessages);
        h.press(-5);
        h.press(-2);
        h.press(-2);
        h.press(-5); // 删除角色
        GameHarness.waitFor(() -> h.current() instanceof Form, 3000);
        h.text(0, "pass1");
        // The mail does not match the account's, so deletion is refused with the password error
        // message.
        h.text(1, "other@mail");
        h.command("确认删除");
        waitForMessage(UiUtil.passwordErrorMessages);
        h.press(-5);
        h.press(-2);
        h.press(-2);
        h.press(-5); // 删除角色 again
        GameHarness.waitFor(() -> h.current() instanceof Form, 3000);
        h.text(0, "pass1");
        h.text(1, "acc3@mail");
        h.command("确认删除");
        waitForRoles(1);
        // After the second, correct deletion one role is left, and it is Bob3.
        assertEquals("Bob3", ((MapState) h.game().players[0]).name);
    }

    @Test
    public void enterTheGame() throws Exception {
        h = GameHarness.start();
        h.enterWorld("acc4");
        BattleCanvas g = h.game();
        assertEquals(1, g.player.attack);
        assertEquals(100, g.player.defense);
        assertTrue(g.npcs.length > 0 && g.hotspots.length > 0);
        assertNotNull(g.tileLayer);
        assertTrue(g.player.dirty && g.player.paused && g.player.itemSlots[0] != null);
    }

    @Test
    public void anUnreachableServerListShowsTheTimeout() throws Exception {
        h = GameHarness.start();
        GameHarness.server().stop();
        try {
            logIn("acc5", "pass1", 0);
            waitForMessage(UiUtil.timeoutMessages);
        } finally {
            GameHarness.server = null;
        }
    }
}
