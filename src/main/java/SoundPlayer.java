/*
 * Plays MIDI clips from a table loaded from a bundled resource. loadSounds must run before play:
 * it reads the resource into static name and data vectors. play then looks a clip up by index,
 * stops and releases any current player, builds a new one from the clip's bytes and starts it on a
 * separate thread through PlayerStarter. getInstance hands out one shared instance, but the clip
 * tables are static either way.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    public SoundPlayer() {
        player = null;
        enabled = true;
    }

    public static final SoundPlayer getInstance() {
        // Creates the shared instance on the first call.
        if(instance == null) instance = new SoundPlayer();
        return instance;
    }

    public final void play(int index, int loopMode) {
        // When disabled, play returns at once and leaves any current player running.
        if(!enabled)
            return;
        try {
            stop();
            // An index outside the loaded table, or a call before loadSounds, throws here and is
            // swallowed by the outer catch.
            byte[] sound = getSoundData(index, "audio/midi");
            try {
                if(sound != null) {
                    ByteArrayInputStream in = new ByteArrayInputStream(sound);
                    player = Manager.createPlayer(in, "audio/midi");
                    // A nonzero loopMode plays once; zero passes -1, which loops without end.
                    player.setLoopCount(loopMode != 0 ? 1 : -1);
                    in.close();
                    (new Thread(new PlayerStarter(this))).start();
                }
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        } catch(Exception ex) {
            return;
        }
    }

    private byte[] getSoundData(int index, String type) {
        // type is not used; the index alone picks the clip.
        return (byte[])soundData.elementAt(index);
    }

    public final void loadSounds() {
        soundNames = new Vector();
        soundData = new Vector();
        loadSoundFile("/sound/sounds", soundNames, soundData);
    }

    public final void stop() {
        try {
            if(player != null) {
                player.stop();
                // If any step throws, player keeps its old reference.
                player.deallocate();
                player.close();
                player = null;
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads a 4-byte count, then for each clip a name ending in a newline byte, a 4-byte length
     * and that many data bytes. Stops early when the stream has no bytes left, and any error ends
     * loading silently while keeping the clips already added.
     */
    public final void loadSoundFile(String path, Vector names, Vector data) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(in);
            int count = dis.readInt();
            for(int n = 0; n < count && dis.available() != 0; n++) {
                StringBuffer name = new StringBuffer();
                for(byte ch = dis.readByte(); ch != 10; ch = dis.readByte())
                    name.append((char)ch);

                names.addElement(name.toString());
                byte[] bytes = new byte[dis.readInt()];
                dis.readFully(bytes);
                data.addElement(bytes);
            }

        } catch(Exception ex) {
            return;
        } finally {
            try {
                if(in != null) in.close();
            } catch(Exception ex) {
            }
        }
    }

    private static SoundPlayer instance = null;
    private static Vector soundData;
    private static Vector soundNames;
    public Player player;
    public boolean enabled;

}
