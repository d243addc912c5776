/*
 * Draws a layered tile map into an off-screen buffer of 8x8 cells that wraps around, then combines
 * it with sprites on screen. Subclasses supply the map through scanTile, scanWall and the three
 * mask lookups. renderTile turns one cell into depth-tagged draw commands, merges them with the
 * sprites that overlap it, and records the cell's nearest depth in depthBuffer. setViewSize must
 * run first to allocate the buffer; setView then fills it, scrollTo and redrawArea refresh only
 * the cells that change, and paint copies the buffer to the screen. Sprites without hasShadow are
 * baked into the buffer, while sprites with hasShadow are depth-sorted on each paint and drawn on
 * top, with nearer map cells redrawn over them.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Map contents come only from the five abstract lookups; renderTile treats -1 from scanTile or
 * scanWall as an empty slot.
 */
public abstract class MapRenderer {
    /**
     * World pixel (X, Y) is always kept at buffer pixel (X mod bufferPixelWidth, Y mod
     * bufferPixelHeight), so scrolling never moves pixels; it only overwrites the cells that come
     * into view.
     */
    private Image bufferImage;
    private Graphics bufferGraphics;
    /**
     * Buffer size in cells is the requested view size plus two, giving one spare cell on each
     * side.
     */
    private int bufferCols;
    private int bufferRows;
    private int bufferPixelWidth;
    private int bufferPixelHeight;
    /**
     * Holds one entry per buffer cell, indexed col + row * bufferCols, with the greatest depth
     * drawn there (Integer.MIN_VALUE if nothing was drawn); paint compares sprite depths against
     * it to decide which cells to repaint on top.
     */
    private int[] depthBuffer;
    /**
     * World pixel position of the buffer's first cell, kept 8 pixels up and left of the view; its
     * low three bits drive the staggered column and row refresh in blitBuffer.
     */
    private int offsetX;
    private int offsetY;
    public int viewX;
    public int viewY;
    /**
     * Source image for kind 0 commands; each map index selects an 8-pixel-high band, at srcY =
     * index * 8.
     */
    public Image tilesetImage;
    /**
     * Wall source rows are split across three images, and wallBounds holds the exclusive upper
     * srcY of each one; for example, srcY 700 falls in image 1 at row 84.
     */
    public static Image[] wallImages = new Image[3];
    public static final short[] wallBounds = { 616, 1216, 1816 };
    /**
     * Scratch list for one renderTile call, eight ints per command, so it has room for 32
     * commands.
     */
    public int[] drawCommands;
    public SpriteNode[] visibleSprites;
    /**
     * Head of the doubly linked sprite list: left points to the next node, parent to the previous
     * one, and the head's parent is null.
     */
    private SpriteNode spriteHead;
    /**
     * Result of orderSprites in back-to-front order, rebuilt on every paint.
     */
    private Vector spriteList;
    /**
     * Incremented once per renderTile call.
     */
    public int frameCounter;

    public MapRenderer() {
        this.drawCommands = new int[256];
        this.visibleSprites = new SpriteNode[64];
        this.spriteList = new Vector();
        this.frameCounter = 0;
    }

    /**
     * A result other than -1 is multiplied by 8 to give the source row in tilesetImage.
     */
    public abstract int scanTile(final int x, final int y, final int layer);

    /**
     * renderTile passes face 0 or 1 according to the cell's parity; a result other than -1 is
     * multiplied by 8 to give a srcY in the wall images.
     */
    public abstract int scanWall(final int x, final int y, final int layer, final int face);

    /**
     * Mask A gives the coverage bits a wall piece occupies; the piece is drawn only if at least
     * one of those bits is still uncovered.
     */
    public abstract int getWallMaskA(final int val);

    /**
     * Mask B gives the coverage bits a drawn wall adds to the cell.
     */
    public abstract int getWallMaskB(final int val);

    /**
     * Mask C gives the coverage bits a drawn tile adds; renderTile keeps only the bits of that
     * piece's own area.
     */
    public abstract int getWallMaskC(final int val);

    /**
     * Draws world cell (tileX, tileY) at (screenX, screenY), showing only the map pieces and
     * non-hasShadow sprites whose depth exceeds minDepth. Larger depth means nearer, since
     * everything is painted in ascending depth. blitBuffer passes -1024 with storeDepth true to
     * draw everything; paint passes a sprite's depth to repaint only what lies in front of that
     * sprite.
     */
    public final void renderTile(final Graphics graphics, final int screenX, final int screenY, final int tileX, final int tileY, final int minDepth, final boolean storeDepth) {
        int spriteCount = 0;
        // Tracks the nearest depth painted in this cell; if it stays Integer.MIN_VALUE, paint
        // never repaints this cell over a sprite.
        int maxDepth = Integer.MIN_VALUE;
        ++this.frameCounter;
        // collect the sprites in front of minDepth that overlap this 8x8 cell
        for (SpriteNode node = this.spriteHead; node != null; node = node.left) {
            if (!node.hasShadow) {
                // Sprite depth is sampled at the cell's centre column; for example, tileX 5 gives
                // x = 44.
                final int depthOffset = node.getDepthOffset((tileX << 3) + 4);
                if (depthOffset > minDepth) {
                    // Keeps the sprite only if its box, starting at (centerX - offsetX, baseY -
                    // offsetY) and sized imageWidth by imageHeight, overlaps the cell's pixel
                    // square [tileX*8, tileX*8+8) by [tileY*8, tileY*8+8).
                    if (node.centerX + (node.imageWidth - node.offsetX) > tileX << 3 && node.baseY + (node.imageHeight - node.offsetY) > tileY << 3) {
                        if (node.centerX - node.offsetX < tileX + 1 << 3 && node.baseY - node.offsetY < tileY + 1 << 3) {
                            this.visibleSprites[spriteCount++] = node;
                            if (depthOffset > maxDepth) {
                                maxDepth = depthOffset;
                            }
                        }
                    }
                }
            }
        }
        // Bubble sort into descending depth, so the farthest sprite ends up at the end of the
        // array, which is where the drawing loops take sprites from.
        for (int i = spriteCount - 1; i > 0; --i) {
            for (int j = 0; j < i; ++j) {
                if (this.visibleSprites[j].getDepthOffset((tileX << 3) + 4) < this.visibleSprites[j + 1].getDepthOffset((tileX << 3) + 4)) {
                    final SpriteNode swap = this.visibleSprites[j];
                    this.visibleSprites[j] = this.visibleSprites[j + 1];
                    this.visibleSprites[j + 1] = swap;
                }
            }
        }
        // each draw command is 8 ints: depth, kind (1 = wall image), srcX, srcY, width, height, destX, destY
        int commandCount = 0;
        // Converts the cell to diagonal map coordinates, where each pair of columns shares u and v
        // and parity tells which half of the pair this is; for example, tileX 5, tileY 3 gives u
        // 5, v 1, parity 1.
        final int baseU = (tileX >> 1) + tileY;
        final int baseV = -(tileX >> 1) + tileY;
        final int parity = tileX & 0x1;
        // Holds four coverage bits. A piece whose bits are all already set by nearer pieces is
        // skipped, and at 15 the whole cell is hidden, so the scan stops.
        int coverMask = 0;
        // Starting depth for layer 9, the nearest layer; each layer lowers it by 8 in two steps of
        // 4. For example, u 5, v 1 gives (5 + 10 + 10) * 4 + 2 = 102.
        int depth = (baseU + 9 + 1 + (baseV + 9)) * 4 + 2;
        // Scans from the nearest layer to the farthest, so commands are stored nearest first; the
        // loop also ends once depth reaches minDepth, because nothing behind that point would be
        // drawn.
        for (int layer = 9; layer >= 0 && depth > minDepth; --layer) {
            final int scanTile = this.scanTile(baseU + layer + 1, baseV + layer, layer);
            // Tile piece in the lower four rows (coverage bit 1), 7 pixels wide, offset one pixel
            // right when parity is 0.
            if (scanTile != -1 && (coverMask & 0x1) != 0x1 && depth > minDepth) {
                this.drawCommands[commandCount++] = depth;
                this.drawCommands[commandCount++] = 0;
                this.drawCommands[commandCount++] = 7 * parity;
                this.drawCommands[commandCount++] = scanTile * 8;
                this.drawCommands[commandCount++] = 7;
                this.drawCommands[commandCount++] = 4;
                this.drawCommands[commandCount++] = screenX + (1 - parity);
                this.drawCommands[commandCount++] = screenY + 4;
                if (depth > maxDepth) {
                    maxDepth = depth;
                }
                coverMask |= this.getWallMaskC(scanTile) & 0x1;
                if (coverMask == 15) {
                    break;
                }
            }
            // The walls and remaining tiles of this layer sit 4 depth units farther back.
            depth -= 4;
            // Full 8x8 wall on the face chosen by parity.
            final int scanWall = this.scanWall(baseU + layer + parity, baseV + layer - parity, layer, 1 - parity);
            final int wallMaskA = this.getWallMaskA(scanWall);
            if (scanWall != -1 && (coverMask & wallMaskA) != wallMaskA && depth > minDepth) {
                this.drawCommands[commandCount++] = depth;
                this.drawCommands[commandCount++] = 1;
                this.drawCommands[commandCount++] = 0;
                this.drawCommands[commandCount++] = scanWall * 8;
                this.drawCommands[commandCount++] = 8;
                this.drawCommands[commandCount++] = 8;
                this.drawCommands[commandCount++] = screenX;
                this.drawCommands[commandCount++] = screenY;
                if (depth > maxDepth) {
                    maxDepth = depth;
                }
                coverMask |= this.getWallMaskB(scanWall);
                if (coverMask == 15) {
                    break;
                }
            }
            // Full-height tile piece over coverage bits 0x6, taking its source column from the
            // opposite half to the first piece.
            final int scanTile2 = this.scanTile(baseU + layer + parity, baseV + layer - parity, layer);
            if (scanTile2 != -1 && (coverMask & 0x6) != 0x6 && depth > minDepth) {
                this.drawCommands[commandCount++] = depth;
                this.drawCommands[commandCount++] = 0;
                this.drawCommands[commandCount++] = 7 * (1 - parity);
                this.drawCommands[commandCount++] = scanTile2 * 8;
                this.drawCommands[commandCount++] = 7;
                this.drawCommands[commandCount++] = 8;
                this.drawCommands[commandCount++] = screenX + parity;
                this.drawCommands[commandCount++] = screenY;
                if (depth > maxDepth) {
                    maxDepth = depth;
                }
                coverMask |= this.getWallMaskC(scanTile2) & 0x6;
                if (coverMask == 15) {
                    break;
                }
            }
            depth -= 4;
            // The top four source rows of a wall from the layer below land in the cell's lower
            // half, so both of its masks are shifted right by two.
            final int scanWall2 = this.scanWall(baseU + layer, baseV + layer - 1, layer - 1, parity);
            final int maskLower = this.getWallMaskA(scanWall2) >> 2;
            if (scanWall2 != -1 && (coverMask & maskLower) != maskLower && depth > minDepth) {
                this.drawCommands[commandCount++] = depth;
                this.drawCommands[commandCount++] = 1;
                this.drawCommands[commandCount++] = 0;
                this.drawCommands[commandCount++] = scanWall2 * 8;
                this.drawCommands[commandCount++] = 8;
                this.drawCommands[commandCount++] = 4;
                this.drawCommands[commandCount++] = screenX;
                this.drawCommands[commandCount++] = screenY + 4;
                if (depth > maxDepth) {
                    maxDepth = depth;
                }
                coverMask |= this.getWallMaskB(scanWall2) >> 2;
                if (coverMask == 15) {
                    break;
                }
            }
            // Source rows 4 to 7 of this layer's wall at the same position land in the cell's
            // upper half, so its masks are shifted left by two and kept to 0xC.
            final int scanWall3 = this.scanWall(baseU + layer, baseV + layer - 1, layer, parity);
            final int maskUpper = this.getWallMaskA(scanWall3) << 2 & 0xC;
            if (scanWall3 != -1 && (coverMask & maskUpper) != maskUpper && depth > minDepth) {
                this.drawCommands[commandCount++] = depth;
                this.drawCommands[commandCount++] = 1;
                this.drawCommands[commandCount++] = 0;
                this.drawCommands[commandCount++] = scanWall3 * 8 + 4;
                this.drawCommands[commandCount++] = 8;
                this.drawCommands[commandCount++] = 4;
                this.drawCommands[commandCount++] = screenX;
                this.drawCommands[commandCount++] = screenY;
                if (depth > maxDepth) {
                    maxDepth = depth;
                }
                coverMask |= this.getWallMaskB(scanWall3) << 2 & 0xC;
                if (coverMask == 15) {
                    break;
                }
            }
            // Upper-half tile piece (coverage bit 8), taken from the lower four rows of the tile's
            // source band.
            final int scanTile3 = this.scanTile(baseU + layer, baseV + layer - 1, layer);
            if (scanTile3 != -1 && (coverMask & 0x8) != 0x8 && depth > minDepth) {
                this.drawCommands[commandCount++] = depth;
                this.drawCommands[commandCount++] = 0;
                this.drawCommands[commandCount++] = 7 * parity;
                this.drawCommands[commandCount++] = scanTile3 * 8 + 4;
                this.drawCommands[commandCount++] = 7;
                this.drawCommands[commandCount++] = 4;
                this.drawCommands[commandCount++] = screenX + (1 - parity);
                this.drawCommands[commandCount++] = screenY;
                if (depth > maxDepth) {
                    maxDepth = depth;
                }
                coverMask |= this.getWallMaskC(scanTile3) & 0x8;
                if (coverMask == 15) {
                    break;
                }
            }
        }
        // Indexes by screenX >> 3 and screenY >> 3, so this is only meaningful with buffer
        // coordinates, as blitBuffer supplies.
        if (storeDepth) {
            this.depthBuffer[(screenX >> 3) + (screenY >> 3) * this.bufferCols] = maxDepth;
        }
        // The clip keeps sprite images, which can be larger than the cell, inside this 8x8 square.
        if (spriteCount > 0) {
            graphics.setClip(screenX, screenY, 8, 8);
        }
        // draw back to front, interleaving sprites that lie behind each command
        while (commandCount > 0) {
            final int destY = this.drawCommands[--commandCount];
            final int destX = this.drawCommands[--commandCount];
            final int height = this.drawCommands[--commandCount];
            final int width = this.drawCommands[--commandCount];
            final int srcY = this.drawCommands[--commandCount];
            final int srcX = this.drawCommands[--commandCount];
            final int kind = this.drawCommands[--commandCount];
            final int commandDepth = this.drawCommands[--commandCount];
            // Before each piece, draws every remaining sprite that lies behind it, taking sprites
            // from the array end, farthest first.
            while (spriteCount > 0 && this.visibleSprites[spriteCount - 1].getDepthOffset((tileX << 3) + 4) < commandDepth) {
                final SpriteNode sprite = this.visibleSprites[--spriteCount];
                final int spriteLeft = sprite.centerX - sprite.offsetX;
                final int spriteTop = sprite.baseY - sprite.offsetY;
                // Places the sprite by adding to screenX the gap between the sprite's world left
                // edge and the cell's world left edge.
                GameUtils.drawImageRegion(graphics, sprite.image, sprite.imageX, sprite.imageY, sprite.imageWidth, sprite.imageHeight, sprite.mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, screenX - ((tileX << 3) - spriteLeft), screenY - ((tileY << 3) - spriteTop), Graphics.TOP | Graphics.LEFT);
            }
            if (kind == 1) {
                // A srcY at or beyond 1816 matches none of the three ranges and draws nothing.
                if (srcY >= 0 && srcY < MapRenderer.wallBounds[0]) {
                    GameUtils.drawImageRegion(graphics, MapRenderer.wallImages[0], srcX, srcY, width, height, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
                }
                else if (srcY >= MapRenderer.wallBounds[0] && srcY < MapRenderer.wallBounds[1]) {
                    GameUtils.drawImageRegion(graphics, MapRenderer.wallImages[1], srcX, srcY - MapRenderer.wallBounds[0], width, height, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
                }
                else if (srcY >= MapRenderer.wallBounds[1] && srcY < MapRenderer.wallBounds[2]) {
                    GameUtils.drawImageRegion(graphics, MapRenderer.wallImages[2], srcX, srcY - MapRenderer.wallBounds[1], width, height, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                GameUtils.drawImageRegion(graphics, this.tilesetImage, srcX, srcY, width, height, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Sprites nearer than every map piece are drawn last, on top.
        while (spriteCount > 0) {
            final SpriteNode sprite = this.visibleSprites[--spriteCount];
            final int spriteLeft = sprite.centerX - sprite.offsetX;
            final int spriteTop = sprite.baseY - sprite.offsetY;
            GameUtils.drawImageRegion(graphics, sprite.image, sprite.imageX, sprite.imageY, sprite.imageWidth, sprite.imageHeight, sprite.mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, screenX - ((tileX << 3) - spriteLeft), screenY - ((tileY << 3) - spriteTop), Graphics.TOP | Graphics.LEFT);
        }
        // Resets the clip to the full buffer size whichever graphics was passed in, including the
        // screen when paint calls this.
        graphics.setClip(0, 0, this.bufferPixelWidth, this.bufferPixelHeight);
    }

    /**
     * Allocates buffers for a view of cols by rows cells plus the margin; for example, 20 by 30
     * gives 22 by 32 cells and 176 by 256 pixels, with the image itself 8 pixels larger on each
     * axis. The buffer stays blank until setView runs.
     */
    public final void setViewSize(final int cols, final int rows) {
        this.bufferCols = cols + 2;
        this.bufferRows = rows + 2;
        this.bufferPixelWidth = cols + 2 << 3;
        this.bufferPixelHeight = rows + 2 << 3;
        // Drops the old buffer first, so it is unreferenced while the new image is allocated.
        this.releaseBuffer();
        this.bufferImage = GameUtils.createBlankImage(this.bufferPixelWidth + 8, this.bufferPixelHeight + 8);
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.depthBuffer = new int[this.bufferCols * this.bufferRows];
    }

    /**
     * Drawing through renderTile's depth store, blitBuffer or paint needs setViewSize to run again
     * after this.
     */
    public final void releaseBuffer() {
        this.bufferImage = null;
        this.bufferGraphics = null;
        this.depthBuffer = null;
    }

    // redraws a region of the wrap-around back buffer cell by cell
    private void blitBuffer(int x, int y, final int width, int height) {
        // x and y are buffer pixel coordinates; one negative wrap left by redrawArea's % is undone
        // here.
        if (x < 0) {
            x += this.bufferPixelWidth;
        }
        if (y < 0) {
            y += this.bufferPixelHeight;
        }
        // startCol is the buffer column holding world column offsetX >> 3, and colBase is the
        // world column of buffer column 0 in this wrap; for example, offsetX 200 with 22 columns
        // gives startCol 3 and colBase 22.
        int startCol = (this.offsetX >> 3) % this.bufferCols;
        int startRow = (this.offsetY >> 3) % this.bufferRows;
        if (startCol < 0) {
            startCol += this.bufferCols;
        }
        if (startRow < 0) {
            startRow += this.bufferRows;
        }
        // During sub-cell scrolling the startCol column is replaced gradually: its rows above
        // splitRow already hold the next wrap's world column. For example, offsetX & 7 = 3 with 22
        // rows gives splitRow 8; splitCol does the same for the start row.
        final int splitRow = (this.offsetX & 0x7) * this.bufferRows >> 3;
        final int splitCol = (this.offsetY & 0x7) * this.bufferCols >> 3;
        final int colBase = (this.offsetX >> 3) - startCol;
        final int rowBase = (this.offsetY >> 3) - startRow;
        int bufferY = y;
        int stepY;
        for (; height > 0; height -= stepY) {
            // Advances to the next cell boundary or the end of the region, so each cell is
            // rendered once even when the region starts mid-cell.
            stepY = 8 - (bufferY & 0x7);
            if (stepY > height) {
                stepY = height;
            }
            int bufferX = x;
            int stepX;
            for (int remaining = width; remaining > 0; remaining -= stepX) {
                stepX = 8 - (bufferX & 0x7);
                if (stepX > remaining) {
                    stepX = remaining;
                }
                int cellTileX = colBase + (bufferX >> 3);
                int cellTileY = rowBase + (bufferY >> 3);
                // Columns left of startCol, and the part of startCol above splitRow, belong to the
                // next wrap and so show a world column one buffer width further right.
                if (bufferX >> 3 < startCol || bufferX >> 3 == startCol && bufferY >> 3 < splitRow) {
                    cellTileX += this.bufferCols;
                }
                if (bufferY >> 3 < startRow || bufferY >> 3 == startRow && bufferX >> 3 < splitCol) {
                    cellTileY += this.bufferRows;
                }
                // Redraws the whole cell with everything visible and stores its depth.
                this.renderTile(this.bufferGraphics, bufferX & ~0x7, bufferY & ~0x7, cellTileX, cellTileY, -1024, true);
                // Wraps back to buffer column 0 past the right edge.
                if ((bufferX += stepX) >= this.bufferPixelWidth) {
                    bufferX -= this.bufferPixelWidth;
                }
            }
            if ((bufferY += stepY) >= this.bufferPixelHeight) {
                bufferY -= this.bufferPixelHeight;
            }
        }
    }

    /**
     * Repaints the buffer cells under a world-pixel rectangle, such as a sprite's box. It is
     * clamped to world x from viewX - 16 up to viewX + bufferPixelWidth (and the same on y) and
     * then mapped into buffer coordinates; for example, x = viewX - 20 with width 30 becomes x =
     * viewX - 16 with width 26.
     */
    public final void redrawArea(int x, int y, int width, int height) {
        if (x < this.viewX - 16) {
            width -= this.viewX - 16 - x;
            x = this.viewX - 16;
        }
        if (x + width > this.viewX + this.bufferPixelWidth) {
            width = this.viewX + this.bufferPixelWidth - x;
        }
        // Returns here when the rectangle lies fully outside that span.
        if (width <= 0) {
            return;
        }
        if (y < this.viewY - 16) {
            height -= this.viewY - 16 - y;
            y = this.viewY - 16;
        }
        if (y + height > this.viewY + this.bufferPixelHeight) {
            height = this.viewY + this.bufferPixelHeight - y;
        }
        if (height <= 0) {
            return;
        }
        this.blitBuffer(x % this.bufferPixelWidth, y % this.bufferPixelHeight, width, height);
    }

    /**
     * Jumps to world pixel (viewX, viewY) and redraws the whole buffer, with the buffer origin one
     * cell up and left of the view; setViewSize must already have run.
     */
    public final void setView(final int viewX, final int viewY) {
        this.viewX = viewX;
        this.viewY = viewY;
        this.offsetX = viewX - 8;
        this.offsetY = viewY - 8;
        this.blitBuffer(0, 0, this.bufferPixelWidth, this.bufferPixelHeight);
    }

    // scrolls at most one cell per step and redraws only the newly exposed strip
    public final void scrollTo(final int targetX, final int targetY) {
        // Moves left to the previous multiple of 8 or to the target, whichever is closer; for
        // example, viewX 19 steps 3 to 16, then 8 to 8.
        while (this.viewX > targetX) {
            int step = this.viewX - (this.viewX - 1 & 0xFFFFFFF8);
            if (step > this.viewX - targetX) {
                step = this.viewX - targetX;
            }
            this.viewX -= step;
            this.offsetX -= step;
            // offsetX is updated before blitBuffer so the split reflects the new position. The
            // strip is the pixel span between the new and old splits in column offsetX & ~7; for
            // example, with 22 rows and the fraction dropping from 3 to 2, it covers y 40 to 64.
            final int stripStart = (this.offsetX & 0x7) * this.bufferRows & 0xFFFFFFF8;
            final int stripEnd = ((this.offsetX & 0x7) + step) * this.bufferRows & 0xFFFFFFF8;
            this.blitBuffer((this.offsetX & 0xFFFFFFF8) % this.bufferPixelWidth, stripStart, 8, stripEnd - stripStart);
        }
        while (this.viewX < targetX) {
            // Moves right to the next multiple of 8 or to the target; for example, viewX 19 steps
            // 5 to 24.
            int step = (this.viewX + 8 & 0xFFFFFFF8) - this.viewX;
            if (step > targetX - this.viewX) {
                step = targetX - this.viewX;
            }
            this.viewX += step;
            // The strip bounds use the fraction from before the move, so they must be computed
            // before offsetX grows.
            final int stripStart = (this.offsetX & 0x7) * this.bufferRows & 0xFFFFFFF8;
            final int stripEnd = ((this.offsetX & 0x7) + step) * this.bufferRows & 0xFFFFFFF8;
            this.offsetX += step;
            // The strip lies in the column that was first before the move, whose rows above the
            // new split blitBuffer now maps to the next wrap.
            this.blitBuffer((this.offsetX - step & 0xFFFFFFF8) % this.bufferPixelWidth, stripStart, 8, stripEnd - stripStart);
        }
        // Vertical scrolling mirrors the horizontal case with rows and columns swapped, so each
        // strip is a horizontal run across one buffer row.
        while (this.viewY > targetY) {
            int step = this.viewY - (this.viewY - 1 & 0xFFFFFFF8);
            if (step > this.viewY - targetY) {
                step = this.viewY - targetY;
            }
            this.viewY -= step;
            this.offsetY -= step;
            final int stripStart = (this.offsetY & 0x7) * this.bufferCols & 0xFFFFFFF8;
            final int stripEnd = ((this.offsetY & 0x7) + step) * this.bufferCols & 0xFFFFFFF8;
            this.blitBuffer(stripStart, (this.offsetY & 0xFFFFFFF8) % this.bufferPixelHeight, stripEnd - stripStart, 8);
        }
        while (this.viewY < targetY) {
            int step = (this.viewY + 8 & 0xFFFFFFF8) - this.viewY;
            if (step > targetY - this.viewY) {
                step = targetY - this.viewY;
            }
            this.viewY += step;
            final int stripStart = (this.offsetY & 0x7) * this.bufferCols & 0xFFFFFFF8;
            final int stripEnd = ((this.offsetY & 0x7) + step) * this.bufferCols & 0xFFFFFFF8;
            this.offsetY += step;
            this.blitBuffer(stripStart, (this.offsetY - step & 0xFFFFFFF8) % this.bufferPixelHeight, stripEnd - stripStart, 8);
        }
    }

    /**
     * Pushes the node onto the head of the sprite list; the node must not already be in the list,
     * since its links are overwritten. With redraw set, a sprite without hasShadow, which lives in
     * the buffer, gets the cells under its box repainted now; hasShadow sprites are drawn by paint
     * on every frame instead.
     */
    public final synchronized void addSprite(final SpriteNode spriteNode, final boolean redraw) {
        if (this.spriteHead != null) {
            this.spriteHead.parent = spriteNode;
        }
        spriteNode.left = this.spriteHead;
        spriteNode.parent = null;
        this.spriteHead = spriteNode;
        if (redraw && !spriteNode.hasShadow) {
            this.redrawArea(spriteNode.centerX - spriteNode.offsetX, spriteNode.baseY - spriteNode.offsetY, spriteNode.imageWidth, spriteNode.imageHeight);
        }
    }

    /**
     * Unlinks the node from its neighbours, moving the head if it had no predecessor; the node
     * must be in this list, and its own left and parent fields are not cleared. With redraw set,
     * the cells under its current box are repainted without it.
     */
    public final synchronized void removeSprite(final SpriteNode spriteNode, final boolean redraw) {
        if (spriteNode.left != null) {
            spriteNode.left.parent = spriteNode.parent;
        }
        if (spriteNode.parent == null) {
            this.spriteHead = spriteNode.left;
        }
        else {
            spriteNode.parent.left = spriteNode.left;
        }
        if (redraw && !spriteNode.hasShadow) {
            this.redrawArea(spriteNode.centerX - spriteNode.offsetX, spriteNode.baseY - spriteNode.offsetY, spriteNode.imageWidth, spriteNode.imageHeight);
        }
    }

    // compares depth at the middle of the horizontal overlap; 0 if the sprites don't overlap
    private int compareSprites(final SpriteNode spriteNode, final SpriteNode spriteNode2) {
        final int left = spriteNode.centerX - spriteNode.offsetX;
        final int right = spriteNode.centerX + (spriteNode.imageWidth - spriteNode.offsetX) - 1;
        final int top = spriteNode.baseY - spriteNode.offsetY;
        final int bottom = spriteNode.baseY + (spriteNode.imageHeight - spriteNode.offsetY) - 1;
        final int left2 = spriteNode2.centerX - spriteNode2.offsetX;
        final int right2 = spriteNode2.centerX + (spriteNode2.imageWidth - spriteNode2.offsetX) - 1;
        final int top2 = spriteNode2.baseY - spriteNode2.offsetY;
        final int bottom2 = spriteNode2.baseY + (spriteNode2.imageHeight - spriteNode2.offsetY) - 1;
        // Boxes here are inclusive, hence the -1 on right and bottom; sprites that do not overlap
        // on both axes are left unordered.
        if (right < left2 || right2 < left || bottom < top2 || bottom2 < top) {
            return 0;
        }
        int overlapSum;
        // overlapSum is the sum of the horizontal overlap's two ends, so >> 1 gives its middle
        // column; for example, spans 10..29 and 20..49 give 20 + 29 = 49, which is column 24.
        if (left >= left2 && right <= right2) {
            overlapSum = left + right;
        }
        else if (left <= left2 && right >= right2) {
            overlapSum = left2 + right2;
        }
        else if (right < right2) {
            overlapSum = left2 + right;
        }
        else {
            overlapSum = left + right2;
        }
        final int depthOffset = spriteNode.getDepthOffset(overlapSum >> 1);
        final int depthOffset2 = spriteNode2.getDepthOffset(overlapSum >> 1);
        // Returns -1 when the first sprite is farther, meaning it has the smaller depth at that
        // column.
        if (depthOffset < depthOffset2) {
            return -1;
        }
        if (depthOffset > depthOffset2) {
            return 1;
        }
        return 0;
    }

    // topologically sorts the visible shadowed sprites by depth into spriteList
    public final synchronized void orderSprites() {
        this.spriteList.removeAllElements();
        SpriteNode right = null;
        // Chains through right each hasShadow sprite whose box touches the visible area, resetting
        // its edge list and sortKey, the count of sprites that must be drawn before it.
        for (SpriteNode spriteNode = this.spriteHead; spriteNode != null; spriteNode = spriteNode.left) {
            final int minX = spriteNode.centerX - spriteNode.offsetX;
            final int maxX = spriteNode.centerX + (spriteNode.imageWidth - spriteNode.offsetX);
            final int minY = spriteNode.baseY - spriteNode.offsetY;
            final int maxY = spriteNode.baseY + (spriteNode.imageHeight - spriteNode.offsetY);
            if (spriteNode.hasShadow) {
                if (maxX > this.viewX && maxY > this.viewY) {
                    if (minX < this.viewX + this.bufferPixelWidth - 16 && minY < this.viewY + this.bufferPixelHeight - 16) {
                        spriteNode.children.removeAllElements();
                        spriteNode.sortKey = 0;
                        spriteNode.right = right;
                        right = spriteNode;
                    }
                }
            }
        }
        // Compares every pair once, adding an edge from the farther sprite to the nearer one and
        // counting it on the nearer; the cost is quadratic in the number of visible sprites.
        for (SpriteNode first = right; first != null; first = first.right) {
            for (SpriteNode second = first.right; second != null; second = second.right) {
                final int result = this.compareSprites(first, second);
                if (result < 0) {
                    first.children.addElement(second);
                    ++second.sortKey;
                }
                if (result > 0) {
                    second.children.addElement(first);
                    ++first.sortKey;
                }
            }
        }
        // left and left2 are the head and tail of a queue linked through next, seeded with the
        // sprites whose sortKey is 0.
        SpriteNode left = null;
        SpriteNode left2 = null;
        for (SpriteNode candidate = right; candidate != null; candidate = candidate.right) {
            if (candidate.sortKey == 0) {
                if (left != null) {
                    left2.next = candidate;
                }
                else {
                    left = candidate;
                }
                left2 = candidate;
            }
        }
        // Takes sprites from the queue in order and appends each to spriteList, then queues any
        // child whose count reaches zero, so each listed sprite follows every listed sprite found
        // behind it.
        while (left != null) {
            final SpriteNode next = left;
            left = left.next;
            next.next = null;
            this.spriteList.addElement(next);
            for (int i = 0; i < next.children.size(); ++i) {
                final SpriteNode child = (SpriteNode)next.children.elementAt(i);
                if (--child.sortKey == 0) {
                    if (left != null) {
                        left2.next = child;
                    }
                    else {
                        left = child;
                    }
                    left2 = child;
                }
            }
        }
    }

    /**
     * Draws one frame: the buffer, then each hasShadow sprite back to front, each followed by a
     * repaint of the cells that hold something nearer than that sprite. setViewSize and setView
     * must already have run.
     */
    public final synchronized void paint(final Graphics graphics) {
        // Screen (0, 0) shows buffer pixel (wrapX, wrapY), and up to two copies per axis fill the
        // wrap seam; for example, bufferPixelWidth 176 and viewX 200 give wrapX 24, with copies at
        // -24 and 152.
        int wrapY = this.viewY % this.bufferPixelHeight;
        int wrapX = this.viewX % this.bufferPixelWidth;
        if (wrapY < 0) {
            wrapY += this.bufferPixelHeight;
        }
        if (wrapX < 0) {
            wrapX += this.bufferPixelWidth;
        }
        // The visible area is the buffer size minus 16, that is, without the two margin cells.
        for (int drawY = -wrapY; drawY < this.bufferPixelHeight - 16; drawY += this.bufferPixelHeight) {
            for (int drawX = -wrapX; drawX < this.bufferPixelWidth - 16; drawX += this.bufferPixelWidth) {
                GameUtils.drawImageAt(graphics, this.bufferImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
        this.orderSprites();
        final Enumeration elements = this.spriteList.elements();
        while (elements.hasMoreElements()) {
            final SpriteNode spriteNode = (SpriteNode)elements.nextElement();
            if (spriteNode.hasShadow) {
                final int left = spriteNode.centerX - spriteNode.offsetX;
                final int right = spriteNode.centerX + (spriteNode.imageWidth - spriteNode.offsetX);
                final int top = spriteNode.baseY - spriteNode.offsetY;
                final int bottom = spriteNode.baseY + (spriteNode.imageHeight - spriteNode.offsetY);
                if (right > this.viewX && bottom > this.viewY) {
                    if (left < this.viewX + this.bufferPixelWidth - 16 && top < this.viewY + this.bufferPixelHeight - 16) {
                        GameUtils.drawImageRegion(graphics, spriteNode.image, spriteNode.imageX, spriteNode.imageY, spriteNode.imageWidth, spriteNode.imageHeight, spriteNode.mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, spriteNode.centerX - spriteNode.offsetX - this.viewX, spriteNode.baseY - spriteNode.offsetY - this.viewY, Graphics.TOP | Graphics.LEFT);
                        // redraw the map cells that lie in front of the sprite
                        for (int firstX = left & 0xFFFFFFF8, lastX = right - 1 & 0xFFFFFFF8, firstY = top & 0xFFFFFFF8, lastY = bottom - 1 & 0xFFFFFFF8, cellX = firstX; cellX <= lastX; cellX += 8) {
                            // Skips cells of the sprite that fall off screen.
                            if (cellX > this.viewX - 8 && cellX < this.viewX + this.bufferPixelWidth - 16) {
                                int col = (cellX >> 3) % this.bufferCols;
                                if (col < 0) {
                                    col += this.bufferCols;
                                }
                                // Samples the sprite's depth at this column's centre, the same way
                                // renderTile does.
                                final int depthOffset = spriteNode.getDepthOffset(cellX + 4);
                                for (int cellY = firstY; cellY <= lastY; cellY += 8) {
                                    if (cellY > this.viewY - 8 && cellY < this.viewY + this.bufferPixelHeight - 16) {
                                        int row = (cellY >> 3) % this.bufferRows;
                                        if (row < 0) {
                                            row += this.bufferRows;
                                        }
                                        // Repaints the cell on screen only if something in it is
                                        // nearer than the sprite; passing the sprite's depth as
                                        // minDepth makes renderTile draw just those nearer pieces
                                        // over it.
                                        if (depthOffset < this.depthBuffer[col + row * this.bufferCols]) {
                                            this.renderTile(graphics, cellX - this.viewX, cellY - this.viewY, cellX >> 3, cellY >> 3, depthOffset, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
