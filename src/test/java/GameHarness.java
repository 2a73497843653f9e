import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox; // not the game's own TextBox
import javax.microedition.lcdui.TextField;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.CommandUI;

/**
 * Test harness. start() runs the stand-in server (stubs/GameStandIn) in this JVM and the game in
 * MicroEmulator headless in this JVM (one emulator per JVM; surefire forks a JVM per test class).
 * startSecond() runs a second player in a child JVM (this class's main) on the same stand-in; it
 * takes press, softKey, command, text, screenshot, value and stop. Record stores are files under
 * target/emu/N: start() empties them, restart() keeps them.
 */
public class GameHarness {
    static GameStandIn server;
    private static int count;
    private static File localHome;
    private final File home, jad;
    private final int port;
    private Process child;
    private BufferedReader childOut;
    private PrintStream childIn;
    private IuiuuMidlet midlet;
    private Set<Thread> before;

    private GameHarness(File home, int port) throws IOException {
        this.home = home;
        this.port = port;
        jad = new File(home, "IuiuuMidlet.jad"); // IuiuuMidlet.jad with Server-List-URL on this port
        String text = new String(Files.readAllBytes(Paths.get("IuiuuMidlet.jad")), StandardCharsets.UTF_8);
        Files.write(jad.toPath(), text.replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8));
    }

    /** The stand-in server of this JVM, started on free ports at first use. */
    public static synchronized GameStandIn server() {
        try {
            if (server == null) server = GameStandIn.start(0, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return server;
    }

    /** A fresh stand-in plus the game in this JVM, with fresh record stores. */
    public static GameHarness start() throws Exception {
        if (server != null) {
            server.stop(); // players of an earlier test would still stand on the start point
            server = null;
        }
        // The emulator keeps the record store folder of its first start for the whole JVM: reuse, wipe.
        if (localHome == null) localHome = newHome();
        Path stores = new File(localHome, ".microemulator").toPath();
        if (Files.exists(stores))
            try (java.util.stream.Stream<Path> w = Files.walk(stores)) {
                w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        GameHarness h = new GameHarness(localHome, server().httpPort());
        h.launch();
        return h;
    }

    /** A second player: the game in a child JVM on the same stand-in. */
    public static GameHarness startSecond() throws Exception {
        GameHarness h = new GameHarness(newHome(), server().httpPort());
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        h.child = new ProcessBuilder(java, "-cp", cp, "GameHarness", h.home.getPath(), "" + h.port)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        h.childIn = new PrintStream(h.child.getOutputStream(), true, "UTF-8");
        h.childOut = new BufferedReader(new InputStreamReader(h.child.getInputStream(), StandardCharsets.UTF_8));
        if (!"=ready".equals(h.childOut.readLine())) throw new AssertionError("second player did not start");
        return h;
    }

    private static synchronized File newHome() {
        File home = new File("target/emu/" + System.currentTimeMillis() + "-" + ++count).getAbsoluteFile();
        home.mkdirs();
        return home;
    }

    private void launch() {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getPath()); // file record stores go to home/.microemulator
        // Guard: http:// to a host other than loopback goes to the stand-in; sockets to one fail (port 1).
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", "1");
        before = Thread.getAllStackTraces().keySet();
        IuiuuMidlet old = midlet;
        org.microemu.app.Headless.main(new String[] {"--logCallLocation", "false", "--resizableDevice", "320", "240",
            "--rms", "file", "--appclassloader", "system", "IuiuuMidlet", "--propertiesjad", jad.getPath()});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof IuiuuMidlet && MIDletBridge.getCurrentMIDlet() != old
                && display().getCurrent() != null, 30000);
        midlet = (IuiuuMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the MIDlet as exitGame does, without saving: destroyApp, active = false, socket closed; waits up to 3 s for its threads. */
    public void stop() throws Exception {
        if (child != null) {
            if (child.isAlive()) call("stop");
            child.waitFor();
            return;
        }
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) return; // not started, stopped or exited
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        BattleCanvas.active = false;
        midlet.game.connection.closeSocket();
        MIDletBridge.notifyDestroyed();
        long end = System.currentTimeMillis() + 3000;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(Math.max(1, end - System.currentTimeMillis()));
        ServerLink.resetQueues(); // static queues would otherwise carry packets into a restarted game
    }

    /** stop() then a new MIDlet instance on the same record stores (this JVM only). */
    public void restart() throws Exception {
        stop();
        launch();
    }

    /** From the main menu: registers account (password "pass1"), creates a role of that name and enters the world. */
    public void enterWorld(String account) throws Exception {
        press(-2);
        press(-5);
        waitFor(() -> value("display.getCurrent().getTitle()").equals("账号注册"), 5000);
        text(0, account);
        text(1, "pass1");
        text(2, "pass1");
        text(3, account + "@mail");
        command("注册");
        waitFor(() -> value("game.inputMode").equals("5"), 15000);
        press(-2);
        press(-5); // 创建角色
        press(-2);
        press(-5);
        type("昵称", account);
        press(-2);
        press(-2);
        press(-5); // 确定
        waitFor(() -> value("game.inputMode").equals("5") && value("game.players.0.name").equals(account), 15000);
        press(-5); // 开始游戏
        waitFor(() -> value("game.inputMode").equals("8"), 15000);
    }

    /** Waits for the text box with this title, types s into it and confirms. */
    public void type(String title, String s) throws Exception {
        waitFor(() -> value("display.getCurrent().getTitle()").equals(title), 5000);
        text(0, s);
        command("确定");
        waitFor(() -> !value("game.inputMode").equals("2"), 5000);
    }

    public IuiuuMidlet midlet() { return midlet; }

    public BattleCanvas game() { return midlet.game; }

    public DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    public Displayable current() { return display().getCurrent(); }

    /** Key press and release as the canvas sees them: -1..-4 arrows, -5 FIRE, -6/-7 soft keys, 48..57 digits. */
    public void press(int keyCode) throws Exception {
        if (call("press " + keyCode) != null) return;
        display().keyPressed(keyCode);
        Thread.sleep(50);
        display().keyReleased(keyCode);
        Thread.sleep(50);
    }

    /** Soft key 1 (left) or 2 (right) pressed as a device button, so it also fires a screen's Command. */
    public void softKey(int n) throws Exception {
        if (call("softKey " + n) != null) return;
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals("SOFT" + n)) {
                im.buttonPressed(b, '\0');
                Thread.sleep(50);
                im.buttonReleased(b, '\0');
                Thread.sleep(50);
            }
        }
    }

    /** Fires the Command with this label on the current screen. */
    public void command(String label) throws Exception {
        if (call("command " + label) != null) return;
        for (Object o : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, current());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    /** Sets the text of the current TextBox, or of the TextField at index in the current Form. */
    public void text(int index, String s) throws Exception {
        if (call("text " + index + " " + s) != null) return;
        Displayable d = current();
        if (d instanceof TextBox) ((TextBox) d).setString(s);
        else ((TextField) ((Form) d).get(index)).setString(s);
    }

    /** Writes the emulator's 320x240 display image as PNG. */
    public void screenshot(File file) throws Exception {
        if (call("screenshot " + file.getAbsolutePath()) != null) return;
        display().repaint();
        display().serviceRepaints();
        Thread.sleep(100);
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        Field g = Common.class.getDeclaredField("emulatorContext");
        g.setAccessible(true);
        EmulatorContext ctx = (EmulatorContext) g.get(f.get(null));
        file.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write((BufferedImage) ((J2SEMutableImage) ctx.getDisplayComponent().getDisplayImage()).getImage(), "png", file);
    }

    /**
     * String value of a path from the MIDlet: fields (any access), no-argument methods "name()" and
     * array indexes or length, e.g. "game.screenState", "display.getCurrent().getTitle()", "game.players.0.name".
     */
    public String value(String path) {
        String r = call("value " + path);
        if (r != null) return r;
        Object o = midlet;
        try {
            for (String s : path.split("\\.")) {
                if (o == null) break;
                if (o.getClass().isArray()) o = s.equals("length") ? Array.getLength(o) : Array.get(o, Integer.parseInt(s));
                else if (s.endsWith("()")) o = ((Method) find(o.getClass(), s.substring(0, s.length() - 2), null)).invoke(o);
                else o = ((Field) find(o.getClass(), s, s)).get(o);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(path, e);
        }
        return String.valueOf(o);
    }

    private static AccessibleObject find(Class<?> c, String name, String field) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                AccessibleObject a = field != null ? c.getDeclaredField(name) : c.getDeclaredMethod(name);
                a.setAccessible(true);
                return a;
            } catch (NoSuchFieldException | NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Polls the condition every 50 ms; exceptions count as false. Throws AssertionError on timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (condition.getAsBoolean()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within " + timeoutMs + " ms");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends one line to the child JVM and returns its answer; null when this harness is in-process. */
    private String call(String line) {
        if (child == null) return null;
        childIn.println(line);
        String r;
        try {
            r = childOut.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (r == null || !r.startsWith("=")) throw new AssertionError("second player: " + line + " -> " + r);
        return r.substring(1).replace("\\n", "\n");
    }

    /** Child JVM of startSecond(): args home, stand-in HTTP port; one command per stdin line, one answer per stdout line. */
    public static void main(String[] args) throws Exception {
        PrintStream answer = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        System.setOut(System.err);
        GameHarness h = new GameHarness(new File(args[0]), Integer.parseInt(args[1]));
        h.launch();
        answer.println("=ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] p = line.split(" ", 3);
            String r = "=";
            try {
                switch (p[0]) {
                case "press": h.press(Integer.parseInt(p[1])); break;
                case "softKey": h.softKey(Integer.parseInt(p[1])); break;
                case "command": h.command(line.substring(8)); break;
                case "text": h.text(Integer.parseInt(p[1]), p.length > 2 ? p[2] : ""); break;
                case "screenshot": h.screenshot(new File(line.substring(11))); break;
                case "value": r += h.value(p[1]).replace("\n", "\\n"); break;
                case "stop": h.stop(); answer.println("="); System.exit(0); break;
                default: r = "!unknown";
                }
            } catch (Throwable t) {
                r = "!" + t;
            }
            answer.println(r);
        }
        System.exit(0);
    }
}
