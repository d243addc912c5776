// the task a PlayerStarter runs for: the player is started the same way for every sound, so it holds nothing
public final class PlayerTask {
}
