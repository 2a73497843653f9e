/*
 * Reads a packed resource that lists named layers, each with a type code and a list of block ids,
 * and builds each layer from those blocks on first request. The blocks come either from separate
 * resources named by id next to the main one or, in embedded mode, from the byte arrays read into
 * embeddedBlocks at load. getLayer builds layers through createLayer and the read parsers, caches
 * them and marks them in accessed. buildCoords and getCellCoords derive per-cell size tables from
 * built layers. unload, clearCache, unloadAll and dispose reset cached layers and release data,
 * and load reads the resource again.
 */
package ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * The resource must start with these bytes; when its first bytes differ, readResource parses
     * nothing.
     */
    private static byte[] magic;
    static {
        magic = "WDZRPAGE".getBytes();
    }

    /**
     * Indexed by layer id; every per-layer array has this length, which is the layer count from
     * the header.
     */
    public String[] layerNames;
    /**
     * The code chosen here selects the parser in createLayer and the table layout in
     * getCellCoords.
     */
    public byte[] layerTypes;
    public short[][] layerResourceIds;
    /**
     * Size tables per layer id, built lazily; see getCellCoords for their layout.
     */
    public short[][] coordCache;
    /**
     * Filled only in embedded mode and indexed by block id; unloadAll and dispose drop it.
     */
    public byte[][] embeddedBlocks;

    /**
     * Built layers by layer id; an empty slot means the next getLayer runs createLayer.
     */
    private Object[] cache;
    /**
     * Set by getLayer and cleared only by clearAccessed, so it shows which layers were requested
     * since the last clear.
     */
    public boolean[] accessed;
    private String resourcePath;
    private boolean embedded;
    public boolean disposed = false;

    /**
     * Reads the resource at once, so the layer table exists as soon as the object does.
     */
    public TileMap(String path, boolean embedded) {
        this.resourcePath = path;
        this.embedded = embedded;
        this.load();
    }

    public final void clearAccessed() {
        if (this.accessed != null) {
            for (int i = 0; i < this.accessed.length; i++) {
                this.accessed[i] = false;
            }
        }
    }

    public final void load() {
        this.readResource(this.resourcePath, this.embedded);
        // cache and accessed are created only when absent, so a reload after dispose keeps the
        // existing arrays, sized from the first load.
        if (this.cache == null) {
            this.cache = new Object[this.layerNames.length];
        }
        if (this.accessed == null) {
            this.accessed = new boolean[this.layerNames.length];
        }
        this.disposed = false;
    }

    /**
     * Resets and drops every cached layer as clearCache does, and also releases the embedded
     * blocks. readBlocks in embedded mode and ClippedLayer.draw need those blocks, so load must
     * run again before layers are rebuilt.
     */
    public final void unloadAll() {
        for (int i = 0; i < this.cache.length; i++) {
            if (this.cache[i] != null) {
                Sequence layer = (Sequence) this.cache[i];
                layer.reset();
            }
            this.cache[i] = null;
        }
        this.embeddedBlocks = null;
    }

    public final void clearCache() {
        for (int i = 0; i < this.cache.length; i++) {
            if (this.cache[i] != null) {
                Sequence layer = (Sequence) this.cache[i];
                layer.reset();
            }
            this.cache[i] = null;
        }
    }

    /**
     * Releases everything load builds except the name and type tables and the cache array itself;
     * disposed tells callers that load must run before further use.
     */
    public final void dispose() {
        this.unloadAll();
        this.layerResourceIds = null;
        this.embeddedBlocks = null;
        this.disposed = true;
        this.coordCache = null;
    }

    /**
     * Returns one array per id, in the order given.
     */
    public final byte[][] readBlocks(short[] resourceIds) {
        byte[][] resources = new byte[resourceIds.length][];
        if (!this.embedded) {
            for (int i = 0; i < resources.length; i++) {
                InputStream chunkStream = null;
                try {
                    // Each block is a separate resource whose name is the package prefix of the
                    // main path followed by the decimal id. It holds a terminated length field
                    // followed by exactly that many bytes.
                    chunkStream = this.getClass().getResourceAsStream(
                            CodecUtils.packagePrefix(this.resourcePath) + resourceIds[i]);
                    byte[] block = new byte[CodecUtils.decodeInt(CodecUtils
                            .readTerminatedBytes(chunkStream))];
                    new DataInputStream(chunkStream).readFully(block);
                    resources[i] = block;
                } catch (IOException e) {
                    // A failing block leaves its slot null, and the loop goes on with the next id.
                    CodecUtils.printError(e);
                } finally {
                    if (chunkStream != null) {
                        try {
                            chunkStream.close();
                        } catch (IOException e2) {

                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < resources.length; i++) {
                // The returned arrays are the embedded arrays themselves, not copies.
                resources[i] = this.embeddedBlocks[resourceIds[i]];
            }
        }
        return resources;
    }

    /**
     * Ids out of range and layers that were never built are ignored.
     */
    public final void unload(int layerIndex) {
        if (layerIndex >= 0 && layerIndex < this.cache.length) {
            if (this.cache[layerIndex] != null) {
                Sequence layer = (Sequence) this.cache[layerIndex];
                layer.reset();
                this.cache[layerIndex] = null;
            }
        }
    }

    public final Sequence findLayer(String name) {
        String sanitized = null;
        // Everything from the first underscore on is cut from the name; e.g. "hero_3" looks up
        // "hero".
        int lastFrameIdx = name.indexOf("_");
        if (lastFrameIdx >= 0) {
            sanitized = name.substring(0, lastFrameIdx);
            // The value of the suffix is not used, but a suffix that is not an integer makes
            // parseInt throw NumberFormatException.
            Integer.parseInt(name.substring(lastFrameIdx + 1));
        } else {
            sanitized = name;
        }
        // getLayer returns null for any index outside the table.
        int index = CodecUtils.indexOfObject(this.layerNames, sanitized);
        return this.getLayer(index);
    }

    public final Sequence getLayer(int layerId) {
        if (layerId >= 0 && layerId < this.cache.length) {
            Sequence layer = null;
            // The layer is marked even when it comes from the cache.
            this.accessed[layerId] = true;
            if (this.cache[layerId] != null) {
                layer = (Sequence) this.cache[layerId];
            } else {
                // createLayer stores the layer in cache itself when it succeeds.
                layer = this.createLayer(layerId);
            }
            return layer;
        }
        return null;
    }

    // layer types: 0 tiled bitmap, 6 animation, 13 tile layer, 16 raw, 100 palette layer
    public final short[] getCellCoords(int layerId, int cellId) {
        // A layer id below zero yields null; the table for a layer is built on first use.
        if (layerId < 0) {
            return null;
        }
        if (this.coordCache[layerId] == null) {
            this.buildCoords(layerId);
        }
        // For types 0 and 100, entries 0 and 1 hold the whole width and height and cell n sits at
        // 2(n + 1). A negative cell id maps to -1 and so returns the whole size; e.g. cell 2 reads
        // entries 6 and 7.
        switch (this.layerTypes[layerId]) {
        case 0:
        case 100:
            if (cellId < 0) {
                cellId = -1;
            }
            return new short[] { this.coordCache[layerId][2 * (cellId + 1)],
                    this.coordCache[layerId][2 * (cellId + 1) + 1] };
        // Frame n sits at 2n, and a negative id is taken as frame 0.
        case 6:
            if (cellId < 0) {
                cellId = 0;
            }
            return new short[] { this.coordCache[layerId][2 * cellId],
                    this.coordCache[layerId][2 * cellId + 1] };
        case 16:
            // Returns the cached array itself, so changes made by the caller change the cache.
            return this.coordCache[layerId];
        // Other types, including 13, have no table and get {0, 0}.
        default:
            return new short[] { 0, 0 };
        }
    }

    /**
     * Builds the size table for one layer from its built layer object, creating that object
     * through getLayer if needed.
     */
    protected final void buildCoords(int layerId) {
        if (layerId < 0) {
            return;
        }
        // getLayer marks the layer as accessed; the saved flag is restored at the end so that
        // building the table does not count as a request.
        boolean wasAccessed = this.accessed[layerId];
        short[] metrics = null;
        switch (this.layerTypes[layerId]) {
        case 0:
            ImageSprite bitmap = (ImageSprite) this.getLayer(layerId);
            // Cells per row and per column are rounded up so that a partial edge cell counts; e.g.
            // width 100 with cell width 32 gives 4.
            int cols = bitmap.width / bitmap.cellSize[0]
                    + (bitmap.width % bitmap.cellSize[0] == 0 ? 0 : 1);
            int rows = bitmap.height / bitmap.cellSize[1]
                    + (bitmap.height % bitmap.cellSize[1] == 0 ? 0 : 1);
            metrics = new short[2 * ((cols * rows) + 1)];
            metrics[0] = (short) bitmap.width;
            metrics[1] = (short) bitmap.height;
            for (int col = 0; col < (cols * rows); col++) {
                int idx = (col + 1) * 2;
                // Cell sizes come from the sprite, with cell n in entries 2(n + 1) and 2(n + 1) +
                // 1.
                short[] cell = bitmap.getSize(col);
                metrics[idx] = cell[0];
                metrics[idx + 1] = cell[1];
            }
            this.coordCache[layerId] = metrics;
            break;
        case 6:
            AnimatedSprite anim = (AnimatedSprite) this.getLayer(layerId);
            metrics = new short[2 * anim.frames.length];
            for (int i = 0; i < anim.frames.length; i++) {
                short[] size = anim.getSize(i);
                metrics[2 * i] = size[0];
                metrics[2 * i + 1] = size[1];
            }
            this.coordCache[layerId] = metrics;
            break;
        case 100:
            ClippedLayer sparse = (ClippedLayer) this.getLayer(layerId);
            // Uses the same grid layout as type 0, but the sizes are computed here instead of
            // asked from the layer.
            cols = sparse.width / sparse.tileSize[0]
                    + (sparse.width % sparse.tileSize[0] == 0 ? 0 : 1);
            rows = sparse.height / sparse.tileSize[1]
                    + (sparse.height % sparse.tileSize[1] == 0 ? 0 : 1);
            metrics = new short[2 * ((cols * rows) + 1)];
            metrics[0] = (short) sparse.width;
            metrics[1] = (short) sparse.height;
            int limit = (cols * rows);
            for (int col = 0; col < limit; col++) {
                int idx = (col + 1) * 2;
                // Cell n lies at column n % cols and row n / cols, and cells on the right and
                // bottom edges are cut to what remains; e.g. width 100 and tile width 32 make the
                // last column start at 96 with width 4.
                int x = (col % cols) * sparse.tileSize[0];
                int y = (col / cols) * sparse.tileSize[1];
                int rw = (x + sparse.tileSize[0] > sparse.width ? sparse.width
                        - x : sparse.tileSize[0]);
                int rh = (y + sparse.tileSize[1] > sparse.height ? sparse.height
                        - y : sparse.tileSize[1]);
                metrics[idx] = (short) rw;
                metrics[idx + 1] = (short) rh;
            }
            this.coordCache[layerId] = metrics;
            break;
        case 16:
            RawLayer raw = (RawLayer) this.getLayer(layerId);
            // The point pair of the raw layer becomes the whole table.
            metrics = raw.getCoords();
            this.coordCache[layerId] = metrics;
            break;
        }
        this.accessed[layerId] = wasAccessed;
    }

    protected final Sequence createLayer(int layerId) {
        if (layerId < 0) {
            return null;
        }
        Sequence built = null;
        // In embedded mode the blocks are taken from embeddedBlocks, so those must still be
        // loaded.
        byte[][] blocks = this.readBlocks(this.layerResourceIds[layerId]);
        int mode = 0x0000 | this.layerTypes[layerId];
        try {
            switch (mode) {
            case 0:
                built = this.readBitmap(blocks, layerId);
                break;
            case 100:
                // The last block id is passed on as the index of the pixel bytes that
                // ClippedLayer.draw reads from embeddedBlocks.
                built = this.readClippedLayer(blocks,
                        this.layerResourceIds[layerId][this.layerResourceIds[layerId].length - 1]);
                break;
            case 6:
                built = this.readFrameSet(blocks);
                break;
            case 13:
                built = this.readTileLayer(this.layerNames[layerId], blocks);
                break;
            case 16:
                built = this.readRawLayer(blocks);
                break;
            default:
                // Unknown types build nothing.
                built = null;
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            built = null;
        }
        // Failures are not cached, so a later getLayer tries again.
        if (built != null) {
            this.cache[layerId] = built;
        }
        return built;
    }

    /**
     * After the header the layout is: the layer count; for each layer a UTF-8 name, a type byte,
     * an id count and the ids; then a block count and, read only when localPt is set, each block
     * as a length and its bytes.
     */
    protected final void readResource(String path, boolean localPt) {
        InputStream stream = null;
        byte[] header = new byte[magic.length];
        try {
            stream = this.getClass().getResourceAsStream(path);
            // readFully throws EOFException, which is caught below, when the resource is shorter
            // than the header.
            new DataInputStream(stream).readFully(header);
            if (CodecUtils.startsWith(header, magic)) {
                int count = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
                this.layerNames = new String[count];
                this.layerTypes = new byte[count];
                this.layerResourceIds = new short[count][];
                this.coordCache = new short[count][];
                short[] idBuffer = null;
                for (int i = 0; i < count; i++) {
                    this.layerNames[i] = CodecUtils.readUtf8String(stream);
                    this.layerTypes[i] = CodecUtils.decodeByte(CodecUtils
                            .readTerminatedBytes(stream));
                    // Names that CodecUtils.isKnownCode accepts become type 100, whatever byte was
                    // stored.
                    if (CodecUtils.isKnownCode(this.layerNames[i])) {
                        this.layerTypes[i] = 100;
                    }
                    idBuffer = new short[CodecUtils.decodeInt(CodecUtils
                            .readTerminatedBytes(stream))];
                    for (int j = 0; j < idBuffer.length; j++) {
                        idBuffer[j] = CodecUtils.decodeShort(CodecUtils
                                .readTerminatedBytes(stream));
                    }
                    this.layerResourceIds[i] = idBuffer;
                }
                int paletteCount = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
                // Without localPt the block section is left unread, and readBlocks then fetches
                // blocks one resource per id.
                if (localPt) {
                    this.embeddedBlocks = new byte[paletteCount][];
                    byte[] staging = null;
                    for (int i = 0; i < paletteCount; i++) {
                        staging = new byte[CodecUtils.decodeInt(CodecUtils
                                .readTerminatedBytes(stream))];
                        new DataInputStream(stream).readFully(staging);
                        this.embeddedBlocks[i] = staging;
                    }
                }
            }
        } catch (IOException e) {
            CodecUtils.printError(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e2) {

                }
            }
        }
    }

    /**
     * Parses a tile layer from its first block. The fields follow in a fixed order: grid size,
     * tile size, tile entries, per-cell tile stacks, stamp count and entries, stamp placements,
     * animation count, template pool and instances, cell size, the run-length cell grid and one
     * trailing field. Every field is a terminated value decoded by CodecUtils, so changing the
     * order breaks every later read.
     */
    protected final TileLayer readTileLayer(String layerName, byte[][] resources)
            throws IOException {
        TileLayer layer = new TileLayer();
        layer.layerName = layerName;
        InputStream stream = new ByteArrayInputStream(resources[0]);
        layer.columns = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
        layer.rows = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));

        layer.tileWidth = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
        layer.tileHeight = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));

        int len = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
        layer.tiles = new ParseState[len];
        for (int i = 0; i < len; i++) {
            ParseState entry = new ParseState();
            entry.cursor = this;
            entry.offset = CodecUtils.decodeShort(CodecUtils.readTerminatedBytes(stream));
            entry.mode = CodecUtils.decodeByte(CodecUtils.readTerminatedBytes(stream));
            entry.count = CodecUtils.decodeByte(CodecUtils.readTerminatedBytes(stream));
            layer.tiles[i] = entry;
        }
        // Stacks are read row by row, each as a count followed by that many tile indices.
        layer.cellTiles = new short[layer.rows][layer.columns][];
        for (int i = 0; i < layer.cellTiles.length; i++) {
            for (int k = 0; k < layer.cellTiles[i].length; k++) {
                layer.cellTiles[i][k] = new short[CodecUtils.decodeInt(CodecUtils
                        .readTerminatedBytes(stream))];
                for (int j = 0; j < layer.cellTiles[i][k].length; j++) {
                    layer.cellTiles[i][k][j] = CodecUtils.decodeShort(CodecUtils
                            .readTerminatedBytes(stream));
                }
            }
        }
        // The placement count comes before the stamp entries, but the placements themselves follow
        // them.
        layer.staticIds = new short[CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream))][];
        len = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
        layer.stamps = new ParseState[len];
        for (int i = 0; i < len; i++) {
            ParseState entry = new ParseState();
            entry.cursor = this;
            entry.offset = CodecUtils.decodeShort(CodecUtils.readTerminatedBytes(stream));
            entry.mode = CodecUtils.decodeByte(CodecUtils.readTerminatedBytes(stream));
            entry.count = CodecUtils.decodeByte(CodecUtils.readTerminatedBytes(stream));
            layer.stamps[i] = entry;
        }
        for (int i = 0; i < layer.staticIds.length; i++) {
            int spare;
            spare = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
            int flag;
            flag = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
            int temp;
            temp = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
            // Stored as {stamp index, x, y}, the layout that TileLayer.draw reads.
            layer.staticIds[i] = new short[] { (short)spare, (short)flag, (short)temp };
        }
        layer.animations = new ParseState[CodecUtils.decodeInt(CodecUtils
                .readTerminatedBytes(stream))];
        int animPool;
        // Animations are stored as a pool of templates followed by instances, each naming a
        // template and a position.
        animPool = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
        ParseState[] animSeed;
        animSeed = new ParseState[animPool];
        for (int i = 0; i < animPool; i++) {
            ParseState refAnim = new ParseState();
            refAnim.cursor = this;
            refAnim.offset = CodecUtils.decodeShort(CodecUtils.readTerminatedBytes(stream));
            refAnim.mode = CodecUtils.decodeByte(CodecUtils.readTerminatedBytes(stream));
            refAnim.count = CodecUtils.decodeByte(CodecUtils.readTerminatedBytes(stream));
            animSeed[i] = refAnim;
        }
        for (int i = 0; i < layer.animations.length; i++) {
            int idx;
            idx = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
            int ox;
            ox = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
            int oy;
            oy = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
            // Each instance gets its own copy of its template with its position in buffer, so
            // instances sharing a template keep separate state.
            ParseState base = new ParseState();
            base.cursor = animSeed[idx].cursor;
            base.offset = animSeed[idx].offset;
            base.count = animSeed[idx].count;
            base.mode = animSeed[idx].mode;
            base.buffer = new int[2];
            base.buffer[0] = ox;
            base.buffer[1] = oy;
            layer.animations[i] = base;
        }
        int cellWidth = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
        int cellHeight = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
        int mapWidth = layer.tileWidth * layer.columns;
        // The cell grid size is rounded up; e.g. a map 320 pixels wide with 16-pixel cells gives
        // 20 columns.
        int gridWidth = (mapWidth / cellWidth + (mapWidth % cellWidth == 0 ? 0 : 1));
        int mapHeight = layer.tileHeight * layer.rows;
        int gridHeight = (mapHeight / cellHeight + (mapHeight % cellHeight == 0 ? 0 : 1));
        layer.cells = new byte[gridHeight][gridWidth];
        layer.cellWidth = cellWidth;
        layer.cellHeight = cellHeight;
        // cells are run-length encoded per row: (run length, value) pairs
        int repeat = 0;
        int retain = 0;
        for (int i = 0; i < layer.cells.length; i++) {
            // Runs restart at each row, so a run never carries into the next row and a run longer
            // than the rest of the row is cut off there. For example, the pairs (5, 1) and (15, 0)
            // fill a 20-cell row with five 1s and then fifteen 0s.
            repeat = 0;
            retain = 0;
            for (int k = 0; k < layer.cells[i].length; k++) {
                if (repeat == 0) {
                    repeat = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
                    retain = CodecUtils.decodeByte(CodecUtils.readTerminatedBytes(stream));
                }
                layer.cells[i][k] = (byte)retain;
                repeat--;
            }
        }
        // Consumes the one trailing field after the grid before closing.
        CodecUtils.readTerminatedBytes(stream);
        stream.close();
        return layer;
    }

    /**
     * Reads a kind byte, a count and a length-prefixed list of ints from the first block.
     */
    protected final RawLayer readRawLayer(byte[][] resources) throws IOException {
        RawLayer raw = new RawLayer();
        InputStream stream = new ByteArrayInputStream(resources[0]);
        raw.kind = CodecUtils.decodeByte(CodecUtils.readTerminatedBytes(stream));
        raw.count = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
        raw.sizes = new int[CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream))];
        for (int i = 0; i < raw.sizes.length; i++) {
            raw.sizes[i] = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
        }
        return raw;
    }

    /**
     * Parses frames grouped in sets: the set count, then a frame count per set, and for each frame
     * its parts, its command records and a delay.
     */
    protected final AnimatedSprite readFrameSet(byte[][] blocks) throws IOException {
        AnimatedSprite anim = new AnimatedSprite();
        InputStream stream = new ByteArrayInputStream(blocks[0]);
        anim.frames = new Frame[CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream))][];
        int stateCount = 0;
        int partCount = 0;
        int partRefs = 0;
        Frame frame = null;
        int metaCount = 0;
        int[] metaWords = null;
        for (int i = 0; i < anim.frames.length; i++) {
            stateCount = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
            anim.frames[i] = new Frame[stateCount];
            for (int k = 0; k < stateCount; k++) {
                frame = new Frame();
                partCount = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
                frame.parts = new ParseState[partCount];
                for (int j = 0; j < frame.parts.length; j++) {
                    frame.parts[j] = this.readEntry(stream);
                }
                // Each command record is a command, an option and a counted list of words.
                partRefs = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
                // The offset stays {0, 0} unless a command 2 record sets it, and a later such
                // record overwrites an earlier one.
                frame.offset = new int[2];
                for (int j = 0; j < partRefs; j++) {
                    int cmd = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
                    int opt = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
                    metaCount = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
                    metaWords = new int[2 + metaCount];
                    metaWords[0] = cmd;
                    metaWords[1] = opt;
                    for (int m = 0; m < metaWords.length - 2; m++) {
                        metaWords[2 + m] = CodecUtils.decodeInt(CodecUtils
                                .readTerminatedBytes(stream));
                    }
                    // command 2 carries the frame offset
                    if (cmd == 2) {
                        frame.offset[0] = metaWords[2];
                        frame.offset[1] = metaWords[3];
                    }
                }
                frame.delay = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
                anim.frames[i][k] = frame;
            }
        }
        return anim;
    }

    /**
     * Builds an ImageSprite by reassembling image data from the blocks of the layer. Block 0 holds
     * the cell size. Block 1 starts with the width and height as big-endian ints, and blocks 1
     * onward become the chunks of the stream passed to Image.createImage.
     */
    protected final ImageSprite readBitmap(byte[][] blocks, int layerId) throws IOException {
        ImageSprite img = new ImageSprite();
        ByteArrayInputStream stream = new ByteArrayInputStream(blocks[1]);
        DataInputStream dstream = new DataInputStream(stream);

        img.width = dstream.readInt();
        img.height = dstream.readInt();
        stream.close();

        if (blocks[0] != null && blocks[0].length > 4) {
            // Block 0 is read without its first 2 and last 4 bytes. The first field in that range
            // is skipped, and then a count byte and that many ints give the cell size.
            stream = new ByteArrayInputStream(blocks[0], 2, blocks[0].length - 6);
            CodecUtils.readTerminatedBytes(stream);
            img.cellSize = new int[CodecUtils.decodeByte(CodecUtils.readTerminatedBytes(stream))];
            for (int i = 0; i < img.cellSize.length; i++) {
                img.cellSize[i] = CodecUtils.decodeInt(CodecUtils.readTerminatedBytes(stream));
            }
            stream.close();
            // The cell size is capped to the image, so a cell never exceeds it.
            img.cellSize[0] = (img.cellSize[0] > img.width ? img.width : img.cellSize[0]);
            img.cellSize[1] = (img.cellSize[1] > img.height ? img.height : img.cellSize[1]);
        } else {
            // Without a usable block 0, the whole image is one cell.
            img.cellSize = new int[2];
            img.cellSize[0] = img.width;
            img.cellSize[1] = img.height;
        }
        // Cells per row, rounded up; e.g. width 100 with cell width 32 gives 4.
        img.columns = img.width / img.cellSize[0] + (img.width % img.cellSize[0] == 0 ? 0 : 1);

        byte[] png = null;

        // rebuild a PNG file from the stored chunk bodies
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // pngSignature opens the stream, the chunks follow, and pngTrailer closes it.
        read.write(pngSignature);

        for (int i = 1; i < blocks.length; i++) {
            if (blocks[i] != null && blocks[i].length > 4) {
                // Blocks 1, 2 and 3 get the labels at those positions in chunkNames, and every
                // later block gets the one at 4. Block 0 is never written, and blocks of 4 bytes
                // or fewer are skipped.
                int chunkIdx = (i > 4 ? 4 : i);
                read.write(prependChunk(chunkNames[chunkIdx], blocks[i]));
            }
        }
        read.write(pngTrailer);
        png = read.toByteArray();
        img.image = Image.createImage(new ByteArrayInputStream(png));
        read.close();
        // The sprite keeps a reference to this map and to its layer id.
        img.data = this;
        img.frameIndex = layerId;
        return img;
    }

    /**
     * Reads the width, the height, the cell size and an int-counted palette from block 0. The
     * pixel bytes are not read here; draw looks them up later through resourceIdx.
     */
    protected final ClippedLayer readClippedLayer(byte[][] blocks, int resourceIdx)
            throws IOException {
        ClippedLayer page = new ClippedLayer();
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(blocks[0]));
        page.width = stream.readInt();
        page.height = stream.readInt();
        page.tileSize = new int[2];
        // The cell size is capped to the image.
        page.tileSize[0] = Math.min(stream.readInt(), page.width);
        page.tileSize[1] = Math.min(stream.readInt(), page.height);
        // Cells per row, rounded up.
        page.tilesPerRow = (page.width / page.tileSize[0]
                + (page.width % page.tileSize[0] == 0 ? 0 : 1));
        int len = stream.readInt();
        page.palette = new int[len];
        for (int i = 0; i < len; i++) {
            page.palette[i] = stream.readInt();
        }
        // draw reads the pixel bytes through this reference, from embeddedBlocks.
        page.map = this;
        page.imageIndex = resourceIdx;
        return page;
    }

    /**
     * Reads one sprite part in this order: offset, mode, two position values into buffer, count
     * and the active flag.
     */
    protected final ParseState readEntry(InputStream stream) throws IOException {
        ParseState refl = new ParseState();
        refl.cursor = this;
        refl.offset = CodecUtils.decodeShort(CodecUtils.readTerminatedBytes(stream));
        refl.mode = CodecUtils.decodeByte(CodecUtils.readTerminatedBytes(stream));
        refl.buffer[0] = CodecUtils.decodeShort(CodecUtils.readTerminatedBytes(stream));
        refl.buffer[1] = CodecUtils.decodeShort(CodecUtils.readTerminatedBytes(stream));
        refl.count = CodecUtils.decodeByte(CodecUtils.readTerminatedBytes(stream));
        refl.active = CodecUtils.readFlag(stream);
        return refl;
    }

    // PNG VALUES
    protected static String chunkNames[] = { "tEXt", "IHDR", "PLTE", "tRNS", "IDAT" };

    /**
     * Written at the start of every rebuilt image stream.
     */
    protected static byte pngSignature[] = { -119, 80, 78, 71, 13, 10, 26, 10 };

    /**
     * Written after the last chunk.
     */
    protected static byte pngTrailer[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

    /**
     * Frames body as a chunk: a big-endian length of body.length - 4, then the first 4 bytes of
     * label, then body. The length leaves out the last 4 bytes, which the PNG format holds for the
     * chunk CRC, so body must already end with it. Label must have at least 4 bytes. E.g. a
     * 17-byte body gives length 13 and a 25-byte result.
     */
    public static final byte[] prependChunk(String label, byte[] body) {
        byte[] completeChunk = new byte[body.length + 8];
        int size = body.length - 4;
        completeChunk[0] = (byte) (size >>> 24);
        completeChunk[1] = (byte) (size >>> 16);
        completeChunk[2] = (byte) (size >>> 8);
        completeChunk[3] = (byte) size;
        System.arraycopy(label.getBytes(), 0, completeChunk, 4, 4);
        System.arraycopy(body, 0, completeChunk, 8, body.length);
        return completeChunk;
    }
}
