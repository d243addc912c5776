/*
 * Checks that with sound on each game sound plays through the emulator's MIDI player and that
 * starting a new sound leaves only one player open. With sound off, the preference store is
 * removed, no player stays open and a new event creates no player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundTest {
    /** The players the host holds open for the game's sounds. */
    private static List<?> open() throws Exception {
        // Reads MIDletBridge's static players list.
        return (List<?>) Phone.get(MIDletBridge.class, "players");
    }

    /** The player of the game's last sound. */
    private static Object player(Phone phone) throws Exception {
        return Phone.get(phone.statics("SoundPlayer", "instance"), "player");
    }

    @Test
    public void withSoundOnEventsPlayThroughTheHostsMidiPlayerAndOffNone() throws Exception {
        Phone phone = Phone.installed().title();
        // Title entry 3 toggles sound; here it turns sound on.
        phone.choose(3);
        assertEquals("MidiAudioPlayer", player(phone).getClass().getSimpleName());
        assertEquals(1, open().size());
        phone.lot();
        Object before = player(phone);
        phone.starve();
        // A new sound must get a new player object, and the earlier one must leave the open list.
        assertNotSame(before, player(phone));
        assertEquals("the players of earlier sounds are closed", 1, open().size());

        // This key and menu sequence must end with sound off, which the store and player checks
        // below confirm.
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(1);
        phone.choose(5);
        phone.choose(0);
        assertFalse(phone.hasStore("SimsSoundPref"));
        assertEquals(0, open().size());
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        phone.frames(40);
        phone.starve();
        assertNull(player(phone));
    }
}
