/*
 * Picks the second language on first start and checks that the splashes and the title menu take
 * their texts from fr.txt, where line n is text n.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void thePickedLanguageShowsInTheSplashesAndTheTitleMenu() throws Exception {
        List<String> french = Files.readAllLines(Paths.get("src/main/resources/lang/fr.txt"), StandardCharsets.UTF_8);
        Phone phone = Phone.installed();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(french.get(44), phone.label(0));
        // The splash ends at stateStartTime, two to three seconds ahead; setting it to 0 puts that
        // time in the past, so the next frames move on.
        long left = (long) phone.get("stateStartTime") - System.currentTimeMillis();
        assertTrue(left > 2000 && left <= 3000);
        phone.set("stateStartTime", 0L);
        phone.frames(3);
        assertEquals(french.get(45), phone.label(0));
        phone.set("stateStartTime", 0L);
        phone.waitState(5);
        assertEquals(french.get(335), phone.lines().get(1));
    }
}
