/**
 * Extends GameSettings with one mutable static flag, mirrorByHand, which starts as true.
 */
public final class SoundSettings extends GameSettings {
    public static boolean mirrorByHand = true;
}
