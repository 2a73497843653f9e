/**
 * Plain record of an NPC's type, rank, three texts and MonsterData entries.
 */
final class NpcData {
    public byte type;
    public byte rank;
    public String title;
    public String nameText;
    public String description;
    public MonsterData[] entries;
}
