/**
 * Plain data record of short, byte and boolean fields plus an EffectFactory array, with no
 * behaviour of its own.
 */
final class MonsterData {
    public short id;
    public short atk;
    public short def;
    public short hpLimit;
    public byte tier;
    public boolean alive;
    public short mag;
    public short spd;
    public byte element;
    public byte category;
    public EffectFactory[] frames;
    public short extra;
}
