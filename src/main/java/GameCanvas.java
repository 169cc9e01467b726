/*
 * Runs a fixed 176x208 screen as a state machine over the static state field. run repaints about
 * every 20 ms on its own thread, paint draws the current state, and keyPressed moves between
 * splash, menu, loading, text pages and game. In STATE_GAME, drawing and most keys go to a
 * GameEngine, and run also feeds it the held key while walking. Other code can switch states with
 * changeState or show a short toast through the static members. State 2 ends the loop and quits
 * the MIDlet, and hideNotify pauses a running game.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    
    public static final int STATE_SPLASH = 0;
    
    public static final int STATE_MENU = 1;

    public static final int STATE_LOADING = 3;

    public static final int STATE_HELP = 4;
    
    public static final int STATE_GAME = 14;
    
    /**
     * Set by the constructor; changeState uses it, so a GameCanvas must exist before anything
     * calls it.
     */
    public static GameCanvas instance;
    
    /**
     * Value 2 has no constant; it is the exit state that stops run.
     */
    public static int state = STATE_SPLASH;
    
    public static int prevState;

    /**
     * Counts the paint passes left for the toast, not milliseconds.
     */
    public static int toastTimer = 0;
    public static int toastWidth;
    public static String toastText;

    public static Font font = Font.getFont(0, 0, Font.SIZE_SMALL);

    private Image splashLogo = null;
    private long splashStartTime = 0;
    
    private Image titleLogo;

    /**
     * Ranges from 0 to 4, one entry per two-character label.
     */
    public byte menuIndex;

    /**
     * Index of the first help line shown; it moves in whole pages of KeyMapper.LINES_PER_PAGE.
     */
    public byte scrollOffset = 0;

    private String[] lines;

    public String title;

    // Main menu labels, two characters per entry
    private String labels = "\u5f00\u59cb\u7ee7\u7eed\u5173\u4e8e\u5e2e\u52a9\u9000\u51fa";
    
    private GameEngine engine;
    
    /**
     * Raw code of the key held down, or 0 once it is released.
     */
    private int lastKey;

    
    /**
     * Set by hideNotify; cleared by select, and in game also by either soft key.
     */
    public static boolean paused;

    public GameCanvas() {
        instance = this;
        try {
            splashLogo = Image.createImage("/png/spLogo.png");
        } catch (IOException ex) {
        }
    }

    /**
     * Keeps the old state in prevState and requests a repaint, so callers need not repaint
     * themselves.
     */
    public static void changeState(int newState) {
        prevState = state;
        state = newState;
        instance.repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
        
        g.setFont(font);
        
        switch (state) {
            case STATE_SPLASH:
                g.drawImage(splashLogo, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                
                // The splash clock starts on the first paint rather than at construction, and the
                // switch to the menu happens inside paint once 3000 ms have passed.
                if (splashStartTime == 0) {
                    splashStartTime = System.currentTimeMillis();
                }
                
                if (System.currentTimeMillis() - splashStartTime >= 3000) {
                    state = STATE_MENU;
                    splashLogo = null;
                    splashStartTime = 0;
                }
                break;
                
            case STATE_MENU:
                try {
                    // Loaded lazily on the first menu paint and dropped again on entering the
                    // game; a load failure leaves it null.
                    if (titleLogo == null) {
                        titleLogo = Image.createImage("/png/logo.png");
                    }
                } catch (IOException e) {
                }
                
                g.setGrayScale(0);
                g.fillRect(0, 0, 176, 208);
                
                g.setColor(239, 114, 16);
                g.fillRect(0, 41, 176, 126);
                
                // The logo is shown in two clipped slices. The first shows image columns 0 to 47
                // at x 10. The second draws the image at x 37, so screen x 85 shows column 48,
                // continuing where the first slice stopped and leaving a gap between the two.
                g.setClip(10, 44, 48, 122);
                g.drawImage(titleLogo, 10, 44, 0);
                g.setClip(85, 44, 101, 122);
                g.drawImage(titleLogo, 37, 44, 0);
                // Resets the clip so that later drawing, including the toast, is not cut off.
                g.setClip(0, 0, 176, 208);
                
                g.setGrayScale(255);
                g.drawRect(68, 175, 40, 20);
                
                // Each label is two characters, so menuIndex 3 selects characters 6 and 7.
                g.drawString(labels.substring(menuIndex * 2, menuIndex * 2 + 2), 88, 190, Graphics.HCENTER | Graphics.BASELINE);
                break;
                
            case STATE_LOADING:
                g.setGrayScale(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(255, 255, 255);
                g.drawString("\u8f7d\u5165\u8d44\u6e90.....", 88, 104, Graphics.HCENTER | Graphics.BASELINE);
                break;
                
            case STATE_HELP:
                g.setGrayScale(0);
                g.fillRect(0, 0, 176, 208);
                
                g.setColor(255, 255, 255);
                
                g.drawRect(1, 1, 174, 206);
                
                g.drawString(title, 88, 20, Graphics.HCENTER | Graphics.BASELINE);
                
                // Draws up to 11 lines from scrollOffset, 15 pixels apart starting at y 30; the
                // last page may be shorter, hence the length check.
                for (int i = 0; i < KeyMapper.LINES_PER_PAGE; i++) {
                    if (scrollOffset + i < lines.length) {
                        g.drawString(lines[scrollOffset + i], 5, 30 + i * 15, 0);
                    }
                }
                break;
                
            case STATE_GAME:
                titleLogo = null;
                
                // Returning here skips both the world and the toast while paused.
                if (paused) {
                    g.setGrayScale(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(255, 255, 255);
                    g.drawRect(1, 1, 174, 206);
                    g.drawString("\u786e\u8ba4\u952e\u7ee7\u7eed", 88, 104, Graphics.HCENTER | Graphics.BASELINE);
                    return;
                }
                
                engine.drawWorld(g);
                break;
                
            default:
                break;
        }
        
        // Because of the post-decrement, once showToast sets the timer to 20 the toast is drawn on
        // the next 20 paints.
        if (toastTimer-- > 0) {
            g.setClip(0, 0, 176, 208);
            
            g.setColor(0, 0, 0);
            // Centred horizontally: a 60-pixel toast starts at x 58.
            g.fillRect((176 - toastWidth) / 2, 0, toastWidth, 20);
            
            g.setColor(255, 255, 255);
            g.drawRect((176 - toastWidth) / 2, 0, toastWidth, 20);
            g.drawString(toastText, 88, 15, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    public void run() {
        // Loops until state becomes 2, which in this class only the menu's last entry sets, then
        // quits the MIDlet from this thread.
        while (state != 2) {
            // Repeat the held key while walking on the map
            if (((state == STATE_GAME) && ((lastKey != 0) && (engine.state == 'M'))) && (!(engine.inMainMenu) && !(paused))) {
                // Runs once per loop pass on this thread, not on the key event thread, so a held
                // key acts about every 20 ms plus drawing time.
                engine.handleKey(lastKey);
            }
            repaint();
            // Blocks until the pending paint finishes, so each pass draws one frame.
            serviceRepaints();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
            }
        }
        RPGMIDlet.quit();
    }

    public void keyPressed(int key) {
        // Raw codes become KeyMapper actions 0 to 7; only the game state passes the raw code on.
        int instruction = KeyMapper.mapKey(key);
        
        // Select unpauses before any state handling and returns without the repaint at the end;
        // the run loop repaints soon after.
        if (paused && (instruction == 5)) {
            paused = false;
            return;
        }

        switch (state) {
            case STATE_SPLASH:
                state = STATE_MENU;
                splashLogo = null;
                break;
                
            case STATE_MENU:
                engine = null;
                
                switch (instruction) {
                    case 1:
                        // Post-decrement wraps the selection: up at 0 goes to 4, and down at 4
                        // goes to 0.
                        if (menuIndex-- == 0) {
                            menuIndex = 4;
                        }
                        break;
                        
                    case 2:
                        if (menuIndex++ == 4) {
                            menuIndex = 0;
                        }
                        break;
                        
                    case 5:
                    // Action 5 or 6 activates the highlighted entry.
                    case 6:
                        switch (menuIndex) {
                            case 0:
                                state = STATE_LOADING;
                                // Entries 0 and 1 differ only in the flag passed to GameEngine;
                                // both show the loading screen while the engine starts.
                                engine = new GameEngine(false);
                                engine.start();
                                break;
                                
                            case 1:
                                state = STATE_LOADING;
                                engine = new GameEngine(true);
                                engine.start();
                                break;
                                
                            case 2:
                                // Entries 2 and 3 fill title and lines, then open the text page at
                                // its top.
                                title = "\u5173\u4e8e";
                                lines = new String[]{
                                    "\u540d\u79f0:\u9eef\u7136\u9500\u9b42", 
                                    "\u7248\u672c:1.0",
                                    "\u516c\u53f8:Example Corp", 
                                    "\u5ba2\u670d:000-00000000", 
                                    "\u90ae\u4ef6:service@mail.example",
                                    "\u5236\u4f5c:Example Studio",
                                    "\u7f51\u5740:www.game.example",
                                };
                                state = STATE_HELP;
                                scrollOffset = 0;
                                break;
                                
                            case 3:
                                title = "\u5e2e\u52a9";
                                lines = new String[]{
                                    "\u95ee\u4e16\u95f4\u60c5\u4e3a\u4f55\u7269,",
                                    "\u76f4\u6559\u4eba\u751f\u6b7b\u76f8\u8bb8?",
                                    "\u64cd\u4f5c\u8bf4\u660e:",
                                    "\u4e0a\u952e/2:\u5411\u4e0a\u79fb\u52a8/\u4e0a\u7ffb\u9875",
                                    "\u4e0b\u952e/8:\u5411\u4e0b\u79fb\u52a8/\u4e0b\u7ffb\u9875",
                                    "\u5de6\u952e/4:\u5411\u5de6\u79fb\u52a8",
                                    "\u53f3\u952e/6:\u5411\u53f3\u79fb\u52a8",
                                    "\u4e2d\u952e/5:\u786e\u8ba4\u9009\u62e9",
                                    "\u6218\u6597\u8bf4\u660e:",
                                    "  \u6e38\u620f\u91c7\u7528\u534a\u5373\u65f6\u6218\u6597\u65b9\u5f0f,",
                                    "\u8fdb\u5165\u6218\u6597\u540e,\u6e38\u620f\u4f1a\u8ba9\u73a9\u5bb6\u9009\u62e9",
                                    "\u653b\u51fb\u65b9\u5f0f,\u8fdb\u5165\u653b\u51fb\u65b9\u5f0f\u540e,\u6309\u4e0a",
                                    "\u4e0b\u952e\u9009\u62e9\u7269\u54c1\u6216\u6280\u80fd.\u9009\u62e9\u5b8c\u6210",
                                    "\u540e,\u6bcf\u79cd\u6280\u80fd\u90fd\u6709\u4e00\u5b9a\u7684\u805a\u96c6\u65f6",
                                    "\u5f53\u65f6\u95f4\u5230\u540e,\u5373\u53ef\u53d1\u51fa\u62db\u5f0f.\u805a",
                                    "\u96c6\u6761\u663e\u793a\u5728\u5c4f\u5e55\u4e0a\u65b9.\u4e0b\u9762\u4f9d\u6b21",
                                    "\u4e3a\u602a\u7269\u751f\u547d\u503c,\u4e3b\u89d2\u751f\u547d\u548c\u5185\u529b",
                                    "\u503c.\u6218\u6597\u80dc\u5229\u540e\u53ef\u5f97\u5230\u4e00\u4e9b\u7269\u54c1",
                                    "\u589e\u52a0\u7ecf\u9a8c,\u5982\u679c\u5347\u7ea7\u4e86,\u8fd8\u53ef\u4ee5",
                                    "\u5f97\u5230\u4e00\u5b9a\u7684\u6280\u80fd\u70b9,\u6709\u4e86\u6280\u80fd\u70b9",
                                    "\u5c31\u53ef\u4ee5\u5728\u6280\u80fd\u5206\u914d\u754c\u9762\u5347\u7ea7\u6280",
                                    "\u80fd\u4e86.",
                                    "\u6e38\u620f\u83dc\u5355\u8bf4\u660e:",
                                    "\u72b6\u6001:\u67e5\u770b\u4e3b\u89d2\u6709\u5c5e\u6027.",
                                    "\u7269\u54c1:\u67e5\u770b\u548c\u4f7f\u7528\u7269\u54c1",
                                    "\u6280\u80fd:\u67e5\u770b\u6280\u80fd\u5e76\u5206\u914d\u6280\u80fd\u70b9",
                                    "\u7cfb\u7edf:\u4fdd\u5b58\u548c\u8bbe\u7f6e\u6e38\u620f."
                                };
                                state = STATE_HELP;
                                scrollOffset = 0;
                                break;
                                
                            case 4:
                                // State 2 makes run leave its loop and quit.
                                state = 2;
                                break;
                        }
                        break;
                }
                break;
                
            case STATE_HELP:
                switch (instruction) {
                    case 1:
                        // Page up; offsets only move in whole pages, so they never go below 0.
                        if (scrollOffset > 0) {
                            scrollOffset -= KeyMapper.LINES_PER_PAGE;
                        }
                        break;
                        
                    case 2:
                        if (lines.length - scrollOffset > KeyMapper.LINES_PER_PAGE) {
                            scrollOffset += KeyMapper.LINES_PER_PAGE;
                        }
                        break;
                        
                    case 5:
                    case 6:
                    case 7:
                        // Select or either soft key returns to the menu and drops the text.
                        state = STATE_MENU;
                        lines = null;
                        break;
                }
                break;
                
            case STATE_GAME:
                // Action 5 never reaches this point while paused, since it is handled at the top;
                // this check adds the two soft keys.
                if (paused && ((instruction == 7) || (instruction == 5) || (instruction == 6))) {
                    paused = false;
                    break;
                }

                // Saved for run's key repeat and cleared again by keyReleased.
                lastKey = key;
                // The engine gets the raw key code, not the mapped action.
                engine.handleKey(key);
                break;
                
            default:
                break;
        }

        repaint();
    }

    public void keyReleased(int key) {
        // Stops key repeat in every state; in game the engine's clearPendingMove is also called.
        lastKey = 0;
        
        if (state == STATE_GAME) {
            engine.clearPendingMove();
        }
    }

    public static void showToast(String s) {
        toastText = s;
        toastTimer = 20;
        // Adds ten pixels of padding around the text; the box is 20 pixels high at the top of the
        // screen.
        toastWidth = font.stringWidth(toastText) + 10;
    }

    public void hideNotify() {
        // Only a started game pauses. In map mode the toast is also cleared and both engine menu
        // flags are set.
        if (engine != null) {
            paused = true;
            
            if (engine.state == 'M') {
                toastTimer = 0;
                
                engine.inMainMenu = true;
                engine.inSubMenu = true;
            }
        }
        repaint();
        // Paints the paused screen at once rather than on the next loop pass.
        serviceRepaints();
    }

}
