/*
 * Has the Sim use lot objects through Lots.use and checks the result through game fields: where
 * the Sim stands and faces, its animation, money, needs and save flags. The snack and bookshelf
 * checks run in order on one lot. The microwave test fixes the random seed so a meal breaks the
 * microwave, then mends it with object 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Using objects. */
public class ObjectTest {
    static int animation(Object sim) throws Exception {
        Object animation = Phone.get(sim, "animation");
        // Returns -1 while the Sim has no animation, so the waits below can poll it before one is
        // set.
        return animation == null ? -1 : (Integer) Phone.get(animation, "animId");
    }

    @Test
    public void simUsesObjectsAsTheTablesSay() throws Exception {
        Phone phone = Lots.quietLot();
        Object sim = Lots.actor(phone);
        Lots.set(phone, "needLevels", 0, 4850);
        Lots.use(phone, 7, 0); // the fridge: Have a snack, 5 a use: hunger 96 a second until full
        Lots.await(3000, "walking", () -> animation(sim) == 5);
        Lots.await(8000, "snack", () -> (Integer) phone.get("actionMode") == 1);
        assertEquals("11,8", Lots.at(sim));
        assertEquals("facing the fridge", 1, Phone.get(sim, "facing"));
        assertEquals(6, animation(sim));
        // The lot starts with 700 in this game, and the snack charged 5.
        assertEquals(695, phone.get("money"));
        Lots.await(1000, "money blinking in the panel", () -> ((Integer) phone.get("flags") & 4) == 0);
        Lots.await(10000, "hunger full", () -> (Integer) phone.get("currentAction") == -1);
        assertTrue("hunger " + Lots.get(phone, "needLevels", 0), Lots.get(phone, "needLevels", 0) > 5000);

        Object bookshelf = Lots.object(phone, 26);
        Lots.aim(phone, bookshelf);
        // With hygiene at 500 the game refuses the bookshelf and shows message 16, and the state
        // stays on the lot (9).
        Lots.set(phone, "needLevels", 3, 500); // hygiene too low for the bookshelf
        phone.press(Phone.FIRE);
        Lots.expect(phone, 16);
        assertEquals(9, phone.state());

        Lots.set(phone, "needLevels", 3, 5000);
        Lots.set(phone, "needLevels", 7, 300); // cooking, 20 short of level 1
        Lots.use(phone, 26, 0); // Study cooking
        Lots.expect(phone, 8);
        // The skill level is the value above its low 12 bits, so level 1 means a value from 4096
        // to 8191.
        assertEquals(1, Lots.get(phone, "needLevels", 7) >> 12);
    }

    @Test
    public void brokenMicrowaveIsMendedWithTheToolbox() throws Exception {
        Phone phone = Lots.quietLot();
        Object microwave = Lots.object(phone, 12);
        Lots.set(phone, "needLevels", 0, 4900);
        assertEquals("nothing to mend", true, Phone.call(phone.midlet, "isUnlocked", 9));
        // With seed 15 the next random roll breaks the microwave, so the outcome does not depend
        // on chance.
        Lots.seed(phone, 15); // the next roll breaks it
        Lots.use(phone, 12, 0);
        Lots.await(15000, "meal", () -> (Integer) phone.get("currentAction") == -1);
        assertEquals(690, phone.get("money"));
        assertEquals("broken", 8, (Integer) phone.get("saveFlags") & 8);
        assertEquals(1, Phone.get(microwave, "facing"));
        assertEquals("the toolbox can be used", false, Phone.call(phone.midlet, "isUnlocked", 9));

        Lots.use(phone, 9, 0);
        Lots.await(5000, "repair", () -> (Integer) phone.get("actionMode") == 1);
        assertEquals("at the microwave", "13,8", Lots.at(Lots.actor(phone)));
        // Zeroing the time left ends the repair at once instead of waiting it out.
        phone.set("optionTimeLeft", 0);
        Lots.await(5000, "mended", () -> ((Integer) phone.get("saveFlags") & 8) == 0);
        // Facing 1 marks the microwave as broken, and facing 0 as working again.
        assertEquals(0, Phone.get(microwave, "facing"));
    }
}
