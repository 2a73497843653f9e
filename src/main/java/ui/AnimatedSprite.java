/*
 * Holds animation rows of Frame sequences, indexed frames[id][frame]; getSize serves
 * SpriteRenderer, and getOffset creates each frame's offset on first use.
 */
package ui;

public final class AnimatedSprite implements Sequence {

	protected AnimatedSprite() {
	}

	public Frame frames[][];

	public final void reset() {
		frames = null;
	}

	public final int getFrameCount(int id) {
		return frames[id].length;
	}

	public final short[] getSize(int id) {
		id = id < 0 ? 0 : id;

		short[] size = new short[2];

		// Size is the largest width and height over every frame; an empty row gives {0, 0}.
		for (int i = 0; i < frames[id].length; ++i) {
			int[] frameSize = SpriteRenderer.getMaxSize(frames[id][i]);

			size[0] = (short) Math.max(size[0], frameSize[0]);
			size[1] = (short) Math.max(size[1], frameSize[1]);
		}

		return size;
	}

	public final int[] getOffset(int id, int frame) {
		if (frames[id][frame].offset == null) {
			frames[id][frame].offset = new int[] { 0, 0 };
		}

		return frames[id][frame].offset;
	}

	public final int size() {
		return 6;
	}

}
