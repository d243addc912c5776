import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game data into src/main/resources (run from the repo root):
 * javac -d target/tools tools/*.java && java -cp target/tools GameData
 *
 * Art is placeholder: flat colours, one for floor, walls, objects and Sims. Every run writes the same bytes.
 * The lot object lists global_data/34565..34569 are hand-written text; this only checks them against the maps.
 */
public class GameData {

    /**
     * Relative to the working directory, which is why the tool runs from the repo root.
     */
    static final String OUT = "src/main/resources";

    // colours
    static final int VOID = 0x202020, FLOOR = 0xD8C8A0, GRASS = 0x6FA040;
    static final int WALL_TOP = 0xC8C8DC, WALL_LEFT = 0x7C7C98, WALL_RIGHT = 0xA4A4BC;
    static final int OBJ_TOP = 0xD09050, OBJ_LEFT = 0x804820, OBJ_RIGHT = 0xA86830;
    static final int SALE_TOP = 0xC8C8C8, SALE_LEFT = 0x808080, SALE_RIGHT = 0xA0A0A0;
    static final int SIM_A = 0x3060E0, SIM_B = 0xC040A0, SIM_NEIGHBOUR = 0xE08020, SIM_FACE = 0x202020;
    static final int UI_OFF = 0x909090, UI_ON = 0xFBED05, UI_BORDER = 0x303818, WHITE = 0xFFFFFF;

    // strips (36000..36999): one /global_data file each
    static final int STRIP_SIM_A = 36000, STRIP_SIM_B = 36001, STRIP_SIM_NEIGHBOUR = 36002;
    static final int STRIP_1X1 = 36010, STRIP_1X2 = 36011, STRIP_2X1 = 36012, STRIP_2X2 = 36013;
    static final int STRIP_FOR_SALE = 36014, STRIP_DOOR = 36015;

    /**
     * writeLots reads the lot lists already under OUT. A failed check throws partway through,
     * leaving the files written before it.
     */
    public static void main(String[] args) throws IOException {
        Tables.write(OUT);
        writeDialogStrips();
        writeEffectStrips();
        writeTileSet();
        writeLots();
        writeSimStrips();
        writeObjectStrips();
        writeAppearances();
        writeImages();
        writeSounds();
    }

    // ---------------------------------------------------------------- images

    /** An ARGB picture; 0 is transparent. */
    static class Img {
        final int w, h;
        final int[] px;

        Img(int w, int h) {
            this.w = w;
            this.h = h;
            // Zero-filled, so a new picture is fully transparent.
            px = new int[w * h];
        }

        Img(int w, int h, int rgb) {
            this(w, h);
            rect(0, 0, w, h, rgb);
        }

        /**
         * Clips to the picture. -1 clears to transparent; any other value is drawn opaque, so 0
         * gives opaque black.
         */
        Img rect(int x, int y, int rw, int rh, int rgb) {
            for (int j = Math.max(0, y); j < Math.min(h, y + rh); j++) {
                for (int i = Math.max(0, x); i < Math.min(w, x + rw); i++) {
                    px[j * w + i] = rgb == -1 ? 0 : 0xFF000000 | rgb;
                }
            }
            return this;
        }

        /** A triangle filling the picture, pointing up (0), down (1), left (2) or right (3). */
        Img arrow(int dir, int rgb) {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    // a is the position across the axis, along the position on it; side is the
                    // width across, len the length along.
                    int a = dir < 2 ? i : j, along = dir < 2 ? j : i, side = dir < 2 ? w : h, len = dir < 2 ? h : w;
                    int t = dir == 0 || dir == 2 ? along : len - 1 - along; // 0 at the tip
                    // |2a + 1 - side| is twice a pixel centre's distance from the middle. The
                    // allowed half-width grows with t. For a 10 x 10 arrow pointing up: row 0
                    // gives a limit of 1, filling columns 4 and 5; row 9 gives 10, filling all
                    // ten.
                    if (Math.abs(2 * a + 1 - side) <= (t + 1) * side / len) {
                        px[j * w + i] = 0xFF000000 | rgb;
                    }
                }
            }
            return this;
        }

        /** Copies p into this at (x, y). */
        Img paste(Img p, int x, int y) {
            // p must lie fully inside this picture at (x, y). The index does not clip, so a column
            // past the right edge lands in the next row. Transparent pixels of p are skipped.
            for (int j = 0; j < p.h; j++) {
                for (int i = 0; i < p.w; i++) {
                    if (p.px[j * p.w + i] != 0) {
                        px[(y + j) * w + x + i] = p.px[j * p.w + i];
                    }
                }
            }
            return this;
        }
    }

    /** A box standing on sx x sy tiles, seen as MapRenderer draws tiles: 32 x 16 pixels a tile. */
    static Img box(int sx, int sy, int height, int top, int left, int right) {
        // Works in doubled units so x = 2i + 1 falls on a column's middle. The footprint diamond
        // is 16 (sx + sy) wide and 8 (sx + sy) high; the side faces hang height pixels below it.
        Img img = new Img(16 * (sx + sy), 8 * (sx + sy) + height);
        for (int i = 0; i < img.w; i++) {
            int x = 2 * i + 1; // twice the column's middle
            // For a 1 x 1 box, column 15 (x = 31) gives a top at 1 / 2 = 0 and a bottom at 31 / 2
            // = 15. Its top face covers rows 0..14 and its side starts at row 15.
            int yTop = x < 32 * sy ? 16 * sy - x / 2 : (x - 32 * sy) / 2;
            int yBottom = x < 32 * sx ? 16 * sy + x / 2 : 16 * (sx + sy) - (x - 32 * sx) / 2;
            yTop /= 2;
            yBottom /= 2;
            img.rect(i, yTop, 1, yBottom - yTop, top);
            // Columns left of the footprint's bottom corner (x < 32 sx) show the left face, the
            // rest the right face.
            img.rect(i, yBottom, 1, height, x < 32 * sx ? left : right);
        }
        return img;
    }

    static byte[] png(Img img) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < img.h; y++) {
            // PNG needs a filter byte before every row.
            raw.write(0); // filter: none
            for (int x = 0; x < img.w; x++) {
                int c = img.px[y * img.w + x];
                // The ARGB int goes out as R, G, B, A; write keeps only the low 8 bits of each
                // shift.
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
                raw.write(c >>> 24);
            }
        }
        // Deflater's default output is a zlib stream, the form IDAT requires.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // One deflate call fills at most buf, so it loops until all input is compressed.
        while (!deflater.finished()) {
            zipped.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(img.w);
        h.writeInt(img.h);
        // Bit depth 8, colour type 6 (RGBA), then deflate compression, standard filtering and no
        // interlace.
        h.write(new byte[] {8, 6, 0, 0, 0}); // 8 bits, RGBA
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and its data, not the length.
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- strips

    /** A strip frame: its picture and its hot spot (ImageStrip: the point placed at the sprite's position). */
    static class Frame {
        final Img img;
        final int hotX, hotY;

        Frame(Img img, int hotX, int hotY) {
            this.img = img;
            this.hotX = hotX;
            this.hotY = hotY;
        }

        Frame(Img img) {
            this(img, 0, 0);
        }
    }

    /**
     * ImageStrip format: 2-byte PNG length, PNG, column count, per column: width, frame count, per frame: height,
     * hot spot count, hot spots (type, 2-byte x, 2-byte y). Here each frame is a column of its own.
     */
    static void writeStrip(int id, Frame[] frames) throws IOException {
        // Widths and heights go out as single bytes, and so does the column count, so a strip
        // holds at most 255 frames.
        int width = 0, height = 0;
        for (Frame f : frames) {
            check(f.img.w < 256 && f.img.h < 256, "strip " + id + ": frame larger than 255");
            width += f.img.w;
            height = Math.max(height, f.img.h);
        }
        // Frames sit side by side, left to right. The reader finds each one by adding the earlier
        // widths, so both loops must keep the same order. Shorter frames leave transparent space
        // below them.
        Img sheet = new Img(width, height);
        int x = 0;
        for (Frame f : frames) {
            sheet.paste(f.img, x, 0);
            x += f.img.w;
        }
        byte[] image = png(sheet);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two bytes, so the compressed sheet must stay below 65536 bytes.
        out.writeShort(image.length);
        out.write(image);
        out.writeByte(frames.length);
        for (Frame f : frames) {
            // Per column: width, 1 frame, height, 1 hot spot.
            out.writeByte(f.img.w);
            out.writeByte(1);
            out.writeByte(f.img.h);
            out.writeByte(1);
            out.writeByte(0); // hot spot type
            out.writeShort(f.hotX);
            out.writeShort(f.hotY);
        }
        write("global_data/" + id, bytes.toByteArray());
    }

    /**
     * DialogBox.frameSet 34795: 0 the centre cursor, 1 the arrow over a named object, 2 unused, 3..6 the scroll
     * arrows up, down, left, right and 7..10 the same lit (Lot.paintCorners, DialogBox scrolling), 11 "no" chosen,
     * 12 "no" / the single button, 13 "yes" chosen, 14 "yes" (square: DialogBox uses the height as the width).
     * DialogBox.borderFrames 34796: 8 squares of the border width, corners and sides.
     */
    static void writeDialogStrips() throws IOException {
        // Indices are fixed by the readers listed above; reordering moves every cursor and button.
        Frame[] set = new Frame[15];
        set[0] = new Frame(new Img(7, 7).rect(3, 0, 1, 7, WHITE).rect(0, 3, 7, 1, WHITE));
        set[1] = new Frame(new Img(9, 7).arrow(1, UI_ON));
        set[2] = new Frame(new Img(8, 8, UI_OFF));
        for (int dir = 0; dir < 4; dir++) {
            set[3 + dir] = new Frame(new Img(10, 10).arrow(dir, UI_OFF));
            set[7 + dir] = new Frame(new Img(10, 10).arrow(dir, UI_ON));
        }
        set[11] = new Frame(new Img(16, 16, 0xE03030).rect(3, 3, 10, 10, WHITE).rect(5, 5, 6, 6, 0xE03030));
        set[12] = new Frame(new Img(16, 16, 0x802020).rect(5, 5, 6, 6, UI_OFF));
        set[13] = new Frame(new Img(16, 16, 0x30C030).rect(3, 3, 10, 10, WHITE).rect(5, 5, 6, 6, 0x30C030));
        set[14] = new Frame(new Img(16, 16, 0x207020).rect(5, 5, 6, 6, UI_OFF));
        writeStrip(34795, set);

        Frame[] border = new Frame[8];
        for (int i = 0; i < 8; i++) {
            border[i] = new Frame(new Img(6, 6, UI_BORDER));
        }
        writeStrip(34796, border);
    }

    /**
     * EdithObject: the speech bubble 34540 (placed by its top left corner), the thought cloud 34858 and its seven
     * contents (by emotion 0..6). Cloud and contents hang over a Sim's head: their hot spot is below and left of them.
     */
    static void writeEffectStrips() throws IOException {
        Frame[] bubble = new Frame[3];
        for (int i = 0; i < 3; i++) {
            bubble[i] = new Frame(new Img(16, 12, WHITE).rect(3 + 4 * i, 5, 2, 2, SIM_FACE));
        }
        writeStrip(34540, bubble);
        writeStrip(34858, new Frame[] {
            new Frame(new Img(28, 20, WHITE).rect(0, 0, 2, 2, -1).rect(26, 0, 2, 2, -1), 8, 29),
            new Frame(new Img(28, 20, WHITE).rect(0, 18, 2, 2, -1).rect(26, 18, 2, 2, -1), 8, 29)});
        // Listed by emotion 0..6; the colours run parallel.
        int[] contents = {34850, 34852, 34857, 34855, 34853, 34856, 34849};
        int[] colours = {0xE02020, 0xF08000, 0xE0D000, 0x20B020, 0x00B0C0, 0x2040E0, 0x9030C0};
        for (int i = 0; i < contents.length; i++) {
            // 7, 5 inside the cloud: the cloud's hot spot less that
            writeStrip(contents[i], new Frame[] {new Frame(new Img(14, 10, colours[i]), 8 - 7, 29 - 5)});
        }
    }

    // ---------------------------------------------------------------- tile set and lots

    // tile set rows (8 pixels high, two 7-pixel halves): MapTileSet.tileRows of them, then 32 map-edge rows
    static final int ROW_VOID = 0, ROW_FLOOR = 1, ROW_GRASS = 2, ROW_WALL_TOP = 3, TILE_ROWS = 4;
    // cell byte 0 (ground kinds, 1-based into the tile set's attributes)
    static final int GROUND_FLOOR = 1, GROUND_GRASS = 2;
    // walls: 2 layers high; wall picture 0 is the left face, 1 the right face
    static final int WALL_LAYERS = 2;

    /**
     * MapTileSet 34558: tile picture (14 wide), a 1 x 1 overlay picture, wall counts and their collision bits,
     * the ground kinds (4 tile rows each, one per quarter of a tile), then the wall stacks: layer count, per layer
     * the left then the right wall picture (1-based, 2 bytes), and the tile row of the top (0: none).
     * Walls: global_data/wall0.png (77 pictures of 8 x 8), wall1.png and wall2.png (75 each).
     */
    static void writeTileSet() throws IOException {
        // 8 * (4 + 32) = 288 rows.
        Img tiles = new Img(14, 8 * (TILE_ROWS + 32)); // the 32 map-edge rows stay transparent
        tiles.rect(0, 8 * ROW_VOID, 14, 8, VOID).rect(0, 8 * ROW_FLOOR, 14, 8, FLOOR);
        tiles.rect(0, 8 * ROW_GRASS, 14, 8, GRASS).rect(0, 8 * ROW_WALL_TOP, 14, 8, WALL_TOP);
        byte[] tileImage = png(tiles);
        byte[] overlay = png(new Img(1, 1));
        // 616 / 8 = 77 and 600 / 8 = 75, matching the three wall pictures written below.
        int wallPictures = 77 + 75 + 75;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(tileImage.length);
        out.write(tileImage);
        out.writeShort(overlay.length);
        out.write(overlay);
        out.writeShort(0);            // pictures below this cover one quarter of a cell
        out.writeShort(wallPictures); // pictures below this cover the whole cell
        out.writeShort(0);
        // One bit per wall picture, rounded up: (227 + 7) / 8 = 29 bytes.
        out.write(new byte[(wallPictures + 7) / 8]); // no wall picture is see-through
        // Two ground kinds, in the 1-based order of GROUND_FLOOR and GROUND_GRASS.
        out.writeByte(2);
        out.write(new byte[] {ROW_FLOOR, ROW_FLOOR, ROW_FLOOR, ROW_FLOOR});
        out.write(new byte[] {ROW_GRASS, ROW_GRASS, ROW_GRASS, ROW_GRASS});
        // A single wall stack, which lot cells name as 1.
        out.writeByte(1);
        out.writeByte(WALL_LAYERS);
        for (int layer = 0; layer < WALL_LAYERS; layer++) {
            for (int face = 0; face < 2; face++) {
                // Pictures 1 and 2 are wall0.png's first two, rows 0..7 (left face) and 8..15
                // (right face). Both layers use the same pair.
                out.writeShort(face + 1);
            }
        }
        out.writeByte(ROW_WALL_TOP);
        write("global_data/34558", bytes.toByteArray());

        // 77 pictures of 8 rows; only the second has the right-face colour.
        write("global_data/wall0.png", png(new Img(8, 616, WALL_LEFT).rect(0, 8, 8, 8, WALL_RIGHT)));
        write("global_data/wall1.png", png(new Img(8, 600, WALL_LEFT)));
        write("global_data/wall2.png", png(new Img(8, 600, WALL_LEFT)));
    }

    /**
     * The five lots: map width, height, and the house inside (first x, first y, last x, last y), walled around.
     * The front door (object 38) fills the wall gap at (18, 6); visitors come in at (18, 7), the player starts at
     * (19, 9), and the visitor spots (Tables.SPOTS) lie in x 14..24, y 9..16, which stays free floor.
     */
    static final int[][] LOTS = {
        {38, 28, 10, 7, 28, 19},
        {38, 28, 10, 7, 28, 20},
        {40, 30, 9, 7, 29, 20},
        {42, 30, 9, 7, 29, 20},
        {40, 32, 10, 7, 28, 21},
    };
    /**
     * Every house starts at y 7, so y 6 is its north wall row (lot[3] - 1). The door sits in a gap
     * there.
     */
    static final int DOOR_X = 18, DOOR_Y = 6;
    // what a lot tile is
    static final int HOUSE = 0, WALL = 1, GARDEN = 2;

    /**
     * IsoMap format: width, height (2 bytes each), 4 bytes a tile (ground kind, then the wall stacks of the tile's
     * right, lower and lower right quarter, 1-based), then PathNode's tables: width, height (2 bytes each), room
     * count, portal count, portal row length, room row length (a byte each), a room code a tile (bit 0x80: a portal),
     * the portals reachable from each room, padded with -1, and from each portal, and each portal's position.
     * There is no portal: the house is room 0, the garden room 1, and no path leads from one to the other.
     */
    static void writeLots() throws IOException {
        for (int lot = 0; lot < LOTS.length; lot++) {
            int[] l = LOTS[lot];
            int width = l[0], height = l[1];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(width);
            out.writeShort(height);
            // Row by row, the same order as the room codes below.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int kind = kindAt(l, x, y);
                    out.writeByte(kind == GARDEN ? GROUND_GRASS : GROUND_FLOOR);
                    int wall = kind == WALL ? 1 : 0;
                    // A wall tile carries stack 1 in all three quarters; 0 means no wall.
                    out.write(new byte[] {(byte) wall, (byte) wall, (byte) wall});
                }
            }
            out.writeShort(width);
            out.writeShort(height);
            // 2 rooms, 0 portals, portal row length 0, room row length 2.
            out.write(new byte[] {2, 0, 0, 2});
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Walls count as room 0 with the house. No tile has bit 0x80 set, since there
                    // is no portal.
                    out.writeByte(kindAt(l, x, y) == GARDEN ? 1 : 0);
                }
            }
            // Room row length 2 times 2 rooms: four -1 entries, meaning no portal is reachable.
            // Nothing is written per portal.
            out.write(new byte[] {-1, -1, -1, -1});
            write("global_data/" + (34560 + lot), bytes.toByteArray());
            checkObjectList(lot);
        }
    }

    /** HOUSE inside the house and in the door gap, WALL on the walls, GARDEN outside. */
    static int kindAt(int[] lot, int x, int y) {
        // Checked first so that the door gap reads as house, not wall.
        if (x == DOOR_X && y == DOOR_Y) {
            return HOUSE;
        }
        // One ring around the house bounds is wall and the rest is garden. In lot 0, x 10..28 is
        // house, x 9 and 29 are wall.
        if (x < lot[2] - 1 || y < lot[3] - 1 || x > lot[4] + 1 || y > lot[5] + 1) {
            return GARDEN;
        }
        if (x < lot[2] || y < lot[3] || x > lot[4] || y > lot[5]) {
            return WALL;
        }
        return HOUSE;
    }

    static boolean reserved(int x, int y) {
        // The visitors' entry tile (18, 7) and the rectangle of visitor spots.
        return x == DOOR_X && y == DOOR_Y + 1 || x >= 14 && x <= 24 && y >= 9 && y <= 16;
    }

    /**
     * Reads the hand-written object list of a lot and checks it: every object on free ground of the right kind
     * (the decorations 39..42 in the garden, the door in its gap, the rest in the house, off the visitors' area),
     * every free tile of the house in reach of the player at (19, 9), and so the routing slot that each object
     * in the house gives.
     */
    static void checkObjectList(int lot) throws IOException {
        int[] l = LOTS[lot];
        String name = "global_data/" + (34565 + lot);
        // trim drops a trailing '\r'. A blank line trims to "", which fails the NEWOBJECT test and
        // is skipped.
        String[] lines = new String(Files.readAllBytes(new File(OUT, name).toPath()), StandardCharsets.US_ASCII)
                .split("\n");
        // 0 means free; guids start at 7, so 0 never names an object.
        int[][] guidAt = new int[l[0]][l[1]];
        int[][] objects = new int[lines.length][];
        int count = 0;
        boolean[] seen = new boolean[43];
        for (String line : lines) {
            String[] f = line.trim().split(" +");
            if (!f[0].equals("NEWOBJECT")) {
                continue;
            }
            int guid = Integer.parseInt(f[1]), x = Integer.parseInt(f[2]), y = Integer.parseInt(f[3]);
            // The range test must come before seen[guid]; a guid outside 7..42 would index past
            // the 43 entries.
            check(guid >= 7 && guid <= 42 && !seen[guid], name + ": guid " + guid + " unknown or twice");
            seen[guid] = true;
            objects[count++] = new int[] {guid, x, y};
            // Only the first facing is placed; objects 10 and 18 occupy one tile either way.
            for (int[] t : footprint(guid, x, y, facings(guid)[0])) {
                // The bounds test guards the guidAt index and must stay first.
                check(t[0] >= 0 && t[1] >= 0 && t[0] < l[0] && t[1] < l[1] && guidAt[t[0]][t[1]] == 0,
                        name + ": guid " + guid + " off the map or on another object");
                int kind = kindAt(l, t[0], t[1]);
                check(guid >= 39 ? kind == GARDEN : guid == 38 ? t[0] == DOOR_X && t[1] == DOOR_Y
                        : kind == HOUSE && !reserved(t[0], t[1]), name + ": guid " + guid + " on the wrong ground");
                guidAt[t[0]][t[1]] = guid;
            }
        }
        // Objects 7..38 must each appear exactly once. The decorations 39..42 are optional.
        for (int guid = 7; guid <= 38; guid++) {
            check(seen[guid], name + ": guid " + guid + " missing");
        }
        // the tiles the player can walk to
        boolean[][] reached = new boolean[l[0]][l[1]];
        int[] queue = new int[l[0] * l[1]];
        int head = 0, tail = 0;
        // Packs x << 8 | y; this needs y < 256. A tile is marked when it is queued, so the queue
        // never exceeds width * height.
        queue[tail++] = 19 << 8 | 9;
        reached[19][9] = true;
        while (head < tail) {
            int x = queue[head] >> 8, y = queue[head++] & 255;
            int[][] next = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
            for (int[] n : next) {
                // Neighbours off the map read as GARDEN in kindAt before guidAt is touched. The
                // door tile is HOUSE but holds object 38, so it is never entered.
                if (kindAt(l, n[0], n[1]) == HOUSE && guidAt[n[0]][n[1]] == 0 && !reached[n[0]][n[1]]) {
                    reached[n[0]][n[1]] = true;
                    queue[tail++] = n[0] << 8 | n[1];
                }
            }
        }
        for (int x = 0; x < l[0]; x++) {
            for (int y = 0; y < l[1]; y++) {
                check(reached[x][y] || kindAt(l, x, y) != HOUSE || guidAt[x][y] != 0,
                        name + ": free tile " + x + "," + y + " out of reach");
            }
        }
        // the slot EdithObject.findSecondarySlot takes, the first one not on a wall or an object, must be in reach
        for (int i = 0; i < count; i++) {
            int guid = objects[i][0];
            if (guid >= 39) {
                continue;
            }
            // Every facing is checked, because 10 and 18 are shown in two.
            for (int facing : facings(guid)) {
                for (int[] s : secondaries(guid)) {
                    int[] p = {s[0], s[1]};
                    flip(p, facing);
                    int x = objects[i][1] + p[0], y = objects[i][2] + p[1];
                    // A slot in the garden also counts as the first free one, and then fails the
                    // check, since garden is never reached.
                    if (x >= 0 && y >= 0 && x < l[0] && y < l[1] && kindAt(l, x, y) != WALL && guidAt[x][y] == 0) {
                        check(reached[x][y], name + ": guid " + guid + " facing " + facing + ": slot out of reach");
                        // Only the first free slot must be reachable. If every slot is blocked,
                        // nothing is checked.
                        break;
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- objects and Sims

    /** Footprint (x, y tiles) of the objects 7..42; 0 is 1 x 1. */
    static int[] size(int guid) {
        switch (guid) {
            // The size before any facing is applied.
            case 11: case 22: case 24: return new int[] {2, 1}; // dining table, bathtub, sofa
            case 17: return new int[] {1, 2};                   // bed
            case 35: return new int[] {2, 2};                   // hot tub
            default: return new int[] {1, 1};
        }
    }

    /** The facings an object is shown in (EdithObject.parseItems, SimsApp.tryBuyItem). */
    static int[] facings(int guid) {
        // 10 and 18 show for sale in facing 0 and owned in facing 1; 30 is turned by 2.
        return guid == 10 || guid == 18 ? new int[] {0, 1} : guid == 30 ? new int[] {2} : new int[] {0};
    }

    /** IsoMap.applyFlips */
    static void flip(int[] u, int facing) {
        // Bit 0 swaps the axes and negates the new y (a quarter turn); bit 1 negates both. For (2,
        // 1): facing 1 gives (1, -2), facing 2 gives (-2, -1) and facing 3 gives (-1, 2).
        int z = (facing & 1) == 1 ? u[1] : u[0];
        int t = (facing & 1) == 1 ? -u[0] : u[1];
        u[0] = (facing & 2) == 2 ? -z : z;
        u[1] = (facing & 2) == 2 ? -t : t;
    }

    /** The tiles under an object, as EdithObject.getBoundsOrigin and getSize place it. */
    static int[][] footprint(int guid, int x, int y, int facing) {
        int[] s = size(guid).clone();
        flip(s, facing);
        // A negative extent reaches back from (x, y): s = -2 at x 5 covers 4..5.
        int x0 = s[0] < 0 ? x + s[0] + 1 : x, y0 = s[1] < 0 ? y + s[1] + 1 : y;
        int w = Math.abs(s[0]), h = Math.abs(s[1]);
        int[][] tiles = new int[w * h][];
        for (int i = 0; i < w * h; i++) {
            tiles[i] = new int[] {x0 + i % w, y0 + i / w};
        }
        return tiles;
    }

    /**
     * The side of an object that faces the room (0, 1 is +y), as the lot lists place it: against the north wall
     * (+y), the west wall (+x), the east wall (-x; the easel 30 is turned by 2, so +x) or the south wall (-y).
     */
    static int[] front(int guid) {
        switch (guid) {
            case 16: case 17: case 18: case 26: case 27: case 30: return new int[] {1, 0};
            case 28: case 35: case 36: return new int[] {-1, 0};
            case 14: case 23: case 24: case 25: case 29: case 31: case 32: case 33: case 34: return new int[] {0, -1};
            default: return new int[] {0, 1};
        }
    }

    /**
     * Routing slots (EdithObject secondaries, all for part 0): where the Sim stands to use the object, tried in
     * this order, the first free one taken. The bed 17 has one only, at +x: the Sim steps 1 to -x to lie down
     * (SimsApp.dispatchActionUpdate 16, 17). The door's are inside the house, off (18, 7): a visitor comes in only
     * when no one stands there (SimsApp.updateGameplay). The others: every tile around the
     * object, the front first, the back last.
     */
    static int[][] secondaries(int guid) {
        // Slots are given unflipped; checkObjectList flips them per facing, and writeAppearance
        // stores them as they are.
        if (guid == 17) {
            return new int[][] {{1, 0}};
        }
        if (guid == 38) {
            return new int[][] {{-1, 1}, {1, 1}, {0, 2}};
        }
        int[] s = size(guid), f = front(guid);
        // Front, then the two sides across it, then the back.
        int[][] sides = {f, {f[1], -f[0]}, {-f[1], f[0]}, {-f[0], -f[1]}};
        // One slot per tile edge around the footprint, with no corners: 2 * (sx + sy).
        int[][] slots = new int[2 * (s[0] + s[1])][];
        int n = 0;
        for (int[] d : sides) {
            for (int i = 0; i < (d[0] == 0 ? s[0] : s[1]); i++) {
                // For a 2 x 1 object facing +y: (0, 1), (1, 1), (2, 0), (-1, 0), (0, -1), (1, -1).
                int x = d[0] == 0 ? i : d[0] > 0 ? s[0] : -1;
                int y = d[1] == 0 ? i : d[1] > 0 ? s[1] : -1;
                slots[n++] = new int[] {x, y};
            }
        }
        return slots;
    }

    /**
     * Sim strips: 0, 1 standing, 2, 3 walking, 4, 5 sitting, 6, 7 lying, 8, 9 busy (arm out). The face mark is on
     * the right (facings 0 and 1 look right; the mirrored 2 and 3 look left). Hot spot: the feet.
     */
    static void writeSimStrips() throws IOException {
        int[] ids = {STRIP_SIM_A, STRIP_SIM_B, STRIP_SIM_NEIGHBOUR};
        int[] colours = {SIM_A, SIM_B, SIM_NEIGHBOUR};
        for (int i = 0; i < ids.length; i++) {
            int c = colours[i];
            // The frame order is what SIM_ANIMS indexes. The busy frames are 12 wide plus a
            // 4-pixel arm; their hot spot stays at x 6, so the body lines up with standing.
            writeStrip(ids[i], new Frame[] {
                new Frame(new Img(12, 30, c).rect(8, 3, 3, 3, SIM_FACE), 6, 30),
                new Frame(new Img(12, 30, c).rect(8, 4, 3, 3, SIM_FACE), 6, 30),
                new Frame(new Img(12, 30, c).rect(8, 3, 3, 3, SIM_FACE).rect(5, 22, 2, 8, -1), 6, 30),
                new Frame(new Img(12, 30, c).rect(8, 3, 3, 3, SIM_FACE).rect(3, 22, 6, 8, -1), 6, 30),
                new Frame(new Img(12, 22, c).rect(8, 3, 3, 3, SIM_FACE), 6, 22),
                new Frame(new Img(12, 22, c).rect(8, 4, 3, 3, SIM_FACE), 6, 22),
                new Frame(new Img(30, 10, c).rect(25, 3, 3, 3, SIM_FACE), 15, 10),
                new Frame(new Img(30, 10, c).rect(25, 4, 3, 3, SIM_FACE), 15, 10),
                new Frame(new Img(16, 30).rect(0, 0, 12, 30, c).rect(12, 10, 4, 2, c).rect(8, 3, 3, 3, SIM_FACE), 6, 30),
                new Frame(new Img(16, 30).rect(0, 0, 12, 30, c).rect(12, 6, 4, 2, c).rect(8, 3, 3, 3, SIM_FACE), 6, 30),
            });
        }
    }

    // the first strip frame of each Sim animation 0..10: 0 sit down, 1 get up, 2 use, 3 crisis, 4 pose (loops),
    // 5 walk (loops), 6 stand, 7 talk / idle, 8 stand, 9 lie down, 10 get up from lying
    static final int[] SIM_ANIMS = {4, 0, 8, 8, 8, 2, 0, 8, 0, 6, 0};

    /**
     * Object strips: the box of each footprint in facing 0 (frame 0) and facing 1 (frame 1, the footprint turned),
     * each with its hot spot on the footprint's top corner.
     */
    static void writeObjectStrips() throws IOException {
        writeStrip(STRIP_1X1, objectFrames(1, 1, 16, OBJ_TOP, OBJ_LEFT, OBJ_RIGHT));
        writeStrip(STRIP_1X2, objectFrames(1, 2, 10, OBJ_TOP, OBJ_LEFT, OBJ_RIGHT));
        writeStrip(STRIP_2X1, objectFrames(2, 1, 10, OBJ_TOP, OBJ_LEFT, OBJ_RIGHT));
        writeStrip(STRIP_2X2, objectFrames(2, 2, 8, OBJ_TOP, OBJ_LEFT, OBJ_RIGHT));
        writeStrip(STRIP_FOR_SALE, objectFrames(1, 1, 16, SALE_TOP, SALE_LEFT, SALE_RIGHT));
        writeStrip(STRIP_DOOR, objectFrames(1, 1, 36, OBJ_TOP, OBJ_LEFT, OBJ_RIGHT));
    }

    static Frame[] objectFrames(int sx, int sy, int height, int top, int left, int right) {
        // The footprint's top corner is at x 16 sy and sits height rows below the raised top face.
        // A 1 x 1 box of height 16 has its hot spot at (16, 16). Frame 1 swaps sx and sy for the
        // turned footprint.
        return new Frame[] {
            new Frame(box(sx, sy, height, top, left, right), 16 * sy, height),
            new Frame(box(sy, sx, height, top, left, right), 16 * sx, height)};
    }

    /**
     * EdithObject.loadAppearance: 4-byte header (the id), variant, footprint x and y, parts (x, y, flags): the tile
     * the Sim faces, routing slots (x, y, part), then one entry per animation id: n1, n1 entries of 4 bytes
     * (strip guid, first frame, frame count; entry 0 for facing 0, entry 1 for facing 1), n2 (0).
     * Objects 7..42 are 35000 + guid with animation 0 only; the neighbours 35056..35061 and the player Sims
     * (SimsApp.playerAppearanceIds) have 0..10.
     */
    static void writeAppearances() throws IOException {
        for (int guid = 7; guid <= 42; guid++) {
            // 10 and 18 are 1 x 1, so the footprint choice below never overrides them.
            int strip = guid == 38 ? STRIP_DOOR : guid == 10 || guid == 18 ? STRIP_FOR_SALE : STRIP_1X1;
            int[] s = size(guid);
            if (s[0] * s[1] > 1) {
                strip = s[0] == 2 && s[1] == 2 ? STRIP_2X2 : s[0] == 2 ? STRIP_2X1 : STRIP_1X2;
            }
            int[][] anims = {{strip, 0, strip, 1}};
            if (guid == 10 || guid == 18) {
                anims[0] = new int[] {STRIP_FOR_SALE, 0, STRIP_1X1, 0}; // for sale in facing 0, owned in facing 1
            }
            // Objects have one frame per facing.
            writeAppearance(35000 + guid, s, secondaries(guid), anims, 1);
        }
        int[][] around = {{0, 1}, {1, 0}, {-1, 0}, {0, -1}};
        for (int i = 0; i < 6; i++) {
            // Sims take two frames per animation, starting at the SIM_ANIMS frame. Lying down, for
            // example, uses frames 6 and 7.
            writeAppearance(35056 + i, new int[] {1, 1}, around, simAnims(STRIP_SIM_NEIGHBOUR), 2);
        }
        int[][] players = {
            {800385, 800387, 800390, 800392, 800394, 800396, 800398, 800400, 800402, 800404, 800406},
            {800408, 800410, 800412, 800414, 800416, 800419, 800421, 800423, 800425, 800427, 800429}};
        for (int variant = 0; variant < 2; variant++) {
            for (int id : players[variant]) {
                writeAppearance(id, new int[] {1, 1}, around, simAnims(variant == 0 ? STRIP_SIM_A : STRIP_SIM_B), 2);
            }
        }
    }

    static int[][] simAnims(int strip) {
        int[][] anims = new int[SIM_ANIMS.length][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new int[] {strip, SIM_ANIMS[i], strip, SIM_ANIMS[i]};
        }
        return anims;
    }

    /** anims[id] = {strip of facing 0, its first frame, strip of facing 1, its first frame}. */
    static void writeAppearance(int id, int[] size, int[][] slots, int[][] anims, int frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.write(new byte[] {0, (byte) size[0], (byte) size[1]});
        out.write(new byte[] {1, 0, 0, 0}); // one part, on the object's own tile
        out.writeByte(slots.length);
        for (int[] s : slots) {
            // -1 is stored as the byte 0xFF; every slot belongs to part 0.
            out.write(new byte[] {(byte) s[0], (byte) s[1], 0});
        }
        out.writeByte(anims.length);
        for (int[] a : anims) {
            // Two entries per animation, facing 0 then facing 1, with the same frame count.
            out.writeByte(2);
            out.writeShort(a[0]);
            out.write(new byte[] {(byte) a[1], (byte) frames});
            out.writeShort(a[2]);
            out.write(new byte[] {(byte) a[3], (byte) frames});
            out.writeByte(0);
        }
        write("global_data/" + id, bytes.toByteArray());
    }

    // ---------------------------------------------------------------- plain pictures and sounds

    static void writeImages() throws IOException {
        writePng("splashscreens/ea", new Img(240, 320, 0x101040).rect(40, 120, 160, 80, 0xE0E0F0));
        writePng("splashscreens/maxis", new Img(240, 320, 0x103010).rect(40, 120, 160, 80, 0x60D060));
        writePng("splashscreens/Sims2Logo", new Img(240, 320, 0x204060).rect(20, 20, 200, 60, 0x70C040));
        writePng("voda", new Img(240, 320, 0xC01010));
        // The down arrow pasted at row 7 fills rows 7..14, exactly the bottom of the 15-row
        // picture.
        writePng("plumb_bob", new Img(9, 15).arrow(0, 0x30E030).paste(new Img(9, 8).arrow(1, 0x20A020), 0, 7));
        String[] social = {"Soc_Default", "Soc_Friend", "Soc_Love", "Soc_Marraige", "Soc_Stay", "Soc_Divorce"};
        int[] socialColours = {0x305070, 0x307050, 0x803060, 0xA08030, 0x506080, 0x502020};
        for (int i = 0; i < social.length; i++) {
            writePng("in_game_menus/" + social[i], new Img(240, 320, socialColours[i]));
        }
        writePng("in_game_menus/simolean", new Img(8, 10, 0x40C040).rect(2, 2, 4, 6, 0x106010));
        writePng("in_game_menus/tiny_arrow_left", new Img(6, 9).arrow(2, UI_ON));
        writePng("in_game_menus/tiny_arrow_right", new Img(6, 9).arrow(3, UI_ON));
        writePng("in_game_menus/Relationships_Joined", new Img(16, 16, 0xE0C020).rect(4, 4, 8, 8, -1));
        writePng("in_game_menus/Relationships_Love", new Img(16, 16, 0xE02060));
        writePng("in_game_menus/Relationships_Friends", new Img(16, 16, 0x20A0E0));
        writePng("in_game_menus/Roommates", new Img(16, 16, 0x80A040));
        writePng("thoughts/DoublePlus", new Img(24, 16, WHITE).rect(3, 7, 8, 2, 0x20A020).rect(6, 4, 2, 8, 0x20A020)
                .rect(13, 7, 8, 2, 0x20A020).rect(16, 4, 2, 8, 0x20A020));
        writePng("thoughts/DoubleMinus", new Img(24, 16, WHITE).rect(3, 7, 8, 2, 0xD02020).rect(13, 7, 8, 2, 0xD02020));
        // rect with 0 draws opaque black dots; -1 would have made holes.
        writePng("thoughts/dotdotdot", new Img(24, 16, WHITE).rect(4, 7, 3, 3, 0).rect(10, 7, 3, 3, 0).rect(16, 7, 3, 3, 0));
        // SimObject: frames of 32 x 19 (skills, 0..4) and 32 x 16 (needs up, needs down), 7 each (SimsApp.mapAnimIndex)
        int[] needs = {0xE08020, 0x4060E0, 0xE0E020, 0x20C0E0, 0xE040A0, 0x40C040, 0xA060E0};
        writePng("thoughts/Thought_Skills_Strip", iconStrip(19, needs, UI_ON));
        writePng("needs_icons/NeedsIcons_plus_Strip", iconStrip(16, needs, 0x20A020));
        writePng("needs_icons/NeedsIcons_minus_Strip", iconStrip(16, needs, 0xD02020));
    }

    static Img iconStrip(int frameHeight, int[] colours, int mark) {
        // Frames stack vertically, frameHeight rows each, one per colour.
        Img img = new Img(32, frameHeight * colours.length);
        for (int i = 0; i < colours.length; i++) {
            img.rect(8, i * frameHeight + 1, 16, frameHeight - 2, colours[i]);
            // A 2-row mark centred in the frame: for a height of 19, rows 8 and 9.
            img.rect(12, i * frameHeight + frameHeight / 2 - 1, 8, 2, mark);
        }
        return img;
    }

    static void writePng(String name, Img img) throws IOException {
        write(name + ".png", png(img));
    }

    /**
     * SoundPlayer.loadSoundFile: sound count (4 bytes), then per sound its name ending in '\n', its length (4 bytes)
     * and its bytes. Sounds 0..42, each the smallest MIDI file: format 0, one track holding only its end.
     */
    static void writeSounds() throws IOException {
        // MThd: header length 6, format 0, one track, 96 ticks per quarter note. MTrk: length 4,
        // delta 0, then the end-of-track meta event FF 2F 00.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                       'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Must equal the loop count below; the names are sound0..sound42.
        out.writeInt(43);
        for (int i = 0; i < 43; i++) {
            out.write(("sound" + i + "\n").getBytes(StandardCharsets.US_ASCII));
            out.writeInt(midi.length);
            out.write(midi);
        }
        write("sound/sounds", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- files

    static void write(String name, byte[] data) throws IOException {
        File file = new File(OUT, name);
        // name is relative, so the parent is always under OUT.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            // Closed in finally so that a failed write does not leave the file open.
            out.close();
        }
    }

    static void check(boolean condition, String message) {
        if (!condition) {
            // Stops main; files written earlier remain.
            throw new IllegalStateException(message);
        }
    }
}
