/*
 * Loads tab-separated text tables and one binary map table from class-path resources into static
 * Vectors, then answers linear lookups and builds display strings from them. loadAll must run
 * first: it fills all eleven Vectors in a fixed sequence and sets the loaded flag only if every
 * load succeeds, and the find methods read those Vectors directly. Text tables pass through
 * readLines, splitString and the number parsers, and the shared read buffer is why readLines is
 * synchronized. The format methods pick a template from a property table by the effect's type,
 * then splice argument values into placeholder characters, recursing for nested effects.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * GameDataLoader - 游戏数据加载器
 * 功能: 加载/缓存游戏数据
 */
public final class GameDataLoader {

    /** 地图信息列表 */
    public static Vector maps;

    /** 物品列表 */
    public static Vector objects;

    /** 技能列表 */
    public static Vector skills;

    /** 装备属性列表 */
    public static Vector equipProps;

    /** 资源属性列表 */
    public static Vector resProps;

    /** 装备列表 */
    public static Vector equips;

    /** 武器列表 */
    public static Vector arms;

    /** 技能属性列表 */
    public static Vector skillProps;

    /** ConditionType 信息列表 */
    public static Vector conditionTypes;

    /** ConditionType 类型列表 */
    public static Vector conditionTypeList;

    /** 装备需求列表 */
    public static Vector equipRequests;

    /** 帮助文件路径 */
    public static String helpPath = "data/sc/help.txt";

    /** 帮助条目文本文件路径 */
    public static String helpDecPath = "data/sc/helpDec.txt";

    /** 装备属性文件路径 */
    public static String equipPropPath = "data/sc/equipProp.txt";

    /** 资源属性文件路径 */
    public static String resPropPath = "data/sc/resProp.txt";

    /** 技能属性文件路径 */
    public static String skillPropPath = "data/sc/skillProp.txt";

    /** 地图信息文件路径 */
    public static String mapInfoPath = "data/sc/mapInfo.script";

    /** 物品文件路径 */
    public static String objectPath = "data/sc/obj.txt";

    /** 技能文件路径 */
    public static String skillPath = "data/sc/skill.txt";

    /** 装备文件路径 */
    public static String equipPath = "data/sc/equip.txt";

    /** 武器文件路径 */
    public static String armsPath = "data/sc/arms.txt";

    /** ConditionType 信息文件路径 */
    public static String conditionTypePath = "data/sc/conditionType.txt";

    /** 装备需求文件路径 */
    public static String equipRequestPath = "data/sc/equipRequest.txt";

    /** 字段分隔符 */
    public static String fieldSeparator = "\t";

    /** 占位符 '@' */
    public static char placeholderAt = '@';

    /** 占位符 '&' */
    public static char placeholderAmp = '&';

    /** 占位符 '@$' */
    public static String placeholderAtDollar = "@$";

    /** 占位符 '#' */
    public static char placeholderHash = '#';

    /** 读取缓冲区 */
    private static byte[] readBuffer = new byte[500];

    /** 加载完成标志 */
    private static boolean loaded = false;

    // 属性名称数组 (等级/力量/敏捷/智力/体质/人品)
    private static String[] attributeLabels = { "等级:", "力量:", "敏捷:", "智力:", "体质:", "人品:" };

    /**
     * 加载所有游戏数据
     * @param bc 战斗画布
     */
    public static final void loadAll(BattleCanvas bc) {
        // Returns at once after one full success, so repeated calls do not reload; after a failure
        // the flag stays false and the next call starts again from the maps.
        if (loaded) return;
        try {
            // The canvas's class serves only as the anchor for getResourceAsStream, so every path
            // resolves relative to it. Each assignment replaces its static Vector at once, so a
            // failure partway leaves earlier tables loaded and later ones as they were.
            maps = loadMapInfos(bc.getClass());
            // trimToSize releases spare capacity once a table is complete.
            maps.trimToSize();
            objects = loadObjects(bc.getClass());
            objects.trimToSize();
            skills = loadSkills(bc.getClass());
            skills.trimToSize();
            equipProps = loadEquipProps(bc.getClass());
            equipProps.trimToSize();
            resProps = loadResProps(bc.getClass());
            resProps.trimToSize();
            skillProps = loadSkillProps(bc.getClass());
            skillProps.trimToSize();
            arms = loadArms(bc.getClass());
            arms.trimToSize();
            equips = loadEquips(bc.getClass());
            equips.trimToSize();
            // Both condition loaders read the same conditionType file, so the two Vectors get one
            // element per kept line.
            conditionTypes = loadConditionTypes(bc.getClass());
            conditionTypes.trimToSize();
            conditionTypeList = loadConditionTypeList(bc.getClass());
            conditionTypeList.trimToSize();
            equipRequests = loadEquipRequests(bc.getClass());
            equipRequests.trimToSize();
            // Set last, so isLoaded reports true only when all eleven tables were built without an
            // exception.
            loaded = true;
        } catch (Exception e) {
            // Any exception from a loader lands here, including number-format errors from
            // Integer.parseInt; the canvas is sent action 1 and the exception message is shown
            // through the midlet.
            e.printStackTrace();
            bc.dispatchAction(1);
            bc.midlet.showError(e.getMessage(), bc);
        }
    }

    /**
     * 加载帮助文本
     * 从 help.txt + helpDec.txt 读取并构建帮助内容
     * @param cls 资源加载参考类
     * @param maxWidth 最大行宽
     * @return 帮助内容数组 (每项 = Object[]{标题, 文本行数组})
     */
    public static final Object[] loadHelpText(Class cls, int maxWidth) {
        try {
            // Pass one: helpDec lines map a numeric id in field 0 to a text in field 1, kept in
            // two parallel arrays so findByIndex can match by position.
            String[] decLines = readLines(helpDecPath, cls);
            short[] indices = new short[decLines.length];
            String[] texts = new String[decLines.length];

            for (int i = 0; i < decLines.length; i++) {
                String[] fields = splitString(decLines[i], fieldSeparator);
                // Integer.parseInt is not guarded here, so a malformed id throws
                // NumberFormatException out of this method instead of producing null. The id is
                // narrowed to short.
                indices[i] = (short) Integer.parseInt(fields[0]);
                texts[i] = fields[1];
            }

            String[] lines = readLines(helpPath, cls);
            Vector result = new Vector();

            for (int i = 0; i < lines.length; i++) {
                String[] fields = splitString(lines[i], fieldSeparator);
                short id = (short) Integer.parseInt(fields[0]);
                // Lines with an id of zero or below produce no entry, so the returned array can be
                // shorter than the help file.
                if (id > 0) {
                    String title = fields[1];
                    // Field 2 lists helpDec ids joined by ':'; for "3:7" the texts with ids 3 and
                    // 7 are wrapped in that order and their lines concatenated under one title.
                    String[] indexRefs = splitString(fields[2], ":");
                    Vector lineBuf = new Vector();

                    for (int j = 0; j < indexRefs.length; j++) {
                        int refIdx = Integer.parseInt(indexRefs[j]);
                        String rawText = findByIndex(refIdx, indices, texts);
                        // Wrapping uses the large font against maxWidth, so the caller receives
                        // lines ready to draw without further measuring.
                        String[] wrapped = UiUtil.wrapText(rawText, UiUtil.largeFont, maxWidth);
                        for (int k = 0; k < wrapped.length; k++) {
                            lineBuf.addElement(wrapped[k]);
                        }
                    }

                    String[] wrappedLines = new String[lineBuf.size()];
                    lineBuf.copyInto(wrappedLines);
                    lineBuf.removeAllElements();
                    // Each entry is a two-element Object[]: the title String and the String[] of
                    // wrapped lines.
                    result.addElement(new Object[]{ title, wrappedLines });
                }
            }

            Object[] entries = new Object[result.size()];
            result.copyInto(entries);
            result.removeAllElements();
            return entries;
        } catch (IOException e) {
            // Only an IOException from readLines becomes null, so callers must check for it.
            return null;
        }
    }

    /**
     * 按索引查找字符串
     */
    private static final String findByIndex(int idx, short[] pool, String[] texts) {
        // Linear scan returning the text of the first matching id; idx is compared with each short
        // widened to int, so ids outside the short range never match.
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == idx) return texts[i];
        }
        return null;
    }

    /**
     * Reports whether the last loadAll call finished every table.
     */
    public static final boolean isLoaded() {
        return loaded;
    }

    /**
     * 检查装备是否满足需求
     */
    public static final boolean meetsRequirement(short itemId, MapState player) {
        // A positive id returns false without consulting the table; only ids of zero or below are
        // checked. parseHex ids of 0x8000 and above turn negative under the short cast (0x8001
        // gives 32769, then -32767), so such ids fall in the checked range.
        if (itemId > 0) return false;
        short[] req = findEquipRequest(itemId);
        // An item with no request row has no minimums and passes.
        if (req == null) return true;

        // Slots 1 to 6 hold the minimums, slot i compared with getAttribute(i - 1). Example: row
        // {id, 5, 20, 0, 0, 0, 0} against level 6 and posY 15 fails at slot 2 because 20 > 15;
        // zero minimums pass for any attribute of zero or more.
        for (int i = 1; i < 7; i++) {
            int attr = getAttribute(i - 1, player);
            if (req[i] > attr) return false;
        }
        return true;
    }

    /**
     * 获取角色属性值
     */
    public static final short getAttribute(int index, MapState ms) {
        // Indexes 0 to 5 line up with attributeLabels and with requirement slots 1 to 6; any other
        // index yields 0.
        switch (index) {
            case 0: return ms.level;
            case 1: return ms.posY;
            case 2: return ms.hpBonus;
            case 3: return ms.dirX;
            case 4: return ms.mpBonus;
            case 5: return ms.status;
            default: return 0;
        }
    }

    /**
     * 构建需求文本列表
     */
    public static final Vector buildRequirementTexts(short itemId, MapState player) {
        Vector result = new Vector();
        // Returns an empty Vector, never null, for positive ids and for items without a request
        // row.
        if (itemId > 0) return result;
        short[] req = findEquipRequest(itemId);
        if (req == null) return result;

        for (int i = 1; i < 7; i++) {
            // Only positive minimums get a line, so an item requiring just a level yields a single
            // TextLine.
            if (req[i] > 0) {
                int attr = getAttribute(i - 1, player);
                // 0xff1100 marks an unmet minimum and 0xffff00 a met one; with label "力量:",
                // minimum 20 and attribute 15 the line reads "力量:20" in 0xff1100.
                int color = req[i] > attr ? 0xff1100 : 0xffff00;
                result.addElement(new TextLine(attributeLabels[i - 1] + req[i], color, 120, UiUtil.largeFont));
            }
        }
        return result;
    }

    /**
     * 查找武器数据
     */
    public static final AttackStats findArms(short id) {
        // The find methods here scan linearly and return the first match or null. They dereference
        // the static Vectors, which stay null until loadAll assigns them, so they must run only
        // after loading. Weapons are keyed by the hex id stored in level.
        for (int i = 0; i < arms.size(); i++) {
            AttackStats as = (AttackStats) arms.elementAt(i);
            if (as.level == id) return as;
        }
        return null;
    }

    /**
     * 查找装备需求
     */
    public static final short[] findEquipRequest(short itemId) {
        // Matches slot 0 of each request row, the id parsed from hex in loadEquipRequests.
        for (int i = 0; i < equipRequests.size(); i++) {
            short[] req = (short[]) equipRequests.elementAt(i);
            if (req[0] == itemId) return req;
        }
        return null;
    }

    /**
     * 查找装备
     */
    public static final Slot findEquip(short id) {
        // Equipment is keyed by the hex id parsed into kind.
        for (int i = 0; i < equips.size(); i++) {
            Slot eq = (Slot) equips.elementAt(i);
            if (eq.kind == id) return eq;
        }
        return null;
    }

    /**
     * 查找物品
     */
    public static final ItemTemplate findObject(short itemId) {
        // Items are keyed by the hex id parsed into kind.
        for (int i = 0; i < objects.size(); i++) {
            ItemTemplate obj = (ItemTemplate) objects.elementAt(i);
            if (obj.kind == itemId) return obj;
        }
        return null;
    }

    /**
     * 查找地图信息
     */
    public static final Tag findMap(short mapId) {
        // Maps are keyed by the short code cut from the long id in the map file.
        for (int i = 0; i < maps.size(); i++) {
            Tag mi = (Tag) maps.elementAt(i);
            if (mi.code == mapId) return mi;
        }
        return null;
    }

    /**
     * 获取地图名称
     */
    public static final String getMapName(short mapId) {
        Tag mi = findMap(mapId);
        // Returns null rather than throwing when no map row has the id.
        return mi != null ? mi.label : null;
    }

    /**
     * 查找装备属性
     */
    public static final ResourceEntry findProp(byte propId) {
        // equipProps, resProps and skillProps share the ResourceEntry layout; each lookup keys on
        // kind, a byte parsed from field 0, and serves formatEffect, formatPetInfo and
        // formatEffectDesc respectively.
        for (int i = 0; i < equipProps.size(); i++) {
            ResourceEntry ri = (ResourceEntry) equipProps.elementAt(i);
            if (ri.kind == propId) return ri;
        }
        return null;
    }

    /**
     * 查找资源属性
     */
    public static final ResourceEntry findResProp(byte propId) {
        for (int i = 0; i < resProps.size(); i++) {
            ResourceEntry ri = (ResourceEntry) resProps.elementAt(i);
            if (ri.kind == propId) return ri;
        }
        return null;
    }

    /**
     * 查找技能属性
     */
    public static final ResourceEntry findSkillProp(byte propId) {
        for (int i = 0; i < skillProps.size(); i++) {
            ResourceEntry ri = (ResourceEntry) skillProps.elementAt(i);
            if (ri.kind == propId) return ri;
        }
        return null;
    }

    /**
     * 加载地图信息
     */
    private static final Vector loadMapInfos(Class cls) throws IOException {
        // Binary layout: a big-endian int count, then per map a long id, a length-prefixed string
        // that is read and dropped, and a length-prefixed name.
        DataInputStream dis = new DataInputStream(cls.getResourceAsStream(mapInfoPath));
        int count = dis.readInt();
        Vector result = new Vector();

        for (int i = 0; i < count; i++) {
            // Only the low 16 bits of the long id survive the cast to the short code.
            long mapId = dis.readLong();
            // Not stored, but it must still be read to advance the stream to the name.
            readUtf(dis);
            String name = readUtf(dis);
            Tag mi = new Tag();
            mi.code = (short) mapId;
            mi.label = name;
            result.addElement(mi);
        }
        dis.close();
        return result;
    }

    /**
     * 查找技能
     */
    public static final NpcData findSkill(byte type, Vector skills) {
        // Searches the Vector passed in rather than the static field, so loadSkills can look up
        // entries in the list it is still building.
        for (int i = 0; i < skills.size(); i++) {
            NpcData ms = (NpcData) skills.elementAt(i);
            if (ms.type == type) return ms;
        }
        return null;
    }

    /**
     * 加载技能
     */
    private static final Vector loadSkills(Class cls) throws IOException {
        // Each row is one level of one skill; rows sharing field 0 merge into one NpcData whose
        // entries array is indexed by level - 1.
        String[] lines = readLines(skillPath, cls);
        Vector skills = new Vector();

        for (int i = 0; i < lines.length; i++) {
            String[] fields = splitString(lines[i], fieldSeparator);
            // parseIntSafe turns blank or malformed numbers into 0 instead of aborting the load.
            byte skillType = (byte) parseIntSafe(fields[0]);
            byte level = (byte) parseIntSafe(fields[2]);

            NpcData ms = findSkill(skillType, skills);
            // Name, title, description and rank come from the first row seen for a type; later
            // rows of that type only add levels.
            if (ms == null) {
                ms = new NpcData();
                ms.type = skillType;
                ms.nameText = fields[1];
                ms.title = fields[3];
                ms.description = fields[4];
                ms.rank = (byte) parseIntSafe(fields[6]);
                skills.addElement(ms);
            }

            MonsterData md = new MonsterData();
            // A row needs at least 19 tab fields, since fields 0 to 18 are read and a shorter row
            // throws ArrayIndexOutOfBoundsException.
            md.alive = fields[7].equals("1");
            md.category = (byte) parseIntSafe(fields[5]);
            // Field 8 is hex, with its two-character prefix skipped by parseHex.
            md.tier = (byte) parseHex(fields[8]);
            md.element = (byte) parseIntSafe(fields[9]);
            md.hpLimit = (short) parseIntSafe(fields[10]);
            md.atk = (short) parseIntSafe(fields[11]);
            md.def = (short) parseIntSafe(fields[12]);
            md.spd = (short) parseIntSafe(fields[13]);
            md.mag = (short) parseIntSafe(fields[14]);
            md.id = (short) parseIntSafe(fields[15]);
            // Field 16 is read but its value is not stored.
            parseIntSafe(fields[16]);
            md.extra = (short) parseIntSafe(fields[17]);

            String effectStr = fields[18].trim();
            // Effects are '$'-separated, each as "type#arg@arg". For "3#10@20$5#7" this yields
            // type 3 with args {"10","20"} and type 5 with {"7"}.
            String[] effectEntries = splitString(effectStr, "$");
            md.frames = new EffectFactory[effectEntries.length];

            for (int j = 0; j < effectEntries.length; j++) {
                String[] parts = splitString(effectEntries[j], "#");
                // A segment without '#' leaves its slot in frames null, so frames keeps one slot
                // per '$' segment and readers must allow null slots.
                if (parts.length <= 1) continue;

                EffectFactory eff = EffectFactory.create(
                    (byte) parseIntSafe(parts[0]),
                    splitString(parts[1], "@"));
                // A null from EffectFactory.create also leaves the slot null.
                if (eff != null) {
                    md.frames[j] = eff;
                }
            }

            // Grows entries to exactly level slots when needed, copying earlier levels. Rows may
            // arrive in any order: levels 1 then 3 give length 1, then length 3 with slot 1 still
            // null; a later level 2 fills it without resizing.
            if (ms.entries == null || ms.entries.length < level) {
                MonsterData[] old = ms.entries;
                ms.entries = new MonsterData[level];
                if (old != null) {
                    System.arraycopy(old, 0, ms.entries, 0, old.length);
                }
            }
            // A level of 0 or below makes this index negative and throws.
            ms.entries[level - 1] = md;
        }
        return skills;
    }

    /**
     * 加载物品
     */
    private static final Vector loadObjects(Class cls) throws IOException {
        // Each item row needs 19 fields: hex id, three texts, a decimal price, then fifteen flags
        // where only the exact text "1" means true.
        String[] lines = readLines(objectPath, cls);
        Vector result = new Vector();

        for (int i = 0; i < lines.length; i++) {
            String[] fields = splitString(lines[i], fieldSeparator);
            ItemTemplate obj = new ItemTemplate();
            obj.kind = (short) parseHex(fields[0]);
            obj.title = fields[1];
            obj.note = fields[2];
            obj.description = fields[3];
            // Integer.parseInt throws on a malformed price, which aborts loadAll, unlike the
            // parseIntSafe fields elsewhere.
            obj.price = Integer.parseInt(fields[4]);
            obj.discardable = fields[5].equals("1");
            obj.hasUse = fields[6].equals("1");
            obj.hasFlags = fields[7].equals("1");
            obj.useSelf = fields[8].equals("1");
            obj.usePet = fields[9].equals("1");
            obj.ownFrontRow = fields[10].equals("1");
            obj.ownBackRow = fields[11].equals("1");
            obj.anyFoe = fields[12].equals("1");
            obj.foeFrontRow = fields[13].equals("1");
            obj.foeBackRow = fields[14].equals("1");
            obj.tradable = fields[15].equals("1");
            obj.sellable = fields[16].equals("1");
            obj.storable = fields[17].equals("1");
            obj.hasSkill = fields[18].equals("1");
            result.addElement(obj);
        }
        return result;
    }

    /**
     * 加载装备属性
     */
    private static final Vector loadEquipProps(Class cls) throws IOException {
        // Field 0 is a decimal kind narrowed to byte; key and value are the templates the format
        // methods use for non-negative and negative values.
        String[] lines = readLines(equipPropPath, cls);
        Vector result = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] fields = splitString(lines[i], fieldSeparator);
            ResourceEntry ri = new ResourceEntry();
            ri.kind = (byte) Integer.parseInt(fields[0]);
            ri.key = fields[1];
            ri.value = fields[2];
            result.addElement(ri);
        }
        return result;
    }

    /**
     * 加载技能属性
     */
    private static final Vector loadSkillProps(Class cls) throws IOException {
        // Same three-field layout as equipProps, read from the skill property file for
        // formatEffectDesc.
        String[] lines = readLines(skillPropPath, cls);
        Vector result = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] fields = splitString(lines[i], fieldSeparator);
            ResourceEntry ri = new ResourceEntry();
            ri.kind = (byte) Integer.parseInt(fields[0]);
            ri.key = fields[1];
            ri.value = fields[2];
            result.addElement(ri);
        }
        return result;
    }

    /**
     * 加载装备
     */
    private static final Vector loadEquips(Class cls) throws IOException {
        // Equipment rows: hex id, then two decimal numbers stored as count and index, with
        // malformed numbers as 0.
        String[] lines = readLines(equipPath, cls);
        Vector result = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] fields = splitString(lines[i], fieldSeparator);
            Slot eq = new Slot();
            eq.kind = (short) parseHex(fields[0]);
            eq.count = parseIntSafe(fields[1]);
            eq.index = parseIntSafe(fields[2]);
            result.addElement(eq);
        }
        return result;
    }

    /**
     * 加载武器数据
     */
    private static final Vector loadArms(Class cls) throws IOException {
        // Weapon rows: hex id kept in level, then minimum and maximum attack and magic, with
        // malformed numbers as 0.
        String[] lines = readLines(armsPath, cls);
        Vector result = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] fields = splitString(lines[i], fieldSeparator);
            AttackStats as = new AttackStats();
            as.level = (short) parseHex(fields[0]);
            as.minAttack = parseIntSafe(fields[1]);
            as.maxAttack = parseIntSafe(fields[2]);
            as.minMagic = parseIntSafe(fields[3]);
            as.maxMagic = parseIntSafe(fields[4]);
            result.addElement(as);
        }
        return result;
    }

    /**
     * 加载 ConditionType
     */
    private static final Vector loadConditionTypes(Class cls) throws IOException {
        // Field 0 is parsed, so a non-integer first field throws and aborts loadAll; its value is
        // not kept, and each line adds a new Placeholder.
        String[] lines = readLines(conditionTypePath, cls);
        Vector result = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] fields = splitString(lines[i], fieldSeparator);
            Placeholder ci = new Placeholder();
            Integer.parseInt(fields[0]);
            result.addElement(ci);
        }
        return result;
    }

    /**
     * 加载 ConditionType 列表
     */
    private static final Vector loadConditionTypeList(Class cls) throws IOException {
        // Reads the same file and applies the same per-line rule as loadConditionTypes.
        String[] lines = readLines(conditionTypePath, cls);
        Vector result = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] fields = splitString(lines[i], fieldSeparator);
            Placeholder ctl = new Placeholder();
            Integer.parseInt(fields[0]);
            result.addElement(ctl);
        }
        return result;
    }

    /**
     * 加载装备需求
     */
    private static final Vector loadEquipRequests(Class cls) throws IOException {
        // Request rows become seven shorts: slot 0 the hex item id, slots 1 to 6 decimal minimums
        // in attributeLabels order; a malformed minimum aborts the load.
        String[] lines = readLines(equipRequestPath, cls);
        Vector result = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] fields = splitString(lines[i], fieldSeparator);
            short[] req = new short[7];
            req[0] = (short) parseHex(fields[0]);
            req[1] = (short) Integer.parseInt(fields[1]);
            req[2] = (short) Integer.parseInt(fields[2]);
            req[3] = (short) Integer.parseInt(fields[3]);
            req[4] = (short) Integer.parseInt(fields[4]);
            req[5] = (short) Integer.parseInt(fields[5]);
            req[6] = (short) Integer.parseInt(fields[6]);
            result.addElement(req);
        }
        return result;
    }

    /**
     * 加载资源属性
     */
    private static final Vector loadResProps(Class cls) throws IOException {
        // Same three-field layout as equipProps, read from the resource property file and used by
        // formatPetInfo.
        String[] lines = readLines(resPropPath, cls);
        Vector result = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] fields = splitString(lines[i], fieldSeparator);
            ResourceEntry ri = new ResourceEntry();
            ri.kind = (byte) Integer.parseInt(fields[0]);
            ri.key = fields[1];
            ri.value = fields[2];
            result.addElement(ri);
        }
        return result;
    }

    /**
     * 读取以 int 长度为前缀的 UTF-8 字符串
     */
    private static final String readUtf(DataInputStream dis) throws IOException {
        // The length is a 4-byte big-endian int, not the 2-byte prefix of DataInputStream.readUTF,
        // and the bytes decode as standard UTF-8.
        int len = dis.readInt();
        byte[] buf = new byte[len];
        // readFully waits for all len bytes or throws EOFException at end of stream.
        dis.readFully(buf);
        return new String(buf, "UTF-8");
    }

    /**
     * 格式化效果描述
     */
    public static final String formatEffect(EffectArgs ea) {
        // The property row is chosen by the effect type itself; an unknown type yields null before
        // any argument is read.
        ResourceEntry ri = findProp(ea.type);
        if (ri == null) return null;

        StringBuffer buf = new StringBuffer();

        // Positive types carry one Short; its sign picks key or value as the template and '@'
        // receives the number. With "ATK+@" and 15, inserting after '@' gives "ATK+@15", then
        // deleting '@' gives "ATK+15".
        if (ea.type > 0) {
            short val = (Short) ea.params.elementAt(0);
            if (val >= 0) buf.append(ri.key);
            else buf.append(ri.value);

            // Inserting before deleting keeps idx pointing at the placeholder; only the first '@'
            // is replaced.
            int idx = buf.toString().indexOf(placeholderAt);
            if (idx >= 0) {
                buf.insert(idx + 1, val);
                buf.deleteCharAt(idx);
            }
            return buf.toString();
        } else if (ea.type >= -128 && ea.type < -56) {
            byte val1 = (Byte) ea.params.elementAt(0);
            short val2 = (Short) ea.params.elementAt(1);

            if (val2 >= 0) buf.append(ri.key);
            else buf.append(ri.value);

            int idx = buf.toString().indexOf(placeholderAt);
            if (idx >= 0) {
                buf.insert(idx + 1, val2);
                buf.deleteCharAt(idx);
            }
            idx = buf.toString().indexOf(placeholderAmp);
            if (idx >= 0) {
                buf.insert(idx + 1, val1);
                buf.deleteCharAt(idx);
            }
            return buf.toString();
        } else if (ea.type >= -56 && ea.type < 0) {
            byte val1 = (Byte) ea.params.elementAt(0);
            byte val2 = (Byte) ea.params.elementAt(1);
            short val3 = (Short) ea.params.elementAt(2);
            short val4 = (short) (Byte) ea.params.elementAt(3);

            if (val2 >= 0) buf.append(ri.key);
            else buf.append(ri.value);

            EffectArgs sub = new EffectArgs();
            // With val2 = -4 and val3 = 30, the value template is used and type 4 is formatted
            // with argument 30, then spliced in.
            sub.type = (byte) Math.abs(val2);
            sub.params.addElement(new Short(val3));
            String subStr = formatEffect(sub);

            int idx = buf.toString().indexOf(placeholderAtDollar);
            if (idx >= 0) {
                // The nested text is inserted just past the two-character marker, then the whole
                // marker is deleted.
                buf.insert(idx + placeholderAtDollar.length(), subStr);
                buf.delete(idx, idx + placeholderAtDollar.length());
            }
            idx = buf.toString().indexOf(placeholderAmp);
            if (idx >= 0) {
                buf.insert(idx + 1, val1);
                buf.deleteCharAt(idx);
            }
            idx = buf.toString().indexOf(placeholderHash);
            if (idx >= 0) {
                buf.insert(idx + 1, val4);
                buf.deleteCharAt(idx);
            }
            return buf.toString();
        } else {
            return ri.key;
        }
    }

    /**
     * 格式化技能效果描述
     */
    public static final String formatEffectDesc(EffectFactory fx) {
        // Mirrors formatEffect over the skill property table with a different split of negative
        // types: -128 to -57 as there, -56 with a nested effect, -55 with two Bytes, and every
        // other type returning the key.
        ResourceEntry ri = findSkillProp(fx.type);
        if (ri == null) return null;

        StringBuffer buf = new StringBuffer();

        if (fx.type > 0) {
            short val = (Short) fx.args.elementAt(0);
            if (val >= 0) buf.append(ri.key);
            else buf.append(ri.value);

            int idx = buf.toString().indexOf(placeholderAt);
            if (idx >= 0) {
                buf.insert(idx + 1, val);
                buf.deleteCharAt(idx);
            }
            return buf.toString();
        } else if (fx.type >= -128 && fx.type < -56) {
            byte val1 = (Byte) fx.args.elementAt(0);
            short val2 = (Short) fx.args.elementAt(1);

            if (val2 >= 0) buf.append(ri.key);
            else buf.append(ri.value);

            int idx = buf.toString().indexOf(placeholderAt);
            if (idx >= 0) {
                buf.insert(idx + 1, val2);
                buf.deleteCharAt(idx);
            }
            idx = buf.toString().indexOf(placeholderAmp);
            if (idx >= 0) {
                buf.insert(idx + 1, val1);
                buf.deleteCharAt(idx);
            }
            return buf.toString();
        } else if (fx.type == -56) {
            // Same four-argument layout as the -56 to -1 range of formatEffect, but the nested
            // effect is formatted from the skill table through this method.
            byte val1 = (Byte) fx.args.elementAt(0);
            byte val2 = (Byte) fx.args.elementAt(1);
            short val3 = (Short) fx.args.elementAt(2);
            short val4 = (short) (Byte) fx.args.elementAt(3);

            if (val2 >= 0) buf.append(ri.key);
            else buf.append(ri.value);

            EffectFactory sub = new EffectFactory();
            sub.type = (byte) Math.abs(val2);
            sub.args.addElement(new Short(val3));
            String subStr = formatEffectDesc(sub);

            int idx = buf.toString().indexOf(placeholderAtDollar);
            if (idx >= 0) {
                buf.insert(idx + placeholderAtDollar.length(), subStr);
                buf.delete(idx, idx + placeholderAtDollar.length());
            }
            idx = buf.toString().indexOf(placeholderAmp);
            if (idx >= 0) {
                buf.insert(idx + 1, val1);
                buf.deleteCharAt(idx);
            }
            idx = buf.toString().indexOf(placeholderHash);
            if (idx >= 0) {
                buf.insert(idx + 1, val4);
                buf.deleteCharAt(idx);
            }
            return buf.toString();
        } else if (fx.type == -55) {
            byte val1 = (Byte) fx.args.elementAt(0);
            byte val2 = (Byte) fx.args.elementAt(1);

            if (val1 >= 0) buf.append(ri.key);
            else buf.append(ri.value);

            int idx = buf.toString().indexOf(placeholderAt);
            if (idx >= 0) {
                buf.insert(idx + 1, val1);
                buf.deleteCharAt(idx);
            }
            idx = buf.toString().indexOf(placeholderAmp);
            if (idx >= 0) {
                buf.insert(idx + 1, val2);
                buf.deleteCharAt(idx);
            }
            return buf.toString();
        } else {
            return ri.key;
        }
    }

    /**
     * 格式化资源属性描述 (含宠物信息)
     */
    public static final String formatPetInfo(EffectEntry pep) {
        // Resource properties split by type: 10 to 16 take one Short, 17 to 20 a Short and a Byte,
        // -128 wraps an equipment effect, -3 describes a pet.
        ResourceEntry ri = findResProp(pep.type);
        if (ri == null) return null;

        StringBuffer buf = new StringBuffer();

        if (pep.type >= 10 && pep.type <= 16) {
            short val = (Short) pep.params.elementAt(0);
            int idx;
            if (val >= 0) {
                buf.append(ri.key);
                // Searching the template directly gives the same index as searching the buffer,
                // since the buffer was empty before this append.
                idx = ri.key.indexOf(placeholderAt);
            } else {
                buf.append(ri.value);
                idx = ri.value.indexOf(placeholderAt);
            }
            if (idx >= 0) {
                buf.insert(idx + 1, val);
                buf.deleteCharAt(idx);
            }
            return buf.toString();
        } else if (pep.type > 16 && pep.type <= 20) {
            short val1 = (Short) pep.params.elementAt(0);
            byte val2 = (Byte) pep.params.elementAt(1);

            if (val1 >= 0) buf.append(ri.key);
            else buf.append(ri.value);

            int idx = buf.toString().indexOf(placeholderAt);
            if (idx >= 0) {
                buf.insert(idx + 1, val1);
                buf.deleteCharAt(idx);
            }
            idx = buf.toString().indexOf(placeholderAmp);
            if (idx >= 0) {
                buf.insert(idx + 1, val2);
                buf.deleteCharAt(idx);
            }
            return buf.toString();
        } else if (pep.type == -128) {
            // The single argument is itself an EffectArgs; its formatEffect text replaces '@' in
            // the key, which is used whatever the sign.
            EffectArgs ea = (EffectArgs) pep.params.elementAt(0);
            String effectStr = formatEffect(ea);

            buf.append(ri.key);
            int idx = ri.key.indexOf(placeholderAt);
            if (idx >= 0) {
                buf.insert(idx + 1, effectStr);
                buf.deleteCharAt(idx);
            }
            return buf.toString();
        } else if (pep.type == -3) {
            // For -3 the values list must hold eleven entries in this order. Entries 2 and 3 are
            // not shown. The class and element values index UiUtil arrays, so they must be
            // within range.
            String name = (String) pep.params.elementAt(0);
            buf.append("宠物名称：").append(name).append("\n");

            byte cls = (Byte) pep.params.elementAt(1);
            buf.append("职业: ").append(UiUtil.classNames[cls]).append("\n");


            short reqLevel = (Short) pep.params.elementAt(4);
            buf.append("要求等级：").append(reqLevel).append("\n");

            byte elem = (Byte) pep.params.elementAt(5);
            buf.append("属性：").append(UiUtil.elementNames[elem]).append("\n");

            byte str = (Byte) pep.params.elementAt(6);
            // A negative stat prints "?" instead of the number, here and for the following stats
            // and growth.
            buf.append("力量：").append(str < 0 ? "?" : "" + str).append("\n");

            byte intel = (Byte) pep.params.elementAt(7);
            buf.append("智力：").append(intel < 0 ? "?" : "" + intel).append("\n");

            byte agi = (Byte) pep.params.elementAt(8);
            buf.append("敏捷：").append(agi < 0 ? "?" : "" + agi).append("\n");

            byte con = (Byte) pep.params.elementAt(9);
            buf.append("体质：").append(con < 0 ? "?" : "" + con).append("\n");

            short growth = (Short) pep.params.elementAt(10);
            buf.append("成长值：").append(growth < 0 ? "?" : "" + growth).append("\n");

            return buf.toString();
        } else {
            return ri.key;
        }
    }

    /**
     * 读取文本行数组 (以 CRLF 分行, 跳过以 '#' 开头的行和空行)
     */
    public static final synchronized String[] readLines(String path, Class cls) throws IOException {
        Vector lines = new Vector();

        // readBuffer is a shared static array, hence the synchronized method; it grows as needed
        // and keeps its larger size for later calls.
        InputStream is = cls.getResourceAsStream(path);
        int pos = 0;
        // The first three bytes are read in one call so the check below can compare them with the
        // mark.
        int b = is.read(readBuffer, 0, 3);
        // 有 UTF-8 BOM 时丢弃, 否则保留已读的前三个字节
        if (readBuffer[0] != (byte) 0xef || readBuffer[1] != (byte) 0xbb || readBuffer[2] != (byte) 0xbf) {
            // Keeping pos at 3 makes those bytes the start of the first line.
            pos = 3;
        }

        while ((b = is.read()) >= 0) {
            readBuffer[pos] = (byte) b;
            // The buffer grows by 500 bytes each time it fills, so lines longer than the current
            // buffer still fit.
            if (++pos >= readBuffer.length) {
                byte[] buf = new byte[readBuffer.length + 500];
                System.arraycopy(readBuffer, 0, buf, 0, readBuffer.length);
                readBuffer = buf;
            }

            // A line ends only on CR LF; a bare LF stays inside the line. Decoding pos - 2 bytes
            // drops the pair.
            if (pos > 1 && readBuffer[pos - 1] == 10 && readBuffer[pos - 2] == 13) {
                // A '#' as the first byte drops the whole line as a comment; lines of only
                // whitespace are dropped too.
                if (readBuffer[0] != '#') {
                    String line = new String(readBuffer, 0, pos - 2, "UTF-8");
                    if (line.trim().length() > 0) {
                        lines.addElement(line);
                    }
                }
                // pos resets for the next line whether or not this one was kept.
                pos = 0;
            }
        }

        is.close();
        // A last line without CR LF is kept by the same rules as the others.
        if (pos > 0 && readBuffer[0] != '#') {
            String line = new String(readBuffer, 0, pos, "UTF-8");
            if (line.trim().length() > 0) {
                lines.addElement(line);
            }
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * 分割字符串
     */
    public static final String[] splitString(String str, String delim) {
        // Splits on every occurrence of delim and keeps empty pieces: "a\tb\t" gives {"a", "b",
        // ""} and "" gives {""}, so the result is never empty and field positions follow the
        // delimiters exactly.
        int idx = 0;
        Vector parts = new Vector();
        do {
            idx = str.indexOf(delim);
            if (idx < 0) {
                parts.addElement(str);
                break;
            }
            parts.addElement(str.substring(0, idx));
            str = str.substring(idx + delim.length());
        } while (idx >= 0);

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * 安全解析整数
     */
    public static final int parseIntSafe(String s) {
        // Returns 0 for anything Integer.parseInt rejects, including blanks and hex text, so a 0
        // result cannot be told apart from a literal 0.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 解析十六进制字符串 (跳过前两个字符, 如 "0x")
     */
    public static final int parseHex(String s) {
        // The first two characters are always skipped, so "0x1A" gives 26: '1' gives 1, then 1 *
        // 16 + 10. Strings of two characters or fewer give 0, a non-hex character counts as 15
        // because -1 & 15 is 15, and digits beyond eight shift out of the int.
        int hex = 0;
        for (int i = 2; i < s.length(); i++) {
            hex = (hex << 4) + (hexDigit(s.charAt(i)) & 15);
        }
        return hex;
    }

    /**
     * 十六进制字符转数字
     */
    private static final int hexDigit(char ch) {
        // Any other character returns -1, which parseHex masks to 15.
        if (ch >= 'a' && ch <= 'f') return 10 + ch - 'a';
        if (ch >= 'A' && ch <= 'F') return 10 + ch - 'A';
        if (ch >= '0' && ch <= '9') return 0 + ch - '0';
        return -1;
    }
}
