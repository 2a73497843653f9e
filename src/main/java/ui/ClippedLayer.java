/*
 * Draws a one-byte-per-pixel paletted image from the owning TileMap: each byte at y * width + x
 * indexes palette for an ARGB value. Every visible row is staged in rowBuffer and passed to
 * drawRGB after the requested source rectangle is cut to the graphics clip.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public final class ClippedLayer implements Sequence {
    public int width;
    public int height;
    public int[] tileSize;
    public int tilesPerRow;
    public int[] palette;
    /**
     * One entry per image column; created on the first draw and dropped by reset.
     */
    public int[] rowBuffer;

    public TileMap map;
    public int imageIndex;

    public final void reset() {
        this.rowBuffer = null;
        this.palette = null;
        this.tileSize = null;
    }

    /**
     * Same number as the layer type code that TileMap builds this layer for.
     */
    public final int size() {
        return 100;
    }

    public final void draw(Graphics g, int src_x, int src_y, int width, int height, int transform,
            int dest_x, int dest_y, int anchor) {
        int clip_x0 = g.getClipX();
        int clip_y0 = g.getClipY();
        int clip_x1 = clip_x0 + g.getClipWidth();
        int clip_y1 = clip_y0 + g.getClipHeight();
        int clip_dw = width;
        int clip_dh = height;
        int clip_xo = dest_x;
        int clip_yo = dest_y;
        int clip_xs = src_x;
        int clip_ys = src_y;
        // Trimming the left edge moves the source start by the same amount; e.g. a clip starting
        // at 0, dest_x -10 and width 50 give clip_dw 40, clip_xs src_x + 10 and clip_xo 0.
        if (clip_xo < clip_x0) {
            clip_dw -= clip_x0 - clip_xo;
            clip_xs += clip_x0 - clip_xo;
            clip_xo = clip_x0;
        }
        if (clip_xo + clip_dw > clip_x1) {
            clip_dw = clip_x1 - clip_xo;
        }
        clip_dw = (clip_dw < 0 ? 0 : clip_dw);
        if (clip_yo < clip_y0) {
            clip_dh -= clip_y0 - clip_yo;
            clip_ys += clip_y0 - clip_yo;
            clip_yo = clip_y0;
        }
        if (clip_yo + clip_dh > clip_y1) {
            clip_dh = clip_y1 - clip_yo;
        }
        clip_dh = (clip_dh < 0 ? 0 : clip_dh);
        // A rectangle fully outside the clip ends here after its size was floored to zero.
        if (clip_dw == 0 || clip_dh == 0) {
            return;
        }

        int src_xc = clip_xs + clip_dw;
        int src_yc = clip_ys + clip_dh;
        if (this.rowBuffer == null) {
            this.rowBuffer = new int[this.width];
        }
        byte[] data = this.map.embeddedBlocks[this.imageIndex];
        int row;
        switch (transform) {
        // transform 4 mirrors each row horizontally
        case 4:
            for (int y = clip_ys; y < src_yc; y++) {
                row = y * this.width;
                for (int x = 0; x < width; x++) {
                    this.rowBuffer[src_x + x] = this.palette[data[row
                            + (src_x + (width - 1 - x))]];
                }
                // Offset clip_xs and scan length clip_dw make drawRGB draw only the clipped span,
                // as a strip one pixel high.
                g.drawRGB(this.rowBuffer, clip_xs, clip_dw, clip_xo, clip_yo + y - clip_ys, clip_dw,
                        1, true);
            }
            break;
        default:
            for (int y = clip_ys; y < src_yc; y++) {
                row = y * this.width;
                for (int x = clip_xs; x < src_xc; x++) {
                    this.rowBuffer[x] = this.palette[data[x + row]];
                }
                try {
                    g.drawRGB(this.rowBuffer, clip_xs, clip_dw, clip_xo, clip_yo + y - clip_ys,
                            clip_dw, 1, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }
}
