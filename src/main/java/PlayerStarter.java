/**
 * Runs on its own thread to realize, prefetch and start whatever player the owning SoundPlayer
 * holds at that moment, printing any failure instead of throwing it.
 */
public final class PlayerStarter implements Runnable
{

    public PlayerStarter(SoundPlayer soundPlayer)
    {
        owner = soundPlayer;
    }

    public final void run()
    {
        try
        {
            owner.player.realize();
            owner.player.prefetch();
            owner.player.start();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private final SoundPlayer owner;
}
