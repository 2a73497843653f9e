/*
 * Mutable public fields: a two-int buffer, mode and index starting at zero, and active starting
 * true.
 */
package ui;

public class ParseState
{
    public int[]    buffer = new int[2];

    public byte     mode = 0;
    public int      index = 0;
    public TileMap  cursor;
    public int      count;
    public long     position;
    public int      offset;

    public boolean  active = true;
}
