/*
 * Drives the social screen on a quiet lot through the Lots helpers: setting relationship levels,
 * opening the talk dialog, picking moves and checking points, thoughts, roommate and spouse slots
 * and money. Random outcomes are fixed by seeding the game's generator. A second test checks
 * rollChance against a table of percentages.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** The social screen, its moves and the milestones of a relationship. */
public class SocialTest {
    static Object disabled(Phone phone) throws Exception {
        // Turns disabledIndices into text so it can be compared with strings such as "[2, 3, 4]".
        return String.valueOf(Phone.get(phone.statics("DialogBox", "currentDialog"), "disabledIndices"));
    }

    @Test
    public void socialMovesChangeTheRelationship() throws Exception {
        Phone phone = Lots.quietLot();
        for (int i = 0; i < 3; i++) {
            Lots.set(phone, "wantSlots", i, 293 + i); // wants no social move meets
        }
        Lots.comeOver(phone, 0); // Lucy Baker
        // Levels are stored as points shifted left by 8 (see the tiers test), so 11000 >> 8 = 42,
        // which matches the "42/100" label.
        Lots.set(phone, "relationshipLevels", 0, 11000);
        Lots.talkTo(phone, 0);
        assertEquals("42/100", Lots.label(phone, 2));
        assertEquals("friendly, romance and relationship wait for more", "[2, 3, 4]", disabled(phone));
        Lots.choose(phone, 0); // Chat
        Lots.choose(phone, 0); // the weather, which Lucy likes: +3
        Lots.expect(phone, 317); // friends
        // 11000 + 3 * 256 = 11768, the +3 of the chosen topic.
        assertEquals(11768, Lots.get(phone, "relationshipLevels", 0));
        assertEquals("++", 0, phone.get("thoughtType"));

        Lots.set(phone, "relationshipLevels", 0, 17700);
        Lots.talkTo(phone, 0);
        Lots.choose(phone, 2); // Friendly
        Lots.seed(phone, 1); // the roll succeeds
        Lots.choose(phone, 0); // Hug: +4
        Lots.expect(phone, 318); // love
        // 17700 + 4 * 256 = 18724, the +4 of the hug.
        assertEquals(18724, Lots.get(phone, "relationshipLevels", 0));

        Lots.set(phone, "relationshipLevels", 0, 22000); // 85: enough to move in and to marry
        Lots.talkTo(phone, 0);
        Lots.choose(phone, 4); // Relationship
        assertEquals("[1, 3]", disabled(phone));
        Lots.seed(phone, 1);
        Lots.choose(phone, 0); // Ask to move in
        Lots.expect(phone, 323, Lots.text(phone, 239));
        assertEquals(0, phone.get("roommateSlot"));
        phone.waitState(12);
        Lots.choose(phone, 4);
        Lots.seed(phone, 1);
        Lots.choose(phone, 2); // Propose
        Lots.expect(phone, 319);
        assertEquals(0, phone.get("spouseSlot"));
        assertEquals(1450, phone.get("money"));

        Lots.talkTo(phone, 0);
        Lots.choose(phone, 4);
        Lots.choose(phone, 3); // Divorce
        Lots.expect(phone, 321);
        assertEquals(-1, phone.get("spouseSlot"));
        assertEquals(-1, phone.get("roommateSlot"));
        // Divorce clears both slots, and here the money falls from 1450 to 650.
        assertEquals(650, phone.get("money"));
    }

    /** A seed whose first roll, as rollChance takes it, is the given percent. */
    static long seedFor(int percent) {
        // Tries seeds upward from 0 until abs(first nextInt) % 100 equals the percent. The loop
        // has no other exit.
        for (long seed = 0;; seed++) {
            if (Math.abs(new Random(seed).nextInt()) % 100 == percent) {
                return seed;
            }
        }
    }

    @Test
    public void rollChanceFollowsTheTiers() throws Exception {
        Phone phone = Lots.quietLot();
        // relationship points, hygiene, strict (hygiene counts: points + hygiene / 256 - 20), chance in percent
        int[][] tiers = {
            {0, 0, 0, 30}, {9, 0, 0, 30}, {10, 0, 0, 40}, {19, 0, 0, 40}, {20, 0, 0, 50}, {39, 0, 0, 50},
            {40, 0, 0, 60}, {59, 0, 0, 60}, {60, 0, 0, 70}, {79, 0, 0, 70}, {80, 0, 0, 80}, {89, 0, 0, 80},
            {90, 0, 0, 90}, {94, 0, 0, 90}, {95, 0, 0, 100}, {100, 0, 0, 100},
            {4, 0, 1, 10}, {5, 0, 1, 20}, {19, 0, 1, 20}, {20, 0, 1, 30}, {50, 5120, 1, 60}, {50, 2400, 1, 50},
        };
        // Hygiene counts only in strict rows, where 2400 / 256 = 9 gives 50 + 9 - 20 = 39, in the
        // 20..39 tier of 50%. 5120 / 256 = 20 gives 50, in the 40..59 tier of 60%.
        for (int[] t : tiers) {
            Lots.set(phone, "relationshipLevels", 2, t[0] << 8);
            Lots.set(phone, "needLevels", 3, t[1]);
            // Tries the roll just below the chance, which must succeed, and the chance itself,
            // which must fail. For {20, 0, 0, 50}, roll 49 gives true and roll 50 gives false; at
            // 100 only 99 is tried.
            for (int roll = t[3] - 1; roll <= t[3] && roll < 100; roll++) {
                Lots.seed(phone, seedFor(roll));
                assertEquals(java.util.Arrays.toString(t) + " roll " + roll, roll < t[3],
                        Phone.call(phone.midlet, "rollChance", 2, t[2] == 1));
            }
        }
    }
}
