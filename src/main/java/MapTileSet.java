/*
 * Loads one tile set by id from a global data block and unpacks it into images and byte tables.
 * The constructor fetches the bytes, and loadTileSet reads them front to back with a running
 * offset, so the data must follow that exact order. Loading also fills the three shared
 * MapRenderer.wallImages from resources. The getters return raw entries without bounds checks.
 */
import javax.microedition.lcdui.Image;

public final class MapTileSet {
    public int tileSetId;
    public Image tileImage;
    public int tileRows;
    public int totalWidth;
    public int baseWidth;
    private byte[] tileAttrs;
    private byte[] tileAnim;
    private byte[][] tileData;
    private byte[] tileCollision;
    private Image overlayImage;

    public final byte getTileAttr(int index) {
        return tileAttrs[index];
    }

    public final byte getTileAnim(int index) {
        return tileAnim[index];
    }

    public final byte[] getTileData(int index) {
        return tileData[index];
    }

    public final byte getTileCollision(int index) {
        return tileCollision[index];
    }

    /**
     * Reads, in order: the tile image, the overlay image, three 2-byte widths, the collision bits,
     * a 1-byte count of 4-byte attribute records, and a 1-byte count of variable-length entries.
     */
    private void loadTileSet(int id, byte[] data) {
        int offset = 0;
        // each image block is a 2-byte length followed by the image bytes
        final int tileImageSize = GameUtils.transferInt(0, data, offset, 2, false);
        offset += 2;
        this.tileImage = GameUtils.createCachedImage(0, id, data, offset, tileImageSize, true);
        offset = tileImageSize + offset;
        // tileRows is the image height in 8-pixel rows minus 32; for example, a 512-pixel-high
        // image gives 32.
        this.tileRows = this.tileImage.getHeight() / 8;
        this.tileRows -= 32;
        final int overlaySize = GameUtils.transferInt(0, data, offset, 2, false);
        offset += 2;
        this.overlayImage = GameUtils.createCachedImage(0, id - 1, data, offset, overlaySize, false);
        offset = overlaySize + offset;
        // If a wall image fails to load, the error is ignored and that slot keeps its previous
        // value.
        try {
            MapRenderer.wallImages[0] = Image.createImage("/global_data/wall0.png");
            MapRenderer.wallImages[1] = Image.createImage("/global_data/wall1.png");
            MapRenderer.wallImages[2] = Image.createImage("/global_data/wall2.png");
        }
        catch (Exception ex) {
        }
        this.baseWidth = GameUtils.transferInt(0, data, offset, 2, false);
        offset += 2;
        this.totalWidth = this.baseWidth + GameUtils.transferInt(0, data, offset, 2, false);
        offset += 2;
        final int extraWidth = GameUtils.transferInt(0, data, offset, 2, false);
        offset += 2;
        // one bit per entry, rounded up to whole bytes
        final int collisionSize = (this.totalWidth + extraWidth + 7) / 8;
        this.tileCollision = new byte[collisionSize];
        System.arraycopy(data, offset, this.tileCollision, 0, collisionSize);
        offset += collisionSize;
        final int attrCount = GameUtils.transferInt(0, data, offset++, 1, false);
        this.tileAttrs = new byte[attrCount * 4];
        System.arraycopy(data, offset, this.tileAttrs, 0, this.tileAttrs.length);
        offset += this.tileAttrs.length;
        final int dataCount = GameUtils.transferInt(0, data, offset++, 1, false);
        this.tileData = new byte[dataCount][];
        this.tileAnim = new byte[dataCount];
        for (int i = 0; i < dataCount; ++i) {
            // Each entry starts with a 1-byte count n, which is also passed to transferInt for
            // tileAnim[i]; the body is n * 4 + 1 bytes, for example 13 when n is 3.
            final int entryLength = GameUtils.transferInt(0, data, offset++, 1, false);
            GameUtils.transferInt(entryLength, this.tileAnim, i, 1, true);
            this.tileData[i] = new byte[entryLength * 4 + 1];
            System.arraycopy(data, offset, this.tileData[i], 0, this.tileData[i].length);
            offset += this.tileData[i].length;
        }
    }

    public MapTileSet(final int tileSetId) {
        this.tileSetId = tileSetId;
        new StringBuffer().append("new MapTileSet: ").append(this.tileSetId).toString();
        // Any exception while loading or parsing is caught, so fields not yet reached stay null.
        try {
            final byte[] data = GameUtils.loadGlobalData(this.tileSetId);
            this.loadTileSet(this.tileSetId, data);
        }
        catch (Exception ex) {
            new StringBuffer().append("MapTileSet(): ").append(ex.getMessage()).toString();
        }
    }
}
