/*
 * Runs the game client's whole screen flow on one canvas. The constructor opens the record store,
 * restores settings, loads game data and the login, role and effect art, creates the ServerLink
 * and Autopilot, then starts a thread. Every 80 ms that thread drains the link, checks timeouts,
 * advances the current mode and repaints. Key presses and painting both branch first on inputMode
 * and then, inside the world, on screenState ranges: 10-19 NPC services and tasks, 9 and 20-23
 * friends, 24-29 team and trade, 30-39 bag and skills. Requests leave through send and sendRecord;
 * replies arrive through the public methods (startGame, initScene, refreshItems,
 * showServiceOptions and the rest), which set the fields that the key handlers and painters read.
 * Settings, key codes, the remembered account, playId and skill usage persist in record store
 * records 1 to 5.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import ui.CodecUtils;
import ui.ImageSprite;
import ui.SpriteRenderer;
import ui.TileLayer;
import ui.TileMap;

/**
 * The game canvas: it loads the data and art, owns the link and the battle player, and runs the
 * screens. Its thread ticks the link, the current screen and the repaint.
 */
public class BattleCanvas extends Canvas implements Runnable {
    // Request kinds; the stand-in server's table uses the same numbers.
    static final short REGISTER = 4097;
    /**
     * Each kind is the first argument of send or sendRecord and becomes the Snapshot's kind. The
     * caller decides the payload layout: LOGIN carries two short strings, WALK three shorts.
     */
    static final short LOGIN = 4098;
    static final short CREATE_ROLE = 4099;
    static final short DELETE_ROLE = 4100;
    static final short SELECT_ROLE = 4101;
    static final short WALK = 4103;
    static final short WARP = 4104;
    static final short NPC_TALK = 4105;
    static final short NPC_SERVICE = 4106;
    static final short SHOP_BUY = 4107;
    static final short SHOP_SELL = 4108;
    static final short WAREHOUSE = 4109;
    static final short TELEPORT = 4110;
    /**
     * TASK carries an op byte and a short id (sendTask). Op 1 accepts and 2 submits the task shown
     * at an NPC, 3 abandons one from the log, 4 opens a task from an NPC's list, and 5 opens a
     * task from the log.
     */
    static final short TASK = 4117;
    static final short ITEM_ACTION = 4111;
    static final short UNEQUIP = 4112;
    static final short SKILL_UP = 4113;
    static final short CHOOSE_PET = 4114;
    /**
     * CHAT_MESSAGE and FRIEND_OP sit in a separate numeric range from the other kinds; sendRecord
     * encodes them the same way.
     */
    static final short CHAT_MESSAGE = 12291;
    static final short FRIEND_OP = 12292;
    static final short NEARBY = 4118;
    static final short INVITE = 4119;
    static final short INVITE_ANSWER = 4120;
    static final short TEAM = 4121;
    static final short TRADE = 4122;
    /**
     * BATTLE_COMMAND's payload is the player's Packet followed by the pet's, both written by
     * Packet.writeTo. BATTLE_CLOSED is sent with an empty payload.
     */
    static final short BATTLE_COMMAND = 4115;
    static final short BATTLE_CLOSED = 4116;

    // inputMode values: 2 a MIDlet form is showing, 5 role selection, 6 create role, 7 a message,
    // 8 the world, 10 battle, 11 a chat window.
    static final int MAIN_MENU = 0;
    static final int LOGIN_SCREEN = 1;
    static final int SETTINGS = 3;
    static final int KEY_SETTINGS = 4;
    static final int ROLE_SELECT = 5;
    static final int ROLE_CREATE = 6;
    static final int MESSAGE = 7;
    static final int WORLD = 8;
    /**
     * Mode 2 has no constant here. keyPressed's default branch ignores keys in it, and paint shows
     * only the login background.
     */
    static final int BATTLE = 10;

    // Actions handed to midlet.showTextBox; dispatchAction(1) is also GameDataLoader's failure.
    static final int ACTION_MENU = 1;
    /**
     * dispatchAction maps only ACTION_MENU, ACTION_LOGIN_FIELD and ACTION_ROLE_NAME to a mode. The
     * WORLD and CHAT values also passed to showTextBox leave inputMode untouched there.
     */
    static final int ACTION_LOGIN_FIELD = 20;
    static final int ACTION_ROLE_NAME = 21;

    // Keys as UiUtil.getKeyMask reports them.
    static final int KEY_LEFT = 1;
    static final int KEY_UP = 2;
    static final int KEY_RIGHT = 4;
    static final int KEY_DOWN = 8;
    static final int KEY_A = 16;
    static final int KEY_B = 32;
    /**
     * Each key is one bit, so held keys combine in the keys mask; direction() reads the low four
     * bits only. keyPressed turns KEY_A into KEY_FIRE before dispatching, so A acts as FIRE in
     * every handler while keys still records the A bit.
     */
    static final int KEY_FIRE = 1073741824;

    /**
     * openWorldMenu dispatches on the position: 0-2 character screens, 3 task log, 4 friends, 5
     * team, 6 settings, 7 help, 8 exit. paintNpc, paintSocial and paintTeam reuse entries 3, 4 and
     * 5 as panel titles.
     */
    static final String[] worldMenuItems = {"背包", "技能", "宠物", "任务", "好友", "队伍", "设置", "帮助", "退出"};

    /**
     * Static flag read by the thread loop; exitGame clears it, so the loop ends after its current
     * tick.
     */
    public static boolean active;
    /**
     * Exceptions from storage, encoding and the thread loop are appended here instead of
     * propagating, so a failed step leaves earlier values in place.
     */
    public static Vector errors = new Vector();
    /** Battle sprite layer names in resources[1], indexed by pet category or monster kind. */
    public static String[] unitAnimations = {"宝宝动作", "怪物动作"};

    public IuiuuMidlet midlet;
    public ServerLink connection;
    public Autopilot autopilot;
    /**
     * In this class player.attack is the map number and defense and speed are the x and y, as
     * sendPosition, bindScene, updateWorld and the battle position check use them.
     */
    public MapState player;
    /**
     * At role selection this holds the MapState role list that keyRoleSelect and paintRoleSelect
     * index with roleCursor.
     */
    public Object[] players;
    /**
     * Sub-screen inside the world: 0 the map, 1 the menu, 2 and 3 help, 9 and 10-39 the panels.
     * Key handling and painting both branch on the same ranges.
     */
    public int screenState;
    public int inputMode;
    public int chatMode;
    public int cursorIndex;
    public int taskCursor;
    public int bagState;
    public int mode;
    public int taskMenuState;
    /**
     * Second index into UiUtil.tileIndices[monsterCount - 1]; it picks which slot layout
     * refreshItems uses for the monsters.
     */
    public int randomPick;
    public int menuLastTick;
    public byte taskResult;
    /**
     * 0 for a fight against monsters, 1 for a fight against another team. With 1, refreshItems
     * checks whether the player is listed in rolesB.
     */
    public byte campSide;
    /**
     * resultTitle treats roleResultCode 0 as a victory. paintResult shows roleResult only on 0,
     * and petResult only when roleResultCode is not 1 and petResultCode is 0.
     */
    public byte roleResultCode;
    public byte petResultCode;
    public byte optionFlags;
    /**
     * Signed battle id of the player's own unit: its slot plus one, negated on side B. A player in
     * slot 1 gets 2 on side A and -2 on side B; 0 means the player was not found, and unit() then
     * returns null.
     */
    public int targetIndex;
    public long playId;
    public long userId;
    public long chatFriendId;
    public long adminId = 1000L;
    public long partnerGold;
    public boolean messageSent;
    public boolean sceneReady;
    public boolean ready;
    /**
     * During a battle updateBattle reopens the command menu only while both flags are clear.
     * command sets them, and resetState clears them.
     */
    public boolean leftDead;
    public boolean rightDead;
    public boolean inBattle;
    /**
     * Set by sendOffer while an offer is on its way; keyTrade refuses 锁定 while it is set, and
     * cancelTrade clears it.
     */
    public boolean busy;
    public boolean selfLocked;
    public boolean partnerAgreed;
    public boolean partnerLocked;
    /**
     * When set while the round is idle, updateBattle switches to the result screen (battleState 5)
     * instead of the command menu; closeResult clears it.
     */
    public boolean resultPending;
    public MapSprite[] npcs;
    public Warp[] hotspots;
    public WalkingSprite playerSprite;
    public Hashtable friendMap = new Hashtable();
    public Hashtable blacklistMap = new Hashtable();
    public Vector activeEvents = new Vector();
    public Vector messages = new Vector();
    public Vector currentMessages = new Vector();
    public Vector itemList = new Vector();
    public Vector attrBlocks = new Vector();
    /**
     * Same Vector object as attrBlocks, not a copy. updateBattle waits for it to be empty before
     * opening the command menu, and resetState empties it through attrBlocks.
     */
    public Vector actionQueue = attrBlocks;
    public Vector incomingQueue = new Vector();
    /**
     * Battle skill lists: chooseCommand offers playerSkills on the player's menu and petSkills
     * once leftDead marks the pet's turn.
     */
    public Vector playerSkills = new Vector();
    public Vector petSkills = new Vector();
    public Random rng = new Random();
    public ShopEntry[] monsters;
    public EquipmentItem[] rolesA;
    public EquipmentItem[] rolesB;
    public ItemRecord[] petsA;
    public ItemRecord[] petsB;
    /**
     * Six slots per side. placeTeam puts characters at UiUtil.tileGroups slots and each pet three
     * slots further on; slotUnit numbers otherSide 0-5 and ownSide 6-11.
     */
    public BattleUnit[] otherSide = new BattleUnit[6];
    public BattleUnit[] ownSide = new BattleUnit[6];
    public Actor team;
    /**
     * The constructor fills 0 (login background), 1 (role and battle sprites) and 11 (effects).
     * paint, paintWorld and the sprite constructors read these indexes.
     */
    public TileMap[] resources = new TileMap[12];
    public Object[][] auctionRecords;
    /**
     * The partner's current offer, ten slots like the player's own offer in paintTrade;
     * cancelTrade replaces it with an empty array.
     */
    public Item[] partnerBag = new Item[10];
    public ObjectTable itemStock;
    public Inventory warehouse;
    public SaveRecord roleResult;
    public SaveRecord petResult;
    /**
     * The post-battle stats (stateBlob) and equipment plus bag (listBlob) are held here and
     * applied only when closeResult runs, so the result screen still shows the pre-battle state.
     */
    public Snapshot stateBlob;
    public Snapshot listBlob;
    public TextRecord[] options;

    RmsRecordStore store = new RmsRecordStore("iuiuu");
    /** One byte per UiUtil.settingsItems entry before 下一页, then the link choice (apnNames). */
    byte[] settings = {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
    StringBuffer account = new StringBuffer();
    StringBuffer password = new StringBuffer();
    StringBuffer roleName = new StringBuffer();
    byte[][] blobs;
    /**
     * Bit mask of the keys now held, set in keyPressed and cleared in keyReleased. initScene,
     * refreshItems and closeResult zero it so a key held across a screen change does not keep
     * acting.
     */
    int keys;
    int cursor;
    int roleCursor;
    int roleSex;
    int roleElement;
    /**
     * Index 0..3 of the key being reassigned, or -1. While it is set, the next keyPressed stores
     * the raw key code instead of dispatching it.
     */
    int capturingKey = -1;
    int settingsReturn;
    String[] messagePair;
    boolean messageClosable;
    int messageReturn;
    Vector systemMessages = new Vector();
    /**
     * Each page is an Object[] of {String title, String[] lines}, as keyWorld and paintWorld read
     * it.
     */
    Object[] helpPages;
    int helpPage;
    int helpLine;
    TileMap mapPack;
    TileLayer tileLayer;
    /**
     * -1 never matches a map number, so the next bindScene always loads a map pack; sendRequest
     * case 7 resets it for the same reason.
     */
    short loadedMap = -1;
    int viewX;
    int viewY;
    /**
     * Empty arrays rather than null, so the world loops need no null checks before syncLaws first
     * fills them.
     */
    Actor[] actors = new Actor[0];
    LampSprite[] stalls = new LampSprite[0];
    /**
     * Shared by heartbeat and updateWorld, so one timer limits walk reports from both.
     */
    long lastWalkSent;
    int sentX;
    int sentY;
    /**
     * Set when a warp request goes out so that standing on the warp does not send it again every
     * tick; initScene and reloadScene clear it.
     */
    boolean warpPending;

    public BattleCanvas(IuiuuMidlet midlet) {
        this.midlet = midlet;
        // The store must be open before loadSettings reads it, and settings[10] must be loaded
        // before the ServerLink is created in that link mode. The thread starts last, once every
        // field it uses exists.
        setFullScreenMode(true);
        store.openOrCreate();
        loadSettings();
        GameDataLoader.loadAll(this);
        resources[0] = new TileMap("/res/loginMap", true);
        resources[1] = new TileMap("/res/role", true);
        resources[11] = new TileMap("/res/effect", true);
        active = true;
        connection = new ServerLink(settings[10], this);
        autopilot = new Autopilot(this);
        new Thread(this).start();
    }

    // ---------------------------------------------------------------- record store

    final void loadSettings() {
        // Records: 1 the settings bytes, 2 the key codes as ints, 3 account and password as UTF
        // strings, 4 playId as an 8-byte long. An exception skips every later record, but
        // applySettings below still runs.
        try {
            byte[] data = store.readRecord(1);
            if (data != null && data.length == settings.length) {
                settings = data;
            }
            data = store.readRecord(2);
            if (data != null && data.length > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Reads one int per key code; a record with fewer ints throws at the end, and the
                // codes read before that point stay changed.
                for (int i = 0; i < UiUtil.keyCodes.length; i++) {
                    UiUtil.keyCodes[i] = in.readInt();
                }
            }
            data = store.readRecord(3);
            if (data != null && data.length > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Appends rather than replaces, so this relies on the buffers being empty, as they
                // are when the constructor calls it.
                account.append(in.readUTF());
                password.append(in.readUTF());
            }
            data = store.readRecord(4);
            if (data != null && data.length == 8) {
                playId = new DataInputStream(new ByteArrayInputStream(data)).readLong();
            }
        } catch (Exception e) {
            errors.addElement(e);
        }
        applySettings();
    }

    /** Settings 2..7 (PK, team, trade, friend, guild, stranger messages) are the option bits. */
    final void applySettings() {
        // Example: settings[2..7] = 1,0,1,1,0,1 sets bits 0, 2, 3 and 5, so optionFlags is 45. The
        // all-ones default gives 63.
        optionFlags = 0;
        for (int i = 2; i < 8; i++) {
            if (settings[i] != 0) {
                optionFlags |= 1 << (i - 2);
            }
        }
        // Mirrors the link choice, so UiUtil's HTTP route uses the proxy only for setting 0.
        UiUtil.useProxy = settings[10] == 0;
    }

    /**
     * Runs after every settings toggle and key capture. It writes both records, then re-derives
     * optionFlags and useProxy from the bytes just stored.
     */
    public final void saveSettings() {
        store.writeRecord(1, settings);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < UiUtil.keyCodes.length; i++) {
                out.writeInt(UiUtil.keyCodes[i]);
            }
            store.writeRecord(2, bytes.toByteArray());
        } catch (Exception e) {
            errors.addElement(e);
        }
        applySettings();
    }

    /** Keeps the account and password only while 记住成功登陆的账户密码 is on. */
    public final void saveAccount() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (settings[8] != 0) {
                out.writeUTF(account.toString());
                out.writeUTF(password.toString());
            }
            store.writeRecord(3, bytes.toByteArray());
        } catch (Exception e) {
            errors.addElement(e);
        }
    }

    public final void saveLastTime() {
        // loadSettings reads this back only when the record is exactly 8 bytes long.
        store.writeRecord(4, UiUtil.longToBytes(playId));
    }

    /** [0] the player's skill ids and [1] the pet's, most used first. */
    public final byte[][] readBlobs() {
        // Record 5 holds, for each of the two lists, a length byte followed by that many ids, as
        // saveBlobs writes it. On a read failure the lists already read stay and the rest remain
        // empty.
        byte[][] result = {new byte[0], new byte[0]};
        try {
            byte[] data = store.readRecord(5);
            if (data != null && data.length > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < 2; i++) {
                    result[i] = new byte[in.readByte()];
                    in.readFully(result[i]);
                }
            }
        } catch (Exception e) {
            errors.addElement(e);
        }
        return result;
    }

    // ---------------------------------------------------------------- the thread

    public final void run() {
        // Order per tick: received data is applied first, so update sees the newest replies. A
        // failing tick is caught and recorded so the thread keeps running, and the repaint still
        // happens.
        while (active) {
            try {
                connection.flushReceived();
                connection.checkTimeouts();
                update();
            } catch (Exception e) {
                e.printStackTrace();
                errors.addElement(e);
            }
            repaint();
            try {
                // At 80 ms per tick there are about 12.5 ticks a second; tick counters such as
                // noticeTicks count in these steps.
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }

    final void update() {
        // updateTeam returns at once outside the world, so calling it every tick is harmless.
        updateTeam();
        if (inputMode == BATTLE) {
            updateBattle();
        } else if (inputMode == WORLD && playerSprite != null && tileLayer != null) {
            updateWorld();
        }
        // The world sends its own walk reports from updateWorld; only the chat window and battle
        // need the separate heartbeat.
        if (inputMode == CHAT || inputMode == BATTLE) {
            heartbeat();
        }
    }

    /** The walk report: map, x, y. */
    final void sendPosition() {
        sendRecord(WALK, new Object[] {new Short(player.attack), new Short(player.defense), new Short(player.speed)});
    }

    /**
     * Over HTTP the server can only answer, so while the world's walk reports are not going out (a
     * chat window, a battle waiting for the other side's command) the position goes out instead.
     */
    final void heartbeat() {
        long now = System.currentTimeMillis();
        // Only over HTTP (mode 0) with a player loaded, and at most once per 2000 ms.
        if (connection.mode == 0 && player != null && now - lastWalkSent > 2000) {
            lastWalkSent = now;
            sendPosition();
        }
    }

    // ---------------------------------------------------------------- requests

    final void send(short kind, byte[] data) {
        // Wraps raw bytes into a Snapshot of the given kind; sendRecord builds its bytes and calls
        // this.
        connection.send(new Snapshot(kind, data));
    }

    final void sendRecord(short kind, Object[] fields) {
        // Field encoding: a String as a short string (CodecUtils), Long 8 bytes, Short 2 bytes,
        // anything else cast to Byte. Any other type throws ClassCastException, which is caught
        // and recorded, and nothing is sent. Example: TASK {op 4, id 7} becomes 3 bytes.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] instanceof String) {
                    CodecUtils.writeShortString((String) fields[i], out);
                } else if (fields[i] instanceof Long) {
                    out.writeLong(((Long) fields[i]).longValue());
                } else if (fields[i] instanceof Short) {
                    out.writeShort(((Short) fields[i]).shortValue());
                } else {
                    out.writeByte(((Byte) fields[i]).byteValue());
                }
            }
            send(kind, bytes.toByteArray());
        } catch (Exception e) {
            errors.addElement(e);
        }
    }

    /**
     * Codes 0 (login), 1 (register), 5 (delete the selected role), 6 (create a role) and 7 (enter
     * the game with the selected role) send a request; 2..14 are the login replies' failures and
     * 15 a server list that could not be fetched.
     */
    public final void sendRequest(int code, String[] data) {
        switch (code) {
            case 0:
                // Switches the link to the chosen mode before the request, so login goes out on
                // the link shown selected.
                applyLinkChoice();
                sendRecord(LOGIN, new Object[] {data[0], data[1]});
                break;
            case 1:
                // A registered account is logged in at once, so it is the one saveAccount keeps.
                account.setLength(0);
                account.append(data[0]);
                password.setLength(0);
                password.append(data[1]);
                applyLinkChoice();
                sendRecord(REGISTER, new Object[] {data[0], data[1], data[2]});
                break;
            case 5:
                // The role to delete is the one under roleCursor; the two strings come from the
                // delete form.
                sendRecord(DELETE_ROLE, new Object[] {new Long(selectedRole().id), data[0], data[1]});
                break;
            case 6:
                // The name string, then sex and element as single bytes.
                sendRecord(CREATE_ROLE, new Object[] {data[0], new Byte((byte) roleSex), new Byte((byte) roleElement)});
                break;
            case 7:
                // A fresh MapState and sprite are made before entering. Resetting loadedMap makes
                // the coming initScene load the map pack even when the map number equals the last
                // one.
                player = new MapState();
                playerSprite = new WalkingSprite(player, resources[1]);
                messageSent = false;
                sceneReady = false;
                loadedMap = -1;
                sendRecord(SELECT_ROLE, new Object[] {new Long(((MapState) players[roleCursor]).id)});
                break;
            // The failure codes return here so the connecting message below does not replace them.
            // Codes 14, 15 and any unknown code show the timeout message.
            case 2: showMessage(UiUtil.loginFailMessages, true, MAIN_MENU); return;
            case 3: showMessage(UiUtil.accountErrorMessages, true, MAIN_MENU); return;
            case 4: showMessage(UiUtil.accountExistsMessages, true, MAIN_MENU); return;
            case 8: showMessage(UiUtil.roleExistsMessages, true, ROLE_SELECT); return;
            case 9: showMessage(UiUtil.roleLimitMessages, true, ROLE_SELECT); return;
            case 10: showMessage(UiUtil.passwordErrorMessages, true, ROLE_SELECT); return;
            case 11: showMessage(UiUtil.loginConflictMessages, true, MAIN_MENU); return;
            case 12: showMessage(UiUtil.noLoginMessages, true, MAIN_MENU); return;
            case 13: showMessage(UiUtil.versionErrorMessages, true, MAIN_MENU); return;
            default: showMessage(UiUtil.timeoutMessages, true, MAIN_MENU); return;
        }
        // A failed send has already shown its own message.
        if (inputMode != MESSAGE) {
            // A connecting message is not closable and returns to the current mode, so keys do
            // nothing until a reply changes inputMode.
            showMessage(UiUtil.connectingMessages, false, inputMode);
        }
    }

    /** cmwap goes over HTTP through the proxy route (mode 0); cmnet over the socket (mode 1). */
    final void applyLinkChoice() {
        // The socket is closed and the mode switched only when the choice differs from the link's
        // current mode; otherwise the open connection is kept.
        if (connection.mode != settings[10]) {
            connection.closeSocket();
            connection.setMode(settings[10]);
        }
        UiUtil.useProxy = settings[10] == 0;
    }

    final MapState selectedRole() {
        return (MapState) players[roleCursor];
    }

    /** Back to the main menu with a fresh link. */
    public final void enterLogin() {
        // Clearing player makes heartbeat and updateTeam stop sending for the old role, and
        // clearing team and inBattle keeps them from reaching the next login.
        connection.reset();
        connection.closeSocket();
        connection.socket = null;
        player = null;
        team = null;
        inBattle = false;
        ready = false;
        screenState = 0;
        cursor = 0;
        inputMode = MAIN_MENU;
    }

    public final void handleNetError(int code) {
        // Only code -1 is handled, and not on the main menu itself, where the message would just
        // return there.
        if (code == -1 && inputMode != MAIN_MENU) {
            showMessage(UiUtil.timeoutMessages, true, MAIN_MENU);
        }
    }

    final void showMessage(String[] pair, boolean closable, int returnTo) {
        // returnTo decides what FIRE does on a closable message: MAIN_MENU goes through
        // enterLogin, ROLE_SELECT re-shows the role list through setNearbyPlayers, and any other
        // value is restored as inputMode.
        messagePair = pair;
        messageClosable = closable;
        messageReturn = returnTo;
        inputMode = MESSAGE;
    }

    public final void startGame(MapState[] roles) {
        players = roles;
        setNearbyPlayers(roles);
    }

    /** Shows a selectable list: the role list at role selection. */
    public final void setNearbyPlayers(Object[] list) {
        // A MapState[] is the role list: roleCursor is clamped to it (3 roles with cursor 5 gives
        // 2, none gives 0) and role selection opens. Other arrays go only to showNearby.
        if (list instanceof MapState[]) {
            players = list;
            roleCursor = Math.min(roleCursor, Math.max(0, list.length - 1));
            cursor = 0;
            inputMode = ROLE_SELECT;
        }
        showNearby(list);
    }

    public final void dispatchAction(int action) {
        if (action == ACTION_MENU) {
            inputMode = MAIN_MENU;
        } else if (action == ACTION_LOGIN_FIELD) {
            inputMode = LOGIN_SCREEN;
        } else if (action == ACTION_ROLE_NAME) {
            inputMode = ROLE_CREATE;
        }
    }

    // ---------------------------------------------------------------- keys

    protected final void keyPressed(int keyCode) {
        // Capture mode stores the raw platform key code before any mapping and saves it at once.
        if (capturingKey >= 0) {
            UiUtil.keyCodes[capturingKey] = keyCode;
            capturingKey = -1;
            saveSettings();
            return;
        }
        int key = UiUtil.getKeyMask(this, keyCode);
        // The mask is recorded before A is turned into FIRE, so keys holds KEY_A rather than
        // KEY_FIRE.
        keys |= key;
        if (key == KEY_A) {
            key = KEY_FIRE;
        }
        switch (inputMode) {
            case MAIN_MENU: keyMainMenu(key); break;
            case LOGIN_SCREEN: keyLogin(key); break;
            case SETTINGS: keySettings(key); break;
            case KEY_SETTINGS: keyKeySettings(key); break;
            case ROLE_SELECT: keyRoleSelect(key); break;
            case ROLE_CREATE: keyRoleCreate(key); break;
            // A closable message leaves only on FIRE; other keys are ignored.
            case MESSAGE:
                if (messageClosable && key == KEY_FIRE) {
                    if (messageReturn == MAIN_MENU) {
                        enterLogin();
                    } else if (messageReturn == ROLE_SELECT) {
                        setNearbyPlayers(players);
                    } else {
                        inputMode = messageReturn;
                    }
                }
                break;
            case WORLD: keyWorld(key); break;
            case BATTLE: keyBattle(key); break;
            case CHAT: keyChat(key); break;
            default: break;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Clears the bits of the released key; a key that maps to 0 changes nothing.
        keys &= ~UiUtil.getKeyMask(this, keyCode);
    }

    /**
     * Wraps both ways: with count 4, UP from 0 gives 3 and DOWN from 3 gives 0. Keys other than
     * the four directions return value unchanged. count must be positive, since % by zero throws.
     */
    final int moveCursor(int key, int value, int count) {
        if (key == KEY_UP || key == KEY_LEFT) {
            return (value + count - 1) % count;
        }
        if (key == KEY_DOWN || key == KEY_RIGHT) {
            return (value + 1) % count;
        }
        return value;
    }

    final void keyMainMenu(int key) {
        // The cursor moves on every key; FIRE then acts on the item it is on: 0 login, 1 register,
        // 2 settings, anything else exits.
        cursor = moveCursor(key, cursor, UiUtil.mainMenuItems.length);
        if (key != KEY_FIRE) {
            return;
        }
        if (cursor == 0) {
            // With 记住成功登陆的账户密码 off the fields start empty, so a previous entry does not show.
            if (settings[8] == 0) {
                account.setLength(0);
                password.setLength(0);
            }
            cursor = 0;
            inputMode = LOGIN_SCREEN;
        } else if (cursor == 1) {
            inputMode = 2;
            midlet.showRegisterForm();
        } else if (cursor == 2) {
            openSettings(MAIN_MENU);
        } else {
            exitGame();
        }
    }

    /** Rows: 0 account, 1 password, 2 cmwap, 3 cmnet, 4 登陆, 5 返回. */
    final void keyLogin(int key) {
        // B leaves at once, before the cursor moves.
        if (key == KEY_B) {
            cursor = 0;
            inputMode = MAIN_MENU;
            return;
        }
        cursor = moveCursor(key, cursor, 6);
        if (key != KEY_FIRE) {
            return;
        }
        if (cursor == 0) {
            inputMode = 2;
            midlet.showTextBox("账号", account, 20, 4, TextField.ANY, true, ACTION_LOGIN_FIELD);
        } else if (cursor == 1) {
            inputMode = 2;
            midlet.showTextBox("密码", password, 20, 4, TextField.PASSWORD, true, ACTION_LOGIN_FIELD);
        } else if (cursor == 2 || cursor == 3) {
            // Row 2 stores 0 (cmwap) and row 3 stores 1 (cmnet). The link itself switches only
            // when sendRequest calls applyLinkChoice.
            settings[10] = (byte) (cursor - 2);
            saveSettings();
        } else if (cursor == 4) {
            sendRequest(0, new String[] {account.toString(), password.toString()});
        } else {
            cursor = 0;
            inputMode = MAIN_MENU;
        }
    }

    final void openSettings(int returnTo) {
        settingsReturn = returnTo;
        cursor = 0;
        inputMode = SETTINGS;
    }

    final void keySettings(int key) {
        // B saves every change and returns to where settings were opened from (settingsReturn).
        if (key == KEY_B) {
            saveSettings();
            cursor = 0;
            inputMode = settingsReturn;
            return;
        }
        cursor = moveCursor(key, cursor, UiUtil.settingsItems.length);
        if (key == KEY_FIRE) {
            // The last row opens the key settings; any other row flips its own byte (0 to 1, or 1
            // to 0) and saves, so row i always edits settings[i].
            if (cursor == UiUtil.settingsItems.length - 1) {
                cursor = 0;
                inputMode = KEY_SETTINGS;
            } else {
                settings[cursor] = (byte) (1 - settings[cursor]);
                saveSettings();
            }
        }
    }

    /** Rows 0..3 are the A..D keys; row 4 is 上一页. FIRE on a key row takes the next key press. */
    final void keyKeySettings(int key) {
        // B goes back to the settings list.
        if (key == KEY_B) {
            cursor = 0;
            inputMode = SETTINGS;
            return;
        }
        cursor = moveCursor(key, cursor, 5);
        if (key == KEY_FIRE) {
            // Row 4 returns with the cursor on the settings row that opened this page.
            if (cursor == 4) {
                cursor = UiUtil.settingsItems.length - 1;
                inputMode = SETTINGS;
            } else {
                capturingKey = cursor;
            }
        }
    }

    /** Up and down pick a button, left and right a role (UiUtil.controlHint). */
    final void keyRoleSelect(int key) {
        // Left and right require at least one role, since moveCursor with a count of 0 would
        // divide by zero. FIRE on row 0 enters the game, 1 creates a role, 2 deletes and 3 logs
        // out.
        if (key == KEY_UP || key == KEY_DOWN) {
            cursor = moveCursor(key, cursor, 4);
        } else if ((key == KEY_LEFT || key == KEY_RIGHT) && players.length > 0) {
            roleCursor = moveCursor(key, roleCursor, players.length);
        } else if (key == KEY_FIRE) {
            if (cursor == 0 && players.length > 0) {
                sendRequest(7, null);
            } else if (cursor == 1) {
                roleName.setLength(0);
                roleSex = 0;
                roleElement = 0;
                cursor = 0;
                inputMode = ROLE_CREATE;
            } else if (cursor == 2 && players.length > 0) {
                inputMode = 2;
                midlet.showDeleteForm();
            } else if (cursor == 3) {
                enterLogin();
            }
        }
    }

    /** Rows: 0 element, 1 nickname, 2 sex, 3 确定 / 取消 (left and right pick which). */
    final void keyRoleCreate(int key) {
        // Up and down walk all five rows; rows 3 and 4 are the two buttons on one line, so left or
        // right swaps between them.
        if (key == KEY_UP || key == KEY_DOWN) {
            cursor = moveCursor(key, cursor, 5);
        } else if (key == KEY_LEFT || key == KEY_RIGHT) {
            if (cursor == 0) {
                // Four element values and two sex values, wrapping in each direction.
                roleElement = moveCursor(key, roleElement, 4);
            } else if (cursor == 2) {
                roleSex = moveCursor(key, roleSex, 2);
            } else if (cursor >= 3) {
                cursor = cursor == 3 ? 4 : 3;
            }
        } else if (key == KEY_B) {
            setNearbyPlayers(players);
        } else if (key == KEY_FIRE) {
            if (cursor == 1) {
                inputMode = 2;
                midlet.showTextBox("昵称", roleName, 16, 1, TextField.ANY, true, ACTION_ROLE_NAME);
            } else if (cursor == 3 && roleName.length() > 0) {
                sendRequest(6, new String[] {roleName.toString()});
            } else if (cursor == 4) {
                setNearbyPlayers(players);
            }
        }
    }

    final void exitGame() {
        // Saving comes before the store is closed. Clearing active lets the thread finish its
        // current tick and stop.
        saveSettings();
        saveBlobs();
        active = false;
        connection.closeSocket();
        store.close();
        midlet.exitApp();
    }

    final void saveBlobs() {
        // Sorts each Autopilot count list, then writes its length and each entry's first element
        // (the id) in the format readBlobs reads back.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int[][][] lists = {autopilot.counts, autopilot.altCounts};
            for (int i = 0; i < 2; i++) {
                Autopilot.sortByCount(lists[i]);
                out.writeByte(lists[i].length);
                for (int j = 0; j < lists[i].length; j++) {
                    out.writeByte(lists[i][j][0]);
                }
            }
            store.writeRecord(5, bytes.toByteArray());
        } catch (Exception e) {
            errors.addElement(e);
        }
    }

    // ---------------------------------------------------------------- the world

    /** Enters the world: the map of player.attack, its NPCs and warps, and the player's sprite. */
    public final void initScene() {
        // bindScene must run first so the map pack and tileLayer exist. sentX and sentY start at
        // the current position, so the first world tick does not count as a move.
        bindScene();
        playerSprite = new WalkingSprite(player, resources[1]);
        playerSprite.stopMoving();
        sentX = player.defense;
        sentY = player.speed;
        warpPending = false;
        keys = 0;
        screenState = 0;
        inputMode = WORLD;
    }

    public final void reloadScene() {
        // Keeps the player's sprite and screen and rebinds only the map; clearing warpPending
        // allows warps again after a warp.
        bindScene();
        warpPending = false;
    }

    /** Loads the map pack when the map changed, then binds NPCs and warps to it. */
    final void bindScene() {
        // The pack is replaced only when the map number changed; the old one is disposed first.
        // Actors and stalls belong to the old map, so they are dropped.
        if (loadedMap != player.attack) {
            if (mapPack != null) {
                mapPack.dispose();
            }
            mapPack = new TileMap("/res/map" + player.attack, true);
            tileLayer = (TileLayer) mapPack.findLayer("ground");
            loadedMap = player.attack;
            actors = new Actor[0];
            stalls = new LampSprite[0];
        }
        // NPCs and warps are rebound on every call, even without a new pack, since readMapState
        // may have read them against the previous one.
        for (int i = 0; npcs != null && i < npcs.length; i++) {
            npcs[i].cursor = mapPack;
            npcs[i].offset = CodecUtils.indexOfObject(mapPack.layerNames, npcs[i].frameKey);
        }
        for (int i = 0; hotspots != null && i < hotspots.length; i++) {
            hotspots[i].cursor = mapPack;
            hotspots[i].offset = CodecUtils.indexOfObject(mapPack.layerNames, "传送点");
        }
    }

    /** 0x400B: the map's NPCs and warps, read bound to the loaded map. */
    public final void readMapState(DataInputStream dis) {
        try {
            // Both lists are read against whichever pack is loaded now; bindScene rebinds them to
            // the pack it loads next.
            npcs = SaveReader.readNodesIn(dis, mapPack);
            hotspots = SaveReader.readLinksIn(dis, mapPack);
        } catch (Exception e) {
            errors.addElement(e);
        }
    }

    /** Other players on the map (Actors) and their stalls (LampSprites). */
    public final void syncLaws(FriendNode[] nodes, ObjectInfo[] objs) {
        // New Actor and LampSprite arrays are built first and only then assigned, so painting and
        // updating never see a half-built list.
        Actor[] list = new Actor[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            list[i] = new Actor(nodes[i], resources[1]);
        }
        LampSprite[] lamps = new LampSprite[objs.length];
        for (int i = 0; i < objs.length; i++) {
            lamps[i] = new LampSprite(objs[i], resources[1], mapPack);
        }
        actors = list;
        stalls = lamps;
    }

    final int direction() {
        // Returns 0..7 clockwise from up. Example: UP|RIGHT is 6, which matches index 1.
        // Combinations outside the table, such as UP|DOWN or three keys, return -1 and the player
        // stops.
        int[] masks = {KEY_UP, KEY_UP | KEY_RIGHT, KEY_RIGHT, KEY_DOWN | KEY_RIGHT, KEY_DOWN, KEY_DOWN | KEY_LEFT, KEY_LEFT, KEY_UP | KEY_LEFT};
        int held = keys & 15;
        for (int i = 0; i < masks.length; i++) {
            if (masks[i] == held) {
                return i;
            }
        }
        return -1;
    }

    final void updateWorld() {
        // Movement is read only while no panel is open (screenState 0); with a panel open the
        // sprite stops.
        int dir = screenState == 0 ? direction() : -1;
        if (dir >= 0) {
            playerSprite.setDirection(dir);
        } else {
            playerSprite.stopMoving();
        }
        // Order per tick: the player moves, tiles far from the view are unloaded, sprites animate,
        // then the position and warps are checked, and the view follows last.
        playerSprite.move(tileLayer);
        tileLayer.unloadNear(viewX, viewY);
        for (int i = 0; npcs != null && i < npcs.length; i++) {
            SpriteRenderer.advanceFrame(npcs[i]);
        }
        for (int i = 0; hotspots != null && i < hotspots.length; i++) {
            SpriteRenderer.advanceFrame(hotspots[i]);
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].update(tileLayer);
        }
        for (int i = 0; i < stalls.length; i++) {
            stalls[i].release();
        }
        if (team != null) {
            team.update(tileLayer);
        }
        long now = System.currentTimeMillis();
        boolean moved = player.defense != sentX || player.speed != sentY;
        // Over HTTP the server can only answer, so the position also goes out as a heartbeat.
        if ((moved && now - lastWalkSent > 500) || (connection.mode == 0 && now - lastWalkSent > 2000)) {
            sentX = player.defense;
            sentY = player.speed;
            lastWalkSent = now;
            sendPosition();
        }
        // A warp triggers within 15 pixels on both axes. The position is sent first so the warp
        // request comes from the current spot, and the byte is the warp's index in hotspots.
        for (int i = 0; !warpPending && hotspots != null && i < hotspots.length; i++) {
            if (Math.abs(hotspots[i].buffer[0] - player.defense) < 16 && Math.abs(hotspots[i].buffer[1] - player.speed) < 16) {
                warpPending = true;
                sendPosition();
                sendRecord(WARP, new Object[] {new Short(player.attack), new Byte((byte) i)});
            }
        }
        // Centres a 320x240 view on the player and clamps it to the map. Example: x 100 gives 100
        // - 160 = -60, raised to 0; x 900 on a 1000-pixel map gives min(740, 680) = 680.
        viewX = Math.max(0, Math.min(player.defense - 160, tileLayer.getPixelWidth() - 320));
        viewY = Math.max(0, Math.min(player.speed - 120, tileLayer.getPixelHeight() - 240));
    }

    public final void addSystemMessage(String s) {
        // Keeps the newest three, which paintWorld draws at y 190, 206 and 222.
        systemMessages.addElement(s);
        if (systemMessages.size() > 3) {
            systemMessages.removeElementAt(0);
        }
    }

    /** screenState 0 the map, 1 the menu, 2 the help titles, 3 one help page. */
    final void keyWorld(int key) {
        if (screenState == 0) {
            // FIRE talks to a nearby NPC first, then offers invitations to a nearby player; only
            // when neither is near does it open the menu, as B always does.
            if (key == KEY_FIRE && (talkToNpc() || actOnPlayer())) {
                return;
            }
            if (key == KEY_FIRE || key == KEY_B) {
                cursor = 0;
                screenState = 1;
            }
        } else if (screenState >= 10 && screenState < 20) {
            keyNpc(key);
        } else if (screenState >= 30 && screenState < 40) {
            keyCharacter(key);
        } else if (screenState == 9 || screenState >= 20 && screenState < 24) {
            keySocial(key);
        } else if (screenState >= 24 && screenState < 30) {
            keyTeam(key);
        } else if (screenState == 1) {
            cursor = moveCursor(key, cursor, worldMenuItems.length);
            if (key == KEY_B) {
                screenState = 0;
            } else if (key == KEY_FIRE) {
                openWorldMenu(cursor);
            }
        } else if (screenState == 2) {
            helpPage = moveCursor(key, helpPage, helpPages.length);
            if (key == KEY_B) {
                screenState = 1;
            } else if (key == KEY_FIRE) {
                helpLine = 0;
                screenState = 3;
            }
        } else if (screenState == 3) {
            // Scrolls within the page one line at a time; FIRE or B returns to the page titles.
            String[] lines = (String[]) ((Object[]) helpPages[helpPage])[1];
            if (key == KEY_DOWN && helpLine < lines.length - 1) {
                helpLine++;
            } else if (key == KEY_UP && helpLine > 0) {
                helpLine--;
            } else if (key == KEY_B || key == KEY_FIRE) {
                screenState = 2;
            }
        }
    }

    final void openWorldMenu(int item) {
        if (item == 6) {
            openSettings(WORLD);
        } else if (item == 7) {
            // The help text is loaded again each time the item is chosen, wrapped to 280 pixels.
            helpPages = GameDataLoader.loadHelpText(getClass(), 280);
            helpPage = 0;
            screenState = 2;
        } else if (item == 8) {
            exitGame();
        } else if (item < 3) {
            openCharacterScreen(item);
        } else if (item == 3) {
            openTaskLog();
        } else if (item == 4) {
            openFriends();
        } else {
            openTeam();
        }
    }

    // ---------------------------------------------------------------- NPC services and tasks
    // (screenState 10..19; 12 is the NPC task dialog)
    // 10 the NPC's services, 11 the shop, 12 tasks at the NPC (taskView 0 list, 1 text, 2 result),
    // 13 the warehouse, 14 teleport, 15 a message, 16 the task log (taskMenuState 0 list, 1 text),
    // 17 an amount of money for the warehouse. bagState 6 (16405: the bag is full) and mode
    // 6 / 7 (16402: the warehouse is full / not enough money) show a notice until the next key.

    /** Service labels by SkillEffect type: the 16401 control it opens, or 11 the task list. */
    static final String[] serviceNames = {"", "交易", "交易", "交易", "交易", "", "", "", "仓库", "", "传送", "任务", "", "交谈"};

    SkillEffect[] services = new SkillEffect[0];
    short npcId;
    String npcName = "";
    int npcCursor;
    /** Shop: 0 the goods, 1 the bag. Warehouse: 0 the bag, 1 the warehouse (as the 4109 op). */
    int npcTab;
    /** Slot index of each item row of the shop or warehouse tab. */
    int[] npcSlots = new int[0];
    NamedRecord[] destinations = new NamedRecord[0];
    String[] npcLines = new String[0];
    int npcReturn;
    int taskView;
    TextRecord npcTask;
    String[] taskNames = new String[0];
    int moneyOp;
    long moneyAmount;

    /** FIRE beside an NPC talks to it; returns false when no NPC is near. */
    final boolean talkToNpc() {
        for (int i = 0; npcs != null && i < npcs.length; i++) {
            MapSprite npc = npcs[i];
            if (Math.abs(npc.buffer[0] - player.defense) <= 24 && Math.abs(npc.buffer[1] - player.speed) <= 24) {
                npcId = npc.spriteId;
                npcName = npc.topText;
                // The stand-in checks the distance, so the position goes first.
                sendPosition();
                sendRecord(NPC_TALK, new Object[] {new Short(npcId)});
                return true;
            }
        }
        return false;
    }

    final void keyNpc(int key) {
        bagState = 0;
        mode = 0;
        boolean fire = key == KEY_FIRE;
        boolean back = key == KEY_B;
        // Shop and warehouse keys are handled completely in keyStore; its B already closes the
        // panel, so the check at the end has no further effect.
        if (screenState == 11 || screenState == 13) {
            keyStore(key);
        } else if (screenState == 10 && services.length > 0) {
            npcCursor = moveCursor(key, npcCursor, services.length);
            if (fire) {
                // The service is sent by its index, not its type. For type 11 the task list opens
                // before the reply, with options null so paintNpc shows 请稍候 until it arrives;
                // other types wait for the reply to choose their screen.
                if (services[npcCursor].type == 11) {
                    options = null;
                    taskCursor = 0;
                    taskView = 0;
                    screenState = 12; // 16642 keeps the list only on this screen
                }
                sendRecord(NPC_SERVICE, new Object[] {new Short(npcId), new Byte((byte) npcCursor)});
            }
        } else if (screenState == 12 && taskView == 0) {
            if (options != null && options.length > 0) {
                taskCursor = moveCursor(key, taskCursor, options.length);
                if (fire) {
                    sendTask(4, options[taskCursor].id);
                }
            }
        } else if (screenState == 12 && taskView == 1) {
            if (fire) {
                // kind 0 is a task not yet accepted, so FIRE sends op 1 (accept); otherwise op 2
                // (submit). B returns early so the check at the end does not close the panel.
                sendTask(npcTask.kind == 0 ? 1 : 2, npcTask.id);
            } else if (back) {
                taskView = 0;
                return;
            }
        } else if (screenState == 14 && destinations.length > 0) {
            npcCursor = moveCursor(key, npcCursor, destinations.length);
            if (fire) {
                // The destination is sent by its index in the teleport list.
                sendRecord(TELEPORT, new Object[] {new Byte((byte) npcCursor)});
            }
        } else if (screenState == 15) {
            if (fire || back) {
                screenState = npcReturn;
                // showMessage overwrote npcLines, so returning to a task's text rebuilds its lines
                // from npcTask.
                if (npcReturn == 12 && taskView == 1 || npcReturn == 16 && taskMenuState == 1) {
                    npcLines = npcTask.getLines(280);
                }
            }
            return;
        } else if (screenState == 16) {
            keyTaskLog(key);
            return;
        } else if (screenState == 17) {
            // Deposit (op 2) is capped by player.timer and withdrawal (op 3) by
            // warehouse.timestamp. Key bit i picks steps[i]. Example: max 250 and amount 200,
            // RIGHT gives min(250, 300) = 250; LEFT from 50 gives 0.
            long max = moneyOp == 2 ? player.timer : warehouse.timestamp;
            int[] steps = {-100, 10, 100, -10}; // left, up, right, down
            for (int i = 0; i < 4; i++) {
                if (key == 1 << i) {
                    moneyAmount = Math.max(0, Math.min(max, moneyAmount + steps[i]));
                }
            }
            if (fire && moneyAmount > 0) {
                // WAREHOUSE with the money op, slot 0 and the amount; a zero amount is never sent,
                // though FIRE still closes the entry.
                sendRecord(WAREHOUSE, new Object[] {new Byte((byte) moneyOp), new Byte((byte) 0), new Long(moneyAmount)});
            }
            if (fire || back) {
                screenState = 13;
            }
            return;
        } else if (screenState == 12 && fire) {
            // The result view (taskView 2) closes on FIRE.
            screenState = 0; // the result of accept or submit
        }
        if (back) {
            screenState = 0;
        }
    }

    /** Shop and warehouse: left and right switch the tab, FIRE trades the row's item. */
    final void keyStore(int key) {
        // In the warehouse row 0 is the money entry, so item rows start at 1 and npcSlots is
        // indexed by npcCursor - 1.
        int first = screenState == 13 ? 1 : 0; // the warehouse's first row is its money
        if (key == KEY_LEFT || key == KEY_RIGHT) {
            // Switching the tab rebuilds the rows, since each tab lists a different item array.
            npcTab = 1 - npcTab;
            npcCursor = 0;
            fillSlots();
        } else if ((key == KEY_UP || key == KEY_DOWN) && first + npcSlots.length > 0) {
            npcCursor = moveCursor(key, npcCursor, first + npcSlots.length);
        } else if (key == KEY_B) {
            screenState = 0;
        } else if (key == KEY_FIRE && npcCursor < first) {
            // Tab 0 (bag) gives op 2 (存钱) and tab 1 (warehouse) op 3 (取钱), matching the labels
            // paintStore draws.
            moneyOp = 2 + npcTab;
            moneyAmount = 0;
            screenState = 17;
        } else if (key == KEY_FIRE && npcCursor - first < npcSlots.length) {
            Byte slot = new Byte((byte) npcSlots[npcCursor - first]);
            if (screenState == 13) {
                // In the warehouse the tab number is the op: 0 from the bag and 1 from the
                // warehouse. The shop buys one of the slot's goods on tab 0 and sells the bag slot
                // on tab 1.
                sendRecord(WAREHOUSE, new Object[] {new Byte((byte) npcTab), slot, new Long(0)});
            } else if (npcTab == 0) {
                sendRecord(SHOP_BUY, new Object[] {slot, new Byte((byte) 1)});
            } else {
                sendRecord(SHOP_SELL, new Object[] {slot});
            }
        }
    }

    /** taskMenuState 0: the accepted tasks; 1: one task's text, FIRE abandons it. */
    final void keyTaskLog(int key) {
        if (taskMenuState == 1) {
            if (key == KEY_FIRE) {
                // Op 3 abandons the task shown.
                sendTask(3, npcTask.id);
            } else if (key == KEY_B) {
                taskMenuState = 0;
            }
        } else if (key == KEY_B) {
            screenState = 1;
        } else if (taskNames.length > 0) {
            npcCursor = moveCursor(key, npcCursor, taskNames.length);
            if (key == KEY_FIRE) {
                // Op 5 asks for the text of the log's selected task by its code; the reply comes
                // back through openTaskDetail.
                sendTask(5, ((EntityGroup) player.tasks.elementAt(npcCursor)).code);
            }
        }
    }

    final void sendTask(int op, int id) {
        // The id is cut to a short, so only ids in short range go out unchanged.
        sendRecord(TASK, new Object[] {new Byte((byte) op), new Short((short) id)});
    }

    final Item[] storeItems() {
        if (screenState == 11) {
            // Shop tab 0 is the stock (empty when none arrived) and tab 1 the bag; warehouse tab 0
            // is the bag and tab 1 the warehouse.
            return npcTab == 1 ? player.itemSlots : itemStock == null ? new Item[0] : itemStock.entries;
        }
        return npcTab == 0 ? player.itemSlots : warehouse.items;
    }

    /** Rebuilds the rows of the shop or warehouse tab from its items. */
    final void fillSlots() {
        // Keeps only filled slots. Example: items [A, null, B] gives npcSlots {0, 2}. The shop
        // clamps the cursor to 1, while the warehouse allows 2 because its row 0 is money; an
        // empty shop gives max(0, -1) = 0.
        Item[] items = storeItems();
        int[] rows = new int[items.length];
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                rows[n++] = i;
            }
        }
        npcSlots = new int[n];
        System.arraycopy(rows, 0, npcSlots, 0, n);
        npcCursor = Math.max(0, Math.min(npcCursor, n - (screenState == 13 ? 0 : 1)));
    }

    final String itemName(Item it) {
        if (it == null || it.getTemplate() == null) {
            return "?";
        }
        // A count suffix appears only for stacks above one, e.g. "name x3".
        return it.getTemplate().title + (it.getCount() > 1 ? " x" + it.getCount() : "");
    }

    final void paintNpc(Graphics g) {
        if (screenState == 10) {
            String[] names = new String[services.length];
            for (int i = 0; i < names.length; i++) {
                // Types 0 and unknown types show "?", as does a null service.
                int type = services[i] == null ? 0 : services[i].type;
                names[i] = type > 0 && type < serviceNames.length ? serviceNames[type] : "?";
            }
            paintList(g, npcName, names, npcCursor);
        } else if (screenState == 11 || screenState == 13) {
            paintStore(g);
        } else if (screenState == 12 && taskView == 0) {
            TextRecord[] list = options == null ? new TextRecord[0] : options;
            String[] titles = new String[list.length];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = list[i].title + (list[i].kind == 0 ? "" : " (已接受)");
            }
            paintList(g, npcName, titles, taskCursor);
            if (titles.length == 0) {
                g.drawString(options == null ? "请稍候" : "没有任务", 160, 40, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (screenState == 12) {
            paintText(g, npcTask.title, npcLines, taskView == 2 ? "" : npcTask.kind == 0 ? "接受任务" : "提交任务");
        } else if (screenState == 14) {
            String[] names = new String[destinations.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = destinations[i] == null ? "?" : destinations[i].name;
            }
            paintList(g, npcName, names, npcCursor);
        } else if (screenState == 15) {
            paintText(g, npcReturn >= 10 && npcReturn < 20 ? npcName : "提示", npcLines, "");
        } else if (screenState == 16 && taskMenuState == 0) {
            paintList(g, worldMenuItems[3], taskNames, npcCursor);
            if (taskNames.length == 0) {
                g.drawString("没有任务", 160, 40, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (screenState == 16) {
            paintText(g, npcTask.title, npcLines, "放弃任务");
        } else if (screenState == 17) {
            paintPanel(g, moneyOp == 2 ? "存钱" : "取钱");
            drawRow(g, "金额", String.valueOf(moneyAmount), 60, true);
            g.drawString("上下 10  左右 100", 160, 90, Graphics.TOP | Graphics.HCENTER);
        }
        String notice = bagState == 6 ? "背包已满" : mode == 6 ? "仓库已满" : mode == 7 ? "金钱不足" : null;
        if (notice != null) {
            UiUtil.drawOutlinedString(g, notice, 160, 180, Graphics.TOP | Graphics.HCENTER, 0xFF4040, 0);
        }
    }

    final void paintText(Graphics g, String title, String[] lines, String button) {
        paintPanel(g, title);
        // At most ten lines fit; longer text is cut off.
        for (int i = 0; i < lines.length && i < 10; i++) {
            g.drawString(lines[i], 20, 36 + i * 16, Graphics.TOP | Graphics.LEFT);
        }
        if (button.length() > 0) {
            drawButton(g, button, 160, 206, true);
        }
    }

    /** Item rows on the left, the selected item's lines on the right, the money below. */
    final void paintStore(Graphics g) {
        boolean shop = screenState == 11;
        paintPanel(g, shop ? npcName : serviceNames[8]);
        drawButton(g, shop ? "购买" : "背包", 50, 30, npcTab == 0);
        drawButton(g, shop ? "出售" : "仓库", 110, 30, npcTab == 1);
        Item[] items = storeItems();
        int first = shop ? 0 : 1;
        // The list scrolls so the cursor stays on or above the eighth visible row; with cursor 10
        // the rows from 3 are shown.
        int top = Math.max(0, npcCursor - 7);
        Item selected = null;
        for (int row = top; row < first + npcSlots.length && row < top + 8; row++) {
            // The bounds check skips a slot index beyond the current items, which can happen after
            // the array shrank without a new fillSlots.
            Item it = row < first || npcSlots[row - first] >= items.length ? null : items[npcSlots[row - first]];
            int y = 52 + (row - top) * 17;
            g.setColor(row == npcCursor ? 0xE0A000 : 0x203040);
            g.fillRect(16, y, 140, 15);
            g.setColor(0xFFFFFF);
            g.drawString(row < first ? (npcTab == 0 ? "存钱" : "取钱") : itemName(it), 20, y, Graphics.TOP | Graphics.LEFT);
            if (row == npcCursor) {
                selected = it;
            }
        }
        if (selected != null && selected.getTemplate() != null) {
            // The warehouse shows plain descriptions; the shop shows buy info on its goods tab and
            // sell info on the bag tab.
            TextLine[] info = !shop ? selected.getDescriptions(player) : npcTab == 0 ? selected.getBuyInfo(player) : selected.getSellInfo(player);
            for (int i = 0, y = 52; i < info.length && y < 180; i++) {
                y += info[i].draw(g, 166, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0xFFFFFF);
        // player.timer is shown as the player's money and warehouse.timestamp as the warehouse's.
        g.drawString("金钱:" + player.timer + (shop ? "" : "  仓库:" + warehouse.timestamp), 20, 196, Graphics.TOP | Graphics.LEFT);
    }

    final void openTaskLog() {
        npcCursor = 0;
        taskMenuState = 0;
        refreshTasks();
        screenState = 16;
    }

    public final void showServiceOptions(SkillEffect[] o) {
        // Opens the services of the NPC that talkToNpc set in npcId and npcName.
        services = o;
        npcCursor = 0;
        screenState = 10;
    }

    public final void initBag() {
        // Opens the shop on its goods tab with rows built from the stock.
        screenState = 11;
        npcTab = 0;
        npcCursor = 0;
        fillSlots();
    }

    /** 16401 control 5: a trade went through; the rows follow the new bag and warehouse. */
    public final void snapshotStock() {
        if (screenState == 11 || screenState == 13) {
            fillSlots();
        }
    }

    /** 16401 control 6: the NPC's panel closes (after a teleport). */
    public final void resetPanel() {
        screenState = 0;
    }

    public final void initLayout() {
        // Opens the warehouse on its bag tab; row 0 is the money entry.
        screenState = 13;
        npcTab = 0;
        npcCursor = 0;
        fillSlots();
    }

    public final void showTeleportMenu(NamedRecord[] t) {
        destinations = t;
        npcCursor = 0;
        screenState = 14;
    }

    /** An NPC's words or a refusal; FIRE goes back to the screen it came over. */
    public final void showMessage(String s) {
        // Outside the world the text becomes a system message instead of a panel.
        if (inputMode != WORLD) {
            addSystemMessage(s);
            return;
        }
        // npcReturn is kept when a message is already showing, so a second message does not make
        // FIRE return to the message screen itself.
        if (screenState != 15) {
            npcReturn = screenState;
        }
        npcLines = UiUtil.wrapTextLines(s, UiUtil.largeFont, 280, "#");
        screenState = 15;
    }

    public final void showTaskList(TextRecord[] t) {
        // Only acts while the NPC task list is open. A null list becomes empty, so paintNpc shows
        // 没有任务 instead of 请稍候.
        if (screenState == 12) {
            if (t == null) {
                options = new TextRecord[0];
            }
            taskCursor = 0;
            taskView = 0;
        }
    }

    /** 16417 level 0: the text of a task in the log. */
    public final void openTaskDetail(TextRecord t) {
        // Ignored unless the task log is open, so a late reply does not change another screen.
        if (screenState == 16) {
            npcTask = t;
            npcLines = t.getLines(280);
            taskMenuState = 1;
        }
    }

    public final void showNpcDialog(TextRecord t) {
        npcTask = t;
        npcLines = t.getLines(280);
        taskView = 1;
    }

    /** 16641 at the NPC: kind 1 accepted, 5 completed. */
    public final void showTaskResult(TaskReply h) {
        // The title comes from the task under taskCursor, the one whose request produced this
        // reply.
        npcLines = new String[] {(h.kind == 1 ? "接受了任务: " : h.kind == 5 ? "完成了任务: " : "任务: ") + options[taskCursor].title};
        taskView = 2;
    }

    public final void refreshTasks() {
        String[] names = new String[player.tasks.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((EntityGroup) player.tasks.elementAt(i)).name;
        }
        taskNames = names;
        // Example: with 2 tasks and the cursor at 4 it becomes 1; with none it becomes 0.
        npcCursor = Math.max(0, Math.min(npcCursor, names.length - 1));
    }

    // ---------------------------------------------------------------- bag, equipment, skills, pets
    // (screenState 30..39)

    static final int BAG = 30;
    static final int BAG_ACTIONS = 31;
    static final int EQUIPMENT = 32;
    static final int SKILLS = 33;
    static final int PETS = 34;

    /** Selected row of each screen: bag, equipment, skills, pets. */
    int[] charRows = new int[4];
    /** ItemTemplate.ACTIONS indices offered for the selected bag item, and the chosen one. */
    byte[] itemActions;
    int actionRow;
    /** The newest system message when the screen opened; later ones show in its footer. */
    Object seenMessage;

    /** World menu item 0 背包, 1 技能, 2 宠物. */
    final void openCharacterScreen(int item) {
        // Kept by reference so paintCharacter can tell when a newer system message arrived.
        seenMessage = systemMessages.isEmpty() ? null : systemMessages.lastElement();
        screenState = item == 0 ? BAG : item == 1 ? SKILLS : PETS;
    }

    final Item[] characterSlots() {
        return screenState == EQUIPMENT ? player.spriteSlots : player.itemSlots;
    }

    /**
     * Bag and equipment count every slot, empty or not; skills and pets count their arrays, and a
     * null array counts as 0.
     */
    final int characterRowCount() {
        if (screenState == SKILLS) {
            return player.learnedSkills == null ? 0 : player.learnedSkills.length;
        }
        if (screenState == PETS) {
            return player.pets == null ? 0 : player.pets.length;
        }
        return characterSlots().length;
    }

    /** Up and down pick a row, left and right switch bag and equipment, FIRE acts, B goes back. */
    final void keyCharacter(int key) {
        if (screenState == BAG_ACTIONS) {
            actionRow = moveCursor(key, actionRow, itemActions.length);
            if (key == KEY_FIRE) {
                // The byte is an ItemTemplate.ACTIONS index from itemActions, followed by the bag
                // row the action applies to.
                sendRecord(ITEM_ACTION, new Object[] {new Byte(itemActions[actionRow]), new Byte((byte) charRows[0])});
            }
            if (key == KEY_FIRE || key == KEY_B) {
                screenState = BAG;
            }
            return;
        }
        int page = Math.max(0, screenState - BAG - 1);
        if (key == KEY_B) {
            screenState = 1;
        } else if ((key == KEY_LEFT || key == KEY_RIGHT) && screenState < SKILLS) {
            screenState = screenState == BAG ? EQUIPMENT : BAG;
        } else if (key == KEY_UP || key == KEY_DOWN) {
            int n = characterRowCount();
            // The row is clamped before moving, since the list may have shrunk since it was last
            // set.
            charRows[page] = n == 0 ? 0 : moveCursor(key, Math.min(charRows[page], n - 1), n);
        } else if (key == KEY_FIRE && charRows[page] < characterRowCount()) {
            int row = charRows[page];
            if (screenState == SKILLS) {
                // Skill upgrades go by skill id and pets by their row; an empty bag or equipment
                // slot is ignored.
                sendRecord(SKILL_UP, new Object[] {new Byte(player.learnedSkills[row].skillId)});
            } else if (screenState == PETS) {
                sendRecord(CHOOSE_PET, new Object[] {new Byte((byte) row)});
            } else {
                Item item = characterSlots()[row];
                if (item == null || item.getTemplate() == null) {
                    return;
                }
                if (screenState == EQUIPMENT) {
                    sendRecord(UNEQUIP, new Object[] {new Byte((byte) row)});
                } else {
                    itemActions = item.toBytes(player);
                    actionRow = 0;
                    screenState = BAG_ACTIONS;
                }
            }
        }
    }

    final void paintCharacter(Graphics g) {
        int page = Math.max(0, screenState - BAG - 1);
        int n = characterRowCount();
        // The row is clamped like in keyCharacter so a shrunken list never indexes past its end.
        int row = n == 0 ? 0 : Math.min(charRows[page], n - 1);
        String[] names = new String[n];
        TextLine[] lines = null;
        String title;
        String hint;
        if (screenState == SKILLS) {
            title = "技能";
            hint = "A/FIRE:升级  B:返回";
            for (int i = 0; i < n; i++) {
                NpcData data = player.learnedSkills[i].getData();
                names[i] = data == null ? "?" : data.nameText;
            }
            if (n > 0) {
                lines = player.learnedSkills[row].buildDescription(player);
            }
        } else if (screenState == PETS) {
            title = "宠物";
            hint = "FIRE:出战/休息  B:返回";
            for (int i = 0; i < n; i++) {
                names[i] = player.pets[i] == null ? "" : player.pets[i].name;
            }
            if (n > 0 && player.pets[row] != null) {
                lines = petLines(player.pets[row]);
            }
        } else {
            Item[] slots = characterSlots();
            // Current HP and MP are the smaller of their (current, max) pairs.
            title = (screenState == EQUIPMENT ? "装备" : "背包") + "  生命" + player.hp + "/" + player.maxHp + "  魔法" + player.mp + "/" + player.maxMp;
            hint = screenState == EQUIPMENT ? "FIRE:卸下  左右:背包  B:返回" : "FIRE:操作  左右:装备  B:返回";
            for (int i = 0; i < n; i++) {
                Item item = slots[i];
                ItemTemplate t = item == null ? null : item.getTemplate();
                // Rows are numbered from 1; an item with type > 0 is shown with its stack count,
                // an empty slot with only its number.
                names[i] = (i + 1) + "." + (t == null ? "" : item.type > 0 ? t.title + "x" + item.getCount() : t.title);
            }
            if (n > 0 && slots[row] != null && slots[row].getTemplate() != null) {
                lines = slots[row].getDescriptions(player);
            }
        }
        paintPanel(g, title);
        int listWidth = screenState == SKILLS ? 44 : 128;
        // Ten rows show; from row 10 on, the list scrolls so the selected row is last.
        int first = Math.max(0, row - 9);
        for (int i = first; i < n && i < first + 10; i++) {
            g.setColor(i == row ? 0xE0A000 : 0x203040);
            g.fillRect(16, 32 + (i - first) * 17, listWidth, 15);
            g.setColor(0xFFFFFF);
            g.drawString(names[i], 18, 32 + (i - first) * 17, Graphics.TOP | Graphics.LEFT);
        }
        int y = 32;
        for (int i = 0; lines != null && i < lines.length && y < 200; i++) {
            y += lines[i].draw(g, listWidth + 20, y, Graphics.TOP | Graphics.LEFT);
        }
        if (screenState == BAG_ACTIONS) {
            g.setColor(0x000000);
            g.fillRect(150, 60, 110, itemActions.length * 17 + 6);
            for (int i = 0; i < itemActions.length; i++) {
                drawButton(g, ItemTemplate.ACTIONS[itemActions[i]], 205, 63 + i * 17, i == actionRow);
            }
        }
        Object last = systemMessages.isEmpty() ? null : systemMessages.lastElement();
        // A system message newer than seenMessage replaces the hint in yellow until the screen is
        // opened again.
        g.setColor(last != seenMessage ? 0xFFFF00 : 0xFFFFFF);
        g.drawString(last != seenMessage ? (String) last : hint, 16, 210, Graphics.TOP | Graphics.LEFT);
    }

    final TextLine[] petLines(PlayerProfile pet) {
        // A pet's current HP and MP travel in money and gold (0x4006).
        String[] text = {pet.name, "等级:" + pet.level, "生命:" + pet.money + "/" + pet.hpMax, "魔法:" + pet.gold + "/" + pet.mpMax,
            "攻击:" + pet.attack + " 防御:" + pet.defense, "速度:" + pet.speed, pet.stage == 1 ? "出战中" : "休息中"};
        TextLine[] lines = new TextLine[text.length];
        for (int i = 0; i < text.length; i++) {
            // The name and the 出战中 / 休息中 line are yellow, the rest white, wrapped at 120 pixels.
            lines[i] = new TextLine(text[i], i == 0 || i == text.length - 1 ? 0xFFFF00 : 0xFFFFFF, 120, UiUtil.largeFont);
        }
        return lines;
    }

    // ---------------------------------------------------------------- battle (inputMode 10)

    static final String[] battleMenuItems = {"攻击", "技能", "物品", "防御", "逃跑"};
    // battleState: 0 a round is playing or on its way, 1 the command menu (the player's, or the
    // pet's once leftDead is set), 2 the skill list, 3 the item list, 4 the target cursor, 5 the
    // result screen.
    int battleState;
    int menuCursor;
    int listCursor;
    /** Target slot 0..11 as Autopilot.canApply numbers them: 0-5 otherSide, 6-11 ownSide. */
    int targetSlot;
    /** What the target cursor is for: an Integer (attack), a SkillInfo or an Item (at bagSlot). */
    Object battleChoice;
    int bagSlot;
    /** Skills (SkillInfo) or bag slots (Integer) of the open list. */
    Vector battleList = new Vector();
    /** The player's command, kept until the pet's is chosen (leftDead = player's chosen, rightDead = sent). */
    Packet playerCommand;
    short battleMap;
    short battleX;
    short battleY;
    String battleNotice;
    int noticeTicks;

    public final void resetState() {
        // ready stays false so updateBattle does not open the command menu until refreshItems has
        // built the new battle.
        ready = false;
        otherSide = new BattleUnit[6];
        ownSide = new BattleUnit[6];
        attrBlocks.removeAllElements();
        autopilot.pending.removeAllElements();
        autopilot.state = 0;
        autopilot.currentAction = null;
        leftDead = false;
        rightDead = false;
        battleState = 0;
        battleNotice = null;
    }

    public final int rollRandom(int max) {
        // Returns 0..max inclusive; with max 3, one of 0, 1, 2, 3. A max of 0 or less gives 0.
        return max <= 0 ? 0 : Math.abs(rng.nextInt()) % (max + 1);
    }

    /**
     * Builds the battle from 0x400C: the player's side into ownSide (pointLists[1]), characters
     * in row 1 at UiUtil.tileGroups and each pet behind its owner (slot + 3); the other side into
     * otherSide (pointLists[0]): monsters at UiUtil.tileIndices[count - 1][randomPick], or the other
     * team. Side A (rolesA) has the positive ids.
     */
    public final void refreshItems() {
        resetState();
        // Side B only in a fight between teams, and only when the player is in rolesB; otherwise
        // the player counts as side A.
        boolean sideB = campSide == 1 && indexOfPlayer(rolesB) >= 0;
        // Own team is always placed in ownSide at position 1, whichever camp it is. Example:
        // player in slot 1 gives 2 on side A and -2 on side B; a player not found gives -1 + 1 =
        // 0.
        targetIndex = (sideB ? -1 : 1) * (placeTeam(ownSide, sideB ? rolesB : rolesA, sideB ? petsB : petsA, 1) + 1);
        if (campSide == 0) {
            // Needs at least one monster, since tileIndices is indexed by count - 1.
            int[] slots = UiUtil.tileIndices[monsters.length - 1][randomPick];
            for (int i = 0; i < monsters.length; i++) {
                otherSide[slots[i]] = new BattleUnit(monsters[i], resources[1], (byte) 0, slots[i]);
            }
        } else {
            placeTeam(otherSide, sideB ? rolesA : rolesB, sideB ? petsA : petsB, 0);
        }
        // The map and position before the fight; closeResult compares them to tell whether the
        // player was moved meanwhile.
        battleMap = player.attack;
        battleX = player.defense;
        battleY = player.speed;
        autopilot.refreshLists();
        autopilot.resetPositions();
        resultPending = false;
        // ready is set last, after lists and positions exist, since updateBattle opens the menu
        // only once it is true.
        ready = true;
        keys = 0;
        inputMode = BATTLE;
    }

    final int indexOfPlayer(EquipmentItem[] chars) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i].id == player.id) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the player's slot on this side, or -1. */
    final int placeTeam(BattleUnit[] side, EquipmentItem[] chars, ItemRecord[] pets, int pos) {
        // pets runs parallel to chars; a character in slot s gets its pet in slot s + 3, e.g. slot
        // 1 and slot 4.
        int[] slots = UiUtil.tileGroups[chars.length - 1];
        for (int i = 0; i < chars.length; i++) {
            side[slots[i]] = new BattleUnit(chars[i], resources[1], (byte) pos, slots[i]);
            if (pets[i] != null) {
                side[slots[i] + 3] = new BattleUnit(pets[i], resources[1], (byte) pos, slots[i] + 3);
            }
        }
        int own = indexOfPlayer(chars);
        return own < 0 ? -1 : slots[own];
    }

    final byte petId() {
        // The pet's id is three further from zero than the player's: 2 gives 5 and -2 gives -5.
        return (byte) (targetIndex + (targetIndex > 0 ? 3 : -3));
    }

    final BattleUnit unit(byte id) {
        // Id 0, or a player missing from the battle, gives null, so callers see no unit.
        return id == 0 || targetIndex == 0 ? null : autopilot.getUnit(id);
    }

    /** One result on one unit; the player's and the pet's HP and MP go to the HUD fields too. */
    public final void applyUpdate(CharacterSkills cs) {
        BattleUnit u = unit(cs.id);
        if (u == null) {
            return;
        }
        u.applyAction(cs);
        // The player's and the pet's current HP and MP are copied back so the world screens show
        // them after the fight.
        if (cs.id == targetIndex) {
            // Current HP and MP, where 0x400E and the stats readers keep them.
            player.hp = u.getHp();
            player.mp = u.getMp();
        } else if (cs.id == petId() && player.getPetProfile() != null) {
            player.getPetProfile().money = u.getHp();
            player.getPetProfile().gold = u.getMp();
        }
    }

    final void updateBattle() {
        autopilot.runStep();
        // notice sets 25 ticks, about two seconds at 80 ms each.
        if (noticeTicks > 0 && --noticeTicks == 0) {
            battleNotice = null;
        }
        // The menu opens only when the round is idle: the battle is ready, no results are queued
        // and Autopilot has finished its step. If the player's unit is dead and no result is
        // pending, it waits.
        if (battleState == 0 && ready && attrBlocks.size() == 0 && autopilot.state == 0) {
            BattleUnit own = unit((byte) targetIndex);
            if (resultPending) {
                battleState = 5;
            } else if (!leftDead && !rightDead && own != null && own.getHp() > 0) {
                autopilot.refreshLists();
                menuCursor = 0;
                battleState = 1;
            }
        }
    }

    final void notice(String s) {
        battleNotice = s;
        noticeTicks = 25;
    }

    final void keyBattle(int key) {
        if (battleState == 1) {
            // The pet's menu has four items, leaving out 逃跑; B there returns to the player's menu.
            menuCursor = moveCursor(key, menuCursor, leftDead ? 4 : 5);
            if (key == KEY_B && leftDead) {
                leftDead = false;
                menuCursor = 0;
            } else if (key == KEY_FIRE) {
                chooseCommand(menuCursor);
            }
        } else if (battleState == 2 || battleState == 3) {
            listCursor = moveCursor(key, listCursor, battleList.size());
            if (key == KEY_B) {
                battleState = 1;
            } else if (key == KEY_FIRE && battleState == 2) {
                chooseTarget(battleList.elementAt(listCursor));
            } else if (key == KEY_FIRE) {
                // The list holds bag slot numbers; the Item at that slot becomes the choice and
                // bagSlot keeps where it is.
                bagSlot = ((Integer) battleList.elementAt(listCursor)).intValue();
                chooseTarget(player.itemSlots[bagSlot]);
            }
        } else if (battleState == 4) {
            if (key == KEY_B) {
                battleState = 1;
            } else if (key == KEY_UP || key == KEY_LEFT) {
                // Step 11 is one slot back modulo 12, and step 1 one forward.
                targetSlot = nextSlot(targetSlot, 11);
            } else if (key == KEY_DOWN || key == KEY_RIGHT) {
                targetSlot = nextSlot(targetSlot, 1);
            } else if (key == KEY_FIRE) {
                confirmTarget();
            }
        } else if (battleState == 5 && key == KEY_FIRE) {
            closeResult();
        }
    }

    final void chooseCommand(int item) {
        battleList.removeAllElements();
        if (item == 0) {
            // A plain attack is an Integer 0 choice, told apart from a SkillInfo or Item in
            // confirmTarget.
            chooseTarget(new Integer(0));
        } else if (item == 1) {
            Vector skills = leftDead ? petSkills : playerSkills;
            for (int i = 0; i < skills.size(); i++) {
                battleList.addElement(skills.elementAt(i));
            }
            openList(2, "没有可用的技能");
        } else if (item == 2) {
            for (int i = 0; i < player.itemSlots.length; i++) {
                Item it = player.itemSlots[i];
                // Only items with battle flag bits above 0 are listed.
                if (it != null && it.getTemplate() != null && it.getFlagBits() > 0) {
                    battleList.addElement(new Integer(i));
                }
            }
            openList(3, "没有可用的物品");
        } else {
            // Item 3 defends and item 4 flees; command recognises a flee by the packet's first
            // byte being 3.
            command(item == 3 ? Packet.createTypeTwo() : Packet.createTypeThree());
        }
    }

    final void openList(int state, String empty) {
        // An empty list does not open; the notice shows and the menu stays.
        if (battleList.size() == 0) {
            notice(empty);
        } else {
            listCursor = 0;
            battleState = state;
        }
    }

    final byte actorId() {
        return leftDead ? petId() : (byte) targetIndex;
    }

    /** Opens the target cursor on the first target canApply accepts (else the first unit). */
    final void chooseTarget(Object choice) {
        battleChoice = choice;
        // Starts at the first occupied slot from 0: nextSlot(11, 1) checks slot 0 first, then 1,
        // and so on.
        targetSlot = nextSlot(11, 1);
        for (int i = 0; i < 12; i++) {
            if (slotUnit(i) != null && autopilot.canApply(actorId(), i, choice)) {
                targetSlot = i;
                break;
            }
        }
        battleState = 4;
    }

    final BattleUnit slotUnit(int slot) {
        return slot < 6 ? otherSide[slot] : ownSide[slot - 6];
    }

    /** The next occupied slot from slot, stepping by step (1 forward, 11 back). */
    final int nextSlot(int slot, int step) {
        // If no slot is occupied, the loop goes all the way round and returns the starting slot.
        for (int i = 0; i < 12; i++) {
            slot = (slot + step) % 12;
            if (slotUnit(slot) != null) {
                return slot;
            }
        }
        return slot;
    }

    final void confirmTarget() {
        if (!autopilot.canApply(actorId(), targetSlot, battleChoice)) {
            notice("不能选择这个目标");
            return;
        }
        // The signed id of the slot, as canApply computes it.
        byte target = (byte) ((targetSlot % 6 + 1) * (targetSlot >= 6 ? 1 : -1) * (targetIndex < 0 ? -1 : 1));
        if (battleChoice instanceof SkillInfo) {
            byte skill = ((SkillInfo) battleChoice).skillId;
            // Counts the use for the player or pet, which saveBlobs later stores.
            autopilot.addCount(leftDead, skill);
            command(Packet.createTypeOnePair(target, skill));
        } else if (battleChoice instanceof Item) {
            command(Packet.createWithPayload(target, (byte) bagSlot, (Item) battleChoice));
        } else {
            command(Packet.createTypeOne(target));
        }
    }

    /** The player's command opens the pet's menu; the pet's (or a flee, or no living pet) sends both. */
    final void command(Packet p) {
        Packet pet = p;
        // The first command stored is the player's. While the pet is alive and the player did not
        // flee, the pet's menu opens and nothing is sent yet.
        if (!leftDead) {
            playerCommand = p;
            leftDead = true;
            BattleUnit u = unit(petId());
            boolean flee = ((Byte) p.items.elementAt(0)).byteValue() == 3;
            if (!flee && u != null && u.getHp() > 0) {
                menuCursor = 0;
                battleState = 1;
                return;
            }
            // A flee repeats the player's packet for the pet; with no living pet it defends.
            pet = flee ? p : Packet.createTypeTwo();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Packet.writeTo(playerCommand, out);
        Packet.writeTo(pet, out);
        send(BATTLE_COMMAND, bytes.toByteArray());
        // rightDead marks both commands as sent, which keeps updateBattle from reopening the menu.
        rightDead = true;
        battleState = 0;
    }

    /** Closes the result screen: the deferred stats and items apply, then back to the world. */
    final void closeResult() {
        try {
            if (stateBlob != null) {
                // Stats first, then equipment slots and bag slots in that order, matching the
                // layout of listBlob.
                SaveReader.readStatsCompact(player, new DataInputStream(new ByteArrayInputStream(stateBlob.getData())));
            }
            if (listBlob != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(listBlob.getData()));
                for (int i = 0; i < player.spriteSlots.length; i++) {
                    player.spriteSlots[i] = SaveReader.readSection(in);
                }
                for (int i = 0; i < player.itemSlots.length; i++) {
                    player.itemSlots[i] = SaveReader.readSection(in);
                }
            }
        } catch (Exception e) {
            errors.addElement(e);
        }
        stateBlob = null;
        listBlob = null;
        resultPending = false;
        // The close request goes out before the reset, and the skill usage counts are saved after
        // every fight.
        send(BATTLE_CLOSED, new byte[0]);
        saveBlobs();
        resetState();
        // A changed map or position means the player was moved during the battle, so the scene is
        // rebuilt; otherwise the world resumes as it was.
        if (player.attack != battleMap || player.defense != battleX || player.speed != battleY) {
            initScene();
        } else {
            playerSprite.stopMoving();
            keys = 0;
            screenState = 0;
            inputMode = WORLD;
        }
    }

    final String resultTitle() {
        BattleUnit own = unit((byte) targetIndex);
        if (roleResultCode == 0) {
            return "战斗胜利";
        }
        // Any result code other than 0: no own unit reads as a successful flee, HP at 0 or below
        // as defeat, anything else as the battle ending.
        return own == null ? "逃跑成功" : own.getHp() <= 0 ? "战斗失败" : "战斗结束";
    }

    final void paintBattle(Graphics g) {
        g.setColor(0x2E5E3A);
        g.fillRect(0, 0, 320, 240);
        BattleUnit[][] sides = {otherSide, ownSide};
        // Two passes, so HP bars and effects draw over every unit body; dead units keep their
        // effects but lose the bar.
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 6; i++) {
                if (sides[s][i] != null) {
                    BattleUnit.drawUnit(g, sides[s][i]);
                }
            }
        }
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 6; i++) {
                if (sides[s][i] != null) {
                    if (!sides[s][i].dead) {
                        BattleUnit.drawHpBar(g, sides[s][i]);
                    }
                    BattleUnit.drawEffects(g, sides[s][i], resources[1]);
                }
            }
        }
        autopilot.paint(g);
        BattleUnit own = unit((byte) targetIndex);
        if (own != null) {
            UiUtil.drawOutlinedString(g, "HP " + own.getHp() + "/" + own.getMaxHp() + "  MP " + own.getMp(), 4, 2, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
        }
        if (battleState == 1) {
            UiUtil.drawOutlinedString(g, leftDead ? "宠物指令" : "人物指令", 4, 194, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 0);
            for (int i = 0; i < (leftDead ? 4 : 5); i++) {
                drawButton(g, battleMenuItems[i], 32 + i * 64, 216, i == menuCursor);
            }
        } else if (battleState == 2 || battleState == 3) {
            String[] names = new String[battleList.size()];
            for (int i = 0; i < names.length; i++) {
                if (battleState == 2) {
                    SkillInfo k = (SkillInfo) battleList.elementAt(i);
                    // Shows the skill's MP cost from the entry for its current level,
                    // entries[level - 1].
                    names[i] = k.getData().nameText + " " + k.skillLevel + "级 MP" + k.getData().entries[k.skillLevel - 1].extra;
                } else {
                    Item it = player.itemSlots[((Integer) battleList.elementAt(i)).intValue()];
                    names[i] = it.getTemplate().title + " x" + it.getCount();
                }
            }
            // battleState 2 gives the title battleMenuItems[1] 技能 and state 3 gives [2] 物品.
            paintList(g, battleMenuItems[battleState - 1], names, listCursor);
        } else if (battleState == 4) {
            BattleUnit t = slotUnit(targetSlot);
            if (t != null) {
                g.setColor(0xFFFF00);
                // A yellow triangle 66 to 76 pixels above the unit's position marks the target.
                g.fillTriangle(t.posX - 6, t.posY - 76, t.posX + 6, t.posY - 76, t.posX, t.posY - 66);
            }
            UiUtil.drawOutlinedString(g, "选择目标", 160, 216, Graphics.TOP | Graphics.HCENTER, 0xFFFF00, 0);
        } else if (battleState == 5) {
            paintResult(g);
        }
        if (battleNotice != null) {
            UiUtil.drawOutlinedString(g, battleNotice, 316, 194, Graphics.TOP | Graphics.RIGHT, 0xFF4040, 0);
        }
    }

    final void paintResult(Graphics g) {
        paintPanel(g, resultTitle());
        Vector lines = new Vector();
        // The player's result counts only on code 0; the pet's result needs a role code other than
        // 1 and a pet code of 0.
        SaveRecord[] records = {roleResultCode == 0 ? roleResult : null, roleResultCode != 1 && petResultCode == 0 ? petResult : null};
        for (int i = 0; i < 2; i++) {
            if (records[i] != null) {
                // version is shown as experience and timestamp as money, with money left out when
                // it is 0.
                lines.addElement((i == 0 ? "经验 +" : "宠物经验 +") + records[i].version);
                if (records[i].timestamp != 0) {
                    lines.addElement("金钱 +" + records[i].timestamp);
                }
                for (int j = 0; records[i].entries != null && j < records[i].entries.length; j++) {
                    Item it = records[i].entries[j];
                    if (it != null && it.getTemplate() != null) {
                        lines.addElement("获得 " + it.getTemplate().title + " x" + it.getCount());
                    }
                }
            }
        }
        lines.addElement("按FIRE键继续");
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 160, 40 + i * 18, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---------------------------------------------------------------- friends, chat, search
    // (screenState 9 and 20..23; inputMode 11 is the chat window)

    static final int CHAT = 11;
    /** The menu of 好友: UiUtil's tab titles, then the external chat login. */
    static final String[] socialMenuItems = {"好友列表", "查找用户", "添加好友", "登录外部聊天服务器"};
    static final String[] socialTabs = {"好友", "陌生人", "黑名单"};
    /** UiUtil.friendMenuItems (加为好友, 写消息, 返回) as friendActionIndices codes: 0 查看消息,
     *  1 发消息, 2 加为好友, 3 删除好友, 4 加入黑名单. */
    static final int[] friendMenuCodes = {2, 1, -1};

    /** The 黑名单 tab: Long id -> Profile, from 0x8008 records with state 3. */
    public Hashtable blockedMap = new Hashtable();
    /**
     * The rows of the open contacts tab, rebuilt by showContacts in ascending Profile.time order.
     */
    Vector socialRows = new Vector();
    int socialCursor;
    int socialTab;
    int socialRow;
    int socialAction;
    int actionFrom;
    int chatReturn;
    String chatName = "";
    StringBuffer searchName = new StringBuffer();
    StringBuffer chatText = new StringBuffer();

    /** screenState 20 the 好友 menu, 21 the tabs, 22 search results, 23 actions, 9 find by name. */
    final void openFriends() {
        socialCursor = 0;
        screenState = 20;
    }

    final void keySocial(int key) {
        if (screenState == 20) {
            // FIRE on the first item shows the friends tab; the others hand over to a MIDlet form
            // with inputMode 2.
            socialCursor = moveCursor(key, socialCursor, socialMenuItems.length);
            if (key == KEY_B) {
                screenState = 1;
            } else if (key == KEY_FIRE && socialCursor == 0) {
                showContacts(0);
            } else if (key == KEY_FIRE) {
                inputMode = 2;
                if (socialCursor == 1) {
                    midlet.showSearchForm(0, WORLD);
                } else if (socialCursor == 2) {
                    // IuiuuMidlet sends the name as a search (4134) while screenState is 9.
                    screenState = 9;
                    midlet.showTextBox(socialMenuItems[2], searchName, 16, 1, TextField.ANY, true, WORLD);
                } else {
                    midlet.showLoginForm(WORLD);
                }
            }
        } else if (screenState == 23) {
            // The action menu comes from the tab when opened from contacts, or from
            // UiUtil.friendMenuItems when opened from search results.
            String[] items = actionFrom == 21 ? UiUtil.friendActionItems[socialTab] : UiUtil.friendMenuItems;
            socialAction = moveCursor(key, socialAction, items.length);
            if (key == KEY_B) {
                screenState = actionFrom;
            } else if (key == KEY_FIRE) {
                doSocialAction();
            }
        } else if (key == KEY_B) {
            screenState = 20;
        } else if (screenState == 21 && (key == KEY_LEFT || key == KEY_RIGHT)) {
            socialRow = 0;
            showContacts(moveCursor(key, socialTab, socialTabs.length));
        } else if (screenState == 21 || screenState == 22) {
            // Contacts use socialRows and search results use itemList; an empty list ignores the
            // keys.
            int rows = (screenState == 21 ? socialRows : itemList).size();
            if (rows > 0) {
                socialRow = moveCursor(key, socialRow, rows);
                if (key == KEY_FIRE) {
                    socialAction = 0;
                    actionFrom = screenState;
                    screenState = 23;
                }
            }
        }
    }

    /** The tab's contacts, ordered by id (the GM first). */
    final void showContacts(int tab) {
        // Tab 0 reads friendMap, 1 blacklistMap and 2 blockedMap. Insertion keeps the order
        // ascending by time: times 30, 10, 20 arrive and become [10, 20, 30].
        Hashtable map = tab == 0 ? friendMap : tab == 1 ? blacklistMap : blockedMap;
        socialRows.removeAllElements();
        for (java.util.Enumeration e = map.elements(); e.hasMoreElements();) {
            Profile p = (Profile) e.nextElement();
            int i = 0;
            while (i < socialRows.size() && ((Profile) socialRows.elementAt(i)).time < p.time) {
                i++;
            }
            socialRows.insertElementAt(p, i);
        }
        socialTab = tab;
        // socialRow is clamped to the new list, so switching to a shorter tab keeps it valid.
        socialRow = Math.max(0, Math.min(socialRow, socialRows.size() - 1));
        screenState = 21;
    }

    final void doSocialAction() {
        long id;
        int code;
        if (actionFrom == 21) {
            // Profile.time is the contact's id and ItemInfo.expireTime the search result's id, as
            // openChat also matches them.
            id = ((Profile) socialRows.elementAt(socialRow)).time;
            code = UiUtil.friendActionIndices[socialTab][socialAction];
        } else {
            id = ((ItemInfo) itemList.elementAt(socialRow)).expireTime;
            code = friendMenuCodes[socialAction];
        }
        screenState = actionFrom;
        // Codes 0 and 1 open the chat, 1 also opens the text box. FRIEND_OP's op is code - 2: 2
        // add is 0, 3 delete is 1, 4 blacklist is 2.
        if (code == 0 || code == 1) {
            openChat(id);
            if (code == 1) {
                writeMessage();
            }
        } else if (code > 1) {
            // FRIEND_OP: 0 add, 1 delete, 2 blacklist; the stand-in answers with 0x8008.
            sendRecord(FRIEND_OP, new Object[] {new Byte((byte) (code - 2)), new Long(id)});
        }
    }

    /** 发消息: the text box's OK calls sendMessage(chatFriendId, text); the chat stays open. */
    final void writeMessage() {
        chatText.setLength(0);
        // The text box gets CHAT as its action value; it edits chatText in place, so the buffer is
        // emptied first.
        midlet.showTextBox(UiUtil.friendActionItems[0][1], chatText, 100, 1, TextField.ANY, false, CHAT);
    }

    final void paintSocial(Graphics g) {
        // On the action menu the list it came from is drawn first and the menu over it.
        int state = screenState == 23 ? actionFrom : screenState;
        if (state == 20) {
            paintList(g, worldMenuItems[4], socialMenuItems, socialCursor);
        } else if (state == 9) {
            paintPanel(g, socialMenuItems[2]);
            g.drawString(searchName.toString(), 160, 60, Graphics.TOP | Graphics.HCENTER);
        } else if (state == 21) {
            paintPanel(g, socialMenuItems[0]);
            for (int i = 0; i < socialTabs.length; i++) {
                drawButton(g, socialTabs[i], 70 + i * 90, 32, i == socialTab);
            }
            // Only the first nine contacts are drawn; the * mark is the flag openChat clears.
            for (int i = 0; i < socialRows.size() && i < 9; i++) {
                Profile p = (Profile) socialRows.elementAt(i);
                drawRow(g, p.label + (p.flag ? " *" : ""), "Lv" + p.level + (p.state != 0 ? " 在线" : " 离线"), 56 + i * 17, i == socialRow);
            }
        } else {
            paintPanel(g, socialMenuItems[1]);
            for (int i = 0; i < itemList.size() && i < 11; i++) {
                ItemInfo p = (ItemInfo) itemList.elementAt(i);
                // The sex label is picked from roleLabels 4 or 5 by the low bit of category, as on
                // the role screen.
                drawRow(g, p.label, UiUtil.roleLabels[4 + (p.category & 1)] + " Lv" + p.rarity + (p.quality != 0 ? " 在线" : " 离线"), 36 + i * 17, i == socialRow);
            }
            if (itemList.size() == 0) {
                g.drawString("没有找到玩家", 160, 60, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (screenState == 23) {
            String[] items = actionFrom == 21 ? UiUtil.friendActionItems[socialTab] : UiUtil.friendMenuItems;
            g.setColor(0x000000);
            g.fillRect(180, 60, 110, items.length * 17 + 8);
            for (int i = 0; i < items.length; i++) {
                drawButton(g, items[i], 235, 64 + i * 17, i == socialAction);
            }
        }
    }

    /** The chat window (inputMode 11) with id: its unread messages join the history. */
    public final void openChat(long id) {
        // Switching to another contact drops the history; reopening the same one keeps it.
        if (id != chatFriendId) {
            messages.removeAllElements();
            currentMessages.removeAllElements();
        }
        for (int i = 0; i < activeEvents.size(); i++) {
            SaveSlot slot = (SaveSlot) activeEvents.elementAt(i);
            if (slot.playTime == id) {
                // Pending messages from this id move into the history; i-- keeps the loop on the
                // element that slid into place.
                activeEvents.removeElementAt(i--);
                messages.addElement(slot);
                currentMessages.addElement(slot);
            }
        }
        // At most the six newest messages stay visible.
        while (currentMessages.size() > 6) {
            currentMessages.removeElementAt(0);
        }
        Hashtable[] maps = {friendMap, blacklistMap, blockedMap};
        // The name falls back to the id. A contact list entry overrides it and clears its unread
        // flag, and a search result with the same id overrides it last.
        chatName = String.valueOf(id);
        for (int i = 0; i < maps.length; i++) {
            Profile p = (Profile) maps[i].get(new Long(id));
            if (p != null) {
                p.flag = false;
                chatName = p.label;
            }
        }
        for (int i = 0; i < itemList.size(); i++) {
            if (((ItemInfo) itemList.elementAt(i)).expireTime == id) {
                chatName = ((ItemInfo) itemList.elementAt(i)).label;
            }
        }
        chatFriendId = id;
        // The return screen is taken only on entering the chat, so reopening it while already in
        // the chat keeps the original.
        if (inputMode != CHAT) {
            chatReturn = screenState;
            inputMode = CHAT;
        }
    }

    final void keyChat(int key) {
        if (key == KEY_FIRE) {
            writeMessage();
        } else if (key == KEY_B) {
            screenState = chatReturn;
            inputMode = WORLD;
            // Back on the contacts tab the list is rebuilt, since opening the chat cleared unread
            // flags.
            if (screenState == 21) {
                showContacts(socialTab);
            }
        }
    }

    /** Over HTTP the server can only answer, so the chat window keeps the world's heartbeat. */
    final void paintChat(Graphics g) {
        if (tileLayer != null) {
            paintWorld(g);
        }
        paintPanel(g, chatName);
        Vector lines = new Vector();
        for (int i = 0; i < currentMessages.size(); i++) {
            SaveSlot slot = (SaveSlot) currentMessages.elementAt(i);
            // A message from the contact is headed with chatName, any other with the player's own
            // name.
            lines.addElement((slot.playTime == chatFriendId ? chatName : player.name) + ":");
            for (int j = 0; j < slot.names.length; j++) {
                lines.addElement("  " + slot.names[j]);
            }
        }
        // Only the last eleven lines are drawn, so long histories show their end.
        for (int i = Math.max(0, lines.size() - 11), y = 36; i < lines.size(); i++, y += 16) {
            g.drawString((String) lines.elementAt(i), 20, y, Graphics.TOP | Graphics.LEFT);
        }
        drawButton(g, UiUtil.friendActionItems[0][1], 160, 210, true);
    }

    public final void openChatList() {
        socialRow = 0;
    }

    public final void sendMessage(long id, String text) {
        // The message is sent first, then added locally, wrapped at 225 pixels, since the own
        // message is not taken from a reply. openChat with the same id keeps the history and trims
        // it to six.
        sendRecord(CHAT_MESSAGE, new Object[] {new Long(id), text});
        SaveSlot slot = new SaveSlot();
        slot.playTime = player.id;
        slot.date = new java.util.Date();
        slot.names = UiUtil.wrapText(text, UiUtil.largeFont, 225);
        messages.addElement(slot);
        currentMessages.addElement(slot);
        openChat(id);
    }

    /** 0x8008 (ServerLink already put states 0/1 in friendMap): 0/1 a friend, 2 deleted, 3 blacklisted. */
    public final void updateFriend(Profile p) {
        Long id = new Long(p.time);
        // States 0 and 1 take the id off the other two lists; 2 deletes a friend and announces it
        // only when one was listed.
        if (p.state == 0 || p.state == 1) {
            blacklistMap.remove(id);
            blockedMap.remove(id);
            addSystemMessage(p.label + " 已成为好友");
        } else if (p.state == 2 && friendMap.remove(id) != null) {
            addSystemMessage(p.label + " 已删除");
        } else if (p.state == 3) {
            // The non-short-circuit | runs both removals even when the first finds the id.
            boolean listed = friendMap.remove(id) != null | blacklistMap.remove(id) != null;
            blockedMap.put(id, p);
            if (listed) {
                addSystemMessage(p.label + " 已加入黑名单");
            }
        }
        // The open contacts tab is redrawn from the changed maps.
        if (screenState == 21) {
            showContacts(socialTab);
        }
    }

    /** 0x5001: the state in whichever list has id. */
    public final void setFriendOnline(long id, byte state) {
        Hashtable[] maps = {friendMap, blacklistMap, blockedMap};
        for (int i = 0; i < maps.length; i++) {
            Profile p = (Profile) maps[i].get(new Long(id));
            if (p != null) {
                p.state = state;
                // The id's state is updated in every list it is in, but only friends are
                // announced.
                if (i == 0) {
                    addSystemMessage(p.label + (state != 0 ? " 上线了" : " 下线了"));
                }
            }
        }
    }

    // ---------------------------------------------------------------- invitations, team, trade, nearby
    // (screenState 24..29; 24 is the team menu)

    static final int TEAM_MENU = 24;
    static final int INVITE_MENU = 25;
    static final int ANSWER_MENU = 26;
    static final int NEARBY_LIST = 27;
    static final int TRADE_SCREEN = 28;
    static final int TRADE_BAG = 29;
    /** INVITE types 0 friend, 1 team, 2 trade, 3 duel. */
    static final String[] inviteItems = {"加为好友", "邀请组队", "邀请交易", "邀请决斗"};
    /** INVITE_ANSWER answers 0 accept, 1 refuse. */
    static final String[] answerItems = {"接受", "拒绝"};
    /** The trade screen's buttons: offer items, offer money (TRADE op 1), lock (2), confirm (3), cancel (4). */
    static final String[] tradeItems = {"物品", "金钱", "锁定", "确认", "取消"};

    int teamCursor;
    long targetId;
    String targetName;
    /** The invitation being answered, a player.events entry {Long id, String name, Byte type, String msg}. */
    Object[] answering;
    /** The last complete nearby list (0x4018); null while one is awaited. */
    Object[][] nearby;
    /** Own offer: bag slots (Integer) and money. */
    Vector tradeSlots = new Vector();
    long tradeGold;
    StringBuffer tradeGoldText = new StringBuffer();
    boolean moneyPending;
    boolean tradeConfirmed;

    /** FIRE beside another player offers the invitations; returns false when nobody is near. */
    final boolean actOnPlayer() {
        for (int i = 0; i < actors.length; i++) {
            FriendNode n = actors[i].info;
            // The box is under 24 pixels on each axis; FriendNode rank and extraValue are the
            // other player's x and y.
            if (Math.abs(n.rank - player.defense) < 24 && Math.abs(n.extraValue - player.speed) < 24) {
                chooseTarget(n.id, n.name);
                return true;
            }
        }
        return false;
    }

    final void chooseTarget(long id, String name) {
        // Overloads the battle chooseTarget(Object); this one opens the invitation menu for a
        // player.
        targetId = id;
        targetName = name;
        teamCursor = 0;
        screenState = INVITE_MENU;
    }

    final void openTeam() {
        teamCursor = 0;
        openTeamMenu();
    }

    /**
     * 16413 ended the team or gave it another leader: the former leader walks among the other
     * players again, drawn as they are, without the leader's flag.
     */
    public final void leaderChanged(Actor leader) {
        // A former leader that is not the player is appended to actors; while the team menu is
        // open it is rebuilt.
        if (leader != null && leader.info.id != player.id) {
            leader.info.hasChildren = leader.info.isExpanded = false;
            Actor[] list = new Actor[actors.length + 1];
            System.arraycopy(actors, 0, list, 0, actors.length);
            list[actors.length] = leader;
            actors = list;
        }
        if (screenState == TEAM_MENU) {
            openTeamMenu();
        }
    }

    /** The team menu again (also on 0x401D while it is open). */
    public final void openTeamMenu() {
        // teamRows always has at least one row (没有队伍, or the leader and 离开队伍), so the clamp never
        // goes below 0.
        teamCursor = Math.min(teamCursor, teamRows().size() - 1);
        screenState = TEAM_MENU;
    }

    /**
     * Team menu rows {label, Integer action, argument}: action 1 a member (the leader kicks), 2
     * leave, 3 a pending invitation, 4 the nearby players (setting 显示周边玩家), 0 nothing.
     */
    final Vector teamRows() {
        // Rebuilt on every key and paint, so the rows follow team, invitation and setting changes
        // at once.
        Vector rows = new Vector();
        if (team == null) {
            rows.addElement(new Object[] {"没有队伍", new Integer(0), null});
        } else {
            FriendNode root = team.info;
            rows.addElement(new Object[] {root.name + " (队长)", new Integer(1), root});
            for (int i = 0; root.children != null && i < root.children.length; i++) {
                rows.addElement(new Object[] {root.children[i].name, new Integer(1), root.children[i]});
            }
            rows.addElement(new Object[] {"离开队伍", new Integer(2), null});
        }
        for (int i = 0; i < player.events.size(); i++) {
            Object[] e = (Object[]) player.events.elementAt(i);
            // Each pending invitation's message (e[3]) is its label and the whole entry its
            // argument.
            rows.addElement(new Object[] {e[3], new Integer(3), e});
        }
        if (settings[9] != 0) {
            rows.addElement(new Object[] {"周边玩家", new Integer(4), null});
        }
        return rows;
    }

    final void keyTeam(int key) {
        if (screenState == TEAM_MENU) {
            Vector rows = teamRows();
            // The row is taken after the cursor moves, so FIRE acts on the row now highlighted.
            teamCursor = moveCursor(key, Math.min(teamCursor, rows.size() - 1), rows.size());
            Object[] row = (Object[]) rows.elementAt(teamCursor);
            int action = ((Integer) row[1]).intValue();
            if (key == KEY_B) {
                screenState = 1;
            } else if (key != KEY_FIRE) {
                return;
            } else if (action == 1 && player.isLeader && ((FriendNode) row[2]).id != player.id) {
                sendRecord(TEAM, new Object[] {new Byte((byte) 1), new Long(((FriendNode) row[2]).id)});
            } else if (action == 2) {
                sendRecord(TEAM, new Object[] {new Byte((byte) 0), new Long(player.id)});
            } else if (action == 3) {
                answering = (Object[]) row[2];
                teamCursor = 0;
                screenState = ANSWER_MENU;
            } else if (action == 4) {
                // nearby stays null until the reply arrives, so paintTeam shows the connecting
                // text meanwhile.
                nearby = null;
                cursorIndex = 0;
                screenState = NEARBY_LIST;
                send(NEARBY, new byte[0]);
            }
        } else if (screenState == INVITE_MENU) {
            teamCursor = moveCursor(key, teamCursor, inviteItems.length);
            if (key == KEY_FIRE) {
                // The invitation type is the menu index; the screen closes whether FIRE sent it or
                // B cancelled.
                sendRecord(INVITE, new Object[] {new Long(targetId), new Byte((byte) teamCursor)});
            }
            if (key == KEY_FIRE || key == KEY_B) {
                screenState = 0;
            }
        } else if (screenState == ANSWER_MENU) {
            teamCursor = moveCursor(key, teamCursor, answerItems.length);
            if (key == KEY_B) {
                openTeam();
            } else if (key == KEY_FIRE) {
                // The answer carries the inviter's id, the invitation type byte and 0 accept or 1
                // refuse, and the invitation is removed from player.events.
                sendRecord(INVITE_ANSWER, new Object[] {answering[0], answering[2], new Byte((byte) teamCursor)});
                player.events.removeElement(answering);
                // The inviter's screen opens on 0x401C; ours opens here.
                if (((Byte) answering[2]).byteValue() == 2 && teamCursor == 0) {
                    resetBattle();
                } else {
                    openTeam();
                }
            }
        } else if (screenState == NEARBY_LIST) {
            if (key == KEY_B) {
                openTeam();
            } else if (nearby != null && nearby.length > 0) {
                // The cursor is clamped before moving, in case a new list is shorter.
                cursorIndex = moveCursor(key, Math.min(cursorIndex, nearby.length - 1), nearby.length);
                if (key == KEY_FIRE) {
                    chooseTarget(((Long) nearby[cursorIndex][0]).longValue(), (String) nearby[cursorIndex][1]);
                }
            }
        } else if (screenState == TRADE_SCREEN) {
            keyTrade(key);
        } else {
            keyTradeBag(key);
        }
    }

    final void keyTrade(int key) {
        // Items and money can change only before locking.
        teamCursor = moveCursor(key, teamCursor, tradeItems.length);
        if (key != KEY_FIRE) {
            return;
        }
        if (teamCursor == 0 && !selfLocked) {
            teamCursor = 0;
            screenState = TRADE_BAG;
        } else if (teamCursor == 1 && !selfLocked) {
            // The amount is read back in updateTeam once the text box returns to the world.
            moneyPending = true;
            inputMode = 2;
            midlet.showTextBox(tradeItems[1], tradeGoldText, 9, 1, TextField.NUMERIC, false, WORLD);
        } else if (teamCursor == 2 && !selfLocked && !busy) {
            selfLocked = true;
            tradeConfirmed = false;
            sendRecord(TRADE, new Object[] {new Byte((byte) 2)});
        } else if (teamCursor == 3 && selfLocked && partnerLocked && !tradeConfirmed) {
            tradeConfirmed = true;
            sendRecord(TRADE, new Object[] {new Byte((byte) 3)});
        } else if (teamCursor == 4) {
            sendRecord(TRADE, new Object[] {new Byte((byte) 4)});
        }
    }

    /** FIRE puts a bag item in the offer or takes it out (10 at most); B sends the offer. */
    final void keyTradeBag(int key) {
        // B, or a bag with no tradable items, returns to the trade screen and sends the current
        // offer.
        int[] slots = tradableSlots();
        if (key == KEY_B || slots.length == 0) {
            teamCursor = 0;
            screenState = TRADE_SCREEN;
            sendOffer();
            return;
        }
        teamCursor = moveCursor(key, teamCursor, slots.length);
        Integer slot = new Integer(slots[teamCursor]);
        if (key != KEY_FIRE) {
            return;
        } else if (tradeSlots.contains(slot)) {
            tradeSlots.removeElement(slot);
        } else if (tradeSlots.size() < 10) {
            tradeSlots.addElement(slot);
        }
    }

    final int[] tradableSlots() {
        // Only filled slots whose template is tradable are listed, in bag order.
        int[] slots = new int[player.itemSlots.length];
        int n = 0;
        for (int i = 0; i < slots.length; i++) {
            Item it = player.itemSlots[i];
            if (it != null && it.getTemplate() != null && it.getTemplate().tradable) {
                slots[n++] = i;
            }
        }
        int[] result = new int[n];
        System.arraycopy(slots, 0, result, 0, n);
        return result;
    }

    /** TRADE op 1: i8 n, n x i8 bagSlot, i64 gold. */
    final void sendOffer() {
        // Example: slots 3 and 7 with 50 gold gives fields {1, 2, 3, 7, 50L}, four bytes then an
        // 8-byte long.
        Object[] fields = new Object[3 + tradeSlots.size()];
        fields[0] = new Byte((byte) 1);
        fields[1] = new Byte((byte) tradeSlots.size());
        for (int i = 0; i < tradeSlots.size(); i++) {
            fields[2 + i] = new Byte((byte) ((Integer) tradeSlots.elementAt(i)).intValue());
        }
        fields[fields.length - 1] = new Long(tradeGold);
        busy = true;
        tradeConfirmed = false;
        sendRecord(TRADE, fields);
    }

    /** Each tick: the money entry's return, 0x401A (nobody nearby), and the team on the map. */
    final void updateTeam() {
        if (inputMode != WORLD || player == null) {
            return;
        }
        // The entered text is read once. Anything not a number counts as 0, and the amount is
        // capped by player.timer: "500" with 300 money gives 300. It is resent only when it
        // changed and the trade screen is still open.
        if (moneyPending) {
            moneyPending = false;
            long gold = 0;
            try {
                gold = Math.min(Long.parseLong(tradeGoldText.toString()), player.timer);
            } catch (Exception e) {
            }
            if (gold != tradeGold && screenState == TRADE_SCREEN) {
                tradeGold = gold;
                sendOffer();
            }
        }
        if (screenState == NEARBY_LIST && nearby == null && cursorIndex == 22) {
            addSystemMessage("周边没有其他玩家");
            openTeam();
        }
        if (team == null) {
            return;
        }
        FriendNode root = team.info;
        // The leader copies its own map and position into the team root (score, rank, extraValue),
        // where actOnPlayer and the followers read positions.
        if (player.isLeader) {
            root.score = player.attack;
            root.rank = player.defense;
            root.extraValue = player.speed;
            return;
        }
        // A follower's leader walks as the team Actor, not among the other players; the follower
        // walks as its own child of it.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].info.id == root.id) {
                Actor[] rest = new Actor[actors.length - 1];
                System.arraycopy(actors, 0, rest, 0, i);
                System.arraycopy(actors, i + 1, rest, i, rest.length - i);
                actors = rest;
                break;
            }
        }
        // On the leader's map, the follower's position comes from its own child node, and the
        // direction bits are cleared so its own keys do not walk it.
        for (int i = 0; root.score == player.attack && root.children != null && i < root.children.length; i++) {
            if (root.children[i].id == player.id) {
                keys &= ~15;
                player.defense = root.children[i].rank;
                player.speed = root.children[i].extraValue;
            }
        }
    }

    /** setNearbyPlayers with the complete 0x4018 list: rows {Long id, String name, Short distance, Byte sex, Byte level}. */
    final void showNearby(Object[] list) {
        // Only a two-level array is the nearby list; role lists pass through setNearbyPlayers
        // without changing it.
        if (list instanceof Object[][]) {
            nearby = (Object[][]) list;
        }
    }

    final void paintTeam(Graphics g) {
        String[] labels;
        if (screenState == TEAM_MENU) {
            Vector rows = teamRows();
            labels = new String[rows.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = (String) ((Object[]) rows.elementAt(i))[0];
            }
            paintList(g, worldMenuItems[5], labels, teamCursor);
        } else if (screenState == INVITE_MENU) {
            paintList(g, targetName, inviteItems, teamCursor);
        } else if (screenState == ANSWER_MENU) {
            paintList(g, (String) answering[3], answerItems, teamCursor);
        } else if (screenState == NEARBY_LIST) {
            labels = new String[nearby == null ? 0 : nearby.length];
            for (int i = 0; i < labels.length; i++) {
                Object[] row = nearby[i];
                // Each row: name, sex label by the low bit, level, distance.
                labels[i] = row[1] + " " + UiUtil.roleLabels[4 + (((Byte) row[3]).byteValue() & 1)] + " " + row[4] + "级 距离" + row[2];
            }
            paintList(g, nearby == null ? UiUtil.connectingMessages[1] : "周边玩家", labels, cursorIndex);
        } else if (screenState == TRADE_SCREEN) {
            paintTrade(g);
        } else {
            int[] slots = tradableSlots();
            labels = new String[slots.length];
            for (int i = 0; i < slots.length; i++) {
                labels[i] = (tradeSlots.contains(new Integer(slots[i])) ? "√ " : "") + itemName(player.itemSlots[slots[i]]);
            }
            paintList(g, tradeItems[0], labels, teamCursor);
        }
    }

    final void paintTrade(Graphics g) {
        paintPanel(g, "交易");
        // The own offer's items are looked up from tradeSlots each paint, so a changed bag shows
        // at once.
        Item[] own = new Item[10];
        for (int i = 0; i < tradeSlots.size(); i++) {
            own[i] = player.itemSlots[((Integer) tradeSlots.elementAt(i)).intValue()];
        }
        Item[][] offers = {own, partnerBag};
        long[] gold = {tradeGold, partnerGold};
        // The titles show 已确认 after confirming, 已锁定 after locking and 已出价 once the partner has
        // made an offer.
        String[] titles = {"我方" + (tradeConfirmed && selfLocked ? " 已确认" : selfLocked ? " 已锁定" : ""),
            "对方" + (partnerLocked ? " 已锁定" : partnerAgreed ? " 已出价" : "")};
        for (int side = 0; side < 2; side++) {
            int x = 20 + side * 145;
            g.drawString(titles[side], x, 32, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 10; i++) {
                if (offers[side][i] != null) {
                    g.drawString(itemName(offers[side][i]), x, 48 + i * 14, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.drawString(tradeItems[1] + ":" + gold[side], x, 188, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < tradeItems.length; i++) {
            drawButton(g, tradeItems[i], 40 + i * 60, 207, i == teamCursor);
        }
    }

    /** Opens a fresh trade screen: the partner accepted (0x401C), or we accepted. */
    public final void resetBattle() {
        // Opens the trade screen with both offers and locks cleared.
        cancelTrade();
        teamCursor = 0;
        screenState = TRADE_SCREEN;
    }

    /** Drops both offers and the locks; ServerLink has already left the trade screen. */
    public final void cancelTrade() {
        // Every trade flag and both offers return to empty, so a later trade starts clean.
        tradeSlots.removeAllElements();
        tradeGold = 0;
        tradeGoldText.setLength(0);
        moneyPending = false;
        tradeConfirmed = false;
        busy = false;
        selfLocked = false;
        partnerLocked = false;
        partnerAgreed = false;
        partnerGold = 0;
        partnerBag = new Item[10];
    }

    // ---------------------------------------------------------------- drawing

    protected final void paint(Graphics g) {
        g.setFont(UiUtil.largeFont);
        // The screen is treated as 320x240 in every painter.
        g.setClip(0, 0, 320, 240);
        // World, battle and chat draw the whole screen; every other mode draws over the login
        // background.
        if (inputMode == WORLD && tileLayer != null) {
            paintWorld(g);
            return;
        }
        if (inputMode == BATTLE) {
            paintBattle(g);
            return;
        }
        if (inputMode == CHAT) {
            paintChat(g);
            return;
        }
        ImageSprite background = (ImageSprite) resources[0].findLayer("loginMap");
        SpriteRenderer.paintImage(g, background, -1, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        switch (inputMode) {
            case MAIN_MENU:
                for (int i = 0; i < UiUtil.mainMenuItems.length; i++) {
                    drawButton(g, UiUtil.mainMenuItems[i], 160, UiUtil.menuYPositions[i] - 20, i == cursor);
                }
                g.setColor(0xFFFFFF);
                g.drawString(UiUtil.settingsHint, 160, 2, Graphics.TOP | Graphics.HCENTER);
                break;
            case LOGIN_SCREEN: paintLogin(g); break;
            case SETTINGS: paintSettings(g); break;
            case KEY_SETTINGS: paintKeySettings(g); break;
            case ROLE_SELECT: paintRoleSelect(g); break;
            case ROLE_CREATE: paintRoleCreate(g); break;
            case MESSAGE:
                g.setColor(0x000000);
                g.fillRect(40, 90, 240, 60);
                g.setColor(0xFFFFFF);
                g.drawRect(40, 90, 240, 60);
                g.drawString(messagePair[0], 160, 100, Graphics.TOP | Graphics.HCENTER);
                g.drawString(messagePair[1], 160, 122, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    final void drawButton(Graphics g, String text, int x, int y, boolean selected) {
        // The button is 12 pixels wider than its text and centred on x, 18 pixels high.
        int w = g.getFont().stringWidth(text) + 12;
        g.setColor(selected ? 0xE0A000 : 0x304060);
        g.fillRect(x - w / 2, y, w, 18);
        g.setColor(0xFFFFFF);
        g.drawRect(x - w / 2, y, w, 18);
        g.drawString(text, x, y + 2, Graphics.TOP | Graphics.HCENTER);
    }

    final void drawRow(Graphics g, String label, String value, int y, boolean selected) {
        // A 280-pixel row: the label at the left and the value right-aligned at x 296.
        g.setColor(selected ? 0xE0A000 : 0x203040);
        g.fillRect(20, y, 280, 15);
        g.setColor(0xFFFFFF);
        g.drawString(label, 24, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(value, 296, y, Graphics.TOP | Graphics.RIGHT);
    }

    final void paintLogin(Graphics g) {
        // The password is shown as one * per character.
        String hidden = "";
        for (int i = 0; i < password.length(); i++) {
            hidden += "*";
        }
        drawRow(g, "账号", account.toString(), UiUtil.buttonRects[0][1], cursor == 0);
        drawRow(g, "密码", hidden, UiUtil.buttonRects[1][1], cursor == 1);
        for (int i = 0; i < 2; i++) {
            String mark = settings[10] == i ? "(*) " : "( ) ";
            drawButton(g, mark + UiUtil.apnNames[i], UiUtil.buttonRects[2 + i][0] + 23, UiUtil.buttonRects[2 + i][1], cursor == 2 + i);
        }
        drawButton(g, "登陆", UiUtil.buttonRects[4][0] + 60, UiUtil.extraRowY[0] + 12, cursor == 4);
        drawButton(g, "返回", UiUtil.buttonRects[6][0] + 60, UiUtil.extraRowY[0] + 12, cursor == 5);
    }

    final void paintSettings(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawString("设置", 160, 40, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < UiUtil.settingsItems.length; i++) {
            // Rows below settings.length - 1 show 开 or 关; the rest show no value.
            String value = i < settings.length - 1 ? (settings[i] != 0 ? "开" : "关") : "";
            drawRow(g, UiUtil.settingsItems[i], value, UiUtil.listItemRects[i][1], i == cursor);
        }
    }

    final void paintKeySettings(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawString(UiUtil.keyMenuItems[0], 160, 40, Graphics.TOP | Graphics.HCENTER);
        drawRow(g, UiUtil.keyMenuItems[1], UiUtil.keyMenuItems[2], 62, false);
        for (int i = 0; i < 4; i++) {
            // The row being captured shows ?, and an unset code (0) shows UiUtil.keyMenuItems[7].
            String value = capturingKey == i ? "?" : UiUtil.keyCodes[i] == 0 ? UiUtil.keyMenuItems[7] : String.valueOf(UiUtil.keyCodes[i]);
            drawRow(g, UiUtil.keyMenuItems[3 + i], value, 80 + i * 18, i == cursor);
        }
        drawButton(g, UiUtil.keyMenuItems[9], UiUtil.keyMenuRect[0] + UiUtil.keyMenuRect[2] / 2, UiUtil.keyMenuRect[1], cursor == 4);
    }

    final void paintRoleSelect(Graphics g) {
        for (int i = 0; i < 4; i++) {
            int[] r = UiUtil.panelRectsList[i];
            drawButton(g, UiUtil.roleMenuItems[i], r[0] + r[2] / 2, r[1], i == cursor);
        }
        g.setColor(0xFFFFFF);
        g.drawString(UiUtil.controlHint, 4, 2, Graphics.TOP | Graphics.LEFT);
        // At most two role cards are drawn, one per panel rectangle.
        for (int i = 0; i < players.length && i < 2; i++) {
            MapState role = (MapState) players[i];
            int[] card = UiUtil.panelRectsList[4 + i];
            g.setColor(0x203040);
            g.fillRect(card[0], card[1], card[2], card[3]);
            g.setColor(i == roleCursor ? 0xE0A000 : 0xFFFFFF);
            g.drawRect(card[0], card[1], card[2], card[3]);
            WalkingSprite.drawAtScreen(g, new WalkingSprite(role, resources[1]), UiUtil.spriteSizes[i][9], UiUtil.mapSpriteData[i][9] + 40);
            g.setColor(0xFFFFFF);
            g.drawString(role.name, UiUtil.spriteSizes[i][0], UiUtil.mapSpriteData[i][0], Graphics.TOP | Graphics.LEFT);
            // Sex comes from the low bit of kind, and the element from the low two bits of
            // extraValue.
            String[] values = {UiUtil.roleLabels[4 + (role.kind & 1)], String.valueOf(role.level), UiUtil.roleLabels[6], UiUtil.elementNames[role.extraValue & 3]};
            for (int j = 0; j < 4; j++) {
                g.drawString(UiUtil.roleLabels[j] + values[j], UiUtil.spriteSizes[i][1 + j], UiUtil.mapSpriteData[i][1 + j], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    final void paintRoleCreate(Graphics g) {
        String[] l = UiUtil.createRoleLabels;
        g.setColor(0xFFFFFF);
        g.drawString(l[0], UiUtil.roleXPositions[0], UiUtil.roleWidths[0], Graphics.TOP | Graphics.LEFT);
        // Element labels are l[6..9] and sex labels l[10..11], chosen by roleElement and roleSex.
        drawButton(g, l[1] + " " + l[6 + roleElement], UiUtil.roleXPositions[1], UiUtil.roleWidths[1], cursor == 0);
        drawButton(g, l[2] + " " + roleName, UiUtil.roleXPositions[2], UiUtil.roleWidths[2], cursor == 1);
        drawButton(g, l[3] + " " + l[10 + roleSex], UiUtil.roleXPositions[3], UiUtil.roleWidths[3], cursor == 2);
        drawButton(g, l[4], UiUtil.roleXPositions[4], UiUtil.roleWidths[4], cursor == 3);
        drawButton(g, l[5], UiUtil.roleXPositions[5], UiUtil.roleWidths[5], cursor == 4);
    }

    final void paintWorld(Graphics g) {
        // Draws back to front: tiles, warps, stalls, on-screen NPCs, other players, the team, the
        // player, then texts and the open panel on top.
        tileLayer.draw(g, viewX, viewY);
        for (int i = 0; hotspots != null && i < hotspots.length; i++) {
            Warp.drawWarp(g, hotspots[i], viewX, viewY);
        }
        for (int i = 0; i < stalls.length; i++) {
            LampSprite.paint(g, stalls[i], viewX, viewY);
        }
        for (int i = 0; npcs != null && i < npcs.length; i++) {
            if (MapSprite.isOnScreen(npcs[i], viewX, viewY)) {
                MapSprite.drawItem(g, npcs[i], viewX, viewY);
            }
        }
        ImageSprite leader = (ImageSprite) resources[1].findLayer("队长");
        for (int i = 0; i < actors.length; i++) {
            Actor.drawActor(g, actors[i], viewX, viewY, leader);
        }
        if (team != null) {
            Actor.drawActor(g, team, viewX, viewY, leader);
        }
        WalkingSprite.drawAt(g, playerSprite, viewX, viewY);
        g.setColor(0xFFFFFF);
        UiUtil.drawOutlinedString(g, GameDataLoader.getMapName(player.attack), 4, 2, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
        for (int i = 0; i < systemMessages.size(); i++) {
            UiUtil.drawOutlinedString(g, (String) systemMessages.elementAt(i), 4, 190 + i * 16, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 0);
        }
        if (screenState >= 10 && screenState < 20) {
            paintNpc(g);
        } else if (screenState >= 30 && screenState < 40) {
            paintCharacter(g);
        } else if (screenState == 9 || screenState >= 20 && screenState < 24) {
            paintSocial(g);
        } else if (screenState >= 24 && screenState < 30) {
            paintTeam(g);
        } else if (screenState == 1) {
            paintList(g, "菜单", worldMenuItems, cursor);
        } else if (screenState == 2) {
            String[] titles = new String[helpPages.length];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = (String) ((Object[]) helpPages[i])[0];
            }
            paintList(g, "帮助", titles, helpPage);
        } else if (screenState == 3) {
            Object[] page = (Object[]) helpPages[helpPage];
            String[] lines = (String[]) page[1];
            paintPanel(g, (String) page[0]);
            for (int i = helpLine; i < lines.length && i < helpLine + 11; i++) {
                g.drawString(lines[i], 20, 40 + (i - helpLine) * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    final void paintPanel(Graphics g, String title) {
        g.setColor(0x102030);
        g.fillRect(10, 10, 300, 220);
        g.setColor(0xFFFFFF);
        g.drawRect(10, 10, 300, 220);
        g.drawString(title, 160, 14, Graphics.TOP | Graphics.HCENTER);
    }

    final void paintList(Graphics g, String title, String[] items, int selected) {
        paintPanel(g, title);
        // Eleven rows show; from row 11 on, the list scrolls so the selected row is last, e.g.
        // selected 14 shows rows 4 to 14.
        int first = Math.max(0, selected - 10);
        for (int i = first; i < items.length && i < first + 11; i++) {
            drawRow(g, items[i], "", 36 + (i - first) * 17, i == selected);
        }
    }
}
