import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/** The phone of the game menu. */
public class PhoneTest {
    /** A lot where every neighbour is met, parties can be thrown, a stove and the first house are for sale. */
    static Phone metEveryone() throws Exception {
        Phone phone = Lots.quietLot();
        // 63 sets the six low bits: every neighbour is met.
        phone.set("metNeighbors", 63);
        phone.set("unlockMask", (Long) phone.get("unlockMask") & ~32L); // the fourth house: parties
        // This adds to the game's own Vector, so the stove and the house are offered from now on.
        Vector<Object> forSale = (Vector<Object>) phone.get("unlockedEvents");
        forSale.addElement(8); // the stove
        forSale.addElement(3); // the Garden Cottage
        Lots.clock(phone, 0, 19, 0); // no one at work
        return phone;
    }

    @Test
    public void callInvitePartyAndBuy() throws Exception {
        Phone phone = metEveryone();
        Lots.gameMenu(phone, 0); // Phone
        Lots.choose(phone, 0); // Call a friend
        // The fixed roll makes Tom's answer text 240 and leaves the relationship at 256.
        Lots.seed(phone, 1);
        Lots.choose(phone, 1); // Tom Hunter
        Lots.expect(phone, 323, Lots.text(phone, 240));
        assertEquals(256, Lots.get(phone, "relationshipLevels", 1));

        Lots.choose(phone, 1); // Invite a friend over
        Lots.choose(phone, 0); // Lucy Baker
        Lots.expect(phone, 323, Lots.text(phone, 239));

        Lots.choose(phone, 2); // Throw a party
        Lots.seed(phone, 1);
        Lots.choose(phone, 2); // Rosa Vega
        assertEquals(Lots.text(phone, 323, Lots.text(phone, 241)), Lots.label(phone, 0));
        Lots.seed(phone, 1);
        Lots.choose(phone, 3); // Max Klein
        // Two guests at 10 each: 700 - 20 = 680.
        Lots.choose(phone, 6); // Send invitations: 10 a guest
        phone.waitState(11);
        assertEquals(680, phone.get("money"));

        // A want for the stove in slot 0. Buying the stove must leave no slot holding it.
        Lots.set(phone, "wantSlots", 0, 298); // buy a stove
        Lots.choose(phone, 4); // Buy an object
        assertEquals(Lots.text(phone, 175, "350"), Lots.label(phone, 0));
        Lots.choose(phone, 0); // the stove
        Lots.yes(phone);
        Lots.expect(phone, 9);
        // 680 - 350 = 330.
        assertEquals(330, phone.get("money"));
        assertEquals("8", String.valueOf(Phone.get(Lots.object(phone, 8), "guid")));
        for (int i = 0; i < 3; i++) {
            assertNotSame(298, Lots.get(phone, "wantSlots", i));
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(9);
        Lots.expect(phone, 217); // a new want for the one met
        // Lucy, invited over, and the two party guests arrive in their visitor slots.
        for (int slot : new int[] {0, 2, 3}) {
            Lots.await(10000, "guest " + slot, () -> Lots.visitor(phone, slot) != null);
        }

        Object lot = Lots.lot(phone);
        // 1000 - 800 for the house leaves 200.
        phone.set("money", 1000);
        Lots.gameMenu(phone, 0);
        Lots.choose(phone, 3); // Buy a house
        assertEquals(Lots.text(phone, 175, "800"), Lots.label(phone, 0));
        Lots.choose(phone, 0); // the Garden Cottage
        Lots.yes(phone);
        Lots.expect(phone, 10);
        assertEquals(200, phone.get("money"));
        assertNotSame(lot, Lots.lot(phone));
        assertEquals(34566, Phone.get(Lots.lot(phone), "lotId"));
        for (int slot = 0; slot < 6; slot++) {
            assertNull("guests leave", Lots.visitor(phone, slot));
        }
        assertNotNull(Lots.object(phone, 8)); // the stove moved too
    }

    @Test
    public void tooLittleMoney() throws Exception {
        Phone phone = metEveryone();
        phone.set("money", 300);
        Lots.gameMenu(phone, 0);
        Lots.choose(phone, 4); // Buy an object
        Lots.choose(phone, 0); // the stove, 350
        Lots.yes(phone);
        // 300 is short of 350: text 28, with no money taken and no stove placed.
        Lots.expect(phone, 28);
        assertEquals(300, phone.get("money"));
        assertNull(Lots.object(phone, 8));

        // 5 is short of 10 for even one guest.
        phone.set("money", 5);
        Lots.choose(phone, 2); // Throw a party
        Lots.seed(phone, 1);
        Lots.choose(phone, 2);
        Lots.choose(phone, 6); // Send invitations
        Lots.await(2000, "no money", () -> Lots.text(phone, 18).equals(Lots.label(phone, 0)));
        // Gives the game time to replace the guest list, if it did, before checking that the list
        // is still shown.
        Thread.sleep(300);
        assertEquals("the guest list again, under the message", true, Lots.dialogShown(phone));
        assertEquals(Lots.text(phone, 18), Lots.label(phone, 0));
        assertEquals(5, phone.get("money"));
        // A refused party queues nothing.
        assertEquals(0, ((Vector<?>) phone.get("actionQueue")).size());
    }
}
