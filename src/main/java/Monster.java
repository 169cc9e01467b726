import javax.microedition.lcdui.Image;

public class Monster {
    
    
    int typeId;
    
    int posX;
    
    int posY;
    
    boolean flag;
    
    int direction;
    
    
    int walkFrame;
    
    int ticks = 0;
    
    int hp;
    
    int attack;
    
    int defense;
    
    int speed;
    
    int exp;
    
    int pose = 0;
    
    int level;
    
    public int grade;
    
    public int gauge = 0;
    
    public String label = "怪物";
    
    public boolean visible = true;
    
    
    public Image sprite;

    
    /**
     * Placement constructor: it records only type, position, direction and flag, and leaves the
     * combat stats at zero.
     */
    public Monster(int x, int y, int typeId, int direction, boolean flag) {
        this.typeId = typeId;
        
        this.posX = x;
        this.posY = y;
        
        this.direction = direction;
        this.flag = flag;
    }

    /**
     * Levels below 1 are treated as 1. Level 4 gives hp 160, attack 60, defense 4 and grade 4.
     */
    public Monster(int typeId, int level) {
        this.typeId = typeId;
        
        if (level < 1) {
            this.level = 1;
        } else {
            this.level = level;
        }
        
        
        this.hp = this.level * 40;
        
        this.grade = this.level;
        
        this.attack = this.level * 15;
        
        this.defense = this.level;
        
    }
}
