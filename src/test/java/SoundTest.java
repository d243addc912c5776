import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundTest {
    /** The players the host made for the game's sounds. */
    private static int played() throws Exception {
        return ((List<?>) Phone.get(MIDletBridge.class, "players")).size();
    }

    @Test
    public void withSoundOnEventsPlayThroughTheHostsMidiPlayerAndOffNone() throws Exception {
        Phone phone = Phone.installed().title();
        phone.choose(3);
        assertEquals(1, played());
        assertEquals("MidiAudioPlayer", ((List<?>) Phone.get(MIDletBridge.class, "players")).get(0).getClass().getSimpleName());
        phone.lot();
        int before = played();
        phone.starve();
        assertEquals(before + 1, played());

        phone.press(Phone.RIGHT_SOFT);
        phone.choose(1);
        phone.choose(5);
        phone.choose(0);
        assertFalse(phone.hasStore("SimsSoundPref"));
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        phone.frames(40);
        before = played();
        phone.starve();
        assertEquals(before, played());
    }
}
