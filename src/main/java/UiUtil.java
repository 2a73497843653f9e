/*
 * Collects static helpers for a MIDP canvas UI together with shared layout tables and message
 * strings. Hit tests check points against rectangles, and getKeyMask turns a key code into a bit
 * mask using the Canvas game action first and the keyCodes table second. The text helpers measure
 * with a Font to split strings into lines that fit a width. Byte helpers encode and decode
 * big-endian values, and nextUniqueId mixes the clock with the private idCounter.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiUtil {

    /**
     * Strict test against a four-int {x, y, width, height} array: edge points are outside, so with
     * {111, 119, 99, 14} x must be 112 to 209 and y 120 to 132.
     */
    public static final boolean isInsideRect(int x, int y, int[] rect) {
        return x > rect[0] && x < rect[0] + rect[2] && y > rect[1] && y < rect[1] + rect[3];
    }

    /**
     * Inclusive counterpart of isInsideRect: a point on any edge, such as x equal to left + w,
     * counts as inside.
     */
    public static final boolean isInsideBox(int x, int y, int left, int top, int w, int h) {
        return x >= left && x <= left + w && y >= top && y <= top + h;
    }

    /**
     * Direction actions give UP 1, RIGHT 2, DOWN 4 and LEFT 8, which the loop below shifts one
     * step, so UP returns 2, RIGHT 4, DOWN 8 and LEFT wraps to 1.
     */
    public static final int getKeyMask(Canvas c, int key) {
        int mask = 0;
        switch (c.getGameAction(key)) {
            case Canvas.LEFT: mask = 8; break;
            case Canvas.UP: mask = 1; break;
            case Canvas.RIGHT: mask = 2; break;
            case Canvas.DOWN: mask = 4; break;
            case Canvas.FIRE: mask = 1073741824; break;
            default: break;
        }
        // The FIRE mask exceeds 8, so it falls through to the keyCodes checks and is returned only
        // when the key matches none of them.
        if (mask > 0 && mask <= 8) {
            // rotate the direction bit by one position
            for (int i = 0; i < 1; i++)
                mask = mask == 8 ? 1 : mask * 2;
            return mask;
        }
        // The four keyCodes entries map to bits 16, 32, 64 and 128 in array order; a key whose
        // game action is a direction returns before these checks.
        if (keyCodes[0] == key) return 16;
        if (keyCodes[1] == key) return 32;
        if (keyCodes[2] == key) return 64;
        if (keyCodes[3] == key) return 128;
        return mask;
    }

    /**
     * Draws the text at six one-pixel offsets in the outline color, then once in the fill color on
     * top; the up-right and down-left diagonals are not drawn, and the graphics color is left at
     * fillColor.
     */
    public static final void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int fillColor, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Greedy split into prefixes that fit maxWidth, with no regard for word boundaries; the
     * do-while means an empty string yields one empty line.
     */
    public static final String[] wrapText(String text, Font f, int maxWidth) {
        Vector lines = new Vector();
        String remaining = text;
        do {
            String line = cutTextToWidth(remaining, f, maxWidth);
            lines.addElement(line);
            remaining = remaining.substring(line.length());
        } while (remaining.length() != 0);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Each delimiter-separated part starts a new line and is wrapped on its own, so every part,
     * even an empty one, adds at least one line.
     */
    public static final String[] wrapTextLines(String text, Font f, int maxWidth, String delimiter) {
        Vector lines = new Vector();
        String[] paragraphs = GameDataLoader.splitString(text, delimiter);
        for (int i = 0; i < paragraphs.length; i++) {
            String remaining = paragraphs[i];
            do {
                String line = cutTextToWidth(remaining, f, maxWidth);
                lines.addElement(line);
                remaining = remaining.substring(line.length());
            } while (remaining.length() != 0);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Estimates a prefix length in proportion to the width overshoot and recurses until it fits:
     * 20 chars measuring 200 with maxWidth 120 are cut to 12, and if those measure 125 the next
     * try is 12 * 120 / 125 = 11.
     */
    public static final String cutTextToWidth(String text, Font f, int maxWidth) {
        int width = f.stringWidth(text);
        if (width <= maxWidth) return text;
        int trimmed = text.length() * maxWidth / width;
        return cutTextToWidth(text.substring(0, trimmed), f, maxWidth);
    }

    /**
     * Big-endian order, most significant byte first, so 0x0102 gives zeros in buf[0] to buf[5],
     * then 1 and 2.
     */
    public static final byte[] longToBytes(long value) {
        byte[] buf = new byte[8];
        buf[0] = (byte) (value >>> 56);
        buf[1] = (byte) (value >>> 48);
        buf[2] = (byte) (value >>> 40);
        buf[3] = (byte) (value >>> 32);
        buf[4] = (byte) (value >>> 24);
        buf[5] = (byte) (value >>> 16);
        buf[6] = (byte) (value >>> 8);
        buf[7] = (byte) (value >>> 0);
        return buf;
    }

    // current time shifted left, combined with a wrapping counter
    public static final long nextUniqueId() {
        // The counter stays within 0 to 65535, so it fills the low 16 bits below the 20-bit shift;
        // finally advances it after the return value is computed, giving 65536 distinct ids within
        // one millisecond before wrapping to 0.
        try {
            return System.currentTimeMillis() << 20 | idCounter;
        } finally {
            idCounter = idCounter < 65535 ? idCounter + 1 : 0;
        }
    }

    /**
     * Decodes a big-endian signed short: the first byte becomes the high byte and the second is
     * masked to 0 to 255, so {0x01, 0xFF} gives 511 and {0xFF, 0xFF} gives -1.
     */
    public static final short readShort(byte[] buf, int offset) {
        return (short) ((short) (buf[offset] << 8) + (short) (buf[offset + 1] & 255) << 0);
    }

    public static int serverPort = 10009;
    public static boolean useProxy = true;
    /**
     * Read by getKeyMask for the extra action bits 16, 32, 64 and 128, in that order.
     */
    public static int[] keyCodes = new int[] {-6, -7, -8, -9};
    public static String proxyUrl = null;
    public static String[] hosts = null;
    public static String lastMessage = null;
    /**
     * Both fonts use SIZE_SMALL; they differ only in face and style.
     */
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String[] mapNames = new String[] {"loginMap"};
    public static String[] mainMenuItems = new String[] {"登陆", "注册", "设置", "退出"};
    public static int[] menuYPositions = new int[] {89, 138, 185, 234};
    public static int[] extraRowY = new int[] {203};
    public static String[] apnNames = new String[] {"cmwap", "cmnet"};
    public static int[] buttonX = new int[] {120, 175, 110, 165};
    public static int[] buttonWidths = new int[] {184, 184, 186, 186};
    public static int[][] buttonRects = new int[][] {{111, 119, 99, 14}, {111, 161, 99, 14}, {110, 183, 47, 15}, {164, 183, 47, 15}, {68, 201, 40, 17}, {115, 201, 40, 17}, {164, 201, 40, 17}, {212, 201, 40, 17}};
    public static String settingsHint = "保存密码,按键设置等在'设置'中调节";
    public static String[] friendMenuItems = new String[] {"加为好友", "写消息", "返回"};
    public static String[][] friendActionItems;
    /**
     * Three rows whose lengths 4, 3 and 1 match the first three rows of friendActionItems, whose
     * last three rows repeat its first three.
     */
    public static int[][] friendActionIndices;
    public static String[] settingsItems;
    public static int[] optionRowY;
    public static int[] optionColumnX;
    /**
     * Blank final, assigned exactly once in the static initializer, as is keyMenuRect.
     */
    public static final String[] keyMenuItems;
    public static final int[] keyMenuRect;
    public static String[] createRoleLabels;
    public static int[] roleXPositions;
    public static int[] roleWidths;
    public static int[] rowYPositions;
    public static int[] statusRowY;
    public static int[] statusBarWidths;
    public static int[] statusBarHeights;
    public static int[] statusBarOffsets;
    public static int[] elementCount;
    public static int[] elementSpacing;
    public static String[] elementNames;
    public static String[] classNames;
    public static String[] levelNames;
    public static String[] connectingMessages;
    public static String[] loggingInMessages;
    public static String[] timeoutMessages;
    public static String[] loginFailMessages;
    public static String[] accountErrorMessages;
    public static String[] accountExistsMessages;
    public static String[] roleExistsMessages;
    public static String[] roleLimitMessages;
    public static String[] passwordErrorMessages;
    public static String[] loginConflictMessages;
    public static String[] noLoginMessages;
    public static String[] versionErrorMessages;
    public static String[] roleMenuItems;
    public static int[] rowHeights;
    public static String controlHint;
    public static String[] animationNames;
    public static int[] spriteOrder;
    public static int[][] spriteFrames;
    public static int[][][] frameSequences;
    public static int[][] spriteSizes;
    public static String[] roleLabels;
    public static int[][] mapSpriteData;
    public static int[][] panelRectsList;
    public static int[] headerRect;
    public static int[][] listItemRects;
    public static int[][][] pointLists;
    public static int[][][] tileIndices;
    public static int[][] tileGroups;
    public static int slotFirst;
    public static int slotSecond;
    public static int slotThird;
    public static int slotFourth;
    public static int slotFifth;
    public static int slotSixth;
    public static int slotSeventh;
    public static int slotEighth;
    public static int[] slotOrder;
    public static int[] slotPermutation;
    public static int slotNinth;
    public static int slotTenth;
    public static int slotEleventh;
    public static int slotTwelfth;
    public static int slotThirteenth;
    public static int slotFourteenth;
    public static int slotFifteenth;
    public static int slotSixteenth;
    public static int[] slotDisplayOrder;
    public static int slotSeventeenth;
    public static int slotEighteenth;
    public static int slotNineteenth;
    public static int slotTwenty;
    public static int slotTwentyOne;
    public static int slotTwentyTwo;
    public static int slotTwentyThree;
    public static int slotTwentyFour;
    public static int slotTwentyFive;
    public static int slotTwentySix;
    private static int idCounter;

    static {
        String[] tabs = new String[] {"好友", "陌生人", "黑名单"};
        String[] tabTitles = new String[] {"好友列表", "查找用户", "添加好友"};
        friendActionItems = new String[][] {{"查看消息", "发消息", "删除好友", "加入黑名单"}, {"查看消息", "发消息", "加为好友"}, {"加为好友"}, {"查看消息", "发消息", "删除好友", "加入黑名单"}, {"查看消息", "发消息", "加为好友"}, {"加为好友"}};
        friendActionIndices = new int[][] {{0, 1, 3, 4}, {0, 1, 2}, {2}};
        settingsItems = new String[] {"音乐:", "音效:", "PK允许", "组队允许", "交易允许", "加友允许", "入会允许", "陌生人消息允许", "记住成功登陆的账户密码", "显示周边玩家:", "下一页"};
        optionRowY = new int[] {48, 168, 48, 168, 48, 168, 48, 48};
        optionColumnX = new int[] {88, 88, 113, 113, 138, 138, 163, 188};
        keyMenuItems = new String[] {"按键设置", "按键", "键值", "A键", "B键", "C键", "D键", "无", "无", "上一页"};
        keyMenuRect = new int[] {10, 222, 39, 18};
        // The next three arrays are parallel, twelve entries each.
        createRoleLabels = new String[] {"创建角色", "属性:", "昵称:", "性别:", "确定", "取消", "土", "水", "火", "风", "男", "女"};
        roleXPositions = new int[] {159, 144, 144, 144, 86, 238, 179, 199, 219, 239, 194, 230};
        roleWidths = new int[] {58, 95, 121, 144, 175, 175, 93, 93, 93, 93, 144, 144};
        // These four arrays are parallel, nine entries each.
        statusRowY = new int[] {169, 189, 209, 229, 169, 177, 214, 52, 203};
        statusBarWidths = new int[] {92, 92, 92, 92, 118, 150, 150, 173, 173};
        statusBarHeights = new int[] {20, 20, 20, 20, 101, 24, 24, 70, 70};
        statusBarOffsets = new int[] {17, 17, 17, 17, 17, 12, 12, 17, 17};
        elementCount = new int[] {120, 120, 120};
        elementSpacing = new int[] {98, 125, 148};
        elementNames = new String[] {"土", "水", "火", "风"};
        classNames = new String[] {"战士系", "敏锐系", "魔法系", "辅助系"};
        levelNames = new String[] {"初心者", "浪客", "战士", "学者", "法师"};
        // Each message array holds two lines; every one from timeoutMessages onward has the same
        // second line.
        connectingMessages = new String[] {"与服务器通信中", "请等待"};
        loggingInMessages = new String[] {"连接服务器成功", "正在登录"};
        timeoutMessages = new String[] {"连接超时", "按FIRE键退出"};
        loginFailMessages = new String[] {"登陆失败", "按FIRE键退出"};
        accountErrorMessages = new String[] {"账号密码不合规范", "按FIRE键退出"};
        accountExistsMessages = new String[] {"账号已存在", "按FIRE键退出"};
        roleExistsMessages = new String[] {"角色名已存在", "按FIRE键退出"};
        roleLimitMessages = new String[] {"每一账号角色最多为2个", "按FIRE键退出"};
        passwordErrorMessages = new String[] {"邮箱或者密码错误", "按FIRE键退出"};
        loginConflictMessages = new String[] {"这个帐号已经登陆,如卡号请5分钟后重试", "按FIRE键退出"};
        noLoginMessages = new String[] {"账号没有登陆或者其他异常", "按FIRE键退出"};
        versionErrorMessages = new String[] {"客户端版本错误,请到wap.download.example下载最新版本", "按FIRE键退出"};
        roleMenuItems = new String[] {"开始游戏", "创建角色", "删除角色", "返回", "性别", "级别", "职业", "属性"};
        rowHeights = new int[] {42, 42, 42, 42};
        rowYPositions = new int[] {128, 150, 171, 206};
        controlHint = "上下键选择按纽,左右键移动选择角色";
        animationNames = new String[] {"男角色动作1", "女角色动作1", "宝宝动作", "宝宝动作"};
        spriteOrder = new int[] {0, 3, 2, 5, 1, 4, 7, 6};
        spriteSizes = new int[][] {{220, 223, 223, 223, 223, 242, 242, 242, 242, 160}, {220, 223, 223, 223, 223, 242, 242, 242, 242, 160}};
        roleLabels = new String[] {"性别:", "级别:", "职业:", "系别:", "男", "女", "初心者"};
        mapSpriteData = new int[][] {{15, 38, 53, 68, 83, 38, 53, 68, 83, 40}, {123, 146, 161, 176, 191, 146, 161, 176, 191, 148}};
        panelRectsList = new int[][] {{6, 125, 69, 17}, {6, 147, 69, 17}, {6, 168, 69, 17}, {6, 203, 69, 17}, {139, 12, 160, 96}, {139, 120, 160, 96}};
        headerRect = new int[] {232, 0, 88, 41};
        // Eleven rectangles with the same x, width and height, stepping down 15 pixels from y 62
        // to 212.
        listItemRects = new int[][] {{268, 62, 40, 15}, {268, 77, 40, 15}, {268, 92, 40, 15}, {268, 107, 40, 15}, {268, 122, 40, 15}, {268, 137, 40, 15}, {268, 152, 40, 15}, {268, 167, 40, 15}, {268, 182, 40, 15}, {268, 197, 40, 15}, {268, 212, 40, 15}};
        pointLists = new int[][][] {{{35, 118}, {70, 87}, {106, 56}, {72, 140}, {108, 109}, {142, 78}}, {{296, 153}, {262, 185}, {227, 216}, {259, 131}, {225, 162}, {190, 193}}};
        // Group k, counting from zero, holds index sets of size k + 1, each index within 0 to 5.
        tileIndices = new int[][][] {{{4}, {1}}, {{3, 5}, {1, 4}, {0, 2}}, {{3, 4, 5}, {0, 1, 2}, {0, 2, 4}, {1, 3, 5}}, {{1, 3, 4, 5}, {0, 1, 2, 4}, {0, 2, 3, 5}}, {{0, 1, 2, 3, 5}, {0, 2, 3, 4, 5}}, {{0, 1, 2, 3, 4, 5}}};
        tileGroups = new int[][] {{1}, {0, 2}, {0, 1, 2}};
        slotFirst = 0;
        slotSecond = 1;
        slotThird = 2;
        slotFourth = 3;
        slotFifth = 4;
        slotSixth = 5;
        slotSeventh = 6;
        slotEighth = 7;
        // Built from the slot ints, so it must follow their assignment, or it would hold eight
        // zeros; it resolves to 0, 6, 7, 4, 1, 5, 2, 3.
        slotOrder = new int[] {slotFirst, slotSeventh, slotEighth, slotFifth, slotSecond, slotSixth, slotThird, slotFourth};
        slotPermutation = new int[] {4, 1, 0, 3, 2, 7, 5, 6};
        slotNinth = 8;
        slotTenth = 9;
        slotEleventh = 10;
        slotTwelfth = 11;
        slotThirteenth = 12;
        slotFourteenth = 13;
        slotFifteenth = 14;
        slotSixteenth = 15;
        // Likewise depends on the assignments above and resolves to 11, 13, 9, 14, 10, 15, 8, 12.
        slotDisplayOrder = new int[] {slotTwelfth, slotFourteenth, slotTenth, slotFifteenth, slotEleventh, slotSixteenth, slotNinth, slotThirteenth};
        slotSeventeenth = 16;
        slotEighteenth = 17;
        slotNineteenth = 18;
        slotTwenty = 19;
        slotTwentyOne = 20;
        slotTwentyTwo = 21;
        slotTwentyThree = 22;
        slotTwentyFour = 23;
        slotTwentyFive = 24;
        slotTwentySix = 25;
        spriteFrames = new int[][] {{0, 1, 2, 3}, {4, 5, 6, 7}};
        // Both entries are the same spriteFrames array object, so a change to one row shows in
        // both; it must follow the spriteFrames assignment, or both entries would be null.
        frameSequences = new int[][][] {spriteFrames, spriteFrames};
        idCounter = 0;
    }
}
