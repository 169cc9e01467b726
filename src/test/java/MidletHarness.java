import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Boots RPGMIDlet in MicroEmulator's headless device, as the phone starts it, and presses keys
 * through the GameCanvas. Surefire gives every test class its own JVM, since the game keeps
 * static state.
 */
public abstract class MidletHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected static GameCanvas canvas;

    protected static MIDlet midlet;

    @BeforeClass
    public static void boot() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "RPGMIDlet"});
        waitFor("the canvas shown", () -> GameCanvas.instance != null && GameCanvas.instance.isShown());
        canvas = GameCanvas.instance;
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Polls the condition every 10 ms, failing after 30 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                GameEngine e = canvas == null ? null : engine();
                fail("timed out waiting for " + what + (e == null ? "" : " (canvas " + GameCanvas.state
                    + ", engine " + e.state + ", map " + e.mapId + ", event " + e.eventId + ")"));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Presses while the canvas loop sleeps between frames: its repeat of a held key would
     * otherwise add steps to a tap when it runs between the press and the release.
     */
    protected static void press(int key) {
        Thread loop = ((RPGMIDlet) midlet).gameThread;
        waitFor("the canvas loop's sleep", () -> !loop.isAlive() || sleeping(loop));
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    protected static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Paints one frame the way the device does; a paint that throws fails the test. */
    protected static Image frame() {
        Image image = Image.createImage(176, 208);
        canvas.paint(image.getGraphics());
        return image;
    }

    /** Reads a field the game keeps private, such as GameCanvas.engine. */
    protected static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static void setField(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static GameEngine engine() {
        return (GameEngine) field(canvas, "engine");
    }

    /** Waits for n painted frames: paint counts toastTimer down once a frame. */
    protected static void waitFrames(int n) {
        int start = GameCanvas.toastTimer;
        waitFor(n + " frames", () -> GameCanvas.toastTimer <= start - n);
    }

    /** Makes every roll of the engine's dice give the same value, so no test hangs on luck. */
    protected static void fixRandom(int value) {
        setField(engine(), "random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    /**
     * The engine and the canvas loop sleep between ticks, when what they show is complete; a
     * wait inside serviceRepaints looks the same from outside, so the top frame tells.
     */
    protected static boolean sleeping(Thread t) {
        StackTraceElement[] stack = t.getStackTrace();
        return t.getState() == Thread.State.TIMED_WAITING && stack.length > 0
            && stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().startsWith("sleep");
    }

    /**
     * Pages story text while the engine's thread sleeps between two ticks: a key that comes while
     * a script command runs can page away text still being built, and the engine stops.
     */
    protected static boolean page(GameEngine e) {
        if ((e.state == 'D' || e.state == 'P') && field(e, "messages") != null && sleeping(e)) {
            press(SELECT);
            return true;
        }
        return false;
    }

    /** Pages through story text until the hero walks freely on a loaded map, between two ticks. */
    protected static void untilFree() {
        waitFor("the hero free to walk", () -> {
            GameEngine e = engine();
            page(e);
            return GameCanvas.state == GameCanvas.STATE_GAME && e.state == 'M' && e.pendingMap == null
                && !flag(e, "scriptReady") && sleeping(e);
        });
    }

    /** From the title: 开始 (entry 0) or 继续 (entry 1), until the hero walks. */
    protected static GameEngine startGame(int entry) {
        toTitleEntry(entry);
        press(SELECT);
        waitFor("the engine", () -> engine() != null);
        untilFree();
        return engine();
    }

    protected static boolean flag(Object owner, String name) {
        return (Boolean) field(owner, name);
    }

    /**
     * Gives one key toward the hero's next battle command when one is awaited: 物品 and the
     * first item, or 技能, the first skill and, with two enemies, the second one as the target.
     * Called in a poll, it repeats any key that came between two frames and was not taken.
     */
    protected static void command(GameEngine e, boolean item) {
        if (!e.inBattle || e.fighters[0].pose != 1 || !flag(e, "battleUiShown")
            || flag(e, "battleWon") || flag(e, "battleLost")) {
            return;
        }
        if (flag(e, "menuActive")) {
            int cursor = (Integer) field(e, "menuCursor");
            int wanted = item ? 1 : 0;
            press(cursor < wanted ? RIGHT : cursor > wanted ? LEFT : SELECT);
        } else if (flag(e, "inItemPanel") || flag(e, "inSkillPanel") && flag(e, "canUseSkill")) {
            press(SELECT);
        } else if (flag(e, "choosingTarget")) {
            press((Integer) field(e, "menuCursor") == 0 ? DOWN : SELECT);
        }
    }

    /** Attacks at every command until the battle is won or lost. */
    protected static void fightToTheEnd(GameEngine e) {
        waitFor("the end of the battle", () -> {
            command(e, false);
            return flag(e, "battleWon") || flag(e, "battleLost");
        });
    }

    /** 系统 in the game menu, then its entry at the given row: 2 is 返回主菜单. */
    protected static void system(int row) {
        press(LEFT_SOFT);
        press(DOWN, 3);
        press(SELECT);
        assertTrue(engine().inSystemPanel);
        press(DOWN, row);
        press(SELECT);
    }

    /** Puts a wandering monster on the hero through the engine's own monster list. */
    protected static void monsterOnHero(GameEngine e) {
        ((Vector) field(e, "monsters")).addElement(new Monster(e.playerPos[0], e.playerPos[1], 0, 1, false));
    }

    /** The game under way, or a new one. */
    protected static GameEngine game() {
        return engine() != null && GameCanvas.state == GameCanvas.STATE_GAME ? engine() : startGame(0);
    }

    /**
     * Runs keys while holding the engine's lock (drawWorld and movePlayer take it) once the
     * canvas loop is held in serviceRepaints by a paint that needs that lock: the loop's repeat
     * of a held key then cannot get in between a press and its release.
     */
    protected static void betweenFrames(Runnable keys) {
        GameEngine e = engine();
        Thread loop = ((RPGMIDlet) midlet).gameThread;
        synchronized (e) {
            waitFor("the canvas loop's paint", () -> loop.getState() != Thread.State.RUNNABLE
                && Arrays.toString(loop.getStackTrace()).contains("serviceRepaints"));
            keys.run();
        }
    }

    /** One tap: the hero steps half a tile, and on release finishes the tile. */
    protected static void tap(int key) {
        GameEngine e = engine();
        betweenFrames(() -> {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        });
        waitFor("the step to end", () -> e.playerPos[0] % 16 == 0 && e.playerPos[1] % 16 == 0 || e.state != 'M');
    }

    /** Taps toward the column while the hero walks freely. */
    protected static void walkCol(int col) {
        walk(0, col, LEFT, RIGHT);
    }

    /** Taps toward the row of playerPos (the feet stand a row below) while the hero walks freely. */
    protected static void walkRow(int row) {
        walk(1, row, UP, DOWN);
    }

    private static void walk(int axis, int tile, int back, int on) {
        GameEngine e = engine();
        waitFor("tile " + tile, () -> {
            int at = e.playerPos[axis] / 16;
            if (e.state == 'M' && e.pendingMap == null && at != tile) {
                tap(at < tile ? on : back);
            }
            return e.playerPos[axis] / 16 == tile || e.state != 'M' || e.pendingMap != null;
        });
    }

    /** Skips the splash and leaves the title menu on the given entry. */
    protected static void toTitleEntry(int index) {
        if (GameCanvas.state == GameCanvas.STATE_SPLASH) {
            press(SELECT);
        }
        while (canvas.menuIndex != index) {
            press(DOWN);
        }
    }
}
