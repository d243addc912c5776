/*
 * Paints the game's fixed 240x320 screen and turns key events into bit masks that the game loop
 * reads once a frame. Key callbacks, on the event thread, OR bits into keysDown and keysHit. flush
 * copies them into frameDown and frameHit, which isKeyPressed and getKeyState read, so the loop
 * must call flush each frame for presses to show. Every method touching these masks is
 * synchronized on the canvas. paint chooses what to draw from ready, SimsApp's state and its
 * static images, then lays the overlays on top.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public static GameCanvas canvas;

    public String loadingText;
    public boolean ready;

    /**
     * Null until setLanguage runs, so getString fails before then; index n is the file's line n,
     * counted from zero.
     */
    private String[] strings;

    // key bits: held now, pressed since the last frame ended, and both as seen by the current frame
    private int keysDown;
    private int keysHit;
    private int frameDown;
    private int frameHit;

    // the panel under the lot shows the skills instead of the needs
    private boolean showSkills;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final String getString(int id) {
        return strings[id];
    }

    // reads /lang/<code>.txt: one text a line, line n holding text n
    public final void setLanguage(String code) {
        Vector lines = new Vector();
        // If the file cannot be opened or read, nothing is added and strings becomes an empty
        // array, so every getString then throws.
        try {
            InputStream in = GameUtils.openResourceStream("/lang/" + code + ".txt");
            String text = new String(GameUtils.readAllBytes(in), "UTF-8");
            in.close();
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lines.addElement(text.substring(start, i));
                    start = i + 1;
                }
            }
        } catch (Exception ex) {
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    public final synchronized boolean isKeyPressed(int bit) {
        // A key pressed and released between two flushes still counts here for one frame, because
        // keysHit keeps its bit after the release.
        return (frameHit & bit) != 0;
    }

    // 2 in the first frame a key is down, 8 while it stays down, 0 otherwise
    public final synchronized int getKeyState(int bit) {
        // A new press wins over holding, so the first frame a key is down gives 2 even though its
        // down bit is set too.
        if ((frameHit & bit) != 0) {
            return 2;
        }
        return (frameDown & bit) != 0 ? 8 : 0;
    }

    // ends a frame: the keys pressed since the last one are seen by the next frame (the game always passes false)
    public final synchronized void flush(boolean unused) {
        frameHit = keysHit;
        frameDown = keysDown;
        // keysHit is cleared so that a press counts for one frame only; keysDown is kept, so a
        // held key stays held.
        keysHit = 0;
    }

    public final synchronized void reset() {
        keysDown = 0;
        keysHit = 0;
        frameDown = 0;
        frameHit = 0;
    }

    public final void handleExtraKey() {
        showSkills = !showSkills;
    }

    /**
     * Specific key codes are tried before game actions, so the digit keys 2, 8, 4, 6 and 5 give
     * the same bits as up, down, left, right and fire. A code matching neither gives 0, which
     * leaves the masks unchanged.
     */
    private int getKeyBit(int keyCode) {
        switch (keyCode) {
            case -6:
                return 512;
            case -7:
                return 1024;
            case Canvas.KEY_POUND:
                return 2048;
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM8:
                return 2;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM6:
                return 8;
            case Canvas.KEY_NUM5:
                return 256;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.FIRE:
                return 256;
            default:
                return 0;
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        int bit = getKeyBit(keyCode);
        keysDown |= bit;
        keysHit |= bit;
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Only the held bit is cleared; the press bit stays until flush, so short taps are not
        // lost.
        keysDown &= ~getKeyBit(keyCode);
    }

    // some phones send a second # as a repeat only: it still switches the panel
    protected final void keyRepeated(int keyCode) {
        if (keyCode == Canvas.KEY_POUND) {
            keyPressed(keyCode);
        }
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (!ready) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (loadingText != null) {
                g.setColor(0xffffff);
                g.drawString(loadingText, 120, 160, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        SimsApp app = SimsApp.app;
        if (app.state == 9 || app.state == 10) {
            Lot.instance.paintLot(g);
            Lot.instance.paintTooltip(g);
            paintPanel(g, app);
        } else {
            if (SimsApp.currentImage != null) {
                g.drawImage(SimsApp.currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (app.state == 7 && app.actor != null) {
                SpriteNode sprite = app.actor.billboard;
                // The actor is centred across and stands with its feet at y 112: a sprite 40 wide
                // and 80 high is drawn from (100, 32).
                app.actor.draw(g, 120 - sprite.imageWidth / 2, 112 - sprite.imageHeight);
            }
        }
        // The length of arrowLeftImages bounds both draws, so the right-arrow arrays and both
        // position arrays must be at least as long.
        for (int i = 0; i < SimsApp.arrowLeftImages.length; i++) {
            if (SimsApp.arrowLeftImages[i] != null) {
                g.drawImage(SimsApp.arrowLeftImages[i], SimsApp.arrowLeftPos[i][0], SimsApp.arrowLeftPos[i][1], Graphics.TOP | Graphics.LEFT);
            }
            if (SimsApp.arrowRightImages[i] != null) {
                g.drawImage(SimsApp.arrowRightImages[i], SimsApp.arrowRightPos[i][0], SimsApp.arrowRightPos[i][1], Graphics.TOP | Graphics.LEFT);
            }
        }
        if (SimsApp.thoughtImage != null) {
            g.drawImage(SimsApp.thoughtImage, SimsApp.thoughtX, SimsApp.thoughtY, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < app.menuItems.length; i++) {
            if (app.menuItems[i] != null) {
                app.menuItems[i].render(g);
            }
        }
        // the splash and paused screens show only their image and labels
        if (app.state != 0 && app.state != 1 && app.state != 14) {
            DialogBox.paint(g);
        }
        // the phone rings: rings around a dot under the clock
        g.setColor(0xfbed05);
        // Ring i is a circle of diameter 10*i centred on (120, 34); ringCount 3 draws diameters
        // 10, 20 and 30, and ringCount 0 draws none.
        for (int i = 1; i <= app.ringCount; i++) {
            g.drawArc(120 - 5 * i, 34 - 5 * i, 10 * i, 10 * i, 0, 360);
        }
    }

    // the panel under the lot: money, then the six needs or the five skills
    private void paintPanel(Graphics g, SimsApp app) {
        g.setColor(0x203040);
        g.fillRect(0, 258, 240, 62);
        // A negative skillProgress hides the bar; otherwise it fills (p + 1) * 10 pixels, so 0
        // shows 10 and 9 fills all 100 inside the frame.
        if (app.skillProgress >= 0) {
            g.setColor(0xffffff);
            g.drawRect(4, 261, 101, 7);
            g.fillRect(5, 262, (app.skillProgress + 1) * 10, 6);
        }
        if ((app.flags & 4) != 0) {
            GameUtils.drawScoreWithIcon(g, app.money, 236, 260, 0xfbed05, Graphics.TOP | Graphics.RIGHT);
        }
        int count = showSkills ? 5 : 6;
        for (int i = 0; i < count; i++) {
            // Three columns 78 pixels apart and two rows 22 apart: entry 4 sits at (82, 298).
            int x = 4 + (i % 3) * 78;
            int y = 276 + (i / 3) * 22;
            // Needs run from 0 to 5120 and skill levels from 0 to 5, and both scale to a 40-pixel
            // bar: need 2560 gives 20, level 3 gives 24.
            int fill = showSkills ? app.getStatLevel(6 + i) * 40 / 5 : app.getStat(i) * 40 / 5120;
            g.setColor(0xffffff);
            g.drawString(String.valueOf(i + 1), x, y, Graphics.TOP | Graphics.LEFT);
            g.drawRect(x + 10, y + 2, 41, 9);
            // A need bar under 10 pixels, meaning a need below 1280, turns red; 1279 * 40 / 5120
            // gives 9.
            g.setColor(showSkills ? 0x40a0ff : fill < 10 ? 0xff4020 : 0x40e040);
            g.fillRect(x + 11, y + 3, fill, 8);
        }
    }
}
