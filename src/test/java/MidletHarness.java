import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void press(int key) {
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

    /** Reads a field the game keeps private, such as GameCanvas.loader. */
    protected static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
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
