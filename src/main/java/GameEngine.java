/*
 * Runs an overhead role-playing game as a Thread whose run loop ticks every 100 ms to load maps,
 * step through story script lines, move scripted characters and spawn roaming monsters, while
 * handleKey and the draw methods are called from outside to react to input and paint. Map loading
 * turns a seven-character descriptor into tile grids, positions and NPCs, and walking onto an exit
 * cell stores the next descriptor in pendingMap for the loop to load. A monster touching the hero
 * in drawWorld starts a gauge-driven battle that drawBattle animates and resolveBattleTurn scores.
 * The char state, uiMode, the menu flags and scriptReady decide which input branch and which
 * overlay apply, and movePlayer and drawWorld share positions under the object's lock.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two threads touch this object: the run loop, and the caller of handleKey and the draw methods.
 * drawWorld and movePlayer lock the engine itself, and the menu and battle code lock fighters,
 * itemNames and skillNames so that a list is not rebuilt while it is being drawn.
 */
public class GameEngine extends Thread {
    public BgmPlayer bgmPlayer;
    /**
     * Map descriptor waiting for run to load: two digits of map id, four letters for camera
     * column, camera row, player column and player row in tiles ('a' is 0), then a digit for
     * keyCode. The initial value loads map 1 with the camera at (0,0) and the hero at tile (6,2),
     * pixels (96,32), facing code 2. loadMap sets it back to null.
     */
    public String pendingMap = "01aagc2";
    /**
     * Ends the run loop once set; handleKey sets it and then waits in join for the loop to finish
     * its current pass.
     */
    private boolean stopRequested;
    public int mapId;
    /**
     * Top-left of the visible 176 x 208 area in map pixels, x at index 0 and y at index 1;
     * movePlayer keeps it inside the map.
     */
    public int[] cameraPos = new int[2];
    /**
     * Hero position in map pixels, top-left of the 19 x 32 sprite. Movement is in 8 px half steps,
     * so a value not divisible by 16 means the hero is between tiles. The feet stand on tile row
     * playerPos[1] / 16 + 1, the row used for collisions and tile events.
     */
    public int[] playerPos = new int[2];
    /**
     * Story progress. Together with mapId it picks the script from StoryLines, the NPC setup in
     * loadMap, the exit gates in checkTileEvent and the kill quests in resolveBattleTurn; the
     * script command 'S' sets it.
     */
    public int eventId;
    /**
     * Tile per cell, indexed [row][col]. A negative value marks the cell as blocked for canMove;
     * its absolute value minus one indexes the six-column tileset in mapImage.
     */
    private byte[][] tileIds;
    /**
     * Overlay per cell, indexed like tileIds. 0 is empty, 1 to 36 are tileset cells drawn over the
     * tile, 37 to 40 are exits entered while heading north, south, west or east, 41 is a chest, 42
     * a vendor and 45 releases the next script line.
     */
    private byte[][] tileObjects;
    private byte mapWidth;
    private byte mapHeight;
    private Image mapImage;
    /**
     * Party. Slot 0 is created by the constructor and holds the inventory, money and rewards; slot
     * 1 may stay null. stats holds level, HP, MP, experience, skill points, money, attack and
     * defense at indexes 0 to 7, as the status panel labels them, and index 8 is added to the
     * battle gauge each frame.
     */
    public Hero[] fighters = new Hero[2];
    /**
     * Last logical key while walking. Values 1 to 4 pick the hero's sprite row and decide which
     * exit object (keyCode + 36) fires; other values show the idle frame. loadMap sets it from the
     * descriptor's last character.
     */
    public int keyCode;
    /**
     * drawWorld finishes an unfinished half step only while this is 0, then sets it to -1 so it
     * does not repeat; handleKey sets it to the pressed key and clearPendingMove puts it back to
     * 0.
     */
    public int pendingMove;
    /**
     * Remembered so drawWorld can finish a horizontal half step in the same direction.
     */
    public int lastHorizontalDir;  //3 west,4 east
    /**
     * Remembered so drawWorld can finish a vertical half step in the same direction.
     */
    public int lastVerticalDir;    //1 north, 2 south
    public int lastNonMenuKey;
    /**
     * Story lines for the current map and event, each a command character followed by its
     * argument; runScriptCommand consumes them in order through scriptIndex.
     */
    private String[] script = null;
    public int scriptIndex = 0;
    /**
     * Besides these, loadMap sets 'L' while loading and runScriptCommand stores every executed
     * command character here, so 'A', 'I', 'S' and others appear too. Outside the shop, battle and
     * menus, handleKey reacts only to 'D', 'P' and 'M'.
     */
    public char state = 'M'; // M for Move , F for Fight,P for story with picture,D story
    /**
     * Gate for the script: run executes one line only while this is true, and runScriptCommand
     * clears it. Instant commands set it again at once; dialog, walks, scripted fights and tile
     * triggers set it when they finish.
     */
    private boolean scriptReady = true;
    /**
     * Filled by the 'D' and 'P' commands; handleKey drops it after the last pair of lines has been
     * shown.
     */
    private Vector messages; //the whole message
    /**
     * Steps by two, because two lines are shown at a time.
     */
    private int messageIndex = 0; //index of message displayed
    /**
     * Its parity picks one of the two walking frames of the hero sprite; movePlayer and the
     * half-step completion in drawWorld increment it.
     */
    private int stepCounter = 0;
    private Image boxImage;
    private Random random;
    /**
     * Argument of an 'A' script line: char 0 is the slot letter ('a' is 0), chars 1 and 2 the
     * starting coordinates used when the slot is empty, and from char 3 a string of direction
     * digits ended by '$'.
     */
    private String activeCommand; //active storyline command
    private int activeNpcIndex = -1;
    /**
     * Index in activeCommand of the next direction digit; it starts at 3 to skip the slot and
     * coordinate characters and goes back to 3 when a walk ends.
     */
    private int commandPos = 3;
    /**
     * Twelve character slots. Slot 0 lets scripts walk the hero and is not drawn by drawWorld;
     * slots 1 to 11 are drawn.
     */
    private Npc[] npcs = new Npc[12];
    /**
     * Non-zero while a scripted walk moves the hero; holds the direction used for the hero's
     * sprite row until a 'Q' command removes slot 0.
     */
    private int scriptedFacing = 0;
    /**
     * Roaming monsters on the current map; emptied on every map load, and a monster is removed
     * when it touches the hero.
     */
    private Vector monsters;
    /**
     * Cap on roaming monsters: 2 to 4 on monster maps, 1 on map 11.
     */
    private int maxMonsters = 0;
    /**
     * One sheet shared by every roaming monster and every encounter enemy on this map.
     */
    private Image monsterImage;
    private Image bugbearHeadImage;
    private Image barImage;
    private Image spareImage;
    private Image vendorImage;
    /**
     * While true, run calls spawnMonster once per tick; spawnMonster clears it when the cap is
     * reached, and escaping from a battle sets it again.
     */
    private boolean monsterSpawnEnabled = true;
    public boolean inBattle;
    /**
     * While true, drawBattle stops filling gauges; it is cleared when the turn's animation
     * finishes or an item has been used.
     */
    public boolean turnReady;  //set when a combatant's turn is ready to be carried out
    /**
     * inMainMenu routes keys and drawing to the menu; inSubMenu shows the four-entry list, and the
     * panel flags select one screen. inSkillPanel and inItemPanel are also used inside battle.
     */
    public boolean inMainMenu;
    public boolean inSubMenu;
    public boolean inStatusPanel;
    public boolean inSkillPanel;
    public boolean inItemPanel;
    public boolean inSystemPanel;
    /**
     * Current opponents in two slots, of which slot 1 may be null; set when an encounter or an 'F'
     * command starts a battle and nulled when it ends.
     */
    private Monster[] enemies;
    private int unusedCount;
    private int unusedTimer;
    /**
     * One cursor shared by every menu, panel and battle list; handleKey moves it without bounds
     * and the draw methods clamp it to the panel being shown.
     */
    private int menuCursor;
    private Image handImage;
    private Image fightDeskImage;
    /**
     * Picks the monster sheet /png/bugbearN.png and the type of spawned monsters; the kill quest
     * of event 8 counts only on maps with type 1.
     */
    private int bugbearType = 0;
    /**
     * Entries are skillNames rows, keeping their leading index digit so a selection maps back to
     * the skill; null while no panel uses it.
     */
    private Vector skillList; //to display skill list
    /**
     * Entries are itemNames rows with their index digit; null while no panel uses it.
     */
    private Vector itemList;   //to display item list
    /**
     * Recomputed by every drawBattle call; true while a hero waits for a command, and handleKey
     * sends keys to the battle menus only while it is true.
     */
    private boolean battleUiShown = false;
    private boolean menuActive = true;  //whether the battle command bar is displayed
    /**
     * Set by drawSkillList in battle for the highlighted skill; battle confirm in handleKey
     * requires it.
     */
    private boolean canUseSkill;
    /**
     * True while the player picks which of two living enemies a skill hits; the cursor then
     * selects enemies[0] or enemies[1].
     */
    private boolean choosingTarget;
    /**
     * The hero whose command UI is shown; drawBattle sets it and handleKey writes that hero's
     * queued action.
     */
    private int activeFighterIndex;
    /**
     * Menus show chars 1 to 4, and resolveBattleTurn parses the power from char 5 on every hit.
     */
    String[] skillNames = {
        "0普通攻击15", "1开山斩 20", "2电光霹 25", "3倾城一击30", "4飞龙在天35", "5左右互搏40", "6九阴真经45",
        "7三头六臂50", "8玉女心经55", "9黯然消魂60"};
    /**
     * MP cost per skill level, indexed like skillNames: skill i at level L costs L *
     * skillCosts[i], so skill 0 is free.
     */
    int[] skillCosts = { 0, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
    int selectedSkill;
    int loadStatus = 1;
    int uiMode = 0;   // 0 no effect,1 asking if want to shop,2 shoplist
    /**
     * Item entries: char 0 is the index, chars 1 to 4 the padded name shown in lists, chars 1 to 3
     * the short name for toasts and rewards, and the text from char 6 up to the closing bracket
     * the effect, so entry 0 shows HP50.
     */
    String[] itemNames = {
        "0止血草 (HP50)", "1大止血草(HP100)", "2小灵丹 (MP50)", "3大灵丹 (MP100)", "4金创药 (HP30%)",
        "5大金创药(HP60%)", "6小还丹 (MP30%)", "7大还丹 (MP60%)", "8小仙丹 (HP30%,MP30%)", "9大仙丹 (HP60%,MP60%)"};
    /**
     * Shop prices in gold, indexed like itemNames.
     */
    int[] itemPrices = {
        50, 100, 50, 100, 100, 200, 100, 200, 200, 400 };
    /**
     * Index of the highlighted item, set while drawItemList draws; shop purchase and item use act
     * on it.
     */
    int selectedItem;
    /**
     * Only row 0 is filled; the victory box in drawWorld reads it and the win key in handleKey
     * resets it.
     */
    private int[][] battleResults = new int[2][4]; //store winner's experience,gold,item,promotion
    char[] unusedChars = new char[2];
    boolean unusedFlag = true;
    int unusedInt;
    /**
     * 0 hides the save popup; 1 reads as success and any other value as failure. The next key in
     * the system panel clears it.
     */
    int saveResult = 0;
    /**
     * battleWon shows the reward box and battleLost the defeat box in drawWorld; each waits for
     * key 5 in handleKey.
     */
    private boolean battleWon;
    private boolean battleLost;
    /**
     * Each entry is a three-digit turn string as read by drawBattle, written when a hero confirms
     * a command and taken when that hero's gauge fills.
     */
    String[] pendingActions = new String[2]; //store current actions,NOT previous actions
    /**
     * The turn taken from a full gauge; drawBattle decodes it on the next frame and then clears
     * it.
     */
    String pendingTurn;
    /**
     * True while a decoded turn is being animated.
     */
    boolean turnInProgress = false;

    /**
     * Decoded from pendingTurn: acting slot, target slot (0 and 1 heroes, 2 and 3 enemies, 4 item
     * use) and skill or item index.
     */
    int actorSide;
    int targetSide;
    int actionType;
    /**
     * Frame count of the current attack animation, 0 to 10.
     */
    int animFrame;
    /**
     * Sum of the enemies' HP at the start of the battle; victory pays half as experience and half
     * as gold.
     */
    int battleExp;
    /**
     * Set by the scripted 'F' command: escape cannot be chosen, and winning resumes the script
     * instead of returning to walking.
     */
    public boolean noEscape = false;
    /**
     * Frame size of the monster sheet, which holds two frame columns and four direction rows.
     */
    public int spriteHalfWidth;
    public int spriteRowHeight;

    /**
     * Returns the total experience at which the given level ends: each earlier level i adds 100 +
     * (i / 3) * 100 and the level itself adds 100 + (level / 3) * 100. Level 1 gives 100, level 2
     * gives 200, level 3 gives 100 + 100 + 200 = 400 and level 4 gives 600. resolveBattleTurn
     * compares stats[3] with it.
     */
    public int expForLevel(int level) {
        int total = 0;
        for (int i = 1; i < level; ++i) {
            total += 100 + (i / 3)  * 100;
        }
        return total + 100 + (level / 3 ) * 100;

    }

    /**
     * If any image throws, the rest of the block is skipped, bgmPlayer included. Loading the save
     * last lets it overwrite the fresh hero.
     */
    public GameEngine(boolean loadSaved) {
        try {
            boxImage = Image.createImage("/png/box.png");
            handImage = Image.createImage("/png/hand.png");
            bugbearHeadImage = Image.createImage("/png/bugbearHead.png");
            barImage = Image.createImage("/png/up.png");
            vendorImage = Image.createImage("/png/vendor.png");
            bgmPlayer = new BgmPlayer();
        } catch (IOException e) {}

        random = new Random();
        // Hero slot 0 always exists, so menus, rewards and the inventory use it without null
        // checks.
        fighters[0] = new Hero(1);
        if (loadSaved) {
            new SaveManager().load(this);
        }
    }

    /**
     * Reads a map descriptor (format at pendingMap), picks the monster and tileset images, reads
     * the map file and places NPCs for the current eventId, switching the canvas to its loading
     * state and back. If anything throws before the end, pendingMap stays set, so run calls this
     * again on its next pass.
     */
    private void loadMap(String mapInfo) {
        loadStatus = 0;
        if (monsters == null) {
            monsters = new Vector();
        }

        // Monsters of the previous map never carry over; spawning stays off until this map is
        // known to have monsters.
        monsters.removeAllElements();
        monsterSpawnEnabled = false;
        state = 'L'; //loading
        GameCanvas.changeState(GameCanvas.STATE_LOADING);
        // Clears slots 0 to 10; slot 11 keeps its occupant unless the NPC setup below clears the
        // whole array.
        for (int i = 0; i < 11; ++i) {
            npcs[i] = null;
        }

        int newMapId = Integer.parseInt(mapInfo.substring(0, 2));
        // Maps in this list have no roaming monsters: spawning stays off and bugbearType keeps its
        // previous value.
        if (newMapId != 1 && newMapId != 2 && newMapId != 5 && newMapId != 6
            && newMapId != 7 && newMapId != 10 && newMapId != 12 && newMapId != 13
            && newMapId != 14 &&  newMapId != 19 && newMapId != 23 && newMapId != 24
            && newMapId != 40 && newMapId != 46) {
            // 2 to 4 monsters at a time.
            maxMonsters = 2 + Math.abs(random.nextInt()) % 3;
            monsterSpawnEnabled = true;
            if (newMapId == 11) {
                maxMonsters = 1;
            }

            // Map 3 uses type 0 and the ranges below assign the rest; a monster map outside every
            // range, such as 4 or 20, keeps the type of the previous map.
            if (newMapId != 2 && newMapId != 3) {
                if (newMapId > 7 && newMapId < 10) {
                    bugbearType = 1;
                } else if (newMapId > 9 && newMapId < 20) {
                    bugbearType = 2;
                } else if (newMapId > 20 && newMapId < 23) {
                    bugbearType = 3;
                } else if (newMapId > 24 && newMapId < 31) {
                    bugbearType = 4;
                } else if (newMapId > 30 && newMapId < 34) {
                    bugbearType = 6;
                } else if (newMapId > 33 && newMapId < 37) {
                    bugbearType = 5;
                } else if (newMapId > 36 && newMapId < 40) {
                    bugbearType = 2;
                } else if (newMapId > 40 && newMapId < 46) {
                    bugbearType = 7;
                }
            } else {
                bugbearType = 0;
            }
        }
        mapId = newMapId;
        // Tileset image number: maps 12 to 14 and 19 use set 1; 3-4, 8-11, 15-18, 20-22 and 34-36
        // use set 3; 5-7 set 4; 23-33 set 5; 37-40 set 6; 41-46 set 7; maps 1 and 2 use their own
        // id.
        int imgId = newMapId;
        if ((newMapId > 11 && newMapId < 15) || newMapId == 19) {
            imgId = 1;
        } else if ((newMapId > 2 && newMapId < 5) || (newMapId > 7 && newMapId < 12) || (newMapId > 14
            && newMapId < 19) || (newMapId > 19 && newMapId < 23)
            || (newMapId > 33 && newMapId < 37)) {
            imgId = 3;
        } else if (newMapId > 4 && newMapId < 8) {
            imgId = 4;
        } else if (newMapId > 22 && newMapId < 34) {
            imgId = 5;
        } else if (newMapId > 36 && newMapId < 41) {
            imgId = 6;
        } else if (newMapId > 40 && newMapId < 47) {
            imgId = 7;
        }

        try {
            mapImage = Image.createImage(new StringBuffer().append("/png/map").append(imgId).append(".png").toString());
            monsterImage = Image.createImage(new StringBuffer().append("/png/bugbear").append(bugbearType)
                .append(".png").toString());
            // Used to clip one frame of a roaming monster in drawWorld.
            spriteHalfWidth = monsterImage.getWidth() / 2;
            spriteRowHeight = monsterImage.getHeight() / 4;
            // Map file layout: width byte, height byte, two skipped bytes, then for each row from
            // the top and each column from the left a tile byte followed by an object byte. A 20 x
            // 15 map therefore takes 4 + 600 bytes.
            DataInputStream dis = new DataInputStream(this.getClass()
                .getResourceAsStream(new StringBuffer().append("/map/map").append(newMapId).append(".map")
                .toString()));
            this.mapWidth = dis.readByte();
            this.mapHeight = dis.readByte();
            this.tileIds = new byte[this.mapHeight][this.mapWidth];
            this.tileObjects = new byte[this.mapHeight][this.mapWidth];
            dis.readByte();
            dis.readByte();

            for (int m = 0; m < this.mapHeight; ++m) {
                for (int n = 0; n < this.mapWidth; ++n) {
                    this.tileIds[m][n] = dis.readByte();
                    this.tileObjects[m][n] = dis.readByte();
                    // A chest survives with a 1 in 20 chance, and never on map 1 at event 4 or map
                    // 7 at event 6; a kept chest makes its tile negative so it blocks, otherwise
                    // the object is cleared.
                    if (this.tileObjects[m][n] == 41) {
                        if (Math.abs(random.nextInt() % 20) == 0
                            && (newMapId != 1 || this.eventId != 4)
                            && (newMapId != 7 || this.eventId != 6)) {
                            this.tileIds[m][n] = (byte) (-(this.tileIds[m][n]));
                        } else {
                            this.tileObjects[m][n] = 0;
                        }
                    } else if (this.tileObjects[m][n] == 42) {
                        this.tileIds[m][n] = (byte) (-(this.tileIds[m][n]));
                        this.tileIds[m - 1][n] = (byte) (-(this.tileIds[m - 1][n]));
                    }
                }
            }

            dis.close();
            // The script depends on both map and eventId, so changing eventId before a load
            // changes what the next map plays.
            script = new StoryLines().getLines(newMapId, eventId);
            scriptIndex = 0;
            scriptReady = true;
            // Letters count from 'a' as 0 and become pixels at 16 per tile: "03cagb2" puts the
            // camera at (32,0) and the hero at (96,16).
            cameraPos[0] = (mapInfo.charAt(2) - 97) * 16;
            cameraPos[1] = (mapInfo.charAt(3) - 97) * 16;
            playerPos[0] = (mapInfo.charAt(4) - 97) * 16;
            playerPos[1] = (mapInfo.charAt(5) - 97) * 16;
            // Reached only when everything above succeeded; clearing it stops run from loading
            // again.
            pendingMap = null;
            // The last digit becomes keyCode, the facing the hero is drawn with; for "03cagb2"
            // that is 2.
            this.keyCode = mapInfo.charAt(6) - 48;
            GameCanvas.changeState(GameCanvas.STATE_GAME);
            GameCanvas.showToast(getPlaceName(newMapId));
            System.out.println(new StringBuffer().append("MapID=").append(newMapId).append(",imageId=")
                .append(imgId).append(",EventID=").append(this.eventId).toString());
            // Places story characters for specific map and event pairs. Negating a cell's tile
            // toggles whether it blocks, which opens or closes a passage for the scene.
            if (newMapId == 7 && this.eventId == 6) {
                npcs[6] = new Npc(6, 12, 11);
                npcs[5] = new Npc(5, 14, 10);
            } else if (newMapId == 6 && this.eventId > 6 && this.eventId < 11) {
                npcs[6] = null;
                npcs[5] = new Npc(5, 5, 4);
                npcs[0] = null;
                this.tileIds[5][5] = (byte) (-(this.tileIds[5][5]));
                this.tileIds[6][5] = (byte) (-(this.tileIds[6][5]));
            } else if ((newMapId != 12 && newMapId != 14) || this.eventId != 12) {
                if (newMapId == 13) {
                    if (this.eventId != 15 && this.eventId != 16) {
                        if (this.eventId == 17) {
                            this.npcs[7] = new Npc(7, 11, 9);
                            this.npcs[7].facing = 1;
                        }
                    } else {
                        this.npcs[7] = new Npc(7, 15, 5);
                        this.npcs[7].facing = 4;
                        this.tileIds[6][15] = (byte) (-(this.tileIds[6][15]));
                        this.tileIds[7][15] = (byte) (-(this.tileIds[7][15]));
                    }
                } else if (newMapId == 24 && this.eventId == 19) {
                    this.npcs[3] = new Npc(3, 9, 11);
                    this.npcs[3].facing = 2;
                } else if (newMapId == 24 && this.eventId == 21) {
                    this.npcs[8] = new Npc(8, 7, 11);
                    this.npcs[9] = new Npc(9, 6, 10);
                    this.npcs[10] = new Npc(10, 6, 12);
                    this.npcs[3] = new Npc(3, 11, 11);
                    this.npcs[4] = new Npc(4, 12, 10);
                    this.npcs[4].facing = 3;
                    this.npcs[3].facing = 3;
                } else if (newMapId != 46 || this.eventId != 23) {
                    for (int p = 0; p < this.npcs.length; ++p) {
                        this.npcs[p] = null;
                    }
                } else {
                    this.npcs[8] = new Npc(8, 7, 13);
                    this.npcs[2] = new Npc(2, 7, 11);
                    this.npcs[8].facing = 4;
                    this.npcs[2].facing = 4;
                }
            } else {
                // Maps 12 and 14 at event 12.
                this.npcs[7] = new Npc(7, 6, 12);
                this.npcs[7].facing = 2;
            }

            // On map 19 at event 18 a chest is forced onto cell (17,17) and made blocking
            // regardless of the random roll; canMove turns its opening into a skill reward.
            if (newMapId == 19 && this.eventId == 18) {
                this.tileIds[17][17] = (byte) (-Math.abs(this.tileIds[17][17]));
                this.tileObjects[17][17] = 41;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the shop overlay chosen by uiMode: 1 is a yes/no prompt answered with the raw number
     * keys 1 and 3 in handleKey, 2 is the full price list drawn by drawItemList.
     */
    public void drawShopPrompt(Graphics g) {
        if (this.uiMode == 1) {
            g.setGrayScale(0);
            g.fillRect(0, 168, 176, 40);
            g.setGrayScale(255);
            g.drawRect(0, 168, 175, 39);
            g.drawString("杨过:要不要买药呢?", 5, 170, 0);
            g.drawString("1:买点 3:不要了", 5, 185, 0);
        } else if (this.uiMode == 2) {
            this.drawItemList(g, true);
        }

    }

    /**
     * Draws the panel picked by the menu flags, checked in the order submenu, status, items,
     * system, skills, and clamps menuCursor to that panel's range before drawing, so handleKey can
     * move it freely.
     */
    public void drawMenu(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (this.menuCursor < 0) {
            this.menuCursor = 0;
        }

        String submenu;
        int i;

        if (this.inSubMenu) {
            if (this.menuCursor > 3) {
                this.menuCursor = 3;
            }

            // Four labels of two characters each, cut out at i * 2.
            submenu = "状态技能物品系统";
            g.setColor(0, 0, 0);
            g.fillRect(1, 140, 50, 67);
            g.setColor(255, 255, 255);
            g.drawRect(1, 140, 50, 67);
            // The hand marks the entry at 15 px per row, matching the label rows.
            g.drawImage(this.handImage, 3, 148 + this.menuCursor * 15, 0);

            for (i = 0; i < 4; ++i) {
                if (this.menuCursor == i) {
                    g.setColor(255, 255, 0);
                } else {
                    g.setColor(255, 255, 255);
                }

                g.drawString(submenu.substring(i * 2, i * 2 + 2), 18, 145 + i * 15, 0);
            }
        } else if (this.inStatusPanel) {
            this.drawBackground(g);
            String[] labels = new String[] {"等级", "生命", "内力", "经验", "技能点", "金钱", "攻击力", "防御力"};
            g.drawString("状态", 88, 20, Graphics.HCENTER | Graphics.BASELINE);

            for (i = 0; i < labels.length; ++i) {
                g.drawString(labels[i], 20, 40 + i * 15, 0);
                // HP and MP show their maximum, 80 and 16 per level, so a level 5 hero shows /400
                // and /80; experience shows the expForLevel threshold.
                if (i == 1) {
                    g.drawString(new StringBuffer().append(":").append(this.fighters[0].stats[i]).append("/")
                        .append(80 * this.fighters[0].stats[0]).toString(), 70, 40 + i * 15, 0);
                } else if (i == 2) {
                    g.drawString(new StringBuffer().append(":").append(this.fighters[0].stats[i]).append("/")
                        .append(16 * this.fighters[0].stats[0]).toString(), 70, 40 + i * 15, 0);
                } else if (i == 3) {
                    g.drawString(new StringBuffer().append(":").append(this.fighters[0].stats[i]).append("/")
                        .append(this.expForLevel(this.fighters[0].stats[0])).toString(), 70, 40 + i * 15, 0);
                } else {
                    g.drawString(new StringBuffer().append(":").append(this.fighters[0].stats[i]).toString(), 70,
                        40 + i * 15, 0);
                }
            }
        } else if (this.inItemPanel) {
            // Locking itemNames pairs with handleKey, which uses an item and rebuilds itemList
            // under the same lock.
            synchronized (this.itemNames) {
                this.drawItemList(g, false);
            }
        } else {
            if (this.inSystemPanel) {
                this.drawBackground(g);
                // Three entries, so the cursor stops at 2.
                if (this.menuCursor >= 3) {
                    this.menuCursor = 2;
                }

                g.drawString("系统", 88, 20, Graphics.HCENTER | Graphics.BASELINE);
                String[] labels = new String[] {"保存游戏", "音乐:", "返回主菜单"};

                for (i = 0; i < labels.length; ++i) {
                    if (this.menuCursor == i) {
                        g.setColor(255, 255, 0);
                    } else {
                        g.setColor(255, 255, 255);
                    }

                    g.drawString(labels[i], 50, 60 + i * 15, 0);
                    if (i == 1) {
                        g.drawString(RPGMIDlet.musicOn ? "开" : "关", 85, 60 + i * 15, 0);
                    }
                }

                // Popup for the last save attempt, drawn over the panel until a key clears
                // saveResult.
                if (this.saveResult != 0) {
                    g.setGrayScale(0);
                    g.fillRect(48, 89, 80, 20);
                    g.setGrayScale(255);
                    g.drawRect(48, 89, 80, 20);
                    if (this.saveResult == 1) {
                        g.drawString("保存成功!", 88, 104, Graphics.HCENTER | Graphics.BASELINE);
                    } else {
                        g.drawString("保存失败!", 88, 104, Graphics.HCENTER | Graphics.BASELINE);
                    }
                }
            } else if (this.inSkillPanel) {
                // Pairs with the lock handleKey takes while training a skill and rebuilding
                // skillList.
                synchronized (this.skillNames) {
                    this.drawSkillList(g, false, 0);
                }
            }
        }

    }

    /**
     * Clears the screen and draws two 24 px bars from barImage: its top 24 rows at the top, and,
     * by drawing the image at y 160 under a clip from y 184, its rows 24 to 47 at the bottom. It
     * leaves the clip at full screen and the colour white for text.
     */
    public void drawBackground(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setClip(0, 0, 176, 24);
        g.drawImage(this.barImage, 0, 0, 0);
        g.setClip(0, 184, 176, 24);
        g.drawImage(this.barImage, 0, 160, 0);
        g.setClip(0, 0, 176, 208);
        g.setGrayScale(255);
    }

    /**
     * Lists itemList at 15 px per row from y 30 and shows the highlighted entry's price when
     * shopping, or its count in hero 0's inventory otherwise. Drawing the highlighted row also
     * stores its index in selectedItem, which the shop and item keys act on.
     */
    public void drawItemList(Graphics g, boolean isShopping) {
        this.drawBackground(g);
        String items = null;
        String info = null;
        if (isShopping) {
            g.drawString("交易", 88, 20, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString(new StringBuffer().append("存款:").append(this.fighters[0].stats[5]).toString(), 100, 160,
                0);
        } else {
            g.drawString("物品", 88, 20, Graphics.HCENTER | Graphics.BASELINE);
        }

        if (this.menuCursor < 0) {
            this.menuCursor = 0;
        }

        // With an empty list this leaves the cursor at -1, so no row is highlighted and only the
        // empty notice is drawn.
        if (this.menuCursor > this.itemList.size() - 1) {
            this.menuCursor = this.itemList.size() - 1;
        }

        int index = 0;

        while (true) {
            // Runs once per entry and falls through to the footer when the list is exhausted; the
            // return below ends the loop.
            if (index < this.itemList.size() && this.itemList.size() > 0) {
                items = (String) this.itemList.elementAt(index);
                if (this.menuCursor == index) {
                    g.setColor(255, 255, 0);
                    // Taken from the entry's leading digit, so the index stays right when the
                    // inventory list skips items.
                    this.selectedItem = items.charAt(0) - 48;
                    info = items;
                } else {
                    g.setColor(255, 255, 255);
                }

                g.drawString(items.substring(1, 5), 30, 30 + index * 15, 0);
                ++index;
                continue;
            }

            // Non-null whenever the list is non-empty, and then the clamped cursor has also set
            // info to the highlighted entry.
            if (items != null) {
                g.setGrayScale(255);
                g.drawLine(0, 178, 176, 178);
                if (isShopping) {
                    g.drawString(new StringBuffer().append("价格:").append(this.itemPrices[this.selectedItem])
                        .append("  功效:").append(info.substring(6, info.length() - 1)).toString(), 15, 188,
                        0);
                } else {
                    g.drawString(new StringBuffer().append("数量:").append(this.fighters[0].itemCounts[this.selectedItem])
                        .append("  功效:").append(info.substring(6, info.length() - 1)).toString(), 15, 188,
                        0);
                }
            }

            if (this.itemList.size() == 0) {
                g.setGrayScale(255);
                g.drawLine(0, 178, 176, 178);
                g.drawString("没有物品!", 15, 188, 0);
            }

            return;
        }
    }

    /**
     * Skill entries: char 0 is the index, chars 1..4 the name, and from char 5 the power per
     * level, so "1开山斩 20" has power 20. With forBattle true (the battle view) this draws the
     * MP cost and sets canUseSkill, which battle confirm requires. For example, skill 2 at level 3
     * costs 3 * 15 = 45 MP.
     */
    public void drawSkillList(Graphics g, boolean forBattle, int fighterIndex) {
        this.drawBackground(g);
        String skills = null;
        String info = null;
        g.drawString("技能", 88, 20, Graphics.HCENTER | Graphics.BASELINE);
        if (!forBattle) {
            // Outside battle the remaining skill points, stats[4], appear at the top right.
            g.drawString(new StringBuffer().append(this.fighters[0].stats[4]).toString(), 150,
                20, 0);
        }

        if (this.menuCursor < 0) {
            this.menuCursor = 0;
        }

        // An empty list leaves the cursor at -1 and skips the footer, so canUseSkill keeps its
        // last value.
        if (this.menuCursor > this.skillList.size() - 1) {
            this.menuCursor = this.skillList.size() - 1;
        }

        int index = 0;

        while (true) {
            if (index < this.skillList.size() && this.skillList.size() > 0) {
                skills = (String) this.skillList.elementAt(index);
                if (this.menuCursor == index) {
                    g.setColor(255, 255, 0);
                    this.selectedSkill = skills.charAt(0) - 48;
                    info = skills;
                } else {
                    g.setColor(255, 255, 255);
                }

                g.drawString(skills.substring(1, 5), 30, 30 + index * 15, 0);
                ++index;
                continue;
            }

            if (skills != null) {
                g.setGrayScale(255);
                g.drawLine(0, 178, 176, 178);
                // Menu view: attack is skill level times power, so level 2 of skill 1 shows 40.
                if (!forBattle) {
                    g.drawString(new StringBuffer().append("等级:")
                        .append(this.fighters[fighterIndex].skillLevels[this.selectedSkill])
                        .append("  攻击力:")
                        .append(this.fighters[fighterIndex].skillLevels[this.selectedSkill]
                        * Integer.parseInt(info.substring(5))).toString(), 15, 188, 0);
                } else {
                    // Battle view compares the acting hero's MP, stats[2], with the cost; when it
                    // is too low the footer says so and confirm is refused.
                    int mpCost = this.fighters[fighterIndex].skillLevels[this.selectedSkill] * this.skillCosts[this.selectedSkill];
                    if (this.fighters[fighterIndex].stats[2] >= mpCost) {
                        this.canUseSkill = true;
                        g.drawString(new StringBuffer().append("等级:")
                            .append(this.fighters[fighterIndex].skillLevels[this.selectedSkill])
                            .append("  消耗内力:").append(mpCost).toString(), 15, 188, 0);
                    } else {
                        this.canUseSkill = false;
                        g.drawString("当前不可用!", 15, 188, 0);
                    }
                }
            }

            return;
        }
    }

    /**
     * Also drives battle time. On each call, if an active hero waits for a command (pose 1), this
     * draws that hero's command UI and the gauges stand still. Otherwise it either fills the
     * gauges, animates the turn in pendingTurn, or decodes the next turn. A turn string is three
     * digits: actor, target, action. For actor and target, 0 and 1 are heroes and 2 and 3 are
     * enemies; a target of 4 means the actor uses an item. Action is a skill or item index, so
     * "031" means hero 0 hits enemies[1] with skill 1.
     */
    public void drawBattle(Graphics g) {
        try {
            // Loaded on first use and kept for later battles; a failed load is ignored.
            if (this.fightDeskImage == null) {
                this.fightDeskImage = Image.createImage("/png/fightDesk.png");
            }
        } catch (IOException e) {}

        // Reset every frame and set again below when a hero waits, so handleKey sees the state of
        // the last frame.
        this.battleUiShown = false;
        g.setGrayScale(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0, 255, 0);
        // Green track of the turn gauges; hero markers run along y 4 and enemy markers along y 14,
        // at x gauge + 11.
        g.fillRect(11, 10, 110, 4);
        g.drawImage(this.fightDeskImage, 0, 125, 0);

        int i;
        // A hero's pose: 1 waits for a command, 0 has a command queued, 4 is attacking, 3 is
        // being hit.
        for (i = 0; i < 2; ++i) {
            if (this.fighters[i] != null && this.fighters[i].active
                && this.fighters[i].pose == 1) {
                this.battleUiShown = true;
            }
        }

        g.setClip(0, 0, 176, 208);
        // Locking fighters pairs with handleKey, which changes poses and queued actions under the
        // same lock.
        if (this.battleUiShown) {
            synchronized (this.fighters) {
                i = 0;

                while (true) {
                    if (i >= 2) {
                        break;
                    }

                    // Only the first waiting hero, slot 0 before slot 1, gets the command UI; the
                    // other waits for a later frame.
                    if (this.fighters[i] != null && this.fighters[i].active
                        && this.fighters[i].pose == 1) {
                        this.activeFighterIndex = i;
                        if (this.menuActive) {
                            if (this.menuCursor < 0) {
                                this.menuCursor = 0;
                            }

                            // Cursor 0 to 2 for skill, item and escape; without escape it stops at
                            // 1.
                            if (this.menuCursor > 2) {
                                this.menuCursor = 2;
                            }

                            if (this.noEscape && this.menuCursor > 1) {
                                this.menuCursor = 1;
                            }

                            g.setColor(255, 255, 255);
                            g.fillRect(0, 188, 176, 20);
                            g.setGrayScale(0);
                            g.drawRect(0, 188, 175, 19);
                            g.drawString("技能        物品        逃跑", 88, 203,
                                Graphics.HCENTER | Graphics.BASELINE);
                            if (this.noEscape) {
                                g.fillRect(173, 188, 2, 19);
                            }

                            // The hand moves 56 px per option along the bar.
                            g.drawImage(this.handImage, 5 + this.menuCursor * 56, 195, 0);
                        } else {
                            // The panels fill the screen, so the method returns without drawing
                            // the field.
                            if (this.inItemPanel) {
                                this.drawItemList(g, false);
                                return;
                            }

                            if (this.inSkillPanel) {
                                this.drawSkillList(g, true, i);
                                return;
                            }

                            // A short bar under the chosen enemy's row, rows being 28 px apart,
                            // marks the target.
                            if (this.choosingTarget) {
                                g.setGrayScale(0);
                                g.fillRect(15, 146 + this.menuCursor * 28, 30, 2);
                            }
                        }
                        break;
                    }

                    ++i;
                }
            }
        } else {
            // Gauges fill in the order hero 0, enemy 0, hero 1, enemy 1, and the first to reach
            // 100 takes the turn and stops this frame's filling. A hero adding 10 per frame
            // reaches 100 on its tenth filling frame.
            if (!this.turnReady) {
                for (i = 0; i < 2; ++i) {
                    if (this.fighters[i] != null && this.fighters[i].active) {
                        this.fighters[i].gauge += this.fighters[i].stats[8];
                        if (this.fighters[i].gauge >= 100) {
                            this.turnReady = true;
                            this.fighters[i].gauge = 0;
                            // A hero acts with the command queued in pendingActions.
                            this.pendingTurn = this.pendingActions[i];
                            break;
                        }
                    }

                    if (this.enemies[i] != null && this.enemies[i].visible) {
                        this.enemies[i].gauge += this.enemies[i].grade;
                        if (this.enemies[i].gauge >= 100) {
                            this.turnReady = true;
                            this.enemies[i].gauge = 0;
                            // Enemies always use action 0 against a random hero slot: enemies[1]
                            // attacking hero 0 gives "300".
                            this.pendingTurn = new StringBuffer().append(i + 2)
                                .append(Math.abs(this.random.nextInt() % 2)).append("0").toString();
                            break;
                        }
                    }
                }
            } else if (this.turnInProgress) {
                // Frames 0..6 slide the attacker 8 px per frame toward the target. Frames 7..9
                // show the impact. At frame 10 the result is applied and the turn cleared. The
                // attacker returns to pose 1 to choose again; a hero who was hit goes back to 0
                // and keeps its queued command.
                ++this.animFrame;
                if ((this.actorSide == 1 || this.actorSide == 0) && this.fighters[this.actorSide] != null
                    && this.fighters[this.actorSide].active) {
                    if (this.animFrame < 7) {
                        this.fighters[this.actorSide].pose = 4;
                        // Heroes use the third sprite row, facing west toward the enemies; x = 100
                        // - 8 * frame reaches 52 at frame 6, and frame parity picks the walking
                        // frame.
                        g.setClip(100 - this.animFrame * 8, 146 + (this.targetSide - 2) * 28 - 32, 19, 32);
                        g.drawImage(this.fighters[this.actorSide].sprite, 100 - this.animFrame * 8
                            - this.animFrame % 2 * 19, 146 + (this.targetSide - 2) * 28 - 64 - 32, 0);
                    } else if (this.animFrame < 10) {
                        // pose 3 and 4 on an enemy suppress its idle drawing in the loop below
                        // while the animation draws it.
                        this.enemies[this.targetSide - 2].pose = 3;
                        // The attacker stands at x 36 beside the target while the target
                        // alternates frames in place.
                        g.setClip(36, 146 + (this.targetSide - 2) * 28 - 32, 19, 32);
                        g.drawImage(this.fighters[this.actorSide].sprite, 36, 146 + (this.targetSide - 2)
                            * 28 - 64 - 32, 0);
                        g.setClip(12, 146 + (this.targetSide - 2) * 28
                            - this.enemies[this.targetSide - 2].sprite.getHeight() / 4,
                            this.enemies[this.targetSide - 2].sprite.getWidth() / 2,
                            this.enemies[this.targetSide - 2].sprite.getHeight() / 4);
                        // Enemies use the fourth row of their sheet, facing east; animFrame % 2
                        // switches between its two frames.
                        g.drawImage(this.enemies[this.targetSide - 2].sprite, 12 - this.animFrame % 2
                            * this.enemies[this.targetSide - 2].sprite.getWidth() / 2,
                            146 + (this.targetSide - 2) * 28
                            - 3 * this.enemies[this.targetSide - 2].sprite.getHeight() / 4
                            - this.enemies[this.targetSide - 2].sprite.getHeight() / 4, 0);
                    } else {
                        this.fighters[this.actorSide].pose = 1;
                        this.enemies[this.targetSide - 2].pose = 0;
                        this.animFrame = 0;
                        this.turnInProgress = false;
                        this.turnReady = false;
                        this.resolveBattleTurn();
                    }
                } else if ((this.actorSide == 2 || this.actorSide == 3)
                    && this.enemies[this.actorSide - 2] != null && this.enemies[this.actorSide - 2].visible) {
                    if (this.animFrame < 7) {
                        this.enemies[this.actorSide - 2].pose = 4;
                        // Enemy attackers slide right from x 40 at 8 px per frame toward the hero
                        // row given by targetSide.
                        g.setClip(40 + this.animFrame * 8, 146 + this.targetSide * 28
                            - this.enemies[this.actorSide - 2].sprite.getHeight() / 4,
                            this.enemies[this.actorSide - 2].sprite.getWidth() / 2,
                            this.enemies[this.actorSide - 2].sprite.getHeight() / 4);
                        g.drawImage(this.enemies[this.actorSide - 2].sprite, 40 + this.animFrame * 8
                            - this.animFrame % 2 * this.enemies[this.actorSide - 2].sprite.getWidth() / 2,
                            146 + this.targetSide * 28
                            - 3 * this.enemies[this.actorSide - 2].sprite.getHeight() / 4
                            - this.enemies[this.actorSide - 2].sprite.getHeight() / 4, 0);
                    } else if (this.animFrame < 10) {
                        // The hit hero shakes at x 128 while the attacker stands at x 104.
                        this.fighters[this.targetSide].pose = 3;
                        g.setClip(104, 146 + this.targetSide * 28
                            - this.enemies[this.actorSide - 2].sprite.getHeight() / 4,
                            this.enemies[this.actorSide - 2].sprite.getWidth() / 2,
                            this.enemies[this.actorSide - 2].sprite.getHeight() / 4);
                        g.drawImage(this.enemies[this.actorSide - 2].sprite, 104,
                            146 + this.targetSide * 28
                            - 3 * this.enemies[this.actorSide - 2].sprite.getHeight() / 4
                            - this.enemies[this.actorSide - 2].sprite.getHeight() / 4, 0);
                        g.setClip(128, 146 + this.targetSide * 28 - 32, 19, 32);
                        g.drawImage(this.fighters[this.targetSide].sprite, 128 - this.animFrame % 2
                            * 19, 146 + this.targetSide * 28 - 64 - 32, 0);
                    } else {
                        this.enemies[this.actorSide - 2].pose = 0;
                        this.fighters[this.targetSide].pose = 0;
                        this.animFrame = 0;
                        this.turnInProgress = false;
                        this.turnReady = false;
                        this.resolveBattleTurn();
                    }
                }
            } else {
                // First frame after a gauge fills: decode the turn string, then animate on the
                // following frames.
                this.turnInProgress = true;
                this.actorSide = this.pendingTurn.charAt(0) - 48;
                this.targetSide = this.pendingTurn.charAt(1) - 48;
                this.actionType = this.pendingTurn.charAt(2) - 48;
                this.animFrame = 0;
                // Item turns skip the animation: the item is used at once and the hero waits for a
                // new command.
                if (this.targetSide == 4) {
                    this.useItem(this.actorSide, this.actionType);
                    this.fighters[this.actorSide].pose = 1;
                    this.turnReady = false;
                    this.turnInProgress = false;
                } else if ((this.targetSide == 0 || this.targetSide == 1)
                    && (this.fighters[this.targetSide] == null || !this.fighters[this.targetSide].active)) {
                    // A downed hero target is swapped for the other hero slot, and a missing enemy
                    // for the other enemy slot, so targeting 3 after enemies[1] fell hits
                    // enemies[0].
                    this.targetSide = (this.targetSide + 1) % 2;
                } else if ((this.targetSide == 2 || this.targetSide == 3)
                    && (this.enemies[this.targetSide - 2] == null || !this.enemies[this.targetSide - 2].visible)) {
                    this.targetSide = 2 + (this.targetSide - 2 + 1) % 2;
                }

                this.pendingTurn = null;
            }
        }

        // Bars are 49 px at full. A hero's HP width is hp * 49 / (level * 80), so 200 of 400 gives
        // 24. An enemy's is hp * 49 / (level * 40).
        for (i = 0; i < 2; ++i) {
            if (this.fighters[i] != null && this.fighters[i].active) {
                g.setClip(0, 0, 176, 208);
                g.setColor(255, 255, 255);
                // Gauge marker at x = gauge + 11 along the track.
                g.fillRect(this.fighters[i].gauge + 11, 4, 6, 6);
                g.setColor(0, 255, 0);
                g.drawRect(110, 30 + i * 20, 50, 4);
                g.drawRect(110, 36 + i * 20, 50, 4);
                g.setColor(0, 0, 0);
                g.fillRect(111, 31 + i * 20, 49, 3);
                g.fillRect(111, 37 + i * 20, 49, 3);
                g.setColor(255, 0, 0);
                g.fillRect(111, 31 + i * 20, this.fighters[i].stats[1] * 49
                    / (this.fighters[i].stats[0] * 80), 3);
                g.setColor(0, 0, 255);
                // MP bar against a maximum of 16 per level.
                g.fillRect(111, 37 + i * 20, this.fighters[i].stats[2] * 49
                    / (this.fighters[i].stats[0] * 16), 3);
                g.setGrayScale(255);
                g.drawRect(92, 26 + i * 20, 16, 15);
                g.setClip(94, 28 + i * 20, 15, 13);
                // Portrait box: the top 13 px of the sprite's second row.
                g.drawImage(this.fighters[i].sprite, 94, 28 + i * 20 - 32, 0);
                // Heroes in poses 3 and 4 are drawn by the animation instead.
                if (this.fighters[i].pose != 3 && this.fighters[i].pose != 4) {
                    g.setClip(120, 115 + 28 * i, 19, 32);
                    g.drawImage(this.fighters[i].sprite, 120, 115 + 28 * i - 64, 0);
                }

                // Catches a hero set back to waiting during this frame, so the next key already
                // reaches the menu.
                if (this.fighters[i].pose == 1) {
                    this.battleUiShown = true;
                }
            }

            if (this.enemies[i] != null && this.enemies[i].visible) {
                g.setClip(0, 0, 176, 208);
                g.setColor(255, 255, 255);
                g.fillRect(this.enemies[i].gauge + 11, 14, 6, 6);
                g.setColor(0, 255, 0);
                g.drawRect(21, 30 + i * 20, 50, 4);
                g.setColor(0, 0, 0);
                g.fillRect(22, 31 + i * 20, 49, 3);
                g.setColor(255, 0, 0);
                g.fillRect(22, 31 + i * 20, this.enemies[i].hp * 49
                    / (this.enemies[i].level * 40), 3);
                // Enemy head icon beside its HP bar.
                g.drawImage(this.bugbearHeadImage, 6, 25 + i * 20, 0);
                if (this.enemies[i].pose != 3 && this.enemies[i].pose != 4) {
                    g.setClip(20, 146 + 28 * i - this.enemies[i].sprite.getHeight() / 4,
                        this.enemies[i].sprite.getWidth() / 2,
                        this.enemies[i].sprite.getHeight() / 4);
                    g.drawImage(this.enemies[i].sprite, 20, 146 + 28 * i - 3
                        * this.enemies[i].sprite.getHeight() / 4
                        - this.enemies[i].sprite.getHeight() / 4, 0);
                }
            }
        }

    }

    /**
     * A hero target loses the attacker's attack value. An enemy target loses power times the
     * acting hero's level in the skill given by actionType. The MP cost of that skill is taken
     * from the acting hero, and MP is clamped at 0.
     */
    public void resolveBattleTurn() {
        if ((this.targetSide == 0 || this.targetSide == 1)
            && this.fighters[this.targetSide] != null && this.fighters[this.targetSide].active) {
            // Enemy attacks subtract the attacker's attack value from HP as it is; a hero at 0 or
            // below drops out.
            this.fighters[this.targetSide].stats[1] -= this.enemies[this.actorSide - 2].attack;
            if (this.fighters[this.targetSide].stats[1] <= 0) {
                this.fighters[this.targetSide].active = false;
            }

            // Lost when hero 0 is down and hero 1 is missing or down.
            if (!this.fighters[0].active
                && (this.fighters[1] == null || !this.fighters[1].active)) {
                this.battleLost = true;
            }
        } else if ((this.targetSide == 2 || this.targetSide == 3)
            && (this.enemies[this.targetSide - 2] != null && this.enemies[this.targetSide - 2].visible)) {
            // Damage is power times skill level, so level 2 in skill 1 (power 20) removes 40 HP;
            // the same level times skillCosts gives the MP spent, 2 * 10 = 20.
            this.enemies[this.targetSide - 2].hp -= Integer.parseInt(this.skillNames[this.actionType].substring(5))
                * this.fighters[this.actorSide].skillLevels[this.actionType];
            int mpCost = this.fighters[this.actorSide].skillLevels[this.actionType] * this.skillCosts[this.actionType];
            this.fighters[this.actorSide].stats[2] -= mpCost;
            if (this.fighters[this.actorSide].stats[2] < 0) {
                this.fighters[this.actorSide].stats[2] = 0;
            }

            if (this.enemies[this.targetSide - 2].hp <= 0) {
                this.enemies[this.targetSide - 2].visible = false;
                // Ten kills during event 8 on a bugbearType 1 map, or during event 16, advance
                // eventId.
                if (this.eventId == 8 && this.bugbearType == 1) {
                    ++this.fighters[0].killCount;
                    if (this.fighters[0].killCount == 10) {
                        this.eventId = 9;
                    }
                } else if (this.eventId == 16) {
                    ++this.fighters[0].killCount;
                    if (this.fighters[0].killCount == 10) {
                        this.eventId = 17;
                    }
                }
            }

            // Won when enemies[0] is down and enemies[1] is missing or down. Rewards are half of
            // battleExp as experience and half as gold, so enemies that started with 60 and 40 HP
            // give 50 each, plus one random item 0 to 9 for hero 0.
            if (!this.enemies[0].visible
                && (this.enemies[1] == null || !this.enemies[1].visible)) {
                this.battleWon = true;
                this.battleUiShown = false;
                this.pendingActions = new String[2];
                this.battleResults[0][0] = this.battleExp / 2;
                this.battleResults[0][1] = this.battleExp / 2;
                this.battleResults[0][2] = Math.abs(this.random.nextInt() % 10);
                this.fighters[0].itemCounts[this.battleResults[0][2]]++;
                this.fighters[0].stats[3] += this.battleResults[0][0];
                this.fighters[0].stats[5] += this.battleResults[0][1];
                // At most one level per battle, and only hero 0 is checked; hero 1 gains
                // experience without a level check.
                if (this.fighters[0].stats[3] >= this.expForLevel(this.fighters[0].stats[0])) {
                    this.battleResults[0][3] = 1;
                    this.fighters[0].setLevel(this.fighters[0].stats[0] + 1);
                }

                // Heroes are marked active with an empty gauge and waiting pose, ready for the
                // next battle.
                this.fighters[0].active = true;
                this.fighters[0].gauge = 0;
                this.fighters[0].pose = 1;
                if (this.fighters[1] != null) {
                    this.fighters[1].stats[3] += this.battleResults[0][0];
                    this.fighters[1].active = true;
                    this.fighters[1].gauge = 0;
                    this.fighters[1].pose = 1;
                }

                this.pendingTurn = null;
            }
        }

    }

    /**
     * Paints one frame of the field and, as side effects, moves roaming monsters, starts
     * encounters and finishes the hero's half steps. Tiles and objects come first, then either the
     * battle overlay or the hero, monsters, overhanging objects, NPCs, the menu or shop, and
     * dialog.
     */
    public void drawWorld(Graphics g) {
        // Locks the engine so movePlayer on another thread cannot change positions mid-frame.
        synchronized (this) {
            int startCol = this.cameraPos[0] / 16;
            // The screen holds 11 x 13 tiles; one extra column and row cover a camera between
            // tiles.
            int endCol = startCol + 11 + 1;
            int startRow = this.cameraPos[1] / 16;
            int endRow = startRow + 13 + 1;
            int heroX = this.playerPos[0] - this.cameraPos[0];
            int heroY = this.playerPos[1] - this.cameraPos[1];

            int row;
            int col;
            int screenX;
            int screenY;
            for (row = startRow; row < endRow && row < this.mapHeight; ++row) {
                for (col = startCol; col < endCol && col < this.mapWidth; ++col) {
                    screenX = col * 16 - this.cameraPos[0];
                    screenY = row * 16 - this.cameraPos[1];
                    g.setClip(screenX, screenY, 16, 16);
                    int tile = this.tileIds[row][col];
                    if (tile < 0) {
                        tile = -tile;
                    }

                    // Tiles are numbered from 1 across a six-column sheet: tile 8 is index 7,
                    // sheet column 1, row 1, so the sheet is drawn 16 px up and left under a 16 x
                    // 16 clip.
                    int tileIndex = tile - 1;
                    int tileCol = tileIndex % 6;
                    int tileRow = tileIndex / 6;
                    g.drawImage(this.mapImage, screenX - tileCol * 16, screenY - tileRow * 16, 0);
                    byte object = this.tileObjects[row][col];
                    // Chests and vendors have their own images; other objects up to 45 come from
                    // the tileset like tiles.
                    if (object != 0 && object <= 45) {
                        if (object == 41) {
                            g.drawImage(this.boxImage, screenX, screenY, 0);
                        } else if (object == 42) {
                            // The vendor is 20 x 32 and starts a row above its cell.
                            g.setClip(screenX - 2, screenY - 16, 20, 32);
                            g.drawImage(this.vendorImage, screenX - 2, screenY - 16, 0);
                        } else {
                            int objectIndex = object - 1;
                            int objectCol = objectIndex % 6;
                            int objectRow = objectIndex / 6;
                            g.drawImage(this.mapImage, screenX - objectCol * 16, screenY - objectRow * 16, 0);
                        }
                    }
                }
            }

            // In battle the overlay replaces everything else, and the method returns before the
            // hero, monsters and half-step logic, so the field is frozen.
            if (this.inBattle) {
                g.setClip(0, 0, 176, 208);
                if (this.battleWon) {
                    g.setGrayScale(0);
                    g.fillRect(38, 54, 100, 100);
                    g.setGrayScale(255);
                    g.drawRect(38, 54, 100, 100);
                    g.drawString("胜利!", 88, 70, Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString(new StringBuffer().append("经验:").append(this.battleResults[0][0]).toString(),
                        54, 80, 0);
                    g.drawString(new StringBuffer().append("金钱:").append(this.battleResults[0][1]).toString(),
                        54, 95, 0);
                    // The reward item shows its three-character short name.
                    g.drawString(new StringBuffer().append("物品:")
                        .append(this.itemNames[this.battleResults[0][2]].substring(1, 4))
                        .toString(), 54, 110, 0);
                    if (this.battleResults[0][3] == 1) {
                        g.drawString("升级了", 88, 125, 0);
                    }
                } else if (this.battleLost) {
                    g.setGrayScale(0);
                    g.fillRect(43, 88, 100, 20);
                    g.setGrayScale(255);
                    g.drawRect(43, 88, 100, 20);
                    g.drawString("饮恨江湖", 88, 104, Graphics.HCENTER | Graphics.BASELINE);
                } else {
                    // Errors in the battle view are printed so the frame still completes.
                    try {
                        this.drawBattle(g);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return;
            }

            // Hero frames are 19 x 32, two columns alternated by stepCounter parity, row =
            // direction - 1. Idle uses row 1. While scripted (scriptedFacing non-zero) the row
            // follows scriptedFacing.
            g.setClip(heroX, heroY, 19, 32);
            if (this.scriptedFacing == 0) {
                if (this.keyCode != 1 && this.keyCode != 2 && this.keyCode != 3 && this.keyCode != 4) {
                    g.drawImage(this.fighters[0].sprite, heroX, heroY - 32, 0);
                } else {
                    g.drawImage(this.fighters[0].sprite, heroX - this.stepCounter % 2 * 19,
                        heroY - (this.keyCode - 1) * 32, 0);
                }
            } else {
                g.drawImage(this.fighters[0].sprite, heroX - this.stepCounter % 2 * 19,
                    heroY - (this.scriptedFacing - 1) * 32, 0);
            }

            // One direction per frame for every monster whose turn timer fires this frame.
            int direction = 1 + Math.abs(this.random.nextInt() % 4);

            for (int index = 0; index < this.monsters.size(); ++index) {
                Monster monster = (Monster) this.monsters.elementAt(index);
                if (monster != null) {
                    if (!this.inMainMenu && this.uiMode == 0) {
                        // Every fourth tick the monster takes the direction rolled for this frame,
                        // and walkFrame drives the walking frame. Monsters freeze while the menu
                        // or shop is open.
                        if (monster.ticks++ == 3) {
                            monster.direction = direction;
                            monster.ticks = 0;
                        }

                        ++monster.walkFrame;
                        // Monsters move 8 px per frame and ask canMove only when aligned on the
                        // axis of motion, so a started step always finishes; 3 and 4 move
                        // horizontally, the others vertically.
                        if (monster.direction != 1 && monster.direction != 2) {
                            if (monster.posX % 16 != 0 || this.canMove(monster.direction, monster.posX, monster.posY, false)) {
                                monster.posX += monster.direction == 3 ? -8 : 8;
                            }
                        } else if (monster.posY % 16 != 0 || this.canMove(monster.direction, monster.posX, monster.posY, false)) {
                            monster.posY += monster.direction == 1 ? -8 : 8;
                        }
                    }

                    // Contact when the monster is under 17 px away horizontally and under 33 px
                    // vertically.
                    if (Math.abs(monster.posX - this.playerPos[0]) < 17 && Math.abs(monster.posY - this.playerPos[1]) < 33) {
                        GameCanvas.toastTimer = 0;
                        this.state = 'F';
                        this.enemies = new Monster[2];
                        // nextInt() % 1 is always 0, so encounter enemies have the hero's level; a
                        // second enemy joins one time in three.
                        this.enemies[0] = new Monster(monster.typeId, this.fighters[0].stats[0] + this.random.nextInt() % 1);
                        if (Math.abs(this.random.nextInt() % 3) == 0) {
                            this.enemies[1] = new Monster(monster.typeId, this.fighters[0].stats[0] + this.random.nextInt() % 1);
                        }

                        // Spawning is not switched back on here, so the removed monster is
                        // replaced only after an escape or a map load if the cap had been reached.
                        this.monsters.removeElement(monster);
                        this.enemies[0].sprite = this.monsterImage;
                        if (this.enemies[1] != null) {
                            this.enemies[1].sprite = this.monsterImage;
                        }

                        // Rewards depend on the enemies' HP at the start, summed here.
                        this.battleExp = this.enemies[0].hp + (this.enemies[1] != null ? this.enemies[1].hp : 0);
                        // On map 11 at event 13 the encounter starts no battle; it resumes the
                        // script and resets the kill count.
                        if (this.mapId == 11 && this.eventId == 13) {
                            this.scriptReady = true;
                            this.fighters[0].killCount = 0;
                        } else {
                            this.inBattle = true;
                            this.menuActive = true;
                        }

                        // The rest of this frame is skipped once an encounter starts.
                        return;
                    }

                    // Clips one monster frame; walkFrame parity picks the column and direction the
                    // row.
                    g.setClip(monster.posX - this.cameraPos[0], monster.posY - this.cameraPos[1], this.spriteHalfWidth, this.spriteRowHeight);
                    g.drawImage(this.monsterImage, monster.posX - monster.walkFrame % 2 * this.spriteHalfWidth - this.cameraPos[0],
                        monster.posY - (monster.direction - 1) * this.spriteRowHeight - this.cameraPos[1], 0);
                }
            }

            // redraw objects whose lower neighbour is blocked, so they cover the hero
            for (row = startRow; row < endRow && row < this.mapHeight - 1; ++row) {
                for (col = startCol; col < endCol && col < this.mapWidth; ++col) {
                    byte object = this.tileObjects[row][col];
                    // Reading row + 1 is why the outer loop stops at mapHeight - 1; only tileset
                    // objects 1 to 36 are redrawn.
                    if (this.tileIds[row + 1][col] < 0 && object > 0 && object <= 36) {
                        int objectIndex = object - 1;
                        screenX = col * 16 - this.cameraPos[0];
                        screenY = row * 16 - this.cameraPos[1];
                        g.setClip(screenX, screenY, 16, 16);
                        int objectCol = objectIndex % 6;
                        int objectRow = objectIndex / 6;
                        g.drawImage(this.mapImage, screenX - objectCol * 16, screenY - objectRow * 16, 0);
                    }
                }
            }

            // Slot 0 stands for the hero and is not drawn here. The NPC under an active command
            // advances walkFrame each paint to alternate frames; facing picks the row.
            for (int npcIndex = 1; npcIndex < 12; ++npcIndex) {
                if (this.npcs[npcIndex] != null) {
                    if (this.activeCommand != null && this.activeNpcIndex == npcIndex) {
                        ++this.npcs[npcIndex].walkFrame;
                    }

                    g.setClip(this.npcs[npcIndex].pixelX - this.cameraPos[0], this.npcs[npcIndex].pixelY - this.cameraPos[1], 19, 32);
                    g.drawImage(this.npcs[npcIndex].sprite, this.npcs[npcIndex].pixelX - this.cameraPos[0] - this.npcs[npcIndex].walkFrame
                        % 2 * 19, this.npcs[npcIndex].pixelY - this.cameraPos[1]
                        - (this.npcs[npcIndex].facing - 1) * 32, 0);
                }
            }

            g.setClip(0, 0, 176, 208);
            // Menus and the shop are drawn last and return early, which also skips the dialog and
            // the half-step completion below, so a half step stays unfinished while they are open.
            if (this.inMainMenu) {
                this.drawMenu(g);
                return;
            }

            if (this.uiMode != 0) {
                this.drawShopPrompt(g);
                return;
            }

            // Picture scenes blank the field before the text box.
            if (this.state == 'P') {
                g.setGrayScale(0);
                g.fillRect(0, 0, 176, 208);
            }

            // Shows two message lines from messageIndex.
            if ((this.state == 'D' || this.state == 'P') && this.messages != null && this.messages.size() != 0) {
                g.setGrayScale(0);
                g.fillRect(0, 168, 176, 40);
                g.setGrayScale(255);
                g.drawRect(0, 168, 175, 39);
                g.drawString((String) this.messages.elementAt(this.messageIndex), 2, 172, 0);
                if (this.messages.size() > this.messageIndex + 1) {
                    g.drawString((String) this.messages.elementAt(this.messageIndex + 1), 2, 190, 0);
                }
            }

            // Finishes a half step without a new key: when the last press left the hero between
            // tiles and pendingMove is 0, the hero moves another 8 px the remembered way, so x 104
            // heading west ends at 96. A horizontal leftover is finished before a vertical one.
            if ((this.playerPos[0] % 16 != 0 || this.playerPos[1] % 16 != 0)
                && this.pendingMove == 0
                && this.state == 'M') {
                ++this.stepCounter;
                if (this.playerPos[0] % 16 != 0) {
                    this.playerPos[0] += this.lastHorizontalDir == 3 ? -8 : 8;
                } else if (this.playerPos[1] % 16 != 0) {
                    this.playerPos[1] += this.lastVerticalDir == 1 ? -8 : 8;
                }

                // -1 blocks another completion until clearPendingMove; the tile reached may hold
                // an exit or a script trigger.
                this.pendingMove = -1;
                this.checkTileEvent();
            }

        }
    }


    /**
     * Ticks every 100 ms until stopRequested is set. Battles, menus, the shop and pause idle the
     * tick and stop the music; otherwise one tick loads a pending map, runs at most one script
     * line, takes one step of a scripted walk and makes one spawn attempt.
     */
    public void run() {
        while (!this.stopRequested) {
            if (!this.inBattle && !this.inMainMenu && this.uiMode == 0 && !GameCanvas.paused) {
                bgmPlayer.play();

                if (this.pendingMap != null) {
                    this.loadMap(this.pendingMap);
                    // continue also skips the sleep, so the first tick on the new map follows at
                    // once.
                    continue;
                }

                if (this.scriptReady && this.script != null) {
                    this.runScriptCommand();
                }

                if (this.activeCommand != null) {
                    // Takes one direction digit per tick from commandPos 3 on. '$' (char 36) ends
                    // the move and restores the previous facing. For slot 0 the hero itself moves,
                    // and scriptedFacing keeps the facing for drawing.
                    int previousFacing = this.npcs[this.activeNpcIndex].facing;
                    // Each digit is both the new facing and the step direction.
                    this.npcs[this.activeNpcIndex].facing = this.activeCommand.charAt(this.commandPos++) - 48;
                    if (this.npcs[this.activeNpcIndex].facing + 48 != 36) {
                        if (this.activeNpcIndex == 0) {
                            // The hero walks through movePlayer, with camera and collisions; other
                            // slots move through their Npc.
                            this.movePlayer(this.npcs[this.activeNpcIndex].facing);
                            this.scriptedFacing = this.npcs[this.activeNpcIndex].facing;
                        } else {
                            this.npcs[this.activeNpcIndex].move(this.npcs[this.activeNpcIndex].facing);
                        }
                    } else {
                        this.activeCommand = null;
                        this.commandPos = 3;
                        this.npcs[this.activeNpcIndex].facing = previousFacing;
                        this.scriptReady = true;
                    }
                }

                if (this.monsterSpawnEnabled) {
                    this.spawnMonster();
                }
            } else {
                bgmPlayer.stop();
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {}
        }

    }

    /**
     * Executes the next script line and stores its command character in state. Commands that
     * finish at once reopen scriptReady; 'A', 'D', 'P', 'F' and 'L' leave it closed until a walk
     * ends, the dialog is dismissed, a scripted battle is won or a map load resets it.
     */
    private void runScriptCommand() {
        this.scriptReady = false;
        // Past the last line the gate stays closed and state is left unchanged.
        if (this.scriptIndex > this.script.length - 1) {
            return;
        }

        String line = this.script[this.scriptIndex++];
        char command = line.charAt(0);
        String argument = line.substring(1);
        switch (command) {
            case 'A':
                this.activeCommand = argument;
                // Slot letters count from 'a': "bdf112$" uses slot 1, creates it with coordinates
                // 3 and 5 when empty, then steps in directions 1, 1 and 2 before '$' ends the
                // walk.
                this.activeNpcIndex = this.activeCommand.charAt(0) - 97;
                if (this.npcs[this.activeNpcIndex] == null) {
                    this.npcs[this.activeNpcIndex] = new Npc(this.activeNpcIndex, this.activeCommand.charAt(1) - 97,
                        this.activeCommand.charAt(2) - 97);
                }
                break;
            case 'D':
                // Word-wraps the argument: characters are added until the width passes 160 px, and
                // that piece, including the character that crossed the limit, becomes a line. The
                // remainder is added last.
                StringBuffer buffer = new StringBuffer();
                if (this.messages == null) {
                    this.messages = new Vector();
                }

                for (int i = 0; i < argument.length(); ++i) {
                    buffer.append(argument.charAt(i));
                    if (GameCanvas.font.stringWidth(buffer.toString()) > 160) {
                        this.messages.addElement(buffer.toString());
                        buffer.delete(0, buffer.length());
                    }
                }

                this.messages.addElement(buffer.toString());
                break;
            case 'F':
                // Scripted fight: the enemies take the sprites of story characters in NPC slots.
                // Enemy level is the hero's level plus nextInt() % 2, so a level 5 hero meets
                // levels 4 to 6.
                this.enemies = new Monster[2];
                this.noEscape = true;
                this.battleUiShown = true;
                this.menuActive = true;
                switch (argument.charAt(0)) {
                    case '1':
                        try {
                            this.enemies[0] = new Monster(0, this.fighters[0].stats[0] + this.random.nextInt() % 2);
                            this.enemies[1] = new Monster(0, this.fighters[0].stats[0] + this.random.nextInt() % 2);
                            this.enemies[0].sprite = this.npcs[9].sprite;
                            this.enemies[1].sprite = this.npcs[10].sprite;
                            // Case 1 takes the two characters off the field now that they fight as
                            // enemies.
                            this.npcs[10] = null;
                            this.npcs[9] = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case '2':
                        this.enemies[0] = new Monster(0, this.fighters[0].stats[0] + this.random.nextInt() % 2);
                        this.enemies[0].sprite = this.npcs[8].sprite;
                        break;
                    case '3':
                        this.enemies[0] = new Monster(0, this.fighters[0].stats[0] + this.random.nextInt() % 2);
                        this.enemies[1] = new Monster(0, this.fighters[0].stats[0] + this.random.nextInt() % 2);
                        this.enemies[0].sprite = this.npcs[2].sprite;
                        this.enemies[1].sprite = this.npcs[8].sprite;
                        break;
                    case '4':
                        this.enemies[0] = new Monster(0, this.fighters[0].stats[0] + this.random.nextInt() % 2);
                        this.enemies[0].sprite = this.npcs[5].sprite;
                }

                this.battleExp = this.enemies[0].hp + (this.enemies[1] != null ? this.enemies[1].hp : 0);
                // No escape is offered, and a win resumes the script through noEscape.
                this.inBattle = true;
                break;
            case 'I':
                GameCanvas.showToast(argument);
                this.scriptReady = true;
                break;
            case 'L':
                // run loads it on the next tick, and the new map's script starts from its first
                // line.
                this.pendingMap = argument;
                break;
            case 'P':
                if (this.messages == null) {
                    this.messages = new Vector();
                }

                // Added as one line without wrapping.
                this.messages.addElement(argument);
                break;
            case 'Q':
                // Removing slot 0 resets scriptedFacing so the hero's sprite follows keys again.
                int npcIndex = argument.charAt(0) - 97;
                // The slot letter counts from 'a' as 0.
                this.npcs[npcIndex] = null;
                if (npcIndex == 0) {
                    this.scriptedFacing = 0;
                }

                this.activeNpcIndex = -1;
                this.scriptReady = true;
                break;
            case 'S':
                this.eventId = Integer.parseInt(argument);
                this.scriptReady = true;
        }

        // Any command character becomes the state, including ones without a case above, such as
        // 'M'; those leave scriptReady closed.
        this.state = command;
    }

    /**
     * Tries one random cell per call and adds a monster only on a passable tile without a tileset
     * object (1 to 36), at least 17 px from the hero on one axis. Once the cap is reached spawning
     * is switched off until a map load or an escape turns it on.
     */
    private void spawnMonster() {
        if (this.monsters == null || this.monsters.size() >= this.maxMonsters) {
            this.monsterSpawnEnabled = false;
            return;
        }

        int col = Math.abs(this.random.nextInt() % this.mapWidth);
        int row = Math.abs(this.random.nextInt() % this.mapHeight);
        if (this.tileIds[row][col] >= 0
            && (this.tileObjects[row][col] == 0 || this.tileObjects[row][col] > 36)
            && (Math.abs(col * 16 - this.playerPos[0]) > 16
            || Math.abs(row * 16 - this.playerPos[1]) > 16)) {
            // New monsters use the map's bugbearType and start at the cell's pixel corner.
            this.monsters.addElement(new Monster(col * 16, row * 16, this.bugbearType, 1, false));
        }

    }

    /**
     * Lets drawWorld finish the hero's next half step; until this is called after a key press,
     * drawWorld leaves the hero between tiles.
     */
    public void clearPendingMove() {
        this.pendingMove = 0;
    }

    /**
     * Stock is always taken from hero 0, while the effect goes to fighterIndex; an item with no
     * stock left does nothing. Percent items scale with the maximum: at level 5 the HP maximum is
     * 400, and item 5 adds 2 * 5 * 80 * 30 / 100 = 240. Results are capped at 80 HP and 16 MP per
     * level.
     */
    public void useItem(int fighterIndex, int itemIndex) {
        if (this.fighters[0].itemCounts[itemIndex] > 0) {
            this.fighters[0].itemCounts[itemIndex]--;
        } else {
            return;
        }

        // Items 0 and 1 add 50 or 100 HP, 2 and 3 add 50 or 100 MP, and 4 to 9 add 30% or 60% of
        // the maximum with integer division; item 9 at level 5 also adds 2 * 5 * 16 * 30 / 100 =
        // 48 MP.
        switch (itemIndex) {
            case 0:
            case 1:
                this.fighters[fighterIndex].stats[1] += (itemIndex + 1) * 50;
                break;
            case 2:
            case 3:
                this.fighters[fighterIndex].stats[2] += (itemIndex - 2 + 1) * 50;
                break;
            case 4:
            case 5:
                this.fighters[fighterIndex].stats[1] += (itemIndex - 4 + 1)
                    * this.fighters[fighterIndex].stats[0] * 80 * 30 / 100;
                break;
            case 6:
            case 7:
                this.fighters[fighterIndex].stats[2] += (itemIndex - 6 + 1)
                    * this.fighters[fighterIndex].stats[0] * 16 * 30 / 100;
                break;
            case 8:
            case 9:
                this.fighters[fighterIndex].stats[1] += (itemIndex - 8 + 1)
                    * this.fighters[fighterIndex].stats[0] * 80 * 30 / 100;
                this.fighters[fighterIndex].stats[2] += (itemIndex - 8 + 1)
                    * this.fighters[fighterIndex].stats[0] * 16 * 30 / 100;
        }

        if (this.fighters[fighterIndex].stats[1] > this.fighters[fighterIndex].stats[0] * 80) {
            this.fighters[fighterIndex].stats[1] = this.fighters[fighterIndex].stats[0] * 80;
        }

        if (this.fighters[fighterIndex].stats[2] > this.fighters[fighterIndex].stats[0] * 16) {
            this.fighters[fighterIndex].stats[2] = this.fighters[fighterIndex].stats[0] * 16;
        }

    }

    /**
     * Map ids count from 1, so the 46 names cover ids 1 to 46 and the id must be in that range.
     */
    public String getPlaceName(int mapId) {
        String[] placeNames = new String[] {
            "小屋子", "渔港", "渔港附近", "全真教附近", "全真教大门", "全真教院子", "全真教大厅",
            "后山", "小径", "前庭", "古墓", "古墓", "古墓大厅", "古墓", "古墓", "古墓", "古墓",
            "古墓", "密室", "小径", "乡间", "乡间小径", "襄阳城大门", "襄阳城院子", "野外", "野外",
            "野外", "", "", "", "小径", "小径", "小径", "外郊", "乡间小径", "外郊", "小道",
            "外谷", "外谷", "绝情谷", "西部荒野", "荒野", "荒野", "荒野", "荒野", "蒙古大营"};
        return placeNames[mapId - 1];
    }

    /**
     * Rebuilds skillList with the skillNames row of every skill this hero has at level 1 or more,
     * in index order.
     */
    public void buildSkillList(int fighterIndex) {
        this.skillList = new Vector();
        int count = this.fighters[fighterIndex].skillLevels.length;

        for (int i = 0; i < count; ++i) {
            if (this.fighters[fighterIndex].skillLevels[i] > 0) {
                this.skillList.addElement(this.skillNames[i]);
            }
        }

    }

    /**
     * The shop lists all ten items whatever the stock; the inventory lists only items hero 0 holds
     * at least one of.
     */
    public void buildItemList(boolean fromShopping) {
        this.itemList = new Vector();
        if (!fromShopping) {
            int count = this.fighters[0].itemCounts.length;

            for (int i = 0; i < count; ++i) {
                if (this.fighters[0].itemCounts[i] > 0) {
                    this.itemList.addElement(this.itemNames[i]);
                }
            }
        } else {
            for (int i = 0; i < this.itemNames.length; ++i) {
                this.itemList.addElement(this.itemNames[i]);
            }
        }

    }

    /**
     * Routes one key press, checking in order the shop prompt, the shop list, battle, the main
     * menu and then the walking or dialog state. Raw codes 49 and 51 are the number keys 1 and 3;
     * elsewhere the mapped key is used as 1 up, 2 down, 3 left, 4 right, 5 and 6 confirm and 7
     * back, with 6 also opening the menu while walking.
     */
    public void handleKey(int keyCode) {
        int logicalKey = KeyMapper.mapKey(keyCode);
        if (this.uiMode == 1) {
            // The prompt holds the state at 'D' so walking keys do nothing until it closes.
            this.state = 'D';
            if (keyCode == 49) {
                this.uiMode = 2;
                this.buildItemList(true);
            } else if (keyCode == 51) {
                this.uiMode = 0;
                this.state = 'M';
            }
        } else if (this.uiMode == 2) {
            if (logicalKey == 7) {
                this.uiMode = 0;
                this.state = 'M';
            } else if (logicalKey == 1) {
                --this.menuCursor;
            } else if (logicalKey == 2) {
                ++this.menuCursor;
            } else if ((logicalKey == 5 || logicalKey == 6)
                && this.itemPrices[this.selectedItem] <= this.fighters[0].stats[5]) {
                this.fighters[0].itemCounts[this.selectedItem]++;
                this.fighters[0].stats[5] -= this.itemPrices[this.selectedItem];
            }
        } else if (this.inBattle) {
            // After a defeat, key 5 stops the engine thread, waits for it and switches the canvas
            // to its menu state.
            if (this.battleLost && logicalKey == 5) {
                this.battleLost = false;
                this.stopRequested = true;

                try {
                    this.join();
                } catch (InterruptedException e) {}

                GameCanvas.changeState(GameCanvas.STATE_MENU);
                this.enemies[1] = null;
                this.enemies[0] = null;
                this.enemies = null;
            } else if (this.battleWon && logicalKey == 5) {
                this.inBattle = false;
                this.battleResults = new int[2][4];
                this.battleExp = 0;
                this.battleWon = false;
                if (this.noEscape) {
                    this.scriptReady = true;
                    this.noEscape = false;
                } else {
                    this.state = 'M';
                }

                this.enemies[1] = null;
                this.enemies[0] = null;
                this.enemies = null;
            } else if (this.battleUiShown) {
                synchronized (this.fighters) {
                    if (this.menuActive) {
                        if (logicalKey == 3) {
                            --this.menuCursor;
                        } else if (logicalKey == 4) {
                            ++this.menuCursor;
                        } else if (logicalKey == 5 || logicalKey == 6) {
                            // The cursor picks the panel; the lines below reset the cursor and
                            // hide the command bar for all three choices.
                            if (this.menuCursor == 0) {
                                this.buildSkillList(this.activeFighterIndex);
                                this.inSkillPanel = true;
                            } else if (this.menuCursor == 1) {
                                this.buildItemList(false);
                                this.inItemPanel = true;
                            } else if (this.menuCursor == 2) {
                                // escape from the battle
                                this.monsterSpawnEnabled = true;
                                // Leaves without rewards: enemies are discarded and walking
                                // resumes.
                                this.inBattle = false;
                                this.inItemPanel = false;
                                this.inSkillPanel = false;
                                this.enemies = null;
                                this.state = 'M';
                                this.menuCursor = 0;
                            }

                            this.menuCursor = 0;
                            this.menuActive = false;
                        }
                    } else if (this.inItemPanel) {
                        if (logicalKey == 1) {
                            --this.menuCursor;
                        } else if (logicalKey == 2) {
                            ++this.menuCursor;
                        } else if (logicalKey == 7) {
                            this.inItemPanel = false;
                            this.menuActive = true;
                            this.itemList.removeAllElements();
                            this.itemList = null;
                        } else if ((logicalKey == 5 || logicalKey == 6) && this.fighters[this.activeFighterIndex] != null
                            && this.fighters[this.activeFighterIndex].active && this.itemList.size() > 0) {
                            this.fighters[this.activeFighterIndex].pose = 0;
                            this.inItemPanel = false;
                            this.menuActive = true;
                            this.pendingActions[this.activeFighterIndex] = new StringBuffer().append(this.activeFighterIndex)
                                .append("4").append(((String) this.itemList.elementAt(this.menuCursor)).charAt(0))
                                .toString();
                            this.itemList.removeAllElements();
                            this.itemList = null;
                        }
                    } else if (this.inSkillPanel) {
                        if (logicalKey == 1) {
                            --this.menuCursor;
                        } else if (logicalKey == 2) {
                            ++this.menuCursor;
                        } else if ((logicalKey == 5 || logicalKey == 6) && this.canUseSkill) {
                            this.inSkillPanel = false;
                            this.skillList.removeAllElements();
                            this.skillList = null;
                            // Builds the skill turn from hero slot, target and skill index. With
                            // both enemies alive the player picks the target first; with one alive
                            // it is targeted directly, so hero 0 using skill 2 on a lone
                            // enemies[1] gives "032".
                            this.pendingActions[this.activeFighterIndex] = new StringBuffer()
                                .append(this.activeFighterIndex).toString();
                            if (this.enemies[0] != null && this.enemies[0].visible && this.enemies[1] != null && this.enemies[1].visible) {
                                this.choosingTarget = true;
                                this.menuCursor = 0;
                                return;
                            }

                            if (this.enemies[0] != null && this.enemies[0].visible) {
                                this.pendingActions[this.activeFighterIndex] = new StringBuffer()
                                    .append(this.pendingActions[this.activeFighterIndex]).append(2).toString();
                            } else if (this.enemies[1] != null && this.enemies[1].visible) {
                                this.pendingActions[this.activeFighterIndex] = new StringBuffer()
                                    .append(this.pendingActions[this.activeFighterIndex]).append(3).toString();
                            }

                            this.pendingActions[this.activeFighterIndex] = new StringBuffer()
                                .append(this.pendingActions[this.activeFighterIndex]).append(this.selectedSkill).toString();
                            this.fighters[this.activeFighterIndex].pose = 0;
                            this.menuActive = true;
                            this.choosingTarget = false;
                            this.menuCursor = 0;
                        } else if (logicalKey == 7) {
                            this.menuActive = true;
                            this.inSkillPanel = false;
                            this.skillList.removeAllElements();
                            this.skillList = null;
                        }
                    } else if (this.choosingTarget) {
                        // Keys 1 and 2 both toggle between the two enemies; only key 5 confirms,
                        // and hero 1 choosing enemies[0] with skill 3 queues "123".
                        if (logicalKey != 1 && logicalKey != 2) {
                            if (logicalKey == 5) {
                                this.pendingActions[this.activeFighterIndex] = new StringBuffer().append(this.activeFighterIndex)
                                    .append(2 + this.menuCursor)
                                    .append(this.selectedSkill).toString();
                                this.fighters[this.activeFighterIndex].pose = 0;
                                this.menuActive = true;
                                this.choosingTarget = false;
                                this.menuCursor = 0;
                            }
                        } else {
                            ++this.menuCursor;
                            this.menuCursor %= 2;
                        }
                    }
                }
            }
        } else if (this.inMainMenu) {
            // The drawing side clamps the cursor for each menu panel.
            if (this.inSubMenu) {
                if (logicalKey == 1) {
                    --this.menuCursor;
                } else if (logicalKey == 2) {
                    ++this.menuCursor;
                } else if (logicalKey == 5) {
                    if (this.menuCursor == 0) {
                        this.inStatusPanel = true;
                    } else if (this.menuCursor == 1) {
                        this.buildSkillList(0);
                        this.inSkillPanel = true;
                    } else if (this.menuCursor == 2) {
                        this.buildItemList(false);
                        this.inItemPanel = true;
                    } else if (this.menuCursor == 3) {
                        this.inSystemPanel = true;
                    }

                    this.inSubMenu = false;
                    this.menuCursor = 0;
                } else if (logicalKey == 7) {
                    // Back closes the whole menu and returns to the field.
                    this.inMainMenu = false;
                    this.menuCursor = 0;
                }
            } else if (this.inStatusPanel && (logicalKey == 5 || logicalKey == 6 || logicalKey == 7)) {
                this.inStatusPanel = false;
                this.inSubMenu = true;
                this.menuCursor = 0;
            } else if (this.inItemPanel) {
                if (logicalKey == 7) {
                    this.inItemPanel = false;
                    this.inSubMenu = true;
                    this.menuCursor = 0;
                    this.itemList.removeAllElements();
                    this.itemList = null;
                } else if (logicalKey == 1) {
                    --this.menuCursor;
                } else if (logicalKey == 2) {
                    ++this.menuCursor;
                } else if (logicalKey == 5 || logicalKey == 6) {
                    // Uses the item on hero 0 and rebuilds the list under the lock drawMenu takes,
                    // so an item whose count reaches 0 leaves the list.
                    synchronized (this.itemNames) {
                        this.useItem(0, this.selectedItem);
                        this.buildItemList(false);
                    }
                }
            } else if (this.inSystemPanel) {
                // The first key after a save only dismisses the result popup.
                if (this.saveResult != 0) {
                    this.saveResult = 0;
                    return;
                }

                if (logicalKey == 1) {
                    --this.menuCursor;
                } else if (logicalKey == 2) {
                    ++this.menuCursor;
                } else if (logicalKey == 5 || logicalKey == 6) {
                    if (this.menuCursor == 0) {
                        (new SaveManager()).save(this);
                    } else if (this.menuCursor == 1) {
                        RPGMIDlet.musicOn = !RPGMIDlet.musicOn;
                    } else {
                        // Third entry: stop the run loop, wait for it to end, then switch the
                        // canvas to its menu state.
                        this.stopRequested = true;

                        try {
                            this.join();
                        } catch (InterruptedException e) {}

                        GameCanvas.changeState(GameCanvas.STATE_MENU);
                    }
                } else if (logicalKey == 7) {
                    this.inSystemPanel = false;
                    this.inSubMenu = true;
                    this.menuCursor = 0;
                }
            } else if (this.inSkillPanel) {
                if (logicalKey == 7) {
                    this.inSkillPanel = false;
                    this.inSubMenu = true;
                    this.menuCursor = 0;
                    this.skillList.removeAllElements();
                    this.skillList = null;
                } else if (logicalKey == 1) {
                    --this.menuCursor;
                } else if (logicalKey == 2) {
                    ++this.menuCursor;
                } else if (logicalKey == 5 || logicalKey == 6) {
                    // Passes the highlighted skill to trainSkill on hero 0 and rebuilds the list
                    // under the lock drawMenu takes.
                    synchronized (this.skillNames) {
                        this.fighters[0].trainSkill(this.selectedSkill);
                        this.buildSkillList(0);
                    }
                }
            }
        } else {
            switch (this.state) {
                case 'D':
                case 'P':
                    // Dialog advances two lines per key; after the last pair the messages are
                    // dropped and the script gate reopens.
                    if (this.messages != null) {
                        if (this.messageIndex + 2 < this.messages.size()) {
                            this.messageIndex += 2;
                        } else {
                            this.messages = null;
                            this.scriptReady = true;
                            this.messageIndex = 0;
                        }
                    }
                    break;
                default:
                    break;
                case 'M':
                    this.keyCode = logicalKey;
                    this.pendingMove = logicalKey;
                    // Key 6 opens the main menu at its four-entry list instead of moving.
                    if (this.keyCode == 6) {
                        GameCanvas.toastTimer = 0;
                        this.inMainMenu = true;
                        this.inSubMenu = true;
                    } else {
                        this.lastNonMenuKey = logicalKey;
                        // Other keys, 5 and 7 included, also go to movePlayer: they move nothing,
                        // but canMove then probes the cell below the hero's feet, so they can
                        // still open a chest or the shop there.
                        this.movePlayer(this.keyCode);
                    }
            }
        }

    }

    /**
     * Moves the hero one 8 px half step, scrolls the camera and then checks the cell under the
     * feet. Directions are 1 north, 2 south, 3 west and 4 east.
     */
    private void movePlayer(int direction) {
        synchronized (this) {
            int deltaX = 0;
            int deltaY = 0;
            switch (direction) {
                case 1:
                    deltaX = 0;
                    deltaY = -1;
                    lastVerticalDir = 1;
                    break;
                case 2:
                    deltaX = 0;
                    deltaY = 1;
                    lastVerticalDir = 2;
                    break;
                case 3:
                    deltaX = -1;
                    deltaY = 0;
                    lastHorizontalDir = 3;
                    break;
                case 4:
                    deltaX = 1;
                    deltaY = 0;
                    lastHorizontalDir = 4;
            }
            stepCounter++;
            // a turn is only possible once the hero stands on a tile boundary
            if (deltaY != 0 && playerPos[0] % 16 != 0 || deltaX != 0 && playerPos[1] % 16 != 0) {
                // Resetting keyCode shows the idle frame and keeps any exit from matching.
                keyCode = 0;
                return;
            }

            // Collisions are tested from the feet cell, one tile below playerPos, so the upper
            // half of the sprite may overlap blocked cells.
            if (canMove(direction, playerPos[0], playerPos[1] + 16, true)) {
                // Half step of 8 px, kept inside the map; the bottom limit leaves room for the 32
                // px sprite.
                if (this.playerPos[0] + 8 * deltaX >= 0 && this.playerPos[0] + deltaX * 8 <= this.mapWidth * 16 - 16) {
                    this.playerPos[0] += deltaX * 8;
                }

                if (this.playerPos[1] + 8 * deltaY >= 0 && this.playerPos[1] + deltaY * 8 <= this.mapHeight * 16 - 32) {
                    this.playerPos[1] += deltaY * 8;
                }

                // The camera follows only while the hero is at least three tiles from either side,
                // clamped so the 176 px view stays inside the map; nearer the edges it is pinned.
                // On a 20-tile map the camera x runs from 0 to 144, and a hero past x 272 pins it
                // at 144.
                if (this.playerPos[0] / 16 >= 3 && this.playerPos[0] / 16 < this.mapWidth - 3) {
                    this.cameraPos[0] += deltaX * 8;
                    if (this.cameraPos[0] < 0) {
                        this.cameraPos[0] = 0;
                    }

                    if (this.cameraPos[0] > this.mapWidth * 16 - 176) {
                        this.cameraPos[0] = this.mapWidth * 16 - 176;
                    }
                }

                if (this.playerPos[0] < 48) {
                    this.cameraPos[0] = 0;
                }

                if (this.playerPos[0] > (this.mapWidth - 3) * 16) {
                    this.cameraPos[0] = this.mapWidth * 16 - 176;
                }

                // Same rule vertically with the 208 px screen height.
                if (this.playerPos[1] / 16 >= 3 && this.playerPos[1] / 16 < this.mapHeight - 3) {
                    this.cameraPos[1] += deltaY * 8;
                    if (this.cameraPos[1] < 0) {
                        this.cameraPos[1] = 0;
                    }

                    if (this.cameraPos[1] > this.mapHeight * 16 - 208) {
                        this.cameraPos[1] = this.mapHeight * 16 - 208;
                    }
                }

                if (this.playerPos[1] < 48) {
                    this.cameraPos[1] = 0;
                }

                if (this.playerPos[1] > (this.mapHeight - 3) * 16) {
                    this.cameraPos[1] = this.mapHeight * 16 - 208;
                }

                // Tile events are checked even after a blocked move, so pressing toward an exit
                // while standing on it still fires it.
                this.checkTileEvent();
            } else {
                this.checkTileEvent();
            }

        }
    }

    /**
     * Looks at the object on the feet cell. An exit fires only when the last key points its way
     * (object = keyCode + 36, so 39 needs west), and story checks on some maps refuse it with a
     * toast. Object 45 instead reopens the script gate while walking.
     */
    private void checkTileEvent() {
        byte object = this.tileObjects[this.playerPos[1] / 16 + 1][this.playerPos[0] / 16];
        if (object == this.keyCode + 36) {
            // Gates per map: each case shows a message and returns, leaving the hero on the map,
            // until eventId allows the exit.
            switch (this.mapId) {
                case 1:
                    if (this.eventId == 2) {
                        GameCanvas.showToast("危险!不能出去!");
                        return;
                    }
                    break;
                case 2:
                    if (this.eventId < 6 && object == 38) {
                        GameCanvas.showToast("还是不要乱跑了!");
                        return;
                    }
                    break;
                case 3:
                    if (this.eventId < 21 && object == 40) {
                        GameCanvas.showToast("禁止通行!");
                        return;
                    }
                    break;
                case 5:
                    if (this.eventId < 22 && object == 40) {
                        GameCanvas.showToast("先去全真教!");
                        return;
                    }
                    break;
                case 8:
                    if ((this.eventId == 8 || this.eventId == 10) && object == 37) {
                        GameCanvas.showToast("还没完成任务呢");
                        return;
                    }
                    break;
                case 11:
                    if (this.eventId == 13) {
                        GameCanvas.showToast("才不要进去呢!");
                        return;
                    }
                    break;
                case 12:
                case 14:
                    if (this.eventId == 18 && object == 37) {
                        GameCanvas.showToast("先离开这里!");
                        return;
                    }
                    break;
                case 16:
                    if (this.eventId < 19 && object == 39) {
                        GameCanvas.showToast("正事要紧!");
                        return;
                    }
                    break;
                case 23:
                    if (this.eventId < 21 && object == 40) {
                        GameCanvas.showToast("先进城!");
                        return;
                    }
                    break;
                case 24:
                    if (this.eventId == 21 && object == 38) {
                        GameCanvas.showToast("先找姑姑!");
                        return;
                    }
                    break;
                case 31:
                    if (this.eventId == 21 && object == 38) {
                        GameCanvas.showToast("姑姑还没找到呢!");
                        return;
                    }
            }

            // run loads the destination on its next tick.
            this.pendingMap = this.lookupExit(this.mapId, object);
        }

        if (object == 45 && this.state == 'M') {
            this.scriptReady = true;
        }

    }

    /**
     * Decides whether a mover at (posX, posY) may enter the next cell in the given direction and,
     * when canOpenChest is set, handles a chest or vendor it bumps into. 3 and 4 are horizontal;
     * every other value is vertical, 1 upward and the rest downward.
     */
    private boolean canMove(int direction, int posX, int posY, boolean canOpenChest) {
        int posXtile = posX / 16;
        int posYtile = posY / 16;

        int checkX;
        int checkY;
        if (direction != 3 && direction != 4) {
            // Mid-tile the step is already under way, so it is allowed without a check.
            if (posY % 16 != 0) {
                return true;
            }

            checkX = posXtile;
            checkY = posYtile + (direction == 1 ? -1 : 1);
        } else {
            if (posX % 16 != 0) {
                return true;
            }
            checkX = posXtile + (direction == 3 ? -1 : 1);
            checkY = posYtile;
        }


        try {
            // Only blocked cells can hold a chest or vendor, and bumping one never lets the mover
            // through, even after opening.
            if (this.tileIds[checkY][checkX] < 0) {
                if (this.tileObjects[checkY][checkX] == 41 && canOpenChest) {
                    this.tileObjects[checkY][checkX] = 0;
                    // Opening clears the chest and makes the cell passable.
                    this.tileIds[checkY][checkX] = (byte) (-(this.tileIds[checkY][checkX]));
                    if (this.mapId == 19 && this.eventId == 18) {
                        GameCanvas.showToast("玉女心经");
                        this.scriptReady = true;
                        // This chest sets skill 8 to level 1 for hero 0, and skill 2 for hero 1 if
                        // present, and reopens the script gate.
                        this.fighters[0].skillLevels[8] = 1;
                        if (this.fighters[1] != null) {
                            this.fighters[1].skillLevels[2] = 1;
                        }
                    } else {
                        // Roll 0 to 11: 11 is empty, 10 gives 50 to 200 gold in steps of 50, and 0
                        // to 9 add one of that item.
                        int roll = Math.abs(this.random.nextInt() % 12);
                        if (roll == 11) {
                            GameCanvas.showToast("空箱子");
                        } else if (roll == 10) {
                            int amount = Math.abs(this.random.nextInt() % 4) + 1;
                            this.fighters[0].stats[5] += amount * 50;
                            GameCanvas.showToast(new StringBuffer().append("金钱").append(amount * 50).toString());
                        } else {
                            ++this.fighters[0].itemCounts[roll];
                            GameCanvas.showToast(this.itemNames[roll].substring(1, 4));
                        }
                    }
                } else if (this.tileObjects[checkY][checkX] == 42 && canOpenChest) {
                    // Opens the shop prompt.
                    this.uiMode = 1;
                }

                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the descriptor loadMap expects for an exit object on a map. Each row, indexed by map
     * id minus 1, holds '|'-separated fields for objects 37 to 40, the north, south, west and east
     * exits.
     */
    private String lookupExit(int mapId, int objectId) {
        String[] exitTable = new String[] {
            "||||02gfmi2|",
            "|01aaji3|03cagb2|||",
            "|02efhp1||04aadb4|34faja2|",
            "|03afbj4|05eeip1|||",
            "|06efiq1|04hfmp1|04hfmp1|22daib2|",

            "|07efiq1|05eajb2|08galb2|09faib2|",
            "||06daib2|",
            "|06adbi4||09eaib2|10fajb2|",
            "|08afbj4|10fajb2|||",
            "|09efiq1|09efiq1|09efiq1|09efiq1|",

            "|12cfgp1|15halb2||14cfgp1|",
            "|13aebo4|11hama2||14adbg4|",
            "|20afdp1||12gakb2|14gakb2|",
            "|13heqo3|11hdqj3|12hbqi3||",
            "|11cfep1||16aaeb2|18baeb2|",

            "|15afbj4|17aebh4|20afdp1||",
            "|||16hfop1|18hfmo1|",
            "|15hfqj3|17hfpm3||19baeb2|",
            "|18hfqm3||||",
            "|21afdp1|16abbh4||37afal4|",

            "|22hflp1|20gama2|||",
            "|05hari3|21hanb2|41ffiq3|23aean4|",
            "|24efkp1|35hero3|22hfqn3|33aeao4|",
            "|25faka2|23baja2||31cfkp1|",
            "|24hana2||26ffip1|27bfeq1|",

            "||25aaai4|||",
            "||25hfrk3|||",
            "", "", "",
            "|32cfjp1|24herp3|||",

            "||31cakb2|33hero3||",
            "|||23hfrp3|32adag4|",
            "|03hcrm3|35aafa2||36baea2|",
            "|34hfmq1|||23cfjq1|",
            "|34hdrn3||||",

            "|39efip1||20hbre3|38dfgq1|",
            "||37harf3|||",
            "|40afep1|37daia2|||",
            "||39eaia2|||",
            "|34hdrn3|22aaaf1|42afdp1|43afdq1|",

            "|44afap4|41aaai1|||",
            "|44hfrp3|41harg3||45bfjq1|",
            "|46cfjq1||42hapa2|43eala3|",
            "||43hcrh3|||",
            "||44aaia2|||",
        };
        String exits = exitTable[mapId - 1];
        int start = -1;

        // Steps over one separator per exit number to reach field objectId - 37: on map 2 object
        // 37 gives "01aaji3", map 1 with the camera at (0,0) and the hero at tile (9,8) facing
        // code 3, and object 38 gives "03cagb2".
        for (int i = 0; i <= objectId - 37; ++i) {
            start = exits.indexOf("|", start + 1);
        }

        return exits.substring(start + 1, exits.indexOf("|", start + 1));
    }
}
