/*
 * An image layer drawn whole or as a grid of cells; with no decoded Image held, createImage
 * rebuilds one from TileMap's header, the blocks of the resource picked by frameIndex, and
 * TileMap's trailer.
 */
package ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageSprite implements Sequence {

	protected ImageSprite() {
	}

	public Image image;
	public TileMap data;
	public int width;
	public int height;
	public int columns;
	public int[] cellSize;

	public int frameIndex;

	public final void reset() {
		image = null;
		cellSize = null;
	}

	public final Image createImage() {
		try {
			byte[][] chunks = data.readBlocks(data.layerResourceIds[frameIndex]);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			stream.write(TileMap.pngSignature);

			// Block 0 is skipped, blocks of four bytes or fewer are dropped, and indexes above 4
			// reuse chunk name 4.
			for (int i = 1; i < chunks.length; ++i) {
				if ((chunks[i] != null) && (chunks[i].length > 4)) {
					stream.write(TileMap.prependChunk(TileMap.chunkNames[i > 4 ? 4 : i], chunks[i]));
				}
			}

			stream.write(TileMap.pngTrailer);

			byte[] external = stream.toByteArray();
			Image anotherImage = Image.createImage(new ByteArrayInputStream(external));

			stream.close();

			return anotherImage;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A negative region is the whole image; otherwise it is the cell size from getRegionRect.
	 */
	public final short[] getSize(int region) {
		if (region < 0) {
			return new short[] { (short) width, (short) height };
		} else {
			int[] rect = SpriteRenderer.getRegionRect(this, region);

			return new short[] { (short) rect[2], (short) rect[3] };
		}
	}

	public final int size() {
		return 0;
	}

}
