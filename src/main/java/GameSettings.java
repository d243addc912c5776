/**
 * Holds a single static flag, true at startup, that any code can read or change.
 */
public class GameSettings {
	public static boolean enabled = true;
}
