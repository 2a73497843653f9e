/*
 * Holds a kind byte and a size list read by TileMap, and turns them into a point through
 * SpriteRenderer.
 */
package ui;

public final class RawLayer implements Sequence {
    public byte kind;
    public int count;
    public int[] sizes;

    protected RawLayer() {
    }

    public final int size() {
        return 16;
    }

    public final void reset() {

    }

    /**
     * Narrows the first two ints of the point to shorts.
     */
    public final short[] getCoords() {
        int[] pt = SpriteRenderer.getPoint(this.kind, this.sizes, 0);
        return new short[] { (short) pt[0], (short) pt[1] };
    }
}
