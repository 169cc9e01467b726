import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Job 9: the story scenes. The first test plays from a new game; the others start at a scene by
 * setting the engine's own story event and map to load, fix the engine's dice for their fights,
 * and put a monster on the hero through the engine's monster list where a scene needs a touch.
 */
public class StoryTest extends MidletHarness {

    private static GameEngine scene(int eventId, String mapInfo) {
        GameEngine e = game();
        fixRandom(0);
        e.eventId = eventId;
        e.pendingMap = mapInfo;
        waitFor("map " + mapInfo, () -> e.pendingMap == null && GameCanvas.state == GameCanvas.STATE_GAME && sleeping(e));
        return e;
    }

    private static Npc npc(GameEngine e, int slot) {
        return ((Npc[]) field(e, "npcs"))[slot];
    }

    private static void pageOnce(GameEngine e, char state) {
        waitFor("a " + state + " page", () -> e.state == state && frame() != null && page(e));
    }

    @Test
    public void openingPortAndTheHutsHidingPlace() {
        if (engine() != null && GameCanvas.state == GameCanvas.STATE_GAME) {
            untilFree();
            system(2);
        }
        toTitleEntry(0);
        press(SELECT);
        waitFor("the engine", () -> engine() != null);
        GameEngine e = engine();
        pageOnce(e, 'P');
        assertEquals(0, e.eventId);
        pageOnce(e, 'D');
        waitFor("the walk", () -> e.state == 'M');
        assertEquals(1, e.eventId);

        // The fisherman walks two tiles down to the hero at the port, talks and leaves.
        walkCol(19);
        waitFor("the fisherman", () -> e.mapId == 2 && npc(e, 1) != null && e.state == 'D');
        assertEquals(6 * 16, npc(e, 1).pixelY);
        untilFree();
        assertEquals(2, e.eventId);
        assertNull(npc(e, 1));

        // Home again, the script waits for the hiding place (object 45 at column 3, row 11).
        walkRow(0);
        waitFor("the hut", () -> e.mapId == 1 && e.pendingMap == null);
        untilFree();
        walkRow(10);
        walkCol(3);
        waitFor("the bandit", () -> npc(e, 8) != null);
        untilFree();
        assertNull(npc(e, 8));
        assertEquals(3, e.eventId);
    }

    @Test
    public void walkAndFightRunOnToTheNextEvent() {
        GameEngine e = scene(6, "07efiq1");
        assertNotNull(npc(e, 6));
        waitFor("the hero's walk", () -> e.state == 'D');
        assertEquals(14 * 16, e.playerPos[1]);
        assertEquals(0, field(e, "scriptedFacing"));
        pageOnce(e, 'D');
        pageOnce(e, 'D');
        waitFor("the fight", () -> e.inBattle);
        assertEquals(true, e.noEscape);
        fightToTheEnd(e);
        frame();
        press(SELECT);
        untilFree();
        assertEquals(7, e.eventId);
    }

    @Test
    public void mapLoadsChainIntoTheirScenes() {
        GameEngine e = scene(12, "12acim3");
        assertEquals(6 * 16, npc(e, 7).pixelX);
        untilFree();
        assertEquals(11, e.mapId);
        assertEquals(13, e.eventId);

        // The touch of the tomb's monster resumes the script and resets the kill count.
        e.fighters[0].killCount = 5;
        monsterOnHero(e);
        waitFor("the touch", () -> e.state != 'M');
        untilFree();
        assertEquals(13, e.mapId);
        assertEquals(0, e.fighters[0].killCount);
        assertEquals(16, e.eventId);
        assertEquals(12 * 16, e.playerPos[0]);
        assertEquals(15 * 16, npc(e, 7).pixelX);
    }

    @Test
    public void killQuestsMoveTheEventOn() {
        GameEngine e = scene(8, "08galb2");
        untilFree();
        tap(UP);
        assertEquals("还没完成任务呢", GameCanvas.toastText);
        assertEquals(8, e.mapId);

        // Nine kills through the engine's counter; the tenth, on the back mountain, ends the
        // quest. One enemy a battle (dice at 1).
        e.fighters[0].killCount = 9;
        fixRandom(1);
        monsterOnHero(e);
        waitFor("the battle", () -> e.inBattle);
        fightToTheEnd(e);
        assertEquals(9, e.eventId);
        press(SELECT);
        tap(UP);
        waitFor("the courtyard's scene", () -> e.mapId == 6 && e.state == 'D');
        untilFree();
        assertEquals(10, e.eventId);

        e.eventId = 16;
        e.fighters[0].killCount = 9;
        monsterOnHero(e);
        waitFor("the battle", () -> e.inBattle);
        fightToTheEnd(e);
        assertEquals(17, e.eventId);
        press(SELECT);
    }

    @Test
    public void secretRoomChestResumesItsScene() {
        GameEngine e = scene(18, "19baeb2");
        untilFree();
        // From column 4, row 2 round the blocked patch to the chest at column 17, row 17.
        walkCol(6);
        walkRow(15);
        walkCol(17);
        assertEquals(0, e.fighters[0].skillLevels[8]);
        tap(DOWN);
        assertEquals("玉女心经", GameCanvas.toastText);
        assertEquals(1, e.fighters[0].skillLevels[8]);
        untilFree();
        assertEquals(19, e.eventId);
    }

    @Test
    public void theEndingInTheMongolCamp() {
        GameEngine e = scene(23, "46cfjq1");
        pageOnce(e, 'D');
        waitFor("the fight", () -> e.inBattle);
        assertNotNull(((Monster[]) field(e, "enemies"))[1]);
        fightToTheEnd(e);
        press(SELECT);
        pageOnce(e, 'P');
        untilFree();
        assertNull(npc(e, 2));
        assertNull(npc(e, 8));
        assertEquals(24, e.eventId);
    }
}
