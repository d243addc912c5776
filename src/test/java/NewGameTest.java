/*
 * Makes a save exist, then starts a new game so that the overwrite question appears. It answers
 * the question, passes the introduction (state 6), and in Create a Sim (state 7) switches between
 * the two variants. It then enters the lot and checks that bit 1 of saveFlags is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void overwriteQuestionThenCreateASimOfEitherVariant() throws Exception {
        Phone phone = Phone.installed().title();
        phone.choose(3);
        // Saving first makes the new-game entry ask before overwriting.
        phone.call("saveGame");
        phone.choose(1);
        assertEquals(phone.string(194), String.join("", (Iterable<String>) phone.lines()));
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.waitState(6);
        assertTrue(phone.string(34).startsWith((String) phone.lines().get(0)));
        phone.press(Phone.FIRE);
        phone.waitState(7);
        assertEquals(phone.string(224), phone.lines().get(0));
        assertEquals(phone.string(281), phone.lines().get(3));
        Object male = phone.get("actor");
        phone.press(Phone.RIGHT);
        assertEquals(phone.string(223), phone.lines().get(0));
        assertEquals(phone.string(269), phone.lines().get(3));
        // Switching variant builds a new actor object rather than changing the old one.
        assertNotSame(male, phone.get("actor"));
        phone.press(Phone.FIRE);
        phone.waitState(9);
        assertEquals(1, (int) phone.get("saveFlags") & 1);
    }
}
