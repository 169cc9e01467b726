import org.junit.Test;

import java.util.Vector;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 13 and 18: the game menu's panels, and the pause when the phone hides the canvas. */
public class MenuTest extends MidletHarness {

    @Test
    public void statusSkillsAndItems() {
        GameEngine e = game();
        press(LEFT_SOFT);
        assertTrue(e.inMainMenu && e.inSubMenu);
        frame();

        press(SELECT);
        assertTrue(e.inStatusPanel);
        frame();
        press(RIGHT_SOFT);
        assertTrue(e.inSubMenu);

        // 技能: a new hero has no points; each point raises the highlighted skill, and level 5
        // unlocks the next skill.
        press(DOWN);
        press(SELECT);
        assertTrue(e.inSkillPanel);
        frame();
        assertEquals(0, e.fighters[0].stats[4]);
        press(SELECT);
        assertEquals(1, e.fighters[0].skillLevels[0]);
        e.fighters[0].stats[4] = 5;
        press(SELECT, 4);
        assertEquals(1, e.fighters[0].stats[4]);
        assertEquals(5, e.fighters[0].skillLevels[0]);
        assertEquals(1, e.fighters[0].skillLevels[1]);
        assertEquals(2, ((Vector) field(e, "skillList")).size());
        frame();
        press(RIGHT_SOFT);

        // 物品 (backing out puts the cursor on 状态): using 止血草 heals 50 HP and, once none is
        // left, drops it from the list.
        press(DOWN, 2);
        press(SELECT);
        assertTrue(e.inItemPanel);
        frame();
        e.fighters[0].stats[1] = 10;
        press(SELECT);
        assertEquals(60, e.fighters[0].stats[1]);
        assertEquals(0, e.fighters[0].itemCounts[0]);
        assertEquals(1, ((Vector) field(e, "itemList")).size());
        frame();
        // Once the bag is empty, select uses nothing.
        press(SELECT);
        frame();
        press(SELECT);
        frame();
        e.fighters[0].stats[2] = 0;
        press(SELECT);
        assertEquals(0, e.fighters[0].stats[2]);
        press(RIGHT_SOFT);
        assertTrue(e.inSubMenu);
        press(RIGHT_SOFT);
        assertFalse(e.inMainMenu);
        int y = e.playerPos[1];
        tap(DOWN);
        assertTrue(e.playerPos[1] > y);
    }

    @Test
    public void hidingTheCanvasPausesTheGame() throws Exception {
        GameEngine e = game();
        canvas.hideNotify();
        assertTrue(GameCanvas.paused);
        frame();
        // The engine's loop holds while paused, stopping the music each tick: a map change waits
        // for the resume.
        int[] heldTicks = new int[1];
        e.bgmPlayer = new BgmPlayer() {
            public void stop() {
                heldTicks[0]++;
            }
        };
        int mapId = e.mapId;
        e.pendingMap = "02gfmi2";
        waitFor("three held ticks", () -> heldTicks[0] >= 3);
        assertEquals(mapId, e.mapId);
        press(SELECT);
        assertFalse(GameCanvas.paused);
        assertTrue(e.inMainMenu);
        press(RIGHT_SOFT);
        waitFor("the port", () -> e.mapId == 2);
        untilFree();

        // The phone pauses and resumes the MIDlet: startApp runs again and keeps its one loop.
        // Its setCurrent hides and shows the canvas on the event thread, which pauses the game.
        Thread loop = ((RPGMIDlet) midlet).gameThread;
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(loop, ((RPGMIDlet) midlet).gameThread);
        waitFor("the pause screen", () -> GameCanvas.paused && e.inMainMenu);
        press(RIGHT_SOFT);
        assertFalse(GameCanvas.paused);
    }
}
