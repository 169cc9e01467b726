import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 10: a lost battle ends the game and shows the title menu. */
public class DefeatTest extends MidletHarness {

    @Test
    public void defeatReturnsToTheTitle() {
        GameEngine e = startGame(0);
        // Through the engine's own fields: no more hit points than one enemy blow takes.
        e.fighters[0].stats[1] = 15;
        BattleTest.touchMonster();
        fightToTheEnd(e);
        assertFalse(flag(e, "battleWon"));
        frame();
        press(SELECT);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        assertFalse(e.isAlive());
    }
}
