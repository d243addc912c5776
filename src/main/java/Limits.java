/**
 * Holds one mutable static int, softKeyY, which starts at 303.
 */
public final class Limits {
    public static int softKeyY = 303;
}
