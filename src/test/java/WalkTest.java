import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 6-8: a new game, walking on map 1, and the exits and gates between maps. */
public class WalkTest extends MidletHarness {

    @Test
    public void newGameWalkAndExits() {
        toTitleEntry(0);
        press(SELECT);
        waitFor("map 1", () -> engine() != null && engine().mapId == 1 && GameCanvas.state == GameCanvas.STATE_GAME
            && sleeping(engine()));
        GameEngine e = engine();
        // The engine thread may load the map before this thread looks again: the state the map
        // left tells that the loading screen came first.
        assertEquals(GameCanvas.STATE_LOADING, GameCanvas.prevState);
        assertEquals("小屋子", GameCanvas.toastText);
        untilFree();
        frame();
        assertNotNull("png/hero1.png", e.fighters[0].sprite);
        assertEquals(96, e.playerPos[0]);
        assertEquals(32, e.playerPos[1]);

        // A press moves half a tile; the release lets the step finish on the tile.
        betweenFrames(() -> {
            canvas.keyPressed(LEFT);
            assertEquals(88, e.playerPos[0]);
            canvas.keyReleased(LEFT);
        });
        waitFor("the step to finish", () -> e.playerPos[0] == 80);

        // Holding repeats the step each frame until the key is released.
        canvas.keyPressed(DOWN);
        waitFor("the held key to carry the hero", () -> e.playerPos[1] >= 96);
        canvas.keyReleased(DOWN);
        waitFor("the hero on a tile", () -> e.playerPos[1] % 16 == 0);
        int stoppedAt = e.playerPos[1];
        waitFrames(5);
        assertEquals(stoppedAt, e.playerPos[1]);

        // The blocked patch of map 1 covers columns 4-5 of rows 15-16: the hero's feet (one tile
        // below playerPos) stop on row 14, and the view has followed him down.
        walkCol(4);
        walkRow(13);
        tap(DOWN);
        assertEquals(13 * 16, e.playerPos[1]);
        assertTrue(e.cameraPos[1] > 0);

        // The west edge of map 1 has no exit and holds the hero.
        walkCol(0);
        tap(LEFT);
        assertEquals(0, e.playerPos[0]);
        assertEquals(0, e.cameraPos[0]);

        // The east edge is the exit to the port, at the table's spot "02gfmi2".
        walkCol(19);
        waitFor("map 2", () -> e.mapId == 2 && e.pendingMap == null);
        untilFree();
        assertEquals(192, e.playerPos[0]);
        assertEquals(128, e.playerPos[1]);
        assertEquals(96, e.cameraPos[0]);
        assertEquals(80, e.cameraPos[1]);

        // The port's south exit is gated before event 6: a toast, and the hero stays.
        walkRow(18);
        tap(DOWN);
        assertEquals(2, e.mapId);
        assertEquals(18 * 16, e.playerPos[1]);
        assertEquals("还是不要乱跑了!", GameCanvas.toastText);
        assertTrue(e.pendingMap == null);
    }
}
