/*
 * Drives a running game through the Lots and Phone helpers to check two things: the game clock and
 * need decay, and the crisis that each need raises when it runs out. A crisis is started by
 * writing a need and zeroing crisisCheckDelay, so the check runs on the next frames. The end of a
 * crisis is detected when the CRISIS bit in flags clears. The checks run one after another on one
 * phone, so each crisis must end before the next is started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Time and needs; the crises under it. */
public class NeedsTest {
    /**
     * Single-bit mask of the game's flags field; it stays set while a crisis runs.
     */
    static final int CRISIS = 134217728;

    @Test
    public void clockRunsAndNeedsDecay() throws Exception {
        Phone phone = Lots.quietLot();
        assertEquals(Lots.text(phone, 154), Lots.label(phone, 13)); // Monday
        // Gives all six needs a common start of 3000, so each need's drop can be compared with its
        // own rate.
        for (int i = 0; i < 6; i++) {
            Lots.set(phone, "needLevels", i, 3000);
        }
        int minute = (Integer) phone.get("minute");
        Thread.sleep(3200);
        int passed = (Integer) phone.get("minute") - minute;
        assertTrue("a game minute a second: " + passed, passed >= 2 && passed <= 4);
        // The minute is padded with a hand-written zero, so this matches only while the minute
        // stays below 10.
        assertEquals("6:0" + phone.get("minute") + Lots.text(phone, 161), Lots.label(phone, 12));
        // each game minute: hunger and bladder 12, energy 6, hygiene, social and fun 10
        int[] decay = {12, 6, 12, 10, 10, 10};
        // Hunger's drop, divided by its rate, gives the minutes that passed, which the other needs
        // are checked against. For example, hunger at 2964 gives 3 minutes, so energy must be 3000
        // - 6*3 = 2982.
        int minutes = (3000 - Lots.get(phone, "needLevels", 0)) / 12;
        assertTrue(minutes >= 2);
        for (int i = 0; i < 6; i++) {
            assertEquals("need " + i, 3000 - decay[i] * minutes, Lots.get(phone, "needLevels", i));
        }

        Object canvas = phone.statics("GameCanvas", "canvas");
        // The EXTRA key toggles the skills panel, so two presses return it to hidden.
        phone.press(Phone.EXTRA);
        assertEquals("the panel shows the skills", true, Phone.get(canvas, "showSkills"));
        phone.press(Phone.EXTRA);
        assertEquals(false, Phone.get(canvas, "showSkills"));
    }

    /** Empties a need and waits for the crisis check. */
    static void crisis(Phone phone, int need, int value, int text) throws Exception {
        Lots.set(phone, "needLevels", need, value);
        phone.set("crisisCheckDelay", 0);
        Lots.expect(phone, text);
    }

    static void over(Phone phone, int need) throws Exception {
        Lots.set(phone, "needLevels", need, 5000);
        Lots.await(5000, "end of crisis", () -> ((Integer) phone.get("flags") & CRISIS) == 0);
    }

    static int animation(Phone phone) throws Exception {
        return (Integer) Phone.get(Phone.get(Lots.actor(phone), "animation"), "animId");
    }

    @Test
    public void eachNeedHasItsCrisis() throws Exception {
        Phone phone = Lots.quietLot();
        crisis(phone, 0, 0, 101);
        assertEquals(1, phone.get("starveCount"));
        over(phone, 0);

        crisis(phone, 1, 0, 103);
        assertEquals("asleep on the floor", 9, animation(phone));
        assertEquals("time runs fast", 64, (Integer) phone.get("flags") & 64);
        over(phone, 1);
        assertEquals(0, (Integer) phone.get("flags") & 64);

        crisis(phone, 2, 0, 104);
        // No over here: the game ends this crisis by itself, then sets need 2 and lowers need 3.
        Lots.await(5000, "end of the accident", () -> ((Integer) phone.get("flags") & CRISIS) == 0);
        assertEquals(5120, Lots.get(phone, "needLevels", 2));
        assertTrue(Lots.get(phone, "needLevels", 3) < 200);

        crisis(phone, 3, 0, 105);
        over(phone, 3);
        crisis(phone, 4, 0, 106);
        over(phone, 4);
        crisis(phone, 5, 0, 107);
        over(phone, 5);
        crisis(phone, 4, 900, 112); // low, not empty: a warning
        over(phone, 4);

        // A crisis raised by save flag 8 alone, with every need left as it was.
        phone.set("saveFlags", (Integer) phone.get("saveFlags") | 8); // the microwave breaks
        phone.set("crisisCheckDelay", 0);
        Lots.expect(phone, 102);
        phone.set("saveFlags", (Integer) phone.get("saveFlags") & ~8);
        Lots.await(5000, "end of crisis", () -> ((Integer) phone.get("flags") & CRISIS) == 0);

        phone.set("starveCount", 9);
        crisis(phone, 0, 0, 114); // starving the tenth time
        // After the tenth starvation the game leaves the lot for state 5, the state title() waits
        // for.
        phone.waitState(5);
    }
}
