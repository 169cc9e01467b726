import org.junit.Test;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 10: battles against a wandering monster. Every test puts the monster on the hero through the
 * engine's own monster list, and fixes the engine's dice at 0 (two enemies, both aiming at the
 * hero, item 0 as the spoils), so no test hangs on luck.
 */
public class BattleTest extends MidletHarness {

    static GameEngine touchMonster() {
        GameEngine e = game();
        fixRandom(0);
        monsterOnHero(e);
        waitFor("the battle", () -> e.inBattle);
        return e;
    }

    @Test
    public void winWithASkillAndAnItemThenLevelUp() {
        GameEngine e = touchMonster();
        Monster[] enemies = (Monster[]) field(e, "enemies");
        assertNotNull(enemies[1]);
        assertNotNull("png/bugbear0.png", enemies[0].sprite);
        assertEquals(80, field(e, "battleExp"));
        e.fighters[0].stats[3] = 90;
        int gold = e.fighters[0].stats[5];
        int herbs = e.fighters[0].itemCounts[0];

        // 技能, skill 0 at no MP cost, then the second enemy as the target.
        waitFor("the skill command", () -> {
            command(e, false);
            return e.fighters[0].pose == 0;
        });
        assertEquals("030", e.pendingActions[0]);

        // 物品: the first item in the bag is 止血草 (HP+50); its turn heals at once.
        e.fighters[0].stats[1] = 10;
        waitFor("the item turn", () -> {
            command(e, true);
            return e.fighters[0].stats[1] >= 60;
        });
        assertEquals(herbs - 1, e.fighters[0].itemCounts[0]);

        fightToTheEnd(e);
        frame();
        int[][] results = (int[][]) field(e, "battleResults");
        assertEquals(40, results[0][0]);
        assertEquals(1, results[0][3]);
        assertEquals(gold + 40, e.fighters[0].stats[5]);
        assertEquals(herbs, e.fighters[0].itemCounts[0]);
        assertEquals(2, e.fighters[0].stats[0]);
        press(SELECT);
        assertFalse(e.inBattle);
        assertEquals('M', e.state);
    }

    @Test
    public void anEmptyBagQueuesNothingAndEscapeLeaves() {
        GameEngine e = touchMonster();
        // Select in an empty 物品 list queues nothing; the right soft key backs out.
        byte[] bag = e.fighters[0].itemCounts;
        e.fighters[0].itemCounts = new byte[10];
        waitFor("the item panel", () -> {
            command(e, true);
            return flag(e, "inItemPanel");
        });
        press(SELECT);
        assertEquals(1, e.fighters[0].pose);
        press(RIGHT_SOFT);
        assertTrue(flag(e, "menuActive"));
        e.fighters[0].itemCounts = bag;

        waitFor("the escape", () -> {
            if (e.fighters[0].pose == 1 && flag(e, "battleUiShown") && flag(e, "menuActive")) {
                press((Integer) field(e, "menuCursor") < 2 ? RIGHT : SELECT);
            }
            return !e.inBattle;
        });
        assertEquals('M', e.state);
        assertEquals(0, ((Vector) field(e, "monsters")).size());
    }
}
