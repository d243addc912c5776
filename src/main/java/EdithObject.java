/*
 * Models one placeable, animated object on an isometric tile lot. The constructor loads its
 * appearance data (footprint, part and secondary slots, animation frames) and, when an appearance
 * id is given, picks a starting animation and builds a billboard sprite. Moving or turning sets a
 * dirty flag. tick advances the animations and then calls updateBillboards, which re-projects the
 * tile footprint to screen coordinates before positioning the sprite and the thought-cloud or
 * bubble overlays. Path planning, timers, state flags and slot lookups against Lot.instance
 * support movement and use of other objects. The static parseItems builds a list of objects from
 * text lines that start with NEWOBJECT.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class EdithObject {

  /**
   * Resource id for the bubble strip, loaded once into the shared static bubbleImage.
   */
  private static final int BUBBLE_IMAGE_ID = 0x86EC;
  private static final int CLOUD_IMAGE_ID = 0x882A;

  /**
   * Seven cloud-content strips; setCloud picks one with emotionalState - 2, so states 2 to 8 map
   * onto indexes 0 to 6.
   */
  private static final int[] CLOUD_CONTENT_IMAGE_IDS = { 0x8822, 0x8824, 0x8829, 0x8827,
      0x8825, 0x8828, 0x8821 };

  /**
   * Shared by every instance and null until loadEffectImages succeeds for that strip.
   */
  private static ImageStrip bubbleImage;
  private static ImageStrip cloudImage;
  private static ImageStrip[] cloudContentImages;

  /**
   * Only ever incremented, so each object gets a distinct instanceId starting at 1.
   */
  public static int instanceCount;

  public int instanceId;

  public int guid;
  /**
   * -1 means no appearance: isInWorld is false, nothing is loaded and no billboard or slot table
   * exists.
   */
  private int appGuid;

  public int positionX;
  public int positionY;
  /**
   * Kept in 0..3 by setFacing and used as the rotation for every IsoMap.applyFlips call.
   */
  public int facing;

  /**
   * Screen anchor cached by updateBillboards while dirty and reused on clean ticks and by
   * updateCloud.
   */
  private int billboardX;
  private int billboardY;

  /**
   * Footprint extents from the appearance data, before rotation; getSize and getBoundsOrigin
   * rotate them by facing.
   */
  private int offsetX;
  private int offsetY;
  /**
   * Screen vector between the projected footprint corners, added to sprite offsets and halved for
   * the cloud.
   */
  private int spriteOffsetX;
  private int spriteOffsetY;

  public SpriteNode billboard;
  public Animation animation;
  public MapRenderer scene;

  /**
   * Parallel arrays of equal length: rotated offset and flag for each part slot, filled by
   * loadAppearance.
   */
  private int[] partXs;
  private int[] partYs;
  private int[] partFlags;

  /**
   * Parallel arrays for secondary slots; findSecondarySlot matches their flags and tests the tiles
   * they point at.
   */
  private int[] secondaryXs;
  private int[] secondaryYs;
  private int[] secondaryFlags;

  private int variant;
  public String name;

  /**
   * Raw per-frame blocks cut out of the appearance data and handed to createAnimationFromFrames.
   */
  private byte[][] frames;
  private int frameExtra;

  /**
   * One entry per part slot: -1 when free, otherwise the owner id compared in isSlotTaken and
   * findOwnedSlot.
   */
  public int[] slotOwners;
  /**
   * Fifteen ints: index 0 is the bit mask behind setFlag and hasFlag, index 9 is the slot flag
   * claimSlot searches for, and index 8 receives the claimed slot.
   */
  public int[] stateFlags;

  /**
   * Time added by tick since the last resetTicks, read by hasElapsed and getTimerPhase.
   */
  private int tickTime;

  private PathFinder path;
  /**
   * Set when position or facing changes; updateBillboards recomputes the screen anchor only while
   * it is set, then clears it.
   */
  private boolean dirty;
  private int tickAccum = 0;

  private int lastFacing; // last animation facing

  /**
   * Order matters: loadAppearance must fill partXs before getPartCount sizes slotOwners, and
   * billboard must exist before applySprite and updateBillboards use it.
   */
  public EdithObject(int guid, int appGuid, int x, int y, boolean hasShadow, int nameId) {
    Utils.log("Creating EdithObject guid=" + guid + " app=" + appGuid);

    name = GameCanvas.canvas.getString(nameId);

    this.appGuid = appGuid;
    this.guid = guid;
    // Pre-increment, so the first object created gets id 1.
    this.instanceId = ++instanceCount;

    this.facing = 0;
    // -1 can never equal a normalized facing, so the first setFacing always pushes the direction
    // to the animation.
    this.lastFacing = -1;

    positionX = x;
    positionY = y;

    if (appGuid != -1) {
      Utils.log("Loading appearance data, appguid=" + appGuid);
      this.loadAppearance(appGuid);
    }

    stateFlags = new int[15];
    // -1 marks no slot flag for claimSlot to search.
    stateFlags[9] = -1;

    if (isInWorld()) {
      int partCount = getPartCount();
      // Every part slot starts free.
      slotOwners = new int[partCount];
      for (int i = 0; i < partCount; i++) {
        slotOwners[i] = -1;
      }

      // use the first appearance that yields an animation
      for (int i = 0; ((animation == null) && (i < 11)); i++) {
        // Passing emotional state 0 also hides any cloud or bubble; the loop stops at the first id
        // in 0..10 that yields an animation.
        queueActionId(i, true, 0);
      }

      billboard = new SpriteNode(hasShadow);

      animation.applySprite(billboard, true);

      // Forces the first updateBillboards to compute the screen anchor.
      dirty = true;
    }
    // Runs for every object but only loads strips that are still null, so a failed strip is
    // retried on the next construction.
    loadEffectImages();
    if (isInWorld()) {
      updateBillboards();
    }
  }

  private static void loadEffectImages() {
    try {
      if (cloudImage == null) {
        cloudImage = new ImageStrip(CLOUD_IMAGE_ID, 0, true);
      }
      if (cloudContentImages == null) {
        cloudContentImages = new ImageStrip[CLOUD_CONTENT_IMAGE_IDS.length];
        for (int i = 0; i < CLOUD_CONTENT_IMAGE_IDS.length; i++) {
          cloudContentImages[i] = new ImageStrip(CLOUD_CONTENT_IMAGE_IDS[i], 0, true);
        }
      }
      if (bubbleImage == null) {
        bubbleImage = new ImageStrip(BUBBLE_IMAGE_ID, 0, true);
      }
    } catch (Exception e) {
      Utils.log("EdithObject:LoadEffectImages() failed to load images:" +
                e.getMessage());
    }
  }

  public final String toString() {
    return "\"" + name + "\"(guid=" + guid +
        " instance=" + instanceId + ")";
  }

  /**
   * Only move horizontally.
   */
  public final void setX(int x) {
    moveTo(x, positionY);
  }

  /**
   * Only move vertically.
   */
  public final void setY(int y) {
    moveTo(positionX, y);
  }

  public final void turn(int dir) {
    // Re-applies the current facing first, marking the object dirty, before switching to dir.
    setFacing(facing);
    setFacing(dir);
    updateBillboards();
    // Needs scene to be set, because bringToFront removes and re-adds the billboard there.
    bringToFront();
  }

  public final void setFacing(int r) {
    // Java's % keeps the sign, so negative input is wrapped: r = -1 gives -1, then 3; r = 6 gives
    // 2. dirty is set even when nothing changed.
    facing = r % 4;
    if (facing < 0) {
      facing += 4;
    }
    dirty = true;
    if (facing != lastFacing) {
      if (animation != null) {
        animation.setDirection(facing);
      }
      lastFacing = facing;
    }
  }

  private void moveTo(int x, int y) {
    // Marks dirty only on a real change, so setting the same tile costs no re-projection.
    if ((positionX != x) || (positionY != y)) {
      positionX = x;
      positionY = y;
      dirty = true;
    }
  }

  /**
   * Gets the top-left corner of the object's bounds on the tile grid.
   */
  public final int[] getBoundsOrigin() {
    int[] result = { positionX, positionY };
    int[] offset = { offsetX, offsetY };

    // A negative rotated extent means the footprint reaches toward lower tile coordinates, so the
    // origin moves back by extent + 1. Example: position (5,5) with rotated offset (-2,3) gives
    // origin (4,5).
    IsoMap.applyFlips(offset, facing);
    if (offset[0] < 0) {
      result[0] += offset[0] + 1;
    }
    if (offset[1] < 0) {
      result[1] += offset[1] + 1;
    }
    return result;
  }

  /**
   * Gets the size of the object's bounds on the tile grid.
   */
  public final int[] getSize() {
    int[] size = { offsetX, offsetY };

    IsoMap.applyFlips(size, facing);
    // Only the magnitude is kept; rotated extents (-2,3) give size (2,3).
    size[0] = Math.abs(size[0]);
    size[1] = Math.abs(size[1]);

    return size;
  }

  /**
   * Checks whether the object stands exactly on the given tile.
   */
  public final boolean isAt(int x, int y, int radius) {
    if (positionX == x && positionY == y) {
      return true;
    }
    return false;
  }

  public final int getPartCount() {
    return partXs.length;
  }

  public final int[] getPartPosition(int slot) {
    int[] position = new int[2];
    position[0] = partXs[slot];
    position[1] = partYs[slot];
    // The result is relative to the object; callers add positionX and positionY themselves.
    IsoMap.applyFlips(position, facing);
    return position;
  }

  public final int getSecondaryCount() {
    return secondaryXs.length;
  }

  /**
   * Accesses a slot's data directly, without respecting object rotation.
   */
  public final int getSecondaryFlag(int slot) {
    return secondaryFlags[slot];
  }

  public final int[] getSecondaryPosition(int slot) {
    int[] position = new int[2];
    position[0] = secondaryXs[slot];
    position[1] = secondaryYs[slot];
    IsoMap.applyFlips(position, facing);
    return position;
  }

  /**
   * Gets the index of a slot with the given flag that is either occupied by
   * the given object or free, or -1 if there is none.
   */
  public final int findSecondarySlot(int slotFlag, int occupant) {
    int[] position;
    int i = 0;
    boolean success = false;

    int slotCount = getSecondaryCount();
    // look for slot possessed by occupant
    while ((!success) && (i < slotCount)) {
      if (secondaryFlags[i] == slotFlag) {
        position = getSecondaryPosition(i);
        position[0] += positionX;
        position[1] += positionY;

        if (Lot.instance.isInBounds(position[0], position[1])) {
          EdithObject obj = Lot.instance.getObjectAt(position[0], position[1]);

          if ((obj != null) && (obj.instanceId == occupant)) {
            success = true;
          }
        }
      }

      if (!success) {
        // i advances only on a miss, so it still points at the matching slot when the loop ends.
        i++;
      }
    }

    if (success) {
      return i;
    }

    // Restarts the scan for the free-slot pass.
    i = 0;
    // no possession found, look for a free slot
    while (!success && i < slotCount) {
      if (secondaryFlags[i] == slotFlag) {
        position = getSecondaryPosition(i);
        position[0] += positionX;
        position[1] += positionY;

        if (!Lot.instance.isBlocked(position[0], position[1])) {
          success = true;
        }
      }

      if (!success) {
        i++;
      }
    }

    if (!success) {
      i = -1;
    }

    return i;
  }

  public final void setFlag(int flags) {
    // ORs the mask into stateFlags[0]; clearFlag removes those bits.
    stateFlags[0] |= flags;
  }

  public final void clearFlag(int flags) {
    stateFlags[0] &= ~flags;
  }

  public final boolean hasFlag(int flags) {
    // True if any bit of the mask is set, not all: with only 0x1 set, hasFlag(0x3) is true.
    if ((stateFlags[0] & flags) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Creates a path for the object.
   */
  public final void planPath(int x, int y) {
    // The goal is the free tile Lot finds nearest to (x,y), not (x,y) itself.
    int[] freePoint = Lot.instance.findNearestFreeTile(x, y, this);

    int[] dir = { 1, 0 };
    // The start heading is (1,0) rotated by facing, so the search begins along the current facing;
    // the goal's heading is fixed at (1,0).
    IsoMap.applyFlips(dir, facing);
    PathNode start = PathNode.createAt(null,
                                       positionX, positionY, true,
                                       dir[0], dir[1]);
    PathNode end = PathNode.createAt(null,
                               freePoint[0], freePoint[1], false,
                               1, 0);

    PathFinder newPath = new PathFinder(start, end, 0xB4);

    // A path with no steps is dropped, so hasPath stays false when nothing was found.
    if (newPath.hasMoreSteps()) {
      path = newPath;
    } else {
      path = null;
    }
  }

  public final boolean hasPath() {
    if (path != null) {
      return true;
    } else {
      return false;
    }
  }

  public final void clearPath() {
    path = null;
  }

  /**
   * Gets the tile offset from the object to the next path marker.
   */
  public final int[] getNextRouteDirection() throws Exception {
    if (path == null) {
      throw new Exception("No path on call to GetNextRouteDirection");
    }

    // A throwaway node for the current tile, used only for sameCell against the path's current
    // marker.
    PathNode current = PathNode.createAt(null,
                                   positionX, positionY, false,
                                   1, 0);
    if (current.sameCell(path.currentNode())) {
      // Reaching a marker moves on to the next one before the step is computed.
      path.nextNode();
    }

    if (!path.hasMoreSteps()) {
      // Callers treat these exceptions as outcomes; path is left set, so clearPath must be called
      // to drop it.
      throw new Exception("Path complete");
    }

    current = path.currentNode();
    int x = current.x;
    int y = current.y;

    if ( Lot.instance.isBlocked( x, y)) {
        throw new Exception("Failed due to moving obstacle");
    }

    // Tile delta to the next marker: standing at (3,4) with the marker at (4,4) gives {1,0}.
    return new int[] { current.x - positionX, current.y - positionY };
  }

  public void tick(int elapsedTime) {
    Utils.log("Tick: GUID: " + guid + ", Instance ID: " + instanceId);
    if (isInWorld()) {
      if (animation != null) {
        // advance may return a different Animation, so the result replaces the field; a null
        // result leaves the object with no animation.
        animation = animation.advance(elapsedTime);
      }

      if (cloudAnimation != null) {
        cloudAnimation = cloudAnimation.advance(elapsedTime);
        // Only the cloud frame's result is stored; the content animation is advanced in place and
        // cleared with it in setCloud.
        cloudContentAnimation.advance(elapsedTime);
      }

      if (bubbleAnimation != null) {
        bubbleAnimation.advance(elapsedTime);
      }

      updateBillboards();
      updateCloud();
    }

    // Counts even when the object is not in the world.
    tickTime += elapsedTime;
    tickAccum = tickAccum + elapsedTime;
  }

  public final boolean hasElapsed(int requiredTime) {
    if (tickTime >= requiredTime) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Gets a number between 0 and 255 that depends on the AI timer interval and time.
   */
  public final int getTimerPhase(int interval) {
    // Evaluated as (tickTime % interval) * 256 / interval. Example: tickTime 1250 and interval
    // 1000 give 250 * 256 / 1000 = 64. An interval of 0 throws ArithmeticException.
    return tickTime % interval * 0x100 / interval;
  }

  public final void resetTicks() {
    tickTime = 0;
  }

  public final boolean isInWorld() {
    if (appGuid != -1) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isSlotTaken(int slot, int guid) {
    // A free slot, or one already owned by guid, is not taken.
    if ((slotOwners[slot] != -1)
        && (slotOwners[slot] != guid)) {
      return true;
    }
    
    return false;
  }

  public final int findOwnedSlot(int instanceId) {
    for (int i = 0; i < getPartCount(); i++) {
      if (slotOwners[i] == instanceId) {
        return i;
      }
    }
    return -1;
  }

  public final boolean claimSlot(EdithObject other) {
    // The result is always written to other.stateFlags[8], including -1 on failure.
    int slot = findSecondarySlot(other.stateFlags[9], other.instanceId);
    other.stateFlags[8] = slot;
    if (slot != -1) {
      return true;
    }
    return false;
  }

  /**
   * Puts the billboard on top of the scene's spritelist.
   */
  public final void bringToFront() {
    // Removing and re-adding appends the billboard last in the scene's list.
    scene.removeSprite(billboard, true);
    scene.addSprite(billboard, true);
  }

  public final void attachToScene(MapRenderer scene) {
    this.scene = scene;
    scene.addSprite(billboard, true);
  }

  public final void detachFromScene(MapRenderer scene) {
    this.scene = null;
    // Removes from the scene passed in, not from the field, which is already cleared.
    scene.removeSprite(billboard, true);
  }

  public final void draw(Graphics g, int x, int y) {
    SpriteNode b = billboard;

    // Draws the billboard's current image region with its top-left at (x,y), mirrored when the
    // sprite is mirrored.
    GameUtils.drawImageRegion(g, b.image, b.imageX, b.imageY, b.imageWidth, b.imageHeight, b.mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void updateBillboards() {
    boolean orientationChanged = false;
    if (animation != null) {
      // The result decides below whether the sprite offsets get the footprint shift this tick.
      orientationChanged = animation.applySprite(billboard, dirty);
    }

    if (dirty) {
      int[] size = getSize();
      int[] position = getBoundsOrigin();

      int[] bottomLoc = GameUtils.projectIsometric(position[0], position[1]);

      // The far corner is position + size. Unlike the bounds origin, it does not include the
      // negative-extent correction.
      int topX = positionX + size[0];
      int topY = positionY + size[1];

      int[] topLoc = GameUtils.projectIsometric(topX, topY);

      spriteOffsetX = topLoc[0] - bottomLoc[0];
      spriteOffsetY = topLoc[1] - (bottomLoc[1] + 2);

      // Net result: billboardX equals topLoc[0], and billboardY equals topLoc[1] - 2 - 8, so
      // topLoc[1] - 10.
      billboardX = bottomLoc[0] + spriteOffsetX;

      billboardY = bottomLoc[1] + spriteOffsetY;

      billboardY = billboardY - 8;

      dirty = false;
      Utils.log("UpdateBillboards: " + positionX + " " + positionY);
    }

    if (animation != null) {
      billboard.centerX = billboardX;
      billboard.baseY = billboardY;

      if (animation.animId == 9 || animation.animId == 10) {
        billboard.baseY += 100;
      }

      // Offsets are shifted only when applySprite reported a change; doing it every tick would add
      // spriteOffset again each time.
      if (orientationChanged) {
        billboard.offsetX += spriteOffsetX;
        billboard.offsetY += spriteOffsetY;
        if (animation.animId == 9 || animation.animId == 10) {
          billboard.offsetY += 100;
        }
      }
    } else {
      // Sentinel anchor used while there is no animation.
      billboard.centerX = Integer.MAX_VALUE;
      billboard.baseY = Integer.MAX_VALUE;
    }
  }

  public final boolean queueActionId(int id, boolean play, int emotionalState) {
    // States 2 and 6 force id -1, which removes the animation while the cloud is still shown.
    if (emotionalState == 2 || emotionalState == 6) {
      id = -1;
    }

    if (!play) {
      // With play false the current animation is only stopped, and the cloud and bubble are left
      // as they are.
      animation.stop();
    } else {
      if (animation != null && animation.animId == id) {
        // The same id restarts the existing animation instead of rebuilding it from frames.
        animation.play();
      } else {
        if (id == -1) {
          animation = null;
        } else {
          animation = GameUtils.createAnimationFromFrames(
            instanceId, frames, id, variant, frameExtra);
          // Resetting lastFacing makes setFacing push the direction into the new animation.
          lastFacing = -1;
          setFacing(facing);
        }
      }

      // states 2 to 8 show a thought cloud, state 1 shows a bubble
      if (emotionalState != -1 && emotionalState != 0) {
        // States 9 and above change neither overlay.
        if (emotionalState >= 2 && emotionalState < 9) {
          setCloud(true, emotionalState - 2);
        } else if (emotionalState == 1) {
          setBubble(true);
        }
      } else {
        // The emotion argument is ignored when hiding.
        setCloud(false, emotionalState - 2);
        setBubble(false);
      }
    }

    if (animation == null || !animation.isPlaying()) {
      // True when there is nothing playing, so callers can treat true as finished.
      return true;
    }
    return false;
  }

  public final boolean isAnimating() {
    if (animation != null && animation.isPlaying()) {
      return true;
    } else {
      return false;
    }
  }

  public final void setCloud(boolean visible, int emotion) {
    // Showing while already visible does nothing, so a new emotion only appears after the cloud
    // has been hidden. Needs scene to be set.
    if (visible && cloudBillboard == null) {
      cloudBillboard = new SpriteNode(true);
      Utils.log("Created cloud billboard " + cloudBillboard.toString());
      scene.addSprite(cloudBillboard, false);

      cloudContentBillboard = new SpriteNode(true);
      Utils.log("Created cloud contents billboard " +
                cloudContentBillboard.toString());
      scene.addSprite(cloudContentBillboard, false);

      // Both overlays use 500 as their timing argument; the content strip is chosen by emotion.
      cloudAnimation = GameUtils.createAnimationFromData(instanceId, cloudImage, 500, true, 0);
      cloudContentAnimation = GameUtils.createAnimationFromData(
        instanceId, cloudContentImages[emotion], 500, true, 0);
    } else if (!visible && cloudBillboard != null) {
      scene.removeSprite(cloudBillboard, false);
      scene.removeSprite(cloudContentBillboard, false);
      cloudBillboard = null;
      cloudAnimation = null;
      cloudContentAnimation = null;
      cloudContentBillboard = null;
    }

  }

  private Animation bubbleAnimation;
  private Vector bubbleBillboards;

  private SpriteNode cloudBillboard;
  private SpriteNode cloudContentBillboard;
  private Animation cloudAnimation;
  private Animation cloudContentAnimation;

  public final void setBubble(boolean visible) {
    // Without a scene nothing can be shown, so the call is turned into a hide.
    if (scene == null) {
      visible = false;
    }

    if (visible) {
      if (bubbleAnimation == null) {
        // The vector starts empty; layoutBubbles creates the sprites on the next update.
        bubbleBillboards = new Vector();
        bubbleAnimation = GameUtils.createAnimationFromData(instanceId, bubbleImage,
            150, true, 0);
      }
    } else {
      if (bubbleAnimation != null) {
        for (Enumeration items = bubbleBillboards.elements();
             items.hasMoreElements();) {
          SpriteNode b = (SpriteNode) items.nextElement();
          scene.removeSprite(b, false);
        }
        bubbleBillboards = null;
        bubbleAnimation = null;
      }
    }
  }

  /**
   * Centers a columns × rows grid of bubble sprites (here 1 × 1) on the object's sprite. The
   * top-left of the sprite is the anchor minus its offset; e.g. a 40-pixel-wide sprite and a
   * 16-pixel bubble move x by 20 - 8 = 12.
   */
  private void layoutBubbles() {
    int objectWidth = (animation != null) ? animation.getSpriteWidth() : 0;
    int objectHeight = (animation != null) ? animation.getSpriteHeight() : 0;

    int[] startLoc = {
      billboard.centerX - billboard.offsetX,
      billboard.baseY - billboard.offsetY };

    int bubbleWidth = bubbleImage.getFrameWidth(0);
    int bubbleHeight = bubbleImage.getFrameHeight(0);

    int totalWidth = bubbleWidth * 1;
    int totalHeight = bubbleHeight  * 1;

    int columns = 1;
    int rows = 1;

    startLoc[0] += (objectWidth / 2) - (totalWidth / 2);
    startLoc[1] += (objectHeight / 2) - (totalHeight / 2);

    // Grows or shrinks the sprite list to exactly columns * rows, registering and unregistering
    // each one with the scene.
    while (bubbleBillboards.size() < (columns * rows)) {
      SpriteNode b = new SpriteNode(true);
      bubbleBillboards.addElement(b);
      scene.addSprite(b, false);
    }

    while (bubbleBillboards.size() > (columns * rows)) {
      SpriteNode b = (SpriteNode)bubbleBillboards.firstElement();
      bubbleBillboards.removeElement(b);
      scene.removeSprite(b, false);
    }

    int y = startLoc[1];
    Enumeration items = bubbleBillboards.elements();
    for (int j = 0; j < rows; j++) {
      int x = startLoc[0];

      for (int i = 0; i < columns; i++) {
        SpriteNode b = (SpriteNode) items.nextElement();

        bubbleAnimation.applySprite(b, true);

        // Every bubble shares the object's anchor, one pixel lower, and its offset carries the
        // grid cell position relative to it.
        b.centerX = billboard.centerX;
        b.baseY = billboard.baseY + 1;

        b.offsetX += billboard.centerX - x;
        b.offsetY += billboard.baseY - y;

        x += bubbleWidth;
      }

      y += bubbleHeight;
    }
  }

  private void updateCloud() {
    if (cloudBillboard != null) {
      boolean cloudChanged = cloudAnimation.applySprite(cloudBillboard, false);
      boolean contentChanged = cloudContentAnimation.applySprite(cloudContentBillboard, false);

      // The cloud sits halfway along the footprint's screen vector from the object's anchor.
      int offsetX = spriteOffsetX >> 1;
      int offsetY = spriteOffsetY >> 1;

      cloudBillboard.centerX = billboardX + offsetX;
      cloudBillboard.baseY = billboardY + offsetY + 2 + 100;

      cloudContentBillboard.centerX = billboardX + offsetX;
      cloudContentBillboard.baseY = billboardY + offsetY + 2 + 100;

      // As with the main billboard, offsets are shifted only on ticks where applySprite reported a
      // change.
      if (cloudChanged) {
        cloudBillboard.offsetX += spriteOffsetX;
        cloudBillboard.offsetY += spriteOffsetY + 24 + 100;
      }

      if (contentChanged) {
        cloudContentBillboard.offsetX += spriteOffsetX;
        cloudContentBillboard.offsetY += spriteOffsetY + 24 + 100;
      }
    }

    if (bubbleAnimation != null) {
      // Bubbles are laid out again every update, so they follow the object.
      layoutBubbles();
    }
  }

  public static final Vector parseItems(byte[] data) {

    Vector items = new Vector();

    try {
      // Decodes the bytes with the platform default charset; an unexpected exception is logged and
      // whatever was collected so far is returned.
      parseItemLines(new String(data), items);

    } catch (Exception e) {
      Utils.log("ItemObject:ReadFromFile(): " + e.getMessage());
    }

    return items;
  }

  /**
   * Splits lines on '\n' or '\r' and tokens on single spaces. Two spaces in a row yield an empty
   * token, and "\r\n" counts as two lines, the second empty, which moves lineNumber twice.
   */
  private static void parseItemLines(String data, Vector objects) {
    int current = 0;
    Vector arguments = new Vector();
    StringBuffer temp = new StringBuffer();

    int lineNumber = 1;

    EdithObject lastObj = null;

    while (current < data.length()) {
      arguments.removeAllElements();
      while ((current < data.length()) &&
             (data.charAt(current) != '\n') && (data.charAt(current) != '\r')) {
        char c = data.charAt(current++);

        if (c != ' ') {
          temp.append(c);
        } else {
          arguments.addElement(temp.toString());
          temp.delete(0, temp.length());
        }
      }
      if (temp.length() != 0) {
        arguments.addElement(temp.toString());
        temp.delete(0, temp.length());
      }

      int argIndex = 0;
      String key = (arguments.size() > 0) ?
                   (String) arguments.elementAt(argIndex++) : "";

      try {
        if (key.equals("NEWOBJECT")) {
          // The object built from the previous NEWOBJECT line is stored once the next one starts;
          // the last one is stored after the loop.
          if (lastObj != null) {
            objects.addElement(lastObj);
            lastObj = null;
          }

          int guid = Integer.valueOf((String) arguments.elementAt(argIndex++)).
              intValue();
          // Expects "NEWOBJECT guid x y". guid minus 7 indexes the appearance table, so a guid
          // below 7 throws and only this line is dropped.
          int appearanceId = SimsApp.app.objectAppearanceIds[guid - 7];
          int x = (Integer.valueOf((String) arguments.elementAt(argIndex++)).
                   intValue());
          int y = Integer.valueOf((String) arguments.elementAt(argIndex)).
              intValue();

          // + binds tighter than ==, so the test is 123 + (guid - 7) == 154: guid 38 gets name 84,
          // every other guid gets 116 + guid (guid 10 gives 126).
          int nameId = 123 + (guid - 7) == 154 ? 84 : 123 + (guid - 7);

          // guids 10 and 18 are always created, facing 1 when locked and 0 otherwise. Other guids
          // from 7 to 38 are created only when locked, with guid 30 facing 2. Guids outside 7..42
          // create nothing.
          if ((guid >= 0x07) && (guid <= 0x26)) {
            if (guid == 10 || guid == 18) {
              lastObj = new EdithObject(guid, appearanceId, x, y, false, nameId);
              if (!SimsApp.app.isLocked(guid)) {
                lastObj.setFacing(0);
              } else {
                lastObj.setFacing(1);
              }
              lastObj.updateBillboards();
            } else {
              if (SimsApp.app.isLocked(guid)) {
                lastObj = new EdithObject(guid, appearanceId, x, y, false,
                                          nameId);
                if (guid == 30) {
                  lastObj.setFacing(2);
                } else {
                  lastObj.setFacing(0);
                }

                lastObj.updateBillboards();
              }
            }
          }

          if ((guid >= 0x27) && (guid <= 0x2a)) {
            lastObj = new EdithObject(guid, appearanceId, x, y, false, nameId);
            lastObj.setFacing(0);

            lastObj.updateBillboards();
          }


        }
      } catch (Exception e) {
        // A missing token or bad number drops only the object for this line.
        Utils.log("Error parsing ItemObjects on line " + lineNumber);
        lastObj = null;
      }

      // Skips the single line terminator that ended the inner loop.
      ++current;
      ++lineNumber;
    }

    if (lastObj != null) {
      objects.addElement(lastObj);
    }
  }

  private void loadAppearance(int appearanceGUID) {
    byte[] animData = null;

    try {
      byte[] data = GameUtils.loadGlobalData(appearanceGUID);

      int offset = 0;

      // skip the 4-byte header
      offset += 4;

      variant = GameUtils.transferInt(0, data, offset++, 1, false);
      offsetX = GameUtils.transferInt(0, data, offset++, 1, false);
      offsetY = GameUtils.transferInt(0, data, offset++, 1, false);

      int slotFlagsLength = GameUtils.transferInt(0, data, offset++, 1, false);
      partXs = new int[slotFlagsLength];
      partYs = new int[slotFlagsLength];
      partFlags = new int[slotFlagsLength];
      for (int i = 0; i < slotFlagsLength; i++) {
        // Slot coordinates are read as raw Java bytes, so they are signed (-128..127); each slot
        // record is 3 bytes: x, y, flag.
        int cursorX = data[offset++];
        int cursorY = data[offset++];
        int slotFlags = GameUtils.transferInt(0, data, offset++, 1, false);
        partXs[i] = cursorX;
        partYs[i] = cursorY;
        partFlags[i] = slotFlags;
      }

      int secondaryCount = GameUtils.transferInt(0, data, offset++, 1, false);
      secondaryXs = new int[secondaryCount];
      secondaryYs = new int[secondaryCount];
      secondaryFlags = new int[secondaryCount];
      for (int i = 0; i < secondaryCount; i++) {
          int cursorX = data[offset++];
          int cursorY = data[offset++];
          int secondaryFlag = GameUtils.transferInt(0, data, offset++, 1, false);
          secondaryXs[i] = cursorX;
          secondaryYs[i] = cursorY;
          secondaryFlags[i] = secondaryFlag;
      }

      int frameCount = GameUtils.transferInt(0, data, offset++, 1, false);

      frames = new byte[frameCount][];
      for (int i = 0; i < frameCount; i++) {

          // A frame block is 1 count byte, 4 bytes per count, a second count byte, then 4 bytes
          // per that count. Example: counts 2 and 3 give quadIndex 9, the second count is read at
          // offset + 9, and the length is 10 + 12 = 22 bytes.
          int quadIndex = 1 + ((GameUtils.transferInt(0, data, offset, 1, false)) * 4);
          int palIndex = (GameUtils.transferInt(0, data, offset + quadIndex++, 1, false)) * 4;
          int dataLength = quadIndex + palIndex;
          frames[i] = new byte[dataLength];
          System.arraycopy(data, offset, frames[i], 0, dataLength);
          offset += dataLength;
      }

      frameExtra = 0;
      // An optional trailing byte with bit 0 set means a 4-byte frameExtra follows.
      if ((offset < data.length) &&
          ((GameUtils.transferInt(0, data, offset++, 1, false) & 1) == 1)) {
        frameExtra = GameUtils.transferInt(0, data, offset, 4, false);
      }
    } catch (Exception e) {
      // Fields read before a failure such as truncated data keep their values; later ones stay
      // unset.
      Utils.log("EdithObject(" + guid +
                "):LoadAppearanceData(): " + e.getMessage());
    }
  }
}
