/*
 * Plain record filled by SaveReader.readGroup; members stays null unless the stored member count
 * is positive.
 */
import java.util.Vector;

final class EntityGroup {
    public short code;
    public String name;
    public Vector members;
}
