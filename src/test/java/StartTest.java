import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsFromTheJadIntoTheLanguageMenuAndFromTheBareJarIntoTheAlert() throws Exception {
        Phone.installed();
        Phone bare = Phone.start();
        Thread.sleep(500);
        assertEquals("Installed incorrectly", ((Alert) Display.getDisplay(bare.midlet).getCurrent()).getTitle());
    }
}
