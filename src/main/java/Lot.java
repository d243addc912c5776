/*
 * Keeps a 100x100 grid of placed objects and a table of the same objects keyed by guid, and runs
 * camera scrolling, hover picking with tooltips, and painting for the current lot. addObject and
 * removeObject keep the grid and the table in step, and evictSim pushes sims off tiles that a new
 * object needs. cameraX/cameraY drive painting, picking (through getCameraTile) and the actor's
 * move-to-tile action. update is called each tick and runs input and camera, then the bob
 * animation, then tooltip expiry. The static instance lets other code, such as PathFinder, reach
 * the current lot.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Lot extends IsoMap {
    /**
     * Stays false until updateCamera has run once; while false, update keeps the camera centred on
     * the actor and the move-to-tile action is blocked.
     */
    private boolean initialized;

    /**
     * Each cell holds the object covering that tile, or null; an object covers size[0] by size[1]
     * cells from its bounds origin.
     */
    private Object[][] grid;

    /**
     * Keyed by Integer guid; a second object with the same guid replaces the first in this table.
     */
    private Hashtable objectsById;

    /**
     * Bit 1 is set for dy < 0, 2 for dy > 0, 4 for dx < 0 and 8 for dx > 0; setScrollDirection
     * writes it and paintCorners reads it.
     */
    public static byte scrollDirs;

    public int cameraX;

    public int cameraY;

    /**
     * Camera position at the last scrollTo; the view is re-scrolled only after the camera drifts
     * more than 4 from it.
     */
    private int lastDrawX;

    private int lastDrawY;

    // Offset added to the plain label position; never changed
    private int labelOffset;

    /**
     * Per-update camera step on this axis, clamped to -6..6 by updateCamera.
     */
    private int scrollVelX;

    private int scrollVelY;

    /**
     * Object whose tooltip is showing; cleared when its 100 ms hover lifetime runs out.
     */
    private EdithObject hoverObject;

    private boolean tooltipShown;

    /**
     * Hover expires once the current time passes hoverStartTime + hoverDuration; showTooltip
     * refreshes both while the pick stays on the same object.
     */
    private long hoverStartTime;

    private long hoverDuration;

    /**
     * Vertical offset of the tooltip frame; updateBob moves it and turns it back at magnitude 4,
     * clamping to -3..3.
     */
    private int bobPhase;

    private boolean bobReversed;

    private boolean firstFrame = true;

    private int lotId;

    /**
     * Assigned only after the constructor returns, and the constructor already loads and places
     * objects, so during that load this still refers to any earlier lot.
     */
    public static Lot instance;

    /**
     * Replaces the current lot; the previous instance is simply dropped.
     */
    public final static void create(final int ver, final int pid,
            final int lotId, final MapTileSet tileSet) {
        instance = new Lot(ver, pid, lotId, tileSet);
    }

    /**
     * The grid and the id table must exist before loadObjects, because addObject writes to both.
     */
    private Lot(final int ver, final int pid, final int index,
            final MapTileSet tileSet) {
        super(ver, tileSet, pid);
        lotId = index;
        setViewSize(30, 38);
        this.cameraX = 0;
        this.cameraY = 0;
        this.objectsById = new Hashtable();
        this.grid = new Object[100][100];
        initialized = false;
        loadAssets();
        loadObjects();
    }

    /**
     * Places obj over its whole footprint and registers it by guid, returning false if any cell is
     * blocked or, unless instanceId is 16, if any cell is a portal. The free check runs with
     * allowSwap true, so sims standing in the way are moved to their nearest free tile; they may
     * already have moved when the portal test then rejects the object.
     */
    public final boolean addObject(final EdithObject obj) {
        final int[] pos = obj.getBoundsOrigin();
        final int[] size = obj.getSize();
        if (!isFootprintFree(obj, pos[0], pos[1], true)) {
            new StringBuffer().append("tile isn't free for object placement: ")
                    .append((int) obj.guid).toString();
            return false;
        }
        if (obj.instanceId != 16) {
            for (int i = 0; i < size[0]; i++) {
                for (int x = 0; x < size[1]; x++) {
                    if (isPortal(pos[0] + i, pos[1] + x)) {
                        new StringBuffer().append(
                                "tried to place object on portal: ").append(
                                (int) obj.guid).toString();
                        return false;
                    }
                }
            }
        }
        for (int i = 0; i < size[0]; i++) {
            for (int x = 0; x < size[1]; x++) {
                this.grid[pos[0] + i][pos[1] + x] = obj;
            }
        }
        objectsById.put(new Integer(obj.guid), obj);
        obj.attachToScene(this);
        SimObject actor;
        // Adding the player's sim makes it the app's actor and centres the camera on it.
        if (obj instanceof SimObject && (actor = (SimObject) obj).isPlayer) {
            SimsApp.app.actor = actor;
            centerCameraOn(SimsApp.app.actor);
        }
        return true;
    }

    /**
     * Clears every footprint cell whatever object each cell holds, then drops the guid entry; the
     * cells are cleared even when the guid was never registered and false is returned.
     */
    public final boolean removeObject(final EdithObject obj) {
        final int[] pos = obj.getBoundsOrigin();
        final int[] size = obj.getSize();
        for (int i = 0; i < size[0]; i++) {
            for (int x = 0; x < size[1]; x++) {
                new StringBuffer().append("invalid collition data at: ")
                        .append(pos[0] + i).append(":").append(pos[1] + x)
                        .toString();
                this.grid[pos[0] + i][pos[1] + x] = null;
            }
        }
        if (objectsById.remove(new Integer(obj.guid)) == null) {
            new StringBuffer().append("attempt to remove unknown object: ")
                    .append(obj.name).toString();
            return false;
        }
        obj.detachFromScene(this);
        return true;
    }

    /**
     * Always empties (x,y) and returns false if it was already empty. Otherwise obj is written at
     * its own positionX/positionY: with force, always; without force, only if that cell is empty.
     * The return value tells whether obj was written.
     */
    public final boolean reserveTile(final EdithObject obj, final int x,
            final int y, final boolean force) {
        final boolean isFree = this.grid[x][y] == null;
        this.grid[x][y] = null;
        if (isFree) {
            return false;
        }
        if (!force) {
            final int ownerX = obj.positionX;
            final int ownerY = obj.positionY;
            if (this.grid[ownerX][ownerY] == null) {
                this.grid[ownerX][ownerY] = obj;
                return true;
            }
            return false;
        }
        final int ownerX = obj.positionX;
        final int ownerY = obj.positionY;
        this.grid[ownerX][ownerY] = obj;
        return true;
    }

    public final EdithObject getObjectAt(final int x, final int y) {
        return (EdithObject) grid[x][y];
    }

    public final void paintLot(final Graphics g) {
        paintWorld(g);
        paintCorners(g);
    }

    /**
     * The first frame lays out the whole view with setView; later frames call scrollTo only when
     * the camera has moved more than 4 on either axis. lastDraw stays 0 after the first frame, so
     * a camera more than 4 from the origin re-scrolls on the next frame.
     */
    private void paintWorld(final Graphics g) {
        EdithObject obj = null;
        int pt[] = null;
        final long startTime = 0L;
        if (firstFrame) {
            firstFrame = false;
            setView(cameraX, cameraY);
            new StringBuffer().append("inital moveTo took ").append(
                    System.currentTimeMillis() - startTime).append("ms")
                    .toString();
        } else if (Math.abs(cameraX - lastDrawX) > 4
                || Math.abs(cameraY - lastDrawY) > 4) {
            scrollTo(cameraX, cameraY);
            this.lastDrawX = cameraX;
            this.lastDrawY = cameraY;
        }
        paint(g);
        for (Enumeration e = objectsById.elements(); e.hasMoreElements();) {
            obj = (EdithObject) e.nextElement();
            // only the player's sim is painted here, unless flag 0x4000000 hides it
            if (obj == SimsApp.app.actor
                    && (SimsApp.app.flags & 0x4000000) == 0) {
                // Projects the actor's tile to world pixels and subtracts the camera to get screen
                // coordinates.
                pt = GameUtils.projectIsometric(obj.positionX, obj.positionY);
                pt[0] -= cameraX;
                pt[1] -= cameraY;
                ((SimObject) obj).paint(pt[0], pt[1], g);
            }
        }
        if (hoverObject == null) {
            // The centre frame is drawn only when nothing is hovered, at the same point the hover
            // pick tests.
            DialogBox.frameSet.drawFrame(g, 0, 120, 153, false, 0);
        }
    }

    /**
     * A null object is treated as 1x1. Cells run x..x+fp[0]-1 and y..y+fp[1]-1; for a 2x1 object
     * at (3,4) these are (3,4) and (4,4). Without allowSwap any blocked cell fails; with it, a
     * blocked cell passes only if evictSim moves a sim out of it.
     */
    private boolean isFootprintFree(final EdithObject forObj, final int x,
            final int y, final boolean allowSwap) {
        final int fp[] = forObj != null ? forObj.getSize() : (new int[] { 1, 1 });
        for (int i = 0; i < fp[0]; i++) {
            for (int j = 0; j < fp[1]; j++) {
                if (isBlocked(x + i, y + j)) {
                    if (!allowSwap) {
                        return false;
                    }
                    if (!evictSim(x + i, y + j)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only a SimObject can be evicted: it is sent to the nearest tile free for its own footprint,
     * then reserveTile empties (x,y) and puts the sim at its position read after setX/setY.
     */
    private boolean evictSim(final int x, final int y) {
        EdithObject obj = getObjectAt(x, y);
        if (obj instanceof SimObject) {
            int[] newPos = findNearestFreeTile(x, y, obj);
            ((SimObject) obj).setX(newPos[0]);
            ((SimObject) obj).setY(newPos[1]);
            return reserveTile(obj, x, y, false);
        }
        return false;
    }

    /**
     * Breadth-first search outward from (x,y) for the nearest tile where obj's footprint is free
     * without swapping. Positions are packed as (x << 16) + y, so (3,7) becomes 196615; x-1 is p -
     * 65536 and y-1 is p - 1. A tile can be queued more than once, and the processed table skips
     * repeats. If (x,y) is out of bounds, or no free tile is reachable, the queue runs empty and
     * elementAt(0) throws ArrayIndexOutOfBoundsException.
     */
    public final int[] findNearestFreeTile(final int x, final int y,
            final EdithObject obj) {
        Vector pending = new Vector();
        Hashtable processed = new Hashtable();
        if (isInBounds(x, y)) {
            pending.addElement(new Integer((x << 16) + y));
        }
        // breadth-first search over packed (x << 16) + y positions
        for (;;) {
            Integer curPos = (Integer) pending.elementAt(0);
            pending.removeElementAt(0);
            if (processed.get(curPos) != null) {
                continue;
            }
            int p = curPos.intValue();
            int posX = p >> 16;
            int posY = p & 0xffff;
            if (isFootprintFree(obj, posX, posY, false)) {
                return new int[] { posX, posY };
            }
            if (isInBounds(posX - 1, posY)) {
                pending.addElement(new Integer(p - (1 << 16)));
            }
            if (isInBounds(posX + 1, posY)) {
                pending.addElement(new Integer(p + (1 << 16)));
            }
            if (isInBounds(posX, posY - 1)) {
                pending.addElement(new Integer(p - 1));
            }
            if (isInBounds(posX, posY + 1)) {
                pending.addElement(new Integer(p + 1));
            }
            processed.put(curPos, curPos);
        }
    }

    /**
     * Order per tick: input and camera, then the bob animation, then tooltip expiry; until the
     * camera has moved once, it is re-centred on the actor.
     */
    public final void update(final int dt) {
        updateInput(dt);
        updateBob(dt);
        updateTooltip(dt);
        if (!initialized) {
            centerCameraOn(SimsApp.app.actor);
        }
    }

    /**
     * While a dialog is visible, neither camera input nor hover picking runs.
     */
    private final void updateInput(final int dt) {
        boolean canPan = true;
        if (DialogBox.dialogVisible) {
            canPan = false;
        }
        if (canPan) {
            updateCamera(dt);
            if ((SimsApp.app.flags & 0x4000000) == 0) {
                pickHoverObject();
            }
        }
    }

    /**
     * When a tooltip is shown, the name is drawn in black one pixel right and down, then in yellow
     * on top, giving a shadow; frame 1 is drawn bottom-centred at the object's head, offset by
     * bobPhase.
     */
    public final void paintTooltip(final Graphics g) {
        if (hoverObject == null) {
            return;
        }
        int basePt[] = null;
        int x = 0;
        int y = 0;
        g.setFont(DialogBox.defaultFont);
        if (!tooltipShown) {
            x = 120 + labelOffset;
            y = 153 + labelOffset;
            g.drawString(hoverObject.name, x, y, Graphics.TOP
                    | Graphics.HCENTER);
        } else if ((basePt = getTooltipPosition(hoverObject)) != null) {
            final String s = hoverObject.name;
            g.setFont(DialogBox.smallFont);
            g.setColor(0);
            g.drawString(s, 5, UiMetrics.yUIAdjust + 1, Graphics.TOP
                    | Graphics.LEFT);
            g.setColor(0xfbed05);
            g.drawString(s, 4, UiMetrics.yUIAdjust, Graphics.TOP
                    | Graphics.LEFT);
            DialogBox.frameSet.drawFrame(g, 1, basePt[0],
                    basePt[1] + bobPhase, false, Graphics.BOTTOM
                            | Graphics.HCENTER);
        }
    }

    /**
     * Moves bobPhase at 60 units per 1000 of dt; with integer division a dt below 17 adds nothing.
     * For example, dt 50 adds 3, and from 3 this gives 6, which reverses the direction and clamps
     * back to 3.
     */
    private final void updateBob(final int dt) {
        final int dir = bobReversed ? -1 : 1;
        final int v = dir * 60;
        final int offset = v * dt / 1000;
        bobPhase += offset;
        if (Math.abs(bobPhase) >= 4) {
            bobReversed = !bobReversed;
            bobPhase = Math.max(-3, Math.min(3, bobPhase));
        }
    }

    /**
     * A hover lasts 100 ms past its last refresh, then the object and the shown flag are cleared
     * together.
     */
    private final void updateTooltip(final int dt) {
        if (hoverObject != null) {
            if (System.currentTimeMillis() > hoverStartTime + hoverDuration) {
                hoverObject = null;
                hoverDuration = 0;
                tooltipShown = false;
            }
        }
    }

    /**
     * When neither key state 256 nor 512 equals 2, the four direction keys set dx/dy, and a later
     * key on the same axis wins. Otherwise the key goes to the tooltip, or, if no tooltip takes
     * it, the actor is sent to the camera tile, but only once initialized, while the actor is idle
     * and with flag 0x20 clear.
     */
    private void updateCamera(final int dt) {
        int dx = 0;
        int dy = 0;
        final GameCanvas canvas = GameCanvas.canvas;
        if (canvas.getKeyState(256) != 2 && canvas.getKeyState(512) != 2) {
            if ((canvas.getKeyState(1) & 0xa) != 0) {
                dy = -1;
            }
            if ((canvas.getKeyState(2) & 0xa) != 0) {
                dy = 1;
            }
            if ((canvas.getKeyState(4) & 0xa) != 0) {
                dx = -1;
            }
            if ((canvas.getKeyState(8) & 0xa) != 0) {
                dx = 1;
            }
        } else if (!updateTooltipState(dt) && initialized
                && !SimsApp.app.actor.isMoving
                && (SimsApp.app.flags & 0x20) == 0) {
            final int[] tilePos = getCameraTile();
            SimsApp.app.actor.queueMoveTo(tilePos[0], tilePos[1]);
        }
        setScrollDirection(dx, dy);
        // start moving fast from rest, then accelerate slowly
        final int accel = scrollVelX == 0 && scrollVelY == 0 ? 6 : 1;
        dx *= accel;
        dy *= accel;
        // A push that grows the speed adds to it; no push or a reverse push replaces the speed
        // with dx, so releasing the key stops at once.
        if (Math.abs(scrollVelX + dx) > Math.abs(scrollVelX)) {
            scrollVelX += dx;
        } else {
            scrollVelX = dx;
        }
        if (Math.abs(scrollVelY + dy) > Math.abs(scrollVelY)) {
            scrollVelY += dy;
        } else {
            scrollVelY = dy;
        }
        scrollVelX = Math.max(-6, Math.min(6, scrollVelX));
        scrollVelY = Math.max(-6, Math.min(6, scrollVelY));
        if (scrollVelX != 0 || scrollVelY != 0) {
            // The camera moves only if the tile under the view point after the step is in bounds;
            // otherwise it holds still on both axes.
            final int[] hScale = GameUtils.toHalfScale(cameraX + 120
                    + scrollVelX, cameraY + 153 + scrollVelY);
            if (isInBounds(hScale[0], hScale[1])) {
                cameraX += scrollVelX;
                cameraY += scrollVelY;
            }
        }
        this.initialized = true;
    }

    /**
     * Returns true whenever a tooltip was showing, which keeps updateCamera from also queuing a
     * move. An unlocked object just clears the tooltip; otherwise the object is passed on as
     * selected.
     */
    private boolean updateTooltipState(final int dt) {
        boolean acted = false;
        if (tooltipShown) {
            acted = true;
            if (SimsApp.app.isUnlocked(hoverObject.guid)) {
                tooltipShown = false;
                hoverObject = null;
                acted = true;
            } else {
                SimsApp.app.onObjectSelected(hoverObject);
            }
        }
        return acted;
    }

    /**
     * Tests 14 tile offsets around the camera tile, from (2,2) to (-1,-1), against the sprite box
     * of the object on each tile, using the view point (120+cameraX, 153+cameraY). A precise hit
     * wins at once; otherwise the first object hit by the enlarged box is used. The actor itself
     * is never picked.
     */
    private void pickHoverObject() {
        int x = 0;
        int y = 0;
        EdithObject candidate = null;
        EdithObject selected = null;
        EdithObject nearby = null;
        int pt[] = null;
        int hoverPt[] = null;
        final int hScale[] = getCameraTile();
        x = 120 + cameraX;
        y = 153 + cameraY;
        pt = GameUtils.projectIsometric(hScale[0], hScale[1]);
        hoverPt = pt;
        pt[0] = 120 + cameraX;
        pt[1] = 153 + cameraY;
        hoverPt[1] <<= 1;
        final byte[][] choices = new byte[14][];
        choices[0] = new byte[] { 2, 2 };
        choices[1] = new byte[] { 2, 1 };
        choices[2] = new byte[] { 1, 2 };
        choices[3] = new byte[] { 1, 1 };
        choices[4] = new byte[] { 2, 0 };
        choices[5] = new byte[] { 0, 2 };
        choices[6] = new byte[] { 1, 0 };
        choices[7] = new byte[] { 0, 1 };
        choices[8] = new byte[] { 0, 0 };
        choices[9] = new byte[] { 1, -1 };
        choices[10] = new byte[] { -1, 1 };
        choices[11] = new byte[] { -1, 0 };
        choices[12] = new byte[] { 0, -1 };
        choices[13] = new byte[] { -1, -1 };
        int i = 0;
        int x0 = 0;
        int y0 = 0;
        int xx = 0;
        int yy = 0;
        int w = 0;
        int h = 0;
        int nearX = 0;
        int nearY = 0;
        SpriteNode s;
        for (i = 0; i < choices.length; i++) {
            candidate = null;
            x0 = choices[i][0] + hScale[0];
            y0 = choices[i][1] + hScale[1];
            // Tiles outside the grid array are skipped before isInBounds and getObjectAt are used.
            if (x0 >= 0 && y0 >= 0 && x0 < grid.length
                    && y0 < grid[0].length) {
                if (isInBounds(x0, y0)) {
                    candidate = getObjectAt(x0, y0);
                }
                if (candidate != null) {
                    if (candidate == SimsApp.app.actor) {
                        candidate = null;
                        continue;
                    }
                    if (candidate.billboard != null) {
                        s = candidate.billboard;
                        w = s.imageWidth;
                        h = s.imageHeight;
                        xx = s.centerX;
                        // A mirrored sprite measures its offset from the right edge, so the left
                        // edge is centerX - (w - offsetX).
                        xx -= s.mirrored ? w - s.offsetX : s.offsetX;
                        yy = s.baseY;
                        yy -= s.offsetY;
                        if (x >= xx && x <= xx + w && y >= yy && y <= yy + h) {
                            selected = candidate;
                            break;
                        }
                        if (nearby == null) {
                            // looser hit test with the sprite box grown by 8 on each side
                            w += 16;
                            h += 16;
                            nearX = x + 8;
                            nearY = y + 8;
                            if (nearX >= xx && nearX <= xx + w && nearY >= yy
                                    && nearY <= yy + h) {
                                nearby = candidate;
                            }
                        }
                    }
                }
            }
        }
        if (selected == null) {
            selected = nearby;
        }
        if (selected != null) {
            showTooltip(selected);
        }
    }

    /**
     * A new object is ignored if it is the actor, has guid 39..55 or is unlocked; otherwise it
     * becomes the hover with a 100 ms lifetime. Picking the same object again only restarts that
     * lifetime.
     */
    private final void showTooltip(final EdithObject obj) {
        if (obj != hoverObject) {
            if (obj.instanceId == SimsApp.app.actor.instanceId) {
                return;
            }
            if (obj.guid > 38 && obj.guid < 56) {
                return;
            }
            if (SimsApp.app.isUnlocked(obj.guid)) {
                return;
            }
            hoverObject = obj;
            hoverStartTime = System.currentTimeMillis();
            hoverDuration = 100L;
            tooltipShown = true;
            if (getTooltipPosition(hoverObject) != null) {
                bobPhase = 0;
                bobReversed = false;
            }
        } else if (obj != null) {
            hoverStartTime = System.currentTimeMillis();
            hoverDuration = 100L;
        }
    }

    /**
     * Returns the horizontal centre and top edge of obj's sprite box in screen coordinates; for
     * example, a mirrored sprite with centerX 100, width 20 and offsetX 5 has its left edge at 85
     * and gives x 95 before the camera is subtracted.
     */
    public final int[] getTooltipPosition(final EdithObject obj) {
        final SpriteNode head = obj.billboard;
        final int headWidth = head.imageWidth;
        final int headLeft = head.centerX
                - (head.mirrored ? headWidth - head.offsetX : head.offsetX);
        final int headOriginY = head.baseY - head.offsetY;
        final int x = headLeft + headWidth / 2;
        final int y = headOriginY;
        final int result[] = { x, y };
        result[0] = result[0] - cameraX;
        result[1] = result[1] - cameraY;
        return result;
    }

    /**
     * An object that fails to place is skipped and loading goes on; an exception while reading or
     * parsing stops loading the remaining objects.
     */
    public final void loadObjects() {
        final int lotId = this.lotId;
        new StringBuffer().append("Loading lot objects: ").append(lotId)
                .toString();
        try {
            final byte[] lotData = GameUtils.loadGlobalData(lotId);
            final Vector lotItems = EdithObject.parseItems(lotData);
            for (final Enumeration e = lotItems.elements(); e
                    .hasMoreElements();) {
                final EdithObject obj = (EdithObject) e.nextElement();
                if (!addObject(obj)) {
                    new StringBuffer().append(
                            "failed to add scripted object to (").append(
                            (int) obj.positionX).append(",").append(
                            (int) obj.positionY).append(") in world: ").append(
                            (int) obj.guid).toString();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the camera so the object's projected point, plus a sim's own offset, falls on
     * (120,153) of the view; getCameraTile maps that same point back to a tile.
     */
    private final void centerCameraOn(final EdithObject obj) {
        int[] pt = GameUtils.projectIsometric(obj.positionX, obj.positionY);
        if (obj instanceof SimObject) {
            final SimObject sim = (SimObject) obj;
            final int[] offset = sim.getOffset();
            pt[0] += offset[0];
            pt[1] += offset[1];
        }
        pt[0] -= 120;
        pt[1] -= 153;
        this.cameraX = pt[0];
        this.cameraY = pt[1];
    }

    public final int[] getCameraTile() {
        return GameUtils.toHalfScale(cameraX + 120, cameraY + 153);
    }

    /**
     * isInBounds is tested first, so the grid is indexed only for in-bounds tiles.
     */
    public final boolean isBlocked(final int x, final int y) {
        return !isInBounds(x, y) || grid[x][y] != null || !isClear(x, y);
    }

    /**
     * Recursive flood fill collecting, into tiles, every connected tile whose frame byte has bit
     * 0x80 set and whose remaining bits equal blockType. Repeats are caught by a linear scan of
     * tiles, and the recursion gets as deep as the region is large.
     */
    public final void collectTilesOfType(final byte blockType, final int i,
            final int j, final Vector tiles) {
        if (!isInBounds(i, j)) {
            return;
        }
        byte frame = getFrameByte(i, j);
        if ((frame & 0x80) != 0) {
            frame = (byte) (frame & ~0x80);
            if (frame != blockType) {
                return;
            }
            for (int k = 0; k < tiles.size(); k++) {
                final PathNode t = (PathNode) tiles.elementAt(k);
                if (t.x == i && t.y == j) {
                    return;
                }
            }
            tiles.addElement(PathNode.createAt(null, i, j, false, 1, 0));
            collectTilesOfType(blockType, i + 1, j, tiles);
            collectTilesOfType(blockType, i - 1, j, tiles);
            collectTilesOfType(blockType, i, j + 1, tiles);
            collectTilesOfType(blockType, i, j - 1, tiles);
        }
    }

    /**
     * -1 stands for no object and returns null without a lookup.
     */
    public final EdithObject getObjectById(final int id) {
        if (id == -1) {
            return null;
        }
        return (EdithObject) objectsById.get(new Integer(id));
    }

    public static final void loadAssets() {
        DialogBox.initResources();
    }

    /**
     * Draws one arrow on each edge; each base frame (3 top, 6 right, 4 bottom, 5 left) becomes
     * base + 4 when its direction bit is set, since every shift maps the bit to 4.
     */
    public final static void paintCorners(final Graphics g) {
        final int lW = DialogBox.frameSet.getFrameWidth(7);
        final int lH = DialogBox.frameSet.getFrameHeight(7);
        final int hX = (240 - lW) / 2 + 2;
        final int vY = (258 - lW) / 2 + 2;
        DialogBox.frameSet.drawFrame(g, 3 + ((scrollDirs & 1) << 2), hX, 6,
                false, 0);
        DialogBox.frameSet.drawFrame(g, 6 + ((scrollDirs & 8) >> 1),
                240 - lH - 1, vY, false, 0);
        DialogBox.frameSet.drawFrame(g, 4 + ((scrollDirs & 2) << 1), hX,
                258 - lH - 1, false, 0);
        DialogBox.frameSet.drawFrame(g, 5 + (scrollDirs & 4), 1, vY, false,
                0);
    }

    /**
     * Both axes can set bits at once, so a diagonal scroll lights two arrows.
     */
    public final static void setScrollDirection(final int dx, final int dy) {
        scrollDirs = 0;
        if (dy < 0) {
            scrollDirs |= 1;
        }
        if (dy > 0) {
            scrollDirs |= 2;
        }
        if (dx < 0) {
            scrollDirs |= 4;
        }
        if (dx > 0) {
            scrollDirs |= 8;
        }
    }
}
