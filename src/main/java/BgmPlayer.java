/*
 * Loads the bundled MIDI resource when the object is created and wraps it in a looping Player.
 * play starts it only when RPGMIDlet.musicOn is set, and both play and stop swallow any failure.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class BgmPlayer {
    
    public InputStream midiStream = getClass().getResourceAsStream("/bk.mid");
    
    public Player player;
    
    public BgmPlayer() {
        try {
            player = Manager.createPlayer(midiStream, "audio/midi");
            
            // A loop count of -1 repeats the track indefinitely.
            player.setLoopCount(-1);
            
        } catch (Exception e) {
            
            e.printStackTrace();
        }
    }
    
    public void play() {
        try {
            if (RPGMIDlet.musicOn) {
                player.start();
            }
        } catch (Exception e) {
        }
    }
    
    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }
}
