import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point. The constructor opens the save store before anything runs, and the first startApp
 * hands the canvas to the game-loop thread; a resume keeps that loop.
 */
public class RPGMIDlet extends MIDlet {

    private GameCanvas gameCanvas = new GameCanvas();

    private static RPGMIDlet instance;
    
    public Thread gameThread;
    
    public static boolean musicOn;
    
    public RPGMIDlet() {
        instance = this;
        // Creates the eight save records on first launch, so later setRecord calls find them.
        new SaveManager().openOrCreate();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);

        if (gameThread == null) {
            gameThread = new Thread(gameCanvas);
            gameThread.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean force) {
    }

    public static void quit() {
        // Needs the instance set by the constructor.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
