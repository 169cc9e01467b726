/**
 * Holds screen and paging constants and turns raw key codes into small action numbers, so callers
 * such as GameCanvas compare against 1 to 7 instead of device codes.
 */
public class KeyMapper {

    public static final int SCREEN_WIDTH  = 176;
    
    public static final int SCREEN_HEIGHT = 208;
    
    /**
     * GameCanvas pages its help text by this many lines, drawn 15 pixels apart.
     */
    public static final int LINES_PER_PAGE = 11;

    public static final int ACTION_NONE  = 0;
    
    public static final int ACTION_UP    = 1;
    
    public static final int ACTION_DOWN  = 2;
    
    public static final int ACTION_LEFT  = 3;
    
    public static final int ACTION_RIGHT = 4;

    public static final int STATE_GAME      = 14;

    // Maps a raw key code to an action: 1-4 directions, 5 select, 6/7 soft keys
    public static int mapKey(int keyCode) {
        int action = ACTION_NONE;
        
        // Each direction answers to a negative device key code and to a digit: 50, 56, 52 and 54
        // are the character codes of '2', '8', '4' and '6'.
        switch (keyCode) {
            case -1:
            case 50:
                action = ACTION_UP;
                break;
                
            case -2:
            case 56:
                action = ACTION_DOWN;
                break;
                
            case -3:
            case 52:
                action = ACTION_LEFT;
                break;
                
            case -4:
            case 54:
                action = ACTION_RIGHT;
                break;
                
            case -5:
                action = 5;
                break;
                
            case -6:
                action = 6;
                break;
                
            case -7:
                action = 7;
                break;
        }
        
        // Unlisted codes return ACTION_NONE, so 0 means the key is ignored.
        return action;
    }
}
