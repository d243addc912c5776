/*
 * Checks that every field named in SAVED survives a save, a reset and a load through the record
 * store. Each field gets a distinct value chosen by its runtime type, all of them are turned into
 * one text snapshot, and the test then saves and resets. The reset must change the snapshot, the
 * load must return true, and the snapshot must then match again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class SaveLoadTest {
    /**
     * These are the game fields that saveGame and loadGame are expected to carry. Both the filling
     * loop and values() walk them in this order.
     */
    private static final String[] SAVED = {"saveFlags", "metNeighbors", "day", "hour", "minute", "money", "progress",
        "currentJob", "offeredJob", "workDay", "playerNameId", "starSignId", "avatarIndex", "spouseSlot",
        "roommateSlot", "starveCount", "smokeCount", "phase", "unlockMask", "relationGrid", "wantSlots", "needLevels",
        "relationshipLevels", "cooldownUntil", "unlockedEvents"};

    @Test
    public void everySavedFieldComesBackFromTheRecordStore() throws Exception {
        Phone phone = Phone.installed().title();
        for (int i = 0; i < SAVED.length; i++) {
            // The field's current object decides how it is filled. Arrays and the Vector are
            // changed in place, while Integer and Long fields are replaced through set.
            Object value = phone.get(SAVED[i]);
            if (value instanceof Integer) {
                // Using 1000 + i gives each int field its own value; "day", the third name, gets
                // 1002.
                phone.set(SAVED[i], 1000 + i);
            } else if (value instanceof Long) {
                phone.set(SAVED[i], 0x123456789abcdefL);
            } else if (value instanceof byte[][]) {
                // Fills 14 rows of 6 bytes: j / 6 picks the row and j % 6 the column, so j = 13
                // writes -27 into [2][1].
                for (int j = 0; j < 14 * 6; j++) {
                    ((byte[][]) value)[j / 6][j % 6] = (byte) (j - 40);
                }
            } else if (value instanceof short[]) {
                for (int j = 0; j < ((short[]) value).length; j++) {
                    ((short[]) value)[j] = (short) (-100 * i + j);
                }
            } else if (value instanceof long[]) {
                // These values are above Integer.MAX_VALUE, so a store that keeps only 32 bits
                // would bring back different numbers.
                for (int j = 0; j < 6; j++) {
                    ((long[]) value)[j] = 5000000000L + j;
                }
            } else {
                ((Vector<Integer>) value).addAll(Arrays.asList(3, 25, 200));
            }
        }
        String before = values(phone);

        phone.call("saveGame");
        phone.call("resetGame");
        // If the reset left the values in place, the final equality would pass without the load
        // doing anything.
        assertNotEquals(before, values(phone));
        assertTrue((boolean) phone.call("loadGame"));
        assertEquals(before, values(phone));
    }

    private static String values(Phone phone) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String name : SAVED) {
            // Wrapping the value in an Object[] lets deepToString print nested arrays and plain
            // values alike, so two snapshots compare by content.
            text.append(name).append('=').append(Arrays.deepToString(new Object[] {phone.get(name)})).append('\n');
        }
        return text.toString();
    }
}
