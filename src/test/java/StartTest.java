import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsFromTheJadIntoTheLanguageMenu() throws Exception {
        Phone phone = Phone.start("Installed-Properly: true");
        phone.waitState(24);
    }
}
