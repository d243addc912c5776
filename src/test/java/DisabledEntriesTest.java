/*
 * Reads the shown dialog's disabledIndices and selectedIndex by reflection to check which entries
 * are greyed out and that the cursor passes over them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DisabledEntriesTest {
    private static String disabled(Phone phone) throws Exception {
        return String.valueOf(Phone.get(phone.statics("DialogBox", "currentDialog"), "disabledIndices"));
    }

    private static int cursor(Phone phone) throws Exception {
        return (int) Phone.get(phone.statics("DialogBox", "currentDialog"), "selectedIndex");
    }

    @Test
    public void entriesAreDisabledAndSkippedWhileTheyCannotBeUsed() throws Exception {
        Phone phone = Phone.installed("Demo: true").title();
        assertEquals("[2]", disabled(phone));
        // Two presses of down end on 3, skipping entry 2, which stays disabled while there is no
        // save.
        phone.press(Phone.DOWN, 2);
        assertEquals(3, cursor(phone));
        phone.call("saveGame");
        phone.choose(4);
        phone.press(Phone.RIGHT_SOFT);
        // After saveGame, leaving the title and coming back, no entry is disabled.
        assertEquals("[]", disabled(phone));

        phone.choose(1);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitState(7);
        assertEquals("[1, 2, 3]", disabled(phone));
        // With entries 1 to 3 disabled in Create a Sim, down wraps past them back to 0.
        phone.press(Phone.DOWN);
        assertEquals(0, cursor(phone));
        phone.press(Phone.FIRE);
        phone.moveIn();
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(1);
        assertEquals("[3]", disabled(phone));
        phone.choose(5);
        assertEquals("[2]", disabled(phone));
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        phone.starve();
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(1);
        assertEquals("[0, 3]", disabled(phone));
    }
}
