import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/** Starts the real SimsApp from a JAD in MicroEmulator's headless phone; reads its fields and presses its keys. */
public final class Phone {
    /**
     * The negative codes are the keys MicroEmulator passes for the arrows, fire and soft keys.
     * EXTRA is the character code of '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            EXTRA = '#';

    public final MIDlet midlet;
    /** The URLs the game asked the host to open (platformRequest). */
    public final List<String> urls = new ArrayList<>();

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game from a JAD holding the shipped properties and the given extra lines. */
    public static Phone start(String... jadLines) throws Exception {
        // A fresh JAD for each start, removed when the JVM exits.
        File jad = File.createTempFile("sims2", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: The Sims 2,,SimsApp\nMIDlet-Name: The Sims 2\nMIDlet-Version: 1.0.0\n"
                    + "MIDlet-Vendor: Sims 2 Mobile\nMicroEdition-Profile: MIDP-2.0\n"
                    + "MicroEdition-Configuration: CLDC-1.1\nBUY-URI: http://localhost/sims2\n");
            for (String line : jadLines) {
                out.write(line + "\n");
            }
        }
        // The game's classes are loaded from the directory holding SimsApp.class.
        String classes = new File(Phone.class.getResource("/SimsApp.class").toURI()).getParent();
        final String[] args = {"--resizableDevice", "240", "320", "--appclasspath", classes,
                "--propertiesjad", jad.getPath(), "SimsApp"};
        // The MIDlet already current is remembered so that an earlier start is not taken for the
        // new one.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // Headless.main does not return while the phone runs, so it gets its own daemon thread.
        // That thread never keeps the test JVM alive.
        Thread phone = new Thread(() -> Headless.main(args), "phone");
        phone.setDaemon(true);
        phone.start();
        // Polls for up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != previous && m.getClass().getName().equals("SimsApp")) {
                Phone started = new Phone(m);
                MicroEmulator host = MIDletBridge.getMicroEmulator();
                // Every host call is forwarded unchanged; platformRequest URLs are also recorded
                // in urls first.
                MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                        new Class<?>[] {MicroEmulator.class}, (proxy, method, values) -> {
                            if (method.getName().equals("platformRequest")) {
                                started.urls.add((String) values[0]);
                            }
                            return method.invoke(host, values);
                        }));
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("SimsApp did not start");
    }

    /** Starts an installed game and waits for the language menu. */
    public static Phone installed(String... jadLines) throws Exception {
        // "Installed-Properly: true" always comes first, ahead of the caller's lines.
        String[] lines = new String[jadLines.length + 1];
        lines[0] = "Installed-Properly: true";
        System.arraycopy(jadLines, 0, lines, 1, jadLines.length);
        Phone phone = start(lines);
        phone.waitState(24);
        return phone;
    }

    /** Picks the first language (English) and skips both splash screens: the title menu. */
    public Phone title() throws Exception {
        press(FIRE);
        // Zeroing stateStartTime each 100 ms ends each timed splash screen at once. This is tried
        // 20 times at most.
        for (int i = 0; i < 20 && state() != 5; i++) {
            set("stateStartTime", 0L);
            Thread.sleep(100);
        }
        waitState(5);
        return this;
    }

    /** From the title menu: New game, through the operator screen, the introduction and Create a Sim, to the lot. */
    public Phone lot() throws Exception {
        choose(1);
        waitState(19);
        press(FIRE);
        waitState(6);
        press(FIRE);
        waitState(7);
        press(FIRE);
        return moveIn();
    }

    /** Waits for the lot and reads the messages of the first two goals away. */
    public Phone moveIn() throws Exception {
        waitState(9);
        // Reads dialogs away until phase reaches 2 and none is shown, for at most 40 × 50 ms.
        for (int i = 0; i < 40 && ((int) get("phase") < 2 || (boolean) statics("DialogBox", "dialogVisible")); i++) {
            if ((boolean) statics("DialogBox", "dialogVisible")) {
                press(FIRE);
            }
            Thread.sleep(50);
        }
        return this;
    }

    /** Lets the Sim starve on the lot: waits for the hunger crisis [101] and reads its message away. */
    public void starve() throws Exception {
        ((short[]) get("needLevels"))[0] = 0;
        set("crisisCheckDelay", 0);
        // A wrapped message shows only its first line, so a match is a prefix of text 101. This
        // waits up to 5 s.
        for (int i = 0; i < 100 && !string(101).startsWith((String) lines().get(0)); i++) {
            Thread.sleep(50);
        }
        if (!string(101).startsWith((String) lines().get(0))) {
            throw new AssertionError("no hunger crisis");
        }
        // The new message drops keys from its first frame, so a few frames pass before FIRE.
        frames(3);
        press(FIRE);
    }

    /** Moves the cursor of the current menu down to the entry and picks it with fire. */
    public void choose(int entry) throws Exception {
        // Gives up after 12 DOWN presses and then fires on whatever entry is selected.
        for (int i = 0; i < 12 && (int) get(statics("DialogBox", "currentDialog"), "selectedIndex") != entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Text number id in the language of the game. */
    public String string(int id) throws Exception {
        return (String) call(statics("GameCanvas", "canvas"), "getString", id);
    }

    /** The lines of the current dialog. */
    public List<?> lines() throws Exception {
        return (List<?>) get(statics("DialogBox", "currentDialog"), "lines");
    }

    /** The text of a label of the screen (SimsApp.menuItems). */
    public String label(int index) throws Exception {
        Object item = ((Object[]) get("menuItems"))[index];
        // Null when the slot is empty. The lines are joined with no separator.
        return item == null ? null : String.join("", (List<String>) get(item, "lines"));
    }

    public boolean hasStore(String name) {
        String[] stores = MIDletBridge.getRecordStoreManager().listRecordStores();
        // A null list counts as no stores.
        return stores != null && Arrays.asList(stores).contains(name);
    }

    /** Whether the MIDlet has left (waits a while for it). */
    public boolean destroyed() throws Exception {
        // Waits up to 100 × 50 ms = 5 s for another MIDlet, or none, to become current.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The host pauses the MIDlet (true) or starts it again (false). */
    public void pause(boolean pause) throws Exception {
        if (pause) {
            MIDletBridge.getMIDletAccess(midlet).pauseApp();
        } else {
            MIDletBridge.getMIDletAccess(midlet).startApp();
        }
        // Lets the game handle the pause or resume before the test reads its state.
        Thread.sleep(200);
    }

    public Object get(String name) throws Exception {
        return get(midlet, name);
    }

    public static Object get(Object owner, String name) throws Exception {
        // Passing a Class reads a static field; for static fields the object argument is ignored.
        return field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name).get(owner);
    }

    public void set(String name, Object value) throws Exception {
        field(midlet.getClass(), name).set(midlet, value);
    }

    public Object statics(String className, String name) throws Exception {
        return get(type(className), name);
    }

    public Class<?> type(String className) throws Exception {
        return Class.forName(className, true, midlet.getClass().getClassLoader());
    }

    public Object call(String name, Object... args) throws Exception {
        return call(midlet, name, args);
    }

    /**
     * Takes the first method, up the superclass chain, whose name and argument count match.
     * Overloads with the same count are not told apart.
     */
    public static Object call(Object owner, String name, Object... args) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Climbs the superclasses, so private fields declared higher up are found too.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public int state() throws Exception {
        return (Integer) get("state");
    }

    /** Waits until the game is in the given state, and a few frames more: a menu drops the keys of its first frame. */
    public void waitState(int state) throws Exception {
        // Waits up to 300 × 50 ms = 15 s.
        for (int i = 0; i < 300 && state() != state; i++) {
            Thread.sleep(50);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + ", expected " + state);
        }
        frames(3);
    }

    /** Presses a key, waits until a frame of the game has seen it, releases it and lets the game run a few frames. */
    public void press(int keyCode) throws Exception {
        Object canvas = Display.getDisplay(midlet).getCurrent();
        call(canvas, "keyPressed", keyCode);
        // Keeps the key down until keysHit and frameHit are both zero again, for at most 1 s. Only
        // then is it released.
        for (int i = 0; i < 100 && (int) get(canvas, "keysHit") + (int) get(canvas, "frameHit") != 0; i++) {
            Thread.sleep(10);
        }
        call(canvas, "keyReleased", keyCode);
        frames(3);
    }

    /** Lets the game run some frames (a new menu drops the keys of its first frame). */
    public void frames(int count) throws Exception {
        // A frame counts when lastFrameTime changes. This stops early if the MIDlet leaves, and
        // after 4 s it returns without error even if fewer frames came.
        for (int i = 0; i < 200 && count > 0 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Object frame = get("lastFrameTime");
            Thread.sleep(20);
            if (!frame.equals(get("lastFrameTime"))) {
                count--;
            }
        }
    }

    public void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }
}
