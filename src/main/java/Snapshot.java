/**
 * Holds a byte payload tagged with a short kind and a long timestamp; the constructor seeds the
 * timestamp from UiUtil.nextUniqueId, and setTimestamp can replace it. copy clones the array but
 * keeps the original timestamp, getData returns the held array itself, and getInvertedLength
 * returns the bitwise complement, so length 5 gives -6.
 */
public final class Snapshot {
    private short kind;
    private byte[] data;
    private long timestamp;

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final Snapshot copy() {
        Snapshot copy = new Snapshot(this.kind, new byte[this.data.length]);
        System.arraycopy(this.data, 0, copy.data, 0, this.data.length);
        copy.timestamp = this.timestamp;
        return copy;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public Snapshot(short kind, byte[] data) {
        this.kind = kind;
        this.data = data;
        this.timestamp = UiUtil.nextUniqueId();
    }

    public final short getInvertedLength() {
        return (short)(~this.data.length);
    }

    public final short getKind() {
        return this.kind;
    }

    public final int getLength() {
        return this.data.length;
    }

    public final byte[] getData() {
        return this.data;
    }
}
