/*
 * On a quiet new game, checks that holding left pans the camera and lights the scroll arrow, that
 * aiming at an object shows its name, and that fire on a free tile walks the Sim there. The second
 * test records the tiles of a walk to check that the path goes round furniture one tile at a time.
 * It also checks that a tile beyond the blocked front door is refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The lot: the camera pans, a name shows, the Sim walks; and the paths under it. */
public class LotTest {
    @Test
    public void cameraPansNameShowsAndSimWalks() throws Exception {
        Phone phone = Lots.quietLot();
        Object lot = Lots.lot(phone);
        int cameraX = (Integer) Phone.get(lot, "cameraX");
        Object canvas = Display.getDisplay(phone.midlet).getCurrent();
        // Key events go straight to the canvas, so the key stays held for the whole sleep, which a
        // single press would not do.
        Phone.call(canvas, "keyPressed", Phone.LEFT);
        Thread.sleep(300);
        // 4 matches the left bit of GameCanvas.getKeyBit.
        assertEquals("the left scroll arrow lights", 4, ((Number) phone.statics("Lot", "scrollDirs")).intValue());
        Phone.call(canvas, "keyReleased", Phone.LEFT);
        Lots.await(1000, "the arrow off", () -> ((Number) phone.statics("Lot", "scrollDirs")).intValue() == 0);
        assertTrue("the camera moved left", (Integer) Phone.get(lot, "cameraX") < cameraX - 20);

        Lots.aim(phone, Lots.object(phone, 7));
        assertEquals(Lots.text(phone, 123), Phone.get(Phone.get(lot, "hoverObject"), "name"));

        Lots.walkTo(phone, 15, 12);
        Object sim = Lots.actor(phone);
        Lots.await(8000, "walk to 15,12", () -> Lots.at(sim).equals("15,12") && !(Boolean) Phone.get(sim, "isMoving"));
    }

    /** Steps the Sim takes on its way, until it stops. */
    static List<String> walk(Phone phone, int x, int y) throws Exception {
        Object sim = Lots.actor(phone);
        List<String> steps = new ArrayList<>();
        Lots.walkTo(phone, x, y);
        Lots.within(10000, () -> {
            // Only changes of tile are recorded, so steps holds the tiles in order, starting from
            // where the Sim stood.
            if (!Lots.at(sim).equals(steps.isEmpty() ? "" : steps.get(steps.size() - 1))) {
                steps.add(Lots.at(sim));
            }
            // Requiring two tiles keeps a check made before the Sim starts moving from ending the
            // walk.
            return steps.size() > 1 && !(Boolean) Phone.get(sim, "isMoving");
        });
        return steps;
    }

    @Test
    public void pathGoesAroundObjectsAndNotThroughTheDoor() throws Exception {
        Phone phone = Lots.quietLot();
        Object lot = Lots.lot(phone);
        walk(phone, 12, 16);
        // the dining chair (12, 14) and table (12, 13) stand between 12,16 and 12,12
        List<String> steps = walk(phone, 12, 12);
        assertEquals("12,12", steps.get(steps.size() - 1));
        assertTrue("a way round: " + steps, steps.size() > 4);
        for (int i = 1; i < steps.size(); i++) {
            String[] a = steps.get(i - 1).split(","), b = steps.get(i).split(",");
            int x = Integer.parseInt(b[0]), y = Integer.parseInt(b[1]);
            // Each step must cover exactly one tile: 12,16 to 11,16 passes, while 12,16 to 11,15
            // is a distance of 2 and fails.
            assertEquals("one tile a step: " + steps, 1,
                    Math.abs(x - Integer.parseInt(a[0])) + Math.abs(y - Integer.parseInt(a[1])));
            Object there = Phone.call(lot, "getObjectAt", x, y);
            // getObjectAt may find the Sim itself on the tile.
            assertTrue("on an object: " + steps, there == null || there == Lots.actor(phone));
        }

        // the garden, just outside, is reached only through the front door (18, 6), which the door itself blocks
        Lots.walkTo(phone, 18, 4);
        // The refusal is text 334, and the Sim stays on 12,12.
        Lots.expect(phone, 334);
        assertEquals("12,12", Lots.at(Lots.actor(phone)));
        assertNull(Phone.get(lot, "hoverObject"));
    }
}
