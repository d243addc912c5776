/*
 * Sets a job, an offer, a met neighbour, a relationship and a skill, then opens each game menu
 * page in turn (wants, job, relationships, skills, options and help). It checks the texts that
 * each page shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest {
    @Test
    public void wantsJobRelationshipsSkillsOptionsAndHelp() throws Exception {
        Phone phone = Phone.installed().title().lot();
        phone.set("currentJob", 1);
        phone.set("offeredJob", 2);
        phone.set("metNeighbors", 1);
        ((short[]) phone.get("relationshipLevels"))[0] = 45 << 8;
        ((short[]) phone.get("needLevels"))[6] = (2 << 12) + 160;
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(1);

        phone.choose(1);
        // The first wants label is text 86 plus the goal progress, and the next is the text
        // numbered by want slot 0.
        assertEquals(phone.string(86 + (int) phone.get("progress")), phone.label(0));
        assertEquals(phone.string(((short[]) phone.get("wantSlots"))[0]), phone.label(1));
        phone.press(Phone.RIGHT_SOFT);

        phone.choose(2);
        assertEquals(phone.string(198), phone.label(0));
        assertEquals(phone.string(202), phone.label(1));
        assertTrue(phone.label(3).startsWith(phone.string(333)));
        assertEquals(phone.string(199), phone.label(4));
        assertEquals(phone.string(203), phone.label(5));
        assertEquals(phone.string(200), phone.label(8));
        phone.press(Phone.RIGHT_SOFT);

        phone.choose(3);
        // The relationship's high byte shows as the score: 45 << 8 reads as 45/100.
        assertEquals(phone.string(239) + " - 45/100", phone.lines().get(0));
        // The page sets the first right arrow image, which GameCanvas.paint draws.
        assertNotNull(((Object[]) phone.statics("SimsApp", "arrowRightImages"))[0]);
        phone.press(Phone.RIGHT_SOFT);

        phone.choose(4);
        assertEquals(phone.string(178) + " - 2.50/5", phone.lines().get(0));
        phone.press(Phone.RIGHT_SOFT);

        phone.choose(5);
        assertEquals(phone.string(189), phone.lines().get(2));
        phone.choose(2);
        // Saving from here: left lights yes and fire confirms, then text 193 reports it and the
        // store exists.
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertEquals(phone.string(193), phone.lines().get(0));
        assertTrue(phone.hasStore("SimSaveGame"));
        phone.press(Phone.FIRE);
        phone.choose(5);
        phone.choose(4);
        assertEquals(phone.string(330) + "1.0.0", phone.label(2));
        phone.press(Phone.RIGHT_SOFT);

        phone.choose(6);
        assertEquals(phone.string(210), phone.lines().get(4));
    }
}
