public final class Limits {
    public static int maxItems;

    static {
        maxItems = 303;
    }
}
