import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/** Plays a new game up to the first lot, and the moves on the lot that the tests share. */
public final class Lots {
    private Lots() {
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Language, splashes (shortened), New game, operator screen, introduction, Create a Sim: the first lot. */
    public static Phone newLot() throws Exception {
        Phone phone = Phone.installed().title();
        choose(phone, 1); // New game
        // The press is repeated, since one made before the state takes keys is lost.
        step(phone, 19, Phone.FIRE); // the operator screen
        step(phone, 6, Phone.FIRE); // the introduction
        phone.waitState(7);
        // Seeded before the Sim is made, so the first wants are the same each game.
        seed(phone, 0); // the same wants each game
        step(phone, 7, Phone.FIRE); // Create a Sim
        phone.waitState(9);
        within(3000, () -> dialogShown(phone)); // the welcome
        return phone;
    }

    /** A new lot with its welcome dismissed and the tutorial moved past its end. */
    public static Phone quietLot() throws Exception {
        Phone phone = newLot();
        // Phase 34 is past the last tutorial step, so no tutorial dialog comes up.
        phone.set("phase", 34);
        dismiss(phone);
        return phone;
    }

    /** Waits for a state, then presses a key until the state changes. */
    public static void step(Phone phone, int state, int key) throws Exception {
        phone.waitState(state);
        // Up to five presses, each followed by a second's wait for the state to change.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            phone.press(key);
            if (within(1000, () -> phone.state() != state)) {
                return;
            }
        }
        throw new AssertionError("state " + state + " stays");
    }

    /** Waits up to the given time for the check to hold; false if it never did. */
    public static boolean within(long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs at least once, even with no time given, and is polled every 30 ms.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(30);
        }
        return true;
    }

    public static void await(long millis, String what, Check check) throws Exception {
        if (!within(millis, check)) {
            throw new AssertionError("no " + what);
        }
    }

    public static boolean dialogShown(Phone phone) throws Exception {
        return (Boolean) phone.statics("DialogBox", "dialogVisible");
    }

    /** The text of the dialog shown last, its lines joined. */
    public static String dialog(Phone phone) throws Exception {
        return join((Vector<?>) Phone.get(phone.statics("DialogBox", "currentDialog"), "lines"));
    }

    static String join(Vector<?> lines) {
        StringBuilder text = new StringBuilder();
        for (Object line : lines) {
            text.append(' ').append(line);
        }
        // Runs of whitespace become one space, so wrapped lines compare equal to the text.
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    /** Text n of the language chosen, with ~0 filled in. */
    public static String text(Phone phone, int id, String... values) throws Exception {
        String text = phone.string(id);
        for (int i = 0; i < values.length; i++) {
            // Placeholder ~i takes values[i].
            text = text.replace("~" + i, values[i]);
        }
        // The same whitespace rule as join, so expect can compare the two with equals.
        return text.replaceAll("\\s+", " ").trim();
    }

    /** Waits for a dialog showing text n, then dismisses it with fire. */
    public static void expect(Phone phone, int id, String... values) throws Exception {
        String text = text(phone, id, values);
        await(10000, "dialog [" + id + "] " + text, () -> dialogShown(phone) && dialog(phone).equals(text));
        close(phone);
    }

    /** Presses fire until the dialog shown goes. */
    public static void close(Phone phone) throws Exception {
        Object shown = phone.statics("DialogBox", "currentDialog");
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.FIRE);
            // Done when the dialog is gone or another one has replaced it.
            if (within(500, () -> !dialogShown(phone) || phone.statics("DialogBox", "currentDialog") != shown)) {
                return;
            }
        }
        throw new AssertionError("the dialog stays: " + dialog(phone));
    }

    /** Presses fire until no dialog is shown, nor comes within a few frames. */
    public static void dismiss(Phone phone) throws Exception {
        for (int i = 0; i < 20; i++) {
            // Done once no dialog has shown for 300 ms; after 20 presses the dialog counts as
            // stuck.
            if (!within(300, () -> dialogShown(phone))) {
                return;
            }
            phone.press(Phone.FIRE);
        }
        throw new AssertionError("a dialog stays: " + dialog(phone));
    }

    /** The text of label i of the screen (SimsApp.menuItems), or null. */
    public static String label(Phone phone, int i) throws Exception {
        Object item = ((Object[]) phone.get("menuItems"))[i];
        return item == null ? null : join((Vector<?>) Phone.get(item, "lines"));
    }

    public static void seed(Phone phone, long seed) throws Exception {
        // The game's shared Random is replaced, so all later draws repeat with the seed.
        phone.type("GameUtils").getField("random").set(null, new Random(seed));
    }

    public static Object lot(Phone phone) throws Exception {
        return phone.statics("Lot", "instance");
    }

    public static Object actor(Phone phone) throws Exception {
        return phone.get("actor");
    }

    public static Object object(Phone phone, int guid) throws Exception {
        return Phone.call(lot(phone), "getObjectById", guid);
    }

    public static Object visitor(Phone phone, int slot) throws Exception {
        return ((Object[]) phone.get("actors"))[slot];
    }

    public static String at(Object obj) throws Exception {
        return Phone.get(obj, "positionX") + "," + Phone.get(obj, "positionY");
    }

    /** Element i of an array field of the game (needLevels, relationshipLevels, ...). */
    public static int get(Phone phone, String field, int i) throws Exception {
        return ((Number) Array.get(phone.get(field), i)).intValue();
    }

    public static void set(Phone phone, String field, int i, int value) throws Exception {
        Object array = phone.get(field);
        Class<?> type = array.getClass().getComponentType();
        // Array.set widens but never narrows, so an int must be cast first for short and byte
        // arrays.
        Array.set(array, i, type == short.class ? (Object) (short) value : type == byte.class ? (Object) (byte) value
                : type == long.class ? (Object) (long) value : (Object) value);
    }

    public static void clock(Phone phone, int day, int hour, int minute) throws Exception {
        phone.set("day", day);
        phone.set("hour", hour);
        phone.set("minute", minute);
    }

    /** Holds a key down for the given time. */
    public static void hold(Phone phone, int key, long millis) throws Exception {
        Object canvas = Display.getDisplay(phone.midlet).getCurrent();
        Phone.call(canvas, "keyPressed", key);
        Thread.sleep(millis);
        Phone.call(canvas, "keyReleased", key);
        // The pause lets the release be seen by a frame before the next key.
        Thread.sleep(80);
    }

    public static int[] cameraTile(Phone phone) throws Exception {
        return (int[]) Phone.call(lot(phone), "getCameraTile");
    }

    /** Pans the camera with the arrow keys until the given tile is the one under the screen centre. */
    public static void panTo(Phone phone, int x, int y) throws Exception {
        Object lot = lot(phone);
        int[] goal = (int[]) phone.type("GameUtils").getMethod("projectIsometric", int.class, int.class)
                .invoke(null, x, y);
        for (int i = 0; i < 200; i++) {
            int[] tile = cameraTile(phone);
            // The camera is right when the goal point sits 120 across and 153 down from its
            // corner.
            int dx = goal[0] - 120 - (Integer) Phone.get(lot, "cameraX");
            int dy = goal[1] - 153 - (Integer) Phone.get(lot, "cameraY");
            // Done when the tile under the centre is the goal and the view is within 6 by 3 pixels
            // of it.
            if (tile[0] == x && tile[1] == y && Math.abs(dx) <= 6 && Math.abs(dy) <= 3) {
                return;
            }
            if (dialogShown(phone)) {
                throw new AssertionError("the camera cannot pan under: " + dialog(phone));
            }
            // Pan across only when dx is over 3 and at least twice dy; otherwise pan up or down.
            boolean across = Math.abs(dx) > 3 && Math.abs(dx) >= 2 * Math.abs(dy);
            int key = across ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
            // the view moves 6 pixels a frame while a key is held
            hold(phone, key, Math.max(0, (Math.abs(across ? dx : dy) - 8) * 5));
        }
        throw new AssertionError("the camera did not reach " + x + "," + y);
    }

    /** Walks the Sim to a free tile: the camera on it, fire. */
    public static void walkTo(Phone phone, int x, int y) throws Exception {
        panTo(phone, x, y);
        Object lot = lot(phone);
        // Fire on a free tile walks there; on an object it would open that object's options
        // instead.
        await(500, "free tile at " + x + "," + y, () -> Phone.get(lot, "hoverObject") == null);
        phone.press(Phone.FIRE);
    }

    /** Pans onto an object, or next to it, until its name shows. */
    public static void aim(Phone phone, Object obj) throws Exception {
        int x = (Integer) Phone.get(obj, "positionX");
        int y = (Integer) Phone.get(obj, "positionY");
        Object lot = lot(phone);
        // The object's own tile first, then the tiles around it, since a name may show only from
        // next to it.
        int[][] near = {{0, 0}, {0, 1}, {1, 0}, {-1, 0}, {0, -1}, {1, 1}};
        for (int[] d : near) {
            panTo(phone, x + d[0], y + d[1]);
            if (within(300, () -> Phone.get(lot, "hoverObject") == obj)) {
                return;
            }
        }
        throw new AssertionError("no name shows for " + obj);
    }

    /** Aims at an object, opens its options with fire and picks one. */
    public static void use(Phone phone, int guid, int option) throws Exception {
        aim(phone, object(phone, guid));
        phone.press(Phone.FIRE);
        // State 10 is the object's option menu; the lot (9) comes back once an option is picked.
        phone.waitState(10);
        choose(phone, option);
        phone.waitState(9);
    }

    /** Aims at a visitor and presses fire: the Sim walks over, and the social screen opens. */
    public static void talkTo(Phone phone, int slot) throws Exception {
        aim(phone, visitor(phone, slot));
        phone.press(Phone.FIRE);
        String chat = text(phone, 228);
        // State 12 with a dialog starting with text 228 is the social screen.
        await(10000, "social screen", () -> phone.state() == 12 && dialogShown(phone) && dialog(phone).startsWith(chat));
    }

    /** In the menu shown, moves down to an entry and picks it with fire. */
    public static void choose(Phone phone, int index) throws Exception {
        await(3000, "menu", () -> dialogShown(phone));
        Object menu = phone.statics("DialogBox", "currentDialog");
        // The pause gives the menu time to take keys before down is pressed.
        Thread.sleep(100);
        // Disabled entries are skipped, so an entry may never be reached; eight presses are the
        // limit.
        for (int i = 0; i < 8 && (Integer) Phone.get(menu, "selectedIndex") != index; i++) {
            phone.press(Phone.DOWN);
        }
        if ((Integer) Phone.get(menu, "selectedIndex") != index) {
            throw new AssertionError("entry " + index + " cannot be chosen in: " + dialog(phone) + ", at "
                    + Phone.get(menu, "selectedIndex") + ", disabled " + Phone.get(menu, "disabledIndices"));
        }
        close(phone);
    }

    /** Answers yes to the question shown: left picks yes, fire confirms. */
    public static void yes(Phone phone) throws Exception {
        await(3000, "question", () -> dialogShown(phone));
        Object question = phone.statics("DialogBox", "currentDialog");
        // Left is pressed until yes is lit, at most five times, then fire confirms it.
        for (int i = 0; i < 5 && !(Boolean) Phone.get(question, "confirmSelected"); i++) {
            phone.press(Phone.LEFT);
        }
        close(phone);
    }

    /** The right soft key, Game menu, then an entry of it: 0 Phone, 1 Wants, 2 Job, ... */
    public static void gameMenu(Phone phone, int entry) throws Exception {
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(22);
        choose(phone, 1);
        phone.waitState(11);
        choose(phone, entry);
    }

    /** A visitor the phone or the door would bring: the neighbour comes in at (18, 7) and walks to spot 39. */
    public static Object comeOver(Phone phone, int slot) throws Exception {
        Vector<Object> entry = new Vector<>();
        // The queue entry holds 0, the visitor slot, and the spot to walk to.
        entry.addElement(0);
        entry.addElement(slot);
        entry.addElement(39);
        ((Vector<Object>) phone.get("actionQueue")).addElement(entry);
        await(3000, "visitor", () -> visitor(phone, slot) != null);
        Object visitor = visitor(phone, slot);
        // The visitor counts as arrived once it has no actions left.
        await(8000, "visitor at a spot", () -> !(Boolean) Phone.call(visitor, "hasPendingActions"));
        return visitor;
    }
}
