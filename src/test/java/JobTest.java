import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A job offered by a friend, taken, worked and paid; missed and lost. */
public class JobTest {
    /**
     * This is bit 26 of the flags, set while the Sim is at work.
     */
    static final int AT_WORK = 67108864;

    /** Lucy Baker over, a friend enough (15) to tell of the kitchen helper's job, which the goals ask for now. */
    static Phone lucyOver() throws Exception {
        Phone phone = Lots.quietLot();
        Lots.comeOver(phone, 0);
        phone.set("progress", 3);
        // 4000 in the 8.8 relationship level is just over 15.
        Lots.set(phone, "relationshipLevels", 0, 4000);
        return phone;
    }

    static void chat(Phone phone) throws Exception {
        Lots.talkTo(phone, 0);
        Lots.choose(phone, 0); // Chat
        Lots.choose(phone, 0); // the weather
    }

    @Test
    public void jobIsOfferedTakenWorkedAndPaid() throws Exception {
        Phone phone = lucyOver();
        Lots.set(phone, "needLevels", 7, 4096); // cooking 1, as the job needs
        chat(phone);
        // The first chat tells of the job; the second offers it.
        Lots.expect(phone, 36, Lots.text(phone, 201));
        chat(phone);
        Lots.expect(phone, 37, Lots.text(phone, 201));
        assertEquals(0, phone.get("currentJob"));

        // 7:59 on day 0 brings the work reminder, text 13.
        Lots.clock(phone, 0, 7, 59); // Monday: work from 9 to 15
        Lots.expect(phone, 13);
        Object sim = Lots.actor(phone);
        Lots.use(phone, 38, 0); // Go to work
        Lots.await(10000, "the Sim at work", () -> ((Integer) phone.get("flags") & AT_WORK) != 0);
        assertNull("off the lot", Phone.get(sim, "scene"));
        // Time runs fast while the Sim is away.
        Lots.await(3000, "time running fast", () -> (Integer) phone.get("hour") >= 9);
        Lots.clock(phone, 0, 14, 58);
        Lots.await(3000, "home again", () -> ((Integer) phone.get("flags") & AT_WORK) == 0);
        // The day's pay has been added by the time the Sim is home.
        assertEquals(900, phone.get("money"));
        assertNotNull(Phone.get(sim, "scene"));
    }

    @Test
    public void noJobWithoutTheSkillAndMissingWorkTwiceFires() throws Exception {
        Phone phone = lucyOver();
        chat(phone);
        Lots.expect(phone, 36, Lots.text(phone, 201));
        // Without cooking level 1 the offer is turned down, and the job stays offered (offeredJob
        // 0, currentJob -1).
        chat(phone); // no cooking skill yet
        phone.waitState(12);
        assertEquals(-1, phone.get("currentJob"));
        assertEquals(0, phone.get("offeredJob"));
        phone.press(Phone.RIGHT_SOFT); // back from the chat menu
        Lots.await(2000, "social menu", () -> (Integer) phone.get("menuAction") == 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(9);

        phone.set("currentJob", 0);
        phone.set("offeredJob", -1);
        Lots.clock(phone, 1, 7, 59);
        Lots.expect(phone, 13);
        Lots.clock(phone, 1, 9, 0);
        // The first missed day gives a warning (11). The second (12) loses the job, and it is
        // offered again.
        Lots.expect(phone, 11);
        Lots.clock(phone, 2, 7, 59);
        Lots.expect(phone, 13);
        Lots.clock(phone, 2, 9, 0);
        Lots.expect(phone, 12);
        assertEquals(-1, phone.get("currentJob"));
        assertEquals("offered again", 0, phone.get("offeredJob"));
    }
}
