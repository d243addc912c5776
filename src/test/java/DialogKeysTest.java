/*
 * Walks the soft keys and arrows through questions and screens from the title to the lot, checking
 * after each step that the title or the lot is back with nothing left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogKeysTest {
    /** The title menu is up, with no question or sub-screen. */
    private static void assertTitle(Phone phone) throws Exception {
        assertEquals(5, phone.state());
        assertEquals(0, phone.get("subState"));
        assertEquals(phone.string(335), phone.lines().get(1));
    }

    @Test
    public void fireTakesTheLitButtonLeftLightsYesRightLightsNoAndTheRightSoftKeyGoesBack() throws Exception {
        Phone phone = Phone.installed().title();
        // Fire on the question that the right soft key opens takes the button lit by default,
        // which keeps the game; the app is still alive at the end.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        assertTitle(phone);
        phone.press(Phone.RIGHT_SOFT);
        // Left lights yes and right moves back to no; the left soft key then acts like fire on no.
        phone.press(Phone.LEFT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT_SOFT);
        assertTitle(phone);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.LEFT);
        // With yes lit, the right soft key still only goes back.
        phone.press(Phone.RIGHT_SOFT);
        assertTitle(phone);
        assertFalse(phone.destroyed());

        phone.choose(4);
        phone.choose(1);
        phone.press(Phone.FIRE);
        assertEquals(5, phone.get("subState"));
        phone.press(Phone.RIGHT_SOFT);
        assertTitle(phone);
        phone.choose(5);
        phone.press(Phone.FIRE);
        assertTitle(phone);
        // The operator screen, the introduction and Create a Sim of a new game each go back to the
        // title on the right soft key.
        phone.choose(1);
        phone.waitState(19);
        phone.press(Phone.FIRE);
        phone.waitState(6);
        phone.press(Phone.RIGHT_SOFT);
        assertTitle(phone);
        phone.choose(1);
        phone.waitState(19);
        phone.press(Phone.FIRE);
        phone.waitState(6);
        phone.press(Phone.FIRE);
        phone.waitState(7);
        phone.press(Phone.RIGHT_SOFT);
        assertTitle(phone);

        phone.lot();
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(9, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(1);
        phone.choose(1);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(phone.string(163), phone.lines().get(0));
        phone.choose(5);
        phone.choose(2);
        // Fire on the save question's default button does not save; left and then the left soft
        // key does.
        phone.press(Phone.FIRE);
        assertFalse(phone.hasStore("SimSaveGame"));
        phone.choose(5);
        phone.choose(2);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.hasStore("SimSaveGame"));
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(9, phone.state());
    }
}
