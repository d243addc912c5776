import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The step-by-step goals and the wants. */
public class GoalsTest {
    @Test
    public void goalsMoveOnAndMetWantGoes() throws Exception {
        Phone phone = Lots.newLot();
        Lots.expect(phone, 35); // welcome home
        Lots.expect(phone, 0); // the Sim is hungry
        Lots.set(phone, "wantSlots", 0, 294); // improve the cooking skill
        Lots.set(phone, "needLevels", 7, 300); // cooking, 20 short of level 1
        Lots.set(phone, "needLevels", 0, 4800);
        // A fixed seed, so the want that replaces the met one is the same every run.
        Lots.seed(phone, 2);
        Lots.use(phone, 7, 1); // the fridge: Cook a meal
        Lots.expect(phone, 8); // a skill level
        Lots.expect(phone, 2); // well done
        Lots.expect(phone, 217); // new goals
        // Meeting the goal moves progress from 0 to 1.
        assertEquals(1, phone.get("progress"));
        Lots.expect(phone, 217); // a new want for the one met

        Lots.gameMenu(phone, 1); // Wants
        Lots.await(2000, "wants", () -> Lots.label(phone, 0) != null);
        assertEquals(Lots.text(phone, 87), Lots.label(phone, 0));
        for (int i = 0; i < 3; i++) {
            int want = Lots.get(phone, "wantSlots", i);
            assertEquals(Lots.text(phone, want), Lots.label(phone, 1 + i));
            // New wants come from 293 to 316. The want just met, 294, is not offered again at
            // once.
            assertTrue("want " + want, want >= 293 && want <= 316 && want != 294);
        }
        // There are only three want slots.
        assertNull(Lots.label(phone, 4));
    }
}
