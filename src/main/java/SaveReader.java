/*
 * Decodes binary records into model objects, each reader taking fields from a DataInputStream in a
 * fixed order, so that order is the format and must be kept byte for byte. Bare readByte,
 * readShort and readInt calls consume fields that are not kept, and later fields rely on them
 * being skipped. Failure handling differs between readers: some catch the exception and return
 * null or a partly filled object, the rest pass IOException to the caller. writeSection is the
 * only writer, and it emits what readSection consumes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import ui.CodecUtils;
import ui.TileMap;

public final class SaveReader {

    /**
     * One monster of a battle (0x400C); the level is appended to the name
     */
    public static final ShopEntry readMonster(DataInputStream stream) {
        // entry is created outside the try, so an IOException returns it partly filled rather than
        // null.
        ShopEntry entry = new ShopEntry();

        try {
            entry.id = stream.readShort();
            entry.name = CodecUtils.readShortString(stream);
            entry.level = stream.readShort();
            stream.readByte();
            // kind and quality are stored one higher than they are kept, so a stored 1 becomes 0.
            entry.kind = (byte)(stream.readByte() - 1);
            entry.quality = (byte)(stream.readByte() - 1);
            stream.readByte();
            entry.maxHp = stream.readInt();
            entry.hp = stream.readInt();
            entry.name = entry.name + "(" + entry.level + ")";
            return entry;
        } catch (IOException e) {
            return entry;
        }
    }

    /**
     * Item section
     */
    public static final Item readSection(DataInputStream stream) {
        try {
            short type;
            // A type of 0 marks an empty slot: the method returns null after only two bytes, and
            // the rest of the section is absent.
            if ((type = stream.readShort()) == 0) {
                return null;
            } else {
                byte quality = stream.readByte();
                byte refine = stream.readByte();
                Item item;
                (item = new Item()).type = type;
                item.quality = quality;
                item.refine = refine;
                byte attrCount = stream.readByte();
                item.attrs = new Persistable[attrCount];
                int i;
                // The sign of type selects the attribute class, EffectEntry for positive and
                // EffectArgs for negative, and each attribute reads its own bytes through read.
                if (item.type > 0) {
                    for (i = 0; i < attrCount; ++i) {
                        item.attrs[i] = new EffectEntry();
                        item.attrs[i].read(stream);
                    }
                } else {
                    for (i = 0; i < attrCount; ++i) {
                        item.attrs[i] = new EffectArgs();
                        item.attrs[i].read(stream);
                    }
                }

                return item;
            }
        } catch (IOException e) {
            // A read failure also yields null, which callers cannot tell apart from an empty slot.
            return null;
        }
    }

    /**
     * Writes fields in the order readSection reads them for a nonzero type; item must be non-null,
     * and the attribute count goes out as a single byte.
     */
    public static final void writeSection(Item item, DataOutputStream out) throws IOException {
        out.writeShort(item.type);
        out.writeByte(item.quality);
        out.writeByte(item.refine);
        out.writeByte(item.attrs.length);

        for (int i = 0; i < item.attrs.length; ++i) {
            item.attrs[i].write(out);
        }

    }

    /**
     * Layout is one long timestamp followed by exactly 80 item sections, with empty slots read as
     * null; items must already have room for 80 entries.
     */
    public static final Inventory readTable(DataInputStream stream) throws IOException {
        Inventory inventory;
        (inventory = new Inventory()).timestamp = stream.readLong();

        for (int i = 0; i < 80; ++i) {
            inventory.items[i] = readSection(stream);
        }

        return inventory;
    }

    /**
     * EntityGroup data
     */
    public static final EntityGroup readGroup(DataInputStream stream) throws IOException {
        EntityGroup group;
        (group = new EntityGroup()).code = stream.readShort();
        // One byte between code and name is skipped.
        stream.readByte();
        // The name uses readUTF with its two-byte length prefix, unlike the
        // CodecUtils.readShortString fields elsewhere in this class.
        group.name = stream.readUTF();
        int memberCount;
        // members stays null when the count is zero or negative, so callers must check for null.
        if ((memberCount = stream.readInt()) > 0) {
            group.members = new Vector();

            for (int i = 0; i < memberCount; ++i) {
                group.members.addElement(TextEntry.read(stream));
            }
        }

        return group;
    }

    /**
     * SkillInfo data
     */
    public static final SkillInfo readTriplet(DataInputStream stream) throws IOException {
        SkillInfo skill;
        (skill = new SkillInfo()).skillId = stream.readByte();
        skill.skillLevel = stream.readByte();
        skill.maxSkillLevel = stream.readByte();
        return skill;
    }

    /**
     * PlayerProfile data
     */
    public static final PlayerProfile readEntity(DataInputStream stream) throws IOException {
        PlayerProfile profile;
        (profile = new PlayerProfile()).id = stream.readLong();
        profile.name = CodecUtils.readShortString(stream);
        profile.sex = stream.readByte();
        // Unused fields are still consumed to keep later ones aligned: two bytes here, a short and
        // two ints after mpMax, and five shorts after luck.
        stream.readByte();
        stream.readByte();
        profile.race = stream.readByte();
        profile.level = stream.readShort();
        profile.hpMax = stream.readInt();
        profile.mpMax = stream.readInt();
        stream.readShort();
        stream.readInt();
        stream.readInt();
        profile.exp = stream.readInt();
        profile.gold = stream.readInt();
        profile.jobClass = stream.readByte();
        profile.expNext = stream.readInt();
        profile.money = stream.readInt();
        profile.strength = stream.readByte();
        profile.agility = stream.readByte();
        profile.intellect = stream.readByte();
        profile.constitution = stream.readByte();
        profile.luck = stream.readShort();
        stream.readShort();
        stream.readShort();
        stream.readShort();
        stream.readShort();
        stream.readShort();
        profile.attack = stream.readShort();
        profile.defense = stream.readShort();
        profile.speed = stream.readShort();
        profile.hitRate = stream.readShort();
        profile.dodgeRate = stream.readShort();
        profile.critRate = stream.readShort();
        profile.resist = stream.readShort();
        // The skill count is one signed byte.
        profile.skills = new SkillInfo[stream.readByte()];

        for (int i = 0; i < profile.skills.length; ++i) {
            // Skills embedded in a profile take two bytes each, not the three bytes readTriplet
            // reads, so maxSkillLevel is never read here.
            SkillInfo skill = new SkillInfo();
            skill.skillId = stream.readByte();
            skill.skillLevel = stream.readByte();
            profile.skills[i] = skill;
        }

        // dirty is set on every profile built here, and stage is the final byte of the record.
        profile.dirty = true;
        profile.stage = stream.readByte();
        return profile;
    }

    /**
     * Record layout: id, three short strings with the third passed to setLabel, two shorts into
     * buffer, a byte count of SkillEffect frames, then a byte count of RecordHeader tags; tags is
     * null when that count is not positive.
     */
    public static final MapSprite readNode(DataInputStream stream) throws IOException {
        MapSprite sprite;
        (sprite = new MapSprite()).spriteId = stream.readShort();
        sprite.topText = CodecUtils.readShortString(stream);
        sprite.bottomText = CodecUtils.readShortString(stream);
        sprite.setLabel(CodecUtils.readShortString(stream));
        sprite.buffer = new int[2];
        sprite.buffer[0] = stream.readShort();
        sprite.buffer[1] = stream.readShort();
        byte frameCount = stream.readByte();
        sprite.frames = new SkillEffect[frameCount];

        for (int i = 0; i < frameCount; ++i) {
            sprite.frames[i] = SkillEffect.read(stream);
        }

        byte tagCount;
        if ((tagCount = stream.readByte()) > 0) {
            sprite.tags = new Vector();

            for (int i = 0; i < tagCount; ++i) {
                sprite.tags.addElement(RecordHeader.readHeader(stream));
            }
        } else {
            sprite.tags = null;
        }

        return sprite;
    }

    public static final MapSprite[] readNodes(DataInputStream stream) throws IOException {
        // A one-byte count precedes the nodes, and a count of 0 gives an empty array.
        MapSprite[] sprites = new MapSprite[stream.readByte()];

        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = readNode(stream);
        }

        return sprites;
    }

    /**
     * Warp data
     */
    public static final Warp[] readLinks(DataInputStream stream) throws IOException {
        Warp[] warps = new Warp[stream.readByte()];

        for (int i = 0; i < warps.length; ++i) {
            warps[i] = new Warp();
            warps[i].targetId = stream.readShort();
            // Each warp record is a target id followed by two shorts; count starts at 0, and
            // unlike readLinksIn, cursor and offset are left unassigned.
            warps[i].count = 0;
            warps[i].buffer = new int[2];
            warps[i].buffer[0] = stream.readShort();
            warps[i].buffer[1] = stream.readShort();
        }

        return warps;
    }

    public static final MapSprite[] readNodesIn(DataInputStream stream, TileMap map) throws IOException {
        byte spriteCount = stream.readByte();
        MapSprite[] sprites = new MapSprite[spriteCount];

        for (int i = 0; i < sprites.length; ++i) {
            // Each sprite is bound to map, and offset becomes the index of its frameKey among the
            // map's layer names, so it can be drawn from that layer.
            sprites[i] = readNode(stream);
            sprites[i].cursor = map;
            sprites[i].offset = CodecUtils.indexOfObject(map.layerNames, sprites[i].frameKey);
        }

        return sprites;
    }

    public static final Warp[] readLinksIn(DataInputStream stream, TileMap map) throws IOException {
        Warp[] warps = new Warp[stream.readByte()];
        String layerName = "\u4f20\u9001\u70b9";

        for (int i = 0; i < warps.length; ++i) {
            warps[i] = new Warp();
            warps[i].targetId = stream.readShort();
            warps[i].count = 0;
            warps[i].buffer = new int[2];
            warps[i].buffer[0] = stream.readShort();
            warps[i].buffer[1] = stream.readShort();
            warps[i].cursor = map;
            // Every warp is bound to the one layer named by layerName; the lookup runs once per
            // warp but gives the same index each time.
            warps[i].offset = CodecUtils.indexOfObject(map.layerNames, layerName);
        }

        return warps;
    }

    /**
     * MapState data
     */
    public static final void readStats(MapState state, DataInputStream stream) throws IOException {
        // Bytes skipped within the record: one after level, a short between posX and posY, and one
        // after mapName; mapName is read with readUTF, while name uses CodecUtils.
        state.id = stream.readLong();
        state.name = CodecUtils.readShortString(stream);
        state.kind = stream.readByte();
        state.level = stream.readByte();
        stream.readByte();
        state.tier = stream.readByte();
        state.code = stream.readShort();
        state.magic = stream.readInt();
        state.resource = stream.readInt();
        state.reserve = stream.readInt();
        state.timer = stream.readLong();
        state.attack = stream.readShort();
        state.defense = stream.readShort();
        state.speed = stream.readShort();
        state.posX = stream.readShort();
        stream.readShort();
        state.posY = stream.readShort();
        state.dirX = stream.readShort();
        state.hpBonus = stream.readShort();
        state.mpBonus = stream.readShort();
        state.status = stream.readShort();
        state.lastTick = stream.readLong();
        state.mapName = stream.readUTF();
        stream.readByte();
        state.luck = stream.readInt();
        state.bonusA = stream.readInt();
        state.bonusB = stream.readInt();
        // The pair is stored sorted, not in stream order. For example, 40 then 90 gives maxHp 90
        // and hp 40.
        int first = stream.readInt();
        int second = stream.readInt();
        state.maxHp = first > second ? first : second;
        state.hp = first < second ? first : second;
        // Same rule as above: the larger value goes to maxMp and the smaller to mp.
        first = stream.readInt();
        second = stream.readInt();
        state.maxMp = first > second ? first : second;
        state.mp = first < second ? first : second;
        state.defense2 = stream.readInt();
        state.level2 = stream.readInt();
        state.exp2 = stream.readInt();
        state.gold = stream.readInt();
        state.speed2 = stream.readInt();
        state.x = stream.readShort();
        state.y = stream.readShort();
        state.width = stream.readShort();
        state.height = stream.readShort();
        state.flags = stream.readShort();
    }

    /**
     * Leaves attack, defense and speed at whatever values the state already held.
     */
    public static final void readStatsCompact(MapState state, DataInputStream stream) throws IOException {
        // The layout matches readStats without the three shorts after timer, so the two formats
        // are not interchangeable: reading one with the other shifts every later field by six
        // bytes.
        state.id = stream.readLong();
        state.name = CodecUtils.readShortString(stream);
        state.kind = stream.readByte();
        state.level = stream.readByte();
        stream.readByte();
        state.tier = stream.readByte();
        state.code = stream.readShort();
        state.magic = stream.readInt();
        state.resource = stream.readInt();
        state.reserve = stream.readInt();
        state.timer = stream.readLong();
        state.posX = stream.readShort();
        stream.readShort();
        state.posY = stream.readShort();
        state.dirX = stream.readShort();
        state.hpBonus = stream.readShort();
        state.mpBonus = stream.readShort();
        state.status = stream.readShort();
        state.lastTick = stream.readLong();
        state.mapName = stream.readUTF();
        stream.readByte();
        state.luck = stream.readInt();
        state.bonusA = stream.readInt();
        state.bonusB = stream.readInt();
        int first = stream.readInt();
        int second = stream.readInt();
        state.maxHp = first > second ? first : second;
        state.hp = first < second ? first : second;
        first = stream.readInt();
        second = stream.readInt();
        state.maxMp = first > second ? first : second;
        state.mp = first < second ? first : second;
        state.defense2 = stream.readInt();
        state.level2 = stream.readInt();
        state.exp2 = stream.readInt();
        state.gold = stream.readInt();
        state.speed2 = stream.readInt();
        state.x = stream.readShort();
        state.y = stream.readShort();
        state.width = stream.readShort();
        state.height = stream.readShort();
        state.flags = stream.readShort();
    }

    public static final SaveSlot readStamp(DataInputStream stream) {
        try {
            SaveSlot slot;
            (slot = new SaveSlot()).savedAt = stream.readLong();
            slot.score = stream.readLong();
            slot.playTime = stream.readLong();
            // The record holds four longs, in the order savedAt, score, playTime, then the value
            // turned into date, followed by one short string.
            slot.date = new Date(stream.readLong());
            // The string is split by UiUtil.wrapText for largeFont at width 225, and the resulting
            // lines are kept in names.
            slot.names = UiUtil.wrapText(CodecUtils.readShortString(stream), UiUtil.largeFont, 225);
            return slot;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final Profile readItemSimple(DataInputStream stream) {
        try {
            Profile profile;
            (profile = new Profile()).time = stream.readLong();
            profile.label = CodecUtils.readShortString(stream);
            profile.kind = stream.readByte();
            stream.readShort();
            profile.level = stream.readByte();
            profile.state = stream.readByte();
            profile.flag = false;
            return profile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final Profile readItem(DataInputStream stream) {
        try {
            Profile profile;
            (profile = new Profile()).state = stream.readByte();
            profile.time = stream.readLong();
            // Only states 11 and 13 carry the rest of the record, with kind before label, unlike
            // readItemSimple; other states return with just state and time.
            if (profile.state == 11 || profile.state == 13) {
                profile.kind = stream.readByte();
                stream.readShort();
                profile.label = CodecUtils.readShortString(stream);
                profile.level = stream.readByte();
                // state is overwritten by this second state byte, so the returned value need not
                // be 11 or 13.
                profile.state = stream.readByte();
            }

            return profile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final ItemInfo readMark(DataInputStream stream) {
        try {
            ItemInfo info;
            (info = new ItemInfo()).expireTime = stream.readLong();
            info.label = CodecUtils.readShortString(stream);
            info.category = stream.readByte();
            info.amount = stream.readShort();
            info.rarity = stream.readByte();
            info.quality = stream.readByte();
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
