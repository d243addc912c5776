/*
 * In a build installed with Demo: true, noon on the lot opens the buy screen (state 21). Fire
 * there opens the buy URL and ends the app, and the title's right soft key ends it at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest {
    @Test
    public void atNoonTheBuyScreenOpensTheBuyUriAndTheTitleExitLeavesAtOnce() throws Exception {
        Phone phone = Phone.installed("Demo: true").title().lot();
        phone.set("hour", 11);
        phone.set("minute", 59);
        phone.waitState(21);
        assertTrue(phone.string(341).startsWith((String) phone.lines().get(0)));
        phone.press(Phone.FIRE);
        assertEquals("[http://localhost/sims2]", phone.urls.toString());
        assertTrue(phone.destroyed());

        phone = Phone.installed("Demo: true").title();
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.destroyed());
    }
}
