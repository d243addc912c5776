import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real SimsApp from a JAD in MicroEmulator's headless phone; reads its fields and presses its keys. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            EXTRA = '#';

    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game from a JAD holding the shipped properties and the given extra lines. */
    public static Phone start(String... jadLines) throws Exception {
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
        String classes = new File(Phone.class.getResource("/SimsApp.class").toURI()).getParent();
        final String[] args = {"--resizableDevice", "240", "320", "--appclasspath", classes,
                "--propertiesjad", jad.getPath(), "SimsApp"};
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Thread phone = new Thread(() -> Headless.main(args), "phone");
        phone.setDaemon(true);
        phone.start();
        for (int i = 0; i < 200; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != previous && m.getClass().getName().equals("SimsApp")) {
                return new Phone(m);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("SimsApp did not start");
    }

    /** Starts an installed game and waits for the language menu. */
    public static Phone installed(String... jadLines) throws Exception {
        String[] lines = new String[jadLines.length + 1];
        lines[0] = "Installed-Properly: true";
        System.arraycopy(jadLines, 0, lines, 1, jadLines.length);
        Phone phone = start(lines);
        phone.waitState(24);
        return phone;
    }

    public Object get(String name) throws Exception {
        return get(midlet, name);
    }

    public static Object get(Object owner, String name) throws Exception {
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

    /** Waits until the game is in the given state. */
    public void waitState(int state) throws Exception {
        for (int i = 0; i < 300 && state() != state; i++) {
            Thread.sleep(50);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + ", expected " + state);
        }
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    public void press(int keyCode) throws Exception {
        Object canvas = Display.getDisplay(midlet).getCurrent();
        call(canvas, "keyPressed", keyCode);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(200);
    }

    public void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }
}
