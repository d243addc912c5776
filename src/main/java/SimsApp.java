import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SimsApp extends MIDlet implements Runnable {
    /**
     * Two rows of eleven appearance ids for the player. spawnActor takes the row from bit 1 of
     * saveFlags and the column from avatarIndex modulo the row length, so avatarIndex 13 with the
     * bit set picks row 1, column 2.
     */
    private static final int[][] playerAppearanceIds = new int[][]{
            {800385, 800387, 800390, 800392, 800394, 800396, 800398, 800400, 800402, 800404, 800406},
            {800408, 800410, 800412, 800414, 800416, 800419, 800421, 800423, 800425, 800427, 800429}};

    /**
     * The running instance, assigned in the constructor and reached statically from elsewhere.
     */
    public static SimsApp app;
    /**
     * Backdrop image swapped by the menu, splash and social screens. While the pause logo (state
     * 14) is up, setPaused and changeState keep the replaced image in previousImage, and state 14
     * restores it on resume.
     */
    public static Image currentImage;
    public static Image previousImage;
    /**
     * Loaded lazily by updateThought according to thoughtType; it is set back to null whenever a
     * new thought should be drawn, which forces that reload.
     */
    public static Image thoughtImage;
    /**
     * Six-entry icon arrays, one per neighbor row on the relationship screen (loadRelationIcons),
     * with entry 0 reused for the row arrows in character creation. resetGame allocates them, and
     * arrowLeftPos/arrowRightPos hold the matching {x, y} pairs.
     */
    public static Image[] arrowLeftImages;
    public static Image[] arrowRightImages;

    /**
     * Thought bubble position: updateThought moves thoughtY up one pixel per frame from
     * thoughtBaseY until it is 24 pixels higher.
     */
    public static int thoughtX;
    public static int thoughtY;
    public static int thoughtBaseY;
    public static int[][] arrowLeftPos;
    public static int[][] arrowRightPos;

    /**
     * Per-neighbor appearance ids from the "/t" resource; spawnActorSprite indexes
     * neighborAppearanceIds by slot 0 to 5.
     */
    public int[] objectAppearanceIds;
    public int[] neighborAppearanceIds;
    /**
     * Skill progress shown while training. adjustStat sets it to 0 to 9 tenths of the current
     * level, and -1 means hidden; endAction with resetFrame sets it back to -1.
     */
    public byte skillProgress;
    /**
     * Current state of the run loop. Change it through changeState, except where the pause screen
     * writes it directly.
     */
    public int state;
    /**
     * Cycles 0, 1, 2 every 30 ms while flags bit 65536 is set (updateRinging) and drops to 0
     * otherwise.
     */
    public int ringCount;
    /**
     * Frames of money blinking left: adjustMoney sets it to 40 on each applied change and
     * blinkMoney counts it down.
     */
    public int moneyBlinkTicks;
    public SimObject actor;
    /**
     * pendingTarget is the object whose option list is open in state 10. currentTarget becomes it
     * only once an option is confirmed there, and endAction clears currentTarget again.
     */
    public EdithObject pendingTarget;
    public EdithObject currentTarget;
    /**
     * Text boxes by fixed role: low indices hold screen content, 5 a hint line, 12 the clock, 13
     * the title or day name, 14 and 15 the left and right soft-key labels, and 17 and 18 the pause
     * screen texts. clearComponents nulls all 19.
     */
    public DialogBox[] menuItems;

    /**
     * Indexed [guid - 7][actionPhase]. Element 0 is the phase duration in ms (0 means the phase
     * never times out), followed by pairs of stat index and per-second amount; actionTable[row][2
     * + phase] gives the pair count.
     */
    private short[][][] optionEffects;
    /**
     * itemPrices is indexed by item id minus 7 and housePrices by house id 0 to 6, matching
     * tryBuyItem and the price line in the buy lists.
     */
    private short[] itemPrices;
    private short[] housePrices;
    /**
     * Per-neighbor bit sets: when bit n is set, interaction n takes socialDeltas column 0 in
     * applyRelationStep.
     */
    private short[] likedMoves;
    /**
     * Indexed by visitor spot id minus 39: tile x, tile y, and the facing the neighbor takes on
     * arrival (assignActorAction).
     */
    private byte[][] visitorSpots;
    /**
     * Indexed by object guid minus 7. Element 0 is the first option string id, element 1 the
     * option count, and element 2 + phase the number of effect pairs optionEffects has for that
     * phase.
     */
    private byte[][] actionTable;
    /**
     * One row per job. Element 0 times 10 is the money paid per shift, 1 the start hour, 2 the end
     * hour, 3 the friends required, 4 the neighbor slot that offers the job, and 5 to 9 the
     * minimum levels of skills 6 to 10.
     */
    private byte[][] jobTable;
    /**
     * Per neighbor, {first hour, end hour} of the weekday span when they cannot be reached and
     * when a roommate is away; days 5 and 6 are exempt.
     */
    private byte[][] workHours;
    /**
     * Per day of week, {visitor slot, hour}. checkScheduledVisit fires a knock at that hour when
     * the slot is 1 to 5.
     */
    private byte[][] visitSchedule;
    /**
     * socialDeltas[row][outcome] is a relationship change in whole points, shifted left by 8 to
     * the internal scale. Column 0 is used on success and column 1 on failure.
     */
    private byte[][] socialDeltas;
    /**
     * Per neighbor, {move-in threshold, proposal threshold} in relationship points (0 to 100),
     * compared with relationshipLevels >> 8.
     */
    private byte[][] thresholdTable;
    /**
     * Non-null while a run loop thread exists. setPaused(false) waits for it to return to null, so
     * two loops never run together.
     */
    private Thread gameThread;
    /**
     * Set by setPaused(true) to make run leave its loop after the current frame; run clears it
     * again on the way out.
     */
    private boolean quitRequested;
    private boolean paused;

    /**
     * Set when the player is sent to object 38. updateGameplay resolves the visit once the actor
     * has no queued moves left.
     */
    private boolean walkingToDoor;
    /**
     * State before the last changeState. finishAction returns there, and state 1 uses it to tell
     * the first splash from the second.
     */
    private int previousState;
    /**
     * State to resume once the pause screen is dismissed; changeState updates this instead of
     * state while state is 14.
     */
    private int pendingState;
    /**
     * Per-session bits, zeroed by resetGame and never saved. From their uses: 1 marks a frame
     * after skipped hours, 4 is toggled by blinkMoney, 16 marks a new game minute, 32 busy, 64 the
     * fast sleep clock, 128 game over, 65536 the ringing indicator, 33554432 an object action
     * running, 16777216 an action already ended, 67108864 at work, and 134217728 a crisis running.
     */
    public int flags;
    /**
     * currentAction is the guid of the object in use, or -1. actionPhase is the option chosen for
     * it. actionMode is the runActionStep step: it is 5 before the walk starts, and endAction
     * resets it to 5.
     */
    private int currentAction;
    private int actionPhase;
    private int actionMode;
    /**
     * 12 means no crisis. Values 0 to 5 mark a low-need warning, and 6 to 11 the crises that
     * handleCrisisActionStep steps.
     */
    private int crisisKind;
    private int menuDefault;
    /**
     * menuState is the game menu page: the picked index 0 to 6, 7 for the list itself and 8 for
     * the in-game menu. subState is the step within the current screen; changeState resets it to
     * 0.
     */
    private int menuState;
    private int subState;

    private int selectedItem;
    /**
     * 0 loads the plus thought, 1 the minus thought, and any other value the dots thought.
     */
    private int thoughtType;
    /**
     * Neighbor slot being socialised with (guid - 56). adjustStat also stamps this neighbor's
     * visit cooldown when stat 4 rises.
     */
    private int currentSlot;
    /**
     * Social submenu open in state 12: 0 is the top list, 1 to 5 the submenus, 6 a message before
     * returning to the top, and -1 none.
     */
    private int menuAction;
    private int savedActorFacing;
    private int savedTargetFacing;
    private int lastOption;
    /**
     * Hour at which a random door knock fires, or 0 for none. nextCheck holds the minute at which
     * an unanswered knock is dropped.
     */
    private int knockHour;
    private int nextCheck;
    /**
     * Neighbor slot that arrives when the current knock is answered, or -1.
     */
    private int pendingSlot;
    /**
     * Intro or outro time left in ms. A negative value makes runActionStep wait for the animation
     * to end instead.
     */
    private int actionTimer;
    /**
     * optionTimeLeft counts down the phase duration from optionEffects; effectTime collects ms
     * toward the next once-per-second effect step.
     */
    private int optionTimeLeft;
    private int effectTime;
    /**
     * crisisCheckDelay counts game minutes down to the next crisis check; crisisTimer is a ms
     * countdown that ends some crises.
     */
    private int crisisCheckDelay;
    private int crisisTimer;
    /**
     * minuteTimer is the ms left in the current game minute. goalTimer is a tutorial wait that
     * decayTimers drains at twice real time.
     */
    private int minuteTimer;
    private int goalTimer;
    /**
     * Index of the loaded house layout, derived from the count of bought houses in unlockMask.
     */
    private int houseIndex;
    /**
     * Slot and visitor spot read from the queued entry being processed.
     */
    private int actionParamA;
    private int actionParamB;
    /**
     * -1 when idle; 0 while a queued neighbor waits for the door tile to clear.
     */
    private int queuedAction;
    /**
     * Number of neighbors currently on the lot.
     */
    private int activeSprites;
    /**
     * Neighbors who accepted in the open group invite list.
     */
    private int menuCount;

    /**
     * Gameplay milliseconds, grown only in states 9 and 12, so thought bubbles and visit cooldowns
     * stand still in menus.
     */
    private long elapsedTicks;
    /**
     * Reused timestamp: the splash deadline in state 1 and the last gameplay frame time in state
     * 9.
     */
    private long stateStartTime;
    private long frameDelta;
    private long thoughtExpiry;
    /**
     * Real time of the next ringCount step.
     */
    private long nextRingTime;
    private long lastFrameTime;
    /**
     * Pending arrivals, each a Vector of Integers {kind, slot, spot}; queueAction only builds kind
     * 0.
     */
    private Vector actionQueue;

    /**
     * Extra object used by some actions, taken from getSecondTargetGuid.
     */
    private EdithObject secondTarget;
    private SimObject[] actors;
    /**
     * Per neighbor slot, all of length 6. actorActions holds the visitor spot id the neighbor
     * occupies (0 when absent, 55 for the moment after spawning). actorState holds the invite
     * state: kinds from queueAction, plus 2 accepted and 4 declined in the group invite.
     */
    private short[] actorActions;
    private short[] actorState;
    /**
     * actorTimers is the ms until an idle visitor may act again; actorRetries counts the idle
     * steps left before it moves to another spot.
     */
    private int[] actorTimers;
    private int[] actorRetries;
    /**
     * Entry count of the list being shown. The cancel entry in state 10 and the done entry of the
     * group invite are the last ones.
     */
    private int itemCount;
    private int selectedIndex;
    private int lastSelectedIndex;
    /**
     * String id behind each visible list entry: subtracting 239 gives a neighbor slot, and
     * subtracting 116 gives a shop id.
     */
    private short[] menuSlotIds;
    /**
     * One bit per neighbor slot met so far.
     */
    private int metNeighbors;
    /**
     * Persisted bits; resetGame keeps only the sound bit 32768. From their uses: 1 alternate
     * avatar, 2 wake alarm armed, 4 and 8 broken objects, 16 breakdown sound looping, 64 one
     * missed work day, 256 one-off money grant used, 512 group invite used today, 1024 and 2048
     * sound choices, and 16384 current tutorial goal met.
     */
    private int saveFlags;
    /**
     * day runs 0 to 6, hour 0 to 23 and minute 0 to 59, as kept by advanceClock. Days 5 and 6
     * count as weekend in the job and neighbor checks.
     */
    private int day;
    private int hour;
    private int minute;
    public int money;
    /**
     * Tutorial goal counter. showHint raises it, and values below 15 pick the goal text 86 +
     * progress.
     */
    private int progress;
    /**
     * Job index held and job index offered, each -1 for none.
     */
    private int currentJob;
    private int offeredJob;
    /**
     * Day on which the current work reminder started; the shift-end and missed-work checks compare
     * against it.
     */
    private int workDay;
    /**
     * String id of the player name; switching the avatar variant moves it by 12.
     */
    private int playerNameId;
    private int starSignId;
    private int avatarIndex;
    /**
     * Neighbor slots of the spouse and the roommate, -1 for none.
     */
    private int spouseSlot;
    private int roommateSlot;
    /**
     * Crises of each kind so far; checkCrisis ends the game when one reaches 10.
     */
    private int starveCount;
    private int smokeCount;
    /**
     * Tutorial step run by updateEventSchedule; 34 and above means the script is over.
     */
    private int phase;
    /**
     * One bit per id, where a set bit marks an id not in use: shop objects not yet bought,
     * neighbors not on the lot, and free visitor spots 39 to 54. Purchases, spawns and spot
     * assignments clear bits; sendActorHome, removeActor and spot changes set them.
     */
    private long unlockMask;
    /**
     * Times each interaction was used with each neighbor today, as [interaction][slot].
     * applyRelationStep caps each count at 3, and the nightly reset clears them.
     */
    private byte[][] relationGrid;
    /**
     * String ids of the three current wants, -1 for an empty slot.
     */
    private short[] wantSlots;
    /**
     * Needs 0 to 5 range from 0 to 5120. Skills 6 to 10 keep the level in the bits above 12 and
     * progress in the low 12 bits, 320 per level, up to 20480 (level 5).
     */
    private short[] needLevels;
    /**
     * Ranges 0 to 25600, that is relationship points times 256. 3840, 11520 and 17920 are the 15,
     * 45 and 70 point steps used by the menus.
     */
    private short[] relationshipLevels;
    /**
     * elapsedTicks value at which a visiting neighbor is sent home, 0 for none.
     */
    private long[] cooldownUntil;
    /**
     * Shop ids offered in the buy lists: below 7 for houses, 7 and above for items. Each is saved
     * as one byte.
     */
    private Vector unlockedEvents;
    private boolean demoMode;
    /**
     * Makes setButtons use the alternative soft-key texts.
     */
    private boolean hasSpouseMessage;
    /**
     * When set, showProposal(20) skips its hint line.
     */
    private boolean skipTutorial;

    /**
     * Sets up the canvas and starts in state 23 with the loop paused; the thread starts only when
     * startApp resumes it.
     */
    public SimsApp() {
        try {
            // Without a Demo property, getAppProperty returns null, the equals call throws, and
            // demoMode stays false.
            this.demoMode = this.getAppProperty("Demo").equals("true");
        } catch (Exception ex) {
        }
        app = this;
        // paused starts true so the first setPaused(false) counts as a change and starts the loop
        // thread.
        this.paused = true;
        GameCanvas.canvas = new GameCanvas();
        GameCanvas.canvas.loadingText = "LOADING...";
        this.previousState = -1;
        this.state = 23;
        Display.getDisplay(this).setCurrent(GameCanvas.canvas);
    }

    /**
     * Main loop: one frame per pass, at least 35 ms long, until quitRequested is set. Each pass
     * runs the handler for the current state, repaints and flushes the canvas, then advances
     * elapsedTicks in gameplay states. Any exception ends the loop and clears gameThread so a
     * later resume can start a new thread.
     */
    public final void run() {
        {
            try {
                while (!this.quitRequested) {
                    long currentTimeMillis;
                    // Milliseconds since the previous pass, passed to the actor animation ticks.
                    int frameMillis = (int) ((currentTimeMillis = System.currentTimeMillis()) - this.lastFrameTime);
                    this.lastFrameTime = currentTimeMillis;
                    switch (this.state) {
                        case 0:
                            System.out.println("Before Load Tables");

                            SimsApp.currentImage = GameUtils.loadImage("splashscreens/ea", false);

                            // menuItems exists by now because state 23 runs resetGame before it
                            // leads here.
                            this.menuItems[0] = new DialogBox(GameCanvas.canvas.getString(44), false, 0, 250, 0, 17);
                            // Each splash stays up 3 seconds; state 1 polls this deadline.
                            this.stateStartTime = System.currentTimeMillis() + 3000L;
                            this.changeState(1);
                            GameCanvas.canvas.loadingText = null;
                            GameCanvas.canvas.ready = true;

                            break;
                        case 1:
                            // changeState(1) from state 1 sets previousState to 1, so the second
                            // expiry goes on to the title menu. Trace: state 0 moves to 1 with
                            // previous 0, which shows the second splash and re-enters 1 with
                            // previous 1, which then moves to 2.
                            if (this.stateStartTime < System.currentTimeMillis()) {
                                if (this.previousState == 0) {
                                    SimsApp.currentImage = GameUtils.loadImage("splashscreens/maxis", false);

                                    this.menuItems[0] = null;
                                    this.menuItems[0] = new DialogBox(GameCanvas.canvas.getString(45), false, 0, 250, 0, 17);

                                    this.stateStartTime = System.currentTimeMillis() + 3000L;
                                    this.changeState(1);
                                    // Sounds load while the second splash is showing.
                                    GameUtils.loadSounds();
                                } else {
                                    this.menuItems[0] = null;
                                    this.changeState(2);
                                }
                            }
                            break;
                        case 2:
                            // States 2, 3 and 4 build their screen once and then move on to input
                            // states 5, 6 and 7.
                            this.setupMenu(this.state);
                            this.changeState(5);
                            break;
                        case 3:
                            this.setupMenu(this.state);
                            this.changeState(6);
                            break;
                        case 4:
                            this.setupMenu(this.state);
                            this.changeState(7);
                            break;
                        case 7:
                            // State 7 animates the avatar preview and then falls through to the
                            // shared dialog input handling.
                            this.actor.tick(frameMillis);
                        case 5:
                        case 6:
                            DialogBox.update();
                            this.selectedIndex = DialogBox.currentDialog.getResult();
                            this.handleInput(this.state);
                            break;
                        case 8:
                            // Starting the world frees memory, sets bits 39 to 54 of unlockMask so
                            // every visitor spot is free, loads the sim images and builds the lot.
                            collectGarbage();

                            this.unlockMask |= 0x7fff8000000000L;
                            SimObject.loadImages();
                            GameCanvas.canvas.reset();
                            this.initWorld();
                            this.changeState(9);
                            this.menuItems[0] = null;
                            break;
                        case 9:
                            // While a dialog is up, only the dialog and the player animate; game
                            // time and timers stand still.
                            if (DialogBox.dialogVisible) {
                                DialogBox.update();
                                this.actor.tick(frameMillis);
                                if (!DialogBox.dialogVisible) {
                                    // Restarting the frame timestamp when the dialog closes keeps
                                    // the dialog's duration out of the next frameDelta.
                                    this.stateStartTime = System.currentTimeMillis();
                                    if ((this.flags & 65536) != 0) {
                                        this.flags &= ~65536;
                                    }
                                }
                            } else {
                                // Real ms since the previous gameplay frame, used by every
                                // countdown this frame.
                                this.frameDelta = System.currentTimeMillis() - this.stateStartTime;
                                this.stateStartTime = System.currentTimeMillis();
                                this.decayTimers();
                                this.updateGameplay();
                                // Order matters: timers first, then game rules, then keys and
                                // movement.
                                this.handleGameKeys();
                                this.updateActors(frameMillis);
                                // Bit 1 lasts one frame: the schedule checks read it during this
                                // frame, and then it is dropped.
                                this.flags &= ~1;
                            }

                            this.blinkMoney();
                            this.updateRinging();
                            break;
                        case 10:
                            DialogBox.update();
                            if (!DialogBox.dialogVisible) {
                                int dialogResult;
                                // The last entry was appended as cancel, so only results below
                                // itemCount - 1 pick an option.
                                if ((dialogResult = DialogBox.currentDialog.getResult()) < this.itemCount - 1 && dialogResult >= 0) {
                                    // Choosing the running option on the running object again
                                    // leaves it alone, unless it was cancelled (bit 8388608).
                                    if (this.pendingTarget != this.currentTarget
                                            || this.actionPhase != dialogResult
                                            || (this.flags & 8388608) != 0) {

                                        if (this.currentTarget != null) {
                                            this.endAction(true, true);
                                        }

                                        this.currentTarget = this.pendingTarget;
                                        this.secondTarget = Lot.instance
                                                .getObjectById(this.getSecondTargetGuid(this.pendingTarget.guid));

                                        this.currentAction = this.pendingTarget.guid;
                                        // Object 38 sets bit 2048 so updateGameplay walks the
                                        // player to it on the next frame.
                                        if (this.currentAction == 38) {
                                            this.flags |= 2048;
                                        }

                                        this.actionPhase = dialogResult;
                                        // Marks an action as running and clears bit 16777216 so
                                        // the next endAction does its cleanup.
                                        this.flags |= 33554432;
                                        this.flags &= ~8388608;
                                        this.flags &= ~16777216;
                                    }
                                } else if (this.pendingTarget == this.currentTarget) {
                                    this.cancelCurrentAction();
                                    this.flags |= 8388608;
                                }

                                this.changeState(9);
                            }

                            this.blinkMoney();
                            this.updateRinging();
                            break;
                        case 11:
                            DialogBox.update();
                            this.handleMenuInput();
                            this.updateThought(240, 48);
                            break;
                        case 12:
                            DialogBox.update();
                            // Key 1024 acts as back: from the top social list it ends the
                            // conversation, and from a submenu it reopens the top list.
                            if (!DialogBox.dialogVisible && !GameCanvas.canvas.isKeyPressed(1024)) {
                                this.selectedIndex = DialogBox.currentDialog.getResult();
                                this.handleActionList();
                            } else if (GameCanvas.canvas.isKeyPressed(1024)) {
                                if (this.menuAction == 0) {
                                    DialogBox.dialogVisible = false;
                                    this.finishAction();
                                } else {
                                    DialogBox.dialogVisible = false;
                                    this.openSocialMenu(false);
                                }
                            }
                            this.updateThought(240, 48);
                            break;
                        case 13:
                            DialogBox.update();
                            this.handleMilestoneDialog();
                            this.updateThought(240, 48);
                            break;
                        case 14:
                            // Any of the three keys resumes. state and stateStartTime are set
                            // directly, so pausing again works from the restored state.
                            if (GameCanvas.canvas.isKeyPressed(256) || GameCanvas.canvas.isKeyPressed(512)
                                    || GameCanvas.canvas.isKeyPressed(1024)) {
                                this.menuItems[17] = null;
                                this.menuItems[18] = null;
                                this.state = this.pendingState;
                                this.stateStartTime = System.currentTimeMillis();
                                SimsApp.currentImage = previousImage;
                            }
                            break;
                        case 16:
                            this.setupMenu(this.state);
                            this.changeState(17);
                            break;
                        case 17:
                            DialogBox.update();
                            this.selectedIndex = DialogBox.currentDialog.getResult();
                            this.handleInput(this.state);
                            break;
                        case 18:
                            this.showProposal(this.state);
                            this.changeState(19);
                            break;
                        case 19:
                            DialogBox.update();
                            this.selectedIndex = DialogBox.currentDialog.getResult();
                            this.handleInput(this.state);
                            break;
                        case 20:
                            this.showProposal(this.state);
                            this.changeState(21);
                            break;
                        case 21:
                            DialogBox.update();
                            this.selectedIndex = DialogBox.currentDialog.getResult();
                            this.handleInput(this.state);
                            break;
                        case 22:
                            DialogBox.update();
                            this.handleInGameMenuInput();
                            break;
                        case 23:
                            // First state after launch: it loads the data tables and dialog
                            // resources before anything reads them.
                            this.loadResources();
                            DialogBox.initResources();
                            byte[] saveBytes;
                            // Only the first int (saveFlags) is read here, so resetGame, which
                            // keeps the sound bit of saveFlags, carries the saved sound setting
                            // into the menus. A record whose first byte is not 4 is ignored.
                            if ((saveBytes = readRecord("SimSaveGame")) != null && saveBytes[0] == 4) {
                                try {
                                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(saveBytes, 1,
                                            saveBytes.length - 1));

                                    this.saveFlags = stream.readInt();
                                    stream.close();
                                } catch (Exception ex) {
                                }
                            }

                            this.resetGame();
                            GameCanvas.canvas.loadingText = null;
                            GameCanvas.canvas.ready = true;
                            this.setupOptionsMenu(this.state);
                            this.changeState(24);
                            break;
                        case 24:
                            DialogBox.update();
                            this.selectedIndex = DialogBox.currentDialog.getResult();
                            this.handleInput(this.state);
                            break;
                        default:
                            break;
                    }

                    // serviceRepaints paints the frame before the wait below starts.
                    GameCanvas.canvas.repaint();
                    GameCanvas.canvas.serviceRepaints();
                    GameCanvas.canvas.flush(false);

                    // Yields until 35 ms have passed since the frame started, capping the loop
                    // near 28 frames per second.
                    for (; System.currentTimeMillis() - currentTimeMillis < 35L; Thread.yield()) {
                    }

                    // Only gameplay and the social screen count toward elapsedTicks.
                    if (this.state == 9 || this.state == 12) {
                        this.elapsedTicks += System.currentTimeMillis() - currentTimeMillis;
                    }
                }

                // Clearing these lets setPaused(false) start a fresh thread.
                this.quitRequested = false;
                this.gameThread = null;
            } catch (Exception ex) {
                this.gameThread = null;
                collectGarbage();
            }

        }
    }

    /**
     * Replaces the player actor with one built from the current variant and avatarIndex, placed on
     * tile (19, 9) facing 0. Callers add it to the lot themselves where needed.
     */
    public final void spawnActor() {
        if (this.actor != null) {
            this.actor = null;
            collectGarbage();
        }

        int variant = (this.saveFlags & 1) != 0 ? 1 : 0;
        int slot = this.avatarIndex % playerAppearanceIds[variant].length;
        int id = playerAppearanceIds[variant][slot];

        this.actor = new SimObject(0, id, true, this.playerNameId);
        this.actor.setFacing(0);
        this.actor.setX(19);
        this.actor.setY(9);
    }

    /**
     * Whole skill level for skills 6 to 10; for example 9000 >> 12 is 2. Other indices give -1.
     */
    public final int getStatLevel(int statIndex) {
        if (statIndex >= 6 && statIndex <= 10) {
            return this.needLevels[statIndex] >> 12;
        } else {
            return -1;
        }
    }

    /**
     * Raw need value for needs 0 to 5, -1 otherwise.
     */
    public final int getStat(int statIndex) {
        return statIndex >= 0 && statIndex <= 5 ? this.needLevels[statIndex] : -1;
    }

    /**
     * Takes a neighbor off the lot and frees its visit cooldown and its visitor spot bit. The
     * caller passes a slot whose actor is present.
     */
    public final void removeActor(int slot) {
        Lot.instance.removeObject(this.actors[slot]);
        this.actors[slot] = null;
        this.cooldownUntil[slot] = 0L;
        // Keeps activeSprites equal to the number of neighbors on the lot, which limits new
        // arrivals to 3.
        --this.activeSprites;
        if (this.actorActions[slot] != 0) {
            this.unlockMask |= 1L << this.actorActions[slot];
            this.actorActions[slot] = 0;
        }

    }

    /**
     * Pausing first stops the loop and the sounds before the MIDlet is destroyed.
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.setPaused(true);
        this.notifyDestroyed();
    }

    /**
     * Lifecycle pause from the platform; state 15 is exempt.
     */
    public final void pauseApp() {
        System.out.println("pauseApp");
        if (this.state != 15) {
            this.setPaused(true);
        }

    }

    public final void startApp() {
        this.checkInstall();
    }

    /**
     * Resumes the game only when the JAD attribute Installed-Properly is "true". Otherwise an
     * error alert with no timeout (Alert.FOREVER) replaces the canvas and the loop never starts.
     */
    public final void checkInstall() {
        String installed;
        if ((installed = this.getAppProperty("Installed-Properly")) != null && installed.equals("true")) {
            Display display;
            (display = Display.getDisplay(this)).setCurrent(GameCanvas.canvas);
            this.setPaused(false);
            ((Canvas) GameCanvas.canvas).repaint();
            ((Canvas) GameCanvas.canvas).serviceRepaints();
        } else {
            Alert alert;
            (alert = new Alert("Installed incorrectly", "Install from JAD, not JAR", null, AlertType.ERROR))
                    .setTimeout(-2);
            Display.getDisplay(this).setCurrent(alert);
        }
    }

    /**
     * Acts only on a real change. Resuming waits for the old loop thread to finish, then starts a
     * new one. Pausing swaps in the pause screen (state 14), unless already there or in the
     * start-up states 23 and 24, then stops sounds and asks the loop to quit.
     */
    public final void setPaused(boolean isPaused) {
        if (isPaused != this.paused) {
            this.paused = isPaused;
            new StringBuffer().append("SetPausedState called: ").append(isPaused).toString();
            if (!isPaused) {
                // The old loop clears gameThread when it exits, so this spin ends once its last
                // frame is done.
                while (this.gameThread != null) {
                    Thread.yield();
                }

                this.gameThread = new Thread(this);
                this.gameThread.start();
            } else {
                if (this.state != 14 && this.state != 24 && this.state != 23) {
                    previousImage = currentImage;
                    SimsApp.currentImage = GameUtils.loadImage("splashscreens/Sims2Logo", true);
                    // The state is saved for state 14 to return to, and state is set directly
                    // rather than through changeState.
                    this.pendingState = this.state;
                    this.state = 14;
                    this.menuItems[17] = null;
                    this.menuItems[17] = new DialogBox(GameCanvas.canvas.getString(327), false, 0, 210, 16510213, 17);
                    this.menuItems[18] = null;
                    this.menuItems[18] = new DialogBox(GameCanvas.canvas.getString(212), false, 236, Limits.softKeyY,
                            16510213, 24);

                    this.menuItems[18].font = DialogBox.smallFont;
                    this.menuItems[18].layoutText();
                }

                // Clearing bit 16 lets updateSmoke restart the looping sound after resume.
                if ((this.saveFlags & 16) != 0) {
                    this.saveFlags &= ~16;
                }

                GameUtils.stopSounds();
                this.quitRequested = true;
            }

        }
    }

    /**
     * Plays only while the sound bit 32768 is set in saveFlags.
     */
    private void playSfx(int sfxId, int repeat) {
        if ((this.saveFlags & 32768) != 0) {
            GameUtils.playSound(sfxId, false, repeat);
        }

    }

    /**
     * Returns the first record of the named store, or null when the store does not exist, is
     * empty, or cannot be read. The store is never created here.
     */
    private static byte[] readRecord(String storeName) {
        try {
            RecordStore store;
            RecordEnumeration enumeration;
            if ((enumeration = (store = RecordStore.openRecordStore(storeName, false)).enumerateRecords(null, null,
                    false)).hasNextElement()) {
                byte[] record = enumeration.nextRecord();
                store.closeRecordStore();
                return record;
            }

            store.closeRecordStore();
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Replaces the whole store so it holds at most one record; null data only deletes the store.
     */
    private static void writeRecord(String storeName, byte[] data) {
        deleteRecord(storeName);
        if (data != null) {
            RecordStore store = null;
            try {
                (store = RecordStore.openRecordStore(storeName, true)).addRecord(data, 0, data.length);
            } catch (Exception ex) {
            } finally {
                try {
                    if (store != null) store.closeRecordStore();
                } catch (Exception closeEx) {
                }
            }
        }

    }

    private static void deleteRecord(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ex) {
        }

    }

    /**
     * Restores a full game from the single save record. The layout is a version byte 4 followed by
     * the fields in exactly the order saveGame writes them, so any change must be made in both.
     * Returns false when there is no record, the version differs, or the record is short or
     * unreadable.
     */
    public final boolean loadGame() {
        byte[] saveBytes;
        if ((saveBytes = readRecord("SimSaveGame")) != null && saveBytes[0] == 4) {
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(saveBytes, 1,
                        saveBytes.length - 1));

                this.saveFlags = stream.readInt();
                this.metNeighbors = stream.readInt();
                this.day = stream.readInt();
                this.hour = stream.readInt();
                this.minute = stream.readInt();
                this.money = stream.readInt();
                this.progress = stream.readInt();
                this.currentJob = stream.readInt();
                this.offeredJob = stream.readInt();
                this.workDay = stream.readInt();
                this.playerNameId = stream.readInt();
                this.starSignId = stream.readInt();
                this.avatarIndex = stream.readInt();
                this.spouseSlot = stream.readInt();
                this.roommateSlot = stream.readInt();
                this.starveCount = stream.readInt();
                this.smokeCount = stream.readInt();
                this.phase = stream.readInt();
                this.unlockMask = stream.readLong();

                int row;
                int col;
                // relationGrid is 14 by 6 bytes; the sizes here must match resetGame's
                // allocations.
                for (row = 0; row < 14; ++row) {
                    for (col = 0; col < 6; ++col) {
                        this.relationGrid[row][col] = stream.readByte();
                    }
                }

                for (row = 0; row < 3; ++row) {
                    this.wantSlots[row] = stream.readShort();
                }

                for (row = 0; row < 11; ++row) {
                    this.needLevels[row] = stream.readShort();
                }

                for (row = 0; row < 6; ++row) {
                    this.relationshipLevels[row] = stream.readShort();
                }

                for (row = 0; row < 6; ++row) {
                    this.cooldownUntil[row] = stream.readLong();
                }

                // One byte holds the event count, and one byte each event id.
                col = stream.read();
                this.unlockedEvents.removeAllElements();

                for (row = 0; row < col; ++row) {
                    this.unlockedEvents.addElement(new Integer(stream.read()));
                }

                stream.close();
                return true;
            } catch (Exception ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes the record loadGame reads: version byte 4, then every saved field in a fixed order.
     * I/O errors are ignored.
     */
    private void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream;
            (stream = new DataOutputStream(bytes)).write(4);
            stream.writeInt(this.saveFlags);
            stream.writeInt(this.metNeighbors);
            stream.writeInt(this.day);
            stream.writeInt(this.hour);
            stream.writeInt(this.minute);
            stream.writeInt(this.money);
            stream.writeInt(this.progress);
            stream.writeInt(this.currentJob);
            stream.writeInt(this.offeredJob);
            stream.writeInt(this.workDay);
            stream.writeInt(this.playerNameId);
            stream.writeInt(this.starSignId);
            stream.writeInt(this.avatarIndex);
            stream.writeInt(this.spouseSlot);
            stream.writeInt(this.roommateSlot);
            stream.writeInt(this.starveCount);
            stream.writeInt(this.smokeCount);
            stream.writeInt(this.phase);
            stream.writeLong(this.unlockMask);

            int row;
            int col;
            for (row = 0; row < 14; ++row) {
                for (col = 0; col < 6; ++col) {
                    // write keeps the low 8 bits, which is enough for each count since
                    // applyRelationStep caps them at 3.
                    stream.write(this.relationGrid[row][col]);
                }
            }

            for (row = 0; row < 3; ++row) {
                stream.writeShort(this.wantSlots[row]);
            }

            for (row = 0; row < 11; ++row) {
                stream.writeShort(this.needLevels[row]);
            }

            for (row = 0; row < 6; ++row) {
                stream.writeShort(this.relationshipLevels[row]);
            }

            for (row = 0; row < 6; ++row) {
                stream.writeLong(this.cooldownUntil[row]);
            }

            // Written as one byte to match loadGame.
            stream.write(this.unlockedEvents.size());
            Enumeration enumeration = this.unlockedEvents.elements();

            while (enumeration.hasMoreElements()) {
                stream.write(((Integer) enumeration.nextElement()).intValue());
            }

            writeRecord("SimSaveGame", bytes.toByteArray());
            stream.close();
            bytes.close();
        } catch (IOException ex) {
        }

    }

    /**
     * Reads the game tables from the "/t" resource in a fixed order, each one length-prefixed, so
     * the order must match the resource's layout. Errors are ignored, leaving the later tables
     * null.
     */
    private void loadResources() {
        try {
            DataInputStream stream;
            stream = new DataInputStream(this.getClass().getResourceAsStream("/t"));

            this.objectAppearanceIds = readIntArray(stream);
            this.neighborAppearanceIds = readIntArray(stream);
            this.optionEffects = readShortArray3D(stream);
            this.itemPrices = readShortArray(stream);
            this.housePrices = readShortArray(stream);
            this.likedMoves = readShortArray(stream);
            this.visitorSpots = readByteArray2D(stream);
            this.actionTable = readByteArray2D(stream);
            this.jobTable = readByteArray2D(stream);
            this.workHours = readByteArray2D(stream);
            this.visitSchedule = readByteArray2D(stream);
            this.socialDeltas = readByteArray2D(stream);
            this.thresholdTable = readByteArray2D(stream);

            stream.close();
        } catch (Exception ex) {
        }

    }

    /**
     * An int count followed by that many ints.
     */
    private static int[] readIntArray(DataInputStream stream) throws IOException {
        int[] values = new int[stream.readInt()];

        for (int i = 0; i < values.length; ++i) {
            values[i] = stream.readInt();
        }

        return values;
    }

    /**
     * A short count followed by that many shorts.
     */
    private static short[] readShortArray(DataInputStream stream) throws IOException {
        short[] values = new short[stream.readShort()];

        for (int i = 0; i < values.length; ++i) {
            values[i] = stream.readShort();
        }

        return values;
    }

    /**
     * A short count of rows, each read as its own short array, so rows may differ in length.
     */
    private static short[][] readShortArray2D(DataInputStream stream) throws IOException {
        short[][] values = new short[stream.readShort()][];

        for (int i = 0; i < values.length; ++i) {
            values[i] = readShortArray(stream);
        }

        return values;
    }

    private static short[][][] readShortArray3D(DataInputStream stream) throws IOException {
        short[][][] values = new short[stream.readShort()][][];

        for (int i = 0; i < values.length; ++i) {
            values[i] = readShortArray2D(stream);
        }

        return values;
    }

    /**
     * The count is a signed byte, so a row holds at most 127 entries.
     */
    private static byte[] readByteArray(DataInputStream stream) throws IOException {
        byte[] values = new byte[stream.readByte()];

        for (int i = 0; i < values.length; ++i) {
            values[i] = stream.readByte();
        }

        return values;
    }

    private static byte[][] readByteArray2D(DataInputStream stream) throws IOException {
        byte[][] values = new byte[stream.readByte()][];

        for (int i = 0; i < values.length; ++i) {
            values[i] = readByteArray(stream);
        }

        return values;
    }

    /**
     * Asks the VM to reclaim memory before large image loads.
     */
    private void collectGarbage() {
        System.gc();
    }

    /**
     * Picks the house from the bought-house bits 3 to 6 of unlockMask, loads its lot and places
     * the player. houseIndex counts the clear bits from bit 3 up to the first set one: bits 3 and
     * 4 clear with bit 5 set gives 2, and all four clear gives 4.
     */
    private void initWorld() {
        long bits = this.unlockMask >> 3;
        this.houseIndex = 0;

        while (this.houseIndex < 4 && (bits & 1L) != 1L) {
            bits >>= 1;
            ++this.houseIndex;
        }

        this.loadLayout();
        this.spawnActor();
        Lot.instance.addObject(this.actor);
    }

    /**
     * The layout and lot resources are chosen by adding houseIndex to fixed base ids.
     */
    private void loadLayout() {
        MapTileSet layout = new MapTileSet(34558);
        Lot.create(34560 + this.houseIndex, 0, 34565 + this.houseIndex, layout);
    }

    /**
     * Advances the player, then each neighbor on the lot, then the lot itself. An idle neighbor
     * whose timer has run out loses one retry. With retries left it plays idle action 7 and waits
     * 4000 ms; once retries go below 0, it gets a new count of 20 plus randomInt(30) and moves to
     * another free spot.
     */
    private void updateActors(int elapsed) {
        this.actor.tick(elapsed);

        for (int slot = 0; slot < 6; ++slot) {
            if (this.actors[slot] != null) {
                this.actorTimers[slot] -= elapsed;
                if (this.actorTimers[slot] < 0 && !this.actors[slot].hasPendingActions()) {
                    --this.actorRetries[slot];
                    if (this.actorRetries[slot] < 0) {

                        // The timer is not reset in this branch, so the next idle frame counts
                        // down again straight away.
                        this.actorRetries[slot] = 20 + GameUtils.randomInt(30);
                        this.assignActorAction(slot, this.pickFreeSlot());
                    } else {
                        this.actorTimers[slot] = 4000;
                        this.actors[slot].queueActionId(7, true, 0);
                    }
                }

                this.actors[slot].tick(elapsed);
            }
        }

        Lot.instance.update(elapsed);
    }

    /**
     * Returns a random free visitor spot. The lowest set bit of unlockMask among bits 0 to 6 (or 7
     * if none is set) picks the upper bound; for example, index 5 gives bound 46 and a spot from
     * 39 to 45. Draws repeat until findActorSlot reports the spot unused.
     */
    private int pickFreeSlot() {
        int index = 0;
        long mask = this.unlockMask;

        while ((mask & 1L) == 0L && index < 7) {
            ++index;
            mask >>= 1;
        }

        int target;
        switch (index) {
            case 4:
                target = 44;
                break;
            case 5:
                target = 46;
                break;
            case 6:
                target = 52;
                break;
            case 7:
                target = 54;
                break;
            default:
                target = 42;
        }

        int candidate;
        do {
            candidate = Math.abs(GameUtils.random.nextInt()) % (target - 39);
            candidate += 39;
        } while (this.findActorSlot(candidate) != -1);

        return candidate;
    }

    /**
     * With confirmed true, resets the game and returns to the title menu; with false, destroys the
     * MIDlet.
     */
    public final void handleExit(boolean confirmed) {
        this.clearComponents();
        if (confirmed) {
            this.resetGame();
            this.changeState(2);
            collectGarbage();
        } else {
            try {
                this.destroyApp(true);
            } catch (MIDletStateChangeException ex) {
            }
        }

    }

    /**
     * Returns every per-game field to its new-game value. Only the sound bit 32768 of saveFlags
     * survives. saveFlags starts with bits 1024 and 2048 set, which handleActionTick later toggles
     * to choose between two sounds.
     */
    private void resetGame() {
        this.queuedAction = -1;
        this.actionQueue = new Vector();
        this.actorTimers = new int[6];

        int i;
        for (i = 0; i < this.actorTimers.length; ++i) {
            this.actorTimers[i] = 4000;
        }

        this.actorRetries = new int[6];

        for (i = 0; i < this.actorRetries.length; ++i) {
            this.actorRetries[i] = 20 + GameUtils.randomInt(30);
        }

        this.menuAction = -1;
        this.lastOption = 0;
        // Records the sound setting before saveFlags is overwritten.
        int keepSound = (this.saveFlags & 32768) != 0 ? 1 : 0;
        this.flags = 0;
        this.saveFlags = 3072;
        this.metNeighbors = 0;
        this.unlockMask = 4539628472880072056L;
        if (keepSound != 0) {
            this.saveFlags |= 32768;
        }

        this.relationGrid = new byte[14][6];
        this.spouseSlot = -1;
        this.roommateSlot = -1;
        this.pendingSlot = -1;
        this.relationshipLevels = new short[6];
        this.actorActions = new short[6];
        this.actors = new SimObject[6];
        this.actorState = new short[6];
        this.needLevels = new short[11];
        this.cooldownUntil = new long[6];
        // Need 0 starts at 3840 and need 2 at 2560; the rest of needs 0 to 5 start at the full
        // 5120, and skills start at 0.
        this.needLevels[0] = 3840;
        this.needLevels[3] = 5120;
        this.needLevels[2] = 2560;
        this.needLevels[5] = 5120;
        this.needLevels[4] = 5120;
        this.needLevels[1] = 5120;
        this.crisisCheckDelay = 15;
        this.crisisTimer = 0;
        this.starveCount = 0;
        this.smokeCount = 0;
        this.currentAction = -1;
        this.actionPhase = 0;
        this.actionMode = 5;
        this.menuSlotIds = new short[12];
        this.menuItems = new DialogBox[19];
        // A new game starts on day 0 at 6:00 with 700 money and no job.
        this.day = 0;
        this.hour = 6;
        this.minute = 0;
        this.money = 700;
        this.progress = 0;
        this.currentJob = -1;
        this.offeredJob = -1;
        this.crisisKind = 12;
        this.unlockedEvents = new Vector();
        this.phase = 0;
        this.knockHour = 0;
        this.elapsedTicks = 0L;
        this.wantSlots = new short[3];

        for (int j = 0; j < 3; ++j) {
            this.wantSlots[j] = -1;
        }

        arrowLeftImages = new Image[6];
        arrowRightImages = new Image[6];
        arrowLeftPos = new int[6][2];
        arrowRightPos = new int[6][2];
        this.skillProgress = -1;
    }

    /**
     * Adds the offsets, carries minutes into hours and hours into days, and wraps days modulo 7;
     * for example, day 6 at 23:59 plus one minute becomes day 0 at 0:00.
     */
    private void advanceClock(int addDays, int addHours, int addMinutes) {
        this.minute += addMinutes;
        this.hour += addHours;
        this.day += addDays;

        while (this.minute - 60 >= 0) {
            this.minute -= 60;
            ++this.hour;
        }

        while (this.hour - 24 >= 0) {
            this.hour -= 24;
            ++this.day;
        }

        while (this.day - 7 >= 0) {
            this.day -= 7;
        }

    }

    /**
     * Per-frame game rules in state 9. It takes the next queued arrival and resolves walking to
     * object 38. It then advances the clock, the breakdown sound, need decay, the job schedule and
     * knocks, and finally runs one of work, crisis, object action, or tutorial script with want
     * refill. A step that opens a dialog returns early unless the sleep or work fast clock is
     * running.
     */
    private void updateGameplay() {
        this.updateFlagBit();
        switch (this.queuedAction) {
            case -1:
                this.queuedAction = this.nextQueuedAction();
                break;
            case 0:
                // The arrival waits until the door tile (18, 7) is free.
                if (!Lot.instance.isBlocked(18, 7)) {
                    this.spawnActorSprite(this.actionParamA, this.actionParamB);
                    this.queuedAction = -1;
                }
                break;
            default:
                break;
        }

        // Bit 128 comes from a tenth smoke or starvation crisis and ends the game.
        if ((this.flags & 128) != 0) {
            this.handleExit(true);
            return;
        }

        if ((this.flags & 2048) != 0) {
            this.flags &= ~2048;
            this.actor.queueTalkTo(Lot.instance.getObjectById(38));
            this.walkingToDoor = true;
        }

        // The walk ends when the actor has no queued moves left.
        if (this.walkingToDoor && !this.actor.hasPendingActions()) {
            this.walkingToDoor = false;
            // Leaving for work: option 0 at the door while the work reminder bit 4096 is set. The
            // player leaves the lot, and the at-work bit 67108864 speeds up the clock.
            if (this.actionPhase == 0 && (this.flags & 4096) != 0) {
                if (this.needsSatisfied(false)) {
                    this.actor.detachFromScene(Lot.instance);
                    this.flags |= 67108864;
                    this.flags &= ~4096;
                    this.saveFlags &= ~64;
                }
            } else if ((this.flags & 256) != 0) {
                this.flags &= ~256;
                this.knockHour = 0;
                if ((this.flags & 512) != 0) {
                    this.flags &= ~512;

                    int absValue = Math.abs(GameUtils.random.nextInt());
                    String message;
                    if ((this.flags & 1024) != 0) {
                        // absValue % 975 + 25 spans 25 to 999.
                        int amount = absValue % 975;
                        amount += 25;
                        this.adjustMoney(amount, true, false);
                        message = GameUtils.formatTemplate(
                                new String[]{GameCanvas.canvas.getString(20), "" + amount});
                    } else {
                        // absValue % 95 + 5 spans 5 to 99, shown with one of three messages.
                        int amount = absValue % 95;
                        amount += 5;
                        this.adjustMoney(-amount, true, false);

                        int textIndex = Math.abs(GameUtils.random.nextInt()) % 3;
                        message = GameUtils.formatTemplate(
                                new String[]{GameCanvas.canvas.getString(21 + textIndex), "" + amount});
                    }

                    DialogBox.createDialog(message, 1);
                    // After the money message, the frame stops here unless the fast clock is
                    // running.
                    if ((this.flags & 64) == 0 && (this.flags & 67108864) == 0) {
                        return;
                    }
                }

                // Answering the door is the tutorial goal while progress is 1.
                if (this.progress == 1) {
                    this.saveFlags |= 16384;
                }

                if (this.pendingSlot != -1) {
                    // The neighbor from triggerEvent is queued to walk in and take spot 39.
                    this.queueAction(this.pendingSlot, 39, (short) 3);
                    this.pendingSlot = -1;
                }

                this.endAction(true, false);
            }
        }

        // The clock step returns true when it opened a dialog.
        if (this.updateClockDisplay() && (this.flags & 64) == 0 && (this.flags & 67108864) == 0) {
            return;
        }

        this.updateSmoke();
        if (this.updateNeedDecay() && (this.flags & 64) == 0 && (this.flags & 67108864) == 0) {
            return;
        }

        if ((this.flags & 64) == 0 && (this.flags & 67108864) == 0) {
            if (this.checkJobSchedule()) {
                return;
            }
            if (this.checkTimedEvent()) {
                return;
            }
        }

        // The shift ends when the hour reaches the end hour and either the shift ends later in the
        // day than it starts or the day has moved on. A 9 to 17 job ends at 17 the same day; a 22
        // to 6 job ends only at 6 the next day. Pay is jobTable[job][0] times 10.
        if ((this.flags & 67108864) != 0) {
            if (this.hour >= this.jobTable[this.currentJob][2]
                    && (this.jobTable[this.currentJob][2] > this.jobTable[this.currentJob][1]
                    || this.day > this.workDay)) {
                this.flags &= ~67108864;
                this.adjustMoney(this.jobTable[this.currentJob][0] * 10, true, false);
                this.endAction(false, false);
                this.actor.attachToScene(Lot.instance);
            }
        } else if ((this.flags & 134217728) != 0) {
            // Kinds 6 and above need per-frame handling. Low-need warnings (0 to 5) set
            // crisisTimer to 0, so they end once it goes negative on the next timed frame.
            if (this.crisisKind >= 6) {
                this.handleCrisisActionStep();
            } else if (this.crisisTimer < 0) {
                this.flags &= ~134217728;
                this.crisisKind = 12;
                this.actor.queueActionId(6, true, -1);
            }
        } else if ((this.flags & 33554432) != 0) {
            this.dispatchActionUpdate();
        } else if (!this.updateEventSchedule()) {
            // Wants are refilled only when no tutorial step fired this frame.
            this.fillWantSlots();
        }

        // Runs again because the steps above can start or end work, crises and actions.
        this.updateFlagBit();
    }

    /**
     * Sets bit 32 of flags while at work, in a crisis, or running an object action;
     * showGameMenuList disables the phone entry on it.
     */
    private void updateFlagBit() {
        if ((this.flags & 67108864) != 0 || (this.flags & 134217728) != 0 || (this.flags & 33554432) != 0) {
            this.flags |= 32;
        } else {
            this.flags &= ~32;
        }

    }

    // Tutorial script: advances one step each time its condition is met.
    private boolean updateEventSchedule() {
        // Each case may set newIndex to a dialog string id, or set speech to show the hint; either
        // one moves phase on by one. Most steps wait for saveFlags bit 16384, which other code
        // sets when the current goal is met.
        boolean changed = false;
        int speech = 0;

        // The script ends at step 34.
        if (this.phase >= 34) {
            return false;
        }
        int newIndex = -1;
        switch (this.phase) {
            case 0:
                newIndex = 35;
                break;
            case 1:
                newIndex = 0;
                // Phase 1 starts a 15000 ms wait that phase 2 polls. goalTimer drains at twice
                // real time, so this is about 7.5 real seconds of gameplay.
                this.goalTimer = 15000;
                break;
            case 2:
                if ((this.saveFlags & 16384) == 0) {
                    if (this.goalTimer < 0) {
                        newIndex = 1;
                    }
                    break;
                }
                // If the goal is already met, phase 2 moves on and falls into phase 3 in the same
                // frame.
                ++this.phase;
            case 3:
                if ((this.saveFlags & 16384) != 0) {
                    newIndex = 2;
                    this.goalTimer = 15000;
                }
                break;
            case 5:
                if (this.goalTimer < 0) {
                    // triggerEvent queues neighbor 0 at the door and returns the knock text id.
                    newIndex = this.triggerEvent(0);
                    this.metNeighbors |= 1;
                }
                break;
            case 6:
                newIndex = 3;
                break;
            case 7:
                if ((this.saveFlags & 16384) != 0) {
                    newIndex = 4;
                }
                break;
            case 8:
                if ((this.saveFlags & 16384) != 0) {
                    newIndex = 5;
                    // Adds the first shop items to the buy list.
                    this.unlockedEvents.addElement(new Integer(8));
                    this.unlockedEvents.addElement(new Integer(10));
                    this.unlockedEvents.addElement(new Integer(18));
                    this.unlockedEvents.addElement(new Integer(22));
                }
                break;
            case 9:
                this.showHint(true);
                speech = 1;
                break;
            case 10:
                newIndex = 24;
                this.playSfx(38, 1);
                // Sets the ringing bit; state 9 clears it when the next dialog closes.
                this.flags |= 65536;
                break;
            case 11:
                if ((this.saveFlags & 16384) != 0) {
                    this.showHint(true);
                    speech = 1;
                    this.triggerEvent(1);
                    this.metNeighbors |= 2;
                }
                break;
            case 12:
                newIndex = 19;
                break;
            case 13:
                if ((this.saveFlags & 16384) != 0) {
                    this.showHint(true);
                    speech = 1;
                    this.unlockedEvents.addElement(new Integer(3));
                }
                break;
            case 14:
                newIndex = 26;
                this.playSfx(38, 1);
                this.flags |= 65536;
                break;
            case 15:
            case 19:
            case 26:
            case 32:
                if ((this.saveFlags & 16384) != 0) {
                    newIndex = 24;
                    this.playSfx(38, 1);
                    this.flags |= 65536;
                }
                break;
            case 17:
                if ((this.saveFlags & 16384) != 0) {
                    this.showHint(true);
                    speech = 1;
                    this.unlockedEvents.addElement(new Integer(4));
                }
                break;
            case 18:
                newIndex = this.triggerEvent(2);
                this.metNeighbors |= 4;
                break;
            case 21:
                newIndex = this.triggerEvent(3);
                this.metNeighbors |= 8;
                break;
            case 22:
                if ((this.saveFlags & 16384) != 0) {
                    this.showHint(true);
                    speech = 1;
                }
                break;
            case 23:
                // Waits for four neighbors at 45 points or more.
                if (this.countFriends() >= 4) {
                    newIndex = this.triggerEvent(4);
                    this.metNeighbors |= 16;
                }
                break;
            case 25:
                if ((this.saveFlags & 16384) != 0) {
                    this.showHint(true);
                    speech = 1;
                    this.unlockedEvents.addElement(new Integer(5));
                }
                break;
            case 28:
                // Waits until items 32 and 33 have both been bought, that is until both bits are
                // clear.
                if ((this.unlockMask & 4294967296L) == 0L &&
                        (this.unlockMask & 8589934592L) == 0L) {
                    this.showHint(true);
                    speech = 1;
                }
                break;
            case 29:
                if ((this.saveFlags & 16384) != 0) {
                    newIndex = this.triggerEvent(5);
                    this.metNeighbors |= 32;
                }
                break;
            case 31:
                if ((this.saveFlags & 16384) != 0) {
                    this.showHint(true);
                    speech = 1;
                    this.unlockedEvents.addElement(new Integer(6));
                }
                break;
            // Phases without their own case (4, 16, 20, 24, 27, 30 and 33) just show the hint and
            // advance.
            default:
                this.showHint(true);
                speech = 1;
                break;
        }

        if (newIndex >= 0 || speech != 0) {
            if (newIndex >= 0) {
                DialogBox.createDialog(GameCanvas.canvas.getString(newIndex), 1);
            }

            // Clearing the goal bit makes the next step wait for a new goal.
            this.saveFlags &= ~16384;
            changed = true;
            ++this.phase;
        }
        return changed;
    }

    private void decayTimers() {
        // Countdowns stop once negative, so a negative value reads as expired until something
        // resets it.
        if (this.goalTimer >= 0) {
            this.goalTimer = (int) (this.goalTimer - 2L * this.frameDelta);
        }

        if (this.minuteTimer >= 0) {
            this.minuteTimer = (int) (this.minuteTimer - this.frameDelta);
        }

        if (this.crisisTimer >= 0) {
            this.crisisTimer = (int) (this.crisisTimer - this.frameDelta);
        }

    }

    /**
     * Queues a neighbor knock: sets bit 256, clears 512 so the door visit lets pendingSlot in, and
     * plays the knock sound. Returns string id 19 for the caller's dialog.
     */
    private int triggerEvent(int eventIndex) {
        this.flags |= 256;
        this.flags &= ~512;
        this.knockHour = 0;
        this.pendingSlot = eventIndex;
        this.playSfx(33, 1);
        return 19;
    }

    /**
     * Gives every empty want slot a new want and shows the hint when any slot changed.
     */
    private boolean fillWantSlots() {
        boolean filled = false;

        for (int i = 0; i < 3; ++i) {
            if (this.wantSlots[i] == -1) {
                filled = true;
                this.wantSlots[i] = this.chooseWant();
            }
        }

        if (filled) {
            this.showHint(false);
        }

        return filled;
    }

    /**
     * Builds a list of candidate want string ids and draws one not already held. 293 to 297 cover
     * skills below level 5; 298 to 307 cover shop objects still unbought, with 302 to 307 also
     * needing their house (bit 3 to 6) bought; 308 to 316 are social wants.
     */
    private short chooseWant() {
        Vector candidates = new Vector();

        int i;
        for (i = 0; i < 5; ++i) {
            if (this.needLevels[6 + i] < 20480) {
                candidates.addElement(new Integer(293 + i));
            }
        }

        if ((this.unlockMask & 256L) != 0L) {
            candidates.addElement(new Integer(298));
        }

        if ((this.unlockMask & 1024L) != 0L) {
            candidates.addElement(new Integer(299));
        }

        if ((this.unlockMask & 262144L) != 0L) {
            candidates.addElement(new Integer(300));
        }

        if ((this.unlockMask & 4194304L) != 0L) {
            candidates.addElement(new Integer(301));
        }

        if ((this.unlockMask & 8L) == 0L && (this.unlockMask & 33554432L) != 0L) {
            candidates.addElement(new Integer(302));
        }

        if ((this.unlockMask & 16L) == 0L) {
            if ((this.unlockMask & 134217728L) != 0L) {
                candidates.addElement(new Integer(303));
            }

            if ((this.unlockMask & 1073741824L) != 0L) {
                candidates.addElement(new Integer(304));
            }
        }

        if ((this.unlockMask & 32L) == 0L) {
            if ((this.unlockMask & 4294967296L) != 0L) {
                candidates.addElement(new Integer(305));
            }

            if ((this.unlockMask & 8589934592L) != 0L) {
                candidates.addElement(new Integer(306));
            }
        }

        if ((this.unlockMask & 64L) == 0L && (this.unlockMask & 34359738368L) != 0L) {
            candidates.addElement(new Integer(307));
        }

        int happy = this.countFriends();

        for (i = 0; i < 9; ++i) {
            // 308 is offered only with fewer than six friends, 309 only while unmarried and 316
            // only while married. So 310 to 315 plus one of 309 and 316 are always offered, at
            // least seven candidates for three slots, which lets the draw below finish.
            if ((i != 0 || happy < 6) && (i != 1 || this.spouseSlot == -1) && (i != 8 || this.spouseSlot != -1)) {
                candidates.addElement(new Integer(308 + i));
            }
        }

        int isFree;
        short pick;
        // Redraws until the pick differs from all three slots.
        do {
            isFree = 1;
            pick = (short) ((Integer) candidates
                    .elementAt(Math.abs(GameUtils.random.nextInt()) % candidates.size()))
                    .intValue();
            for (i = 0; i < 3; ++i) {
                if (pick == this.wantSlots[i]) {
                    isFree = 0;
                    break;
                }
            }
        } while (isFree == 0);

        return pick;
    }

    /**
     * Empties the first slot holding that want; nothing changes when the want is not held.
     */
    private void clearWant(int want) {
        for (int i = 0; i < 3; ++i) {
            if (this.wantSlots[i] == want) {
                this.wantSlots[i] = -1;
                return;
            }
        }

    }

    /**
     * Fires the random knock chosen by updateDailyEvents: in the first half hour of knockHour,
     * during gameplay, with no knock pending. It sets bits 256 and 512 and gives the player 30
     * minutes to answer before both bits are cleared.
     */
    private boolean checkTimedEvent() {
        boolean triggered = false;

        if (this.knockHour == 0) {
            return false;
        }

        if (this.hour == this.knockHour && this.minute >= 0 && this.minute < 30
                && (this.flags & 256) == 0 && (this.flags & 512) == 0) {
            if (this.state == 9) {
                this.playSfx(33, 1);

                triggered = true;
                DialogBox.createDialog(GameCanvas.canvas.getString(19), 1);
                this.flags |= 768;
                // minute is 0 to 29 here, so the expiry minute is 30 to 59 of the same hour and is
                // matched exactly.
                this.nextCheck = this.minute + 30;
            }
        } else if ((this.flags & 512) != 0 && this.minute == this.nextCheck) {
            this.flags &= ~768;
            this.knockHour = 0;
        }

        return triggered;
    }

    /**
     * Animates the thought bubble while thoughtExpiry is set. The first frame loads the image for
     * thoughtType and places it 8 pixels left of posX; later frames raise it one pixel at a time
     * until it is 24 pixels up, and then it expires.
     */
    private void updateThought(int posX, int posY) {
        if (this.thoughtExpiry != 0L) {
            if (this.elapsedTicks > this.thoughtExpiry) {
                this.thoughtExpiry = 0L;
                SimsApp.thoughtImage = null;
            } else {
                if (SimsApp.thoughtImage == null) {

                    if (this.thoughtType == 1) {
                        SimsApp.thoughtImage = GameUtils.loadImage("thoughts/DoubleMinus", true);
                    } else if (this.thoughtType == 0) {
                        SimsApp.thoughtImage = GameUtils.loadImage("thoughts/DoublePlus", true);
                    } else {
                        SimsApp.thoughtImage = GameUtils.loadImage("thoughts/dotdotdot", true);
                    }

                    SimsApp.thoughtX = posX - SimsApp.thoughtImage.getWidth() - 8;
                    SimsApp.thoughtY = posY;
                    SimsApp.thoughtBaseY = posY;
                } else if (SimsApp.thoughtY > SimsApp.thoughtBaseY - 24) {
                    --SimsApp.thoughtY;
                } else {
                    // Setting the expiry just behind elapsedTicks removes the bubble on the next
                    // call.
                    this.thoughtExpiry = this.elapsedTicks - 1L;
                }
            }

        }
    }

    /**
     * While moneyBlinkTicks counts down from 40, bit 4 flips on every third value, about 13 times
     * in all; after that bit 4 stays set.
     */
    private void blinkMoney() {
        if (this.moneyBlinkTicks-- > 0) {
            if (this.moneyBlinkTicks % 3 == 0) {
                this.flags ^= 4;
            }
        } else {
            this.flags |= 4;
        }
    }

    /**
     * Advances one game minute each time minuteTimer runs out, and rebuilds the clock and day
     * texts. A minute lasts 1000 ms, 62 ms with bit 64, and 3 ms at work. Returns true when the
     * nightly reset or a scheduled visit opened a dialog.
     */
    private boolean updateClockDisplay() {
        boolean changed = false;

        if (this.menuItems[12] == null || this.minuteTimer < 0) {
            int cooldown = 1000;
            if ((this.flags & 64) != 0) {
                cooldown = 62;
            } else if ((this.flags & 67108864) != 0) {
                cooldown = 3;
            }

            this.minuteTimer = cooldown;

            // The clock stands still during the first two tutorial steps.
            if (this.phase > 1) {
                this.advanceClock(0, 0, 1);
            }

            // Bit 16 tells updateNeedDecay that a minute passed.
            this.flags |= 16;
            String dayName = GameCanvas.canvas.getString(this.day + 154);
            // The day label is rebuilt only when the day name changes.
            if (this.menuItems[13] == null || !dayName.equals((String) this.menuItems[13].lines.firstElement())) {
                this.menuItems[13] = null;
                this.menuItems[13] = new DialogBox(dayName, false, 236, 10, 16510213, 24);
            }

            String suffix = GameCanvas.canvas.getString(161);
            int displayHour;
            // 12-hour display: hour 13 shows as 1 with string 162, and hour 0 as 12 with string
            // 161.
            if ((displayHour = this.hour) - 12 >= 0) {
                suffix = GameCanvas.canvas.getString(162);
                displayHour -= 12;
            }

            // The demo stops at noon by moving to state 20.
            if (this.demoMode && this.hour >= 12) {
                this.skipTutorial = false;
                this.changeState(20);
                this.hasSpouseMessage = true;
            }

            if (displayHour == 0) {
                displayHour = 12;
            }

            String minutePad = "";
            if (this.minute < 10) {
                minutePad = "0";
            }

            // For example, hour 9 and minute 5 give "9:05" followed by string 161.
            String clock = new StringBuffer().append(displayHour).append(":")
                    .append(minutePad)
                    .append(this.minute)
                    .append(suffix)
                    .toString();
            this.menuItems[12] = null;
            this.menuItems[12] = new DialogBox(clock, false, 4, 10, 16510213, 20);

            // The nightly reset takes priority; the visit check runs only when the reset did
            // nothing.
            if (!(changed = this.updateDailyEvents())) {
                changed = this.checkScheduledVisit();
            }
        }

        return changed;
    }

    private void showLogo() {
        SimsApp.currentImage = GameUtils.loadImage("splashscreens/Sims2Logo", true);
        this.menuItems[0] = new DialogBox(GameCanvas.canvas.getString(332), false, 0, 210, 16510213, 17);
    }

    /**
     * Input for the menu states outside gameplay. The parameter is not read; this.state decides.
     */
    private void handleInput(int unused) {
        switch (this.state) {
            // Title screen: subState 0 is the menu itself, and the other values are the screens it
            // opens.
            case 5:
                if (!DialogBox.dialogVisible) {
                    if (this.subState == 0) {
                        this.selectTitleOption();
                        return;
                    }

                    if (this.subState == 1) {
                        // Overwrite confirmation: result 1 goes to the new-game intro (state 3),
                        // anything else back to the title.
                        if (this.selectedIndex == 1) {
                            this.changeState(3);
                        } else {
                            this.changeState(2);
                        }

                        this.subState = 0;
                        return;
                    }

                    // Quit confirmation: result 1 destroys the MIDlet.
                    if (this.subState == 3) {
                        if (this.selectedIndex == 1) {
                            this.handleExit(false);
                        } else {
                            this.changeState(2);
                        }

                        this.subState = 0;
                        return;
                    }

                    if (this.subState == 4) {
                        if (!GameCanvas.canvas.isKeyPressed(1024) && !GameCanvas.canvas.isKeyPressed(256)) {
                            break;
                        }
                        this.changeState(2);
                        this.subState = 0;
                        return;
                    }

                    if (this.subState == 5) {
                        if (GameCanvas.canvas.isKeyPressed(1024)) {
                            this.changeState(2);
                            this.subState = 0;
                            return;
                        }

                        // Help list: a picked topic opens its text (string 29 + index) under title
                        // 206 + index.
                        if (this.selectedIndex >= 0) {
                            this.clearComponents();
                            this.showTitle(206 + this.selectedIndex);
                            DialogBox.createDialog(GameCanvas.canvas.getString(29 + this.selectedIndex), 0, 0, true, true);
                            this.setButtons(false, true);
                            this.subState = 6;
                            return;
                        }
                        break;
                    }

                    if (this.subState == 6) {
                        if (!DialogBox.dialogVisible) {
                            this.clearComponents();
                            this.showTitle(169);
                            this.openHelpMenu();
                            this.subState = 5;
                            return;
                        }
                        break;
                    }

                    this.changeState(2);
                    this.subState = 0;
                    return;
                }
                break;
            case 6:
                if (!DialogBox.dialogVisible) {
                    // Intro text closed: a negative result backs out; otherwise character creation
                    // (state 4) starts behind the logo.
                    if (this.selectedIndex < 0) {
                        this.changeState(2);
                        return;
                    }

                    this.showLogo();
                    this.setButtons(false, false);
                    this.changeState(4);
                    return;
                }
                break;
            case 7:
                this.handleCreateSimKeys();
                return;
            case 17:
                // Buy prompt: cancelling exits, and confirming opens BUY-URI and then exits.
                if (!DialogBox.dialogVisible) {
                    if (this.selectedIndex < 0) {
                        this.handleExit(false);
                        return;
                    }

                    this.launchUrl(this.getAppProperty("BUY-URI"), true);
                    return;
                }
                break;
            case 19:
                if (GameCanvas.canvas.isKeyPressed(1024)) {
                    this.handleExit(false);
                    return;
                }

                if (GameCanvas.canvas.isKeyPressed(512)
                        || GameCanvas.canvas.isKeyPressed(256)) {
                    this.changeState(3);
                }
                break;
            case 21:
                if (GameCanvas.canvas.isKeyPressed(1024)) {
                    this.handleExit(false);
                    return;
                }

                if (GameCanvas.canvas.isKeyPressed(512)
                        || GameCanvas.canvas.isKeyPressed(256)) {
                    this.launchUrl(this.getAppProperty("BUY-URI"), true);
                    return;
                }
                break;
            // Language list: key 256 applies the highlighted language and starts the splash
            // sequence in state 0.
            case 24:
                this.selectedIndex = DialogBox.currentDialog.getResult();
                int language = DialogBox.currentDialog.selectedIndex;
                if (GameCanvas.canvas.isKeyPressed(256)) {
                    switch (language) {
                        case 0:
                            GameCanvas.canvas.setLanguage("en");
                            break;
                        case 1:
                            GameCanvas.canvas.setLanguage("fr");
                            break;
                        case 2:
                            GameCanvas.canvas.setLanguage("it");
                            break;
                        case 3:
                            GameCanvas.canvas.setLanguage("de");
                            break;
                        case 4:
                            GameCanvas.canvas.setLanguage("es");
                            break;
                        default:
                            break;
                    }

                    this.changeState(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Errors from platformRequest are ignored.
     */
    private void launchUrl(String url, boolean exitAfter) {
        try {
            this.platformRequest(url);
        } catch (Exception ex) {
        }
        if (exitAfter) {
            this.handleExit(false);
        }
    }

    /**
     * Input for the game menu (state 11). confirmed is computed except on the wants, job and about
     * pages, which only wait for a key. Setting finished returns to the menu list.
     */
    private void handleMenuInput() {
        boolean confirmed = false;

        boolean finished = false;
        this.selectedIndex = DialogBox.currentDialog.selectedIndex;
        this.lastSelectedIndex = DialogBox.currentDialog.previousIndex;
        if (this.menuState != 2 && this.menuState != 1
                && (this.menuState != 5 || this.subState != 4)) {
            confirmed = DialogBox.currentDialog.getResult() >= 0;
        }

        // menuState is the picked game menu entry: 0 phone, 1 wants, 2 job, 3 relationships, 4
        // stats, 5 options, 6 help, 7 the list.
        switch (this.menuState) {
            case 0:
                finished = this.handlePhoneMenu(confirmed);
                break;
            case 1:
            case 2:
                if (GameCanvas.canvas.isKeyPressed(1024)
                        || GameCanvas.canvas.isKeyPressed(512)
                        || GameCanvas.canvas.isKeyPressed(256)) {
                    finished = true;
                }
                break;
            case 3:
                if (!DialogBox.dialogVisible) {
                    finished = true;

                    // The relationship icons are dropped on leaving so they are not drawn over the
                    // menu.
                    for (int i = 0; i < 6; ++i) {
                        SimsApp.arrowLeftImages[i] = null;
                        SimsApp.arrowRightImages[i] = null;
                    }
                } else if (this.lastSelectedIndex != this.selectedIndex) {
                    // The text below the list follows the highlighted row.
                    this.menuItems[0].updateText(GameCanvas.canvas.getString(38 + this.selectedIndex));
                }
                break;
            case 4:
                if (!DialogBox.dialogVisible) {
                    finished = true;
                } else if (this.lastSelectedIndex != this.selectedIndex) {
                    this.menuItems[0].updateText(GameCanvas.canvas.getString(183 + this.selectedIndex));
                }
                break;
            case 5:
                finished = this.handleOptionsMenu(confirmed);
                break;
            case 6:
                // Help: the topic list is subState 0, and a topic's text is subState 1 until it
                // closes.
                if (this.subState == 0) {
                    if (GameCanvas.canvas.isKeyPressed(1024)) {
                        finished = true;
                        break;
                    }

                    if (confirmed) {
                        this.subState = 1;
                        this.clearComponents();
                        this.showTitle(206 + this.selectedIndex);
                        DialogBox.createDialog(GameCanvas.canvas.getString(29 + this.selectedIndex), 0, 0, true, true);
                        this.setButtons(false, true);
                    }
                    break;
                } else if (!DialogBox.dialogVisible) {
                    this.subState = 0;
                    this.clearComponents();
                    this.showTitle(163 + this.menuState);
                    this.openHelpMenu();
                    break;
                } else {
                    break;
                }
            case 7:
                this.menuDefault = this.selectedIndex;
                this.handleMenuSelect(confirmed);
                break;
            default:
                break;
        }

        if (finished) {
            this.clearComponents();
            this.showGameMenuList();
            this.menuState = 7;
            this.menuCount = 0;
        }

    }

    /**
     * Input for the in-game menu (state 22), which only has page 8.
     */
    private void handleInGameMenuInput() {
        this.selectedIndex = DialogBox.currentDialog.selectedIndex;
        this.lastSelectedIndex = DialogBox.currentDialog.previousIndex;
        boolean confirmed = DialogBox.currentDialog.getResult() >= 0;
        switch (this.menuState) {
            case 8:
                this.menuDefault = this.selectedIndex;
                this.handleInGameMenuSelect(confirmed);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the game menu list in state 11 with the default backdrop.
     */
    private void openGameMenu() {
        this.menuState = 7;
        this.clearComponents();
        SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);
        this.changeState(11);
        this.showGameMenuList();
    }

    /**
     * Opens the in-game menu in state 22.
     */
    private void openInGameMenu() {
        this.menuState = 8;
        this.clearComponents();
        SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);
        this.changeState(22);
        this.showInGameMenuList();
    }

    /**
     * Shows a relationship milestone message in state 13 near the top of the screen, with the
     * sound for that text; texts 320 and 321 also switch the backdrop. The first parameter is not
     * read.
     */
    private void showRelationMilestone(int unusedSlot, int textId) {
        this.updateSocialBackground(this.currentSlot, false);
        this.showStatLabel();
        this.changeState(13);
        this.menuAction = -1;
        DialogBox.createDialog(GameCanvas.canvas.getString(textId), 0, 0, true, true);
        DialogBox.currentDialog.setPosition(DialogBox.currentDialog.dialogX, 20);
        this.setButtons(false, true);
        int actionId = -1;
        switch (textId) {
            case 317:
                actionId = 12;
                break;
            case 318:
                actionId = 13;
                break;
            case 319:
                actionId = 14;
                break;
            case 320:
                SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Stay", true);
                actionId = 8;
                break;
            case 321:
                SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Divorce", true);
                actionId = 30;
                break;
            default:
                break;
        }

        if (actionId >= 0) {
            this.playSfx(actionId, 1);
        }

    }

    /**
     * Builds the state 18 or 20 message screen. State 18 shows string 342 with the 343 and 344
     * soft keys. State 20 shows string 341, after hint 340 unless skipTutorial is set, with 339 on
     * the left.
     */
    private void showProposal(int proposalState) {
        boolean showSecond = true;
        this.clearComponents();
        switch (proposalState) {
            case 18:
                SimsApp.currentImage = GameUtils.loadImage("voda", true);
                this.showTitle(328);
                DialogBox.createDialog(GameCanvas.canvas.getString(342), 0, 0, true, true);
                showSecond = true;
                break;
            case 20:
                SimsApp.currentImage = GameUtils.loadImage("voda", true);
                this.showTitle(328);
                if (!this.skipTutorial) {
                    this.showHintDialog(340);
                }
                DialogBox.createDialog(GameCanvas.canvas.getString(341), 0, 0, true, true);
                showSecond = false;
                break;
            default:
                break;
        }

        this.setOptionButtons(showSecond, true);
    }

    /**
     * The left key shows string 343 or 339; the right key shows 344, only when showNo is true.
     */
    private void setOptionButtons(boolean showYes, boolean showNo) {
        this.menuItems[14] = null;
        this.menuItems[15] = null;
        if (showYes) {
            this.menuItems[14] = new DialogBox(GameCanvas.canvas.getString(343), false, 4, Limits.softKeyY, 16510213, 20);
            this.menuItems[14].font = DialogBox.smallFont;
            this.menuItems[14].layoutText();
        } else {
            this.menuItems[14] = new DialogBox(GameCanvas.canvas.getString(339), false, 4, Limits.softKeyY, 16510213, 20);
            this.menuItems[14].font = DialogBox.smallFont;
            this.menuItems[14].layoutText();
        }

        if (showNo) {
            this.menuItems[15] = new DialogBox(GameCanvas.canvas.getString(344), false, 236, Limits.softKeyY, 16510213, 24);
            this.menuItems[15].font = DialogBox.smallFont;
            this.menuItems[15].layoutText();
        }

    }

    /**
     * Builds the screen for setup states 2, 3, 4 and 16, then its soft-key labels.
     */
    private void setupMenu(int menuKind) {
        boolean showButtons = true;
        boolean showYesNo = false;
        Vector labels = new Vector();
        this.clearComponents();
        switch (menuKind) {
            // Title menu. Entries listed in codes are the ones the current state rules out. With
            // GameSettings.enabled an extra first entry is added, which shifts every index by one;
            // selectTitleOption undoes that shift.
            case 2:
                SimsApp.currentImage = GameUtils.loadImage("splashscreens/Sims2Logo", true);
                Vector codes = new Vector();
                if (GameSettings.enabled) {
                    labels.addElement(GameCanvas.canvas.getString(339));
                }
                labels.addElement(GameCanvas.canvas.getString(335));
                labels.addElement(GameCanvas.canvas.getString(219));
                // Opening the save store without create fails when there is no save.
                try {
                    RecordStore.openRecordStore("SimSaveGame", false).closeRecordStore();
                } catch (Exception ex) {
                    codes.addElement(new Integer(labels.size() - 1)); // Continue
                }

                // The sound setting is stored as the existence of the SimsSoundPref store.
                try {
                    RecordStore store;
                    (store = RecordStore.openRecordStore("SimsSoundPref", false)).closeRecordStore();
                    if (store != null) {
                        this.saveFlags |= 32768;
                    }
                } catch (Exception ex) {
                }

                if ((this.saveFlags & 32768) != 0) {
                    labels.addElement(GameCanvas.canvas.getString(222));
                } else {
                    labels.addElement(GameCanvas.canvas.getString(220));
                }
                labels.addElement(GameCanvas.canvas.getString(169));
                labels.addElement(GameCanvas.canvas.getString(191));
                if (GameSettings.enabled) {
                    showYesNo = true;
                } else {
                    labels.addElement(GameCanvas.canvas.getString(221));
                }

                this.itemCount = 7;
                showButtons = false;
                DialogBox.show(new DialogBox(labels, codes, 0, 17, 0, showYesNo, true), -1);

                DialogBox.currentDialog.setPosition(DialogBox.currentDialog.dialogX, 160);
                this.menuItems[0] = new DialogBox("\u00a9 2006 Sample Games Ltd.", false, 0, 281, 16777215, 17);
                break;
            case 3:
                SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);

                DialogBox.createDialog(GameCanvas.canvas.getString(34), 1);
                break;
            case 4:
                // Character creation: a fresh preview avatar, default name 281 and sign 257, and
                // four rows with the variant label on row 0.
                this.spawnActor();
                this.actor.queueActionId(4, true, 0);
                SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);

                this.playerNameId = 281;
                this.starSignId = 257;
                labels.addElement(GameCanvas.canvas.getString(224));
                labels.addElement(GameCanvas.canvas.getString(226));
                labels.addElement(GameCanvas.canvas.getString(this.starSignId));
                labels.addElement(GameCanvas.canvas.getString(this.playerNameId));
                // In demo mode only row 0 can be chosen.
                if (this.demoMode) {
                    Vector codes2;
                    (codes2 = new Vector()).addElement(new Integer(1));
                    codes2.addElement(new Integer(2));
                    codes2.addElement(new Integer(3));
                    DialogBox.show(new DialogBox(labels, codes2, 0, 17, 0, true, true), -1);
                } else {
                    DialogBox.show(new DialogBox(labels, 0, 17, 0, true, true), -1);
                }

                DialogBox.currentDialog.setPosition(DialogBox.currentDialog.dialogX, 120);
                this.menuItems[0] = null;
                this.menuItems[0] = new DialogBox(GameCanvas.canvas.getString(225), false, 0, 28, 16510213, 17);

                // The arrows sit 15 pixels outside each side of the list, beside row 0.
                SimsApp.arrowLeftImages[0] = GameUtils.loadImage("in_game_menus/tiny_arrow_left", true);
                SimsApp.arrowLeftPos[0][0] = DialogBox.currentDialog.dialogX - SimsApp.arrowLeftImages[0].getWidth()
                        - 15;
                SimsApp.arrowLeftPos[0][1] = DialogBox.currentDialog.dialogY + 2;
                SimsApp.arrowRightImages[0] = GameUtils.loadImage("in_game_menus/tiny_arrow_right", true);
                SimsApp.arrowRightPos[0][0] = DialogBox.currentDialog.dialogX + DialogBox.currentDialog.width + 15;
                SimsApp.arrowRightPos[0][1] = DialogBox.currentDialog.dialogY + 2;
                break;
            case 16:
                SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);
                DialogBox.createDialog(GameCanvas.canvas.getString(337), 2);
                break;
            default:
                break;
        }

        // State 3 gets both confirm keys; the title with GameSettings enabled gets the left key
        // plus a fixed right label; the rest use setButtons.
        if (menuKind == 3) {
            this.setYesNoButtons();
        } else if (GameSettings.enabled && showYesNo) {
            this.setButtons(true, false);
            this.menuItems[15] = new DialogBox(GameCanvas.canvas.getString(344), false, 236, Limits.softKeyY, 16510213, 24);
            this.menuItems[15].font = DialogBox.smallFont;
            this.menuItems[15].layoutText();
        } else {
            this.setButtons(true, showButtons);
        }

    }

    /**
     * Only state 23 builds a screen here: the five language names, each shown in its own spelling.
     */
    private void setupOptionsMenu(int optionKind) {
        Vector labels = new Vector();
        this.clearComponents();
        switch (optionKind) {
            case 23:
                SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);

                labels.addElement("ENGLISH");
                labels.addElement("FRAN\u00c7AIS");
                labels.addElement("ITALIANO");
                labels.addElement("DEUTSCH");
                labels.addElement("ESPA\u00d1OL");
                this.itemCount = 5;
                DialogBox.show(new DialogBox(labels, 0, 17, 0, false, false), -1);
                DialogBox.currentDialog.setPosition(DialogBox.currentDialog.dialogX, 130);
                break;
            default:
                break;
        }

    }

    /**
     * Rebuilds the soft-key labels, left at x 4 and right at x 236; hasSpouseMessage swaps in
     * strings 338 and 190.
     */
    private void setButtons(boolean showYes, boolean showNo) {
        this.menuItems[14] = null;
        this.menuItems[15] = null;
        if (showYes) {
            if (this.hasSpouseMessage) {
                this.menuItems[14] = new DialogBox(GameCanvas.canvas.getString(338), false, 4, Limits.softKeyY, 16510213, 20);
            } else {
                this.menuItems[14] = new DialogBox(GameCanvas.canvas.getString(211), false, 4, Limits.softKeyY, 16510213, 20);
            }
            this.menuItems[14].font = DialogBox.smallFont;
            this.menuItems[14].layoutText();
        }

        if (showNo) {
            if (this.hasSpouseMessage) {
                this.menuItems[15] = new DialogBox(GameCanvas.canvas.getString(190), false, 236, Limits.softKeyY, 16510213, 24);
            } else {
                this.menuItems[15] = new DialogBox(GameCanvas.canvas.getString(212), false, 236, Limits.softKeyY, 16510213, 24);
            }
            this.menuItems[15].font = DialogBox.smallFont;
            this.menuItems[15].layoutText();
        }

    }

    /**
     * Left key 343, right key 212.
     */
    private void setYesNoButtons() {
        this.menuItems[14] = new DialogBox(GameCanvas.canvas.getString(343), false, 4, Limits.softKeyY, 16510213, 20);
        this.menuItems[14].font = DialogBox.smallFont;
        this.menuItems[14].layoutText();
        this.menuItems[15] = new DialogBox(GameCanvas.canvas.getString(212), false, 236, Limits.softKeyY, 16510213, 24);
        this.menuItems[15].font = DialogBox.smallFont;
        this.menuItems[15].layoutText();
    }

    /**
     * Game menu list of strings 163 to 169. The phone is disabled while busy (bit 32), and
     * relationships until a neighbor is met. menuDefault keeps the last highlighted entry.
     */
    private void showGameMenuList() {
        Vector labels = new Vector();
        Vector codes = new Vector();
        this.showTitle(227);

        for (int i = 0; i < 7; ++i) {
            labels.addElement(GameCanvas.canvas.getString(163 + i));
        }

        if ((this.flags & 32) != 0) {
            codes.addElement(new Integer(0));
        }

        if (this.metNeighbors == 0) {
            codes.addElement(new Integer(3));
        }

        this.itemCount = 7;
        DialogBox.show(new DialogBox(labels, codes, 0, 17, this.menuDefault, true, true), -1);
        this.setButtons(true, true);
    }

    /**
     * In-game menu: four entries, handled by handleInGameMenuSelect.
     */
    private void showInGameMenuList() {
        Vector labels = new Vector();
        this.showTitle(345);
        labels.addElement(GameCanvas.canvas.getString(346));
        labels.addElement(GameCanvas.canvas.getString(227));
        labels.addElement(GameCanvas.canvas.getString(347));
        labels.addElement(GameCanvas.canvas.getString(344));
        this.itemCount = 4;
        DialogBox.show(new DialogBox(labels, 0, 17, 0, true, true), -1);
        this.setButtons(true, true);
    }

    /**
     * Phone page: 0 contact, 1 invite one neighbor, 2 group invite, 3 houses, 4 items. count
     * tracks how many entries stay usable; with none left, bit 8192 is set and the left key
     * hidden, so any key just closes the page.
     */
    private void openPhoneMenu() {
        int count = 5;
        Vector labels = new Vector();
        Vector codes = new Vector();
        this.subState = 5;

        for (int i = 0; i < 5; ++i) {
            labels.addElement(GameCanvas.canvas.getString(170 + i));
        }

        // No neighbors met disables the three contact entries. Three visitors on the way or
        // present disable both invites. The group invite is also disabled with unlockMask bit 5
        // set or after a group invite today (saveFlags 512).
        if (this.metNeighbors == 0) {
            codes.addElement(new Integer(0));
            codes.addElement(new Integer(1));
            codes.addElement(new Integer(2));
            count -= 3;
        } else if (this.actionQueue.size() + this.activeSprites >= 3) {
            codes.addElement(new Integer(1));
            codes.addElement(new Integer(2));
            count -= 2;
        } else if ((this.unlockMask & 32L) != 0L
                || (this.saveFlags & 512) != 0) {
            codes.addElement(new Integer(2));
            --count;
        }

        int hasEarly = 0;
        int hasLate = 0;
        Enumeration enumeration = this.unlockedEvents.elements();

        // The house entry needs some shop id from 3 to 6 listed; the item entry needs some id of 7
        // or more.
        while (enumeration.hasMoreElements()) {
            int event = (Integer) enumeration.nextElement();
            if (hasEarly == 0 && event >= 3 && event < 7) {
                hasEarly = 1;
            }

            if (hasLate == 0 && event >= 7) {
                hasLate = 1;
            }

            if (hasEarly != 0 && hasLate != 0) {
                break;
            }
        }

        if (hasEarly == 0) {
            codes.addElement(new Integer(3));
            --count;
        }

        if (hasLate == 0) {
            codes.addElement(new Integer(4));
            --count;
        }

        this.itemCount = 5;
        DialogBox.show(new DialogBox(labels, codes, 0, 17, 0, true, true), -1);
        if (count == 0) {
            this.flags |= 8192;
        }

        this.setButtons(count > 0, true);
    }

    /**
     * Lists met neighbors for contact modes 0, 1 and 2, storing 239 + slot per row. In modes 0 and
     * 1, a neighbor who is busy or on the lot is disabled and counted out. In mode 2, rows are
     * disabled for neighbors who already answered or are present, or when three visitors are due,
     * and a final done row (215) is added.
     */
    private void openContactMenu(int mode) {
        Vector labels = new Vector();
        Vector codes = new Vector();
        int available = 6;
        int itemIndex = 0;
        // Accepted invitees, queued arrivals and neighbors present are counted together against
        // the limit of 3.
        int visitors = this.menuCount + this.actionQueue.size() + this.activeSprites;
        this.subState = mode;
        for (int i = 0; i < 6; ++i) {
            if ((this.metNeighbors & 1 << i) != 0) {
                this.menuSlotIds[itemIndex] = (short) (239 + i);
                labels.addElement(GameCanvas.canvas.getString(239 + i));
                if (mode == 2) {
                    if (this.actorState[i] == 2 || this.actorState[i] == 4 || this.actorActions[i] != 0
                            || visitors >= 3) {
                        codes.addElement(new Integer(itemIndex));
                    }
                } else if (this.actorState[i] != 0 || this.actorActions[i] != 0 || mode == 2 && visitors >= 3) {
                    codes.addElement(new Integer(itemIndex));
                    --available;
                }
                ++itemIndex;
            } else {
                --available;
            }
        }

        // available falls with every unmet neighbor and every neighbor disabled in modes 0 and 1;
        // at 0, nothing can be picked.
        if (available > 0) {
            if (mode == 2) {
                this.menuSlotIds[itemIndex++] = 215;
                labels.addElement(GameCanvas.canvas.getString(215));
            }
            this.setButtons(true, true);
        } else {
            this.flags |= 8192;
            this.setButtons(false, true);
        }

        this.itemCount = itemIndex;
        DialogBox.show(new DialogBox(labels, codes, 0, 17, 0, true, true), -1);
    }

    /**
     * Fills the buy list from unlockedEvents: houses (ids below 7) for subState 3, otherwise items
     * (7 and above) up to six. Shows the price of the first entry.
     */
    private void showItemList() {
        Vector labels = new Vector();
        int itemIndex = 0;

        Enumeration enumeration = this.unlockedEvents.elements();
        while (enumeration.hasMoreElements()) {
            int event = (Integer) enumeration.nextElement();
            if (this.subState == 3) {
                if (event < 7) {
                    this.menuSlotIds[itemIndex++] = (short) (116 + event);
                    labels.addElement(GameCanvas.canvas.getString(116 + event));
                }
                continue;
            }
            if (event >= 7) {
                this.menuSlotIds[itemIndex++] = (short) (116 + event);
                labels.addElement(GameCanvas.canvas.getString(116 + event));
            }

            if (itemIndex >= 6) {
                break;
            }
        }

        this.itemCount = itemIndex;
        String[] texts;
        (texts = new String[2])[0] = GameCanvas.canvas.getString(175);
        if (this.subState == 3) {
            texts[1] = "" + this.housePrices[this.menuSlotIds[0] - 116];
        } else {
            texts[1] = "" + this.itemPrices[this.menuSlotIds[0] - 123];
        }

        DialogBox.show(new DialogBox(labels, 0, 17, 0, true, true), -1);
        this.menuItems[0] = new DialogBox(GameUtils.formatTemplate(texts), false, 0, 38, 17);
    }

    /**
     * Shows skills 6 to 10 as "name - L.hh/5" using formatStat.
     */
    private void showStatsMenu() {
        Vector labels = new Vector();

        for (int i = 0; i < 5; ++i) {
            String name = GameCanvas.canvas.getString(178 + i);
            String full = new StringBuffer().append(name).append(" - ").append(this.formatStat(6 + i, 2)).toString();
            labels.addElement(new StringBuffer().append(full).append("/5").toString());
        }

        this.itemCount = 5;
        DialogBox.show(new DialogBox(labels, 0, 20, 0, true, true), -1);
        DialogBox.currentDialog.setPosition(DialogBox.currentDialog.dialogX, 38);
        this.menuItems[0] = new DialogBox(GameCanvas.canvas.getString(183), false, 0, DialogBox.currentDialog.dialogY + DialogBox.currentDialog.height + 8, 17);
        this.setButtons(false, true);
    }

    /**
     * Shows each neighbor's relationship as points out of 100, with unmet neighbors disabled and
     * status icons loaded at x 224 on each row.
     */
    private void showRelationshipStats() {
        Vector labels = new Vector();
        Vector codes = new Vector();
        int hasKnown = 0;

        for (int i = 0; i < 6; ++i) {
            String name = GameCanvas.canvas.getString(239 + i);
            labels.addElement(new StringBuffer().append(name).append(" - ").append(String.valueOf(this.relationshipLevels[i] >> 8)).append("/").append(String.valueOf(100)).toString());
            if ((this.metNeighbors & 1 << i) == 0) {
                codes.addElement(new Integer(i));
            } else {
                hasKnown = 1;
            }
        }

        this.itemCount = 6;
        DialogBox.show(new DialogBox(labels, codes, 0, 17, 0, true, true), -1);
        DialogBox.currentDialog.setPosition(DialogBox.currentDialog.dialogX, 38);
        int titleY = DialogBox.currentDialog.dialogY + DialogBox.currentDialog.height + 8;
        if (hasKnown != 0) {
            this.menuItems[0] = new DialogBox(GameCanvas.canvas.getString(38), false, 0, titleY, 17);
        }

        int rowY = DialogBox.currentDialog.dialogY;

        for (int i = 0; i < 6; ++i) {
            this.loadRelationIcons(i, 224, rowY);
            // The row step is the font height plus the line spacing, so the icons line up with the
            // list rows.
            rowY += DialogBox.currentDialog.font.getHeight() + DialogBox.currentDialog.lineSpacing;
        }

        this.setButtons(false, true);
    }

    /**
     * Options list: the sound toggle, then strings 188 to 191. Entry 2 (save) is disabled in demo
     * mode and at work.
     */
    private void openOptionsMenu() {
        Vector labels = new Vector();
        Vector codes = new Vector();
        if ((this.saveFlags & 32768) != 0) {
            labels.addElement(GameCanvas.canvas.getString(222));
        } else {
            labels.addElement(GameCanvas.canvas.getString(220));
        }

        for (int i = 0; i < 4; ++i) {
            labels.addElement(GameCanvas.canvas.getString(188 + i));
        }

        if (this.demoMode || (this.flags & 67108864) != 0) {
            codes.addElement(new Integer(2));
        }

        this.itemCount = 5;
        DialogBox.show(new DialogBox(labels, codes, 0, 17, 0, true, true), -1);
        this.setButtons(true, true);
    }

    /**
     * Lists the current goal text while progress is below 15, then each want, one box under the
     * other; string 214 stands in when there is nothing to show.
     */
    private void showWantList() {
        int count = 0;
        int y = 40;
        if (this.progress < 15) {
            String text = GameCanvas.canvas.getString(86 + this.progress);
            this.menuItems[0] = new DialogBox(text, false, 0, 40, 16777215, 17);
            ++count;
            y = 40 + this.menuItems[0].height;
        }

        for (int i = 0; i < 3; ++i) {
            if (this.wantSlots[i] != -1) {
                String text = GameCanvas.canvas.getString(this.wantSlots[i]);
                this.menuItems[count] = new DialogBox(text, false, 0, y, 16777215, 17);
                y += this.menuItems[count++].height;
            }
        }

        if (count == 0) {
            String text = GameCanvas.canvas.getString(214);
            this.menuItems[count] = new DialogBox(text, false, 0, y, 16777215, 17);
        }

        this.setButtons(false, true);
    }

    /**
     * Job page: the current job under heading 198 and the offered job under 199. An offer also
     * gets heading 200 with its skill and friend requirements in two columns.
     */
    private void showJobDetails() {
        int slotCount = 0;
        this.menuItems[0] = new DialogBox(GameCanvas.canvas.getString(198), false, 0, 38, 16510213, 17);
        ++slotCount;
        int y = 38 + this.menuItems[0].height;
        if (this.currentJob != -1) {
            slotCount = this.addJobLines(y, this.currentJob, 1);
        } else {
            this.menuItems[1] = new DialogBox(GameCanvas.canvas.getString(214), false, 0, y, 16777215, 17);
            this.menuItems[1].font = DialogBox.smallFont;
            this.menuItems[1].layoutText();
        }

        int yAfter = this.menuItems[slotCount].dialogY + this.menuItems[slotCount].height;
        ++slotCount;
        this.menuItems[slotCount] = new DialogBox(GameCanvas.canvas.getString(199), false, 0, yAfter, 16510213, 17);
        int yNext = yAfter + this.menuItems[slotCount++].height;
        if (this.offeredJob != -1) {
            int last = this.addJobLines(yNext, this.offeredJob, slotCount);
            int yLine = this.menuItems[last].dialogY + this.menuItems[last].height;
            ++last;
            this.menuItems[last] = new DialogBox(GameCanvas.canvas.getString(200), false, 0, yLine, 16510213, 17);
            int yDetail = yLine + this.menuItems[last++].height;
            int detailCount = 0;

            for (int i = 0; i < 5; ++i) {
                if (this.jobTable[this.offeredJob][5 + i] > 0) {
                    String text = new StringBuffer().append(GameCanvas.canvas.getString(178 + i)).append(" ")
                            .append(this.jobTable[this.offeredJob][5 + i]).toString();
                    // Requirements alternate between left (x 0) and right (x 240) by the parity of
                    // the count.
                    this.menuItems[last] = new DialogBox(text, false, detailCount % 2 == 0 ? 0 : 240, yDetail, 16777215,
                            detailCount % 2 == 0 ? 20 : 24);
                    this.menuItems[last].font = DialogBox.smallFont;
                    this.menuItems[last].layoutText();
                    if (++detailCount == 2) {
                        yDetail += this.menuItems[last].height;
                    }

                    ++last;
                }
            }

            if (this.jobTable[this.offeredJob][3] > 0) {
                String text = new StringBuffer().append(GameCanvas.canvas.getString(166)).append(" ")
                        .append(this.jobTable[this.offeredJob][3]).toString();
                this.menuItems[last] = new DialogBox(text, false, detailCount % 2 == 0 ? 0 : 240, yDetail, 16777215,
                        detailCount % 2 == 0 ? 20 : 24);
                this.menuItems[last].font = DialogBox.smallFont;
                this.menuItems[last].layoutText();
            }
        } else {
            this.menuItems[slotCount] = new DialogBox(GameCanvas.canvas.getString(214), false, 0, yNext, 16777215, 17);
            this.menuItems[slotCount].font = DialogBox.smallFont;
            this.menuItems[slotCount].layoutText();
        }

        this.setButtons(false, true);
    }

    /**
     * Writes the name, hours and pay of a job into three consecutive menuItems starting at
     * slotIndex, and returns the last slot used. Hours above 11 are shown minus 12 with string
     * 162, others with 161; for example, 9 and 17 give "9" + 161 and "5" + 162, joined by a dash.
     */
    private int addJobLines(int startY, int jobIndex, int slotIndex) {
        String header = GameCanvas.canvas.getString(201 + jobIndex);
        int y = startY;
        int slot = slotIndex;
        this.menuItems[slot] = new DialogBox(header, false, 0, y, 16777215, 17);
        this.menuItems[slot].font = DialogBox.smallFont;
        this.menuItems[slot].layoutText();
        int nextY = y + this.menuItems[slot++].height;
        String prefix = "";
        String fromText;
        if (this.jobTable[jobIndex][1] - 12 >= 0) {
            String part = new StringBuffer().append(prefix).append(this.jobTable[jobIndex][1] - 12).toString();
            fromText = new StringBuffer().append(part).append(GameCanvas.canvas.getString(162)).toString();
        } else {
            String part = new StringBuffer().append(prefix).append(this.jobTable[jobIndex][1]).toString();
            fromText = new StringBuffer().append(part).append(GameCanvas.canvas.getString(161)).toString();
        }

        String dashed = new StringBuffer().append(fromText).append("-").toString();
        String toText;
        if (this.jobTable[jobIndex][2] - 12 >= 0) {
            String part = new StringBuffer().append(dashed).append(this.jobTable[jobIndex][2] - 12).toString();
            toText = new StringBuffer().append(part).append(GameCanvas.canvas.getString(162)).toString();
        } else {
            String part = new StringBuffer().append(dashed).append(this.jobTable[jobIndex][2]).toString();
            toText = new StringBuffer().append(part).append(GameCanvas.canvas.getString(161)).toString();
        }

        this.menuItems[slot] = new DialogBox(toText, false, 0, nextY, 16777215, 17);
        this.menuItems[slot].font = DialogBox.smallFont;
        this.menuItems[slot].layoutText();
        int afterY = nextY + this.menuItems[slot++].height;
        String cost = new StringBuffer().append(GameCanvas.canvas.getString(333)).append(this.jobTable[jobIndex][0] * 10).toString();
        this.menuItems[slot] = new DialogBox(cost, false, 0, afterY, 16777215, 17);
        this.menuItems[slot].font = DialogBox.smallFont;
        this.menuItems[slot].layoutText();
        return slot;
    }

    /**
     * Help topics 206 to 210.
     */
    private void openHelpMenu() {
        Vector labels = new Vector();

        for (int i = 0; i < 5; ++i) {
            labels.addElement(GameCanvas.canvas.getString(206 + i));
        }

        this.itemCount = 5;
        DialogBox.show(new DialogBox(labels, 0, 17, 0, true, true), -1);
        this.setButtons(true, true);
    }

    /**
     * The routine for switching states. Entering 11 stops the breakdown sound loop and clears bit
     * 16 so updateSmoke can restart it. Entering 9 restarts the frame timestamp and hides the soft
     * keys. While paused, the request lands in pendingState so resuming goes there. subState is
     * always reset, so callers set it after this call.
     */
    public final void changeState(int newState) {
        if (newState == 11 && (this.saveFlags & 16) != 0) {
            GameUtils.stopSound(31);
            this.saveFlags &= ~16;
        }

        if (newState == 9) {
            this.stateStartTime = System.currentTimeMillis();
            this.setButtons(false, false);
        }

        if (this.state == 14) {
            this.previousState = this.pendingState;
            this.pendingState = newState;
            previousImage = currentImage;
            SimsApp.currentImage = GameUtils.loadImage("splashscreens/Sims2Logo", true);
        } else {
            this.previousState = this.state;
            this.state = newState;
            collectGarbage();
        }

        this.subState = 0;
    }

    /**
     * The left icon marks a spouse or roommate. The right icon shows love at 70 points (17920) or
     * more, or friends at 45 (11520) or more. The left icon sits 16 pixels left of posX.
     */
    private void loadRelationIcons(int relIndex, int posX, int posY) {
        if (relIndex == this.spouseSlot) {
            SimsApp.arrowLeftImages[relIndex] = GameUtils.loadImage("in_game_menus/Relationships_Joined", true);
        } else if (relIndex == this.roommateSlot) {
            SimsApp.arrowLeftImages[relIndex] = GameUtils.loadImage("in_game_menus/Roommates", true);
        } else {
            SimsApp.arrowLeftImages[relIndex] = null;
        }

        if (this.relationshipLevels[relIndex] >= 17920) {
            SimsApp.arrowRightImages[relIndex] = GameUtils.loadImage("in_game_menus/Relationships_Love", true);
        } else if (this.relationshipLevels[relIndex] >= 11520) {
            SimsApp.arrowRightImages[relIndex] = GameUtils.loadImage("in_game_menus/Relationships_Friends", true);
        } else {
            SimsApp.arrowRightImages[relIndex] = null;
        }

        if (SimsApp.arrowLeftImages[relIndex] != null) {
            SimsApp.arrowLeftPos[relIndex][0] = posX - 16;
            SimsApp.arrowLeftPos[relIndex][1] = posY;
        }

        if (SimsApp.arrowRightImages[relIndex] != null) {
            SimsApp.arrowRightPos[relIndex][0] = posX;
            SimsApp.arrowRightPos[relIndex][1] = posY;
        }

    }

    /**
     * Game menu list: the back key returns to gameplay and ends the thought bubble; a confirmed
     * entry becomes menuState and opens its page.
     */
    private void handleMenuSelect(boolean confirmed) {
        if (GameCanvas.canvas.isKeyPressed(1024)) {
            this.changeState(9);
            this.clearComponents();
            this.thoughtExpiry = this.elapsedTicks - 1L;
        } else if (confirmed) {
            this.clearComponents();
            this.menuState = this.selectedIndex;
            this.subState = 0;
            this.showTitle(163 + this.menuState);
            switch (this.selectedIndex) {
                case 0:
                    this.openPhoneMenu();
                    break;
                case 1:
                    this.showWantList();
                    break;
                case 2:
                    this.showJobDetails();
                    break;
                case 3:
                    this.showRelationshipStats();
                    break;
                case 4:
                    this.showStatsMenu();
                    break;
                case 5:
                    this.openOptionsMenu();
                    break;
                case 6:
                    this.openHelpMenu();
                    break;
                default:
                    break;
            }
        } else if (this.lastOption != this.selectedIndex) {
            this.lastOption = this.selectedIndex;
        }

    }

    /**
     * In-game menu: 0 resume, 1 game menu, 2 state 18, 3 state 20 without the hint; the back key
     * also resumes.
     */
    private void handleInGameMenuSelect(boolean confirmed) {
        if (GameCanvas.canvas.isKeyPressed(1024)) {
            this.changeState(9);
            this.clearComponents();
            this.thoughtExpiry = this.elapsedTicks - 1L;
        } else if (confirmed) {
            System.out.println(new StringBuffer().append("Selected option:").append(this.selectedIndex).toString());
            switch (this.selectedIndex) {
                case 0:
                    this.changeState(9);
                    this.clearComponents();
                    this.thoughtExpiry = this.elapsedTicks - 1L;
                    break;
                case 1:
                    this.openGameMenu();
                    break;
                case 2:
                    this.changeState(18);
                    break;
                case 3:
                    this.skipTutorial = true;
                    this.changeState(20);
                    break;
                default:
                    break;
            }
        } else if (this.lastOption != this.selectedIndex) {
            this.lastOption = this.selectedIndex;
        }

    }

    /**
     * Routes the phone page by subState: 0 and 1 the contact and invite lists, 2 the group invite,
     * 3 and 4 the buy lists, 5 the phone menu, 6 and 7 purchase confirmation, higher values a
     * result message. Returns true to leave the phone; inner pages return to the phone menu
     * through advance.
     */
    private boolean handlePhoneMenu(boolean confirmed) {
        boolean quit = false;

        boolean advance = false;
        switch (this.subState) {
            case 0:
            case 1:
                advance = this.handleActionSelect(confirmed);
                break;
            case 2:
                advance = this.handleFriendSelect(confirmed);
                break;
            case 3:
            case 4:
                advance = this.handleChoice(confirmed);
                break;
            case 5:
                if (GameCanvas.canvas.isKeyPressed(1024)) {
                    quit = true;
                } else if ((this.flags & 8192) != 0) {
                    if (!GameCanvas.canvas.isKeyPressed(256) &&
                            !GameCanvas.canvas.isKeyPressed(512)) {
                        break;
                    }

                    quit = true;
                } else if (confirmed) {
                    this.clearComponents();
                    this.showTitle(170 + this.selectedIndex);
                    // The picked entry index becomes the subState its handler expects.
                    this.subState = this.selectedIndex;
                    switch (this.selectedIndex) {
                        case 0:
                            this.openContactMenu(this.selectedIndex);
                            break;
                        case 1:
                            this.openContactMenu(this.selectedIndex);
                            break;
                        case 2:
                            this.openContactMenu(this.selectedIndex);
                            break;
                        case 3:
                        case 4:
                            this.showItemList();
                            this.playSfx(38, 1);
                            this.setButtons(this.itemCount != 0, true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
            case 7:
                String message = "";
                // Result 1 means yes: subState 6 buys a house by id, and 7 buys an item by id + 7.
                if (confirmed && DialogBox.currentDialog.getResult() == 1) {
                    int failed = 0;
                    if (this.subState == 6) {
                        if (this.tryBuyItem(this.selectedItem)) {
                            message = GameCanvas.canvas.getString(10);
                            this.playSfx(37, 1);
                        } else {
                            failed = 1;
                        }
                    } else if (this.tryBuyItem(this.selectedItem + 7)) {
                        message = GameCanvas.canvas.getString(9);
                        this.playSfx(40, 1);
                    } else {
                        failed = 1;
                    }

                    if (failed != 0) {
                        message = GameCanvas.canvas.getString(28);
                    }
                } else if (confirmed) {
                    if (this.subState == 6) {
                        message = GameCanvas.canvas.getString(27);
                    } else {
                        message = GameCanvas.canvas.getString(25);
                    }
                } else if (GameCanvas.canvas.isKeyPressed(1024)) {
                    advance = true;
                }

                if (!message.equals("")) {
                    this.clearComponents();
                    // Bit 262144 marks an item purchase and picks title 174.
                    if ((this.flags & 262144) != 0) {
                        this.showTitle(174);
                    } else {
                        this.showTitle(173);
                    }

                    DialogBox.createDialog(message, 1);
                    this.subState = 8;
                    this.setButtons(false, true);
                    this.flags &= ~262144;
                }

                break;
            default:
                // Any confirm or back key closes the result and returns to the phone menu.
                if (confirmed || GameCanvas.canvas.isKeyPressed(1024)) {
                    advance = true;
                    this.thoughtExpiry = this.elapsedTicks - 1L;
                }
                break;
        }

        if (quit || advance) {
            this.flags &= ~8192;
        }

        if (advance) {
            this.subState = 5;
            this.clearComponents();
            this.showTitle(163 + this.menuState);
            this.openPhoneMenu();
        }

        return quit;
    }

    /**
     * Options page: subState 0 is the list, 1 shows info, 2 asks to save, 3 asks to quit to the
     * title, 4 shows about. Returns true to leave to the game menu.
     */
    private boolean handleOptionsMenu(boolean confirmed) {
        boolean quit = false;
        if (GameCanvas.canvas.isKeyPressed(1024)) {
            quit = true;
        }

        if (confirmed) {
            if (this.subState == 0) {
                switch (this.selectedIndex) {
                    case 0:
                        this.toggleSound();
                        // Rebuilds the list so the sound label shows the new setting.
                        this.openOptionsMenu();
                        break;
                    case 1:
                        this.clearComponents();
                        this.showTitle(188);
                        this.subState = this.selectedIndex;
                        DialogBox.createDialog(GameCanvas.canvas.getString(326), 0, 0, true, false);
                        this.setButtons(false, true);
                        break;
                    case 2:
                    case 3:
                        String message = GameCanvas.canvas.getString(196);
                        this.clearComponents();
                        // Entry 2 gets title 189 and entry 3 title 190.
                        this.showTitle(188 + this.selectedIndex - 1);
                        this.subState = this.selectedIndex;
                        if (this.selectedIndex == 2) {
                            message = GameCanvas.canvas.getString(192);
                        }

                        DialogBox.createDialog(message, 2);
                        this.setButtons(true, true);
                        break;
                    case 4:
                        this.clearComponents();
                        this.showTitle(191);
                        this.subState = this.selectedIndex;
                        String blank = new String();
                        String s1 = new StringBuffer().append(blank).append(GameCanvas.canvas.getString(328)).toString();
                        String s2 = new StringBuffer().append(s1).append(" ").toString();
                        String s3 = new StringBuffer().append(s2).append(GameCanvas.canvas.getString(46))
                                .toString();
                        String s4 = new StringBuffer().append(s3).append(" ").toString();
                        this.menuItems[0] = new DialogBox(s4, false, 0, 40, 17);
                        int y2 = 40 + (this.menuItems[0].height + 20);
                        this.menuItems[1] = new DialogBox(GameCanvas.canvas.getString(331), false, 0, y2, 17);
                        int y3 = y2 + (this.menuItems[1].height + 20);
                        String s5 = new StringBuffer().append(GameCanvas.canvas.getString(330))
                                .append(this.getAppProperty("MIDlet-Version")).toString();
                        this.menuItems[2] = new DialogBox(s5, false, 0, y3, 17);
                        this.setButtons(false, true);
                        break;
                    default:
                        break;
                }
            } else {
                switch (this.subState) {
                    case 1:
                    case 4:
                        quit = true;
                        break;
                    case 2:
                        quit = this.handleConfirm(confirmed);
                        break;
                    case 3:
                        if (DialogBox.currentDialog.getResult() == 1) {
                            // Quitting to the title removes every neighbor from the lot first.
                            for (int i = 0; i < 6; ++i) {
                                if (this.actors[i] != null) {
                                    this.removeActor(i);
                                }
                            }

                            this.handleExit(true);
                            break;
                        }
                        quit = true;
                        break;
                    default:
                        break;
                }
            }
        }

        return quit;
    }

    /**
     * Builds the about text from the MIDlet name, string 46, string 331 and the MIDlet version.
     */
    public final void showAbout() {
        this.clearComponents();
        this.showTitle(191);
        String blank = new String();
        String s1 = new StringBuffer().append(blank).append(this.getAppProperty("MIDlet-Name")).toString();
        String s2 = new StringBuffer().append(s1).append(" ").toString();
        String s3 = new StringBuffer().append(s2).append(GameCanvas.canvas.getString(46)).toString();
        String s4 = new StringBuffer().append(s3).append("  ").toString();
        String s5 = new StringBuffer().append(s4).append(GameCanvas.canvas.getString(331)).toString();
        String s6 = new StringBuffer().append(s5).append(" ").toString();
        String s7 = new StringBuffer().append(s6).append(GameCanvas.canvas.getString(330))
                .append(this.getAppProperty("MIDlet-Version")).toString();
        DialogBox.createDialog(new StringBuffer().append(s7).append(" ").toString(), 0, 0, true, true);
        this.setButtons(false, true);
    }

    /**
     * Flips the sound bit and records it by creating or deleting the SimsSoundPref store, which
     * setupMenu checks.
     */
    public final void toggleSound() {
        this.saveFlags ^= 32768;
        if ((this.saveFlags & 32768) != 0) {
            this.playSfx(39, 1);

            try {
                RecordStore.openRecordStore("SimsSoundPref", true).closeRecordStore();
            } catch (Exception ex) {
            }
        } else {
            GameUtils.stopSounds();

            try {
                RecordStore.deleteRecordStore("SimsSoundPref");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Save prompt: result 1 saves and shows a confirmation, staying open with subState 1 so the
     * next key closes it; anything else closes at once.
     */
    private boolean handleConfirm(boolean confirmed) {
        boolean result = true;
        if (confirmed && DialogBox.currentDialog.getResult() == 1) {
            this.clearComponents();
            this.showTitle(189);
            DialogBox.createDialog(GameCanvas.canvas.getString(193), 1);
            this.setButtons(false, true);
            this.saveGame();
            this.subState = 1;
            result = false;
        }
        return result;

    }

    /**
     * Contacts (subState 0) or invites over (subState 1) one neighbor. On weekdays within the
     * neighbor's work hours, it shows a busy message. Otherwise a chance roll decides: +1 or -1
     * relationship point, and a successful invite queues the neighbor's arrival. A thought bubble
     * shows the outcome unless the neighbor was busy.
     */
    private boolean handleActionSelect(boolean confirmed) {
        boolean quit = false;

        if (GameCanvas.canvas.isKeyPressed(1024)) {
            quit = true;
        } else if ((this.flags & 8192) != 0) {
            if (GameCanvas.canvas.isKeyPressed(256) || GameCanvas.canvas.isKeyPressed(512)) {
                quit = true;
            }
        } else if (confirmed) {
            boolean success = false;
            int isBusy = 0;
            // The row's string id minus 239 is the neighbor slot.
            int slot = this.menuSlotIds[this.selectedIndex] - 239;
            this.playSfx(38, 1);

            String message2;
            // Days 0 to 4 count as weekdays.
            if (this.day != 5 && this.day != 6
                    && this.hour >= this.workHours[slot][0]
                    && this.hour < this.workHours[slot][1]) {
                isBusy = 1;
                message2 = GameUtils.formatTemplate(new String[]{GameCanvas.canvas.getString(324),
                        GameCanvas.canvas.getString(239 + slot)});
            } else {
                boolean rolled = this.rollChance(slot, false);
                // Late at night (after 22:00 or before 6:00), two successful rolls are needed.
                if (this.hour > 22 || this.hour < 6) {
                    rolled = rolled && this.rollChance(slot, false);
                }

                if (this.subState == 0) {
                    // Contacting raises stat 4 by 1024.
                    this.adjustStat(4, 1024);
                } else if (this.subState == 1) {
                    // Invites fail from 2:00 to 5:59, but neighbor 0 accepts at any time, and
                    // every neighbor accepts in the early tutorial phases (below 14).
                    if (this.hour >= 2 && this.hour < 6) {
                        rolled = false;
                    }

                    if (slot == 0 || this.phase < 14) {
                        rolled = true;
                    }
                }

                success = rolled;
                if (rolled) {
                    this.adjustRelation(slot, 256);
                    if (this.subState == 1) {
                        this.queueAction(slot, 39, (short) 1);
                    }

                    message2 = GameUtils.formatTemplate(new String[]{GameCanvas.canvas.getString(323),
                            GameCanvas.canvas.getString(239 + slot)});
                } else {
                    this.adjustRelation(slot, -256);
                    message2 = GameUtils.formatTemplate(new String[]{GameCanvas.canvas.getString(322),
                            GameCanvas.canvas.getString(239 + slot)});
                }
            }

            if (!message2.equals("")) {
                this.clearComponents();
                this.showTitle(170 + this.subState);
                DialogBox.createDialog(message2, 1);
                if (isBusy == 0) {
                    if (!success) {
                        this.thoughtType = 1;
                    } else {
                        this.thoughtType = 0;
                    }

                    this.thoughtExpiry = this.elapsedTicks + 1000L;
                    SimsApp.thoughtImage = null;
                }

                this.subState = 8;
                this.setButtons(false, true);
            }
        }

        return quit;
    }

    /**
     * Group invite. Picking a neighbor rolls their answer: actorState 2 for accepted, 4 for
     * declined. The last row sends the invites, costing 10 money per accepted neighbor, and queues
     * them to spots 47, 48 and so on. The back key clears the answers. Returns true once the
     * invites are sent.
     */
    private boolean handleFriendSelect(boolean confirmed) {
        boolean quit = false;

        if (GameCanvas.canvas.isKeyPressed(1024)) {
            for (int i = 0; i < 6; ++i) {
                if (this.actorState[i] == 2 || this.actorState[i] == 4) {
                    this.actorState[i] = 0;
                }
            }
            quit = true;
            this.menuItems[0] = null;
            this.menuCount = 0;
        } else if ((this.flags & 8192) != 0) {
            if (GameCanvas.canvas.isKeyPressed(256) || GameCanvas.canvas.isKeyPressed(512)) {
                quit = true;
            }
        } else if (confirmed) {
            if (this.selectedIndex < this.itemCount - 1) {
                int slot = this.menuSlotIds[this.selectedIndex] - 239;
                boolean rolled = this.rollChance(slot, false);
                String[] texts = new String[2];
                if (rolled) {
                    this.actorState[slot] = 2;
                    ++this.menuCount;
                } else {
                    this.actorState[slot] = 4;
                }

                this.openContactMenu(this.subState);
                if (rolled) {
                    texts[0] = GameCanvas.canvas.getString(323);
                } else {
                    texts[0] = GameCanvas.canvas.getString(322);
                }

                texts[1] = GameCanvas.canvas.getString(239 + slot);
                this.menuItems[0] = null;
                this.menuItems[0] = new DialogBox(GameUtils.formatTemplate(texts), false, 0, 180, 16711680, 17);
            } else {
                int selectedCount = 0;

                for (int i = 0; i < 6; ++i) {
                    if (this.actorState[i] == 2) {
                        ++selectedCount;
                    }
                }

                if (selectedCount > 0) {
                    // For example, three accepted neighbors cost 30. Without enough money, the
                    // answers are cleared and string 18 is shown.
                    if (this.adjustMoney(-10 * selectedCount, true, false)) {
                        quit = true;
                        int order = 0;

                        for (int i = 0; i < this.itemCount - 1; ++i) {
                            int slot = Math.abs(this.menuSlotIds[i]) - 239;
                            if (this.actorState[slot] == 2) {
                                this.queueAction(slot, 47 + order++, (short) 2);
                            } else if (this.actorState[slot] == 4) {
                                this.actorState[slot] = 0;
                            }
                        }

                        this.playSfx(38, 1);
                        // Two or more guests meet the goal while progress is 12.
                        if (this.progress == 12 && order >= 2) {
                            this.saveFlags |= 16384;
                        }

                        // Only one group invite per day; updateDailyEvents clears the bit.
                        this.saveFlags |= 512;
                    } else {
                        this.menuItems[0] = null;
                        this.menuItems[0] = new DialogBox(GameCanvas.canvas.getString(18),
                                false, 0, 180, 16711680, 17);
                        for (int i = 0; i < 6; ++i) {
                            if (this.actorState[i] == 2 || this.actorState[i] == 4) {
                                this.actorState[i] = 0;
                            }
                        }
                    }
                } else {
                    this.menuItems[0] = null;
                    this.menuItems[0] = new DialogBox(GameCanvas.canvas.getString(325), false, 0, 180, 16711680, 17);
                }

                this.menuCount = 0;
                if (!quit) {
                    this.openContactMenu(this.subState);
                }
            }
        }

        return quit;
    }

    /**
     * Buy list: moving the highlight updates the price line. Confirming asks yes/no (string 176)
     * and moves to subState 6 for houses or 7 for items, with selectedItem set from the row id.
     */
    private boolean handleChoice(boolean confirmed) {
        boolean quit = false;
        if (this.itemCount == 0) {
            if (GameCanvas.canvas.isKeyPressed(1024)
                    || GameCanvas.canvas.isKeyPressed(512) ||
                    GameCanvas.canvas.isKeyPressed(256)) {
                quit = true;
            }
        } else if (GameCanvas.canvas.isKeyPressed(1024)) {
            quit = true;
        } else if (confirmed) {
            this.clearComponents();
            this.showTitle(170 + this.subState);
            int kind;
            if (this.subState == 3) {
                kind = 116;
                this.subState = 6;
            } else {
                kind = 123;
                this.subState = 7;
                this.flags |= 262144;
            }

            // Houses subtract 116 to get the id; items subtract 123, which gives the id minus 7.
            this.selectedItem = this.menuSlotIds[this.selectedIndex] - kind;
            DialogBox.createDialog(GameCanvas.canvas.getString(176), 2);
            this.setButtons(true, true);
        } else if (this.lastSelectedIndex != this.selectedIndex) {
            String[] texts;
            (texts = new String[2])[0] = GameCanvas.canvas.getString(175);
            if (this.subState == 3) {
                texts[1] = "" + this.housePrices[this.menuSlotIds[this.selectedIndex] - 116];
            } else {
                texts[1] = "" + this.itemPrices[this.menuSlotIds[this.selectedIndex] - 123];
            }

            this.menuItems[0] = null;
            this.menuItems[0] = new DialogBox(GameUtils.formatTemplate(texts), false, 0, 38, 17);
        }

        return quit;
    }

    /**
     * Key 2048 goes to the canvas; key 1024 opens the in-game menu.
     */
    private void handleGameKeys() {
        if (GameCanvas.canvas.isKeyPressed(2048)) {
            GameCanvas.canvas.handleExtraKey();
        }
        if (GameCanvas.canvas.isKeyPressed(1024)) {
            this.openInGameMenu();
        }
    }

    // Character creation screen: left/right on the first row switches the avatar variant.
    private void handleCreateSimKeys() {
        // When the list closes with a pick, the wants are filled and the world starts in state 8.
        // Without a pick, the game returns to the title and the variant resets.
        int changed = 0;
        int row = DialogBox.currentDialog.selectedIndex;
        if (!DialogBox.dialogVisible) {
            SimsApp.arrowLeftImages[0] = null;
            SimsApp.arrowRightImages[0] = null;
            if (this.selectedIndex >= 0) {
                for (int i = 0; i < 3; ++i) {
                    if (this.wantSlots[i] == -1) {
                        this.wantSlots[i] = this.chooseWant();
                    }
                }
                this.changeState(8);
                this.clearComponents();
                this.showLogo();
                return;
            }
            this.changeState(2);
            this.saveFlags &= ~1;
            this.avatarIndex = 0;
        } else if (GameCanvas.canvas.isKeyPressed(4) || GameCanvas.canvas.isKeyPressed(8)) {
            if (row != 0) {
                return;
            }
            // The name id moves by 12 together with the variant bit.
            if ((this.saveFlags & 1) != 0) {
                this.saveFlags &= ~1;
                this.playerNameId += 12;
                DialogBox.currentDialog.lines.setElementAt(GameCanvas.canvas.getString(224), 0);
            } else {
                this.saveFlags |= 1;
                this.playerNameId -= 12;
                DialogBox.currentDialog.lines.setElementAt(GameCanvas.canvas.getString(223), 0);
            }
            DialogBox.currentDialog.lines.setElementAt(GameCanvas.canvas.getString(this.playerNameId), 3);
            changed = 1;
        }

        // The arrows follow the highlighted row.
        if (DialogBox.dialogVisible && row != DialogBox.currentDialog.previousIndex) {
            int rowY = DialogBox.currentDialog.dialogY + 2
                    + row * (DialogBox.currentDialog.font.getHeight() + DialogBox.currentDialog.lineSpacing);
            SimsApp.arrowLeftPos[0][0] = DialogBox.currentDialog.dialogX - SimsApp.arrowLeftImages[0].getWidth() - 15;
            SimsApp.arrowLeftPos[0][1] = rowY;
            SimsApp.arrowRightPos[0][0] = DialogBox.currentDialog.dialogX + DialogBox.currentDialog.width + 15;
            SimsApp.arrowRightPos[0][1] = rowY;
        }

        // A variant change rebuilds the preview avatar.
        if (changed != 0) {
            this.spawnActor();
            this.actor.queueActionId(4, true, 0);
            collectGarbage();
        }
    }

    /**
     * Runs the picked title entry. With GameSettings.enabled, entry 0 opens BUY-URI, the back key
     * maps to quit, and other indices shift down by one. Then 0 starts a new game (asking first if
     * a save exists), 1 continues, 2 toggles sound, 3 opens help, 4 about, and 5 quits (asking
     * first unless in demo mode).
     */
    private void selectTitleOption() {
        this.clearComponents();
        if (GameSettings.enabled) {
            if (GameCanvas.canvas.isKeyPressed(1024)) {
                this.selectedIndex = 5;
            } else {
                if (this.selectedIndex == 0) {
                    this.launchUrl(this.getAppProperty("BUY-URI"), false);
                    this.changeState(2);
                    return;
                }
                --this.selectedIndex;
            }
        }

        switch (this.selectedIndex) {
            case 0: {
                if (readRecord("SimSaveGame") != null) {
                    SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);
                    DialogBox.createDialog(GameCanvas.canvas.getString(194), 2);
                    this.setButtons(true, true);
                    this.subState = 1;
                    return;
                }
                this.changeState(18);
                return;
            }
            case 1:
                // A save that fails to load is deleted and an error is shown.
                if (this.loadGame()) {
                    this.changeState(8);
                    this.showLogo();
                    return;
                }
                deleteRecord("SimSaveGame");
                SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);
                DialogBox.createDialog(GameCanvas.canvas.getString(195), 2);
                this.setButtons(false, true);
                this.subState = 2;
                return;
            case 2:
                this.toggleSound();
                this.changeState(2);
                return;
            case 3:
                SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);
                this.subState = 5;
                this.showTitle(169);
                this.openHelpMenu();
                return;
            case 4:
                SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);
                this.subState = 4;
                this.showAbout();
                return;
            case 5:
                if (this.demoMode) {
                    this.handleExit(false);
                    return;
                }
                SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);
                DialogBox.createDialog(GameCanvas.canvas.getString(196), 2);
                this.setButtons(true, true);
                this.subState = 3;
                return;
            default:
                this.changeState(2);
                return;
        }
    }

    /**
     * Returns from the milestone screen to gameplay once its dialog closes, clearing the thought
     * and the icons.
     */
    private void handleMilestoneDialog() {
        if (!DialogBox.dialogVisible) {
            this.clearComponents();
            this.thoughtExpiry = this.elapsedTicks - 1L;
            SimsApp.thoughtImage = null;
            for (int i = 0; i < 6; ++i) {
                SimsApp.arrowLeftImages[i] = null;
                SimsApp.arrowRightImages[i] = null;
            }
            this.changeState(9);
        }
    }

    /**
     * Called with the object the player picked on the lot. A neighbor is walked to and talked to;
     * if that neighbor is on the lot (guid bit clear), the actor takes behavior 4. Any other
     * object opens its option list in state 10 with a cancel entry appended. For object 38, going
     * to work and answering the door are listed only when pending.
     */
    public final void onObjectSelected(EdithObject target) {
        int guid = target.guid;
        if (target instanceof SimObject) {
            // Picking the same neighbor again while the actor is walking does nothing.
            if (target != this.currentTarget || !this.actor.isMoving) {
                this.endAction(true, true);
                this.currentTarget = target;
                // Neighbor guids start at 56, so guid - 56 is the slot.
                this.currentSlot = guid - 56;
                this.currentAction = guid;
                this.actor.queueTalkTo(target);
                this.actor.queueApproach(target, true);
                if ((this.unlockMask & 1L << target.guid) == 0L) {
                    this.actor.setBehavior(4);
                    return;
                }
            }
        } else {
            Vector labels = new Vector();
            int count = 0;
            boolean allowed = true;
            if (guid == 38) {
                if (this.currentJob != -1 && (this.flags & 4096) != 0) {
                    ++count;
                    labels.addElement(GameCanvas.canvas.getString(82));
                }
                // The door option is shown for a neighbor knock, or for a random knock when money
                // is above 100.
                if ((this.flags & 256) != 0 && ((this.flags & 512) == 0 || this.money > 100)) {
                    ++count;
                    labels.addElement(GameCanvas.canvas.getString(83));
                }
            } else {
                // These objects first require the player's needs to be above the minimum.
                if (guid == 15 || guid == 26 || guid == 27 || guid == 28 || guid == 30) {
                    allowed = this.needsSatisfied(false);
                }
                if (allowed) {
                    int row = guid - 7;
                    count = this.actionTable[row][1];
                    for (int i = 0; i < count; ++i) {
                        labels.addElement(GameCanvas.canvas.getString(this.actionTable[row][0] + i));
                    }
                }
            }

            if (allowed) {
                labels.addElement(GameCanvas.canvas.getString(213));
                ++count;
                this.pendingTarget = target;
                this.itemCount = count;
                DialogBox.show(new DialogBox(labels, 1, 17, 0, true, true), -1);
                this.changeState(10);
            }
        }
    }

    /**
     * Runs the social submenu picked in state 12, according to menuAction.
     */
    private void handleActionList() {
        switch (this.menuAction) {
            case 0:
                this.applyTalkStep();
                return;
            case 1:
                this.doInteract();
                return;
            case 2:
                this.doGift();
                return;
            case 3:
                this.doTalk();
                return;
            case 4:
                this.doRomance();
                return;
            case 5:
                this.doRoom();
                return;
            case 6:
                this.openSocialMenu(false);
                break;
            default:
                break;
        }
    }

    /**
     * Title line at the top (menuItems[13]), in upper case.
     */
    private void showTitle(int textId) {
        String upper = GameCanvas.canvas.getString(textId).toUpperCase();

        this.menuItems[13] = new DialogBox(upper, false, 0, 10, 16510213, 17);
    }

    /**
     * Upper-case hint line at y 125, in menuItems[5].
     */
    private void showHintDialog(int textId) {
        String upper = GameCanvas.canvas.getString(textId).toUpperCase();

        this.menuItems[5] = new DialogBox(upper, false, 0, 125, 16510213, 17);
    }

    /**
     * Ends the social screen: returns to the previous state, clears the thought bubble and icons,
     * and turns both sims back to their saved facings.
     */
    private void finishAction() {
        this.menuAction = -1;
        this.clearComponents();
        this.changeState(this.previousState);
        this.thoughtExpiry = this.elapsedTicks - 1L;
        SimsApp.thoughtImage = null;
        this.actor.setFacing(this.savedActorFacing);
        this.currentTarget.setFacing(this.savedTargetFacing);
        SimsApp.arrowLeftImages[this.currentSlot] = null;
        SimsApp.arrowRightImages[this.currentSlot] = null;
    }

    /**
     * Top social list: 0 interact, 1 gift, 2 talk, 3 romance, 4 living arrangements, and 5
     * goodbye, which also sends the neighbor home.
     */
    private void applyTalkStep() {
        switch (this.selectedIndex) {
            case 0:
                this.openInteractMenu(true);
                return;
            case 1:
                this.openGiftMenu(true);
                return;
            case 2:
                this.openTalkMenu(true);
                return;
            case 3:
                this.openRomanceMenu(true);
                return;
            case 4:
                this.openRoomMenu();
                return;
            case 5:
                this.finishAction();
                this.sendActorHome(this.currentSlot);
                break;
            default:
                break;
        }

    }

    /**
     * The interaction index is the relationGrid row, and socialDeltas row 0 applies; the reaction
     * sound follows whether the neighbor likes it. The menu reopens unless a milestone or job
     * event took over.
     */
    private void doInteract() {
        int actionId = this.selectedIndex;
        this.playReaction(24, 16, 23, 15, this.applyRelationStep(actionId, 0));
        this.thoughtExpiry = this.elapsedTicks + 1000L;
        this.adjustStat(4, 1024);

        if (this.state != 13 && !this.checkMilestone()) {
            this.openInteractMenu(false);
        }

    }

    /**
     * Gifts use relationGrid rows 8 to 13 and socialDeltas row 3. Below 15 points, the menu drops
     * back to the top list.
     */
    private void doGift() {
        int actionId = 8 + this.selectedIndex;
        this.playReaction(26, 18, 25, 17, this.applyRelationStep(actionId, 3));
        this.thoughtExpiry = this.elapsedTicks + 1000L;
        this.adjustStat(4, 1024);
        this.clearWant(312);
        if (this.state != 13 && !this.checkMilestone()) {
            if (this.relationshipLevels[this.currentSlot] < 3840) {
                this.openSocialMenu(false);
                return;
            }
            this.openGiftMenu(false);
        }
    }

    /**
     * Options 0 and 1 roll with the strict chance and use socialDeltas rows 1 and 2. Options 2 and
     * 3 go through applyRelationStep as interactions 6 and 7 with row 4. Below 45 points, the menu
     * drops back to the top list.
     */
    private void doTalk() {
        boolean success = this.rollChance(this.currentSlot, true);
        switch (this.selectedIndex) {
            case 0: {
                this.clearWant(314);
                int outcome = success ? 0 : 1;
                this.adjustRelation(this.currentSlot, this.socialDeltas[1][outcome] << 8);
                this.thoughtType = outcome;
                SimsApp.thoughtImage = null;
                break;
            }
            case 1: {
                this.clearWant(315);
                int outcome = success ? 0 : 1;
                this.adjustRelation(this.currentSlot, this.socialDeltas[2][outcome] << 8);
                this.thoughtType = outcome;
                SimsApp.thoughtImage = null;
                break;
            }
            case 2:
                this.clearWant(311);
                // selectedIndex is 2 here, so this is interaction 6; case 3 gives 7.
                this.applyRelationStep(this.selectedIndex == 2 ? 6 : 7, 4);
                break;
            case 3:
                this.clearWant(310);
                this.applyRelationStep(this.selectedIndex == 2 ? 6 : 7, 4);
                break;
            default:
                return;
        }

        this.playReaction(28, 20, 27, 19, success);
        this.thoughtExpiry = this.elapsedTicks + 1000L;
        this.adjustStat(4, 1024);
        if (this.state != 13 && !this.checkMilestone()) {
            if (this.relationshipLevels[this.currentSlot] < 11520) {
                this.openSocialMenu(false);
                return;
            }
            this.openTalkMenu(false);
        }

    }

    // Rolls a relationship change for the current sim, at most three times per day per action.
    private boolean applyRelationStep(int actionId, int deltaRow) {
        // Returns whether the neighbor likes the move (likedMoves bit), which picks outcome 0 and
        // the positive delta. After three uses today, only the dots thought shows.
        boolean liked = false;
        if (this.relationGrid[actionId][this.currentSlot] < 3) {
            this.relationGrid[actionId][this.currentSlot]++;
            int outcome = (liked = (this.likedMoves[this.currentSlot] & 1 << actionId) != 0) ? 0 : 1;
            this.adjustRelation(this.currentSlot, this.socialDeltas[deltaRow][outcome] << 8);
            this.thoughtType = outcome;
        } else {
            this.thoughtType = 2;
        }

        SimsApp.thoughtImage = null;
        return liked;
    }

    /**
     * Romance options use socialDeltas rows 5, 6, 7 and 10 after a strict roll. Option 3 on
     * success shows milestone 320, moves the clock 3 hours on, marks bit 1 for the schedule checks
     * and shifts the needs. Below 70 points, the menu drops back to the top list.
     */
    private void doRomance() {
        boolean success;
        int outcome = (success = this.rollChance(this.currentSlot, true)) ? 0 : 1;

        switch (this.selectedIndex) {
            case 0:
                this.clearWant(313);
                this.adjustRelation(this.currentSlot, this.socialDeltas[5][outcome] << 8);
                break;
            case 1:
                this.clearWant(314);
                this.adjustRelation(this.currentSlot, this.socialDeltas[6][outcome] << 8);
                break;
            case 2:
                this.clearWant(315);
                this.adjustRelation(this.currentSlot, this.socialDeltas[7][outcome] << 8);
                break;
            case 3:
                this.adjustRelation(this.currentSlot, this.socialDeltas[10][outcome] << 8);
                break;
            default:
                return;
        }

        this.playReaction(30, 22, 29, 21, success);
        this.thoughtType = outcome;
        this.thoughtExpiry = this.elapsedTicks + 1000L;
        SimsApp.thoughtImage = null;
        if (success && this.selectedIndex == 3) {
            this.showRelationMilestone(this.currentSlot, 320);
            this.hour += 3;
            this.flags |= 1;
            this.adjustStat(0, -768);
            this.adjustStat(1, -768);
            this.adjustStat(2, -512);
            this.adjustStat(3, -512);
            this.adjustStat(4, 768);
            this.adjustStat(5, 768);
        }

        this.adjustStat(4, 1024);
        if (this.state != 13 && !this.checkMilestone()) {
            if (this.relationshipLevels[this.currentSlot] < 17920) {
                this.openSocialMenu(false);
                return;
            }
            this.openRomanceMenu(false);
        }
    }

    /**
     * Living arrangements: 0 asks the neighbor to move in, 1 moves them out, 2 proposes (+750
     * money and milestone 319 on success), 3 divorces for 800 money. Any message is shown through
     * menuAction 6 before the top list returns.
     */
    private void doRoom() {
        String message = "";
        boolean success = this.rollChance(this.currentSlot, true);
        int outcome = -1;

        switch (this.selectedIndex) {
            case 0:
                outcome = success ? 0 : 1;
                this.adjustRelation(this.currentSlot, this.socialDeltas[8][outcome] << 8);
                if (success) {
                    message = GameUtils.formatTemplate(
                            new String[]{GameCanvas.canvas.getString(323), GameCanvas.canvas.getString(239 + this.currentSlot)});
                    break;
                }
                message = GameUtils.formatTemplate(
                        new String[]{GameCanvas.canvas.getString(322), GameCanvas.canvas.getString(239 + this.currentSlot)});
                break;
            case 1:
                outcome = 1;
                this.adjustRelation(this.currentSlot, this.socialDeltas[9][1] << 8);
                this.roommateSlot = -1;
                success = false;
                break;
            case 2:
                outcome = success ? 0 : 1;
                this.adjustRelation(this.currentSlot, this.socialDeltas[11][outcome] << 8);
                if (success) {
                    this.spouseSlot = this.currentSlot;
                    this.adjustMoney(750, true, false);
                    this.showRelationMilestone(this.currentSlot, 319);
                    this.clearWant(309);
                    break;
                }
                message = GameUtils.formatTemplate(
                        new String[]{GameCanvas.canvas.getString(322), GameCanvas.canvas.getString(239 + this.currentSlot)});
                break;
            case 3:
                if (this.adjustMoney(-800, true, false)) {
                    outcome = 1;
                    this.adjustRelation(this.currentSlot, this.socialDeltas[12][1] << 8);
                    this.spouseSlot = -1;
                    this.roommateSlot = -1;
                    this.showRelationMilestone(this.currentSlot, 321);
                    this.clearWant(316);
                } else {
                    message = GameCanvas.canvas.getString(18);
                }
                success = false;
                break;
            default:
                return;
        }

        if (outcome >= 0) {
            this.thoughtType = outcome;
            this.thoughtExpiry = this.elapsedTicks + 1000L;
            SimsApp.thoughtImage = null;
            this.adjustStat(4, 1024);
        }

        // A milestone changes the state to 13, which skips this block. So success is still true
        // here only for an accepted move-in, which sets the roommate.
        if (this.state != 13 && !this.checkMilestone()) {
            if (success) {
                this.roommateSlot = this.currentSlot;
                this.playSfx(7, 1);
            } else {
                this.playSfx(6, 1);
            }

            if (!message.equals("")) {
                this.menuAction = 6;
                DialogBox.createDialog(message, 1);
                this.setButtons(false, true);
                return;
            }
            this.openSocialMenu(false);
        }
    }

    // Picks the reaction sound by outcome and by which sims use the alternate voice set.
    private void playReaction(int failSound, int failSoundAlt, int successSound, int successSoundAlt, boolean success) {
        // Slots 0, 2 and 5 use the alternate sounds; for example, success with slot 2 plays
        // successSoundAlt.
        int alternate = this.currentSlot != 0 && this.currentSlot != 2 && this.currentSlot != 5 ? 0 : 1;
        int sound = failSound;
        if (success) {
            if (alternate != 0) {
                sound = successSoundAlt;
            } else {
                sound = successSound;
            }
        } else if (alternate != 0) {
            sound = failSoundAlt;
        }

        this.playSfx(sound, 1);
    }

    /**
     * Checks tutorial and job goals after a social move. Progress 1 needs neighbor 0 at 1 point;
     * progress 2 needs 15 points in phase 11. Progress 3, 5, 7, 9 and 13 make jobs 0 to 4
     * available. At 15 points or more, talking to the job's neighbor (jobTable[job][4]) first
     * makes an offer; once the skills and friend count meet the table, it hires. Returns true when
     * it ended the conversation.
     */
    private boolean checkMilestone() {
        boolean reached = false;
        int job = -1;
        switch (this.progress) {
            case 1:
                if (this.currentSlot == 0 && this.relationshipLevels[0] >= 256) {
                    this.saveFlags |= 16384;
                    reached = true;
                }
                break;
            case 2:
                if (this.currentSlot == 0 && this.phase == 11 && this.relationshipLevels[0] >= 3840) {
                    this.saveFlags |= 16384;
                    reached = true;
                }
                break;
            case 3:
                job = 0;
                break;
            case 5:
                job = 1;
                break;
            case 7:
                job = 2;
                break;
            case 9:
                job = 3;
                break;
            case 13:
                job = 4;
                break;
            default:
                break;
        }

        if (job >= 0 || this.offeredJob != -1) {
            int textId = 201 + job;
            int jobIndex = job;
            // An offer already standing for another job takes precedence.
            if (job != this.offeredJob && this.offeredJob >= 0) {
                textId = 201 + this.offeredJob;
                jobIndex = this.offeredJob;
            }

            if (this.currentSlot == this.jobTable[jobIndex][4]
                    && this.relationshipLevels[this.jobTable[jobIndex][4]] >= 3840) {
                if (this.offeredJob == -1) {
                    this.finishAction();
                    String prefix = GameCanvas.canvas.getString(36);
                    String jobName = GameCanvas.canvas.getString(textId);
                    DialogBox.createDialog(GameUtils.formatTemplate(new String[]{prefix, jobName}), 1);
                    this.offeredJob = jobIndex;
                    return true;
                }

                int qualified = 1;
                for (int i = 0; i < 5; ++i) {
                    // Skill levels are compared with jobTable columns 5 to 9.
                    if (this.needLevels[i + 6] >> 12 < this.jobTable[jobIndex][i + 5]) {
                        qualified = 0;
                        break;
                    }
                }

                if (qualified != 0 && this.countFriends() < this.jobTable[jobIndex][3]) {
                    qualified = 0;
                }

                if (qualified != 0) {
                    this.finishAction();
                    if (job == this.offeredJob) {
                        // Being hired for this progress step's own job meets the tutorial goal.
                        this.saveFlags |= 16384;
                    }
                    this.currentJob = jobIndex;
                    this.offeredJob = -1;
                    String prefix = GameCanvas.canvas.getString(37);
                    String jobName = GameCanvas.canvas.getString(textId);
                    DialogBox.createDialog(GameUtils.formatTemplate(new String[]{prefix, jobName}), 1);
                    this.saveFlags &= ~64;
                    return true;
                }
            }
        }

        if (reached) {
            this.finishAction();
        }
        return reached;
    }

    /**
     * Opens the top social list with the current neighbor when needs allow (stat 4 exempt). enter
     * switches to state 12 and saves both facings for finishAction. Gift, talk and romance are
     * disabled below 15, 45 and 70 points. Living arrangements are disabled unless a move-in,
     * move-out, proposal or divorce applies, and goodbye is disabled for the spouse.
     */
    public final void openSocialMenu(boolean enter) {
        if (this.needsSatisfied(true)) {
            this.currentTarget = this.actors[this.currentSlot];
            ((SimObject) this.currentTarget).cancelActions();
            this.showSocialHeader(this.currentSlot, enter);
            if (enter) {
                this.changeState(12);
                this.savedActorFacing = this.actor.facing;
                this.savedTargetFacing = this.currentTarget.facing;
            }

            this.menuAction = 0;
            this.itemCount = 6;
            Vector labels = new Vector();
            Vector codes = new Vector();
            labels.addElement(GameCanvas.canvas.getString(228));
            labels.addElement(GameCanvas.canvas.getString(229));
            labels.addElement(GameCanvas.canvas.getString(230));
            labels.addElement(GameCanvas.canvas.getString(231));
            short level;
            if ((level = this.relationshipLevels[this.currentSlot]) < 3840) {
                codes.addElement(new Integer(1));
            }
            if (level < 11520) {
                codes.addElement(new Integer(2));
            }
            if (level < 17920) {
                codes.addElement(new Integer(3));
            }

            // For example, level 11520 gives 45 points for the threshold checks.
            int percent = level >> 8;
            int canMove = 0;
            if (this.roommateSlot == -1 && this.thresholdTable[this.currentSlot][0] <= percent) {
                canMove = 1;
            }
            if (this.roommateSlot == this.currentSlot && this.spouseSlot != this.currentSlot) {
                canMove = 1;
            }
            if (this.spouseSlot == -1 && this.thresholdTable[this.currentSlot][1] <= percent) {
                canMove = 1;
            }
            if (this.spouseSlot == this.currentSlot) {
                canMove = 1;
            }

            labels.addElement(GameCanvas.canvas.getString(232));
            if (canMove == 0) {
                codes.addElement(new Integer(4));
            }
            labels.addElement(GameCanvas.canvas.getString(85));
            if (this.spouseSlot == this.currentSlot) {
                codes.addElement(new Integer(5));
            }

            DialogBox.show(new DialogBox(labels, codes, 0, 17, 0, true, true), -1);
            // The pair face each other and play action 7.
            this.actor.setFacing(0);
            this.actor.queueActionId(7, true, 0);
            this.currentTarget.setFacing(3);
            this.currentTarget.queueActionId(7, true, 0);
        }
    }

    /**
     * full redraws both names at the top; the backdrop, points label and soft keys are always
     * refreshed.
     */
    private void showSocialHeader(int slot, boolean full) {
        if (full) {
            this.clearComponents();
            String name = GameCanvas.canvas.getString(this.playerNameId);
            this.menuItems[0] = new DialogBox(name, false, 10, 8, 16510213, 20);
            String otherName = GameCanvas.canvas.getString(239 + slot);
            this.menuItems[1] = new DialogBox(otherName, false, 237, 8, 16510213, 24);
        }

        this.updateSocialBackground(slot, full);
        this.showStatLabel();
        this.setButtons(true, true);
    }

    /**
     * Picks the backdrop by status: spouse, love (70+), friends (45+) or default. The icons are
     * reloaded when forced or when the backdrop changed.
     */
    private void updateSocialBackground(int slot, boolean force) {
        Image oldImage = SimsApp.currentImage;
        if (slot == this.spouseSlot) {
            SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Marraige", true);
        } else if (this.relationshipLevels[slot] >= 17920) {
            SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Love", true);
        } else if (this.relationshipLevels[slot] >= 11520) {
            SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Friend", true);
        } else {
            SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);
        }

        if (force || SimsApp.currentImage != oldImage) {
            this.loadRelationIcons(slot, 224, 24);
        }
    }

    /**
     * Six interaction options, strings 233 to 238. reset starts the highlight at the top;
     * otherwise the current highlight is kept.
     */
    private void openInteractMenu(boolean reset) {
        this.updateSocialBackground(this.currentSlot, false);
        this.showStatLabel();
        this.menuAction = 1;
        this.itemCount = 6;
        Vector labels = new Vector();
        for (int i = 0; i < this.itemCount; ++i) {
            labels.addElement(GameCanvas.canvas.getString(233 + i));
        }

        int selected = 0;
        if (!reset) {
            selected = DialogBox.currentDialog.selectedIndex;
        }
        DialogBox.show(new DialogBox(labels, 0, 17, selected, true, true), -1);
    }

    /**
     * Gift options reuse the neighbor name strings 239 to 244.
     */
    private void openGiftMenu(boolean reset) {
        this.updateSocialBackground(this.currentSlot, false);
        this.showStatLabel();
        this.menuAction = 2;
        this.itemCount = 6;
        Vector labels = new Vector();
        for (int i = 0; i < this.itemCount; ++i) {
            labels.addElement(GameCanvas.canvas.getString(239 + i));
        }

        int selected = 0;
        if (!reset) {
            selected = DialogBox.currentDialog.selectedIndex;
        }
        DialogBox.show(new DialogBox(labels, 0, 17, selected, true, true), -1);
    }

    /**
     * Talk options, strings 245 to 248.
     */
    private void openTalkMenu(boolean reset) {
        this.updateSocialBackground(this.currentSlot, false);
        this.showStatLabel();
        this.menuAction = 3;
        this.itemCount = 4;
        Vector labels = new Vector();
        for (int i = 0; i < this.itemCount; ++i) {
            labels.addElement(GameCanvas.canvas.getString(245 + i));
        }

        int selected = 0;
        if (!reset) {
            selected = DialogBox.currentDialog.selectedIndex;
        }
        DialogBox.show(new DialogBox(labels, 0, 17, selected, true, true), -1);
    }

    /**
     * Romance options, strings 249 to 252; the backdrop is left as it is.
     */
    private void openRomanceMenu(boolean reset) {
        this.showStatLabel();
        this.menuAction = 4;
        this.itemCount = 4;
        Vector labels = new Vector();
        for (int i = 0; i < this.itemCount; ++i) {
            labels.addElement(GameCanvas.canvas.getString(249 + i));
        }

        int selected = 0;
        if (!reset) {
            selected = DialogBox.currentDialog.selectedIndex;
        }
        DialogBox.show(new DialogBox(labels, 0, 17, selected, true, true), -1);
    }

    /**
     * Disables move-in when someone already lives in or points are below threshold 0; move-out
     * unless this neighbor is the roommate and not the spouse; the proposal when married or below
     * threshold 1; divorce unless this neighbor is the spouse.
     */
    private void openRoomMenu() {
        this.showStatLabel();
        this.menuAction = 5;
        this.itemCount = 4;
        Vector labels = new Vector();
        Vector codes = new Vector();
        int percent = this.relationshipLevels[this.currentSlot] >> 8;
        for (int i = 0; i < this.itemCount; ++i) {
            labels.addElement(GameCanvas.canvas.getString(253 + i));
        }

        if (this.roommateSlot != -1 || this.thresholdTable[this.currentSlot][0] > percent) {
            codes.addElement(new Integer(0));
        }
        if (this.roommateSlot != this.currentSlot || this.spouseSlot == this.currentSlot) {
            codes.addElement(new Integer(1));
        }
        if (this.spouseSlot != -1 || this.thresholdTable[this.currentSlot][1] > percent) {
            codes.addElement(new Integer(2));
        }
        if (this.spouseSlot != this.currentSlot) {
            codes.addElement(new Integer(3));
        }

        DialogBox.show(new DialogBox(labels, codes, 0, 17, 0, true, true), -1);
    }

    /**
     * Points label "N/100", centred on x 120 unless that leaves less than 6 pixels after the
     * player name, which is drawn from x 10; then it moves right to keep the gap. For example,
     * name width 90 and label width 40 give nameRight 100, labelLeft 100 and offset 6, so the
     * label starts at 106.
     */
    private void showStatLabel() {
        this.menuItems[2] = null;
        String text = new StringBuffer().append("").append(String.valueOf(this.relationshipLevels[this.currentSlot] >> 8))
                .append("/").append(String.valueOf(100)).toString();
        int nameRight = 10 + DialogBox.defaultFont.stringWidth(GameCanvas.canvas.getString(this.playerNameId));
        int labelLeft = 120 - DialogBox.defaultFont.stringWidth(text) / 2;
        int offset = 0;
        if (labelLeft - nameRight < 6) {
            offset = nameRight - labelLeft + 6;
        }

        System.out.println(new StringBuffer().append("xOff ").append(offset).append("  r ").append(nameRight)
                .append("  l ").append(labelLeft).toString());
        if (offset > 0) {
            this.menuItems[2] = new DialogBox(text, false, labelLeft + offset, 8, 16510213, 20);
            return;
        }
        this.menuItems[2] = new DialogBox(text, false, 8 + offset, 8, 16510213, 17);
    }

    /**
     * Work schedule. On weekdays, in the hour before the shift, it warns (string 13) and sets bit
     * 4096; a skipped night inside a 3-hour window sets the bit silently. Once the bit is set and
     * the start hour has passed (or the day changed) without leaving, the first miss warns and
     * sets saveFlags 64, and the second turns the job back into an offer. Returns true when a
     * dialog opened.
     */
    private boolean checkJobSchedule() {
        boolean triggered = false;
        if (this.currentJob != -1 && (this.flags & 67108864) == 0) {
            if ((this.flags & 4096) == 0) {
                if (this.hour >= this.jobTable[this.currentJob][1] - 1 && this.hour < this.jobTable[this.currentJob][1]
                        && this.day < 5) {
                    this.flags |= 4096;
                    this.menuAction = -1;
                    this.playSfx(32, 2);
                    triggered = true;
                    DialogBox.createDialog(GameCanvas.canvas.getString(13), 1);
                } else if (this.day < 5 && (this.flags & 1) != 0 && this.hour >= this.jobTable[this.currentJob][1] - 1
                        && this.hour < this.jobTable[this.currentJob][1] - 1 + 3) {
                    this.flags |= 4096;
                }
                // Recorded each frame until the reminder is set, so workDay ends up as the
                // reminder's day.
                this.workDay = this.day;
            } else if ((this.flags & 4096) != 0 && (this.day > this.workDay
                    || this.hour >= this.jobTable[this.currentJob][1] && this.minute > 0)) {
                this.flags &= ~4096;
                String message;
                if ((this.saveFlags & 64) != 0) {
                    this.saveFlags &= ~64;
                    message = GameCanvas.canvas.getString(12);
                    this.offeredJob = this.currentJob;
                    this.currentJob = -1;
                } else {
                    this.saveFlags |= 64;
                    message = GameCanvas.canvas.getString(11);
                }

                DialogBox.createDialog(message, 1);
                this.flags |= 65536;
                triggered = true;
            }
        }
        return triggered;
    }

    /**
     * Steps ringCount every 30 ms while the ringing bit is set.
     */
    private void updateRinging() {
        if ((this.flags & 65536) != 0) {
            long currentTimeMillis = System.currentTimeMillis();
            if (this.nextRingTime < currentTimeMillis) {
                this.nextRingTime = currentTimeMillis + 30L;
                ++this.ringCount;
                if (this.ringCount >= 3) {
                    this.ringCount = 0;
                }
            }
        } else {
            this.ringCount = 0;
        }
    }

    /**
     * advance raises progress; string 217 is shown either way.
     */
    private void showHint(boolean advance) {
        if (advance) {
            ++this.progress;
        }
        DialogBox.createDialog(GameCanvas.canvas.getString(217), 1);
    }

    /**
     * Nulls all 19 text boxes, including the soft keys and the clock.
     */
    private void clearComponents() {
        for (int i = 0; i < 19; i++) {
            this.menuItems[i] = null;
        }

    }

    /**
     * Runs once per game minute. Needs 0 and 2 fall by 12, needs 3, 4 and 5 by 10, and need 1 by
     * 6, except that need 1 is left alone with bit 64. All drops are divided by 2 with bit 64 and
     * by 4 at work, using integer division, so -10/4 is -2. Then the crisis countdown runs unless
     * a crisis or action is on.
     */
    private boolean updateNeedDecay() {
        if ((this.flags & 16) != 0) {
            int divisor = 1;
            if ((this.flags & 64) != 0) {
                divisor = 2;
            } else if ((this.flags & 67108864) != 0) {
                divisor = 4;
            }

            this.adjustStat(0, -12 / divisor);
            this.adjustStat(3, -10 / divisor);
            this.adjustStat(2, -12 / divisor);
            this.adjustStat(5, -10 / divisor);
            this.adjustStat(4, -10 / divisor);
            if ((this.flags & 64) == 0) {
                this.adjustStat(1, -6 / divisor);
            }

            this.flags &= ~16;
            --this.crisisCheckDelay;
            if ((this.flags & 134217728) == 0 && (this.flags & 33554432) == 0) {
                return this.checkCrisis();
            }
        }

        return false;
    }

    /**
     * Runs once crisisCheckDelay has gone negative, after 16 game minutes, and restarts the delay
     * at 15. It takes the first match of: breakdown smoke; need 0 empty; needs 2, 3, 5 or 4 empty;
     * a need below 1024 while need 1 still has something left; otherwise need 1 empty. A match
     * sets the crisis bit, plays its sound, queues its animation and shows its text.
     */
    private boolean checkCrisis() {
        if (this.crisisCheckDelay >= 0) {
            return false;
        } else {
            int actionA = -1;
            int actionB = -1;
            int textId = -1;
            int sound = -1;
            int slotAction = -1;
            this.crisisCheckDelay = 15;
            int i;
            if ((this.saveFlags & 16) != 0) {
                ++this.smokeCount;
                this.crisisKind = 6;
                this.crisisTimer = 1000;
                // The tenth smoke or starvation crisis ends the game through bit 128.
                if (this.smokeCount >= 10) {
                    actionA = 9;
                    textId = 115;
                    sound = 6;
                    this.flags |= 128;
                } else {
                    actionA = 3;
                    textId = 102;
                    sound = 11;
                }
            } else if (this.needLevels[0] <= 0) {
                ++this.starveCount;
                this.crisisKind = 6;
                this.crisisTimer = 1000;
                if (this.starveCount >= 10) {
                    actionA = 9;
                    textId = 114;
                    sound = 6;
                    this.flags |= 128;
                } else {
                    actionA = 3;
                    textId = 101;
                    sound = 11;
                }

                slotAction = 0;
            } else if (this.needLevels[2] <= 0) {
                this.crisisKind = 8;
                actionA = 0;
                actionB = 1;
                textId = 104;
                sound = 11;
                slotAction = 2;
            } else if (this.needLevels[3] <= 0) {
                this.crisisKind = 9;
                this.crisisTimer = 0;
                actionA = 3;
                textId = 105;
                sound = 11;
                slotAction = 3;
            } else if (this.needLevels[5] <= 0) {
                this.crisisKind = 11;
                this.crisisTimer = 0;
                actionA = 3;
                textId = 107;
                sound = 11;
                slotAction = 5;
            } else if (this.needLevels[4] <= 0) {
                this.crisisKind = 10;
                this.crisisTimer = 0;
                actionA = 3;
                textId = 106;
                sound = 11;
                slotAction = 4;
            } else if (this.needLevels[1] > 0) {
                for (i = 0; i < 6; ++i) {
                    if (this.needLevels[i] < 1024) {
                        this.crisisKind = i;
                        this.crisisTimer = 0;
                        actionA = 3;
                        textId = 108 + i;
                        sound = 11;
                        break;
                    }
                }
            } else {
                this.crisisKind = 7;
                this.crisisTimer = 1000;
                actionA = 9;
                textId = 103;
                sound = 11;
                slotAction = 1;
                // Bit 64 speeds up the clock until the player recovers.
                this.flags |= 64;
            }

            if (this.crisisKind < 12) {
                this.flags |= 134217728;
                if (sound != -1) {
                    this.playSfx(sound, 1);
                }

                if (actionA != -1) {
                    this.actor.cancelActions();
                    this.actor.queueActionId(actionA, true, actionB);
                }

                if (textId != -1) {
                    DialogBox.createDialog(GameCanvas.canvas.getString(textId), 1);
                }

                if (slotAction != -1) {
                    this.actor.startMinusThought(this.mapAnimIndex(slotAction));
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Per frame of a running crisis. Kind 8 moves need 3 into need 2 at 128 per frame until need 3
     * is empty and need 2 is full. Kind 7 raises need 1 by 4 per frame and ends after crisisTimer
     * once need 1 passes 2560 or a key is pressed. Other kinds end when crisisTimer runs out.
     */
    private void handleCrisisActionStep() {
        int done = 0;
        int nextAnim = 6;
        if (this.crisisKind == 8) {
            this.adjustStat(2, 128);
            this.adjustStat(3, -128);
            if (this.needLevels[3] <= 0 && this.needLevels[2] >= 5120) {
                done = 1;
                nextAnim = 1;
            }
        } else if (this.crisisKind == 7) {
            this.adjustStat(1, 4);
            if (this.crisisTimer < 0 && (this.needLevels[1] > 2560 || GameCanvas.canvas.isKeyPressed(256)
                    || GameCanvas.canvas.isKeyPressed(512))) {
                done = 1;
                nextAnim = 10;
                this.flags &= ~64;
            }
        } else if (this.crisisTimer < 0) {
            done = 1;
        }

        if (done != 0) {
            this.flags &= ~134217728;
            this.crisisKind = 12;
            this.actor.queueActionId(nextAnim, true, -1);
        }

    }

    // Applies the current object action's stat effects once per second or when its duration runs out.
    private boolean updateNeeds(boolean applySkills, boolean applyNeeds) {
        // A step applies each amount times the whole seconds since the last step and drops the
        // remainder; for example, effectTime 2300 gives 2. Returns true when the phase's time ran
        // out or its first stat hit its cap, which tells runActionStep to wind down.
        boolean triggered = false;
        int stepDue = 0;
        short pendingStat = -1;
        this.effectTime = (int) (this.effectTime + this.frameDelta);
        this.optionTimeLeft = (int) (this.optionTimeLeft - this.frameDelta);
        int row = this.currentAction - 7;
        if (this.optionEffects[row][this.actionPhase][0] != 0 && this.optionTimeLeft < 0) {
            triggered = true;
            stepDue = 1;
        } else if (this.effectTime > 1000) {
            stepDue = 1;
        }

        if (stepDue != 0) {
            int ticks = this.effectTime / 1000;
            this.effectTime = 0;
            short pendingAmount = 0;

            // Needs (below 6) change only when applyNeeds is set, and skills only when applySkills
            // is set.
            for (int i = 0; i < this.actionTable[row][2 + this.actionPhase]; ++i) {
                short stat;
                if ((stat = this.optionEffects[row][this.actionPhase][1 + i * 2]) < 6 && applyNeeds
                        || stat >= 6 && applySkills) {
                    short amount = this.optionEffects[row][this.actionPhase][2 + i * 2];
                    boolean full = this.adjustStat(stat, amount * ticks);
                    if (i == 0 && full) {
                        triggered = true;
                    }

                    // The thought shown is for the first need affected, or for the first skill if
                    // any skill is affected.
                    if (triggered) {
                        if (stat < 6 && pendingStat == -1) {
                            pendingStat = stat;
                            pendingAmount = amount;
                        } else if (pendingStat < 6 && stat >= 6) {
                            pendingStat = stat;
                            pendingAmount = amount;
                        }
                    }
                }
            }

            if (triggered && pendingStat >= 0) {
                if (pendingStat < 6) {
                    // A rising need shows a plus thought and a falling one a minus thought, each
                    // with the need's sound.
                    if (pendingAmount > 0) {
                        this.actor.startPlusThought(this.mapAnimIndex(pendingStat));
                    } else if (pendingAmount < 0) {
                        this.actor.startMinusThought(this.mapAnimIndex(pendingStat));
                    }

                    this.playSfx(0 + pendingStat, 1);
                } else {
                    this.actor.startSkillThought(this.mapAnimIndex(pendingStat));
                }
            }
        }

        return triggered;
    }

    /**
     * Returns whether the balance covers amount, and applies the change only then and when applyIt
     * is set. With notify set and too little money, the first shortfall grants 200 once (saveFlags
     * 256); later ones show string 18. An amount of zero changes nothing. For example, money 50
     * and amount -80 return false and leave 50.
     */
    private boolean adjustMoney(int amount, boolean applyIt, boolean notify) {
        boolean enough = this.money + amount >= 0;
        if (amount != 0) {
            if (enough && applyIt) {
                this.money += amount;
                this.moneyBlinkTicks = 40;
            }

            if (notify && !enough) {
                String message = GameCanvas.canvas.getString(18);
                if ((this.saveFlags & 256) == 0) {
                    this.saveFlags |= 256;
                    this.adjustMoney(200, true, false);
                    message = GameCanvas.canvas.getString(17);
                }

                DialogBox.createDialog(message, 1);
            }
        }

        return enough;
    }

    /**
     * Adds amount and clamps the result to 0..25600. In the social screen, crossing 70 points
     * shows the love milestone, and crossing 45 shows the friends milestone and clears want 308.
     */
    private void adjustRelation(int slot, int amount) {
        short previous = this.relationshipLevels[slot];
        this.relationshipLevels[slot] += amount;
        this.relationshipLevels[slot] = (short) Math.max(0, this.relationshipLevels[slot]);
        this.relationshipLevels[slot] = (short) Math.min(25600, this.relationshipLevels[slot]);

        if (this.state == 12) {
            if (previous < 17920 && this.relationshipLevels[slot] >= 17920) {
                this.showRelationMilestone(slot, 318);
                return;
            }

            if (previous < 11520 && this.relationshipLevels[slot] >= 11520) {
                this.showRelationMilestone(slot, 317);
                this.clearWant(308);
            }
        }

    }

    /**
     * Applies a change to a need or skill; returns true on hitting the cap or reaching a new
     * level.
     */
    private boolean adjustStat(int stat, int amount) {
        // Any rise of stat 4 keeps the current neighbor around for another 200000 ms of gameplay.
        if (stat == 4 && amount > 0) {
            this.cooldownUntil[this.currentSlot] = this.elapsedTicks + 200000L;
        }

        boolean reached = false;
        if (stat < 6) {
            this.needLevels[stat] += amount;
            if (this.needLevels[stat] < 0) {
                this.needLevels[stat] = 0;
            }

            if (this.needLevels[stat] > 5120) {
                this.needLevels[stat] = 5120;
                reached = true;
            }

            // Eating resets the starvation count and meets the first tutorial goal.
            if (stat == 0 && amount > 0) {
                this.starveCount = 0;
                if (this.progress == 0) {
                    this.saveFlags |= 16384;
                }
            }
        } else if (this.needLevels[stat] < 20480) {
            // Skill gain is halved per level: at level 2, an amount of 64 adds 16.
            this.needLevels[stat] += amount >> (this.needLevels[stat] >> 12);
            if (this.needLevels[stat] < 0) {
                this.needLevels[stat] = 0;
            }

            // Reaching 320 in the low bits snaps to the next level. At level 1, a gain of 64 adds
            // 32 to 4396, giving 4428 with low part 332, so the value becomes 8192 (level 2); a
            // message shows and the want for that skill is cleared.
            if ((this.needLevels[stat] & 4095) >= 320) {
                this.needLevels[stat] = (short) ((this.needLevels[stat] >> 12) + 1 << 12);
                reached = true;
                DialogBox.createDialog(GameCanvas.canvas.getString(8), 1);
                if (this.needLevels[stat] == 20480) {
                    this.playSfx(10, 1);
                } else {
                    this.playSfx(9, 1);
                }

                this.clearWant(stat - 6 + 293);
            } else {
                // Otherwise progress is shown in tenths, 0 to 9; a low part of 160 gives 5.
                this.skillProgress = (byte) (10 * (this.needLevels[stat] & 4095) / 320);
                if (this.skillProgress >= 10) {
                    this.skillProgress = 9;
                }
            }

            if (this.needLevels[stat] > 20480) {
                this.needLevels[stat] = 20480;
                reached = true;
            }
        }

        return reached;
    }

    /**
     * Maps stat indices to the indices the actor thought methods take: needs 0 to 5 go to 0, 1, 2,
     * 4, 5, 6, and skills 6 to 10 go to 0 to 4.
     */
    private int mapAnimIndex(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 0;
            case 7:
                return 1;
            case 8:
                return 2;
            case 9:
                return 3;
            case 10:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * True when each need is at least 1024 and so is their average. ignoreSocial lets need 4 be
     * lower, but its value still counts in the average. On false, shows string 16.
     */
    private boolean needsSatisfied(boolean ignoreSocial) {
        boolean allOk = true;
        int total = 0;

        for (int i = 0; i < 6; ++i) {
            if (this.needLevels[i] < 1024) {
                if (i != 4 || !ignoreSocial) {
                    allOk = false;
                    break;
                }

                total += this.needLevels[i];
            } else {
                total += this.needLevels[i];
            }
        }

        int average;
        if (allOk && (average = total / 6) < 1024) {
            allOk = false;
        }

        if (!allOk) {
            DialogBox.createDialog(GameCanvas.canvas.getString(16), 1);
        }

        return allOk;
    }

    /**
     * Formats a skill value as "L.t" (digits 1) or "L.hh", with the low 12 bits in 320ths; 4096 +
     * 160 gives "1.50".
     */
    private String formatStat(int stat, int digits) {
        int whole = this.needLevels[stat] >> 12;
        int fraction = this.needLevels[stat] & 4095;
        String prefix = "";
        String text;
        if (digits == 1) {
            int tenths;
            if ((tenths = fraction * 10 / 320) >= 10) {
                ++whole;
                tenths -= 10;
            }

            text = new StringBuffer().append(prefix).append(whole).append(".").append(tenths).toString();
        } else {
            int hundredths;
            if ((hundredths = fraction * 100 / 320) >= 100) {
                ++whole;
                hundredths -= 100;
            }

            String head = new StringBuffer().append(prefix).append(whole).append(".").toString();
            if (hundredths < 10) {
                text = new StringBuffer().append(head).append("0").append(hundredths).toString();
            } else {
                text = new StringBuffer().append(head).append(hundredths).toString();
            }
        }

        return text;
    }

    /**
     * Counts neighbors at 45 points or more.
     */
    private int countFriends() {
        int count = 0;

        for (int i = 0; i < 6; ++i) {
            if (this.relationshipLevels[i] >= 11520) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Pops the oldest queued entry and returns its kind, or -1 when the queue is empty. Kind 0
     * also loads the slot and spot into actionParamA and actionParamB.
     */
    private int nextQueuedAction() {
        int next = -1;
        if (!this.actionQueue.isEmpty()) {
            Enumeration enumeration = ((Vector) this.actionQueue.elementAt(0)).elements();
            this.actionQueue.removeElementAt(0);
            switch (next = (Integer) enumeration.nextElement()) {
                case 0:
                    this.actionParamA = (Integer) enumeration.nextElement();
                    this.actionParamB = (Integer) enumeration.nextElement();
                    break;
                default:
                    break;
            }
        }

        return next;
    }

    /**
     * Queues an arrival only for a neighbor not on the lot, and records kind in actorState.
     */
    private void queueAction(int slot, int param, short kind) {
        if (this.actorActions[slot] == 0) {
            this.actorState[slot] = kind;
            Vector entry;
            (entry = new Vector()).addElement(new Integer(0));
            entry.addElement(new Integer(slot));
            entry.addElement(new Integer(param));
            this.actionQueue.addElement(entry);
        }

    }

    /**
     * Brings a neighbor onto the lot at the door (18, 7) with guid slot + 56, a 200000 ms visit
     * and the placeholder spot 55. It then moves them to the first free spot from spriteId upward,
     * wrapping from 54 to 39. The placeholder 55 lets assignActorAction accept the first spot and
     * lies outside the searched range.
     */
    private void spawnActorSprite(int slot, int spriteId) {
        if (this.actorActions[slot] == 0) {
            SimObject created = new SimObject(slot + 56, this.neighborAppearanceIds[slot], false, 239 + slot);
            this.actors[slot] = created;
            this.unlockMask &= ~(1L << created.guid);
            this.cooldownUntil[slot] = this.elapsedTicks + 200000L;
            created.setFacing(3);
            created.setX(18);
            created.setY(7);
            Lot.instance.addObject(created);
            created.updateBillboards();
            this.actorActions[slot] = 55;
            ++this.activeSprites;
        }

        int candidate = spriteId;

        while (this.findActorSlot(candidate) != -1) {
            if (++candidate > 54) {
                candidate = 39;
            }
        }

        this.assignActorAction(slot, candidate);
        this.actorState[slot] = 0;
    }

    /**
     * True with probability (20 + 10 × tier) percent: tier 3 gives 50 percent, tier -1 gives 10,
     * and tier 8 always succeeds.
     */
    private boolean rollChance(int slot, boolean strict) {
        if (Math.abs(GameUtils.random.nextInt())
                % 100 < 20 + 10 * this.getChanceTier(slot, strict)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Computes the tier from relationship points. strict adds need 3 >> 8 minus 20, so a full need
     * 3 (5120) adds 0 and an empty one adds -20. For example, 30 points give tier 3.
     */
    private int getChanceTier(int slot, boolean strict) {
        int level = this.relationshipLevels[slot] >> 8;
        if (strict) {
            int bonus = this.needLevels[3] >> 8;
            bonus -= 20;
            level += bonus;
        }

        int tier;
        if (level < -15) {
            tier = -1;
        } else if (level < 0) {
            tier = 0;
        } else if (level < 10) {
            tier = 1;
        } else if (level < 20) {
            tier = 2;
        } else if (level < 40) {
            tier = 3;
        } else if (level < 60) {
            tier = 4;
        } else if (level < 80) {
            tier = 5;
        } else if (level < 90) {
            tier = 6;
        } else if (level < 95) {
            tier = 7;
        } else {
            tier = 8;
        }

        return tier;
    }

    /**
     * Returns the slot occupying the given spot, or -1.
     */
    private int findActorSlot(int spriteId) {
        for (int i = 0; i < this.actorActions.length; ++i) {
            if (this.actorActions[i] == spriteId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Moves a present neighbor to a free spot: frees the old spot's bit, takes the new one, walks
     * there and faces the stored direction. Otherwise returns false and changes nothing.
     */
    private boolean assignActorAction(int slot, int action) {
        if (this.actorActions[slot] != 0 && this.findActorSlot(action) == -1) {
            this.unlockMask |= 1L << this.actorActions[slot];
            this.actorActions[slot] = (short) action;
            this.unlockMask &= ~(1L << action);
            SimObject target;
            (target = this.actors[slot]).queueMoveTo(this.visitorSpots[action - 39][0],
                    this.visitorSpots[action - 39][1]);
            target.queueFaceTarget(this.visitorSpots[action - 39][2]);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks a present neighbor back to the door with behavior 5 and marks their guid free; returns
     * whether they were present.
     */
    private boolean sendActorHome(int slot) {
        if (this.actorActions[slot] != 0) {
            this.actors[slot].queueMoveTo(18, 7);
            this.actors[slot].setBehavior(5);
            this.unlockMask |= 1L << this.actors[slot].guid;
            return true;
        } else {
            return false;
        }
    }

    // Nightly reset at 2:00, or when the sim slept past it.
    private boolean updateDailyEvents() {
        // The reset clears the daily use counts, takes a point off every relationship and frees
        // the group invite. After phase 14 it may set a random knock for the day: rolls below 20
        // bring money (bit 1024), and rolls 20 to 34 take money when above 100. Everyone but the
        // roommate is sent home.
        boolean changed = false;
        if (this.minute == 0 && this.hour == 2 || (this.flags & 1) != 0 && this.hour >= 2 && this.hour < 5) {
            int i;
            for (i = 0; i < this.relationGrid.length; ++i) {
                for (int j = 0; j < this.relationGrid[i].length; ++j) {
                    this.relationGrid[i][j] = 0;
                }
            }

            for (i = 0; i < 6; ++i) {
                this.adjustRelation(i, -256);
            }

            this.saveFlags &= ~512;
            if (this.phase > 14) {
                int chosen = 0;
                int roll;
                if ((roll = Math.abs(GameUtils.random.nextInt()) % 100) < 20) {
                    this.flags |= 1024;
                    chosen = 1;
                } else if (this.money > 100 && roll < 35) {
                    this.flags &= ~1024;
                    chosen = 1;
                }

                if (chosen != 0) {
                    // 8 plus a value from 0 to 12 gives a knock hour from 8 to 20.
                    this.knockHour = 8 + Math.abs(GameUtils.random.nextInt()) % 13;
                }
            }

            boolean anyWoken = false;

            for (i = 0; i < 6; ++i) {
                if (i != this.roommateSlot) {
                    // sendActorHome is called first, so every neighbor is sent even after one call
                    // returned true.
                    anyWoken = this.sendActorHome(i) || anyWoken;
                }
            }

            if (anyWoken) {
                DialogBox.createDialog(GameCanvas.canvas.getString(14), 1);
            }

            changed = anyWoken;
        }
        return changed;
    }

    /**
     * Sends home visitors whose cooldown ran out (except the roommate), fires the day's scheduled
     * knock, and moves the roommate in and out around their work hours. Returns true when a knock
     * dialog opened.
     */
    private boolean checkScheduledVisit() {
        boolean triggered = false;
        for (int i = 0; i < 6; ++i) {
            if (this.cooldownUntil[i] != 0L && this.cooldownUntil[i] < this.elapsedTicks && i != this.roommateSlot) {
                this.sendActorHome(i);
            }
        }

        byte visitor;
        // Slot 0 is never scheduled. The visitor must be 1 to 5, met and absent, with room for
        // another visitor and no knock pending.
        if (this.visitSchedule[this.day][1] == this.hour && this.minute == 0
                && (visitor = this.visitSchedule[this.day][0]) > 0 && visitor < 6
                && (this.metNeighbors & 1 << visitor) != 0 && this.actorActions[visitor] == 0
                && this.actionQueue.size() + this.activeSprites < 3 && this.pendingSlot == -1) {
            DialogBox.createDialog(GameCanvas.canvas.getString(this.triggerEvent(visitor)), 1);
            triggered = true;
        }

        if (this.roommateSlot != -1) {
            // After the roommate's work end hour, their return is queued; queueAction ignores the
            // request while they are present.
            if (this.hour >= this.workHours[this.roommateSlot][1] && this.actionQueue.size() + this.activeSprites < 3) {
                this.queueAction(this.roommateSlot, 39, (short) 3);
            }
            if (this.hour == this.workHours[this.roommateSlot][0] && this.minute == 0 && this.day != 5 && this.day != 6) {
                this.sendActorHome(this.roommateSlot);
            }
        }

        return triggered;
    }

    /**
     * Buys shop id itemIndex: ids below 7 are houses, and the rest are items priced at
     * itemPrices[id - 7]. On payment, the id's bit clears, the lot objects reload and the id
     * leaves the shop list. A house also sends neighbors off, loads the next layout, respawns the
     * player, meets the goal and adds new shop ids; an item clears its want.
     */
    private boolean tryBuyItem(int itemIndex) {
        int isHouse;
        short cost;
        if ((isHouse = itemIndex < 7 ? 1 : 0) != 0) {
            cost = this.housePrices[itemIndex];
        } else {
            cost = this.itemPrices[itemIndex - 7];
        }

        boolean bought;
        if (bought = this.adjustMoney(-cost, true, false)) {
            this.unlockMask &= ~(1L << itemIndex);
            Lot.instance.loadObjects();
            // Objects 10 and 18 need facing 1 after the reload.
            if (itemIndex == 10 || itemIndex == 18) {
                Lot.instance.getObjectById(itemIndex).setFacing(1);
            }

            this.unlockedEvents.removeElement(new Integer(itemIndex));
            if (isHouse != 0) {
                this.showLogo();
                this.setButtons(false, false);
                GameCanvas.canvas.repaint();

                for (int i = 0; i < 6; ++i) {
                    if (this.actors[i] != null) {
                        this.removeActor(i);
                    }
                }

                ++this.houseIndex;
                this.loadLayout();
                this.spawnActor();
                Lot.instance.addObject(this.actor);
                this.saveFlags |= 16384;
                switch (itemIndex) {
                    case 3:
                        this.unlockedEvents.addElement(new Integer(25));
                        break;
                    case 4:
                        this.unlockedEvents.addElement(new Integer(27));
                        this.unlockedEvents.addElement(new Integer(30));
                        break;
                    case 5:
                        this.unlockedEvents.addElement(new Integer(32));
                        this.unlockedEvents.addElement(new Integer(33));
                        break;
                    case 6:
                        this.unlockedEvents.addElement(new Integer(35));
                        break;
                    default:
                        break;
                }

                SimsApp.currentImage = GameUtils.loadImage("in_game_menus/Soc_Default", true);
            } else {
                switch (itemIndex) {
                    case 8:
                        this.clearWant(298);
                        break;
                    case 10:
                        this.clearWant(299);
                        break;
                    case 18:
                        this.clearWant(300);
                        break;
                    case 22:
                        this.clearWant(301);
                        break;
                    case 25:
                        this.clearWant(302);
                        break;
                    case 27:
                        this.clearWant(303);
                        break;
                    case 30:
                        this.clearWant(304);
                        break;
                    case 32:
                        this.clearWant(305);
                        break;
                    case 33:
                        this.clearWant(306);
                        break;
                    case 35:
                        this.clearWant(307);
                        break;
                    default:
                        break;
                }
            }
        }

        return bought;
    }

    /**
     * True with chance max(0, (level << 12) - skill 6) × 409 / 4096 out of 4096, about 10 percent
     * per skill level short. Level 3 with skill 0 gives 12288 × 409 >> 12 = 1227, about 30
     * percent; skill level 3 or more gives 0.
     */
    private boolean rollBreakdown(int level) {
        int scaled;
        int gap;
        int roll;
        if ((gap = Math.max(0, (scaled = level << 12) - this.needLevels[6])) * 409 >> 12
                > ((roll = GameUtils.random.nextInt()) & 4095)) {
            return true;
        }
        return false;
    }

    /**
     * Extra object for an action: 9 uses the broken one (8 or 12, by saveFlags bits 4 and 8), 16
     * uses 17 and 25 uses 34; anything else gives -1.
     */
    private int getSecondTargetGuid(int slot) {
        switch (slot) {
            case 9:
                if ((this.saveFlags & 4) != 0) {
                    return 8;
                }

                if ((this.saveFlags & 8) != 0) {
                    return 12;
                }
                break;
            case 16:
                return 17;
            case 25:
                return 34;
            default:
                break;
        }

        return -1;
    }

    /**
     * Steps the running object action through runActionStep with per-object arguments: money cost
     * on arrival, approach, intro, outro and loop animations, variant, times and sound. Actions
     * 15, 26 (phase 0 only), 27, 28 and 30 cancel once if needs fall too low. When done, applies
     * the result and ends the action. 38 never finishes here, and unknown guids finish at once.
     */
    private void dispatchActionUpdate() {
        boolean done = false;
        switch (this.currentAction) {
            case 7:
                // For example, object 7 costs 5 money once reached.
                done = this.runActionStep(this.currentTarget, -5, true, -1, -1, 6, 3, -1, -1, -1);
                this.flags |= 32768;
                break;
            case 8:
                done = this.runActionStep(this.currentTarget, -15, true, -1, -1, 6, 3, -1, -1, -1);
                break;
            case 9:
                done = this.runActionStep(this.secondTarget, 0, true, -1, -1, 6, 5, -1, -1, -1);
                // The target is taken off the lot once during the repair; undoAction puts it back.
                if ((this.flags & 1048576) == 0) {
                    this.flags |= 1048576;
                    this.currentTarget.detachFromScene(Lot.instance);
                }
                break;
            case 10:
                done = this.runActionStep(this.currentTarget, -1, true, -1, -1, 6, 3, -1, -1, -1);
                break;
            case 12:
                done = this.runActionStep(this.currentTarget, -10, true, -1, -1, 6, 3, -1, -1, -1);
                break;
            case 14:
            case 37:
                done = this.runActionStep(this.currentTarget, 0, false, 0, 1, -1, 0, -1, -1, -1);
                break;
            case 15:
                if ((this.flags & 8388608) == 0 && !this.needsSatisfied(false)) {
                    this.cancelCurrentAction();
                    this.flags |= 8388608;
                    break;
                }

                done = this.runActionStep(this.currentTarget, 0, true, -1, -1, 7, 0, -1, -1, -1);
                break;
            case 16:
                done = this.runActionStep(this.secondTarget, 0, false, 9, 10, -1, 0, -1, -1, -1);
                // The actor shifts one tile left once during the intro; undoAction shifts it back.
                if (this.actionMode == 9 && (this.flags & 4194304) == 0) {
                    this.actor.setX(this.actor.positionX - 1);
                    this.flags |= 4194304;
                }
                break;
            case 17:
                done = this.runActionStep(this.currentTarget, 0, false, 9, 10, -1, 0, -1, -1, -1);
                if (this.actionMode == 9 && (this.flags & 2097152) == 0) {
                    this.actor.setX(this.actor.positionX - 1);
                    this.flags |= 2097152;
                }

                // While looping, bit 64 runs the fast sleep clock.
                if (this.actionMode == 1) {
                    this.flags |= 64;
                } else {
                    this.flags &= ~64;
                }

                // Alarm armed by object 18: at 10:00 without a job, or at the hour before the
                // shift, it rings and cancels the sleep.
                if ((this.saveFlags & 2) != 0 && this.minute == 0) {
                    int reached = 0;
                    if (this.currentJob == -1) {
                        if (this.hour == 10) {
                            reached = 1;
                        }
                    } else if (this.hour == this.jobTable[this.currentJob][1] - 1) {
                        reached = 1;
                    }

                    if (reached != 0) {
                        this.actionTimer = -1;
                        this.saveFlags &= ~2;
                        this.playSfx(31, 5);
                        this.cancelCurrentAction();
                    }
                }
                break;
            case 18:
                done = this.runActionStep(this.currentTarget, 0, true, -1, -1, 2, 0, -1, -1, 39);
                break;
            case 19:
                done = this.runActionStep(this.currentTarget, 0, false, 0, 1, -1, 1, -1, -1, -1);
                break;
            case 20:
                done = this.runActionStep(this.currentTarget, 0, true, -1, -1, 2, 0, -1, -1, -1);
                break;
            case 21:
                done = this.runActionStep(this.currentTarget, 0, true, -1, -1, 6, 2, -1, -1, -1);
                break;
            case 22:
            case 35:
                done = this.runActionStep(this.currentTarget, 0, true, -1, -1, 6, 2, -1, -1, -1);
                break;
            case 23:
                if (this.actionPhase == 0) {
                    done = this.runActionStep(this.currentTarget, 0, true, -1, -1, 2, 0, -1, -1, 39);
                } else {
                    done = this.runActionStep(this.currentTarget, 0, false, -1, -1, 4, 0, -1, -1, -1);
                }
                break;
            case 24:
                if (this.actionPhase == 0) {
                    done = this.runActionStep(this.currentTarget, 0, false, 0, 1, -1, 0, -1, -1, -1);
                } else {
                    done = this.runActionStep(this.currentTarget, 0, false, 9, 10, -1, 0, -1, -1, -1);
                    if (this.actionMode == 1) {
                        this.flags |= 64;
                    } else {
                        this.flags &= ~64;
                    }
                }
                break;
            case 25:
                done = this.runActionStep(this.secondTarget, 0, false, 0, 1, -1, 0, -1, -1, -1);
                break;
            case 26:
                if (this.actionPhase == 0) {
                    if ((this.flags & 8388608) == 0 && !this.needsSatisfied(false)) {
                        this.cancelCurrentAction();
                        this.flags |= 8388608;
                    } else {
                        done = this.runActionStep(this.currentTarget, 0, true, 2, 2, 6, 7, -1, -1, -1);
                    }
                } else {
                    done = this.runActionStep(this.currentTarget, 0, true, 2, 2, 7, 0, -1, -1, -1);
                }
                break;
            case 27:
                if ((this.flags & 8388608) == 0 && !this.needsSatisfied(false)) {
                    this.cancelCurrentAction();
                    this.flags |= 8388608;
                } else {
                    done = this.runActionStep(this.currentTarget, 0, true, -1, -1, 6, 4, -1, -1, -1);
                }
                if ((this.flags & 524288) == 0 && !this.actor.hasPendingActions()) {
                    this.flags |= 524288;
                    this.currentTarget.detachFromScene(Lot.instance);
                }
                break;
            case 28:
                if ((this.flags & 8388608) == 0 && !this.needsSatisfied(false)) {
                    this.cancelCurrentAction();
                    this.flags |= 8388608;
                } else {
                    done = this.runActionStep(this.currentTarget, 0, true, -1, -1, 6, 6, -1, -1, -1);
                }
                break;
            case 29:
                done = this.runActionStep(this.currentTarget, 0, true, -1, -1, 6, 8, -1, -1, -1);
                break;
            case 30:
                if ((this.flags & 8388608) == 0 && !this.needsSatisfied(false)) {
                    this.cancelCurrentAction();
                    this.flags |= 8388608;
                } else {
                    done = this.runActionStep(this.currentTarget, 0, true, 0, 1, -1, 7, -1, -1, -1);
                }
                break;
            case 31:
                done = this.runActionStep(this.currentTarget, 0, false, -1, -1, 4, 0, -1, -1, -1);
                break;
            case 32:
                if (this.actionPhase == 0) {
                    done = this.runActionStep(this.currentTarget, 0, true, -1, -1, 6, 4, -1, -1, -1);
                } else {
                    done = this.runActionStep(this.currentTarget, 0, true, -1, -1, 2, 0, -1, -1, 39);
                }
                break;
            case 33:
                done = this.runActionStep(this.currentTarget, -2, true, -1, -1, 6, 3, -1, -1, -1);
                break;
            case 34:
                if (this.actionPhase == 0) {
                    done = this.runActionStep(this.currentTarget, 0, false, 0, 1, -1, 0, -1, -1, -1);
                }
                break;
            case 36:
                done = this.runActionStep(this.currentTarget, -10, true, -1, -1, 6, 3, -1, -1, -1);
                break;
            case 38:
                done = false;
                break;
            default:
                done = true;
                break;
        }

        // actionMode is 8 only on the frame the loop starts, so this runs once per use.
        if (this.actionMode == 8) {
            this.handleActionTick(false);
        }

        if (done) {
            this.applyActionEffect();
            this.endAction(true, false);
        }

    }

    /**
     * After a use, objects 8 and 12 may break (saveFlags 4 or 8, facing 1) with rollBreakdown odds
     * 3 and 1. Object 9 repairs whichever is broken and restores its facing to 0.
     */
    private void applyActionEffect() {
        switch (this.currentAction) {
            case 8:
                if (this.rollBreakdown(3)) {
                    this.saveFlags |= 4;
                    this.currentTarget.setFacing(1);
                    return;
                }
                break;
            case 9:
                if ((this.saveFlags & 4) != 0) {
                    this.saveFlags &= ~4;
                } else if ((this.saveFlags & 8) != 0) {
                    this.saveFlags &= ~8;
                }

                this.secondTarget.setFacing(0);
                break;
            case 12:
                if (this.rollBreakdown(1)) {
                    this.saveFlags |= 8;
                    this.currentTarget.setFacing(1);
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Reverts what dispatchActionUpdate did while running: stops looping sounds, puts detached
     * objects back and undoes the one-tile shifts.
     */
    private void undoAction() {
        this.handleActionTick(true);
        switch (this.currentAction) {
            case 7:
                this.flags &= ~32768;
                return;
            case 9:
                if ((this.flags & 1048576) != 0) {
                    this.flags &= ~1048576;
                    this.currentTarget.attachToScene(Lot.instance);
                    return;
                }
                break;
            case 16:
                if ((this.flags & 4194304) != 0) {
                    this.actor.setX(this.actor.positionX + 1);
                    this.flags &= ~4194304;
                    return;
                }
                break;
            case 17:
                if ((this.flags & 2097152) != 0) {
                    this.actor.setX(this.actor.positionX + 1);
                    this.flags &= ~2097152;
                }
                break;
            case 27:
                if ((this.flags & 524288) != 0) {
                    this.flags &= ~524288;
                    this.currentTarget.attachToScene(Lot.instance);
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * With undo false, runs once when a loop starts; with undo true, when the action ends. Object
     * 18 arms the alarm. Objects 23 and 32 toggle a saveFlags bit in one phase and pick a looping
     * sound by that bit in the other. Objects 27 and 31 loop a sound.
     */
    private void handleActionTick(boolean undo) {
        switch (this.currentAction) {
            case 18:
                if (!undo) {
                    this.saveFlags |= 2;
                }
                break;
            case 23:
                if (this.actionPhase == 0) {
                    if (!undo) {
                        this.saveFlags ^= 1024;
                        return;
                    }
                    break;
                }
                this.queueActionChoice(36, 35, (this.saveFlags & 1024) != 0, undo);
                return;
            case 27:
                this.queueActionChoice(34, 0, true, undo);
                return;
            case 31:
                this.queueActionChoice(41, 42, (this.saveFlags & 2048) != 0, undo);
                return;
            case 32:
                if (this.actionPhase == 0) {
                    this.queueActionChoice(41, 42, (this.saveFlags & 2048) != 0, undo);
                    return;
                }

                if (!undo) {
                    this.saveFlags ^= 2048;
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Ends the current action. resetFrame hides skill progress, and stopActor cancels the player's
     * queue. The rest runs once per action because of bit 16777216, which state 10 clears when a
     * new action starts.
     */
    public final void endAction(boolean resetFrame, boolean stopActor) {
        if (resetFrame) {
            this.skillProgress = -1;
        }

        if (stopActor) {
            this.actor.cancelActions();
        }

        if ((this.flags & 16777216) == 0) {
            this.undoAction();
            if (this.currentAction == 38) {
                this.flags &= ~2048;
                this.walkingToDoor = false;
            }

            this.currentTarget = null;
            this.secondTarget = null;
            this.currentAction = -1;
            this.actionPhase = 0;
            this.actionMode = 5;
            this.flags &= ~(33554432 | 64);
        }

        this.flags |= 16777216;
    }

    /**
     * Cancels according to the current step: before the walk it sets mode 4, which finishes on the
     * next step; during the walk it ends at once; during the intro or loop it jumps to the outro.
     */
    private void cancelCurrentAction() {
        if (this.currentAction == 38) {
            this.endAction(true, true);
        }

        if (this.actionMode == 5) {
            this.actionMode = 4;
        } else if (this.actionMode == 0) {
            this.endAction(true, true);
        } else if (this.actionMode == 9 || this.actionMode == 6 || this.actionMode == 8 || this.actionMode == 1) {
            this.actionMode = 10;
        }

    }

    /**
     * On undo, stops the chosen sound; otherwise starts it once. Bit 2 of flags tracks that it is
     * playing.
     */
    private void queueActionChoice(int primary, int secondary, boolean useFirst, boolean undo) {
        int chosen = primary;
        if (!useFirst) {
            chosen = secondary;
        }

        if (undo) {
            GameUtils.stopSound(chosen);
            this.flags &= ~2;
        } else if ((this.flags & 2) == 0) {
            this.playSfx(chosen, -1);
            this.flags |= 2;
        }

    }

    /**
     * True when the id's bit is set. When the bit is clear, 9 is true with no breakdown, 12 and 8
     * with their breakdown bit, and 11 and 13 always. Ids of 0 and below give false.
     */
    public final boolean isUnlocked(int eventId) {
        boolean unlocked = false;
        if (eventId > 0 && !(unlocked = (this.unlockMask & 1L << eventId) != 0L)) {
            if (eventId == 9) {
                unlocked = (this.saveFlags & 12) == 0;
            } else if (eventId == 12) {
                unlocked = (this.saveFlags & 8) != 0;
            } else if (eventId == 8) {
                unlocked = (this.saveFlags & 4) != 0;
            } else if (eventId == 11) {
                unlocked = true;
            } else if (eventId == 13) {
                unlocked = true;
            }
        }

        return unlocked;
    }

    // State machine for using an object: walk there, play intro, loop while stats change, play outro.
    private boolean runActionStep(EdithObject target, int cost, boolean approach, int introAnim, int outroAnim,
                                  int loopAnim, int animVariant, int introTime, int outroTime, int sfx) {
        // Returns true on the frame the action completes, after queueing the last animation again
        // with false as the second argument.
        boolean finished = false;
        switch (this.actionMode) {
            case 0:
                // Once the walk is done, the action goes on only if the actor's stateFlags[9] is
                // not -1 and the cost can be paid; a message shows if it cannot.
                if (!this.actor.hasPendingActions()) {
                    if (this.actor.stateFlags[9] != -1 && this.adjustMoney(cost, true, true)) {
                        this.actionMode = 9;
                        break;
                    }
                    finished = true;
                }
                break;
            case 8:
                if (sfx != -1) {
                    this.playSfx(sfx, 1);
                }

                if (loopAnim != -1) {
                    this.actor.queueActionId(loopAnim, true, animVariant);
                }

                this.startActionTimer();
                this.actionMode = 1;
            // Mode 8 falls through, so the loop's first step runs in the same frame.
            case 1: {
                boolean ready;
                // The loop ends when updateNeeds signals it and either loop animation 4 is in use
                // or the current animation has finished.
                if ((ready = this.updateNeeds(true, true)) && (loopAnim == 4 || !this.actor.isAnimating())) {
                    this.actionMode = 10;
                }
                break;
            }
            case 5:
                this.actor.queueTalkTo(target);
                this.actionMode = 0;
                // Objects 16 and 17 are used from where the actor stands, turning to facing 3.
                if (target.guid != 17 && target.guid != 16) {
                    this.actor.queueApproach(target, approach);
                    break;
                }
                this.actor.queueFaceTarget(3);
                break;
            case 6:
                // A timer of 0 or more times the intro; a negative one waits for the animation
                // instead.
                if (this.actionTimer >= 0) {
                    this.actionTimer = (int) (this.actionTimer - this.frameDelta);
                    if (this.actionTimer < 0) {
                        this.actionMode = 8;
                    }
                    break;
                }
                if (!this.actor.isAnimating()) {
                    this.actionMode = 8;
                }
                break;
            case 7:
                if (this.actionTimer >= 0) {
                    this.actionTimer = (int) (this.actionTimer - this.frameDelta);
                    if (this.actionTimer < 0) {
                        finished = true;
                    }
                    break;
                }
                if (!this.actor.isAnimating()) {
                    finished = true;
                }
                break;
            case 9:
                if (introAnim != -1) {
                    this.actor.queueActionId(introAnim, true, animVariant);
                    this.actionTimer = introTime;
                    this.actionMode = 6;
                    break;
                }
                this.actionMode = 8;
                break;
            // Without an outro animation, plays action 6 and finishes.
            case 10:
                if (outroAnim != -1) {
                    this.actor.queueActionId(outroAnim, true, -1);
                    this.actionTimer = outroTime;
                    this.actionMode = 7;
                    break;
                }
                this.actor.queueActionId(6, true, -1);
                finished = true;
                break;
            default:
                finished = true;
                break;
        }

        if (finished) {
            if (outroAnim != -1) {
                this.actor.queueActionId(outroAnim, false, -1);
            } else if (loopAnim != -1) {
                this.actor.queueActionId(loopAnim, false, -1);
            } else if (introAnim != -1) {
                this.actor.queueActionId(introAnim, false, -1);
            }
        }

        return finished;
    }

    /**
     * Loads the chosen phase's duration and restarts the per-second counter.
     */
    private void startActionTimer() {
        int row = this.currentAction - 7;
        this.optionTimeLeft = this.optionEffects[row][this.actionPhase][0];
        this.effectTime = 0;
    }

    /**
     * Keeps the looping sound 31 and saveFlags bit 16 in step with the breakdown bits 4 and 8;
     * once both are cleared, the smoke count resets.
     */
    private void updateSmoke() {
        if ((this.saveFlags & 16) == 0) {
            if ((this.saveFlags & 12) != 0) {
                this.playSfx(31, 0);
                this.saveFlags |= 16;
            }
        } else if ((this.saveFlags & 12) == 0) {
            GameUtils.stopSound(31);
            this.saveFlags &= ~16;
            this.smokeCount = 0;
        }

    }

    /**
     * Object 38 always counts as locked; others count as locked when their unlockMask bit is
     * clear.
     */
    public final boolean isLocked(int itemId) {
        if (itemId == 38) {
            return true;
        }
        if ((this.unlockMask & 1L << itemId) == 0L) {
            return true;
        }
        return false;
    }
}
