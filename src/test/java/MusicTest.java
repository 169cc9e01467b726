/*
 * Checks that the background player is idle at first, starts once row 1 of the 系统 panel turns
 * music on, plays while the hero walks, and stops when the game menu opens again.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 16: 系统 -> 音乐 turns bk.mid on; it loops while the hero walks and stops in the menu. */
public class MusicTest extends MidletHarness {

    @Test
    public void musicPlaysWhileWalkingAndHoldsInTheMenu() {
        GameEngine e = game();
        Player player = e.bgmPlayer.player;
        waitFrames(10);
        assertNotEquals(Player.STARTED, player.getState());

        system(1);
        assertTrue(RPGMIDlet.musicOn);
        frame();
        // Two right soft keys back out of the 系统 panel and then the game menu, so the hero walks
        // again.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("the music", () -> player.getState() == Player.STARTED && player.getMediaTime() > 0);
        long playing = player.getMediaTime();
        // A media time that keeps rising shows the player is really advancing, not only reporting
        // STARTED.
        waitFor("the media time to move on", () -> player.getMediaTime() > playing);

        press(LEFT_SOFT);
        waitFor("the music to stop", () -> player.getState() != Player.STARTED);
        long held = player.getMediaTime();
        waitFrames(10);
        assertEquals(held, player.getMediaTime());
    }
}
