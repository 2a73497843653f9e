/*
 * Holds a map layer filled in by TileMap.readTileLayer: a grid of stacked tile references, placed
 * stamps, placed animations and a coarse byte grid of cells. draw paints the tile stacks under the
 * clip and then the stamps that overlap it. unloadNear advances frames, and getCell reads the cell
 * byte under a pixel.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public final class TileLayer implements Sequence {
    public String layerName;
    public int tileWidth;
    public int tileHeight;
    public int columns;
    public int rows;
    public int cellWidth;
    public int cellHeight;
    /**
     * Cell bytes by row, with each cell covering cellWidth by cellHeight pixels.
     */
    public byte[][] cells;
    public ParseState[] tiles;
    /**
     * For each grid row and column, the indices into tiles stacked in that cell.
     */
    public short[][][] cellTiles;
    public ParseState[] stamps;
    /**
     * Each entry is {index into stamps, x, y} in map pixels.
     */
    public short[][] staticIds;
    public ParseState[] animations;

    public final int size() {
        return 13;
    }

    public final int getPixelWidth() {
        return this.columns * this.tileWidth;
    }

    public final int getPixelHeight() {
        return this.rows * this.tileHeight;
    }

    /**
     * Keeps tiles and stamps, but draw, unloadNear and getCell need the arrays dropped here.
     */
    public final void reset() {
        this.cells = null;
        this.cellTiles = null;
        this.staticIds = null;
        this.animations = null;
    }

    /**
     * Advances the frame of every stamp, but advances an animation only when its box overlaps the
     * 320 by 240 window at the viewport; e.g. an animation at x 400 with width 30 and viewportX
     * 100 gives relX 300, which is inside the window.
     */
    public final void unloadNear(int viewportX, int viewportY) {
        for (int i = 0; i < this.staticIds.length; i++) {
            SpriteRenderer.advanceFrame(this.stamps[this.staticIds[i][0]]);
        }
        for (int i = 0; i < this.animations.length; i++) {
            short[] sz = SpriteRenderer.getPartSize(this.animations[i]);
            int relX = this.animations[i].buffer[0] - viewportX;
            int relY = this.animations[i].buffer[1] - viewportY;
            if (relX + sz[0] >= 0 && relX <= 320 && relY + sz[1] >= 0 && relY <= 240) {
                SpriteRenderer.advanceFrame(this.animations[i]);
            }
        }
    }

    public final byte getCell(int pixelX, int pixelY) {
        // A pixel that is negative or beyond the map reads as 1. The edge pixelWidth itself is
        // accepted, so the index is clamped: at 320 pixels and cellWidth 16, tx is 20 and is
        // clamped to 19.
        if (pixelX >= 0 && pixelY >= 0 && pixelX <= this.getPixelWidth()
                && pixelY <= this.getPixelHeight()) {
            int tx = pixelX / this.cellWidth;
            int ty = pixelY / this.cellHeight;
            tx = (tx < 0 ? 0 : tx >= this.cells[0].length ? this.cells[0].length - 1 : tx);
            ty = (ty < 0 ? 0 : ty >= this.cells.length ? this.cells.length - 1 : ty);
            return this.cells[ty][tx];
        }
        return 1;
    }

    public final void draw(Graphics g, int originX, int originY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The tile range covers the clip shifted by the origin and is rounded outward; e.g. clipX
        // 0, originX 50, clipW 240 and tileWidth 16 give the range 3 to 19.
        int minTileX = (clipX + originX) / this.tileWidth;
        minTileX = (minTileX < 0 ? 0 : minTileX);
        int maxTileX = (clipX + originX + clipW) / this.tileWidth
                + ((clipX + originX + clipW) % this.tileWidth != 0 ? 1 : 0);
        maxTileX = (maxTileX > this.columns ? this.columns : maxTileX);
        int minTileY = (clipY + originY) / this.tileHeight;
        minTileY = (minTileY < 0 ? 0 : minTileY);
        int maxTileY = (clipY + originY + clipH) / this.tileHeight
                + ((clipY + originY + clipH) % this.tileHeight != 0 ? 1 : 0);
        maxTileY = (maxTileY > this.rows ? this.rows : maxTileY);
        int ox;
        int oy;
        for (int y = minTileY; y < maxTileY; y++) {
            for (int x = minTileX; x < maxTileX; x++) {
                ox = x * this.tileWidth - originX;
                oy = y * this.tileHeight - originY;
                // Walks each stack from its last entry down to index 0, so index 0 is painted last
                // and ends up on top.
                for (int i = this.cellTiles[y][x].length - 1; i >= 0; --i) {
                    SpriteRenderer.paint(this.tiles[cellTiles[y][x][i]], g, 0, 0, ox, oy, 0);
                }
            }
        }
        for (int i = 0; i < this.staticIds.length; i++) {
            short[] sz = SpriteRenderer.getPartSize(this.stamps[this.staticIds[i][0]]);
            int relX = this.staticIds[i][1] - originX;
            int relY = this.staticIds[i][2] - originY;
            // Stamps are culled against the clip by their part size before painting.
            if (relX + sz[0] - clipX >= 0 && relX - clipX <= clipW && relY + sz[1] - clipY >= 0
                    && relY - clipY <= clipH) {
                SpriteRenderer.paint(this.stamps[this.staticIds[i][0]], g, originX, originY,
                        this.staticIds[i][1], this.staticIds[i][2], 0);
            }
        }
    }
}
