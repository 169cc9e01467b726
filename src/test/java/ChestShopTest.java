import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 11 and 12: chests, and the vendor's shop at the port. */
public class ChestShopTest extends MidletHarness {

    /**
     * loadMap keeps a chest with one chance in twenty, so the test puts one right of the hero's
     * feet through the engine's own map fields, as loadMap does, and fixes the dice of its roll.
     */
    private static void bumpChest(GameEngine e, int roll) {
        byte[][] tiles = (byte[][]) field(e, "tileIds");
        byte[][] objects = (byte[][]) field(e, "tileObjects");
        int row = e.playerPos[1] / 16 + 1;
        int col = e.playerPos[0] / 16 + 1;
        objects[row][col] = 41;
        tiles[row][col] = (byte) -tiles[row][col];
        fixRandom(roll);
        tap(RIGHT);
        assertEquals(0, objects[row][col]);
        assertTrue(tiles[row][col] > 0);
    }

    @Test
    public void chestsGiveAnItemGoldOrNothing() {
        GameEngine e = game();
        int herbs = e.fighters[0].itemCounts[3];
        bumpChest(e, 3);
        assertEquals(herbs + 1, e.fighters[0].itemCounts[3]);
        assertEquals(e.itemNames[3].substring(1, 4), GameCanvas.toastText);
        frame();

        int gold = e.fighters[0].stats[5];
        bumpChest(e, 10);
        assertEquals(gold + 150, e.fighters[0].stats[5]);
        assertEquals("金钱150", GameCanvas.toastText);

        bumpChest(e, 11);
        assertEquals(gold + 150, e.fighters[0].stats[5]);
        assertEquals("空箱子", GameCanvas.toastText);
    }

    @Test
    public void vendorSellsAtItsPrice() {
        GameEngine e = game();
        // To the port by the engine's own map loader, at the east exit's spot; the vendor stands
        // at column 16, row 5.
        e.pendingMap = "02gfmi2";
        waitFor("the port", () -> e.mapId == 2);
        untilFree();
        walkCol(16);
        walkRow(5);
        assertEquals(0, e.uiMode);
        tap(UP);
        assertEquals(1, e.uiMode);
        frame();
        press(51);
        assertEquals(0, e.uiMode);
        assertEquals('M', e.state);

        tap(UP);
        press(49);
        assertEquals(2, e.uiMode);
        frame();
        e.fighters[0].stats[5] = 120;
        int herbs = e.fighters[0].itemCounts[0];
        press(SELECT);
        press(SELECT);
        assertEquals(herbs + 2, e.fighters[0].itemCounts[0]);
        assertEquals(20, e.fighters[0].stats[5]);
        press(SELECT);
        assertEquals(herbs + 2, e.fighters[0].itemCounts[0]);

        // The second entry costs 100 and the cursor follows the keys.
        e.fighters[0].stats[5] = 100;
        press(DOWN);
        frame();
        press(SELECT);
        assertEquals(0, e.fighters[0].stats[5]);
        press(RIGHT_SOFT);
        assertEquals(0, e.uiMode);
        assertEquals('M', e.state);
    }
}
