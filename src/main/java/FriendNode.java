/*
 * Holds one node of a friend tree decoded from a binary stream, plus the operations that edit it.
 * readFrom parses a node and, when its flags say children are present and expanded, recurses for
 * each child before reading the node's two-short records. addRecord pushes each record down
 * through expanded children. removeFriend drops a node by id from the root or its direct children
 * and returns the node that should stand as the root afterwards.
 */
import java.io.DataInputStream;
import java.util.Vector;

import ui.CodecUtils;

final class FriendNode {

	public static final FriendNode readFrom(DataInputStream in) {
		FriendNode node = new FriendNode();
		try {
			node.id = in.readLong();
			node.name = CodecUtils.readShortString(in);
			// A zero byte means true for both this flag and isExpanded; any other value means
			// false.
			node.hasChildren = in.readByte() == 0;
			node.isExpanded = in.readByte() == 0;
			node.type = in.readByte();
			node.level = in.readByte();
			in.readByte();
			node.status = in.readByte();
			node.score = in.readShort();
			node.rank = in.readShort();
			node.extraValue = in.readShort();
			node.groupId = in.readLong();
			// A nonzero group id is followed by a string and a byte that are consumed but not
			// kept.
			if (node.groupId != 0L) {
				CodecUtils.readShortString(in);
				in.readByte();
			}
			if (node.hasChildren && node.isExpanded) {
				// Children are read before the records because addRecord copies each record into
				// the children, which must already exist; a negative count throws and the method
				// returns null.
				byte childCount = in.readByte();
				node.children = new FriendNode[childCount];
				for (int i = 0; i < childCount; i++) {
					node.children[i] = readFrom(in);
				}
				short recordCount = in.readShort();
				for (int i = 0; i < recordCount; i++) {
					short[] rec = new short[2];
					rec[0] = in.readShort();
					rec[1] = in.readShort();
					node.addRecord(rec);
				}
			} else if (!node.hasChildren) {
				short recordCount = in.readShort();
				for (int i = 0; i < recordCount; i++) {
					short[] rec = new short[2];
					rec[0] = in.readShort();
					rec[1] = in.readShort();
					node.records.addElement(rec);
				}
			}
		} catch (Exception e) {
			return null;
		}
		return node;
	}

	public long id;
	public boolean hasChildren = false;
	public byte type;
	public boolean isExpanded = false;
	public long groupId;
	public String name;
	public byte level;
	public byte status;
	public short score;
	public short rank;
	public short extraValue;
	public FriendNode[] children;
	public Vector records = new Vector();

	/**
	 * Returns the node that should replace this one. Removing the root promotes its first child,
	 * which takes the rest as its children besides its own, or returns null when there are no
	 * children.
	 */
	public final FriendNode removeFriend(long targetId) {
		if (targetId == this.id) {
			if (this.children != null && this.children.length > 0) {
				FriendNode newRoot = this.children[0];
				// The promoted child keeps its own children after the ones it takes over.
				FriendNode[] own = newRoot.children == null ? new FriendNode[0] : newRoot.children;
				if (this.children.length - 1 + own.length > 0) {
					newRoot.hasChildren = true;
					newRoot.isExpanded = true;
					newRoot.children = new FriendNode[this.children.length - 1 + own.length];
					System.arraycopy(this.children, 1, newRoot.children, 0, this.children.length - 1);
					System.arraycopy(own, 0, newRoot.children, this.children.length - 1, own.length);
				} else {
					newRoot.hasChildren = false;
					newRoot.isExpanded = false;
				}
				return newRoot;
			}
			return null;
		}
		// Only direct children are searched, so a matching grandchild leaves the tree unchanged.
		boolean found = false;
		for (int i = 0; this.children != null && i < this.children.length; ++i) {
			if (this.children[i].id != targetId) continue;
			found = true;
			break;
		}
		if (!found) {
			return this;
		}
		FriendNode[] old = this.children;
		// Example: children with ids 5, 7, 9 and target 7 give a new array 5, 9 in the same order.
		if (old.length > 1) {
			this.children = new FriendNode[old.length - 1];
			int idx = 0;
			for (int i = 0; i < old.length; i++) {
				if (old[i].id != targetId) {
					this.children[idx++] = old[i];
				}
			}
		} else {
			this.hasChildren = false;
			this.isExpanded = false;
			this.children = null;
		}
		return this;
	}

	/**
	 * Appends to this node, then to every child of an expanded node unless the child's last record
	 * has the same two values; with last {3,4}, adding {3,4} is skipped but {3,5} is added and
	 * recursed further down.
	 */
	public final void addRecord(short[] rec) {
		this.records.addElement(rec);
		if (this.hasChildren && this.isExpanded) {
			for (int i = 0; i < this.children.length; i++) {
				if (this.children[i].records.size() == 0) {
					this.children[i].addRecord(rec);
					continue;
				}
				short[] lastRec = (short[])this.children[i].records.lastElement();
				if (lastRec[0] == rec[0] && lastRec[1] == rec[1]) continue;
				this.children[i].addRecord(rec);
			}
		}
	}
}
