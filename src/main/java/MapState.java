/*
 * Holds one character's map-side state on top of EquipmentItem: position and size, stats, six
 * sprite slots, forty item slots, learned skills, task and event vectors, and pets. Apart from
 * plain fields, its only behaviour is the pet lookup in getPetProfile.
 */
import java.util.Vector;

final class MapState extends EquipmentItem {
    public long timer;
    public short x;
    public short y;
    public short width;
    public short height;
    public short flags;
    public long lastTick;
    public String mapName;
    /**
     * Fixed at 6 slots; entries stay null until assigned.
     */
    public Item[] spriteSlots = new Item[6];
    /**
     * Fixed at 40 slots; entries stay null until assigned.
     */
    public Item[] itemSlots = new Item[40];
    public SkillInfo[] learnedSkills;
    public Vector tasks = new Vector();
    public PlayerProfile[] pets;
    public int maxMp;
    public int maxHp;
    public int hp;
    public int mp;
    public int defense2;
    public int level2;
    public int exp2;
    public int gold;
    public boolean paused = false;
    public boolean inBattle = false;
    public boolean visible = false;
    public boolean dirty = false;
    public boolean loaded = false;
    public boolean active = false;
    public int resource, reserve, bonusA, bonusB;
    public int speed2;
    public int luck;
    public int magic;
    public short hpBonus;
    public short mpBonus;
    public short status;
    public short posX;
    public short posY;
    public short dirX;
    public Vector events = new Vector();

    /**
     * Returns the first pet whose stage is 1, or null if none is. pets and its elements must be
     * non-null.
     */
    public final PlayerProfile getPetProfile() {
        // Scans in array order, so with several stage-1 pets the lowest index wins.
        for (int i = 0; i < pets.length; i++) {
            if (pets[i].stage == 1) {
                return pets[i];
            }
        }
        return null;
    }
}
