/*
 * Static helpers for a MIDP game that load images, animations, sounds and data resources and draw
 * text, images and isometric positions. Data resources flow from loadGlobalData to
 * openDecodedStream, which opens the resource and runs decodeCompressedStream; readAllBytes then
 * collects the stream into an array that is kept per id in globalDataCache. decodeCompressedStream
 * checks a two-byte header and either returns the stream as it is or unpacks it fully into memory,
 * in one of two formats. All state is static and shared by every caller: the image and data
 * caches, the Random instance and the score icon, which is loaded on first use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameUtils {
    public static final Image loadPngImage(String filename, Hashtable cache, boolean flag) {
        return ImageCache.loadImage("/" + filename + ".png");
    }
    
    /**
     * Joins the two levels into one key with level1 in the high 16 bits, so (3, 5) gives 196608 +
     * 5 = 196613, and passes that key and the bytes to ImageCache.
     */
    public static final Image createImageFromGuid(int guidLevel1, int guidLevel2, byte[] data, int offset, int length, Hashtable cache) {
        int guid = guidLevel2 + (guidLevel1 << 16);
        return ImageCache.loadImageById(guid, data, offset, length);
    }

    public static final Image createCachedImage(int guidLevel1, int guidLevel2, // either goes through the image cache or decodes the bytes directly
            byte[] data, int offset, int length, boolean useCache) {
        if (useCache)
            return GameUtils.createImageFromGuid(guidLevel1, guidLevel2, data, offset, length, imageCacheLarge);
        else {
            try {
                return Image.createImage(data, offset, length);
            } catch (Exception e) {
                String msg = "Error loading image: guid=" + guidLevel2 + " size=" + data.length + ": " + e.getMessage();
                return null;
            }
        }
    }

    public static final Image createBlankImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * Returns null instead of throwing if the Animation constructor fails, so a missing animation
     * only leaves a null entry.
     */
    public static final Animation createAnimationFromFrames(int guid, byte[][] frames, int animId, int variant, int extra) {
        try {
            return new Animation(guid, frames, animId, variant, extra);
        } catch (Exception e) {
            String errStr = "Skipping removed animation " + animId;
            return null;
        }
    }

    public static final Animation createAnimationFromData(int guid, ImageStrip imageStrip, int frameTime, boolean loop, int firstFrame) {
        return new Animation(guid, imageStrip, frameTime, loop, firstFrame);
    }

    public static final Image loadImage(String imageURI, boolean reuseOldCall) {
        return GameUtils.loadPngImage(imageURI, imageCache, reuseOldCall);
    }
    /**
     * Initial capacities only: 20 for the small cache passed by loadImage and 100 for the cache
     * used when createCachedImage is asked to cache.
     */
    private static Hashtable imageCache = new Hashtable(20);
    private static Hashtable imageCacheLarge = new Hashtable(100);

    /**
     * Result lies in 0..maxExclusive-1 for a positive bound; a zero bound makes the % throw
     * ArithmeticException.
     */
    public static final int randomInt(int maxExclusive) {
        return Math.abs(random.nextInt()) % maxExclusive;
    }
    /**
     * One generator shared by all callers, so draws from every part of the game come from the same
     * sequence.
     */
    public static Random random = new Random();

    /**
     * Reads until read returns a negative count, storing each chunk separately, then copies them
     * into one array sized to the exact total.
     */
    public static final byte[] readAllBytes(InputStream inputStream) throws IOException {
        byte[] bufferRemaining = new byte[10240];
        int totalCount = 0;
        int bytesRead = bufferRemaining.length;

        Vector resizeableByteList = new Vector(100);
        while (bytesRead >= 0) {
            bytesRead = inputStream.read(bufferRemaining, 0, bufferRemaining.length);
            // A read of zero bytes adds nothing and the loop just reads again.
            if (bytesRead > 0) {
                // A short read is trimmed to its exact size, so the copy loop below can use each
                // chunk's length as its byte count.
                if (bytesRead < bufferRemaining.length) {
                    byte[] newBuffer = new byte[bytesRead];
                    System.arraycopy(bufferRemaining, 0, newBuffer, 0, bytesRead);
                    bufferRemaining = newBuffer;
                }
                resizeableByteList.addElement(bufferRemaining);
                bufferRemaining = new byte[10240];
                totalCount += bytesRead;
            }
        }
        // Chunks are copied from last to first, moving the offset back by each length. For 25000
        // bytes read as 10240, 10240 and 4520, the last chunk lands at 20480, then 10240, then 0.
        byte[] result = new byte[totalCount];
        int offset = totalCount;
        for (int i = resizeableByteList.size() - 1; i >= 0; i--) {
            byte[] bytes = (byte[]) resizeableByteList.elementAt(i);
            int count = bytes.length;
            offset -= count;
            System.arraycopy(bytes, 0, result, offset, count);
        }
        return result;
    }

    public static final void playSound(int soundId, boolean playContinually, int loopMode) {
        SoundPlayer.getInstance().play(soundId, loopMode);
    }

    public static final void stopSounds() {
        SoundPlayer.getInstance().stop();
    }

    public static final void stopSound(int soundId) {
        SoundPlayer.getInstance().stop();
    }

    /**
     * Writes or reads a big-endian integer of 1, 2 or 4 bytes at data[offset]. Any other length is
     * handled as 4. Writing 0x1234 with length 2 stores 0x12 then 0x34. Writing returns value
     * unchanged, and reads of 1 or 2 bytes come back unsigned.
     */
    public static final int transferInt(int value, byte[] data, int offset, int length, boolean write) {
        try {
            if (write) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
                DataOutputStream dos = new DataOutputStream(baos);
                if (length == 1) {
                    // Only the low 8 bits of value are written.
                    dos.write(value);
                } else if (length == 2) {
                    dos.writeShort(value);
                } else {
                    dos.writeInt(value);
                    // The writer produced four bytes, so four are copied whatever length was asked
                    // for.
                    length = 4;
                }
                System.arraycopy(baos.toByteArray(), 0, data, offset, length);
                try {
                    dos.close();
                } catch (Exception e) {
                }
                try {
                    baos.close();
                } catch (Exception e) {
                }
            } else {
                // The input stream is limited to length bytes, so a 4-byte read from a shorter
                // range throws EOFException. The catch below then returns the value that was
                // passed in.
                ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
                DataInputStream dis = new DataInputStream(bais);
                if (length == 1) {
                    value = dis.readUnsignedByte();
                } else if (length == 2) {
                    value = dis.readUnsignedShort();
                } else {
                    value = dis.readInt();
                }
                try {
                    dis.close();
                } catch (Exception e) {
                }
                try {
                    bais.close();
                } catch (Exception e) {
                }
            }
        } catch (IOException ioEx) {
        }
        return value;
    }

    // opens the resource and unpacks it if packed; if unpacking fails the raw resource is reopened
    public static final InputStream openDecodedStream(String filename) {
        // A null return from decodeCompressedStream means the stream was closed: either no mark
        // support, so the two header bytes could not be pushed back, or an IOException. Opening
        // the resource again then yields the raw bytes.
        InputStream result = openResourceStream(filename);
        if (result != null) {
            result = decodeCompressedStream(result);
            if (result == null) result = openResourceStream(filename);
        }
        return result;
    }

    public static final InputStream openResourceStream(String name) {
        // Resolves through the String class; the names used here begin with '/', so they are
        // looked up from the root of the classpath.
        return name.getClass().getResourceAsStream(name);
    }
    
    public static final InputStream decodeCompressedStream(InputStream compressed) {
        try {
            // Marking before the two-byte peek lets an unpacked stream be rewound and returned
            // with nothing consumed.
            if (compressed.markSupported())
                compressed.mark(2);
            byte ch0 = (byte) compressed.read();
            byte ch1 = (byte) compressed.read();
            // A packed stream starts with 'X' followed by a type byte of -16, -15 or -14; anything
            // else is treated as plain data.
            if (ch0 != 'X' || ch1 < -16 || ch1 > -14) {
                if (compressed.markSupported()) {
                    compressed.reset(); // not packed: hand back the rewound stream
                    return compressed;
                } else {
                    compressed.close(); // the caller opens the resource again
                    return null;
                }
            }
            if (ch1 == -16) { // stored unpacked
                return compressed;
            } else {
                int bytesToRead = 0;
                 {
                    // Output size is a 3-byte big-endian count, so 0x01 0x00 0x00 means 65536
                    // bytes. The whole result is held in memory.
                    int size1 = (compressed.read() << 16);
                    int size2 = (compressed.read() << 8);
                    int size3 = compressed.read();
                    int numBytes = (size1 + size2 + size3);
                    bytesToRead = numBytes;
                }
                byte[] decompressed = new byte[bytesToRead];
                
                int bytesRead = 0;
                if (ch1 == -15) { // bytes stored in the pixels of PNG images
                    // Builds one PNG at a time in a fixed buffer. Bytes 0-15 and the 780 bytes at
                    // 33 come from png.dat, 17 bytes at 16 and a data chunk at 813 come from the
                    // packed stream, and the 12 closing bytes follow the chunk. A chunk's
                    // blockSize must therefore not exceed 19269 - 837 = 18432.
                    byte[] IEND = new byte[12];
                    byte[] PNG = new byte[16];
                    byte[] table = new byte[780];
                    InputStream dataStream = openResourceStream("/compression/png.dat");
                    dataStream.read(PNG);
                    dataStream.read(table);
                    dataStream.read(IEND);
                    dataStream.close();
                    byte[] modded = new byte[19269];
                    System.arraycopy(PNG, 0, modded, 0, 16);
                    System.arraycopy(table, 0, modded, 33, 780);
                    int len;
                    for (; bytesRead < bytesToRead; bytesRead += len) {
                        // per image: header chunk, length of the data chunk, then the data chunk itself
                        compressed.read(modded, 16, 17);
                        compressed.read(modded, 813, 4);
                        // The chunk length is read big-endian from the four bytes just stored at
                        // 813-816.
                        int blockSize = ((modded[816] & 0xff) << 0) + ((modded[815] & 0xff) << 8)
                                + ((modded[814] & 0xff) << 16) + ((modded[813] & 0xff) << 24);
                        // Reads blockSize + 8 bytes: the 4-byte chunk type, the data and the
                        // 4-byte CRC. The PNG ends at 825 + blockSize + 12 = 837 + blockSize.
                        compressed.read(modded, 817, blockSize + 8);
                        System.arraycopy(IEND, 0, modded, 825 + blockSize, 12);
                        Image image = Image.createImage(new ByteArrayInputStream(modded, 0, 837 + blockSize));
                        int width = image.getWidth();
                        int height = image.getHeight();
                        int[] rgb = new int[width * height];
                        image.getRGB(rgb, 0, width, 0, 0, width, height);
                        // Each image yields one byte per pixel, and the last image is cut to the
                        // bytes still needed.
                        len = bytesToRead - bytesRead;
                        if (len > rgb.length)
                            len = rgb.length;
                        for (int i = 0; i < len; i++) {
                            // 3 bits of red, 3 of green and 2 of blue form one byte
                            int bits = rgb[i] & 0x00E0E0C0;
                            // Red bits 21-23 shift to 0-2, green bits 13-15 shift to 3-5 and blue
                            // bits 6-7 stay put; the cast drops the rest. A white pixel gives 0xC0
                            // | 0x38 | 0x07 = 0xFF.
                            decompressed[i + bytesRead] = (byte) (bits | bits >> 10 | bits >> 21);
                        }
                    }

                } else { // one flag byte per eight outputs; a set flag leaves the output byte zero
                    // A value of 1 means the flag bits are used up. A fresh flag byte ORed with
                    // 0x100 gives a 9-bit value that shifts back down to 1 after eight outputs,
                    // which triggers the next read.
                    int bitsread = 1;
                    int continuationByte = 0;
                    // The starting repeat value, which a zero read before any other byte would
                    // output.
                    byte decoded = (byte) 0xFF;
                    while (bytesRead < bytesToRead) {
                        if (bitsread == 1) {
                            bitsread = compressed.read() | 0x100;
                        }

                        // Flags are taken low bit first. A flag byte of 0x05 leaves outputs 0 and
                        // 2 at the array's default zero.
                        if ((bitsread & 1) != 1) {
                            // A zero byte gives the previous value twice: once when it is read and
                            // once more here. Reading 0x41 then 0x00 under three clear flags
                            // outputs 0x41 three times.
                            if (continuationByte > 0) {
                                continuationByte--;
                            } else {
                                byte next = (byte) compressed.read();
                                if (next == 0) // zero repeats the previous byte
                                    continuationByte = 1;
                                else
                                    decoded = next;
                            }
                            decompressed[bytesRead] = decoded;
                        }
                        bytesRead++;
                        bitsread >>= 1;
                    }
                }
                // The packed stream is fully consumed and closed; the caller gets a new stream
                // over the decoded array.
                compressed.close();
                return new ByteArrayInputStream(decompressed);
            }
        } catch (IOException ioEx) {
            // Any read error closes the input and returns null, which openDecodedStream answers by
            // reopening the raw resource.
            try {
                compressed.close();
            } catch (IOException closeEx) {
            }
            return null;
        }

    }

    /**
     * Returns the bytes of /global_data/<id>, decoding them if packed. The result is cached by id,
     * so later calls share the same array. A missing resource or an IOException both end in the
     * Exception below.
     */
    public static final byte[] loadGlobalData(int globalDataID) throws Exception {
        byte[] resourceData = null;
        Integer dataID = new Integer(globalDataID);
        resourceData = (byte[]) globalDataCache.get(dataID);
        if (resourceData == null) {
            try {
                String resourceName = "/global_data/" + dataID.toString();
                InputStream resourceStream = openDecodedStream(resourceName); // this handles packed streams
                if (resourceStream != null) {
                    try {
                        resourceData = readAllBytes(resourceStream);
                    } finally {
                        resourceStream.close();
                    }
                }
            } catch (IOException ioEx) {
                String errTxt = "IOException during GetResourceAsStream: " + ioEx.getMessage();
            }
        }
        if (resourceData == null) {
            throw new Exception("Failed to locate content: " + globalDataID);
        }
        // Also runs on a cache hit, storing the same array again under its key.
        globalDataCache.put(dataID, resourceData);
        return resourceData;
    }
    private static Hashtable globalDataCache = new Hashtable();

    /**
     * elements[0] is the template, and each '~' followed by one digit d is replaced by elements[1
     * + d]. {"Score ~0 of ~1", "3", "9"} gives "Score 3 of 9". Every '~' must be followed by a
     * digit whose element exists.
     */
    public static final String formatTemplate(String[] elements) {
        String formatString = elements[0];
        StringBuffer formatBuffer = new StringBuffer();
        int idx = 0;
        int len = formatString.length();
        char ch;
        while (idx < len) {
            ch = formatString.charAt(idx++);
            if (ch == '~') {
                int argIdx = formatString.charAt(idx++) - '0';
                formatBuffer.append(elements[1 + argIdx]);
            } else {
                formatBuffer.append(ch);
            }
        }
        return formatBuffer.toString();
    }

    public static final void loadSounds() {
        SoundPlayer.getInstance().loadSounds();
    }

    /**
     * Splits after each splitChar, keeping that character at the end of its piece. The
     * two-character text backslash-n also ends a piece and adds a null marker. "a b\\nc" split on
     * ' ' gives "a ", "b", null, "c". A last piece is always added, even when it is empty.
     */
    public static final Vector splitByDelimiter(String originalString, char splitChar) {
        Vector resultVec = new Vector();
        StringBuffer substringBuffer = new StringBuffer();
        for (int i = 0; i < originalString.length(); i++) {
            if (originalString.charAt(i) == '\\' && i + 1 < originalString.length() && originalString.charAt(i + 1) == 'n') {
                resultVec.addElement(substringBuffer.toString());
                substringBuffer.delete(0, substringBuffer.length());
                resultVec.addElement(null); //explicit blank line
                i += 1;
            } else if (originalString.charAt(i) == splitChar) {
                substringBuffer.append(originalString.charAt(i));
                resultVec.addElement(substringBuffer.toString());
                substringBuffer.delete(0, substringBuffer.length());
            } else {
                substringBuffer.append(originalString.charAt(i));
            }
        }
        resultVec.addElement(substringBuffer.toString()); //add last element
        return resultVec;
    }

    public static final void drawImageRegion(Graphics graphics, Image srcImage, int srcX, int srcY, int width, int height, int transform,
            int dstX, int dstY, int anchor) {
        // When the flag is set, any transform other than TRANS_MIRROR is drawn untransformed.
        if (SoundSettings.mirrorByHand) { // transforms drawn by hand: only mirroring is supported
            if (transform != Sprite.TRANS_MIRROR) {
                graphics.drawRegion(srcImage, srcX, srcY, width, height, Sprite.TRANS_NONE, dstX, dstY, anchor);
            } else {
                // mirror one column at a time
                dstX += width;
                // Source columns run left to right while targets run right to left. Width 3 at
                // dstX 10 places source columns 0, 1 and 2 at 12, 11 and 10. Anchor 0 means
                // top-left, so the caller's anchor is not applied on this path.
                for (int i = 0; i < width; i++) {
                    dstX--;
                    graphics.drawRegion(srcImage, srcX, srcY, 1, height, Sprite.TRANS_NONE, dstX, dstY, 0);
                    srcX++;
                }
            }
        } else {
            graphics.drawRegion(srcImage, srcX, srcY, width, height, transform, dstX, dstY, anchor);
        }
    }

    public static final void drawImageAt(Graphics g, Image img, int xPos, int yPos, int anchor) {
        g.drawImage(img, xPos, yPos, anchor);
    }

    public static final int[] getClipBounds(Graphics graphics) {
        // Returned in the order x, y, width, height.
        return new int[] {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
    }

    /**
     * Doubles the tile position, rotates it, then lowers the result by 4 more. Tile (1, 0) goes
     * through rotateVector(2, 0) = {15, 12} to give {15, 16}.
     */
    public static final int[] projectIsometric(int xTilePos, int yTilePos) {
        int[] viewRotation = rotateVector(xTilePos * 2, yTilePos * 2);
        viewRotation[1] += 4;
        return viewRotation;
    }

    /**
     * Fixed-point integer arithmetic with >> 8, where right shifts round negatives down. For (2,
     * 0): 5792 >> 8 = 22, 22 * 181 >> 8 = 15 for x, -3982 >> 8 = -16 for the y term, so y = (16 >>
     * 1) + 4 = 12.
     */
    public static final int[] rotateVector(int xTilePos, int yTilePos) {
        final int CONST_VAL = 4;
        int[] normalVector = new int[2];
        int screenY = (xTilePos * 2896 >> 8);
        int screenX = (yTilePos * 2896 >> 8);
        int projectedX = ((screenY + (-screenX)) * 181 >> 8);
        int screenYTmp = ((-screenY + (-screenX)) * 181 >> 8);
        int projectedY = ((-screenYTmp) >> 1) + CONST_VAL;
        normalVector[0] = projectedX;
        normalVector[1] = projectedY;
        return normalVector;
    }

    /**
     * Halves the unprojected position, with division rounding toward zero.
     */
    public static final int[] toHalfScale(int screenXPos, int screenYPos) {
        int[] tiledPos = unprojectIsometric(screenXPos, screenYPos);
        tiledPos[0] /= 2;
        tiledPos[1] /= 2;
        return tiledPos;
    }

    /**
     * Rounding makes this an approximate inverse only: the point (15, 16) from projectIsometric(1,
     * 0) comes back as {2, 1}, not {2, 0}.
     */
    public static final int[] unprojectIsometric(int screenXPos, int screenYPos) {
        int[] tiledPos = new int[2];
        int scaleFactor = 181;
        int screenXAxis = ((screenXPos - (-(screenYPos << 1))) * scaleFactor >> 8);
        int screenYAxis = -((screenXPos + (-(screenYPos << 1))) * scaleFactor >> 8);

        // Negative values get an extra -5792 before the division rounds toward zero, so -256
        // becomes (-256 - 5792) / 2896 = -2 instead of 0.
        int unscaledXPos = ((screenXAxis << 8) + ((screenXAxis << 8 < 0) ? -5792 : 0)) / 2896;
        int unscaledYPos = ((screenYAxis << 8) + ((screenYAxis << 8 < 0) ? -5792 : 0)) / 2896;

        tiledPos[0] = unscaledXPos;
        tiledPos[1] = unscaledYPos;

        return tiledPos;
    }

    // swaps the separator in front of one of "!?;:" between space and underscore
    public static final String swapSpacesAndUnderscores(String sourceString, boolean spacesmode)
    {
        String invalidChars = "!?;:";
        // With spacesmode true, a space directly before one of "!?;:" becomes '_', so "Hi !" gives
        // "Hi_!"; with false, such an '_' becomes a space.
        final int source = spacesmode ? ' ' : '_';
        final int destination = spacesmode ? '_' : ' ';
        int startIndex = 0;
        int foundIndex = startIndex;
        StringBuffer strBuf = new StringBuffer();
        String remainder;
        while (startIndex < sourceString.length()) {
            foundIndex = sourceString.indexOf(source, startIndex);
            // No separator left, or one at the very end, means the rest of the string is copied
            // unchanged.
            if (foundIndex == -1 || foundIndex == sourceString.length() - 1)
                return strBuf.append(sourceString.substring(startIndex)).toString();
            if (invalidChars.indexOf(sourceString.charAt(foundIndex + 1)) != -1) {
                remainder = sourceString.substring(startIndex, foundIndex);
                strBuf.append(remainder);
                strBuf.append((char) destination);
                strBuf.append(sourceString.charAt(foundIndex + 1));
                // Skips past both the replaced separator and the punctuation mark that was copied.
                startIndex = foundIndex + 2;
            } else {
                remainder = sourceString.substring(startIndex, foundIndex + 1);
                strBuf.append(remainder);
                startIndex = foundIndex + 1;
            }
        }

        return strBuf.toString();
    }
    private static Image simoleanIcon;
    /**
     * Draws the icon then the score as one box placed at (x, y) by iconAnchor. The icon's bottom
     * sits on the text baseline. The font and colour are left changed on g.
     */
    public static final void drawScoreWithIcon(Graphics g, int score, int x, int y, int textColor, int iconAnchor) {
        if (simoleanIcon == null)
            simoleanIcon = loadImage("in_game_menus/simolean", true);
        g.setFont(DialogBox.defaultFont);
        final String scoreStr = String.valueOf(score);
        final int ICON_PADDING = 2;
        // Box width is icon width plus 2 pixels of padding plus text width; height is the taller
        // of icon and font.
        final int SCORE_WIDTH = simoleanIcon.getWidth() + ICON_PADDING + g.getFont().stringWidth(scoreStr);
        final int BOUNDS_HEIGHT = Math.max(simoleanIcon.getHeight(), g.getFont().getHeight());
        int[] iconPos = alignToAnchor(new int[]{x, y}, iconAnchor, SCORE_WIDTH, BOUNDS_HEIGHT);
        drawImageAt(g, simoleanIcon, iconPos[0], iconPos[1] + g.getFont().getBaselinePosition(), Graphics.LEFT | Graphics.BOTTOM);
        iconPos[0] += (ICON_PADDING + simoleanIcon.getWidth());
        // Black text gets no shadow; any other colour gets a black copy drawn 1 pixel right and
        // down first.
        if (textColor != 0) {
            // black shadow behind coloured text
            g.setColor(0);
            g.drawString(scoreStr, iconPos[0] + 1, iconPos[1] + g.getFont().getBaselinePosition() + 1, Graphics.LEFT | Graphics.BASELINE);
        }
        g.setColor(textColor);
        g.drawString(scoreStr, iconPos[0], iconPos[1] + g.getFont().getBaselinePosition(), Graphics.LEFT | Graphics.BASELINE);
    }

    // moves the point to the top-left corner of a box of the given size placed at the anchor
    private static int[] alignToAnchor(int[] point, int anchor, int width, int height) {
        int[] result = new int[]{point[0], point[1]};
        // HCENTER wins over RIGHT if both are set. RIGHT with width 40 at x 100 gives 60; any
        // other horizontal anchor leaves x as it is, and the vertical bits work the same way.
        if ((anchor & Graphics.HCENTER) != 0) //check if the center bit is set
            result[0] -= (width >> 1); //move the point to center the icon
        else if ((anchor & Graphics.RIGHT) != 0) //check if the right bit is set
            result[0] -= (width);

        if ((anchor & Graphics.VCENTER) != 0) //check if the center bit is set
            result[1] -= (height >> 1); //move the point to center the icon
        else if ((anchor & Graphics.BOTTOM) != 0)
            result[1] -= (height);

        return result;
    }
}
