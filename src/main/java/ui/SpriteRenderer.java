/*
 * Steps and draws layered sprite pieces onto a javax.microedition.lcdui Graphics. Each ParseState
 * piece names a layer of its cursor, and the layer type picks the path: image cells use
 * drawRegion, tile regions use the layer's own draw, animations recurse through the parts of the
 * current Frame, and shapes are anchored and drawn directly. At each nesting level the orientation
 * is combined with the piece's mode, and part offsets are remapped inside the parent's bounding
 * size. advanceFrame moves a piece's frame index over time and is separate from painting.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {

	/**
	 * Only layers of type 6 step. Returns 0 with no step, 1 when the index moves on, and 2 when it
	 * wraps to frame 0.
	 */
	public static final int advanceFrame(ParseState piece) {
		long currentTime = System.currentTimeMillis();
		int endFrame = 0;

		if (piece.cursor.layerTypes[piece.offset] == 6) {
			AnimatedSprite aSpr = (AnimatedSprite) piece.cursor.getLayer(piece.offset);

			piece.count = piece.count < 0 ? 0 : piece.count;

			int count = aSpr.frames[piece.count].length;

			// An index past this row's end restarts at frame 0 before its delay is read.
			if (piece.index >= count) {
				piece.index = 0;
			}

			Frame f = aSpr.frames[piece.count][piece.index];

			// Steps only once strictly more than the delay has passed: with position 1000 and
			// delay 40, time 1041 steps and 1040 does not.
			if ((currentTime - piece.position - f.delay) > 0) {
				++piece.index;

				if (piece.index >= count) {
					piece.index = 0;

					endFrame = 2;
				} else {
					endFrame = 1;
				}

				// Restarting from now rather than from position plus delay drops any lateness
				// instead of carrying it into the next frame.
				piece.position = currentTime;
			}
		}

		return endFrame;
	}

	/**
	 * Places the piece at x, y plus its buffer offset, minus leftoverX and speed as a view shift,
	 * after combining orientation with the piece's mode.
	 */
	public static final void paint(ParseState piece, Graphics g, int leftoverX, int speed, int x, int y,
			int orientation) {
		if (!piece.active) {
			return;
		}

		if (piece.cursor.layerTypes[piece.offset] == 0) { // image
			paintImage(g, (ImageSprite) piece.cursor.getLayer(piece.offset), piece.count, x + piece.buffer[0] - leftoverX,
					y + piece.buffer[1] - speed, 0, transform(orientation, piece.mode));
		} else if (piece.cursor.layerTypes[piece.offset] == 100) { // tilemap
			paintRegion(g, (ClippedLayer) piece.cursor.getLayer(piece.offset), piece.count, x + piece.buffer[0] - leftoverX,
					y + piece.buffer[1] - speed, 0, transform(orientation, piece.mode));
		} else if (piece.cursor.layerTypes[piece.offset] == 6) { // animation
			// Animations get the shift as tx, ty, so each nested part subtracts it once, where it
			// is finally drawn.
			paintAnimation(g, (AnimatedSprite) piece.cursor.getLayer(piece.offset), piece.count, piece.index, leftoverX, speed,
					x + piece.buffer[0], y + piece.buffer[1], transform(orientation, piece.mode));
		} else if (piece.cursor.layerTypes[piece.offset] == 16) { // shapes
			// Shapes take the layer's count as their color and are placed without the leftoverX
			// and speed shift.
			RawLayer aLayer = (RawLayer) piece.cursor.getLayer(piece.offset);
			int[] size = getPoint(aLayer.kind, aLayer.sizes, 0);

			drawShape(g, aLayer.kind, transformPart(aLayer.kind, aLayer.sizes, 0, size, transform(orientation, piece.mode)),
					x + piece.buffer[0], y + piece.buffer[1], aLayer.count);
		}
	}

	/**
	 * Only animation pieces are tested; any other active piece counts as visible. With x 330 and
	 * leftoverX 5, the left edge 325 lies past 320, so the piece is out.
	 */
	public static final boolean isInView(ParseState piece, int leftoverX, int speed) {
		if (!piece.active) {
			return false;
		}

		if (piece.cursor.layerTypes[piece.offset] == 6) { // animation
			AnimatedSprite aSpr = (AnimatedSprite) piece.cursor.getLayer(piece.offset);
			short[] size = aSpr.getSize(piece.count);
			int x = piece.buffer[0];
			int y = piece.buffer[1];

			if ((x - leftoverX + size[0]) < 0 || (x - leftoverX) > 320 || (y - speed + size[1]) < 0
					|| (y - speed) > 240) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Like paint, but a piece whose layer index is found in idx is drawn from the layer at the
	 * same position in map; cell, frame, buffer and mode still come from the piece.
	 */
	public static final void paintLinked(ParseState piece, Graphics g, int[] idx, int[] map, int leftoverX, int speed,
			int x, int y, int orientation) {
		if (!piece.active) {
			return;
		}

		int tidx = CodecUtils.indexOfInt(idx, piece.offset);

		if (tidx >= 0) {
			if (piece.cursor.layerTypes[map[tidx]] == 0) { // image
				paintImage(g, (ImageSprite) piece.cursor.getLayer(map[tidx]), piece.count, x + piece.buffer[0] - leftoverX,
						y + piece.buffer[1] - speed, 0, transform(orientation, piece.mode));
			} else if (piece.cursor.layerTypes[map[tidx]] == 100) { // tilemap
				paintRegion(g, (ClippedLayer) piece.cursor.getLayer(map[tidx]), piece.count, x + piece.buffer[0] - leftoverX,
						y + piece.buffer[1] - speed, 0, transform(orientation, piece.mode));
			} else if (piece.cursor.layerTypes[map[tidx]] == 6) { // animation
				// Nested parts go through paintAnimationLinked so the substitution applies at
				// every level.
				paintAnimationLinked(g, idx, map, (AnimatedSprite) piece.cursor.getLayer(map[tidx]), piece.count, piece.index,
						leftoverX, speed, x + piece.buffer[0], y + piece.buffer[1], transform(orientation, piece.mode));
			} else if (piece.cursor.layerTypes[map[tidx]] == 16) { // shapes
				RawLayer aLayer = (RawLayer) piece.cursor.getLayer(map[tidx]);
				int[] size = getPoint(aLayer.kind, aLayer.sizes, 0);

				drawShape(g, aLayer.kind,
						transformPart(aLayer.kind, aLayer.sizes, 0, size, transform(orientation, piece.mode)),
						x + piece.buffer[0], y + piece.buffer[1], aLayer.count);
			}
		} else {
			if (piece.cursor.layerTypes[piece.offset] == 0) { // image
				paintImage(g, (ImageSprite) piece.cursor.getLayer(piece.offset), piece.count,
						x + piece.buffer[0] - leftoverX, y + piece.buffer[1] - speed, 0, transform(orientation, piece.mode));
			} else if (piece.cursor.layerTypes[piece.offset] == 100) { // tilemap
				paintRegion(g, (ClippedLayer) piece.cursor.getLayer(piece.offset), piece.count,
						x + piece.buffer[0] - leftoverX, y + piece.buffer[1] - speed, 0, transform(orientation, piece.mode));
			} else if (piece.cursor.layerTypes[piece.offset] == 6) { // animation
				paintAnimationLinked(g, idx, map, (AnimatedSprite) piece.cursor.getLayer(piece.offset), piece.count, piece.index,
						leftoverX, speed, x + piece.buffer[0], y + piece.buffer[1], transform(orientation, piece.mode));
			} else if (piece.cursor.layerTypes[piece.offset] == 16) { // shapes
				RawLayer aLayer = (RawLayer) piece.cursor.getLayer(piece.offset);
				int[] size = getPoint(aLayer.kind, aLayer.sizes, 0);

				drawShape(g, aLayer.kind,
						transformPart(aLayer.kind, aLayer.sizes, 0, size, transform(orientation, piece.mode)),
						x + piece.buffer[0], y + piece.buffer[1], aLayer.count);
			}
		}
	}

	/**
	 * Corner 0..3 rotates within seed's group of four: seed 6 with corner 3 gives (2 + 3) % 4 + 4
	 * = 5. Corner 4 maps seed through CodecUtils.altPermutation, and larger corners apply that map
	 * and then corner - 4.
	 */
	protected static final int transform(int seed, int corner) {
		if (corner > 4) {
			return transform(CodecUtils.altPermutation[seed], corner - 4);
		} else if (corner == 4) {
			return CodecUtils.altPermutation[seed];
		}

		return ((seed % 4 + corner) % 4) + (seed >= 4 ? 4 : 0);
	}

	/**
	 * Returns {x, y, width, height} of a cell counted row by row, clipped at the image edges. With
	 * columns 4, cells 16 by 16, an image 56 by 40 and region 7, the result is {48, 16, 8, 16}.
	 */
	public static final int[] getRegionRect(ImageSprite image, int region) {
		if (region < 0) {
			return new int[] { 0, 0, image.width, image.height };
		}

		int[] sRect = new int[4];

		sRect[0] = region % image.columns * image.cellSize[0];
		sRect[1] = region / image.columns * image.cellSize[1];

		sRect[2] = sRect[0] + image.cellSize[0] > image.width ? image.width - sRect[0] : image.cellSize[0];
		sRect[3] = sRect[1] + image.cellSize[1] > image.height ? image.height - sRect[1] : image.cellSize[1];

		return sRect;
	}

	public static final int[] getRegionRect(ClippedLayer image, int region) {
		if (region < 0) {
			return new int[] { 0, 0, image.width, image.height };
		}

		int[] sRect = new int[4];

		sRect[0] = region % image.tilesPerRow * image.tileSize[0];
		sRect[1] = region / image.tilesPerRow * image.tileSize[1];

		sRect[2] = sRect[0] + image.tileSize[0] > image.width ? image.width - sRect[0] : image.tileSize[0];
		sRect[3] = sRect[1] + image.tileSize[1] > image.height ? image.height - sRect[1] : image.tileSize[1];

		if (sRect[3] < 0)
			System.out.print(2);

		return sRect;
	}

	/**
	 * Culls by the whole image size even when drawing one cell. flip is mapped through
	 * CodecUtils.permutation to a drawRegion transform, and forward is the anchor.
	 */
	public static final void paintImage(Graphics g, ImageSprite image, int region, int leftoverX, int speed, int forward,
			int flip) {
		if ((leftoverX + image.width) < 0 || leftoverX > 320 || (speed + image.height) < 0 || speed > 240) {
			return;
		}

		if (region < 0) {
			// With no Image held, createImage rebuilds one on each call; the result is not stored
			// here.
			if (image.image == null) {
				g.drawRegion(image.createImage(), 0, 0, image.width, image.height, CodecUtils.permutation[flip], leftoverX,
						speed, forward);
			} else {
				g.drawRegion(image.image, 0, 0, image.width, image.height, CodecUtils.permutation[flip], leftoverX, speed,
						forward);
			}

			return;
		}

		int[] sRect = getRegionRect(image, region);

		if (image.image == null) {
			g.drawRegion(image.createImage(), sRect[0], sRect[1], sRect[2], sRect[3], CodecUtils.permutation[flip],
					leftoverX, speed, forward);
		} else {
			g.drawRegion(image.image, sRect[0], sRect[1], sRect[2], sRect[3], CodecUtils.permutation[flip], leftoverX, speed,
					forward);
		}
	}

	/**
	 * Same culling as paintImage, but the layer draws itself and flip is passed unmapped.
	 */
	public static final void paintRegion(Graphics g, ClippedLayer image, int region, int leftoverX, int speed, int forward,
			int flip) {
		if ((leftoverX + image.width) < 0 || leftoverX > 320 || (speed + image.height) < 0 || speed > 240) {
			return;
		}

		if (region < 0) {
			image.draw(g, 0, 0, image.width, image.height, flip, leftoverX, speed, forward);
			return;
		}

		int[] sRect = getRegionRect(image, region);

		if (sRect[3] < 0)
			System.out.println(3);

		image.draw(g, sRect[0], sRect[1], sRect[2], sRect[3], flip, leftoverX, speed, forward);
	}

	/**
	 * Draws the parts of one frame in array order, so later parts cover earlier ones, after
	 * culling the row's bounding box at cx - tx, cy - ty against the Graphics clip.
	 */
	public static final void paintAnimation(Graphics g, AnimatedSprite aSpr, int id, int frame, int tx, int ty, int cx,
			int cy, int flip) {
		short[] piece = aSpr.getSize(id);
		short[] size = null;
		int[] tSize = null;

		id = id < 0 ? 0 : id;

		Frame f = aSpr.frames[id][frame];

		if ((cx - tx + piece[0]) < g.getClipX() || (cx - tx) > (g.getClipX() + g.getClipWidth())
				|| (cy - ty + piece[1]) < g.getClipY() || (cy - ty) > (g.getClipY() + g.getClipHeight())) {
			return;
		}

		for (int i = 0; i < f.parts.length; ++i) {
			size = getPartSize(f.parts[i]);
			tSize = f.parts[i].buffer;
			// Remaps the part's offset inside the row's bounding size; the buffer is subtracted
			// below because paint adds it back.
			tSize = getAnchorOffset(flip, piece[0], piece[1], tSize[0], tSize[1], size[0], size[1]);

			paint(f.parts[i], g, tx, ty, cx + tSize[0] - f.parts[i].buffer[0], cy + tSize[1] - f.parts[i].buffer[1], flip);
		}
	}

	/**
	 * Same layout as paintAnimation but without clip culling, routing each part through
	 * paintLinked.
	 */
	public static final void paintAnimationLinked(Graphics g, int[] idx, int[] map, AnimatedSprite aSpr, int id, int frame,
			int tx, int ty, int cx, int cy, int flip) {
		short[] frameSize = aSpr.getSize(id);
		int[] frameOffset = null;
		short[] size = null;

		id = id < 0 ? 0 : id;

		Frame f = aSpr.frames[id][frame];

		for (int i = 0; i < f.parts.length; ++i) {
			size = getPartSize(f.parts[i]);
			frameOffset = f.parts[i].buffer;
			frameOffset = getAnchorOffset(flip, frameSize[0], frameSize[1], frameOffset[0], frameOffset[1], size[0], size[1]);

			paintLinked(f.parts[i], g, idx, map, tx, ty, cx + frameOffset[0] - f.parts[i].buffer[0],
					cy + frameOffset[1] - f.parts[i].buffer[1], flip);
		}
	}

	/**
	 * Largest offset plus cell size over all parts, floored at 0: negative offsets never widen it,
	 * and an empty frame gives {0, 0}.
	 */
	public static final int[] getMaxSize(Frame frame) {
		int[] size = new int[2];

		for (int i = 0; i < frame.parts.length; ++i) {
			int[] partSize = getPartBounds(frame.parts[i]);

			size[0] = Math.max(size[0], partSize[0]);
			size[1] = Math.max(size[1], partSize[1]);
		}

		return size;
	}

	public static final short[] getPartSize(ParseState part) {
		return part.cursor.getCellCoords(part.offset, part.count);
	}

	public static final int[] getPartBounds(ParseState part) {
		short[] size = part.cursor.getCellCoords(part.offset, part.count);

		return new int[] { part.buffer[0] + size[0], part.buffer[1] + size[1] };
	}

	/**
	 * Far corner of a shape from its origin: position plus size, position plus radius for centred
	 * kinds, and the larger end coordinate for lines; unknown kinds give {0, 0}. Kind 2 with {10,
	 * 20, 30, 5} gives {40, 25}.
	 */
	public static final int[] getPoint(int kind, int[] vertexArray, int head) {
		int[] size = new int[2];

		switch (kind) {
		case 2:
		case 4:
		case 5:
		case 7:
			size[0] = vertexArray[head] + vertexArray[head + 2];
			size[1] = vertexArray[head + 1] + vertexArray[head + 3];

			break;
		case 3:
		case 6:
		case 8:
			size[0] = vertexArray[head] + vertexArray[head + 2];
			size[1] = vertexArray[head + 1] + vertexArray[head + 2];

			break;
		case 0: {
			size[0] = vertexArray[head];
			size[1] = vertexArray[head + 1];
		}
			break;
		case 1: {
			size[0] = Math.max(vertexArray[head], vertexArray[head + 2]);
			size[1] = Math.max(vertexArray[head + 1], vertexArray[head + 3]);
		}
			break;
		}

		return size;
	}

	/**
	 * Calculates new position based on anchor and orientation.
	 */
	public static final int[] getAnchorOffset(int mode, int width, int height, int x1, int y1, int x2, int y2) {
		int[] result = new int[2];

		// Odd modes swap axes, matching orient; modes outside 0..7 give {0, 0}. With width 100,
		// height 50 and a box at 10, 5 sized 20 by 10, mode 2 gives {70, 35} and mode 1 gives {35,
		// 10}.
		switch (mode) {
		case 0:
			result[0] = x1;
			result[1] = y1;

			break;
		case 1:
			result[0] = height - y2 - y1;
			result[1] = x1;
			break;
		case 2:
			result[0] = width - x1 - x2;
			result[1] = height - y2 - y1;
			break;
		case 5:
			result[0] = height - y2 - y1;
			result[1] = width - x1 - x2;

			break;
		case 4:
			result[0] = width - x1 - x2;
			result[1] = y1;

			break;
		case 3:
			result[0] = y1;
			result[1] = width - x1 - x2;
			break;
		case 6:
			result[0] = x1;
			result[1] = height - y2 - y1;
			break;
		case 7:
			result[0] = y1;
			result[1] = x1;
			break;
		}

		return result;
	}

	/**
	 * Odd codes swap the sizes, as they exchange axes in getAnchorOffset.
	 */
	public static final int[] orient(int flip, int s1, int s2) {
		return (flip % 2 != 0) ? new int[] { s2, s1 } : new int[] { s1, s2 };
	}

	/**
	 * Workout attributes of part based on anchor/flipping.
	 */
	public static final int[] transformPart(int kind, int[] vertexArray, int head, int[] size, int mode) {
		// Unknown kinds return null, which drawShape never reads, since its switch draws nothing
		// for them.
		int[] result = null, tResult = null;

		switch (kind) {
		case 2:
		case 4:
		case 5:
		case 7:
			result = new int[4];

			// rectangles and ellipses
			tResult = getAnchorOffset(mode, size[0], size[1], vertexArray[head], vertexArray[head + 1], vertexArray[head + 2],
					vertexArray[head + 3]);

			result[0] = tResult[0];
			result[1] = tResult[1];

			// Rectangle {10, 20, 30, 5} in its {40, 25} box under mode 2 becomes {0, 0, 30, 5}.
			tResult = orient(mode, vertexArray[head + 2], vertexArray[head + 3]);

			result[2] = tResult[0];
			result[3] = tResult[1];

			break;
		case 3:
		case 6:
		case 8:
			result = new int[3];

			// Only the centre moves, as a zero-size box; the radius stays, since these kinds are
			// drawn symmetric about it.
			tResult = getAnchorOffset(mode, size[0], size[1], vertexArray[head], vertexArray[head + 1], 0, 0);

			result[0] = tResult[0];
			result[1] = tResult[1];
			result[2] = vertexArray[head + 2];

			break;
		case 0: {
			tResult = getAnchorOffset(mode, size[0], size[1], vertexArray[head], vertexArray[head + 1], 0, 0);

			result = new int[2];

			result[0] = tResult[0];
			result[1] = tResult[1];
		}
			break;
		case 1: {
			tResult = getAnchorOffset(mode, size[0], size[1], vertexArray[head], vertexArray[head + 1], 0, 0);

			result = new int[4];

			result[0] = tResult[0];
			result[1] = tResult[1];

			tResult = getAnchorOffset(mode, size[0], size[1], vertexArray[head + 2], vertexArray[head + 3], 0, 0);

			result[2] = tResult[0];
			result[3] = tResult[1];
		}
			break;
		}

		return result;
	}

	/**
	 * Culling tests only the origin against -100..320 by -100..240, so a shape is skipped whole
	 * once its origin leaves that range.
	 */
	public static final void drawShape(Graphics g, int kind, int[] vertexArray, int cx, int cy, int color) {
		if (cx < -100 || cx > 320 || cy < -100 || cy > 240) {
			return;
		}

		g.setColor(color);

		switch (kind) {
		case 2:
			g.drawRect(cx + vertexArray[0], cy + vertexArray[1], vertexArray[2], vertexArray[3]);
			break;
		case 4:
			g.drawArc(cx + vertexArray[0], cy + vertexArray[1], vertexArray[2], vertexArray[3], 0, 360);
			break;
		case 5:
			g.fillRect(cx + vertexArray[0], cy + vertexArray[1], vertexArray[2], vertexArray[3]);
			break;
		case 7:
			g.fillArc(cx + vertexArray[0], cy + vertexArray[1], vertexArray[2], vertexArray[3], 0, 360);
			break;
		// Centre-and-radius kinds are drawn in the 2r square around the centre.
		case 3:
			g.drawArc(cx + vertexArray[0] - vertexArray[2], cy + vertexArray[1] - vertexArray[2], 2 * vertexArray[2],
					2 * vertexArray[2], 0, 360);
			break;
		case 6:
			g.fillArc(cx + vertexArray[0] - vertexArray[2], cy + vertexArray[1] - vertexArray[2], 2 * vertexArray[2],
					2 * vertexArray[2], 0, 360);
			break;
		case 0:
			g.drawLine(cx + vertexArray[0], cy + vertexArray[1], cx + vertexArray[0], cy + vertexArray[1]);
			break;
		case 1:
			g.drawLine(cx + vertexArray[0], cy + vertexArray[1], cx + vertexArray[2], cy + vertexArray[3]);
			break;
		// A cross with arms of radius length on each side of the centre.
		case 8:
			g.drawLine(cx + vertexArray[0] - vertexArray[2], cy + vertexArray[1], cx + vertexArray[0] + vertexArray[2],
					cy + vertexArray[1]);
			g.drawLine(cx + vertexArray[0], cy + vertexArray[1] - vertexArray[2], cx + vertexArray[0],
					cy + vertexArray[1] + vertexArray[2]);

			break;
		}
	}

}
