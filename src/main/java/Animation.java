import java.util.Hashtable;

public final class Animation {
    // time a frame of an appearance's animation stays on screen
    private static final int FRAME_TIME = 200;

    // the strips already loaded, by guid
    private static Hashtable strips = new Hashtable();

    public int animId;

    // per facing: the strip, its first frame, the frame count and whether it is drawn mirrored
    private ImageStrip[] facingStrips = new ImageStrip[4];
    private int[] firstFrames = new int[4];
    private int[] frameCounts = new int[4];
    private boolean[] mirrors = new boolean[4];

    private int direction;
    private int frame;
    private int frameTime;
    private int elapsed;
    private boolean loop;
    private boolean playing;

    private int shownFrame = -1;
    private int shownDirection = -1;

    /**
     * One animation of an appearance. Entry frames[animId] holds a count n1 and n1 4-byte entries, then a count n2
     * and n2 4-byte entries. Entry 0 draws facing 0 and entry 1 facing 1, each as strip guid (2 bytes), first frame
     * and frame count; facings 3 and 2 are entries 0 and 1 mirrored. An animation that is not there has n1 = 0.
     */
    public Animation(int guid, byte[][] frames, int animId, int variant, int extra) {
        // An animation with no entries has a count of 0 in its first byte and is refused here.
        byte[] entry = frames[animId];
        int count = entry[0];
        if (count == 0) {
            throw new IllegalArgumentException("no animation " + animId);
        }
        for (int facing = 0; facing < 4; facing++) {
            // Entry 0 starts at byte 1 and entry 1 at byte 5. Facings 1 and 2 take entry 1 only
            // when there are at least two entries, so with a single entry every facing draws entry
            // 0. For example, facing 2 with count 2 gives offset 5.
            int ofs = 1 + 4 * ((facing == 1 || facing == 2) && count > 1 ? 1 : 0);
            facingStrips[facing] = loadStrip(GameUtils.transferInt(0, entry, ofs, 2, false));
            // The mask reads the byte as 0 to 255 rather than as a signed value.
            firstFrames[facing] = entry[ofs + 2] & 0xFF;
            frameCounts[facing] = entry[ofs + 3] & 0xFF;
            // Facings 2 and 3 reuse the frames of 1 and 0, flipped.
            mirrors[facing] = facing >= 2;
        }
        this.animId = animId;
        frameTime = FRAME_TIME;
        // walking and posing go on until another animation replaces them; the others, standing too, end on their last frame
        loop = animId == 4 || animId == 5;
        playing = true;
    }

    /**
     * All the frames of a strip in turn, from the first one, the same in every facing.
     */
    public Animation(int guid, ImageStrip strip, int frameTime, boolean loop, int firstFrame) {
        for (int facing = 0; facing < 4; facing++) {
            facingStrips[facing] = strip;
            firstFrames[facing] = firstFrame;
            // Every facing plays from firstFrame to the last frame of the strip. For example, 10
            // frames from 3 gives a count of 7.
            frameCounts[facing] = strip.getFrameCount() - firstFrame;
        }
        animId = -1;
        this.frameTime = frameTime;
        this.loop = loop;
        playing = true;
    }

    /**
     * One ImageStrip per guid is shared by every animation that names it, so a strip is loaded
     * once.
     */
    private static ImageStrip loadStrip(int guid) {
        Integer key = new Integer(guid);
        ImageStrip strip = (ImageStrip) strips.get(key);
        if (strip == null) {
            strip = new ImageStrip(guid, 0, true);
            strips.put(key, strip);
        }
        return strip;
    }

    public final Animation advance(int ms) {
        if (playing) {
            elapsed += ms;
            // A long step moves through several frames, keeping the remainder. For example, 450 ms
            // at 200 ms a frame advances two frames and keeps 50. frameTime must be above zero, or
            // a looping animation never leaves this loop.
            while (playing && elapsed >= frameTime) {
                elapsed -= frameTime;
                if (frame + 1 < frameCounts[direction]) {
                    frame++;
                } else if (loop) {
                    frame = 0;
                } else {
                    // A one-shot animation stops here and keeps its last frame on screen.
                    playing = false;
                }
            }
        }
        return this;
    }

    // draws the current frame into the sprite when it changed, or when asked to
    public final boolean applySprite(SpriteNode sprite, boolean force) {
        // shownFrame starts at -1, so the first call always draws.
        if (!force && frame == shownFrame && direction == shownDirection) {
            return false;
        }
        facingStrips[direction].drawToBillboard(sprite, firstFrames[direction] + frame, mirrors[direction]);
        shownFrame = frame;
        shownDirection = direction;
        return true;
    }

    public final void setDirection(int facing) {
        // Any facing wraps to 0 to 3. For example, 5 gives 1 and -1 gives 3.
        direction = facing & 3;
        // Facings can have different frame counts, so the frame is brought back into range for the
        // new one.
        if (frame >= frameCounts[direction]) {
            frame = 0;
        }
    }

    public final void play() {
        // A running animation keeps its frame; only a stopped one restarts from frame 0.
        if (!playing) {
            frame = 0;
            elapsed = 0;
            playing = true;
        }
    }

    public final void stop() {
        playing = false;
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final int getSpriteWidth() {
        // The size is that of the frame now shown, so it can change from frame to frame and with
        // the facing.
        return facingStrips[direction].getFrameWidth(firstFrames[direction] + frame);
    }

    public final int getSpriteHeight() {
        return facingStrips[direction].getFrameHeight(firstFrames[direction] + frame);
    }

    public final int getWidth() {
        return getSpriteWidth();
    }

    public final int getHeight() {
        return getSpriteHeight();
    }
}
