import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the resource /t: the 13 tables that SimsApp.loadResources reads, in this order:
 * objectAppearanceIds, neighborAppearanceIds (int count + ints); optionEffects (short count, then per row short
 * count, then per option short count + shorts); itemPrices, housePrices, likedMoves (short count + shorts);
 * visitorSpots, actionTable, jobTable, workHours, visitSchedule, socialDeltas, thresholdTable (byte count, then per
 * row byte count + bytes).
 * The same tables give the same bytes on every run.
 */
public class Tables {

    // needs, 0..5120 (SimsApp.needLevels 0..5)
    static final int HUNGER = 0;
    static final int ENERGY = 1;
    static final int BLADDER = 2;
    static final int HYGIENE = 3;
    static final int SOCIAL = 4;
    static final int FUN = 5;
    // skills, level = value >> 12, 0..5 (SimsApp.needLevels 6..10, names 178..182)
    static final int MECHANICAL = 6;
    static final int COOKING = 7;
    static final int CHARISMA = 8;
    static final int BODY = 9;
    /**
     * CREATIVITY is the highest stat index, so write accepts only stats 0..10 in an option.
     */
    static final int CREATIVITY = 10;

    /** First object guid of the object tables; the door 38 is the last. */
    static final int FIRST_GUID = 7;
    /**
     * Guids 7..38 give 32 objects, and OBJECTS and ITEM_PRICES must each have exactly that many
     * rows.
     */
    static final int LAST_GUID = 38;

    /**
     * The options of each object 7..38, by guid - 7. Each object is { {first label id}, option, option, ... };
     * an option is { duration in ms (0: until its first stat is full), stat, amount a second, stat, amount, ... }.
     * The labels of an object are its first label id and the ids after it, one for each option.
     * Money a use, animations and the needs check are in SimsApp.dispatchActionUpdate.
     */
    static final int[][][] OBJECTS = {
        { {47},                                                  // 7 fridge, 5 a use
          {0, HUNGER, 96, FUN, 8},                               //   47 Have a snack
          {0, HUNGER, 128, COOKING, 24} },                       //   48 Cook a meal
        { {48},                                                  // 8 stove (for sale), 15 a use, can break
          {0, HUNGER, 192, COOKING, 32},                         //   48 Cook a meal
          {30000, COOKING, 40, FUN, 16} },                       //   49 Bake cookies
        { {50},                                                  // 9 toolbox: mends the broken 8 or 12
          {15000, HYGIENE, -6, MECHANICAL, 32} },                //   50 Repair
        { {51},                                                  // 10 coffee maker (for sale), 1 a use
          {15000, ENERGY, 64, BLADDER, -12} },                   //   51 Drink coffee
        { {0} },                                                 // 11 dining table: no options (never selectable)
        { {52},                                                  // 12 microwave, 10 a use, can break
          {0, HUNGER, 160} },                                    //   52 Heat a meal
        { {0} },                                                 // 13 plant: no options (never selectable)
        { {53},                                                  // 14 armchair
          {30000, ENERGY, 24, FUN, 8} },                         //   53 Sit
        { {55},                                                  // 15 mirror (needs check)
          {30000, CHARISMA, 32, FUN, -4} },                      //   55 Practice speech
        { {56},                                                  // 16 bedside table: the Sim lies on bed 17
          {30000, FUN, 32, ENERGY, 24} },                        //   56 Read in bed
        { {57},                                                  // 17 bed: time runs fast while sleeping
          {0, ENERGY, 150} },                                    //   57 Sleep
        { {58},                                                  // 18 alarm clock (for sale): wakes the Sim in bed
          {2000} },                                              //   58 Set alarm
        { {59},                                                  // 19 toilet
          {0, BLADDER, 256, HYGIENE, -4} },                      //   59 Use toilet
        { {60},                                                  // 20 sink
          {10000, HYGIENE, 96} },                                //   60 Wash hands
        { {61},                                                  // 21 shower
          {0, HYGIENE, 160, ENERGY, 4} },                        //   61 Take a shower
        { {62},                                                  // 22 bathtub (for sale)
          {0, HYGIENE, 128, FUN, 24, ENERGY, 8} },               //   62 Take a bath
        { {63},                                                  // 23 jukebox
          {2000},                                                //   63 Change song
          {0, FUN, 80, ENERGY, -6} },                            //   64 Dance
        { {53},                                                  // 24 sofa: time runs fast while napping
          {30000, ENERGY, 24, FUN, 8},                           //   53 Sit
          {20000, ENERGY, 128} },                                //   54 Nap
        { {65},                                                  // 25 computer (for sale): the Sim sits on chair 34
          {0, FUN, 96, ENERGY, -4},                              //   65 Play games
          {0, SOCIAL, 64, FUN, 8},                               //   66 Chat online
          {30000, CREATIVITY, 32, FUN, 8} },                     //   67 Write a novel
        { {68},                                                  // 26 bookshelf (needs check on the first option)
          {30000, COOKING, 32, FUN, -4},                         //   68 Study cooking
          {30000, MECHANICAL, 32, FUN, -4} },                    //   69 Study mechanics
        { {70},                                                  // 27 guitar (for sale, needs check)
          {30000, CREATIVITY, 32, FUN, 24} },                    //   70 Play guitar
        { {71},                                                  // 28 exercise machine (needs check)
          {30000, BODY, 32, ENERGY, -8, HYGIENE, -8} },          //   71 Work out
        { {72},                                                  // 29 TV
          {0, FUN, 96, ENERGY, -2},                              //   72 Watch TV
          {30000, COOKING, 24, FUN, 24} },                       //   73 Watch cooking show
        { {74},                                                  // 30 easel (for sale, needs check)
          {30000, CREATIVITY, 40, FUN, 8} },                     //   74 Paint
        { {64},                                                  // 31 radio
          {0, FUN, 80, ENERGY, -6} },                            //   64 Dance
        { {75},                                                  // 32 stereo (for sale)
          {0, FUN, 64},                                          //   75 Listen to music
          {2000} },                                              //   76 Change station
        { {77},                                                  // 33 bar (for sale), 2 a use
          {0, FUN, 64, HUNGER, 16, BLADDER, -8} },               //   77 Mix a drink
        { {53},                                                  // 34 desk chair: one option only (the code)
          {30000, ENERGY, 24, FUN, 8} },                         //   53 Sit
        { {78},                                                  // 35 hot tub (for sale)
          {0, FUN, 96, HYGIENE, 32, ENERGY, 16} },               //   78 Relax
        { {79},                                                  // 36 barbecue, 10 a use
          {0, HUNGER, 160, COOKING, 24} },                       //   79 Grill food
        { {53},                                                  // 37 dining chair
          {30000, ENERGY, 24, FUN, 8} },                         //   53 Sit
        { {0} },                                                 // 38 door: its options 82, 83 are in the code
    };

    /** Free string ids for the option labels. */
    static final int FIRST_LABEL = 47;
    /**
     * That is 35 ids. Each object's labels, from its first label id to first + options - 1, must
     * stay inside this range.
     */
    static final int LAST_LABEL = 81;

    /** Price of each object for sale, by guid - 7 (0: not for sale). */
    static final int[] ITEM_PRICES = {
        0,     // 7 fridge
        350,   // 8 stove
        0,     // 9 toolbox
        80,    // 10 coffee maker
        0,     // 11 dining table
        0,     // 12 microwave
        0,     // 13 plant
        0,     // 14 armchair
        0,     // 15 mirror
        0,     // 16 bedside table
        0,     // 17 bed
        40,    // 18 alarm clock
        0,     // 19 toilet
        0,     // 20 sink
        0,     // 21 shower
        450,   // 22 bathtub
        0,     // 23 jukebox
        0,     // 24 sofa
        700,   // 25 computer
        0,     // 26 bookshelf
        400,   // 27 guitar
        0,     // 28 exercise machine
        0,     // 29 TV
        500,   // 30 easel
        0,     // 31 radio
        600,   // 32 stereo
        500,   // 33 bar
        0,     // 34 desk chair
        1500,  // 35 hot tub
        0,     // 36 barbecue
        0,     // 37 dining chair
        0,     // 38 door
    };

    /** Price of each house, by house id 3..6 (0..2 unused). */
    static final int[] HOUSE_PRICES = {
        0, 0, 0,
        800,   // 3: the second lot
        1600,  // 4: the third lot
        3000,  // 5: the fourth lot
        5000,  // 6: the fifth lot
    };

    /**
     * The social moves each neighbour likes (SimsApp.applyRelationStep): 0..5 interact 233..238,
     * 6 and 7 the last two talk moves 247, 248, 8..13 the six gifts.
     */
    static final int[][] LIKES = {
        {0, 1, 2, 6, 8, 9, 11},        // neighbour 0
        {0, 3, 4, 7, 9, 10, 13},       // neighbour 1
        {1, 2, 5, 6, 7, 10, 12},       // neighbour 2
        {0, 2, 4, 6, 8, 11, 13},       // neighbour 3
        {1, 3, 5, 7, 9, 12, 13},       // neighbour 4
        {0, 1, 4, 5, 6, 8, 10, 12},    // neighbour 5
    };

    /**
     * The visitor spots 39..54: tile x, tile y, facing (0 +x, 1 -y, 2 -x, 3 +y), each facing the middle (19, 13).
     * Only 39..41 are used before house 3 is bought, 39..43 before house 4, 39..45 before house 5, 39..51 before
     * house 6; guests of a party start at 47 on. Each must be a free walkable tile on every lot.
     */
    static final int[][] SPOTS = {
        {17, 11, 3},   // 39
        {19, 11, 3},   // 40
        {21, 11, 2},   // 41
        {17, 13, 0},   // 42
        {21, 13, 2},   // 43
        {15, 11, 0},   // 44
        {23, 11, 2},   // 45
        {15, 13, 0},   // 46
        {23, 13, 2},   // 47
        {17, 15, 1},   // 48
        {19, 15, 1},   // 49
        {21, 15, 2},   // 50
        {15, 15, 0},   // 51
        {23, 15, 2},   // 52
        {19, 13, 1},   // 53
        {21, 9, 3},    // 54: used only when 39..53 are taken
    };

    /**
     * The five jobs (names 201..205): pay / 10, start hour, end hour, friends needed, the neighbour who offers it,
     * then the skill levels needed: mechanical, cooking, charisma, body, creativity.
     */
    static final int[][] JOBS = {
        {20, 9, 15, 0, 0,   0, 1, 0, 0, 0},    // 0 kitchen helper: 200, 9 AM-3 PM
        {35, 8, 16, 1, 1,   2, 0, 0, 1, 0},    // 1 handyman: 350, 8 AM-4 PM
        {50, 10, 18, 2, 3,  0, 0, 3, 1, 0},    // 2 sales clerk: 500, 10 AM-6 PM
        {75, 9, 17, 3, 4,   2, 0, 3, 0, 3},    // 3 designer: 750, 9 AM-5 PM
        {100, 10, 16, 4, 5, 2, 4, 4, 2, 4},    // 4 celebrity chef: 1000, 10 AM-4 PM
    };

    /** Each neighbour's working hours on weekdays (from, to): busy on the phone then; a roommate is away then. */
    static final int[][] NEIGHBOUR_HOURS = {
        {13, 17},  // neighbour 0
        {8, 16},   // neighbour 1
        {11, 19},  // neighbour 2
        {9, 17},   // neighbour 3
        {7, 15},   // neighbour 4
        {12, 20},  // neighbour 5
    };

    /** Who knocks on each weekday (neighbour 1..5, 0 nobody) and at what hour; only neighbours already met come. */
    static final int[][] VISITS = {
        {1, 18},   // day 0, Monday
        {0, 0},    // day 1, Tuesday: nobody
        {2, 20},   // day 2, Wednesday
        {3, 19},   // day 3, Thursday
        {4, 17},   // day 4, Friday
        {5, 11},   // day 5, Saturday
        {1, 14},   // day 6, Sunday
    };

    /** Relationship change (points of 100) of each kind of social move: on success, on failure. */
    static final int[][] SOCIAL_DELTAS = {
        {3, -2},    // 0 interact (liked / not liked)
        {4, -3},    // 1 talk, first move
        {5, -3},    // 2 talk, second move
        {6, -2},    // 3 gift (liked / not liked)
        {5, -3},    // 4 talk, third and fourth moves (liked / not liked)
        {6, -4},    // 5 romance, first move
        {7, -5},    // 6 romance, second move
        {8, -6},    // 7 romance, third move
        {5, -5},    // 8 ask to move in
        {0, -10},   // 9 ask to move out (only the failure value is used)
        {10, -8},   // 10 romance, fourth move (stay the night)
        {15, -10},  // 11 propose
        {0, -40},   // 12 divorce (only the failure value is used)
    };

    /** Per neighbour: relationship (of 100) needed to move in, and to marry. */
    static final int[][] THRESHOLDS = {
        {60, 85},  // neighbour 0
        {55, 80},  // neighbour 1
        {65, 90},  // neighbour 2
        {50, 80},  // neighbour 3
        {70, 95},  // neighbour 4
        {60, 85},  // neighbour 5
    };

    /**
     * Builds the whole resource in memory and runs every check first, so a failed check throws
     * before the file is opened and an existing t stays as it was.
     */
    public static void write(String resourcesDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        // 38 - 7 + 1 = 32.
        int objectCount = LAST_GUID - FIRST_GUID + 1;
        check(OBJECTS.length == objectCount, "one OBJECTS row per guid 7..38");
        check(ITEM_PRICES.length == objectCount, "one price per guid 7..38");

        // objectAppearanceIds: appearance id of each object guid 7..42
        int[] appearances = new int[42 - FIRST_GUID + 1];
        // This table covers guids 7..42, which is 36 entries, four more than the object tables.
        // Guid g gets 35000 + g, so guid 7 gets 35007 and guid 42 gets 35042.
        for (int i = 0; i < appearances.length; i++) {
            appearances[i] = 35000 + FIRST_GUID + i;
        }
        writeInts(out, appearances);

        // neighborAppearanceIds: appearance id of the six neighbours, guids 56..61
        int[] neighbours = new int[6];
        for (int i = 0; i < neighbours.length; i++) {
            // Neighbour i gets 35056 + i, matching guids 56..61, so neighbour 0 gets 35056 and
            // neighbour 5 gets 35061.
            neighbours[i] = 35056 + i;
        }
        writeInts(out, neighbours);

        // optionEffects: per object, per option, the duration and the stat/amount pairs
        out.writeShort(objectCount);
        // Rows go in guid order with no guid stored, so the reader must count guids from 7.
        for (int row = 0; row < objectCount; row++) {
            // The first entry of a row is the label id, not an option. A row of just {0} writes a
            // count of 0.
            int options = OBJECTS[row].length - 1;
            out.writeShort(options);
            for (int option = 0; option < options; option++) {
                int[] effect = OBJECTS[row][option + 1];
                // A duration plus stat/amount pairs always has odd length, for example {0, HUNGER,
                // 96, FUN, 8} has length 5.
                check(effect.length % 2 == 1, "option " + option + " of guid " + (row + FIRST_GUID) + " is uneven");
                for (int i = 1; i < effect.length; i += 2) {
                    // Only the stat positions are checked. Amounts may be negative.
                    check(effect[i] >= 0 && effect[i] <= CREATIVITY, "stat of guid " + (row + FIRST_GUID));
                }
                // Each option goes out as a short count followed by its values, duration included.
                // Durations must stay at or below 32767, so 30000 fits and 35000 would fail the
                // short check.
                writeShorts(out, effect);
            }
        }

        // The largest price is 1500, well inside a short.
        writeShorts(out, ITEM_PRICES);
        writeShorts(out, HOUSE_PRICES);

        // likedMoves: the liked moves as bits
        int[] likes = new int[LIKES.length];
        // Each neighbour becomes one 14-bit mask. Neighbour 0, {0, 1, 2, 6, 8, 9, 11}, gives 1 + 2
        // + 4 + 64 + 256 + 512 + 2048 = 2887. A listed move that repeats sets the same bit again
        // and changes nothing.
        for (int i = 0; i < LIKES.length; i++) {
            for (int j = 0; j < LIKES[i].length; j++) {
                // Moves 0..13 keep every mask at or below 16383, so it stays a positive short.
                check(LIKES[i][j] >= 0 && LIKES[i][j] < 14, "liked move of neighbour " + i);
                likes[i] |= 1 << LIKES[i][j];
            }
        }
        writeShorts(out, likes);

        // Spots 39..54 are 16 rows, and the game indexes them by spot - 39.
        check(SPOTS.length == 16, "16 visitor spots 39..54");
        // Coordinates and facings are written as single bytes, so each must lie in -128..127.
        writeBytes2D(out, SPOTS);

        // actionTable: first label, label count, then the stat count of each option
        int[][] actions = new int[objectCount][];
        // Each row is {first label, option count, stat count of each option}. The fridge gives
        // {47, 2, 2, 2}, and the door gives {0, 0}.
        for (int row = 0; row < objectCount; row++) {
            int options = OBJECTS[row].length - 1;
            actions[row] = new int[2 + options];
            actions[row][0] = OBJECTS[row][0][0];
            actions[row][1] = options;
            for (int option = 0; option < options; option++) {
                // A plain {2000} option has no pairs and gives a stat count of 0.
                actions[row][2 + option] = (OBJECTS[row][option + 1].length - 1) / 2;
            }
            // Rows with no options carry label 0, so the range check is skipped for them.
            if (options > 0) {
                // The computer starts at 65 with 3 options, so it uses 65..67, which passes.
                check(actions[row][0] >= FIRST_LABEL && actions[row][0] + options - 1 <= LAST_LABEL,
                        "labels of guid " + (row + FIRST_GUID) + " outside 47..81");
            }
        }
        // The code relies on this exact count for the chair.
        check(OBJECTS[34 - FIRST_GUID].length == 2, "the desk chair 34 has one option only");
        // Label ids go out as bytes. Any label above 127 would fail the byte check.
        writeBytes2D(out, actions);

        check(JOBS.length == 5, "five jobs");
        // Pay is stored divided by 10 so it fits in a byte, for example 100 for 1000. Storing 1000
        // directly would fail.
        writeBytes2D(out, JOBS);
        check(NEIGHBOUR_HOURS.length == 6, "six neighbours' hours");
        writeBytes2D(out, NEIGHBOUR_HOURS);
        check(VISITS.length == 7, "seven days of visits");
        writeBytes2D(out, VISITS);
        check(SOCIAL_DELTAS.length == 13, "13 kinds of social move");
        // The most negative delta, -40 for divorce, is still inside a byte.
        writeBytes2D(out, SOCIAL_DELTAS);
        check(THRESHOLDS.length == 6, "six neighbours' thresholds");
        writeBytes2D(out, THRESHOLDS);

        // Closing flushes the data stream into the byte array before toByteArray reads it.
        out.close();
        File file = new File(resourcesDir, "t");
        // The parent is null only when the path has no directory part. The result of mkdirs is
        // ignored, and if the folder is missing the FileOutputStream constructor throws.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream stream = new FileOutputStream(file);
        // The stream is closed even if the write throws.
        try {
            stream.write(bytes.toByteArray());
        } finally {
            stream.close();
        }
    }

    /**
     * The count and each value are written as 4-byte big-endian ints.
     */
    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    /**
     * writeShort keeps only the low 16 bits, so without this check an out-of-range value would
     * silently wrap.
     */
    private static void writeShorts(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            check(values[i] >= Short.MIN_VALUE && values[i] <= Short.MAX_VALUE, "value " + values[i] + " is no short");
            out.writeShort(values[i]);
        }
    }

    /**
     * Both counts must be at most 127. writeByte keeps only the low 8 bits, so each value is
     * checked before it is written.
     */
    private static void writeBytes2D(DataOutputStream out, int[][] rows) throws IOException {
        check(rows.length <= Byte.MAX_VALUE, "too many rows for a byte count");
        out.writeByte(rows.length);
        for (int i = 0; i < rows.length; i++) {
            check(rows[i].length <= Byte.MAX_VALUE, "row too long for a byte count");
            out.writeByte(rows[i].length);
            for (int j = 0; j < rows[i].length; j++) {
                check(rows[i][j] >= Byte.MIN_VALUE && rows[i][j] <= Byte.MAX_VALUE, "value " + rows[i][j] + " is no byte");
                out.writeByte(rows[i][j]);
            }
        }
    }

    /**
     * Any failed check ends write with an IllegalStateException carrying the given message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void main(String[] args) throws IOException {
        // The path is relative to the working directory, so this must be run from the project
        // root.
        write("src/main/resources");
    }
}
