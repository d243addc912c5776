/*
 * The right soft key on the lot opens the in-game menu (state 22) with four entries. The test
 * follows it back to the lot, into the game menu (state 11), through the buy screen (state 21) to
 * quitting, and to the operator screen (state 19).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void backToGameGameMenuOperatorScreenAndQuitThroughTheBuyScreen() throws Exception {
        Phone phone = Phone.installed().title().lot();
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(22, phone.state());
        assertEquals(Arrays.asList(phone.string(346), phone.string(227), phone.string(347), phone.string(344)),
                phone.lines());
        phone.choose(0);
        assertEquals(9, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(1);
        assertEquals(11, phone.state());
        assertEquals(phone.string(163), phone.lines().get(0));
        // The right soft key in the game menu returns straight to the lot, not to the in-game
        // menu.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(9, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(3);
        phone.waitState(21);
        // Only the first shown line is checked, as the start of text 341.
        assertTrue(phone.string(341).startsWith((String) phone.lines().get(0)));
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.destroyed());

        phone = Phone.installed().title().lot();
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(2);
        phone.waitState(19);
        assertTrue(phone.string(342).startsWith((String) phone.lines().get(0)));
    }
}
