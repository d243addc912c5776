public final class SoundSettings extends GameSettings {
    public static boolean soundEnabled;

    static {
        soundEnabled = true;
    }
}
