/*
 * Plain record of names, a score, three time values and a Date.
 */
import java.util.Date;

final class SaveSlot {
    public String[] names;
    public long score;
    public long savedAt;
    public long playTime;
    public Date date;
}
