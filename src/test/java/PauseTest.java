/*
 * Opens a screen on the lot, pauses and resumes the MIDlet, then checks that the same screen
 * (state 14) comes back and that fire leads on to state 22.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePausedScreenShowsAndAKeyReturnsToWhereItWas() throws Exception {
        Phone phone = Phone.installed().title().lot();
        phone.press(Phone.RIGHT_SOFT);
        phone.pause(true);
        phone.pause(false);
        assertEquals(14, phone.state());
        assertEquals(phone.string(327), phone.label(17));
        phone.press(Phone.FIRE);
        assertEquals(22, phone.state());
        assertEquals(phone.string(346), phone.lines().get(0));
    }
}
