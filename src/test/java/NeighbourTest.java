/*
 * Sets the met-neighbour mask and the clock so that a visitor knocks. The test then answers the
 * door through the dialog and follows the visitor, actor slot 1, from the door to his spot. It
 * talks to him, then moves the clock to the hour when guests leave and waits until his slot is
 * empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A neighbour knocks, comes in, is talked to, and leaves at 2:00. */
public class NeighbourTest {
    @Test
    public void neighbourVisitsAndLeavesAtTwo() throws Exception {
        Phone phone = Lots.quietLot();
        phone.set("metNeighbors", 2); // Tom Hunter met: he knocks on Mondays at 18:00
        Lots.clock(phone, 0, 17, 59);
        Lots.expect(phone, 19);
        Lots.aim(phone, Lots.object(phone, 38));
        phone.press(Phone.FIRE);
        phone.waitState(10);
        assertEquals(Lots.text(phone, 83) + " " + Lots.text(phone, 213), Lots.dialog(phone));
        Lots.choose(phone, 0); // Answer the door
        Lots.await(8000, "Tom at the door", () -> Lots.visitor(phone, 1) != null);
        Object tom = Lots.visitor(phone, 1);
        assertEquals("18,7", Lots.at(tom));
        Lots.await(8000, "Tom at his spot", () -> Lots.at(tom).equals("17,11"));
        Lots.await(2000, "Tom facing the room", () -> (Integer) Phone.get(tom, "facing") == 3);
        // Zeroing his actor timer makes him pass to the idle animation now instead of after a
        // wait.
        Lots.set(phone, "actorTimers", 1, 0);
        Lots.await(2000, "Tom idling", () -> (Integer) Phone.get(Phone.get(tom, "animation"), "animId") == 7);

        Lots.talkTo(phone, 1);
        assertEquals(Lots.text(phone, 240), Lots.label(phone, 1));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(9);

        // One minute before the hour when guests are sent home, so the message follows within a
        // frame or so.
        Lots.clock(phone, 0, 1, 59);
        Lots.expect(phone, 14); // guests go home
        Lots.await(10000, "Tom gone", () -> Lots.visitor(phone, 1) == null);
        assertNull(Lots.object(phone, 57));
    }
}
