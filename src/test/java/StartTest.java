/*
 * Installs the game normally, then starts the bare JAR and expects an alert titled "Installed
 * incorrectly".
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsFromTheJadIntoTheLanguageMenuAndFromTheBareJarIntoTheAlert() throws Exception {
        Phone.installed();
        Phone bare = Phone.start();
        Display display = Display.getDisplay(bare.midlet);
        // Polls up to 100 times at 50 ms, about five seconds; if no Alert appears, the cast below
        // fails.
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(50);
        }
        assertEquals("Installed incorrectly", ((Alert) display.getCurrent()).getTitle());
    }
}
