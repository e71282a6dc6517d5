/*
 * Loads and holds the game's assets: images, map bytes, per-level object tables, sprite and person
 * tables, string tables, MIDI music and two record-store saves. The constructor publishes the
 * single instance statically. `startLoad` stores a stage number and runs `run` on a new thread.
 * For stage 2, `run` frees level images and then loads images, map and object tables for
 * `game.triggerId`. It sets the static `loadDone` around the work so other code can poll it.
 * Binary files are read whole into `rawData` and parsed through the shared cursor `readPos`.
 * `seekSection` moves that cursor to a section, and for per-level sections to one level's block.
 * The drawing helpers clip to a sprite's destination box and use `DirectGraphics` for flips.
 */
package act_02;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements `Runnable` so `startLoad` can hand the static instance straight to a new `Thread`.
 */
public class GameResources implements Runnable{

    
     /**
      * Caches the `GameCanvas` singleton and stores `this` in the static `instance`. `startLoad`
      * passes that static to the thread, so it needs an instance constructed first.
      */
     GameResources(){
        game = GameCanvas.getInstance();
        instance = this;
    }
     
     static GameResources getInstance(){
        return instance;
    }

    /**
     * `loadStage` is static and is read by `run` on the new thread. Only the value 2 does any
     * loading; any other value just sets `loadDone` false and then true again.
     */
    void startLoad(int index) {
        loadStage = index;
        new Thread(instance).start();
    }

    static int musicState = -1;
    /**
     * Created by `loadMusic` and reused by `playMusic` and `stopMusic`; stays null if creation
     * fails.
     */
    static Player musicPlayer;

    /**
     * These loaders each reset `readPos` and replace `rawData` (the string loader reads its own
     * stream), so they must run one after another, never at the same time. Each one's tables are
     * complete before the next starts.
     */
    void loadMenuResources() {
        loadDrawData();
        loadOtherData();
        loadStringData();
        loadPersonData();
    }

    /**
     * Builds the player only when none exists yet, so repeated calls never stack extra `Player`
     * objects.
     */
    void resetSound() {
        if (musicPlayer == null) {
            loadMusic();
        }
    }

    /**
     * The boolean from `loadGameData` is ignored, so `loadPersonInfo` still runs when no progress
     * record exists. It then leaves the actor unchanged if its own store is empty.
     */
    void loadSave(Actor actor) {
        loadGameData();
        loadPersonInfo(actor);
    }

    public  void run() {
        // Cleared first so a poller cannot read a true left over from the previous load while this
        // one is still running.
        loadDone = false;

        switch (loadStage) {
            case 2:
                // Images are released and garbage-collected before the new level's images, map and
                // object tables are read, all keyed by the same `game.triggerId`.
                unloadImages();
                loadStageImages(game.triggerId);
                readMapData(game.triggerId);
                loadObjectData(game.triggerId);
                break;
            default:
                break;
        }

        loadDone = true;
    }
     
    static GameCanvas game = null;
    
    static GameResources instance = null;
    
    
    
    /**
     * False while `run` is working and true after it returns from its switch, including for stage
     * numbers that do no work.
     */
    static boolean loadDone = false;

    static int loadStage = -1;

    /**
     * Filled by code outside these methods; nothing here reads or writes it.
     */
    static String[] textLines;

    short[][] hazardRects = new short[][]{{325, 243, 23, 14, 19}, {388, 242, 23, 14, 19}, {452, 242, 9, 14, 19}, {419, 272, 23, 14, 19}, {356, 271, 23, 14, 19}, {1031, 99, 23, 12, 19}, {1094, 99, 23, 14, 19}, {1061, 127, 23, 15, 19}, {852, 146, 24, 14, 21}, {916, 146, 24, 14, 21}, {884, 176, 24, 13, 21}};
    /**
     * Whole-file buffer for the binary data loaders. It is only valid between a loader filling it
     * and setting it back to null, so the `read*` helpers work only inside those loaders.
     */
    byte[] rawData;

    /**
     * Parallel to `paletteTo`, with 55 `0xRRGGBB` values in each. `convertPalette` replaces colour
     * `paletteFrom[i]` with `paletteTo[i]`. They recolour the tile image for stages 22 and up, so
     * both arrays must stay the same length and order.
     */
    final static int[] paletteFrom = {
        8077890, 9720402, 10246746, 8669770, 11365219, 7551289,
        6500657, 13012100, 7555666, 7029322, 7553593, 7026993,
        7557755, 6659286, 9202580, 6505059, 5912922, 5386578,
        3744057, 4335938, 1579041, 2695465, 5388634, 8084108,
        5915235, 4862290, 4337994, 3217457, 3746114, 1576993,
        2693161, 14604015, 10253196, 13018574, 12424373, 8673899,
        7555674, 6505042, 4335921, 5386553, 3219753, 10242659,
        8071490, 8669720, 10840889, 8678284, 4860234, 7033459,
        3217449, 9200474, 15711669, 11371643, 7029305, 4331528, 5384481
    };
    final static int[] paletteTo = {
        4356987, 5411988, 5938332, 4883588, 6530477, 3765107,
        3236707, 8699590, 4879211, 4352867, 3762803, 3236715,
        5929810, 12441244, 7574635, 4350786, 3758649, 3232305,
        2177313, 2703913, 2171160, 2173217, 4282937, 7048282,
        4940610, 3756593, 3754545, 1585432, 3293737, 1646864,
        1583384, 15200214, 7576707, 11390629, 9747868, 5932147,
        4879203, 4350803, 2703930, 3232330, 2175273, 4889731,
        2718562, 1593988, 3765157, 7572587, 2705961, 5927762,
        1585440, 5931916, 11921391, 8103085, 3760747, 537154, 2181714
    };
     final static int[] palette1 = {
        4204560,
        10520688,
        7888968,
        15790288,
        13678752,
        8916992,
        13127696,
        16306320,
        15765576,
        11534336,
        8388608,
        13150208,
        16252928,
        24736,
        41136
    };
    final static int[] palette2 = {
        1457462,
        7708054,
        5076334,
        1457462,
        7708054,
        5076334,
        1457462,
        7708054,
        5076334,
        1457462,
        7708054,
        5076334,
        1457462,
        7708054,
        5076334
    };
    /**
     * One-colour swap used to build `spriteImages[12]` from `/res/act/0.png`: every palette entry
     * equal to `paletteA[0]` becomes pure red (`0xFF0000`).
     */
    final static int[] paletteA = {
        4204560
    };
    final static int[] paletteB = {
        0xFF0000
    };
    /**
     * Indexed by sprite slot minus one. Only slots 1, 2, 5 and 8 are recoloured, so only rows 0,
     * 1, 4 and 7 hold colours. Each row must have the same length as the matching `overlayColors`
     * row, because `convertPalette` reads `toPal[i]` for each `fromPal[i]`.
     */
    final static int[][] overlayPalettes =
    {
        {
            14058496,
            981845,
            3552822,
            7864320,
            3552822,
            6498560,
            15709440
        },
        {
            9961472
    },
            {},
            {},
            {
                3223856
            },
            {},
            {},
            {
                3223857
            }

        };
     /**
      * Target colours for `overlayPalettes`: every listed source colour is mapped to white
      * (`0xFFFFFF`).
      */
     final static int[][] overlayColors =
    {
        {
            0xFFFFFF,
            0xFFFFFF,
            0xFFFFFF,
            0xFFFFFF,
            0xFFFFFF,
            0xFFFFFF,
            0xFFFFFF
        },
        {
            0xFFFFFF
    },
            {},
            {},
            {
                0xFFFFFF
            },
            {},
            {},
            {
                0xFFFFFF
            }

        };

    /**
     * Pairs of {stage index, sprite slot}. When a stage index matches the first value,
     * `loadStageImages` loads `/res/act/<slot>.png` into that slot, plus `sta4.png`. For example,
     * stage 7 loads slot 10.
     */
    final static byte[][] bossSheets = {
        {   3,  9},
        {   7, 10},
        {  11,  3},
        {  17, 11},
        {  21, 10},
        {  25,  9}
    };

    static int[] checkpoints;
    static short[][] walkerTable;
    static int[] arrivals;
    static short[][] monsterTable;
     static short[][][] extraScripts;
     static short[][] leverTable;
    static short[][] plateTable;
     static short[][] areaTable;
     static short[][] pickupTable;
     static short[][] doorObjectTable;
     static short[][] exitTable;
    static short[][] gateTable;
    static short[][] propTable;
    static short[][] platformTable;
     static short[][] doorTable;
    static short[][] beltSegments;
     static short[][] beltTable;
     static short[][] flyerTable;

    /**
     * Instance field, unlike the other object tables. It is read from section 19 with no level
     * index, so every level gets the same scripts.
     */
    short[][][] flyerScripts = null;
    
     static short[][][] drawFrames;
     static short[][][] charFrames;
    static short[][][] charClips;
    static short[][][] drawClips;
    static byte[][][] attackFrames;
     static short[][] boxSizes;
    static byte[][] attackRows;
    static byte[][] boxOffsets;
     static byte[][][] drawActions;
     static byte[][][] drawSequences;
     static byte[][] bodySizes;
    static byte[][] bodyOffsets;
    static byte[][][] attackRects;
    static byte[][] cameraPans = null;
    
    
    static String[] sceneStrings = null;
    static String[] dialogStrings = null;
    static String[] infoStrings = null;
    static short[][] sheetRects = null;
    static short[][] sheetFrames = null;
    static short[][] sheetOffsets = null;
    static short[][] sheetSizes = null;
    static short[][][] personScripts = null;
    static int[][] personInts = null;
    static short[][][] personParts = null;
    static short[][][][] monsterPatterns = null;
    static short[][][][] personActions = null;
    static short[][] personBoxes = null;
    static short[][] personOffsets = null;
    static byte[][] actionMap = null;
     static short[][] personStats = null;
    static byte[][] personFlags = null;
    static short[][] personAttacks = null;
    
     /**
      * The progress record is `saveBytes.length` bytes followed by the level byte and the door
      * byte. Save and load must therefore see the same array length, or the trailing two bytes are
      * read from the wrong place.
      */
     static byte[] saveBytes;

    /**
     * Makes the back buffer, the always-kept sprite sheets, the digit images and the two
     * background images load only on the first stage load.
     */
    boolean firstLoad = true;
    
    
      /**
       * Some values are shared between constants: `stateItem` and `stateGuard` are both 10, and
       * `stateMagic` and `stateCast` are both 9.
       */
      static final byte stateIdle = 0;
      static final byte stateAttack = 3;
      static final byte stateWalk = 1;
      static final byte stateJump = 2;
      static final byte stateSquat = 7;
      static final byte stateRun = 6;
      static final byte stateShoot = 8;
      static final byte stateMagic = 9;
      static final byte stateItem = 10;
      static final byte stateHurt = 4;
      static final byte stateDie = 5;
      /**
       * One entry per stage index, 26 in all, the same count as `mapInfo`. Null entries mark
       * stages with no rows. Rows hold 6, 7 or 10 shorts. Entries 22 to 24 repeat entries 0 to 2.
       */
      static final short levelData[][][] = {
        { {800, 160, 3, 0, 6, 30}, {848, 160, 4, 0, 6, 30}, {896, 160, 5, 0, 6, 30}},
        { {143, 189, 10, 5, 24, 28}, {110, 189, 10, 5, 24, 28}},
        { {830, 192, 3, 0, 6, 30}, {896, 192, 4, 0, 6, 30}, {864, 108, 0, 1, 32, 20}},
        null,
        { {320, 175, 6, 3, 14, 26}, {1200, 80, 18, 10, 96, 48}},
        { {545, 91, 7, 3, 14, 26}},
        { {529, 96, 7, 3, 14, 26}, {999, 304, 8, 3, 14, 26}},
        null,
        { {902, 153, 9, 4, 16, 16, 1, 2, 833, 974}, {950, 254, 9, 4, 16, 16, 0, 3, 833, 974}, {852, 206, 9, 4, 16, 16, 1, 4, 833, 974}, {272, 192, 11, 6, 18, 110}, {398, 225, 14, 6, 18, 96}, {526, 256, 15, 6, 18, 78}},
        { {650, 61, 9, 4, 16, 16, 1, 5, 608, 704}, {707, 270, 9, 4, 16, 16, 0, 6, 608, 848}, {334, 272, 12, 6, 18, 225}, {416, 272, 12, 6, 18, 225}, {495, 272, 12, 6, 18, 225}, {992, 352, 16, 7, 16, 72, 7}, {1104, 352, 16, 7, 16, 72, 6}, {1216, 352, 16, 7, 16, 72, 8}},
        { {852, 222, 21, 10, 96, 128}, {946, 222, 21, 10, 96, 128}, {1040, 222, 21, 10, 96, 128}, {1135, 222, 21, 10, 96, 128}},
        null,
        { {840, 192, 3, 0, 6, 30}, {950, 160, 4, 0, 6, 30}, {376, 299, 1, 1, 32, 20}, {444, 299, 1, 1, 32, 20}},
        { {278, 304, 3, 0, 6, 30}, {191, 688, 3, 0, 6, 30}, {224, 688, 4, 0, 6, 30}, {285, 688, 4, 0, 6, 30}, {103, 304, 0, 1, 32, 20}, {196, 928, 0, 1, 32, 20}},
        { {248, 122, 2, 1, 32, 20}, {433, 140, 2, 1, 32, 20}, {1086, 272, 4, 0, 6, 30}, {1152, 272, 4, 0, 6, 30}, {1216, 272, 3, 0, 6, 30}},
        { {112, 112, 4, 0, 6, 30}, {112, 752, 4, 0, 6, 30}, {176, 752, 3, 0, 6, 30}, {43, 368, 20, 9, 16, 16}, {33, 512, 20, 9, 16, 16}, {217, 320, 19, 9, 16, 16}, {219, 465, 19, 9, 16, 16}},
        { {986, 116, 0, 1, 32, 20}, {1060, 259, 0, 1, 32, 20}, {1142, 308, 2, 1, 32, 20}, {770, 304, 4, 0, 6, 30}, {832, 304, 3, 0, 6, 30}, {896, 304, 3, 0, 6, 30}},
        null,
        null,
        { {648, 114, 0, 1, 32, 20}},
        { {400, 227, 0, 1, 32, 20}, {481, 227, 0, 1, 32, 20}, {570, 227, 0, 1, 32, 20}},
        null,
        { {800, 160, 3, 0, 6, 30}, {848, 160, 4, 0, 6, 30}, {896, 160, 5, 0, 6, 30}},
        { {143, 189, 10, 5, 24, 28}, {110, 189, 10, 5, 24, 28}},
        { {830, 192, 3, 0, 6, 30}, {896, 192, 4, 0, 6, 30}, {864, 108, 0, 1, 32, 20}},
        null};
    
    
    static final byte stateGuard = 10;
    
    static final byte stateCast = 9;
    
    /**
     * Triples of shorts grouped per stage index; 26 entries, the last of which is null.
     */
    static final short spawnPoints[][][] = {
        { {700, 160, 9}, {1227, 208, 9}},
        { {190, 768, 9}},
        { {1087, 190, 9}},
        { {111, 144, 10}},
        { {992, 240, 9}},
        { {783, 306, 9}},
        { {800, 274, 9}},
        { {161, 210, 10}},
        { {1293, 288, 9}},
        { {1313, 270, 9}},
        { {367, 210, 9}},
        { {126, 150, 10}},
        { {687, 304, 9}},
        { {222, 304, 9}},
        { {958, 112, 9}},
        { {218, 752, 9}, {192, 960, 9}},
        { {496, 304, 9}},
        { {224, 177, 10}},
        { {1103, 304, 9}},
        { {383, 304, 9}},
        { {750, 224, 9}},
        { {208, 192, 10}},
        { {653, 160, 9}, {1227, 208, 9}},
        { {190, 768, 9}},
        { {1087, 192, 9}},
        null
    };
    
    
    
    /**
     * Slots 0, 4, 8 and 12 stay loaded across stages. Slots 0, 4 and 12 are only loaded in the
     * first-load block of `loadStageImages`, so clearing them would leave them empty afterwards.
     */
    void unloadImages() {
        for (int i = 0; i < game.spriteImages.length; i++) {
            if (i != 0&&i != 4&&i != 8&&i != 12) {
                game.spriteImages[i] = null;
            }
        }

         for (int i = 0; i < game.hudImages.length; i++) {
            game.hudImages[i] = null;
        }

        game.bgImages[1] = null;
        game.tileImage = null;

        // Asks the VM to collect the released images before the next stage's images are allocated.
        System.gc();

    }

    void loadLoadingScreen() {
        game.digitImages[2] = loadImage("/res/sta2.png");
        game.bgImages[3] = loadImage("/res/Loading.png");
    }

    /**
     * Loads everything one stage needs into `game`'s image slots. The first-call block runs once,
     * then boss sheets, then the level sprite sheets chosen by `sheetLevels`, then the tile image
     * and the HUD images.
     */
    void loadStageImages(int index) {
        if (firstLoad) {
            game.backBuffer = Image.createImage(GameCanvas.VIEW_W, GameCanvas.VIEW_H);
            game.backGraphics = game.backBuffer.getGraphics();
            
            game.spriteImages[0] = loadImage("/res/act/0.png");
             game.spriteImages[4] = loadImage("/res/act/4.png");
 
            // Slot 12 holds a recoloured copy of sheet 0 (`paletteA` to `paletteB`). This is why
            // `unloadImages` keeps slot 12.
            game.spriteImages[12] = getColoredImage("/res/act/0.png", paletteA, paletteB, false);

            firstLoad = false;

            for (int i = 0; i < game.digitImages.length; i++) {
                // Slot 4 is skipped here because `sta4.png` is loaded only for stages listed in
                // `bossSheets`.
                if (i != 4) {
                    game.digitImages[i] = loadImage("/res/sta" + i + ".png");
                }
            }
            
             game.bgImages[2] = loadImage("/res/tip.png");
            game.bgImages[4] = loadImage("/res/goods.png");
        }

        

        for (int i = 0; i < bossSheets.length; i++) {
            if (index == bossSheets[i][0]) {
                byte b = bossSheets[i][1];
                
                game.spriteImages[b] = loadImage("/res/act/" + b + ".png");
                
                // Only reached on a `bossSheets` match. Stage 3 is such a match (`{3, 9}`), so the
                // key image for stage 3 loads inside this branch.
                game.digitImages[4] = loadImage("/res/sta4.png");
                
                if (index == 3) {
                    game.bgImages[1] = loadImage("/res/key.png");
                }
            }
        }

        // Checks slots 1 up to length minus 4, skipping 3 and 4. A slot loads when its
        // `sheetLevels` row lists `index + 1`. For example, index 5 looks for 6, which appears in
        // the rows for slots 2 and 8, so those sheets load along with their recoloured copies in
        // slots 14 and 20.
        for (int i = 1; i < game.spriteImages.length - 3; i++) {
            if (i != 3 && i != 4) {
                for (int j = 0; j < sheetLevels.length; j++) {
                    if (sheetLevels[j][0] == i) {
                        for (int k = 1; k < sheetLevels[j].length; k++) {
                            if (index + 1 == sheetLevels[j][k]) {
                                game.spriteImages[i] = loadImage("/res/act/" + i + ".png");
                                if (i == 1 || i == 2 || i == 5 || i == 8) {
                                    game.spriteImages[i + 12] = getColoredImage("/res/act/" + i + ".png", overlayPalettes[i - 1], overlayColors[i - 1], false);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Stages 22 and up recolour `/res/0.png` with the full palette table. Earlier stages load
        // the image named by `mapInfo[index][1]`; for example, index 13 loads `/res/3.png`.
        if (index >= 22) {
            game.tileImage = getColoredImage("/res/0.png", paletteFrom, paletteTo, false);
        } else {
            game.tileImage = loadImage("/res/" + mapInfo[index][1] + ".png");
        }

         for (int i = 0; i < game.hudImages.length; i++) {
            game.hudImages[i] = loadImage("/res/t" + i + ".png");
        }

    }

    /**
     * Never throws. It prints the path and returns null, so a missing file leaves a null in
     * whatever slot the caller fills.
     */
    Image loadImage(String uri) {
        try {
            return Image.createImage(uri);
        } catch (Exception e) {
            System.out.println("create image fail ex = " + e + " path = " + uri);
        }

        return null;
    }

    /**
     * One row per stage index. Column 0 picks the `newbig<n>.bin` map file in `readMapData`.
     * Column 1 picks the tile image in `loadStageImages` for stages below 22. Columns 2 and 3 are
     * not read in this class.
     */
    final static byte[][] mapInfo = {
        {0, 0, 22, 90}, {1, 0, 60, 13}, {2, 0, 15, 92},
        {3, 0, 14, 14}, {4, 1, 21, 84}, {5, 1, 21, 80},
        {6, 1, 21, 88}, {7, 1, 18, 18}, {8, 2, 21, 90},
        {9, 2, 20, 85}, {10, 2, 18, 80}, {11, 2, 14, 14},
        {12, 3, 21, 80}, {13, 3, 76, 22}, {14, 3, 21, 80},
        {15, 3, 62, 16}, {16, 3, 21, 80}, {17, 3, 16, 21},
        {18, 4, 21, 80}, {19, 4, 21, 80}, {20, 4, 21, 80},
        {21, 4, 16, 21}, {22, 0, 22, 90}, {23, 0, 60, 13},
        {24, 0, 15, 92}, {25, 0, 14, 14}};

    
    /**
     * Reads four length-prefixed blocks in a fixed order. Each block is a big-endian int length
     * followed by that many bytes: `tileMap`, `tileMeta`, `tileSet`, `tileTable`.
     */
    void readMapData(int index) {
        try {
            byte b = mapInfo[index][0];

            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/data/newbig" + b + ".bin"));
           
             game.tileMap = new byte[dis.readInt()];
            
            dis.readFully(game.tileMap);
            
            int length = dis.readInt();
            
            // The meta block is stored as 3-byte records. A length of 30, for example, gives 10
            // rows of 3 bytes, each filled by one `readFully`.
            game.tileMeta = new byte[length / 3][3];
            
            for (int i = 0; i < length / 3; i++) {
                dis.readFully(game.tileMeta[i]);
            }
              game.tileSet = new byte[dis.readInt()];
              
            dis.readFully( game.tileSet);
              
              game.tileTable = new byte[dis.readInt()];
              
            dis.readFully( game.tileTable);
            dis.close();
              
           
        } catch (IOException ex) {
            System.out.println("readMapData error ex = " + ex);
        }
    }

    
    /**
     * Each row starts with a sprite slot, and the remaining values are 1-based stage numbers.
     * `loadStageImages` compares them with `index + 1`.
     */
    static byte[][] sheetLevels = {
        { 1, 1, 2, 3, 4, 5, 6, 9, 11, 14, 15, 19, 24},
        { 2, 6, 7, 9, 10, 11, 13, 17, 20, 21, 24, 25, 26},
        { 5, 1, 2, 10, 13, 15, 17, 20, 24, 26},
        { 6, 3, 5, 7, 9, 11, 14, 15, 19, 20, 21, 23, 25},
        { 7, 3, 10, 13, 15, 17, 19, 21, 23, 24, 25},
        { 8, 6, 13, 14, 15, 23, 24, 25}};
    
    /**
     * 40 steps of 9 degrees. Entry k equals round(64·cos(k·9°)): entry 5 is 45 (64·0.707) and
     * entry 10 is 0.
     */
    final static byte[] sineTable = {64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52, -57, -61, -63, -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0, 10, 20, 29, 37, 45, 52, 57, 61, 63};
    
    // Returns the direction of the vector (x, y) as an index into sineTable (0..39).
    static int computeAngle(int x, int y) {
        
        // The four axis directions are returned directly. With y growing downward, a negative y
        // gives index 10 (90°) and a negative x gives index 20 (180°).
        if (x == 0&&y == 0) {
            return 0;
        }
        if (x == 0) {
            return (y<0) ? 10 : 30;
        }
        if (y == 0) {
            return (x<0) ? 20 : 0;
        }
        
        int min = 0, max = 0;
       
        final int absX = Math.abs(x);
        final int absY = Math.abs(y);
        
        // Exact diagonals are returned directly as 5, 15, 25 or 35. Every other direction is
        // narrowed to one octant `[min, max]` that the search below covers.
        if (absX == absY) {
            if (x > 0) {
                return (y > 0) ? 35 : 5;
            }
            return (y > 0) ? 25 : 15;
        } else {
            if (x > 0) {
                if (y > 0) {
                    if (absX > absY) {
                        min = 35;
                        max = 40;
                    } else {
                        min = 30;
                        max = 35;
                    }
                } else {
                    if (absX > absY) {
                        min = 0;
                        max = 5;
                    } else {
                        min = 5;
                        max = 10;
                    }
                }
            } else {
                if (y > 0) {
                    if (absX > absY) {
                        min = 20;
                        max = 25;
                    } else {
                        min = 25;
                        max = 30;
                    }
                } else {
                    if (absX > absY) {
                        min = 15;
                        max = 20;
                    } else {
                        min = 10;
                        max = 15;
                    }
                }
            }
        }
       
        // x²·4096/(x²+y²) is cos² scaled by 4096 = 64², the same scale as a squared table entry,
        // so the two can be compared directly. The shift is done in int arithmetic, so the result
        // holds only while x² stays below 2^19 (|x| ≤ 724).
        final int nsq = x * x;
        final long nsin = (nsq << 12) / (nsq + y * y);
        
        long prevSin = sineTable[min] * sineTable[min];
        
        int i = min + 1;
        boolean flag = true;
        long currSin;
        
        // Walks the octant until `nsin` lies between the previous and current squared entries.
        // Reaching 40 wraps to 0 and ends the loop after that pass. For (3, −1), `nsin` is 3686;
        // the loop stops at i=3 (3249), with 3721 just before it.
        do {
            
            if (i >= 40) {
                i -= 40;
                flag = false;
            }
            
            currSin = sineTable[i] * sineTable[i];
            
            if ((nsin == currSin) || ((currSin - nsin) * (nsin - prevSin) > 0L)) {
                break;
            }
            
            i++;
            
            prevSin = currSin;
        } while (i <= max && flag);
        
        // Takes the nearer of the two bracketing entries. In the example, |3249−3686|=437 is
        // greater than |3721−3686|=35, so i becomes 2 (18°, against a true angle of 18.4°).
        if (Math.abs(currSin - nsin) > Math.abs(prevSin - nsin)) {
            i--;
        }
        
        // Covers stepping back from a wrapped index 0, which gives −1 and becomes 39.
        if (i < 0) {
            i += 40;
        }
        
        return i;
    }
    static Random random = new Random();
     static int randomInt(int n) {
        // The unsigned shift clears the sign bit, so the value is in 0..n−1. `n` must be positive,
        // because zero throws `ArithmeticException`.
        return (random.nextInt()>>>1) % n;
    }

    void loadMusic() {
        InputStream is = getClass().getResourceAsStream("/res/music.mid");
        try {
            
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            // Realizing and prefetching here means the later `start()` does not have to acquire
            // media resources first.
            musicPlayer.realize();
            musicPlayer.prefetch();
            is.close();
        } catch (Exception ex) {
            System.out.println("loadMusic = " + ex);
        }
    }

    void playMusic() {
        try {
            // A loop count of −1 repeats the track until it is stopped. `musicOn` is set only
            // after `start()` returns without error.
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            game.musicOn = true;

        } catch (MediaException ex) {
            System.out.println("playeMusic = " + ex);
        }
    }

    /**
     * With `flag` false the player stops but `game.musicOn` keeps its value, so the music-on
     * setting survives the stop.
     */
    void stopMusic(boolean flag) {
        try {
            musicPlayer.stop();
            if (flag) {
                game.musicOn = false;
            }
        } catch (Exception ex) {
            System.out.println("stopMusic = " + ex);
        }
    }

    /**
     * With `skipSave` true, nothing is written and the method returns null. Otherwise the bytes
     * are stored in record store "data" and also returned. Any failure prints the error and
     * returns null.
     */
    byte[] saveGameData(boolean skipSave) {

        try {
           
            byte[] result = null;
            
            if (!skipSave) {
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                DataOutputStream dos = new DataOutputStream(baos);
                
                for (int i = 0; i < saveBytes.length; i++) {
                    dos.writeByte(saveBytes[i]);
                }

                dos.writeByte(game.levelId);
                dos.writeByte(game.doorIndex);
                
                result = baos.toByteArray();
                
                RecordStore rs = RecordStore.openRecordStore("data", true);
                
                // The first save adds the record, which gets id 1 as the first record in the
                // store. Later saves overwrite that record, so the store keeps a single record.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(result, 0, result.length);
                } else {
                    rs.setRecord(1, result, 0, result.length);
                }

                rs.closeRecordStore();
                baos.close();
                dos.close();
            }
            return result;

        } catch (Exception ex) {
            System.out.println("save info error = " + ex);
        }
        return null;
    }

    static boolean loadGameData() {
        try {
            RecordStore rs = RecordStore.openRecordStore("data", true);

            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);

            for (int i = 0; i < saveBytes.length; i++) {
                saveBytes[i] = dis.readByte();
            }

            // The saved level goes into both `levelId` and `triggerId`; `run` loads by
            // `triggerId`, so a following stage load opens the saved level.
            game.levelId = game.triggerId = dis.readByte();
            game.doorIndex = dis.readByte();

             bais.close();
            dis.close();
            rs.closeRecordStore();
            
        } catch (Exception ex) {
            System.out.println("loadMapInfo error " + ex);
            // Returns false both for an empty store and for any read error. In the error case,
            // `saveBytes` may already be partly overwritten.
            return false;
        }

        return true;
    }

    /**
     * Reads the whole resource into memory, with the buffer size taken from `available()`. It
     * recolours the palette in place and decodes the changed bytes. Any failure prints the error
     * and returns null.
     */
    Image getColoredImage(String path, int[] fromPal, int[] toPal, boolean all) {
        Image img = null;
        try {
            InputStream is = getClass().getResourceAsStream(path);
            byte[] data = new byte[is.available()];
            
            is.read(data);
            is.close();
            
            convertPalette(data, fromPal, toPal, all);
            
            img = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("getColoredImage error " + ex);
        }

        return img;
    }

    // Replaces colours in the PNG's PLTE chunk and rewrites the chunk's CRC.
    void convertPalette(byte[] data, int[] fromPal, int[] toPal, boolean all) {
        try {
            int plte = 0;
            int crc = -1;

            // Finds the chunk type bytes "PLTE". The four bytes in front of it are the chunk's
            // big-endian data length, and RGB triplets start 4 bytes after the type.
            for (int i = 0; i < data.length; i++) {
                if (data[i] == 0x50 && data[i + 1] == 0x4c && data[i + 2] == 0x54 && data[i + 3] == 0x45) {
                    plte = i;
                    break;
                }
            }
            int length = (0x000000FF & data[plte - 4]) << 24 | (0x000000FF & data[plte - 3]) << 16 | (0x000000FF & data[plte - 2]) << 8 | (0x000000FF & data[plte - 1]);
            
            // Because the outer loop runs over `fromPal`, an entry already changed to `toPal[i]`
            // can match a later `fromPal[k]` and change again. The order of the two arrays
            // therefore matters.
            if (!all) {
                for (int i = 0; i < fromPal.length; i++) {
                    for (int j = 0; j < length / 3; j++) {

                        int red = 0x000000FF & data[plte + 4 + j * 3];
                        int green = 0x000000FF & data[plte + 4 + j * 3 + 1];
                        int blue = 0x000000FF & data[plte + 4 + j * 3 + 2];

                        if (red == (0x000000FF & fromPal[i] >> 16) && green == (0x000000FF & fromPal[i] >> 8) && blue == (0x000000FF & fromPal[i])) {
                            data[plte + 4 + j * 3] = (byte) (0x000000FF & toPal[i] >> 16);
                            data[plte + 4 + j * 3 + 1] = (byte) (0x000000FF & toPal[i] >> 8);
                            data[plte + 4 + j * 3 + 2] = (byte) (0x000000FF & toPal[i]);
                        }
                    }
                }
            } else {
                // With `all` set, every palette entry becomes `toPal[0]` and `fromPal` is ignored.
                for (int j = 0; j < length / 3; j++) {
                    data[plte + 4 + j * 3] = (byte) (0x000000FF & toPal[0] >> 16);
                    data[plte + 4 + j * 3 + 1] = (byte) (0x000000FF & toPal[0] >> 8);
                    data[plte + 4 + j * 3 + 2] = (byte) (0x000000FF & toPal[0]);
                }
            }

            // The PNG CRC covers the 4 type bytes plus the data. It starts at all ones and is
            // inverted at the end. A 3-colour palette (length 9) hashes 13 bytes, and the CRC is
            // stored right after the data.
            for (int i = plte; i < plte + length + 4; i++) {
                crc = crc32Update(data[i], crc);
            }

            crc = ~crc;
            
            data[plte + 4 + length] = (byte) (0x000000FF & crc >> 24);
            data[plte + 4 + length + 1] = (byte) (0x000000FF & crc >> 16);
            data[plte + 4 + length + 2] = (byte) (0x000000FF & crc >> 8);
            data[plte + 4 + length + 3] = (byte) (0x000000FF & crc);

        } catch (Exception ex) {
            System.out.println("imgConvert error " + ex);
        }
    }

    public int crc32Update(byte b, int crc) {
        // Standard reflected CRC-32 step with polynomial `0xEDB88320`, one bit per iteration. The
        // caller supplies the starting value and the final inversion.
        int value = crc ^ (b & 0xFF);
        
        for (int i = 0; i < 8; i++) {
            if ((value & 0x00000001) != 0) {
                value = value >>> 1 ^ 0x00000000EDB88320;
            } else {
                value = value >>> 1;
            }
        }
        
        return value;
    }

    /**
     * Writes a fixed 12-byte layout to record store "info1". The field order and widths must match
     * `loadPersonInfo` exactly. `writeByte` keeps only the low 8 bits of the byte-sized fields.
     */
    byte[] savePersonInfo(Actor actor) {
        DataOutputStream dos;
        byte[] result = null;
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeByte(actor.level);
            dos.writeShort(actor.health);
            dos.writeShort(actor.power);
            dos.writeShort(actor.maxHealth);
            dos.writeByte(actor.experience);
            dos.writeShort(actor.stepCount);
            dos.writeByte(actor.stepTimer);
            dos.writeByte(actor.comboTimer);
           
            result = baos.toByteArray();
            
            RecordStore rs = RecordStore.openRecordStore("info1", true);
            
            // The same add-once, then overwrite-record-1 pattern as `saveGameData`.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(result, 0, result.length);
            } else {
                rs.setRecord(1, result, 0, result.length);
            }

            rs.closeRecordStore();
            baos.close();
            dos.close();
            return result;
        } catch (Exception ex) {
            System.out.println("savePersonInfo error " + ex);
        }

        return null;
    }
    
    static final short[][] arrowPositions = {{1369, 49}, {134, 56}, {1408, 105}, null, {1265, 37}, {29, 54}, {25, 187}, null, {1369, 14}, {1295, 186}, {1211, 98}, null, {1237, 274}, {25, 1092}, {28, 228}, {205, 898}, {1204, 104}, null, {1220, 226}, {1216, 242}, {1203, 48}, null, {1369, 49}, {134, 56}, {1408, 105}, null};
    
    static final byte[][] textIndices = {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11, 12, 13}, {14, 15}, {16, 15}, {17, 18, 19}, {39, 40, 41, 42, 43}};

    /**
     * Reads the fields in the same order and widths that `savePersonInfo` writes. An empty store
     * returns early and leaves the actor untouched. A read error leaves the fields restored so
     * far.
     */
    void loadPersonInfo(Actor actor) {
        DataInputStream dis;
        ByteArrayInputStream bais;
        try {
            RecordStore rs = RecordStore.openRecordStore("info1", true);

            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }

             bais = new ByteArrayInputStream(rs.getRecord(1));

            dis = new DataInputStream(bais);
            actor.level = dis.readByte();
            actor.health = dis.readShort();
            actor.power = dis.readShort();
            actor.maxHealth = dis.readShort();
            actor.experience = dis.readByte();
            actor.stepCount = dis.readShort();
            actor.stepTimer = dis.readByte();
            actor.comboTimer = dis.readByte();
            rs.closeRecordStore();

        } catch (Exception ex) {
            System.out.println("getPersonInfo error " + ex);
        }
        System.out.println("getPersonInfo money = " + game.player.fallLimit);
    }

    

    /**
     * `sprite` holds {srcX, srcY, width, height} of a region in the sheet, and `frame` is the flip
     * mode passed to `drawSpriteRaw`.
     */
    static void drawSprite(Graphics g, short[] sprite, int x, int y, int frame, Image image) {
        drawSpriteRaw(g, sprite[0], sprite[1], sprite[2], sprite[3], x, y, frame, image);
    }
     static void drawSpriteClipped(Graphics g, short[] sprite, int x, int y, int frame, Image image, short[] rect) {
        drawSpriteRect(g, sprite[0], sprite[1], sprite[2], sprite[3], x, y, frame, image, rect);
    }
    
     /**
      * Like `drawSpriteRaw`, but the clip is the rectangle `Enemy.intersection` returns for `clip`
      * and the destination box. Only modes 0 and 1 draw; other modes set the clip and draw
      * nothing.
      */
     static void drawSpriteRect(Graphics g, int srcX, int srcY, int width, int height, int x, int y, int mode, Image image, short[] clip) {
        short[] intersection = Enemy.intersection(clip, new short[]{(short) x, (short) y, (short) width, (short) height});
        
        g.setClip(intersection[0], intersection[1], intersection[2], intersection[3]);
        
        switch (mode) {
            case 0:
                g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                  DirectGraphics dg1 = DirectUtils.getDirectGraphics(g);
                   g.clipRect(0,0,GameCanvas.VIEW_W,GameCanvas.VIEW_H);
                
                // After a horizontal flip, the region starts at `width` of image minus srcX minus
                // width. For a 100-wide image with srcX 10 and width 20, that is 70, so the image
                // is drawn at x−70.
                dg1.drawImage(image, (x - (image.getWidth() - srcX - width ) ), y - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                
                break;
            default:
                break;
        }
    }

    /**
     * Swaps 0 and 1, and 2 and 3, toggling the horizontal flip. `frame` must be 0 to 3.
     */
    static void drawSpriteMirrored(Graphics g, short[] sprite, int x, int y, int frame, Image image) {
        byte[] flipMap = {1, 0, 3, 2};
        drawSpriteRaw(g, sprite[0], sprite[1], sprite[2], sprite[3], x, y, flipMap[frame], image);
    }

    /**
     * Swaps 0 and 2, and 1 and 3, toggling the vertical flip. Mode 3 (180° rotation) is both flips
     * together.
     */
    static void drawSpriteFlipped(Graphics g, short[] sprite, int x, int y, int frame, Image image) {
        byte[] flipMap = {2, 3, 0, 1};
        drawSpriteRaw(g, sprite[0], sprite[1], sprite[2], sprite[3], x, y, flipMap[frame], image);
    }

    /**
     * Sets the clip to the destination box and leaves it set on return, so later drawing on `g`
     * stays clipped unless the caller resets it. The image is offset so only the region lands at
     * (x, y).
     */
    static void drawSpriteRaw(Graphics g, int srcX, int srcY, int width, int height, int x, int y, int mode, Image image) {
        g.setClip(x, y, width, height);
        switch (mode) {
            case 0:
                g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                 DirectGraphics dg1 = DirectUtils.getDirectGraphics(g);
                 // Intersects the clip with the screen area. This keeps the flipped draw within
                 // both the sprite box and the view.
                 g.clipRect(0,0,GameCanvas.VIEW_W,GameCanvas.VIEW_H);
                
                dg1.drawImage(image, (x - (image.getWidth() - srcX - width )), y - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                
                break;
            case 2:
                 DirectGraphics dg2 = DirectUtils.getDirectGraphics(g);
                 g.clipRect(0,0,GameCanvas.VIEW_W,GameCanvas.VIEW_H);
                
                // A vertical flip mirrors rows, so the region starts at height of image minus srcY
                // minus height, which mirrors the horizontal case.
                dg2.drawImage(image, (x - srcX ), (y - (image.getHeight() - srcY - height )), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                
                break;
            case 3:
                 DirectGraphics dg3 = DirectUtils.getDirectGraphics(g);
                 
                  g.clipRect(0,0,GameCanvas.VIEW_W,GameCanvas.VIEW_H);
                
                // 180 is a rotation in degrees and moves the region on both axes, so both mirrored
                // offsets are applied.
                dg3.drawImage(image, (x - (image.getWidth() - srcX - width )), (y - (image.getHeight() - srcY - height )), Graphics.TOP | Graphics.LEFT, 180);
                
                break;
            default:
                break;
        }
    }

    void loadLogo() {
        // Uses slot 0 for the logo; `loadMenuImages` and the first `loadStageImages` later put
        // sheet 0 back in that slot.
        game.spriteImages[0] =loadImage("/res/logo.png");

    }

    void loadMenuImages() {
        game.spriteImages[0] =loadImage("/res/act/0.png");

         game.spriteImages[4] = loadImage("/res/act/4.png");

        game.hudImages[8] = loadImage("/res/t8.png");

         for (int i = 0; i < game.menuImages.length; i++) {
            game.menuImages[i] = loadImage("/res/menu/BG" + i + ".png");
        }
    }

static final String[] creditLines = {"Our braves became", "the hero in people's", "heart forever."};

static final String[] menuLabels={"Continue", " Music ", " Helps ", " Back "};
    
    static String[] helpLines = {"Left/4 : Move to left", "Right/6 : Move to right", "Up/2 : Jump", "Down/8 : Squatting down", "5 : Strike", "* : Shoot a dart", "# : Magic"};
    
    static final String[] hpAwardTexts = {"HP award", "HP award", "HP award"};
    
    static String storyLines[][] = {
        {},
        {" This story is happened", " in a country of fantasy", " sort \u2026\u2026"},
        {"Everything is so unfamiliar"},
        {"The rocket launching"},
        {"Return to the fortress"},
        {"The unknown transmission"},
        {"Everything is continue"}
    };
    
    
    /**
     * Skips `n` bytes, then reads a big-endian short count and that many `readUTF` strings.
     * Returns null on any error.
     */
    static String[] readStringTable(String path, int n) {
        try {
            
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
            
            dis.skip(n);
            
            String[] array = new String[dis.readShort()];
            
            for (int i = 0; i < array.length; i++) {
                
                array[i] = dis.readUTF();
               
            }
            
            dis.close();
            
            return array;
        } catch (Exception ex) {
            System.out.println("Read Dialog Error: " + ex+" path = "+path);
        }
        return null;
    }

    /**
     * All the array readers share one pattern. `seekSection` either positions `readPos` or rejects
     * the level, in which case the table is null. Each dimension is then prefixed by an unsigned
     * byte count, so no dimension exceeds 255.
     */
    int[] readIntArray(int selectedIndex, int skipBytes) {
        
        if (!seekSection(selectedIndex, skipBytes)) {
            return null;
        }
        
        int[] array = new int[this.readUnsignedByte()];
        
        for (int i = 0; i < array.length; i++) {
            array[i] = this.readInt();
        }
        
        return array;
    }

    int[][] readIntMatrix(int selectedIndex, int skipBytes) {
        if (!seekSection(selectedIndex, skipBytes)) {
            return null;
        }
        
        int[][] matrix = new int[this.readUnsignedByte()][];
        
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = new int[this.readUnsignedByte()];
            
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = this.readInt();
            }
        }
        
        return matrix;
    }

    short[][][][] readShort4Array(int selectedIndex, int skipBytes) {
        if (!seekSection(selectedIndex, skipBytes)) {
            return null;
        }
        
        short[][][][] array = new short[this.readUnsignedByte()][][][];
        
        for (int i = 0; i < array.length; i++) {
            array[i] = new short[this.readUnsignedByte()][][];
            
            for (int j = 0; j < array[i].length; j++) {
                array[i][j] = new short[this.readUnsignedByte()][];
                
                for (int k = 0; k < array[i][j].length; k++) {
                    array[i][j][k] = new short[this.readUnsignedByte()];
                    
                    for (int m = 0; m < array[i][j][k].length; m++) {
                        // Elements are big-endian signed shorts read through the shared cursor, so
                        // the reads must follow the file's nesting order exactly.
                        array[i][j][k][m] = this.readShort();
                    }
                }
            }
        }
        
        return array;
    }

    short[] readShortArray(int selectedIndex, int skipBytes) {
        if (!seekSection(selectedIndex, skipBytes)) {
            return null;
        }
        
        short[] array = new short[this.readUnsignedByte()];
        
        for (int i = 0; i < array.length; i++) {
            array[i] = this.readShort();
        }
        
        return array;
    }

    short[][] readShort2Array(int selectedIndex, int skipBytes) {
        if (!seekSection(selectedIndex, skipBytes)) {
            return null;
        }
        
        short[][] matrix = new short[this.readUnsignedByte()][];
        
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = new short[this.readUnsignedByte()];
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = this.readShort();
            }
        }
        return matrix;
    }

     byte[][]  readByte2Array(int selectedIndex, int skipBytes) {
        if (!seekSection(selectedIndex, skipBytes)) {
            return null;
        }
        byte[][] matrix = new byte[this.readUnsignedByte()][];
        
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = new byte[this.readUnsignedByte()];
            
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = this.readByte();
            }
        }
        
        return matrix;
    }

    short[][][] readShort3Array(int selectedIndex, int skipBytes) {
        if (!seekSection(selectedIndex, skipBytes)) {
            return null;
        }
        
        short[][][] array = new short[this.readUnsignedByte()][][];
        
        for (int i = 0; i < array.length; i++) {
            array[i] = new short[this.readUnsignedByte()][];
            
            for (int j = 0; j < array[i].length; j++) {
                array[i][j] = new short[this.readUnsignedByte()];
                
                for (int k = 0; k < array[i][j].length; k++) {
                    array[i][j][k] = this.readShort();
                }
            }
        }
        
        return array;
    }

     byte[][][] readByte3Array(int selectedIndex, int skipBytes) {
        if (!seekSection(selectedIndex, skipBytes)) {
            return null;
        }
        
        byte[][][] array = new byte[this.readUnsignedByte()][][];
        
        for (int i = 0; i < array.length; i++) {
            array[i] = new byte[this.readUnsignedByte()][];
            
            for (int j = 0; j < array[i].length; j++) {
                array[i][j] = new byte[this.readUnsignedByte()];
                
                for (int k = 0; k < array[i][j].length; k++) {
                    array[i][j][k] = this.readByte();
                }
            }
        }
        
        return array;
    }

    /**
     * Byte offsets into `/res/StringData`. Entries 2 to 4 (4, 413 and 806) start the three tables
     * `loadStringData` reads.
     */
    static final int[] stringOffsets = {0,2,4,413,806};
    
    /**
     * Shared cursor into `rawData`. Every `read*` helper advances it, and each loader resets it to
     * 0 before parsing its header.
     */
    int readPos = 0;
    
    // Positions readPos at the section start; for a level index, also checks the
    // per-level presence flags and jumps to that level's offset.
    boolean seekSection(int selectedIndex, int skipBytes) {
        try {
            readPos = skipBytes;
            
            // −1 marks a section with no per-level header, whose data starts right at `skipBytes`.
            if (selectedIndex == -1) {
                return true;
            }
            
            // A level header is a count byte, then one presence flag byte per level, then one int
            // offset per level.
            int count = this.readUnsignedByte();
            
            byte[] flags = new byte[count];
            
            for (int i = 0; i < flags.length; i++) {
                flags[i] = this.readByte();
            }
            
            // A zero flag means the level has no data in this section, so the caller returns null
            // for that table.
            if (flags[selectedIndex] == 0x00) {
                return false;
            }
            
            int[] offsets = new int[count];
            
            for (int j = 0; j < offsets.length; j++) {
                offsets[j] = this.readInt();
            }
            
            // Offsets count from the end of the header. With 26 levels the header is 1+26+104 =
            // 131 bytes, so level i's data starts at `skipBytes + 131 + offsets[i]`.
            readPos += offsets[selectedIndex];
            
            return true;
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("Error in beforeReadProcess =  start = ").append(skipBytes).toString());
            // Out-of-range indexes and short data land here and give false, so the table becomes
            // null rather than aborting the whole load.
            return false;
        }
    }

    void loadObjectData(int index) {
        try {
            readPos = 0;
            
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/SpData"));
           
            rawData = new byte[dis.available()];
            
            dis.readFully(rawData);
            
            // The file starts with 20 big-endian ints (80 bytes), each the start offset of one
            // section. Entry 8 is never read here.
            int[] arr = new int[20];
            
            for (int i = 0; i < arr.length; i++) {
                arr[i] = this.readInt();
            }
            
             // Every table except `flyerScripts` is read for the current stage, so a stage without
             // data in a section leaves that table null.
             walkerTable = readShort2Array(index, arr[0]);
             
             arrivals = readIntArray(index, arr[1]);
             monsterTable = readShort2Array(index, arr[2]);
             extraScripts = readShort3Array(index, arr[3]);
             leverTable = readShort2Array(index, arr[4]);
             plateTable = readShort2Array(index, arr[5]);
             areaTable = readShort2Array(index, arr[6]);
             pickupTable = readShort2Array(index, arr[7]);
             doorObjectTable = readShort2Array(index, arr[9]);
             exitTable = readShort2Array(index, arr[10]);
             gateTable = readShort2Array(index, arr[11]);
             propTable = readShort2Array(index, arr[12]);
             platformTable = readShort2Array(index, arr[13]);
             doorTable = readShort2Array(index, arr[14]);
             beltSegments = readShort2Array(index, arr[15]);
             beltTable = readShort2Array(index, arr[16]);
             checkpoints = readIntArray(index, arr[17]);
             flyerTable = readShort2Array(index, arr[18]);

             flyerScripts = readShort3Array(-1, arr[19]);
            // Releases the file buffer once every table has been copied out, which is why the
            // `read*` helpers only work during a load.
            rawData = null;
            dis.close();
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("loadObjectData error ex = ").append(ex).toString());
        }
    }

    void loadDrawData() {
        try {
            readPos = 0;
            
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/DrawData"));
            
            rawData = new byte[dis.available()];
            
            dis.readFully(rawData);
            
            // 13 section offsets. All these tables are global, so each is read with −1 and has no
            // level header.
            int[] arr = new int[13];
            
            for (int i = 0; i < arr.length; i++) {
                arr[i] = this.readInt();
            }
             drawFrames = readShort3Array(-1, arr[0]);
             charFrames = readShort3Array(-1, arr[1]);
             charClips = readShort3Array(-1, arr[2]);
             drawClips = readShort3Array(-1, arr[3]);
             attackFrames = readByte3Array(-1, arr[4]);
             boxSizes = readShort2Array(-1, arr[5]);
             attackRows = readByte2Array(-1, arr[6]);
             boxOffsets = readByte2Array(-1, arr[7]);
             drawActions = readByte3Array(-1, arr[8]);
             drawSequences = readByte3Array(-1, arr[9]);
             bodySizes = readByte2Array(-1, arr[10]);
             bodyOffsets = readByte2Array(-1, arr[11]);
             attackRects = readByte3Array(-1, arr[12]);

            rawData = null;
            dis.close();
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("loadDrawData error ex = ").append(ex).toString());
        }
    }

    void loadOtherData() {
        try {
            readPos = 0;
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/OtherData"));
            rawData = new byte[dis.available()];
            dis.readFully(rawData);
            // Four section offsets are read, but only the first section is parsed here.
            int[] arr = new int[4];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = this.readInt();
            }
            cameraPans = readByte2Array(-1, arr[0]);
            rawData = null;
            dis.close();
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("loadOtherData error ex = ").append(e).toString());
        }
    }

    void loadStringData() {
        try {
            String path = "/res/StringData";
            // All three tables come from the same file at different start offsets, each opened
            // through its own stream.
            sceneStrings = readStringTable(path, stringOffsets[2]);
            dialogStrings = readStringTable(path, stringOffsets[3]);
            infoStrings = readStringTable(path, stringOffsets[4]);
        } catch (Exception e) {
            System.out.println("loadStringData error ex = " + e);
        }
    }

    void loadPersonData() {
        try {
            readPos = 0;
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/PersonData"));
            rawData = new byte[dis.available()];
            dis.readFully(rawData);
            // 11 section offsets, each read as a global table with no level header.
            int[] arr = new int[11];
            for (int i = 0; i < 11; i++) {
                arr[i] = this.readInt();
            }
            personScripts = readShort3Array(-1, arr[0]);
            personInts = readIntMatrix(-1, arr[1]);
            personParts = readShort3Array(-1, arr[2]);
            monsterPatterns = readShort4Array(-1, arr[3]);
            personActions = readShort4Array(-1, arr[4]);
            personBoxes = readShort2Array(-1, arr[5]);
            personOffsets = readShort2Array(-1, arr[6]);
            actionMap = readByte2Array(-1, arr[7]);
            personStats = readShort2Array(-1, arr[8]);
            personFlags = readByte2Array(-1, arr[9]);
            personAttacks = readShort2Array(-1, arr[10]);
            rawData = null;
            
            dis.close();
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("loadPersonData error ex = ").append(e).toString());
        }
    }

    long readLong() {
        // Big-endian: the first byte read is the most significant. Masking each byte with `0xFF`
        // stops sign extension from spreading into the higher bits.
        return (long) (0x00000000000000FF & (long) rawData[readPos++]) << 56 | (long) (0x00000000000000FF & (long) rawData[readPos++]) << 48 | (long) (0x00000000000000FF & (long) rawData[readPos++]) << 40 | (long) (0x00000000000000FF & (long) rawData[readPos++]) << 32 | (long) (0x00000000000000FF & (long) rawData[readPos++]) << 24 | (long) (0x00000000000000FF & (long) rawData[readPos++]) << 16 | (long) (0x00000000000000FF & (long) rawData[readPos++]) << 8 | (long) (0x00000000000000FF & (long) rawData[readPos++]) << 0;
    }

    int readInt() {
        // Big-endian int over four bytes; bytes 00 00 01 2C give 300.
        return (0x000000FF & rawData[readPos++]) << 24 | (0x000000FF & rawData[readPos++]) << 16 | (0x000000FF & rawData[readPos++]) << 8 | (0x000000FF & rawData[readPos++]) << 0;
    }

    short readShort() {
        // The cast keeps the sign, so bytes FF FE give −2 and 01 2C give 300.
        return (short) ((0x000000FF & rawData[readPos++]) << 8 | (0x000000FF & rawData[readPos++]));
    }

    byte readByte() {
        // Signed, from −128 to 127. Counts use `readUnsignedByte` instead, so a count byte of 200
        // is not read as negative.
        return rawData[readPos++];
    }
    
    int readUnsignedByte() {
        return (0x000000FF & rawData[readPos++]);
    }
}
