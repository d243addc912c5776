/*
 * Saves a game with chosen money, clock, needs, relationship, job, want and a cleared unlock bit,
 * then quits to the title. It then picks Continue and checks that each value comes back from the
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueBringsBackTheSavedGame() throws Exception {
        Phone phone = Phone.installed().title().lot();
        Object lot = phone.statics("Lot", "instance");
        // Object 8 is not on the lot at first and must be there after Continue.
        assertNull(Phone.call(lot, "getObjectById", 8));
        phone.press(Phone.RIGHT_SOFT);
        phone.set("money", 1234);
        phone.set("day", 3);
        phone.set("hour", 14);
        phone.set("minute", 30);
        phone.set("currentJob", 2);
        phone.set("unlockMask", (long) phone.get("unlockMask") & ~(1L << 8));
        short[] needs = (short[]) phone.get("needLevels");
        needs[0] = 3000;
        needs[7] = (3 << 12) + 100;
        ((short[]) phone.get("relationshipLevels"))[1] = 30 << 8;
        short want = ((short[]) phone.get("wantSlots"))[0];
        // Game menu, Options, Save: left lights yes, fire confirms and the second fire closes the
        // note; then Options entry 3, answered yes, leads back to the title.
        phone.choose(1);
        phone.choose(5);
        phone.choose(2);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.choose(5);
        phone.choose(3);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.waitState(5);
        // Money at the title is 700, not the 1234 set, so a later 1234 can only come from the
        // save.
        assertEquals(700, phone.get("money"));

        phone.choose(2);
        phone.waitState(9);
        assertEquals(1234, phone.get("money"));
        assertEquals(3, phone.get("day"));
        assertEquals(14, phone.get("hour"));
        // The clock and need 0 get small tolerances because they move on between loading and
        // reading.
        assertEquals(30, (int) phone.get("minute"), 1);
        needs = (short[]) phone.get("needLevels");
        assertEquals(3000, needs[0], 24);
        assertEquals((3 << 12) + 100, needs[7]);
        assertEquals(30 << 8, ((short[]) phone.get("relationshipLevels"))[1]);
        assertEquals(2, phone.get("currentJob"));
        assertEquals(want, ((short[]) phone.get("wantSlots"))[0]);
        assertNotNull(Phone.call(phone.statics("Lot", "instance"), "getObjectById", 8));
    }
}
