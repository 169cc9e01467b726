/*
 * Plays one save cycle: 继续 with no save starts a new game, saving writes the hero's spot and
 * progress to record store "RPG", and 继续 then restores them into a freshly started engine.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Jobs 14, 15 and 17: 保存游戏, 返回主菜单, and 继续 from the record store "RPG". */
public class SaveContinueTest extends MidletHarness {

    @Test
    public void saveBackToTitleAndContinue() throws Exception {
        // With no save, 继续 starts a new game.
        GameEngine e = startGame(1);
        assertEquals(1, e.mapId);
        // A new game puts the hero at pixel (96, 32), that is column 6, row 2 of map 1.
        assertEquals(96, e.playerPos[0]);
        assertEquals(32, e.playerPos[1]);
        system(2);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        // The old engine's thread must be stopped once the title is back.
        assertFalse(e.isAlive());

        GameEngine played = startGame(0);
        walkCol(4);
        walkRow(5);
        // Progress, through the engine's own fields: a level-3 hero.
        played.fighters[0].setLevel(3);
        played.fighters[0].stats[5] = 777;
        int[] saved = played.fighters[0].stats.clone();
        played.fighters[0].skillLevels[1] = 4;
        played.fighters[0].itemCounts[7] = 3;
        system(0);
        assertEquals(1, played.saveResult);
        frame();
        RecordStore rs = RecordStore.openRecordStore("RPG", false);
        // Record 8 holds the "SAVE" marker and record 7 the map string for the hero's spot at
        // column 4, row 5.
        assertEquals("SAVE", new String(rs.getRecord(8)));
        assertEquals("01abef2", new String(rs.getRecord(7)));
        rs.closeRecordStore();

        press(SELECT);
        assertEquals(0, played.saveResult);
        // From 保存游戏, two steps down reach 返回主菜单.
        press(DOWN, 2);
        press(SELECT);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);

        GameEngine loaded = startGame(1);
        assertEquals(1, loaded.mapId);
        // The spot comes back in pixels: column 4 and row 5 times the 16-pixel tile.
        assertEquals(4 * 16, loaded.playerPos[0]);
        assertEquals(5 * 16, loaded.playerPos[1]);
        assertEquals(16, loaded.cameraPos[1]);
        assertArrayEquals(saved, loaded.fighters[0].stats);
        assertEquals(4, loaded.fighters[0].skillLevels[1]);
        assertEquals(3, loaded.fighters[0].itemCounts[7]);
    }
}
