/*
 * Places a non-player character on a 16-pixel tile grid, loads its sprite by type and moves it in
 * 8-pixel steps. Type 0 acts as an empty slot that is neither loaded, placed nor moved.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Npc {
    
    int type;
    
    Image sprite;
    
    int pixelX;
    
    int pixelY;
    
    int walkFrame;
    
    int facing;

    public Npc(int type, int tileX, int tileY) {
        this.type = type;
        
        if (type == 0) {
            return;
        }
        
        try {
            sprite = Image.createImage(new StringBuffer().append("/png/Npc").append(type).append(".png").toString());
        } catch (IOException e1) {
        }
        
        
        // Converts tiles to pixels: tile (3, 5) becomes (48, 80).
        pixelX = tileX * 16;
        pixelY = tileY * 16;
        
        
        // Types not listed keep facing 0.
        if (type == 6 || type == 5) {
            facing = 3;
        } else if (type == 8 || type == 9 || type == 10) {
            facing = 4;
        }
    }

    public void move(int direction) {
        if (type == 0) {
            return;
        }
        
        // Moves half a tile per call, so two calls cross one tile. Directions 1 to 4 are up, down,
        // left and right, and any other value leaves the position unchanged.
        switch (direction) {
            case 1:
                pixelY -= 8;
                break;
            case 2:
                pixelY += 8;
                break;
            case 3:
                pixelX -= 8;
                break;
            case 4:
                pixelX += 8;
                break;
        }
        
    }
}
