public final class Utils {
    // debug output: like the game's other debug strings, it is dropped in this build
    public static final void log(String message) {
    }
}
