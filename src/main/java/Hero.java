/*
 * Holds one party member's stats, skill levels and item counts. setLevel derives the level-based
 * stats, and trainSkill spends points from stats[4] to raise a skill and unlock the next one in a
 * fixed chain.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Hero {
    
    public int heroId;
    
    public String name;
    
    /**
     * Index 0 holds the level; SaveManager writes all nine values in index order.
     */
    public int[] stats = new int[9];
    
    public byte[] skillLevels;
    
    public byte[] itemCounts;
    
    public Image sprite = null;
    
    public int gauge = 0;
    
    public int pose = 1;
    
    public boolean active = true;
    
    public int killCount;

    /**
     * Only hero 1 gets a sprite, ten skill slots and item counts. Other ids get two skill levels
     * and no item array.
     */
    public Hero(int heroId) {
        this.heroId = heroId;
        
        try {
            if (heroId == 1) {
                this.sprite = Image.createImage("/png/hero" + heroId + ".png");
            }
        } catch (IOException exc) {
        }
        
        if (heroId == 1) {
            setLevel(1);
            skillLevels = new byte[10];
            // These lines follow setLevel(1), so stats[4] ends at 0 despite the 2 that setLevel
            // adds.
            stats[3] = 0;
            stats[4] = 0;
            stats[5] = 100;
            name = "杨过";
            itemCounts = new byte[10];
            
            itemCounts[0] = 1;
            itemCounts[2] = 2;
            
            this.active = true;
            skillLevels[0] = 1;
        } else {
            skillLevels = new byte[]{1, 0};
        }
    }

    /**
     * Level 3 gives stats[1] 240, stats[2] 48, stats[6] 48, stats[7] 3 and stats[8] 5; stats[4]
     * grows by 2 on every call rather than being set.
     */
    public void setLevel(int level) {
        this.stats[0] = level;
        this.stats[1] = 80 * this.stats[0];
        this.stats[2] = 16 * this.stats[0];
        this.stats[4] += 2;
        this.stats[6] = this.stats[0] * 16;
        this.stats[7] = this.stats[0];
        this.stats[8] = this.stats[0] + 2;
    }

    public void trainSkill(int skillId) {
        // Level 10 is the cap: a skill at 9 can still rise once.
        if (skillLevels[skillId] > 9) {
            return;
        }
        
        // With no points left the level stays the same, but the unlock chain below is still
        // checked.
        if (stats[4] > 0) {
            skillLevels[skillId]++;
            stats[4]--;
        }
        
        // Reaching level 5 in a skill unlocks the next one
        if (skillLevels[0] >= 5 && skillLevels[1] == 0) {
            skillLevels[1] = 1;
        }
        // An unlocked skill starts at level 1, below 5, so a newly opened skill never opens the
        // following one in the same call.
        if (skillLevels[1] >= 5 && skillLevels[2] == 0) {
            skillLevels[2] = 1;
        }
        if (skillLevels[2] >= 5 && skillLevels[3] == 0) {
            skillLevels[3] = 1;
        }
        if (skillLevels[3] >= 5 && skillLevels[4] == 0) {
            skillLevels[4] = 1;
        }
        if (skillLevels[4] >= 5 && skillLevels[5] == 0) {
            skillLevels[5] = 1;
        }
        if (skillLevels[5] >= 5 && skillLevels[6] == 0) {
            skillLevels[6] = 1;
        }
        if (skillLevels[6] >= 5 && skillLevels[7] == 0) {
            skillLevels[7] = 1;
        }
        if (skillLevels[7] >= 5 && skillLevels[8] == 0) {
            skillLevels[8] = 1;
        }
        if (skillLevels[8] >= 5 && skillLevels[9] == 0) {
            skillLevels[9] = 1;
        }
    }
}
