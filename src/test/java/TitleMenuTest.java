/*
 * Walks the title menu: the more-games link, the sound toggle kept as the SimsSoundPref store,
 * help, about with its version text, and the quit prompt that destroys the MIDlet when confirmed.
 * The second test turns GameSettings.enabled off and checks the changed first and last entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void moreGamesSoundHelpAboutAndExit() throws Exception {
        Phone phone = Phone.installed().title();
        phone.choose(0);
        // Entry 0 records exactly one URL and moves the game to state 5.
        assertEquals("[http://localhost/sims2]", phone.urls.toString());
        assertEquals(5, phone.state());

        phone.choose(3);
        // Turning sound on creates the store and relabels the entry to string 222; turning it off
        // again deletes the store and shows string 220.
        assertTrue(phone.hasStore("SimsSoundPref"));
        assertEquals(phone.string(222), phone.lines().get(3));
        phone.choose(3);
        assertFalse(phone.hasStore("SimsSoundPref"));
        assertEquals(phone.string(220), phone.lines().get(3));

        phone.choose(4);
        assertEquals(phone.string(206), phone.lines().get(0));
        phone.choose(2);
        assertEquals(phone.string(208).toUpperCase(), phone.label(13));
        // The first shown help line must be a prefix of string 31.
        assertTrue(phone.string(31).startsWith((String) phone.lines().get(0)));
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);

        phone.choose(5);
        String about = String.join("", (Iterable<String>) phone.lines());
        assertTrue(about, about.startsWith("The Sims 2 " + phone.string(46)));
        assertTrue(about, about.contains(phone.string(330) + "1.0.0"));
        assertTrue(about, about.contains(phone.string(331)));
        phone.press(Phone.RIGHT_SOFT);

        // From the title screen this key opens the quit prompt; LEFT then FIRE confirms it.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(phone.string(196), String.join("", (Iterable<String>) phone.lines()));
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertTrue(phone.destroyed());
    }

    @Test
    public void withoutMoreGamesTheEntriesKeepTheirActionsAndExitAsksToQuit() throws Exception {
        Phone phone = Phone.installed();
        // The static field is set before title() builds the menu, so the changed entries appear.
        phone.type("GameSettings").getField("enabled").set(null, false);
        phone.title();
        assertEquals(phone.string(335), phone.lines().get(0));
        assertEquals(phone.string(221), phone.lines().get(5));
        phone.choose(5);
        assertEquals(phone.string(196), String.join("", (Iterable<String>) phone.lines()));
    }
}
