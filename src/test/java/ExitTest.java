/*
 * Checks that a key on the splash brings up the title menu, and that selecting title entry 4 stops
 * the game loop thread and removes the MIDlet from the emulator.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 5: any key skips the splash; 退出 ends the game loop and the MIDlet. */
public class ExitTest extends MidletHarness {

    @Test
    public void keySkipsSplashAndExitEndsTheMidlet() {
        assertEquals(GameCanvas.STATE_SPLASH, GameCanvas.state);
        press(RIGHT);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        assertTrue(midlet instanceof RPGMIDlet);
        // Kept in a local so the wait below still watches this loop after the selection.
        Thread loop = ((RPGMIDlet) midlet).gameThread;
        toTitleEntry(4);
        press(SELECT);
        waitFor("the game loop to end", () -> !loop.isAlive());
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof RPGMIDlet);
    }
}
