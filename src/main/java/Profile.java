/**
 * Plain record of a kind, label, level, flag, time and state.
 */
final class Profile {
    public byte kind;
    public String label;
    public byte level;
    public boolean flag;
    public long time;
    public byte state;
}
