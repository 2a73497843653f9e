/**
 * Base record of a unit's id, name, level, tier, attack, defense, speed and exp; construction
 * leaves both team flags false.
 */
class UnitTemplate {
    public long id;
    public String name;
    public boolean inTeam;
    public boolean isLeader;
    public byte kind;
    public byte level;
    public byte tier;
    public short attack;
    public short defense;
    public short speed;
    public long exp;

    public UnitTemplate() {
        this.inTeam = false;
        this.isLeader = false;
    }
}
