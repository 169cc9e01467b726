import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the splash logo shows, and after three seconds the title menu takes over by itself. */
public class StartTest extends MidletHarness {

    @Test
    public void splashGivesWayToTheTitleAfterThreeSeconds() {
        long start = System.currentTimeMillis();
        assertEquals(GameCanvas.STATE_SPLASH, GameCanvas.state);
        assertNotNull("png/spLogo.png", field(canvas, "splashLogo"));
        waitFor("the title menu", () -> GameCanvas.state == GameCanvas.STATE_MENU);
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertEquals(0, canvas.menuIndex);
        frame();
    }
}
