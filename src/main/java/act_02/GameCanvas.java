/*
 * Runs a tile-based MIDP game on a full-screen Canvas, with a thread that loops input, update and
 * paint about every 60 ms. screenState picks the top-level screen: splash, menu, help, loading
 * (6), game, interrupted and so on. Inside the game screen, gameState picks play, pause, pan, bar
 * transitions or text handling. A stage is built by changeScene, which shows the loading screen;
 * then checkFinish calls setGameState(2), and initStage turns the GameResources tables into entity
 * arrays. Each play frame, off-screen entities that scroll into view are switched on, everything
 * is updated, and the camera follows the player. paint then scrolls an off-screen tile buffer and
 * draws the entity layers over it, and tiles queued by markOverlappingTiles are redrawn on top.
 */
package act_02;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
extends Canvas
implements Runnable {
    /**
     * Movement-mode codes; the code in this class sets and compares modes by bare numbers rather
     * than through these names.
     */
    static final byte MODE_NONE = 0;
    static final byte MODE_WALK = 1;
    static final byte MODE_HIT = 2;
    static final byte MODE_JUMP = 3;
    static final byte MODE_NEW = 4;
    static final byte MODE_CLIMB = 5;
    static final byte MODE_GUARD = 6;
    static final byte MODE_FALL = 7;
    static final byte MODE_LONG = 8;
    static final byte MODE_BEGIN = 9;
    /**
     * screenState values, tested in updateInput, updateFrame and paint; screen 6, the loading
     * screen, has no named constant and is always written as the number 6.
     */
    static final byte SCREEN_SPLASH = 0;
    static final byte SCREEN_MENU = 1;
    static final byte SCREEN_HELP = 2;
    static final byte SCREEN_ABOUT = 3;
    static final byte SCREEN_EXIT = 4;
    static final byte SCREEN_GAME = 5;
    static final byte SCREEN_SOUND = 7;
    static final byte SCREEN_INTERRUPTED = 8;
    static final byte SCREEN_MUSIC = 9;
    static final byte SCREEN_PAUSE = 10;
    /**
     * gameState is set with bare numbers, and the switches give them their meaning: 2 is live
     * play, 3 to 5 are text and item handling, 7 is the pause menu, 8 a camera pan, 9 a timed
     * wait, 10 a closing-and-opening bar transition, and 0 and 1 are the ending and message pages.
     * Go by those switches rather than by these names.
     */
    static final byte PHASE_TITLE = 0;
    static final byte PHASE_PLAY = 1;
    static final byte PHASE_DIALOG = 2;
    static final byte PHASE_MENU = 3;
    static final byte PHASE_ITEM = 4;
    static final byte PHASE_TALK = 5;
    static final byte PHASE_DEATH = 6;
    static final byte PHASE_WIN = 7;
    static final byte PHASE_FADE = 8;
    static final byte PHASE_CUT = 9;
    static final byte PHASE_SAVE = 10;
    static final byte PHASE_BONUS = 11;
    static final byte PHASE_EXTRA = 13;
    /**
     * Key and sound flag values; keyAction itself is filled by mapKeyToAction with its own
     * numbering, listed there.
     */
    static final byte SOUND_ON = 1;
    static final byte SOUND_OFF = 2;
    static final byte KEY_FIRE = 3;
    /**
     * Tiles are 16 pixels square; the drawing and camera code uses the literal 16 instead of this
     * constant, so changing it alone changes nothing.
     */
    static final byte TILE_SIZE = 16;
    static final byte TILE_COUNT = 16;
    /**
     * Viewport size in pixels; the camera is clamped so this window stays inside the map, and all
     * screen layouts (centre x 88, bottom soft-key row y 188) assume it.
     */
    static final short VIEW_W = 176;
    static final short VIEW_H = 208;
    static final short SHAKE_LIMIT = 100;
    /**
     * Maps a tile id to a 1-based frame number in the tile image grid; its length also divides ids
     * into single tiles (below the length) and layered tiles (ids at or below minus the length).
     */
    byte[] tileSet;
    /**
     * One signed code per map cell, row-major with mapWidth cells per row; a negative code selects
     * the mirrored drawing of the tile.
     */
    byte[] tileMap;
    /**
     * Rows for layered tiles, reached as 127 minus the absolute tile id; columns 1 and 2 hold the
     * two layer ids, each signed for mirroring.
     */
    byte[][] tileMeta;
    /**
     * Pairs of entries per tile code: the even slot is the tile id used for drawing, the odd slot
     * is the flag read by tileAt that decides whether sprites get tiles redrawn over them.
     */
    byte[] tileTable;
    /**
     * Snapshots taken at the end of initStage: saveBuffer from the player and stageBuffer from the
     * game data, so they hold the state as each stage began.
     */
    byte[] saveBuffer;
    byte[] stageBuffer;
    boolean exitRequested = false;
    /**
     * When true, the next drawMap repaints the whole visible tile area instead of scrolling the
     * buffer; it is set after a stage reset and after resuming from an interruption.
     */
    boolean needsRedraw = true;
    /**
     * run performs a frame when either flag is set; alwaysUpdate starts true, so frames run
     * continuously and key presses only set needsUpdate in addition.
     */
    boolean needsUpdate = true;
    boolean alwaysUpdate = true;
    boolean showingDialog = false;
    boolean fadingOut = false;
    boolean fadingIn = true;
    /**
     * Number of 16-pixel tile columns in tileImage, used to turn a frame number into a source x
     * and y.
     */
    byte tilesPerRow;
    byte screenState;
    byte sceneId;
    byte gameState;
    byte mapHeight;
    byte mapWidth;
    /**
     * Shake amplitudes; applyShake adds them to the camera and flips their sign every frame, so
     * the view jitters back and forth.
     */
    byte shakeX;
    byte shakeY;
    /**
     * An item or event id waiting to be handed to the player, or -1 when none; flushPendingItem
     * consumes it on the next logic tick.
     */
    byte pendingItem = -1;
    /**
     * levelId is the stage currently built; doorIndex selects the arrivals entry that resetLevel
     * uses as the spawn point.
     */
    byte levelId = -1;
    byte doorIndex = -1;
    /**
     * Set to a target level by checkExits; any value other than -1 makes tryConsumeTrigger start
     * loading, and checkFinish clears it once the new stage is built.
     */
    byte triggerId = -1;
    byte menuPage;
    byte facingDir;
    byte savedGameState = 0;
    byte savedScreenState = 0;
    short enemyCount = 0;
    /**
     * Index into GameResources.dialogStrings of the line drawn by drawPrompt; -1 hides it.
     */
    short dialogIndex;
    short idleTicks = 0;
    /**
     * Remaining frames of horizontal (shakeTicks) and vertical (shakeCount) shake.
     */
    short shakeTicks;
    short shakeCount;
    /**
     * How far, up to 100 pixels, the camera leads the player; it grows by 6 each frame in
     * updateCamera and is reset to 100 by centerCamera.
     */
    short cameraLead;
    short panTicks = 0;
    /**
     * Vertical offset of scrolling text screens; starting at VIEW_H places the first line just
     * below the bottom edge.
     */
    short menuY = VIEW_H;
    short eventIndex;
    short drawnTiles = 0;
    short actionFrames = 0;
    short savedX;
    short savedY;
    int fadeCounter = 0;
    int textLength = 0;
    /**
     * Camera top-left in map pixels, kept inside the map by updateCamera and centerCamera.
     */
    int cameraX;
    int cameraY;
    /**
     * Camera position at the last drawMap; the difference from cameraX/cameraY tells drawMap how
     * far to scroll the back buffer.
     */
    int lastCameraX;
    int lastCameraY;
    /**
     * Visible tile range from computeViewTiles; the start values are inclusive and the end values
     * exclusive, and both are clamped to the map.
     */
    int tileStartX;
    int tileEndX;
    int tileStartY;
    int tileEndY;
    /**
     * Action code for the key last pressed (0 when released), mapped by mapKeyToAction and read by
     * the handlers in updateInput.
     */
    int keyAction;
    int lastKey;
    int lastTrigger = -1;
    int menuIndex;
    int menuCursor;
    int pauseCursor;
    /**
     * Single canvas reference, set in the constructor before anything else is created, so objects
     * built afterwards can reach it through getInstance.
     */
    static GameCanvas instance = null;
    Font font;
    GameResources resources;
    /**
     * Index 0 always holds the player, because createActors adds it first; attackEnemies and
     * findEnemyAt start at index 1 for that reason.
     */
    Character[] actors;
    /**
     * Separate enemy list built only on the two levels matching bossSheets rows 0 and 5; the
     * update, draw and attack code checks the level before touching it.
     */
    BossEnemy[] enemies;
    Actor player;
    /**
     * Fixed pools of 10 bullets each; clearActorFlags walks both with playerShots.length, so the
     * two arrays must stay the same size.
     */
    Bullet[] playerShots = new Bullet[10];
    Bullet[] enemyShots = new Bullet[10];
    Interactable[] spawnersA;
    Interactable[] plates;
    Interactable[] areas;
    Interactable[] doorObjects;
    Interactable[] pickups;
    Interactable[] spawnersF;
    Interactable[] savePoints;
    Enemy[] doors;
    Enemy[] gates;
    Enemy[] props;
    Enemy[] traps;
    Platform[] platforms;
    Platform[] belts;
    Walker[] walkers;
    /**
     * Fixed pools of five blasts and five markers; spawnMarker reuses an inactive marker and gives
     * up when all five are busy.
     */
    Blast[] blasts = new Blast[5];
    Marker[] markers = new Marker[5];
    /**
     * Off-screen image that drawMap scrolls and blits; backGraphics is the Graphics that
     * fillBuffer and copyArea draw into.
     */
    Image backBuffer = null;
    Graphics backGraphics = null;
    Image tileImage;
    /**
     * Image slots are fixed by index: spriteImages 0 is the splash, hudImages 8 the cursor sheet,
     * digitImages hold HUD strips, and bgImages hold the pause back, arrow and loading art.
     */
    Image[] spriteImages = new Image[21];
    Image[] hudImages = new Image[14];
    Image[] menuImages = new Image[4];
    Image[] digitImages = new Image[6];
    Image[] bgImages = new Image[5];
    /**
     * The part of the current dialog message revealed so far, rebuilt by drawDialog each frame.
     */
    String infoText = null;
    /**
     * Cleared by setGameState(2) on level 11 and on levels that have a personStats row.
     */
    boolean firstFrame = true;
    int dialogRow;
    boolean stageEnded = false;
    byte gateCount;
    boolean textDone = false;
    boolean textFinished = false;
    /**
     * Dialog paging state: textPage counts pages from 1; advanceText uses it to set textLength so
     * a new page appears already filled.
     */
    byte textPage = 1;
    boolean musicOn = false;
    boolean noClip = false;
    boolean loadSaved = false;
    boolean stepReady = false;
    /**
     * Frames counted by tickCounter while gameState is 9.
     */
    int stepCounter;
    /**
     * Frame counters for the blinking arrow (flashCounter) and the rising HP-award text
     * (flashFrames) in drawAuras.
     */
    int flashCounter = 0;
    int flashFrames = 0;
    /**
     * drawAuras draws the arrow next to the player only once this reaches 100.
     */
    int attackTimer = 0;
    /**
     * Direction of the bar transition: true while drawTransitionBars closes the bands, false while
     * it opens them.
     */
    boolean transition = false;
    static byte[] doorTable = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    /**
     * For each of the four main-menu entries, the cell in the menu strip image: column 0 for the
     * highlighted form, column 1 for the normal form.
     */
    static byte[][] menuTable = new byte[][]{{0, 5}, {1, 6}, {2, 7}, {4, 9}};
    /**
     * Scroll offsets of the two repeating background strips in drawMenu; each wraps back to 0
     * after one cycle.
     */
    int bgScrollX = 0;
    int bgScrollY = 0;
    int animFrame = 0;
    int menuFrame = 0;
    boolean canAct = false;
    /**
     * Row of GameResources.drawActions[0] that drawMenuHero plays; state 12 ends by firing a
     * delayed menu selection.
     */
    int animState = 1;
    /**
     * Vertical offset added to the menu hero, animated between 0 and -50 in steps of 10.
     */
    int slideOffset = 0;
    boolean slideOut = false;
    int saveLabelTimer = 0;
    int introFrame = 0;
    /**
     * One row per level that has a dialog box: columns 0–1 are x,y for menuSlot 0, columns 2–3 for
     * menuSlot 1, column 4 is the level id matched by findDialogRow, and column 5 is the style
     * compared against menuFlags.
     */
    short[][] dialogLayout = new short[][]{{50, 110, 20, 14, 3, 1}, {10, 90, 20, 80, 7, 0}, {49, 101, 25, 40, 17, 1}, {50, 110, 20, 14, 25, 1}};
    /**
     * Dialog wrap width; drawWrappedText cuts the text into pieces of exactly this many
     * characters.
     */
    byte charsPerLine = 10;
    /**
     * Indexed by menuSlot; when the entry equals the dialog row's style, drawWrappedText draws the
     * box image mirrored.
     */
    byte[] menuFlags = new byte[]{1, 0};
    /**
     * Must be 0 or 1, so that menuSlot*2 and menuSlot*2+1 stay on the x,y pairs of a dialogLayout
     * row.
     */
    short menuSlot;
    /**
     * Loading progress from 0 to 10, advanced by drawLoading every second frame; checkFinish
     * leaves the loading screen once it reaches 10.
     */
    int loadingStep = 0;
    int loadingTick = 0;
    static int loadingDots = 0;
    /**
     * Queue of tile coordinates as x,y pairs to redraw over sprites; queueTile stops at 49
     * entries, one short of the 50 pairs the array can hold.
     */
    short[] dirtyTiles = new short[100];
    byte dirtyCount = 0;
    /**
     * Half-gap between the transition bands; at 0 the bands meet in the middle of the screen, and
     * at about 100 they sit at the top and bottom edges.
     */
    short transitionY = 0;
    /**
     * textStart is the first wrapped line shown; textCount is the index of the last wrapped line,
     * written by drawWrappedText and read by advanceText.
     */
    byte textStart;
    byte textCount;
    boolean pendingLoad;
    boolean dialogVisible = false;
    /**
     * Half-gap of the bands drawn by drawFade, moved in steps of 5 or 8.
     */
    int fadeOffset = 0;
    boolean hitFlag = false;
    boolean comboFlag = false;
    int spareA;
    int spareB;
    /**
     * Holds the frame's start time and is then overwritten with the elapsed time, so that run can
     * sleep for the rest of the 60 ms.
     */
    long frameStart;

    /**
     * The order matters: the instance is published before Sprite.init and before the resources
     * load, the splash screen is selected before the thread starts so the first frame has a
     * screen, and the sound reset comes last.
     */
    GameCanvas() {
        this.setFullScreenMode(true);
        instance = this;
        this.resources = new GameResources();
        // Gives the sprite code this canvas and the shared resources; it runs after instance is
        // assigned, so getInstance already returns this object.
        Sprite.init(GameCanvas.instance, this.resources);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lastKey = 0;
        this.keyAction = 0;
        // Switching to the splash screen also loads the logo that drawSplashImage shows.
        this.changeScreen(SCREEN_SPLASH);
        this.resources.loadMenuResources();
        // From here on, run drives everything on its own thread; key callbacks only set fields
        // that the loop reads.
        new Thread(this).start();
        this.resources.resetSound();
    }

    static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Returns the first slot whose active flag is false, or null when all are active; every slot
     * must hold an object, because its flag is read without a null check.
     */
    Sprite pickIdleEntity(Sprite[] sprites) {
        for (int idx = 0; idx < sprites.length; ++idx) {
            if (sprites[idx].active) continue;
            return sprites[idx];
        }
        return null;
    }

    /**
     * Strict overlap test on [x, y, w, h] arrays; edges that only touch do not count. For example,
     * {0,0,10,10} and {10,0,5,5} fail because 0+10 > 10 is false. A null argument gives false.
     */
    static boolean intersects(int[] rect, int[] rect2) {
        if (rect == null || rect2 == null) {
            return false;
        }
        int xi = 0;
        int yi = 1;
        int wi = 2;
        int hi = 3;
        // Standard separating-axis test: each rectangle must begin before the other ends, on both
        // axes.
        return rect[xi] < rect2[xi] + rect2[wi] && rect[xi] + rect[wi] > rect2[xi] && rect[yi] < rect2[yi] + rect2[hi] && rect[yi] + rect[hi] > rect2[yi];
    }

    /**
     * The bounds are exclusive, so a point exactly on the camera's left or top edge counts as
     * outside; with cameraX 32, tile column 2 (px 32) is rejected.
     */
    boolean insideView(int px, int py) {
        return px > this.cameraX && px < this.cameraX + VIEW_W && py > this.cameraY && py < this.cameraY + VIEW_H;
    }

    /**
     * Returns a new array on each call, so callers may keep or change it.
     */
    int[] viewRect() {
        return new int[]{this.cameraX, this.cameraY, VIEW_W, VIEW_H};
    }

    /**
     * Runs the entry work for the target state, then stores it and resets idleTicks. For example,
     * entering 2 builds the stage for triggerId; entering 4 hands pendingItem to the player;
     * entering 7 loads the pause art; entering 10 starts the bar transition. Callers that write
     * gameState directly skip this entry work.
     */
    void setGameState(byte state) {
        switch (state) {
            case 2: {
                // triggerId holds the level to build at this point; checkFinish clears it only
                // after this call returns.
                this.initStage(this.triggerId);
                switch (this.triggerId) {
                    case 11: {
                        this.firstFrame = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every personStats row whose column 6 names this level clears firstFrame and
                // queues its column 7 as the pending item; if several rows match, the last one
                // wins. flushPendingItem later passes the item to the player.
                for (int idx = 0; idx < GameResources.personStats.length; ++idx) {
                    if (this.triggerId != GameResources.personStats[idx][6]) continue;
                    this.firstFrame = false;
                    this.pendingItem = (byte)GameResources.personStats[idx][7];
                }
                break;
            }
            case 4: {
                // Must run before flushPendingItem resets pendingItem to -1, which is why that
                // method calls setGameState(4) first.
                this.player.pendingId = (short)this.pendingItem;
                this.player.pendingType = -1;
                this.player.onTimer();
                break;
            }
            case 7: {
                // Entering pause loads the back image and resets the pause pages and cursors, so
                // the menu always opens on page 1 with the first entry selected.
                this.loadBackground();
                break;
            }
            case 8: {
                this.idleTicks = 0;
                this.transitionY = 0;
                break;
            }
            case 10: {
                // drawTransitionBars then closes the bands from 100 down to 0 and reopens them,
                // after which it returns the game to state 2.
                this.startFadeOut();
                break;
            }
            default: {
                break;
            }
        }
        // idleTicks restarts in every state, so timers based on it begin again on each state
        // change.
        this.gameState = state;
        this.idleTicks = 0;
    }

    /**
     * transitionY 100 puts the bands at the screen edges, and transition true makes
     * drawTransitionBars close them by 10 per frame.
     */
    void startFadeOut() {
        this.transitionY = 100;
        this.transition = true;
    }

    /**
     * Saves the player position so that drawTransitionBars can restore it; the dialog line changes
     * only when no paged text is in progress (textStart and textCount both 0), so an unfinished
     * message is not replaced.
     */
    void showDialog(int textIndex) {
        this.dialogVisible = true;
        this.transitionY = 0;
        this.savedX = (short)this.player.posX;
        this.savedY = (short)this.player.posY;
        this.dialogRow = this.findDialogRow();
        // Both counters are cleared by advanceText when the last page is dismissed, and by
        // resetSceneState.
        if (this.textStart == 0 && this.textCount == 0) {
            this.dialogIndex = (short)textIndex;
        }
    }

    /**
     * Puts the player at the arrival point chosen by doorIndex, unless a saved game supplied the
     * position, and restarts per-stage counters. It relies on loadStageConstants having set the
     * map size, because centerCamera clamps against it.
     */
    void resetLevel() {
        if (!this.loadSaved) {
            // spawn point packs x in bits 21..31, y in bits 10..20 and facing in bit 0
            this.player.spawnX = GameResources.arrivals[this.doorIndex] >> 21 & 2047;
            // The same packing as the x value: for an entry (100<<21)|(50<<10)|1, x is 100, y is
            // 50 and facing is 1; each coordinate has 11 bits, so the range is 0–2047.
            this.player.spawnY = GameResources.arrivals[this.doorIndex] >> 10 & 2047;
            this.player.setState((byte)0, (byte)(GameResources.arrivals[this.doorIndex] & 1));
            this.player.posX = this.player.spawnX;
            this.player.posY = this.player.spawnY;
        }
        // The saved position is used for the first stage after loading only; later stage changes
        // spawn from arrivals again.
        this.loadSaved = false;
        this.stageEnded = false;
        this.player.changeState((byte)0);
        // Sets the camera at full lead and syncs lastCameraX/Y, so the redraw forced on the next
        // line starts from the new position instead of scrolling from the old one.
        this.centerCamera();
        this.needsRedraw = true;
        this.menuCursor = 0;
        this.player.idleTimer = 0;
        this.idleTicks = 0;
        this.loadingStep = 0;
    }

    /**
     * Builds a stage in an order that matters: map size first, because resetLevel inside
     * createActors clamps the camera with it; then actors, interactables, doors and walkers; then
     * bullets are cleared; finally the snapshots are taken. An exception is only printed, leaving
     * the stage partly built.
     */
    void initStage(byte lvl) {
        try {
            // mapInfo columns 2 and 3 give the height and width in tiles; everything after this
            // reads them.
            this.loadStageConstants(lvl);
            this.createActors(lvl);
            this.createSpawners(lvl);
            this.createDoors(lvl);
            this.createWalkers();
            // Needs the bullet pools that startNewGame creates; without that earlier call, the
            // loop would read empty slots.
            this.clearActorFlags();
            this.levelId = lvl;
            // Both snapshots are taken after levelId is set and all objects exist, so they
            // describe the freshly built stage.
            this.stageBuffer = this.resources.saveGameData(false);
            this.saveBuffer = this.resources.savePersonInfo(this.player);
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("init game error = ").append(e1).toString());
        }
    }

    /**
     * Switches off every bullet in both pools, so shots from the previous stage do not carry over.
     */
    void clearActorFlags() {
        for (int idx = 0; idx < this.playerShots.length; ++idx) {
            this.playerShots[idx].active = false;
            this.enemyShots[idx].active = false;
        }
    }

    /**
     * The tile image is a grid of 16-pixel cells; for example, a 256-pixel-wide image gives 16
     * tiles per row.
     */
    void loadStageConstants(int lvl) {
        this.mapHeight = GameResources.mapInfo[lvl][2];
        this.mapWidth = GameResources.mapInfo[lvl][3];
        this.tilesPerRow = (byte)(this.tileImage.getWidth() / 16);
    }

    /**
     * Gathers the player and the non-player characters of a level into actors, in a fixed order:
     * player, monster-table entries (except on the two boss levels, where they go into enemies),
     * personStats rows for this level, then flyers. The variable sub records the step reached so
     * the error message shows where it failed.
     */
    void createActors(int lvl) {
        int sub = 0;
        try {
            sub = 1;
            Vector<Character> vector = new Vector<Character>();
            // Places the player before it is added to the list, so the player starts at its
            // arrival point.
            this.resetLevel();
            sub = 2;
            // Adding the player first makes it actors[0], which other methods assume.
            vector.addElement(this.player);
            sub = 12;
            // On ordinary levels, monsterTable entries are actors built with first argument 2; on
            // the levels matching bossSheets rows 0 and 5, the next block puts them in enemies
            // instead.
            if (lvl != GameResources.bossSheets[0][0] && lvl != GameResources.bossSheets[5][0] && GameResources.monsterTable != null) {
                for (int idx = 0; idx < GameResources.monsterTable.length; ++idx) {
                    vector.addElement(new BossEnemy(2, idx));
                }
            }
            sub = 3;
            // Each BossEnemy here is built with the same arguments as in the ordinary case, but is
            // stored apart so that updateWorld and drawMonsters can count it and check its present
            // flag.
            if ((lvl == GameResources.bossSheets[0][0] || lvl == GameResources.bossSheets[5][0]) && GameResources.monsterTable != null) {
                this.enemies = new BossEnemy[GameResources.monsterTable.length];
                for (int idx = 0; idx < this.enemies.length; ++idx) {
                    this.enemies[idx] = new BossEnemy(2, idx);
                }
            }
            sub = 4;
            // Column 6 of a personStats row is the level it belongs to; the same column drives
            // pendingItem in setGameState.
            for (int idx = 0; idx < GameResources.personStats.length; ++idx) {
                if (lvl != GameResources.personStats[idx][6]) continue;
                vector.addElement(new BossEnemy(1, idx));
            }
            sub = 5;
            // flyerTable is optional; when it is null, no entities with first argument 3 are
            // added.
            if (GameResources.flyerTable != null) {
                for (int idx = 0; idx < GameResources.flyerTable.length; ++idx) {
                    vector.addElement(new BossEnemy(3, idx));
                }
            }
            sub = 6;
            // The Vector is copied into a plain array, since the rest of the class indexes actors
            // directly.
            this.actors = new Character[vector.size()];
            for (int idx = 0; idx < this.actors.length; ++idx) {
                this.actors[idx] = vector.elementAt(idx);
            }
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("init actor ex   =").append(e1).append("aa =  ").append(sub).toString());
        }
    }

    /**
     * For each optional table, builds one Interactable per row with the matching kind, or sets the
     * array to null; updateEntities and the draw methods skip null arrays.
     */
    void createSpawners(int lvl) {
        try {
            // The tables are read without the level, so they are expected to hold the current
            // level's data already; only spawnPoints is indexed by lvl.
            if (GameResources.plateTable != null) {
                this.plates = new Interactable[GameResources.plateTable.length];
                for (int idx = 0; idx < this.plates.length; ++idx) {
                    this.plates[idx] = new Interactable(lvl, idx, Interactable.KIND_PLATE);
                }
            } else {
                this.plates = null;
            }
            if (GameResources.areaTable != null) {
                this.areas = new Interactable[GameResources.areaTable.length];
                for (int idx = 0; idx < this.areas.length; ++idx) {
                    this.areas[idx] = new Interactable(lvl, idx, Interactable.KIND_STATIC);
                }
            } else {
                this.areas = null;
            }
            if (GameResources.doorObjectTable != null) {
                this.doorObjects = new Interactable[GameResources.doorObjectTable.length];
                for (int idx = 0; idx < this.doorObjects.length; ++idx) {
                    this.doorObjects[idx] = new Interactable(lvl, idx, Interactable.KIND_DOOR);
                }
            } else {
                this.doorObjects = null;
            }
            if (GameResources.pickupTable != null) {
                this.pickups = new Interactable[GameResources.pickupTable.length];
                for (int idx = 0; idx < this.pickups.length; ++idx) {
                    this.pickups[idx] = new Interactable(lvl, idx, Interactable.KIND_PICKUP);
                }
            } else {
                this.pickups = null;
            }
            // Levels 3, 7, 11, 17 and 21 never get save points, whatever spawnPoints holds.
            if (!(lvl == 3 || lvl == 7 || lvl == 11 || lvl == 17 || lvl == 21)) {
                if (GameResources.spawnPoints[lvl] != null) {
                    this.savePoints = new Interactable[GameResources.spawnPoints[lvl].length];
                    for (int idx = 0; idx < this.savePoints.length; ++idx) {
                        this.savePoints[idx] = new Interactable(lvl, idx, Interactable.KIND_SAVE_POINT);
                    }
                } else {
                    this.savePoints = null;
                }
            } else {
                this.savePoints = null;
            }
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("---------->ex= ").append(e1).toString());
        }
    }

    /**
     * Builds the door, gate, trap and prop Enemies (third argument 0, 1, 3 and 2) and the two
     * kinds of Platform from their tables, or null when a table is absent. Only props start
     * active; the others are switched on by updateColliders once they overlap the view.
     */
    void createDoors(int lvl) {
        if (GameResources.doorTable != null) {
            this.doors = new Enemy[GameResources.doorTable.length];
            for (int idx = 0; idx < this.doors.length; ++idx) {
                this.doors[idx] = new Enemy(lvl, idx, 0);
            }
        } else {
            this.doors = null;
        }
        if (GameResources.gateTable != null) {
            this.gates = new Enemy[GameResources.gateTable.length];
            // gateCount records the table size as a byte.
            this.gateCount = (byte)GameResources.gateTable.length;
            for (int idx = 0; idx < this.gates.length; ++idx) {
                this.gates[idx] = new Enemy(lvl, idx, 1);
            }
        } else {
            this.gates = null;
        }
        // Traps come from levelData indexed by level, unlike the other tables here.
        if (GameResources.levelData[lvl] != null) {
            this.traps = new Enemy[GameResources.levelData[lvl].length];
            for (int idx = 0; idx < this.traps.length; ++idx) {
                this.traps[idx] = new Enemy(lvl, idx, 3);
            }
        } else {
            this.traps = null;
        }
        // Props are active from the start and are updated by tickEntities regardless of the flag.
        if (GameResources.propTable != null) {
            this.props = new Enemy[GameResources.propTable.length];
            for (int idx = 0; idx < this.props.length; ++idx) {
                this.props[idx] = new Enemy(lvl, idx, 2);
                // Props skip the view-based activation, so they run even while off screen.
                this.props[idx].active = true;
            }
        } else {
            this.props = null;
        }
        // Platforms are built with KIND_PATH and belts with KIND_SLIDE; updateColliders rebuilds
        // an inactive path platform in sequence 21 from its table row.
        if (GameResources.platformTable != null) {
            this.platforms = new Platform[GameResources.platformTable.length];
            for (int idx = 0; idx < this.platforms.length; ++idx) {
                this.platforms[idx] = new Platform(idx, Platform.KIND_PATH);
            }
        } else {
            this.platforms = null;
        }
        if (GameResources.beltTable != null) {
            this.belts = new Platform[GameResources.beltTable.length];
            for (int idx = 0; idx < this.belts.length; ++idx) {
                this.belts[idx] = new Platform(idx, Platform.KIND_SLIDE);
            }
        } else {
            this.belts = null;
        }
    }

    /**
     * Walkers are optional per stage; the marker pool is always refilled, so markers never carry
     * over between stages.
     */
    void createWalkers() {
        if (GameResources.walkerTable != null) {
            this.walkers = new Walker[GameResources.walkerTable.length];
            for (byte b = 0; b < this.walkers.length; ++b) {
                this.walkers[b] = new Walker(b);
            }
        } else {
            this.walkers = null;
        }
        // All five markers start new, and spawnMarker reuses them through pickIdleEntity.
        for (int idx = 0; idx < this.markers.length; ++idx) {
            this.markers[idx] = new Marker();
        }
    }

    /**
     * Run on entering pause: page 1 is the top menu, and both cursors and the cursor animation
     * restart.
     */
    void loadBackground() {
        this.bgImages[0] = this.resources.loadImage("/res/back.png");
        this.menuPage = 1;
        this.pauseCursor = 0;
        this.menuCursor = 0;
        this.menuFrame = 0;
    }

    /**
     * Loads what the target screen needs, then switches to it. Screen 6 (loading) increases
     * loadingDots, which picks the scene title in drawLoading. The exit screen ends the run loop
     * on its next pass. Targets without a case only switch.
     */
    void changeScreen(byte target) {
        switch (target) {
            case SCREEN_MENU: {
                this.menuY = VIEW_H;
                this.menuIndex = 0;
                this.resources.loadMenuImages();
                break;
            }
            case SCREEN_SOUND: {
                break;
            }
            case SCREEN_SPLASH: {
                loadingDots = 0;
                this.resources.loadLogo();
                break;
            }
            // loadingDots is static and advances once per loading screen; drawLoading wraps it
            // back to 0 once it goes past 6.
            case 6: {
                ++loadingDots;
                this.resources.loadLoadingScreen();
                break;
            }
            // Setting exitRequested makes run leave its loop and call destroyApp.
            case SCREEN_EXIT: {
                this.exitRequested = true;
            }
        }
        this.screenState = target;
        this.idleTicks = 0;
    }

    /**
     * Called by MIDP when the canvas is hidden: music is stopped and both states are saved, so
     * that handleInterrupted can resume exactly where play stopped.
     */
    public void hideNotify() {
        if (this.musicOn) {
            this.resources.stopMusic(false);
        }
        // Both states are kept, because resuming restores both without their entry work.
        this.savedGameState = this.gameState;
        this.savedScreenState = this.screenState;
        this.changeScreen(SCREEN_INTERRUPTED);
    }

    /**
     * Repeats act like fresh presses, so holding a key keeps its action set.
     */
    public void keyRepeated(int key) {
        this.keyPressed(key);
    }

    /**
     * Records the key and its action at once; the game loop reads keyAction on its next frame.
     */
    public void keyPressed(int key) {
        this.needsUpdate = true;
        this.lastKey = key;
        this.mapKeyToAction(this.lastKey);
    }

    /**
     * Clears the action; handlers call this with 0 to consume a press, so one press acts once.
     */
    public void keyReleased(int key) {
        this.lastKey = 0;
        this.keyAction = 0;
    }

    /**
     * Maps keypad digit codes (the MIDP KEY_NUM values 48–57, star 42, pound 35) and game actions
     * (UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8) onto this class's action codes: up 1, down 2, left
     * 3, right 4, the -6 key 5, the -7 key 6, fire 7, key 0 → 8, key 1 → 9, key 3 → 10, pound 11,
     * star 13. A key that matches nothing leaves the previous keyAction unchanged.
     */
    void mapKeyToAction(int key) {
        int gameAction = this.getGameAction(key);
        // Each branch accepts either the raw keypad digit or the equivalent game action, so both
        // keypads and direction keys work.
        if (key == 50 || gameAction == 1) {
            this.keyAction = 1;
        } else if (key == 56 || gameAction == 6) {
            this.keyAction = 2;
        } else if (key == 52 || gameAction == 2) {
            this.keyAction = 3;
        } else if (key == 54 || gameAction == 5) {
            this.keyAction = 4;
        } else if (key == 53 || gameAction == 8) {
            this.keyAction = 7;
        } else if (key == 48 || gameAction == 48) {
            this.keyAction = 8;
        } else if (key == 51 || gameAction == 51) {
            this.keyAction = 10;
        } else if (key == 49 || gameAction == 49) {
            this.keyAction = 9;
        } else if (key == -6) {
            this.keyAction = 5;
        } else if (key == -7) {
            this.keyAction = 6;
        } else if (key == 42) {
            // Star has no game-action test; it is matched by raw code only.
            this.keyAction = 13;
        } else if (key == 35 || gameAction == 35) {
            this.keyAction = 11;
        }
    }

    /**
     * Up, down and fire each advance the dialog one step; the key is always released afterwards,
     * so holding it does not skip several pages.
     */
    void handleSoftKey(int action) {
        switch (action) {
            case 1: 
            case 2: 
            case 7: {
                this.advanceText();
            }
        }
        // Releasing here means the next step needs a new press, or a repeat from keyRepeated.
        this.keyReleased(0);
    }

    /**
     * Same text advance as handleSoftKey, but the key stays held.
     */
    void handleMenuKey(int action) {
        switch (action) {
            case 1: 
            case 2: 
            case 7: {
                this.advanceText();
            }
        }
    }

    /**
     * Moves the dialog forward one wrapped line, or closes it once the last line is shown. In
     * gameState 5, the first press after the text runs out only sets textDone, which shows the
     * rest at once; a further press, once drawDialog has marked textFinished, closes the box and
     * moves to gameState 4.
     */
    void advanceText() {
        // textCount is the index of the last wrapped line, so this is true while a line after the
        // next one exists; drawWrappedText always shows lines textStart and textStart+1.
        if (this.textStart + 1 < this.textCount) {
            ++this.textStart;
            ++this.textPage;
            this.textDone = false;
            // Reveals the new page immediately: on page 2 with 10 characters per line, textLength
            // becomes 21.
            this.textLength = this.textPage * this.charsPerLine + 1;
        } else {
            this.textStart = 0;
            this.textCount = 0;
            // Outside gameState 5, running out of text only resets the paging counters.
            if (this.gameState == 5) {
                // textFinished is set by drawDialog when the whole message is showing, either
                // typed out or forced by textDone.
                if (this.textFinished) {
                    this.dialogVisible = false;
                    this.gameState = 4;
                    this.textFinished = false;
                    this.textDone = false;
                    this.textPage = 1;
                    this.textLength = 0;
                } else {
                    this.textDone = true;
                }
            }
        }
    }

    /**
     * Sends keyAction to the handler for the current screen and, within the game screen, for the
     * current gameState. On every screen except the game screen the key is released at the end, so
     * menus move one step per press, while in play a held key keeps acting each frame.
     */
    void updateInput() {
        switch (this.screenState) {
            case SCREEN_MENU: {
                switch (this.keyAction) {
                    // Up and down wrap over the four entries 0–3 and restart the hero's slide
                    // animation; for example, up from entry 0 gives entry 3.
                    case 1: {
                        this.animState = 5;
                        this.slideOut = true;
                        this.resetMenu();
                        // The pre-decrement inside the conditional assigns the same value twice,
                        // so the result is menuIndex - 1 when it is at least 1.
                        this.menuIndex = this.menuIndex < 1 ? 3 : --this.menuIndex;
                        break;
                    }
                    case 2: {
                        this.slideOut = true;
                        this.animState = 5;
                        this.resetMenu();
                        this.menuIndex = this.menuIndex < 3 ? ++this.menuIndex : 0;
                        break;
                    }
                    // A selection runs only when canAct is set. Otherwise the hero plays animState
                    // 12, and on its last frame drawMenuHero sets keyAction 7 and canAct, so the
                    // choice fires one frame later without another press.
                    case 5: 
                    case 7: {
                        // Entry 0 starts a new game at level 0, arrival 0, by loading scene 2. The
                        // chain is checkFinish, then setGameState(2), then initStage(triggerId),
                        // which is why triggerId is set before changeScene.
                        if (this.canAct) {
                            switch (this.menuIndex) {
                                case 0: {
                                    this.startNewGame();
                                    this.triggerId = 0;
                                    this.doorIndex = 0;
                                    this.menuCursor = 0;
                                    this.changeScene((byte)2);
                                    break;
                                }
                                case 1: {
                                    this.changeScreen(SCREEN_MUSIC);
                                    break;
                                }
                                case 2: {
                                    this.changeScreen(SCREEN_HELP);
                                    break;
                                }
                                case 3: {
                                    this.exitRequested = true;
                                }
                            }
                            this.animState = 1;
                        } else {
                            // The selection is postponed until the animation ends; resetMenu below
                            // clears canAct again.
                            this.animState = 12;
                        }
                        this.resetMenu();
                    }
                }
                break;
            }
            // Down scrolls the text 8 pixels faster than the automatic 2 pixels per frame; action
            // 6 returns to the menu.
            case SCREEN_ABOUT: 
            case SCREEN_HELP: {
                switch (this.keyAction) {
                    case 2: {
                        this.menuY -= 8;
                        break;
                    }
                    case 6: {
                        this.changeScreen(SCREEN_MENU);
                    }
                }
                break;
            }
            // The exit screen stops the music; run has already been told to stop by exitRequested.
            case SCREEN_EXIT: {
                this.resources.stopMusic(true);
                break;
            }
            case SCREEN_INTERRUPTED: {
                this.handleInterrupted();
                break;
            }
            // Which handler runs depends on gameState: states 3–5 step text, 2 is play, 7 is the
            // pause menu, 0 and 1 are the end pages.
            case SCREEN_GAME: {
                switch (this.gameState) {
                    case 3: 
                    case 4: 
                    // While text is shown, keys only advance the text, and the player gets no
                    // input.
                    case 5: {
                        this.handleSoftKey(this.keyAction);
                        break;
                    }
                    // The player sees every held action each frame; handleGameKey then consumes
                    // only the keys that must act once.
                    case 2: {
                        this.player.onAction(this.keyAction);
                        this.handleGameKey(this.keyAction);
                        break;
                    }
                    case 7: {
                        this.handlePauseMenu(this.keyAction);
                        break;
                    }
                    case 0: 
                    case 1: {
                        this.handleSelect(this.keyAction);
                    }
                }
                break;
            }
            case SCREEN_MUSIC: {
                switch (this.keyAction) {
                    case 5: 
                    case 7: {
                        if (this.musicOn) {
                            this.resources.stopMusic(true);
                            break;
                        }
                        this.resources.playMusic();
                        break;
                    }
                    case 6: {
                        this.changeScreen(SCREEN_MENU);
                    }
                }
                break;
            }
            case SCREEN_SOUND: {
                switch (this.keyAction) {
                    case 5: {
                        this.resources.playMusic();
                    }
                    case 6: {
                        this.changeScreen(SCREEN_MENU);
                    }
                }
            }
        }
        // In the game screen, keys stay held until released, so movement continues each frame.
        if (this.screenState != SCREEN_GAME) {
            this.keyReleased(0);
        }
    }

    /**
     * Frees the splash and menu art before a game starts, then asks for a collection so the memory
     * can be reused for stage images.
     */
    private void releaseImages() {
        this.spriteImages[0] = null;
        this.spriteImages[4] = null;
        this.hudImages[8] = null;
        for (int idx = 0; idx < this.menuImages.length; ++idx) {
            this.menuImages[idx] = null;
        }
        // Only a request; the runtime decides when memory is reclaimed.
        System.gc();
    }

    /**
     * On the interrupted screen, action 5 resumes and action 6 quits. Resuming restores both saved
     * states directly, without their entry work, and forces a full map redraw if play was running.
     */
    void handleInterrupted() {
        // Music restarts only if it was playing before the interruption.
        if (this.keyAction == 5) {
            if (this.musicOn) {
                this.resources.playMusic();
            }
            this.gameState = this.savedGameState;
            this.screenState = this.savedScreenState;
            // Only live play (state 2) redraws the whole back buffer; other states keep their
            // drawing as it is.
            switch (this.screenState) {
                case SCREEN_GAME: {
                    switch (this.gameState) {
                        case 2: {
                            this.needsRedraw = true;
                        }
                    }
                }
            }
        } else if (this.keyAction == 6) {
            this.changeScreen(SCREEN_EXIT);
        }
        this.keyReleased(0);
    }

    /**
     * On the end pages (gameState 0 or 1), any key returns to the main menu and resets the fade
     * flags, so drawFade starts from its opening phase next time.
     */
    void handleSelect(int action) {
        if (action != 0) {
            this.changeScreen(SCREEN_MENU);
            this.showingDialog = false;
            this.fadingOut = false;
            this.fadingIn = true;
        }
        this.keyReleased(0);
    }

    /**
     * Returns the pause menu to its top page with menuCursor at the given entry.
     */
    void setNextStep(int step) {
        this.menuPage = 1;
        this.menuCursor = step;
    }

    /**
     * Clears the 36 once-only event flags that panCamera tests (0 means not yet played, -1 means
     * done) and resets the music state.
     */
    void initFlags() {
        GameResources.saveBytes = new byte[36];
        this.fillBytes(GameResources.saveBytes, 0);
        GameResources.musicState = -1;
    }

    void fillBytes(byte[] target, int value) {
        for (int idx = 0; idx < target.length; ++idx) {
            target[idx] = (byte)value;
        }
    }

    /**
     * Leaves a pan (8) or timed wait (9) for the given state, standing the player still and
     * resetting the wait counter; in any other state it does nothing.
     */
    void setPendingState(byte state) {
        switch (this.gameState) {
            case 8: 
            case 9: {
                this.player.changeState((byte)0);
                this.gameState = state;
                this.stepReady = false;
                this.transitionY = 0;
                this.stepCounter = 0;
            }
        }
    }

    /**
     * Handles the three pause pages: 1 is the list (resume, music, help, quit), 2 toggles music, 3
     * shows scrolling help. Every key is consumed at the end, so each press moves or selects once.
     */
    void handlePauseMenu(int action) {
        switch (this.menuPage) {
            case 1: {
                switch (action) {
                    case 1: 
                    case 2: {
                        // Actions 1 and 2 double as moveCursor's up and down modes for
                        // pauseCursor, wrapping over entries 0–3; menuIndex copies it for the
                        // select branch.
                        this.moveCursor(0, 3, action);
                        this.menuIndex = this.pauseCursor;
                        break;
                    }
                    case 5: 
                    case 7: {
                        // Resume writes gameState directly, skipping setGameState, so nothing is
                        // reloaded; quit goes through changeScreen, which resets menuIndex to 0.
                        switch (this.menuIndex) {
                            case 0: {
                                this.gameState = 2;
                                break;
                            }
                            case 1: {
                                this.menuPage = 2;
                                break;
                            }
                            case 2: {
                                this.menuPage = 3;
                                break;
                            }
                            case 3: {
                                this.changeScreen(SCREEN_MENU);
                                this.menuCursor = 0;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                switch (action) {
                    case 5: 
                    case 7: {
                        if (this.musicOn) {
                            this.resources.stopMusic(true);
                            break;
                        }
                        this.resources.playMusic();
                        break;
                    }
                    case 6: {
                        this.menuPage = 1;
                        this.menuCursor = 1;
                    }
                }
                break;
            }
            // From help, action 6 returns to page 1 with menuCursor 3 and resets the scroll, so
            // help starts from the bottom again next time.
            case 3: {
                if (action == 6) {
                    this.setNextStep(3);
                    this.menuY = VIEW_H;
                    break;
                }
            }
        }
        this.keyReleased(0);
    }

    /**
     * Modes 1 and 2 move pauseCursor up and down, modes 3 and 4 move menuCursor; each wraps
     * between low and high. For example, with 0 and 3, moving down from 3 gives 0.
     */
    void moveCursor(int low, int high, int mode) {
        switch (mode) {
            case 1: {
                this.pauseCursor = this.pauseCursor > low ? --this.pauseCursor : high;
                break;
            }
            case 2: {
                this.pauseCursor = this.pauseCursor < high ? ++this.pauseCursor : low;
                break;
            }
            case 3: {
                this.menuCursor = this.menuCursor > low ? --this.menuCursor : high;
                break;
            }
            case 4: {
                this.menuCursor = this.menuCursor < high ? ++this.menuCursor : low;
            }
        }
    }

    /**
     * Consumes the in-play keys that should act once per press; any other action stays held for
     * the player's next frame.
     */
    void handleGameKey(int action) {
        switch (action) {
            // Action 5 opens the pause menu through setGameState, so its art is loaded and the
            // cursors are reset.
            case 5: {
                this.setGameState((byte)7);
                this.keyReleased(0);
                break;
            }
            case 13: {
                this.keyReleased(0);
                break;
            }
            case 11: {
                this.keyReleased(0);
                break;
            }
            case 8: {
                this.keyReleased(0);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Prepares a fresh game: frees menu art, builds the player (from the save when loadSaved is
     * set), loads dialog strings, and allocates the bullet and blast pools. These pools must exist
     * before the first initStage, because clearActorFlags and updateWorld use them.
     */
    void startNewGame() {
        // Runs first so the menu art's memory is free before any new allocations.
        this.releaseImages();
        this.resources.resetSound();
        // Both branches make a new Actor; only the saved branch fills it from the save.
        if (this.loadSaved) {
            this.player = new Actor();
            this.resources.loadSave(this.player);
        } else {
            this.player = new Actor();
        }
        // The dialog table is reloaded at the start of every game.
        GameResources.dialogStrings = GameResources.readStringTable("/res/string", 0);
        // Both pools are refilled with new objects, so nothing active remains from the previous
        // game.
        for (int idx = 0; idx < this.playerShots.length; ++idx) {
            this.playerShots[idx] = new Bullet();
            this.enemyShots[idx] = new Bullet();
        }
        for (int idx = 0; idx < this.blasts.length; ++idx) {
            this.blasts[idx] = new Blast();
        }
        // Clearing the event flags makes every camera pan playable again in the new game.
        this.initFlags();
        this.resources.firstLoad = true;
        this.firstFrame = true;
        this.actionFrames = 0;
    }

    /**
     * In gameState 9, runs doors, traps and platforms once every 11 frames and then marks the step
     * ready, so drawCutBars can begin reopening.
     */
    private void tickCounter() {
        // Post-increment: calls 1–10 see values 0–9, and the 11th call sees 10 and fires, after
        // which the counter starts again at 0.
        if (this.stepCounter++ >= 10) {
            this.updateDoorsAndTraps();
            this.updatePlatforms();
            this.stepReady = true;
            this.stepCounter = 0;
        }
    }

    /**
     * Advances the current screen one tick. In the game, states 2, 3, 4 and 10 run the full world,
     * 8 runs a camera pan, and 9 waits on tickCounter. The variable stage marks how far the frame
     * got for the error message.
     */
    void updateFrame() {
        int stage = 0;
        try {
            switch (this.screenState) {
                case SCREEN_SPLASH: {
                    this.tickTimer();
                    break;
                }
                case SCREEN_HELP: {
                    this.scrollText(GameResources.helpLines);
                    break;
                }
                case SCREEN_ABOUT: {
                    this.scrollText(GameResources.textLines);
                    break;
                }
                case 6: {
                    this.checkFinish();
                    break;
                }
                case SCREEN_GAME: {
                    try {
                        stage = 1;
                        switch (this.gameState) {
                            case 2: 
                            case 3: {
                                this.updateWorld();
                                break;
                            }
                            case 4: {
                                if (this.gameState != 1 && this.gameState != 0) {
                                    if (this.idleTicks > 100) {
                                        this.idleTicks = 0;
                                    } else {
                                        ++this.idleTicks;
                                    }
                                }
                                this.updateWorld();
                                break;
                            }
                            // During a pan, only logic and the camera pan run; entities are not
                            // updated.
                            case 8: {
                                this.panCamera();
                                break;
                            }
                            case 9: {
                                this.tickCounter();
                                break;
                            }
                            case 10: {
                                this.updateWorld();
                            }
                        }
                    }
                    catch (Exception e1) {
                        System.out.println(new StringBuffer().append("ex1 = ").append(e1).append(" gameState = ").append(this.gameState).toString());
                    }
                }
            }
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("update error = ").append(e1).append("state ").append(this.screenState).append(" debug = ").append(stage).toString());
        }
    }

    /**
     * Waits on the loading screen until drawLoading has pushed loadingStep to 10, then enters the
     * game screen. For scene 2 it builds the stage named by triggerId and clears triggerId
     * afterwards, so tryConsumeTrigger does not start another load.
     */
    void checkFinish() {
        // loadDone is cleared so the next loading screen waits for its own load at step 8.
        if (this.loadingStep == 10) {
            GameResources.loadDone = false;
            this.changeScreen(SCREEN_GAME);
            // setGameState(2) has to read triggerId before it is reset to -1.
            switch (this.sceneId) {
                case 2: {
                    this.setGameState((byte)2);
                    this.triggerId = -1;
                }
            }
        }
    }

    /**
     * Plays one scripted pan. The row of cameraPans selected by eventIndex gives dx in column 1,
     * dy in column 2 (-1 meaning horizontal only), the start tick in column 3 and the end tick in
     * column 4. The camera moves on every tick from start to end, and the finished event is
     * flagged in saveBytes so it never replays. For example, start 5, end 20 and dx 4 moves it 64
     * pixels.
     */
    void panCamera() {
        // Logic still runs, so pending items and activation keep working during the pan.
        this.updateLogic();
        // The values are bytes, so each per-tick step is limited to -128..127 pixels.
        byte panX = GameResources.cameraPans[this.eventIndex][1];
        byte panY = GameResources.cameraPans[this.eventIndex][2];
        byte panEnd = GameResources.cameraPans[this.eventIndex][4];
        // Event 30 drops its vertical motion while the player is at or above y 118.
        if (this.eventIndex == 30 && this.player.posY <= 118) {
            panY = 0;
        }
        // Only events not yet played move the camera; saveBytes[eventIndex] becomes -1 once done,
        // so eventIndex must stay below 36.
        if (GameResources.saveBytes[this.eventIndex] == 0) {
            ++this.panTicks;
            // The range is inclusive at both ends, so the number of moves is end minus start plus
            // one.
            if (this.panTicks >= GameResources.cameraPans[this.eventIndex][3] && this.panTicks <= panEnd) {
                // Column 2 is tested raw; panY was read from it, so when it is -1 only x changes.
                if (GameResources.cameraPans[this.eventIndex][2] != -1) {
                    this.cameraX += panX;
                    this.cameraY += panY;
                } else {
                    this.cameraX += panX;
                }
            }
            // On finishing, the game switches straight to state 9 without setGameState, and
            // tickCounter then waits before the bars reopen.
            if (this.panTicks >= panEnd) {
                GameResources.saveBytes[this.eventIndex] = -1;
                this.panTicks = 0;
                this.gameState = 9;
            }
        }
    }

    /**
     * idleTicks++ > 30 first holds on the 32nd call, so the splash lasts about 32 frames, roughly
     * 1.9 s at 60 ms per frame.
     */
    void tickTimer() {
        if (this.idleTicks++ > 30) {
            this.changeScreen(SCREEN_SOUND);
        }
    }

    /**
     * Moves the text up 2 pixels per frame, and once the whole block has left the top, restarts it
     * at the bottom edge.
     */
    void scrollText(String[] lines) {
        // The threshold is the block height at (font height + 5) per line, minus 15; with 12-pixel
        // text and 20 lines it is -325.
        if (this.menuY < -((this.font.getHeight() + 5) * lines.length - 15)) {
            this.menuY = VIEW_H;
        } else {
            this.menuY = (short)(this.menuY - 2);
        }
    }

    /**
     * Runs one play frame in a fixed order: logic and activation, bullets, actors, boss enemies,
     * markers, doors and traps, walkers, plates, door objects, pickups, save points, platforms and
     * blasts, then the camera, and last the exit trigger. Anything that sets triggerId during this
     * frame is therefore handled only after every update has run.
     */
    void updateWorld() {
        int stage = 0;
        try {
            stage = 1;
            this.updateLogic();
            stage = 2;
            this.updateEntities(this.playerShots);
            stage = 3;
            this.updateEntities(this.enemyShots);
            stage = 4;
            this.updateEntities(this.actors);
            // enemyCount is rebuilt every frame as the number of boss enemies still present.
            this.enemyCount = 0;
            if (GameResources.monsterTable != null && (this.levelId == GameResources.bossSheets[0][0] || this.levelId == GameResources.bossSheets[5][0])) {
                for (int idx = 0; idx < this.enemies.length; ++idx) {
                    if (!this.enemies[idx].present) continue;
                    ++this.enemyCount;
                    this.enemies[idx].update();
                }
            }
            stage = 5;
            this.updateEntities(this.markers);
            stage = 6;
            this.updateDoorsAndTraps();
            stage = 7;
            this.updateEntities(this.walkers);
            stage = 9;
            this.updateEntities(this.plates);
            stage = 19;
            this.updateEntities(this.doorObjects);
            this.updateEntities(this.pickups);
            this.updateEntities(this.savePoints);
            stage = 10;
            this.updatePlatforms();
            stage = 11;
            this.updateEntities(this.blasts);
            // The camera is placed after all movement, so it uses this frame's player position.
            this.updateCamera();
            // Exits are consumed last, so nothing updates against a stage that is already being
            // replaced.
            this.tryConsumeTrigger();
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("updateGame error ").append(e1).append(" aa = ").append(stage).toString());
        }
    }

    /**
     * When checkExits has set a target level, clears per-scene state and starts loading scene 2;
     * triggerId stays set until checkFinish has built that level.
     */
    void tryConsumeTrigger() {
        if (this.triggerId != -1) {
            this.resetSceneState();
            this.changeScene((byte)2);
        }
    }

    void updatePlatforms() {
        this.updateEntities(this.platforms);
        this.updateEntities(this.belts);
    }

    /**
     * Updates only slots that exist and are active; null arrays and null slots are skipped, so
     * optional tables need no checks at the call site.
     */
    void updateEntities(Sprite[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; ++idx) {
                if (sprites[idx] == null || !sprites[idx].active) continue;
                sprites[idx].update();
            }
        }
    }

    /**
     * Like updateEntities but ignores the active flag, so props keep running when off screen or
     * switched off.
     */
    void tickEntities(Sprite[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; ++idx) {
                if (sprites[idx] == null) continue;
                sprites[idx].update();
            }
        }
    }

    /**
     * Doors, gates and traps update only while active, while props always update; tickCounter also
     * runs this during gameState 9.
     */
    void updateDoorsAndTraps() {
        this.updateEntities(this.doors);
        this.updateEntities(this.gates);
        this.tickEntities(this.props);
        this.updateEntities(this.traps);
    }

    /**
     * Follows the player: the lead grows by 6 per frame up to 100, and the camera is then clamped
     * to the map and shaken. Facing 1 puts the player at screen x 176 minus the lead (76 at full
     * lead); otherwise the player is at screen x equal to the lead (100).
     */
    void updateCamera() {
        // Easing the lead in avoids a jump after centerCamera or flipCameraLead.
        this.cameraLead = (short)(this.cameraLead + 6);
        if (this.cameraLead >= 100) {
            this.cameraLead = 100;
        }
        // This placement matches flipCameraLead, which swaps the lead for 176 minus the lead.
        if (this.player.facing == 1) {
            this.cameraX = this.player.posX + this.cameraLead - VIEW_W;
        } else {
            this.cameraX = this.player.posX - this.cameraLead;
        }
        // Example: a 40-tile map is 640 pixels wide, so a player at x 620 facing 0 gives 520,
        // clamped to 464.
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraX + VIEW_W > this.mapWidth * 16) {
            this.cameraX = this.mapWidth * 16 - VIEW_W;
        }
        // The player sits 120 pixels below the top of the view unless the map edge stops the
        // camera.
        this.cameraY = this.player.posY - 120;
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraY > this.mapHeight * 16 - VIEW_H) {
            this.cameraY = this.mapHeight * 16 - VIEW_H;
        }
        // Shake is added after clamping, so it can push the view a few pixels past the map edge.
        this.applyShake();
    }

    /**
     * Applies each frame's shake offset and then flips its sign. The camera is recomputed from the
     * player every frame, so the offset never builds up there, but it does build up on
     * player.spawnX/spawnY. An even number of frames, such as +3, -3, +3, -3, sums to zero.
     */
    void applyShake() {
        if (this.shakeCount > 0) {
            // spawnY is moved together with the camera.
            this.cameraY += this.shakeY;
            this.player.spawnY += this.shakeY;
            this.shakeY *= -1;
            --this.shakeCount;
        }
        if (this.shakeTicks > 0) {
            // Horizontal shake counts down through shakeTicks, separately from the vertical count.
            this.cameraX += this.shakeX;
            this.player.spawnX += this.shakeX;
            this.shakeX *= -1;
            --this.shakeTicks;
        }
    }

    /**
     * The amplitudes are cast to byte and the counts to short, so values outside those ranges
     * wrap.
     */
    void setShake(int x, int y, int ticks, int count) {
        this.shakeX = (byte)x;
        this.shakeY = (byte)y;
        this.shakeTicks = (short)ticks;
        this.shakeCount = (short)count;
    }

    /**
     * Same placement as updateCamera, but at full lead at once, with no shake, and with
     * lastCameraX/Y synced so the next drawMap does not scroll from an old position.
     */
    void centerCamera() {
        this.cameraLead = 100;
        if (this.player.facing == 1) {
            this.cameraX = this.player.posX + this.cameraLead - VIEW_W;
        } else {
            this.cameraX = this.player.posX - this.cameraLead;
        }
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraX + VIEW_W > this.mapWidth * 16) {
            this.cameraX = this.mapWidth * 16 - VIEW_W;
        }
        this.cameraY = this.player.posY - 120;
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraY > this.mapHeight * 16 - VIEW_H) {
            this.cameraY = this.mapHeight * 16 - VIEW_H;
        }
        // Keeping lastCamera equal to the camera makes drawMap see no movement; the full redraw
        // requested by needsRedraw covers the new view.
        this.lastCameraX = this.cameraX;
        this.lastCameraY = this.cameraY;
    }

    /**
     * Activation runs before the trigger checks, and the pending item is handed over last, so a
     * newly set pendingItem is given to the player in the same tick.
     */
    void updateLogic() {
        this.updateColliders();
        this.updateTriggers();
        this.flushPendingItem();
    }

    /**
     * Hands pendingItem to the player through setGameState(4), which reads it, and only then
     * clears it; reversing the two lines would send -1.
     */
    void flushPendingItem() {
        if (this.pendingItem != -1) {
            this.setGameState((byte)4);
            this.pendingItem = -1;
        }
    }

    /**
     * Switches off pickups whose status has reached -1.
     */
    void updateTriggers() {
        if (this.pickups != null) {
            for (int idx = 0; idx < this.pickups.length; ++idx) {
                // Status -1 marks a pickup as used up; once inactive, it is neither updated nor
                // drawn.
                if (this.pickups[idx].status != -1) continue;
                this.pickups[idx].active = false;
            }
        }
        if (this.savePoints != null) {
            for (int idx = 0; idx < this.savePoints.length; ++idx) {
                if (this.savePoints[idx].active || !GameCanvas.intersects(this.savePoints[idx].getBounds(), this.viewRect())) continue;
                this.savePoints[idx].active = false;
            }
        }
    }

    /**
     * Switches entities on as their bounds first overlap the view, and they then stay on. Traps of
     * subtype 5 are the exception: they are active only while on screen and not marked in
     * Enemy.triggered. Platforms on levels 1, 18, 20 and 23 are never switched on by the view, and
     * inactive path platforms in sequence 21 are rebuilt fresh.
     */
    void updateColliders() {
        // Doors start active once they scroll into view, even if hidden by toggleObject.
        if (this.doors != null) {
            for (int idx = 0; idx < this.doors.length; ++idx) {
                if (this.doors[idx].active || !GameCanvas.intersects(this.doors[idx].getBounds(), this.viewRect())) continue;
                this.doors[idx].active = true;
            }
        }
        if (this.traps != null) {
            for (int idx = 0; idx < this.traps.length; ++idx) {
                // Subtype 5 is left out here and handled by the two loops below.
                if (this.traps[idx].subtype == 5 || this.traps[idx].active || !GameCanvas.intersects(this.traps[idx].getBounds(), this.viewRect())) continue;
                this.traps[idx].active = true;
            }
        }
        // An untriggered subtype-5 trap is switched on anywhere on the map, and the next loop then
        // switches it off again if it is outside the view.
        if (this.traps != null) {
            for (int idx = 0; idx < this.traps.length; ++idx) {
                if (this.traps[idx].subtype != 5 || this.traps[idx].active || Enemy.triggered[idx]) continue;
                this.traps[idx].active = true;
            }
        }
        // Net effect for subtype 5: off screen means inactive; on screen means active unless
        // Enemy.triggered is set for its index.
        if (this.traps != null) {
            for (int idx = 0; idx < this.traps.length; ++idx) {
                if (GameCanvas.intersects(this.traps[idx].getBounds(), this.viewRect()) || this.traps[idx].subtype != 5) continue;
                this.traps[idx].active = false;
            }
        }
        if (this.gates != null) {
            for (int idx = 0; idx < this.gates.length; ++idx) {
                if (this.gates[idx].active || !GameCanvas.intersects(this.gates[idx].getBounds(), this.viewRect())) continue;
                this.gates[idx].active = true;
            }
        }
        if (this.platforms != null) {
            for (int idx = 0; idx < this.platforms.length; ++idx) {
                // On levels 1, 18, 20 and 23, platforms start inactive and stay so unless other
                // code switches them on.
                if (this.platforms[idx].active || !GameCanvas.intersects(this.platforms[idx].getBounds(), this.viewRect()) || this.levelId == 1 || this.levelId == 18 || this.levelId == 20 || this.levelId == 23) continue;
                this.platforms[idx].active = true;
            }
        }
        // An inactive platform in sequence 21 is replaced with a new one built from the same table
        // row, so it starts over from its initial state.
        if (this.platforms != null) {
            for (int idx = 0; idx < this.platforms.length; ++idx) {
                if (this.platforms[idx].active || this.platforms[idx].sequence != 21) continue;
                this.platforms[idx] = new Platform(idx, Platform.KIND_PATH);
            }
        }
        // Belts use the 8-argument overlap test with the camera rectangle, which is the same test
        // as with viewRect, without creating the array.
        if (this.belts != null) {
            for (int idx = 0; idx < this.belts.length; ++idx) {
                if (this.belts[idx].active) continue;
                int[] rect = this.belts[idx].getBounds();
                if (!Sprite.intersects(rect[0], rect[1], rect[2], rect[3], this.cameraX, this.cameraY, VIEW_W, VIEW_H)) continue;
                this.belts[idx].active = true;
            }
        }
    }

    /**
     * Draws the current screen; in the game screen the draw chosen depends on gameState, and
     * states with no case draw nothing. Exceptions are logged so one bad frame does not stop the
     * loop.
     */
    public void paint(Graphics graphics) {
        block107: {
            try {
                // The labelled block lets each game case leave the whole switch at once.
                switch (this.screenState) {
                    case SCREEN_SPLASH: {
                        this.drawSplashImage(graphics);
                        break;
                    }
                    case SCREEN_HELP: {
                        this.drawTextScreen(graphics, 0);
                        break;
                    }
                    case SCREEN_ABOUT: {
                        this.drawTextScreen(graphics, 1);
                        break;
                    }
                    case SCREEN_INTERRUPTED: {
                        this.drawInterrupted(graphics);
                        break;
                    }
                    case SCREEN_MUSIC: {
                        this.drawMusicMenu(graphics);
                        break;
                    }
                    case SCREEN_SOUND: {
                        this.drawSoundScreen(graphics);
                        break;
                    }
                    case SCREEN_MENU: {
                        this.drawMenu(graphics);
                        break;
                    }
                    case 6: {
                        this.drawLoading(graphics);
                        break;
                    }
                    case SCREEN_GAME: {
                        switch (this.gameState) {
                            default: {
                                break block107;
                            }
                            case 2: 
                            case 3: 
                            case 8: 
                            case 9: {
                                this.drawActors(graphics);
                                break block107;
                            }
                            case 4: 
                            case 5: {
                                this.drawActors(graphics);
                                break block107;
                            }
                            // Pause draws through drawByState; page 1 draws the world under the
                            // menu itself.
                            case 7: {
                                this.drawByState(graphics);
                                break block107;
                            }
                            case 0: {
                                this.drawEnding(graphics);
                                break block107;
                            }
                            case 1: {
                                this.drawMessage(graphics);
                                break block107;
                            }
                            // State 10 draws the world and then the bands that drawTransitionBars
                            // animates and ends.
                            case 10: {
                                this.drawActors(graphics);
                                this.drawTransitionBars(graphics);
                            }
                        }
                    }
                }
            }
            catch (Exception e1) {
                System.out.println(new StringBuffer().append("paint error = ").append(e1).toString());
            }
        }
    }

    /**
     * Draws the overlays above the world. While player.ch is not -1, the HP award text rises 2
     * pixels per frame for 16 frames, alternating two colours, and then ch is reset. On levels
     * other than 3, 7, 11, 17, 21 and 25, a blinking arrow is shown at the level's arrow position
     * and, once attackTimer reaches 100, another next to the player.
     */
    private void drawAuras(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        // The text shown is chosen by player.direction from hpAwardTexts.
        if (this.player.ch != -1) {
            if (this.flashFrames <= 15) {
                graphics.setColor(this.flashFrames++ % 2 == 0 ? 16711680 : 16777215);
                graphics.drawString(GameResources.hpAwardTexts[this.player.direction], this.player.posX - this.cameraX - 20, this.player.posY - this.cameraY - 50 - this.flashFrames * 2, 20);
            } else {
                this.player.ch = -1;
                this.flashFrames = 0;
            }
        }
        // These are the same boss levels that onBossDefeated handles; no arrows appear on them.
        if (!(this.levelId == 3 || this.levelId == 7 || this.levelId == 11 || this.levelId == 17 || this.levelId == 21 || this.levelId == 25)) {
            if (this.flashCounter++ % 5 != 0) {
                // Levels 5, 6, 13 and 14 draw the arrow in drawSpriteRaw mode 1, the same mode
                // used for mirrored tiles.
                if (!(this.levelId == 5 || this.levelId == 6 || this.levelId == 13 || this.levelId == 14)) {
                    graphics.drawImage(this.bgImages[2], GameResources.arrowPositions[this.levelId][0] - this.cameraX, GameResources.arrowPositions[this.levelId][1] - this.cameraY, 20);
                } else {
                    GameResources.drawSpriteRaw(graphics, 0, 0, this.bgImages[2].getWidth(), this.bgImages[2].getHeight(), GameResources.arrowPositions[this.levelId][0] - this.cameraX, GameResources.arrowPositions[this.levelId][1] - this.cameraY, 1, this.bgImages[2]);
                }
            }
            graphics.setClip(0, 0, VIEW_W, VIEW_H);
            // The player-side arrow is also skipped while the player is in sequence 14.
            if (!(this.levelId == 5 || this.levelId == 7 || this.levelId == 10 || this.levelId == 13 || this.levelId == 15 || this.levelId == 17 || this.levelId == 21 || this.levelId == 23 || this.levelId == 25 || this.player.sequence == 14 || this.attackTimer < 100 || this.flashCounter++ % 5 == 0)) {
                if (!(this.levelId == 5 || this.levelId == 6 || this.levelId == 13 || this.levelId == 14)) {
                    graphics.drawImage(this.bgImages[2], this.player.posX + 30 - this.cameraX, this.player.posY - this.cameraY - 30, 20);
                } else {
                    GameResources.drawSpriteRaw(graphics, 0, 0, this.bgImages[2].getWidth(), this.bgImages[2].getHeight(), this.player.posX - this.cameraX - 80, this.player.posY - this.cameraY - 30, 1, this.bgImages[2]);
                }
            }
        }
    }

    /**
     * Draws two bands that meet at y 103–106 and moves them 10 pixels per frame. From
     * startFadeOut, they close from 100 to 0; at 0 the player is put back at savedX/savedY with
     * facingDir; they then open again, and once past 100 play resumes in state 2.
     */
    private void drawTransitionBars(Graphics graphics) {
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        graphics.setColor(10246457);
        graphics.drawLine(0, 104 - this.transitionY, VIEW_W, 104 - this.transitionY);
        graphics.drawLine(0, 105 + this.transitionY, VIEW_W, 105 + this.transitionY);
        graphics.setColor(4334608);
        graphics.drawLine(0, 103 - this.transitionY, VIEW_W, 103 - this.transitionY);
        graphics.drawLine(0, 106 + this.transitionY, VIEW_W, 106 + this.transitionY);
        graphics.setColor(527368);
        // At transitionY 0, the filled areas cover y 0–101 and y 107 onwards, so only the band
        // lines show.
        graphics.fillRect(0, 0, VIEW_W, 102 - this.transitionY);
        graphics.fillRect(0, 107 + this.transitionY, VIEW_W, 107 - this.transitionY);
        // Opening phase: the gap grows by 10 and, once it passes 100 (for example after 110), the
        // game returns to state 2.
        if (!this.transition) {
            if (this.transitionY > 100) {
                this.gameState = 2;
                return;
            }
            this.transitionY = (short)(this.transitionY + 10);
        }
        // Reaching 0 also ends the closing phase, so the next frame starts opening.
        if (this.transitionY <= 0) {
            this.player.posX = this.savedX;
            this.player.posY = this.savedY;
            this.player.facing = this.facingDir;
            this.transition = false;
        } else {
            if (this.transition) {
                this.transitionY = (short)(this.transitionY - 10);
            }
        }
    }

    /**
     * Shows the music state centred on x 88 (half of VIEW_W) with the two soft-key labels at y
     * 188.
     */
    void drawMusicMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, VIEW_W, VIEW_H);
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        graphics.setColor(16777215);
        graphics.setFont(this.font);
        String offText = "Music[Off]";
        String onText = "Music[On]";
        if (this.musicOn) {
            graphics.drawString(onText, 88 - this.font.stringWidth(onText) / 2, 84, 20);
        } else {
            graphics.drawString(offText, 88 - this.font.stringWidth(offText) / 2, 84, 20);
        }
        graphics.drawString("Change", 10, 188, 20);
        graphics.drawString("Back", 151, 188, 20);
    }

    /**
     * Draws the main menu: two repeating strips scrolling at 4 and 2 pixels per frame, the logo,
     * the four entries taken from a 10-cell vertical strip (highlighted cell for the selected
     * one), an animated cursor at the selected row, and the hero.
     */
    void drawMenu(Graphics graphics) {
        int idx;
        // Six copies at the strip's width cover the screen while the offset moves by up to two
        // widths.
        for (idx = 0; idx < 6; ++idx) {
            graphics.drawImage(this.menuImages[2], idx * this.menuImages[2].getWidth() - this.bgScrollX, 82, 20);
        }
        if (this.bgScrollX >= this.menuImages[2].getWidth() * 2) {
            this.bgScrollX = 0;
        } else {
            this.bgScrollX += 4;
        }
        // The three copies are spaced by menuImages[2]'s width, but the wrap below uses
        // menuImages[3]'s width.
        for (idx = 0; idx < 3; ++idx) {
            graphics.drawImage(this.menuImages[3], idx * this.menuImages[2].getWidth() - this.bgScrollY, 0, 20);
        }
        if (this.bgScrollY >= this.menuImages[3].getWidth()) {
            this.bgScrollY = 0;
        } else {
            this.bgScrollY += 2;
        }
        graphics.drawImage(this.menuImages[0], 0, 5, 20);
        // Entries are 18 pixels apart from y 110; the cursor below uses y 107 plus the same
        // 18-pixel step.
        for (idx = 0; idx <= 3; ++idx) {
            if (idx == this.menuIndex) {
                this.drawClippedImage(graphics, 105, 110 + idx * 18, this.menuImages[1].getWidth(), this.menuImages[1].getHeight() / 10, GameCanvas.menuTable[this.menuIndex][0], this.menuImages[1]);
                continue;
            }
            graphics.setClip(0, 0, VIEW_W, VIEW_H);
            this.drawClippedImage(graphics, 105, 110 + idx * 18, this.menuImages[1].getWidth(), this.menuImages[1].getHeight() / 10, GameCanvas.menuTable[idx][1], this.menuImages[1]);
        }
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        // menuFrame loops over the length of drawSequences[11][0] and is used directly as a frame
        // index into drawFrames[11].
        if (this.menuFrame < GameResources.drawSequences[11][0].length - 1) {
            ++this.menuFrame;
        } else {
            this.menuFrame = 0;
        }
        // Each frame is a list of 4-short parts: image and flip code, signed 1-based clip index, x
        // offset and y offset.
        short[] parts = GameResources.drawFrames[11][this.menuFrame];
        // Integer division drops any trailing part with fewer than four values.
        for (int i = 0; i < parts.length / 4; ++i) {
            short[] part = GameResources.drawClips[11][Math.abs(parts[i * 4 + 1]) - 1];
            byte flip = Sprite.getDirection(parts[i * 4], parts[i * 4 + 1]);
            GameResources.drawSprite(graphics, part, parts[i * 4 + 2] + 80, parts[i * 4 + 3] + 107 + this.menuIndex * 18, flip, this.hudImages[8]);
        }
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        this.drawMenuHero(graphics);
    }

    /**
     * Restarts the hero animation and withdraws permission to act, so the next selection waits for
     * an animation to finish.
     */
    public void resetMenu() {
        this.animFrame = 0;
        this.canAct = false;
        this.slideOffset = 0;
        this.menuFrame = 0;
    }

    /**
     * Animates the menu hero and advances its frame. In states 5, 3 and 0 the hero slides: while
     * slideOut is set the offset goes 0, -10, … -50 and then state 3 begins; afterwards it returns
     * by 10 per frame to 0 and state 1. When state 12 reaches its last frame, the postponed
     * selection is fired.
     */
    void drawMenuHero(Graphics graphics) {
        // Outside these states the offset stays as it is.
        if (this.animState == 5 || this.animState == 3 || this.animState == 0) {
            if (this.slideOut) {
                if (this.slideOffset >= -40) {
                    this.slideOffset -= 10;
                } else {
                    this.animState = 3;
                    this.animFrame = 0;
                    this.slideOut = false;
                }
            } else if (this.slideOffset >= 0) {
                this.slideOffset = 0;
                this.animState = 1;
            } else {
                this.slideOffset += 10;
            }
        }
        // charFrames[0] is indexed through the action table, so animFrame counts steps within an
        // action, not raw frames.
        short[] parts = GameResources.charFrames[0][GameResources.drawActions[0][this.animState][this.animFrame]];
        for (int i = 0; i < parts.length / 4; ++i) {
            short[] p = GameResources.charClips[0][Math.abs(parts[i * 4 + 1]) - 1];
            byte dir = Sprite.getDirection(parts[i * 4], parts[i * 4 + 1]);
            // A part code of exactly -100 selects image 0; any other code uses its absolute value
            // as the spriteImages index.
            short imageID = parts[i * 4] == -100 ? (short)(Math.abs(parts[i * 4]) - 100) : (short)Math.abs(parts[i * 4]);
            GameResources.drawSprite(graphics, p, parts[i * 4 + 2] + 50, parts[i * 4 + 3] + 192 + this.slideOffset, dir, this.spriteImages[imageID]);
        }
        // Frames loop; the check below fires only on the step that lands on the last frame of
        // state 12.
        if (this.animFrame < GameResources.drawActions[0][this.animState].length - 1) {
            ++this.animFrame;
            if (this.animFrame == GameResources.drawActions[0][this.animState].length - 1 && this.animState == 12) {
                this.keyAction = 7;
                this.canAct = true;
            }
        } else {
            this.animFrame = 0;
        }
    }

    /**
     * Treats the image as a grid of w×h cells, clips to the destination and shifts the image so
     * that cell index falls in the clip. For example, in a one-column strip, index 5 draws the
     * image 5h pixels higher. The clip is left set, so callers reset it.
     */
    void drawClippedImage(Graphics graphics, int x, int y, int w, int h, int index, Image image) {
        int cols = image.getWidth() / w;
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - index % cols * w, y - index / cols * h, 20);
    }

    /**
     * Draws three credit lines centred on x 88; anchor 17 is TOP|HCENTER.
     */
    void drawEnding(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(15680768);
        graphics.drawString(GameResources.creditLines[0], 88, 64, 17);
        graphics.drawString(GameResources.creditLines[1], 88, 84, 17);
        graphics.drawString(GameResources.creditLines[2], 88, 104, 17);
    }

    void drawMessage(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(15680768);
        graphics.drawString(GameResources.infoStrings[GameResources.textIndices[4][0]], 88, 84, 17);
        graphics.drawString(GameResources.infoStrings[GameResources.textIndices[4][1]], 88, 104, 17);
    }

    /**
     * Centres the message on the actual canvas size, while the two soft-key labels use fixed
     * positions.
     */
    void drawInterrupted(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, VIEW_W, VIEW_H);
        graphics.setColor(16777215);
        graphics.drawString(GameResources.infoStrings[GameResources.textIndices[5][0]], this.getWidth() / 2, this.getHeight() / 2, 17);
        graphics.drawString(GameResources.infoStrings[GameResources.textIndices[5][1]], 10, 188, 20);
        graphics.drawString(GameResources.infoStrings[GameResources.textIndices[5][2]], 146, 188, 20);
    }

    /**
     * Draws one play frame in layer order, from back to front: map, background objects, enemy
     * shots, walkers, doors, traps, save points, markers, characters, front objects, player shots,
     * props, HUD, dialog, bars, blasts, queued front tiles, overlays and fade. stage tells the
     * error message which layer failed.
     */
    void drawActors(Graphics graphics) {
        int stage = 0;
        try {
            stage = 1;
            this.drawMap(graphics);
            stage = 2;
            this.drawPickups(graphics, this.pickups);
            stage = 3;
            this.drawPlates(graphics, this.plates);
            stage = 4;
            this.drawBelts(graphics, this.belts);
            stage = 5;
            this.drawDoorObjects(graphics, this.doorObjects);
            stage = 6;
            this.drawPlatforms(graphics, this.platforms);
            stage = 7;
            this.drawEffectList(graphics, this.enemyShots);
            stage = 8;
            this.drawWalkers(graphics);
            stage = 9;
            this.drawDoors(graphics, this.doors);
            stage = 10;
            this.drawTraps(graphics, this.traps);
            stage = 11;
            this.drawSavePoints(graphics, this.savePoints);
            stage = 12;
            this.drawEffectList(graphics, this.markers);
            stage = 13;
            this.drawMonsters(graphics);
            stage = 14;
            this.drawFlags(graphics, this.doorObjects);
            stage = 15;
            this.drawEntities(graphics, this.platforms);
            stage = 16;
            this.drawPortals(graphics, this.doorObjects);
            stage = 17;
            this.drawEffectList(graphics, this.playerShots);
            stage = 18;
            this.drawHudSprites(graphics, this.platforms);
            stage = 19;
            this.drawSprites(graphics, this.props);
            stage = 20;
            this.drawStatusBar(graphics);
            stage = 21;
            this.drawPrompt(graphics);
            stage = 22;
            this.drawCutBars(graphics);
            stage = 23;
            this.drawEffectList(graphics, this.blasts);
            stage = 24;
            // Redraws the tiles that the sprite layers queued, so layered scenery covers the
            // sprites that are already drawn.
            this.flushTiles(graphics);
            stage = 25;
            this.drawAuras(graphics);
            stage = 26;
            this.drawFade(graphics);
            stage = 27;
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("z ").append(e1).append("aa ").append(stage).toString());
        }
    }

    /**
     * Outlines exit rectangles, checkpoints and areas in map space shifted by the camera.
     * Checkpoints use the arrivals packing: x in bits 21–31, y in bits 10–20, and a square size in
     * bits 1–9.
     */
    private void drawDebugRects(Graphics graphics) {
        int idx;
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        graphics.setColor(255, 0, 0);
        for (idx = 0; idx < GameResources.exitTable.length; ++idx) {
            int[] rect = new int[4];
            for (int sub = 0; sub < 4; ++sub) {
                rect[sub] = GameResources.exitTable[idx][sub];
                graphics.drawRect(rect[0] - this.cameraX, rect[1] - this.cameraY, rect[2], rect[3]);
            }
        }
        if (GameResources.checkpoints != null) {
            for (idx = 0; idx < GameResources.checkpoints.length; ++idx) {
                // Each field is masked to its width: 2047 for the 11-bit coordinates and 511 for
                // the 9-bit size.
                int px = GameResources.checkpoints[idx] >> 21 & 2047;
                int py = GameResources.checkpoints[idx] >> 10 & 2047;
                int size = GameResources.checkpoints[idx] >> 1 & 511;
                graphics.setColor(255, 255, 0);
                graphics.drawRect(px - this.cameraX, py - this.cameraY, size, size);
            }
        }
        graphics.setColor(255, 255, 255);
        if (GameResources.areaTable != null && this.areas != null) {
            for (idx = 0; idx < this.areas.length; ++idx) {
                int[] rect = this.areas[idx].getBounds();
                graphics.drawRect(rect[0] - this.cameraX, rect[1] - this.cameraY, rect[2], rect[3]);
            }
        }
    }

    /**
     * Draws active belts that overlap the view; inactive or off-screen ones are skipped.
     */
    private void drawBelts(Graphics graphics, Platform[] items) {
        if (items != null) {
            for (int idx = 0; idx < items.length; ++idx) {
                if (!items[idx].active || !GameCanvas.intersects(items[idx].getBounds(), this.viewRect())) continue;
                items[idx].paint(graphics);
            }
        }
    }

    private void drawDoors(Graphics graphics, Enemy[] doors) {
        if (doors != null) {
            for (int idx = 0; idx < doors.length; ++idx) {
                if (!doors[idx].active || !GameCanvas.intersects(doors[idx].getBounds(), this.viewRect())) continue;
                doors[idx].paint(graphics);
            }
        }
    }

    /**
     * On levels 1, 18, 20 and 23 only, draws active door objects in sequence 11 at this later
     * layer, without any view test.
     */
    private void drawPortals(Graphics graphics, Interactable[] objects) {
        if ((this.levelId == 1 || this.levelId == 18 || this.levelId == 20 || this.levelId == 23) && objects != null) {
            for (int idx = 0; idx < objects.length; ++idx) {
                if (!objects[idx].active || objects[idx].sequence != 11) continue;
                objects[idx].paint(graphics);
            }
        }
    }

    /**
     * Draws active platforms in sequence 21 only while actors[0], the player, is visible, then
     * queues the tiles over each one, from 15 pixels above its top, for redrawing in front.
     */
    public void drawEntities(Graphics graphics, Sprite[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; ++idx) {
                // The player's visibility gates this whole layer, so these platforms disappear
                // whenever the player is hidden.
                if (!sprites[idx].active || sprites[idx].sequence != 21 || !this.actors[0].isVisible() || !GameCanvas.intersects(sprites[idx].getBounds(), this.viewRect())) continue;
                sprites[idx].paint(graphics);
                if (sprites[idx].sequence != 21) continue;
                int[] rect = sprites[idx].getBounds();
                this.markOverlappingTiles(graphics, rect[0], rect[1] - 15, rect[0] + rect[2], rect[1] + rect[3] - 1);
            }
        }
    }

    /**
     * Door objects in sequence 12 are drawn again here, after the characters, so they appear in
     * front of them.
     */
    private void drawFlags(Graphics graphics, Interactable[] objects) {
        if (objects != null) {
            for (int idx = 0; idx < objects.length; ++idx) {
                if (!objects[idx].active || !GameCanvas.intersects(objects[idx].getBounds(), this.viewRect()) || objects[idx].sequence != 12) continue;
                objects[idx].paint(graphics);
            }
        }
    }

    /**
     * Draws visible save points and, above each, the blinking "Save" label while the player's
     * collision flag is set.
     */
    private void drawSavePoints(Graphics graphics, Interactable[] objects) {
        if (objects != null) {
            for (int idx = 0; idx < objects.length; ++idx) {
                if (!objects[idx].active || !GameCanvas.intersects(objects[idx].getBounds(), this.viewRect())) continue;
                objects[idx].paint(graphics);
                this.drawSaveLabel(graphics, objects[idx].posX, objects[idx].posY);
            }
        }
    }

    /**
     * While player.collidedFlag is set, draws "Save" rising 2 pixels per frame for 16 frames in
     * alternating colours, then clears the flag and the timer. It draws nothing on levels 3, 7,
     * 11, 17, 21 and 25.
     */
    private void drawSaveLabel(Graphics graphics, int x, int y) {
        if (!(this.levelId == 3 || this.levelId == 7 || this.levelId == 11 || this.levelId == 17 || this.levelId == 21 || this.levelId == 25)) {
            graphics.setClip(0, 0, VIEW_W, VIEW_H);
            graphics.setColor(16711680);
            graphics.setFont(this.font);
            // The timer advances once per call, and this is called for each visible save point.
            if (this.player.collidedFlag) {
                if (this.saveLabelTimer <= 15) {
                    graphics.setColor(this.saveLabelTimer++ % 2 == 0 ? 16711680 : 16777215);
                    graphics.drawString("Save", x - this.cameraX - 20, y - this.cameraY - 40 - this.saveLabelTimer * 2, 20);
                } else {
                    this.saveLabelTimer = 0;
                    this.player.collidedFlag = false;
                }
            }
        }
    }

    /**
     * Door objects in sequences 0 and 1 are drawn only when on screen; other active door objects
     * are drawn without the view test.
     */
    private void drawDoorObjects(Graphics graphics, Interactable[] objects) {
        if (objects != null) {
            for (int idx = 0; idx < objects.length; ++idx) {
                // The first test catches inactive objects and objects in other sequences; the
                // second test inside it separates those two.
                if (!objects[idx].active || objects[idx].sequence != 0 && objects[idx].sequence != 1) {
                    if (!objects[idx].active) continue;
                    objects[idx].paint(graphics);
                    continue;
                }
                if (!GameCanvas.intersects(objects[idx].getBounds(), this.viewRect())) continue;
                objects[idx].paint(graphics);
            }
        }
    }

    /**
     * Plates are drawn whenever active, without a view test.
     */
    private void drawPlates(Graphics graphics, Interactable[] objects) {
        if (objects != null) {
            for (int idx = 0; idx < objects.length; ++idx) {
                if (!objects[idx].active) continue;
                objects[idx].paint(graphics);
            }
        }
    }

    /**
     * Pickups are drawn when active and on screen.
     */
    private void drawPickups(Graphics graphics, Interactable[] objects) {
        if (objects != null) {
            for (int idx = 0; idx < objects.length; ++idx) {
                if (!objects[idx].active || !GameCanvas.intersects(objects[idx].getBounds(), this.viewRect())) continue;
                objects[idx].paint(graphics);
            }
        }
    }

    /**
     * Culls by getBaseBounds and then queues tiles over some traps so scenery covers them: subtype
     * 7 over its bounds plus 30 pixels below, subtype 0 over a box widened 30 pixels left, 40
     * right and 30 below.
     */
    private void drawTraps(Graphics graphics, Enemy[] traps) {
        if (traps != null) {
            for (int idx = 0; idx < traps.length; ++idx) {
                // The view test uses the base bounds, while the tile queue uses getBounds.
                if (!traps[idx].active || !GameCanvas.intersects(traps[idx].getBaseBounds(), this.viewRect())) continue;
                traps[idx].paint(graphics);
                // The bottom edge is inclusive, hence the -1 after adding the extra 30 pixels.
                if (traps[idx].subtype == 7) {
                    int[] rect = traps[idx].getBounds();
                    this.markOverlappingTiles(graphics, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3] + 30 - 1);
                }
                // Subtype 0 gets the widest tile area of the trap kinds.
                if (traps[idx].subtype != 0) continue;
                int[] rect = traps[idx].getBounds();
                this.markOverlappingTiles(graphics, rect[0] - 30, rect[1], rect[0] + rect[2] + 40, rect[1] + rect[3] + 30);
            }
        }
    }

    /**
     * Draws active, visible platforms; those in sequence 2 queue tiles over their bounds, and
     * those in sequence 21 over their bounds plus 15 pixels above.
     */
    private void drawPlatforms(Graphics graphics, Platform[] items) {
        if (items != null) {
            for (int idx = 0; idx < items.length; ++idx) {
                if (!items[idx].active || !GameCanvas.intersects(items[idx].getBounds(), this.viewRect())) continue;
                items[idx].paint(graphics);
                if (items[idx].sequence == 2) {
                    int[] rect = items[idx].getBounds();
                    this.markOverlappingTiles(graphics, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3] - 1);
                }
                if (items[idx].sequence != 21) continue;
                int[] rect = items[idx].getBounds();
                this.markOverlappingTiles(graphics, rect[0], rect[1] - 15, rect[0] + rect[2], rect[1] + rect[3] - 1);
            }
        }
    }

    /**
     * Draws active, visible sprites from a pool and queues tiles over those in sequence 4, widened
     * 80 pixels to the right. Errors are caught here, so a bad effect does not skip the later
     * layers.
     */
    void drawEffectList(Graphics graphics, Sprite[] sprites) {
        try {
            if (sprites != null) {
                for (int idx = 0; idx < sprites.length; ++idx) {
                    if (!sprites[idx].active || !GameCanvas.intersects(sprites[idx].getBounds(), this.viewRect())) continue;
                    sprites[idx].paint(graphics);
                    if (sprites[idx].sequence != 4) continue;
                    int[] rect = sprites[idx].getBounds();
                    // The right edge is extended by 80 pixels.
                    this.markOverlappingTiles(graphics, rect[0], rect[1], rect[0] + rect[2] + 80, rect[1] + rect[3] - 1);
                }
            }
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("draw effect  =").append(e1).toString());
        }
    }

    /**
     * Plain culled draw: active and overlapping the view.
     */
    void drawSprites(Graphics graphics, Sprite[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; ++idx) {
                if (!sprites[idx].active || !GameCanvas.intersects(sprites[idx].getBounds(), this.viewRect())) continue;
                sprites[idx].paint(graphics);
            }
        }
    }

    /**
     * Draws platforms in sequences 6, 7 and 12 near the top of the layer order, only while the
     * player is visible.
     */
    void drawHudSprites(Graphics graphics, Sprite[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; ++idx) {
                if (!sprites[idx].active || sprites[idx].sequence != 6 && sprites[idx].sequence != 7 && sprites[idx].sequence != 12 || !this.actors[0].isVisible()) continue;
                sprites[idx].paint(graphics);
            }
        }
    }

    /**
     * Pause pages: 1 is the list over the world, 3 scrolls and shows help (updateFrame does not
     * scroll in state 7, so the scroll happens here), and 2 is the music page.
     */
    void drawByState(Graphics graphics) {
        switch (this.menuPage) {
            case 1: {
                this.drawPauseMenu(graphics);
                break;
            }
            // Scrolling here ties the help speed to the paint rate rather than the update rate.
            case 3: {
                this.scrollText(GameResources.helpLines);
                this.drawTextScreen(graphics, 0);
                break;
            }
            case 2: {
                this.drawMusicMenu(graphics);
            }
        }
    }

    /**
     * Draws the world, the back panel in two halves, four labels 20 pixels apart from y 65, and
     * the animated cursor at the same 20-pixel step from pauseCursor.
     */
    void drawPauseMenu(Graphics graphics) {
        this.drawActors(graphics);
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        graphics.setColor(16777215);
        // The panel's left half is the image itself; the right half is a region of it drawn next
        // to it.
        graphics.drawImage(this.bgImages[0], 0, 50, 20);
        // Transform 2 is MIDP's TRANS_MIRROR, so this region is drawn flipped left to right.
        graphics.drawRegion(this.bgImages[0], 0, 0, 88, 100, 2, this.bgImages[0].getWidth(), this.bgImages[0].getHeight() / 2, 20);
        graphics.setFont(this.font);
        graphics.drawString(GameResources.menuLabels[0], 70, 65, 20);
        graphics.drawString(GameResources.menuLabels[1], 70, 85, 20);
        graphics.drawString(GameResources.menuLabels[2], 70, 105, 20);
        graphics.drawString(GameResources.menuLabels[3], 70, 125, 20);
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        if (this.introFrame < GameResources.drawSequences[11][0].length - 1) {
            ++this.introFrame;
        } else {
            this.introFrame = 0;
        }
        // Unlike drawMenu, the frame comes from drawSequences[11][0] before indexing
        // drawFrames[11].
        byte frameIndex = GameResources.drawSequences[11][0][this.introFrame];
        short[] parts = GameResources.drawFrames[11][frameIndex];
        for (int idx = 0; idx < parts.length / 4; ++idx) {
            short[] part = GameResources.drawClips[11][Math.abs(parts[idx * 4 + 1]) - 1];
            byte flip = Sprite.getDirection(parts[idx * 4], parts[idx * 4 + 1]);
            // y offset 65 + pauseCursor*20 lines the cursor up with the label rows.
            GameResources.drawSprite(graphics, part, parts[idx * 4 + 2] + 40, parts[idx * 4 + 3] + 65 + this.pauseCursor * 20, flip, this.hudImages[8]);
        }
    }

    /**
     * Draws a number from a digit strip whose cells are w pixels wide, right to left, one digit
     * per step of w+1 pixels. x is therefore where the last digit goes: 305 with w 7 at x 26 puts
     * 5 at 26, 0 at 18 and 3 at 10. Mode 2 moves the start right by (w+1)*digits - w/2.
     */
    static void drawDigits(Graphics graphics, Image image, int x, int y, int w, int h, int value, int mode) {
        String digits = new StringBuffer().append("").append(value).toString();
        int dx = x;
        // Example for mode 2: three digits with w 7 start 24 - 3 = 21 pixels to the right of x.
        if (mode == 2) {
            dx = x + (w + 1) * digits.length() - w / 2;
        }
        // The do-while draws one digit even for 0.
        do {
            graphics.setClip(dx, y, w, h);
            graphics.drawImage(image, dx - value % 10 * w, y, 20);
            dx -= w + 1;
        } while ((value /= 10) != 0);
    }

    /**
     * Draws a small filled triangle pointing down: rows 7, 5, 3 and 1 pixels wide.
     */
    static void drawTick(Graphics graphics, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawLine(x, y, x + 6, y);
        graphics.drawLine(x + 1, y + 1, x + 5, y + 1);
        graphics.drawLine(x + 2, y + 2, x + 4, y + 2);
        graphics.drawLine(x + 3, y + 3, x + 3, y + 3);
    }

    /**
     * Returns the first dialogLayout row whose column 4 equals levelId, or -1 when no row matches.
     */
    int findDialogRow() {
        for (int idx = 0; idx < this.dialogLayout.length; ++idx) {
            if (this.levelId != this.dialogLayout[idx][4]) continue;
            return idx;
        }
        return -1;
    }

    /**
     * Draws the current dialog line while the box is visible, using the position for menuSlot and
     * y2 15 pixels below y for the second line.
     */
    void drawPrompt(Graphics graphics) {
        if (this.dialogVisible && this.dialogIndex != -1) {
            this.drawDialog(graphics, GameResources.dialogStrings[this.dialogIndex], this.dialogLayout[this.dialogRow][this.menuSlot * 2], this.dialogLayout[this.dialogRow][this.menuSlot * 2 + 1], this.dialogLayout[this.dialogRow][this.menuSlot * 2 + 1] + 15, 268435455, this.dialogLayout[this.dialogRow][5]);
        }
    }

    /**
     * Draws a "speaker:message" line: the speaker at y 57, then the message typed one character
     * per frame (or all at once when textDone is set), with a 1-pixel shadow. Once the whole
     * message is showing, it sets textFinished, which advanceText reads to close the box.
     */
    void drawDialog(Graphics graphics, String text, int x, int y, int y2, int color, int style) {
        int stage = 0;
        try {
            stage = 1;
            graphics.setFont(this.font);
            // text is "speaker:message"
            int textStartPos = text.indexOf(":") + 1;
            int wordIndex = 0;
            int lineY = 57;
            String speaker = text.substring(0, text.indexOf(":"));
            // A two-character speaker name is drawn at x 10; any other length at x 5.
            int speakerX = speaker.length() == 2 ? 10 : 5;
            graphics.setColor(0);
            stage = 2;
            graphics.setColor(color);
            graphics.drawString(speaker, speakerX, lineY, 20);
            stage = 3;
            // Forcing the full length here is how a key press during typing skips to the end.
            if (this.textDone) {
                this.textLength = text.length() - textStartPos;
                this.textFinished = true;
            } else {
                stage = 4;
                // One more character per frame until the whole message after the colon is shown.
                if (this.textLength < text.length() - textStartPos) {
                    ++this.textLength;
                } else {
                    this.textFinished = true;
                }
            }
            stage = 5;
            // infoText normally has no colon, so drawWrappedText's indexOf gives -1 and wrapping
            // starts at position 0.
            this.infoText = text.substring(textStartPos, textStartPos + this.textLength);
            graphics.setColor(0);
            stage = 6;
            // The shadow copy is drawn first, one pixel down and right, so the coloured text lies
            // on top of it.
            this.drawWrappedText(graphics, x + 1, y + 1, y2 + 1, this.infoText, style);
            graphics.setColor(color);
            this.drawWrappedText(graphics, x, y, y2, this.infoText, style);
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("drawInfo erro =    ").append(e1).append(" aa = ").append(stage).toString());
        }
    }

    /**
     * Draws the box and wraps the text into pieces of charsPerLine characters, showing two at a
     * time from textStart. It also writes textCount, the index of the last piece, which
     * advanceText reads. For example, 25 characters with width 10 give pieces 0–9, 10–19 and
     * 20–24, and textCount 2.
     */
    void drawWrappedText(Graphics graphics, int x, int y, int y2, String text, int style) {
        int stage = 0;
        try {
            graphics.setClip(0, 0, VIEW_W, VIEW_H);
            // When the row's style equals the flag for the current slot, the box is drawn in mode
            // 1, the mirrored form.
            if (this.menuFlags[this.menuSlot] == style) {
                GameResources.drawSpriteRaw(graphics, 0, 0, 125, 41, x - 5, y - 1, 1, this.digitImages[4]);
            } else {
                graphics.drawImage(this.digitImages[4], x - 5, y - 1, 20);
            }
            stage = 1;
            // The array holds 30 pieces, which is 300 characters at width 10.
            String[] lines = new String[30];
            stage = 2;
            int lineStart = text.indexOf(":") + 1;
            int lineLen = 0;
            this.textCount = 0;
            // Each pass extends the current piece by one character, so a piece always ends at the
            // latest position reached.
            for (int pos = text.indexOf(":") + 1; pos < text.length(); ++pos) {
                if (lineLen == this.charsPerLine) {
                    ++this.textCount;
                    lineStart = pos;
                    lineLen = 0;
                }
                stage = 4;
                lines[this.textCount] = text.substring(lineStart, pos + 1);
                ++lineLen;
            }
            // When textStart is the last piece, only it is drawn; otherwise it and the next piece
            // go on the two rows.
            if (this.textStart + 1 > this.textCount) {
                graphics.drawString(lines[this.textStart], x, y, 20);
            } else {
                if (this.textStart + 1 == this.textCount) {
                    graphics.drawString(lines[this.textStart], x, y, 20);
                    graphics.drawString(lines[this.textStart + 1], x, y2, 20);
                    return;
                }
                if (this.textStart + 1 < this.textCount) {
                    graphics.drawString(lines[this.textStart], x, y, 20);
                    graphics.drawString(lines[this.textStart + 1], x, y2, 20);
                }
            }
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("newLine ex = ").append(e1).append(" debug = ").append(stage).toString());
        }
    }

    /**
     * Builds the loading screen from one 88×104 quarter drawn four times in different
     * drawSpriteRaw modes, fills a 10-slot progress bar one slot every other frame, and shows the
     * scene title chosen by loadingDots. Progress holds at step 8 until GameResources.loadDone is
     * set, so the screen takes at least 20 frames.
     */
    void drawLoading(Graphics graphics) {
        ++this.loadingTick;
        graphics.drawImage(this.bgImages[3], 0, 0, 20);
        GameResources.drawSpriteRaw(graphics, 0, 0, 88, 104, 88, 0, 1, this.bgImages[3]);
        GameResources.drawSpriteRaw(graphics, 0, 0, 88, 104, 0, 104, 2, this.bgImages[3]);
        GameResources.drawSpriteRaw(graphics, 0, 0, 88, 104, 88, 104, 3, this.bgImages[3]);
        // Ten empty slots, 9 pixels apart from x 44 at y 180.
        for (int idx = 0; idx < 10; ++idx) {
            GameResources.drawSpriteRaw(graphics, 16, 0, 8, 16, 44 + idx * 9, 180, 0, this.digitImages[2]);
        }
        // The tick is reset to 0 after each step, so steps come on every second frame.
        if (this.loadingTick % 2 == 0) {
            if (this.loadingStep < 10) {
                // At step 8 without loadDone, the step is held at 8; with loadDone it passes on
                // towards 10, where checkFinish takes over.
                if (this.loadingStep != 8 || GameResources.loadDone) {
                    if (this.loadingStep == 8 && GameResources.loadDone) {
                        ++this.loadingStep;
                    } else {
                        ++this.loadingStep;
                    }
                } else {
                    this.loadingStep = 8;
                }
            }
            this.loadingTick = 0;
        }
        // One filled cell is drawn for each finished step.
        if (this.loadingStep > 0) {
            GameResources.drawSpriteRaw(graphics, 8, 0, 8, 16, 44 + (this.loadingStep - 1) * 9, 180, 0, this.digitImages[2]);
            for (int idx = 0; idx < this.loadingStep; ++idx) {
                GameResources.drawSpriteRaw(graphics, 0, 0, 8, 16, 44 + idx * 9, 180, 0, this.digitImages[2]);
            }
        }
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        graphics.setFont(this.font);
        graphics.setColor(16711680);
        try {
            // loadingDots was raised by changeScreen(6), so each loading screen shows the next
            // title.
            graphics.drawString(GameResources.sceneStrings[loadingDots], 88, 20, 17);
            String waitText = "Wait..";
            if (this.loadingTick % 2 == 0) {
                graphics.setColor(15942981);
            } else {
                graphics.setColor(123106627);
            }
            graphics.drawString(waitText, 88, 163, 17);
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("drawloading error = ").append(e1).toString());
        }
        // Wrapping after 6 keeps the index inside sceneStrings for the next load.
        if (loadingDots > 6) {
            loadingDots = 0;
        }
    }

    /**
     * Clears the screen and draws help (0) or about (1) text at the scroll offset, or a single
     * heading (2).
     */
    void drawTextScreen(Graphics graphics, int mode) {
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        graphics.setFont(this.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, VIEW_W, VIEW_H);
        switch (mode) {
            case 0: {
                graphics.setColor(9219839);
                this.drawLines(graphics, GameResources.helpLines, this.getWidth() / 2, this.menuY, 17);
                break;
            }
            case 1: {
                graphics.setColor(9219839);
                this.drawLines(graphics, GameResources.textLines, this.getWidth() / 2, this.menuY, 17);
                break;
            }
            case 2: {
                graphics.setColor(16776960);
                graphics.drawString(GameResources.infoStrings[34], 88 - this.font.stringWidth(GameResources.infoStrings[34]) / 2, 40, 20);
            }
        }
    }

    /**
     * Lines are 1.5 font heights apart, in integer pixels: a 12-pixel font gives 18.
     */
    void drawLines(Graphics graphics, String[] lines, int x, int y, int anchor) {
        for (int i = 0; i < lines.length; ++i) {
            // This spacing is larger than the height scrollText uses to decide when to wrap.
            graphics.drawString(lines[i], x, y + i * (this.font.getHeight() + this.font.getHeight() / 2), anchor);
        }
    }

    void drawSplashImage(Graphics graphics) {
        graphics.drawImage(this.spriteImages[0], 0, 0, 20);
    }

    /**
     * The sound prompt: title above the centre of the canvas, with the two labels from infoStrings
     * 36 and 37 on the soft-key row.
     */
    void drawSoundScreen(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, VIEW_W, VIEW_H);
        graphics.setColor(16777215);
        graphics.drawString("Music On", this.getWidth() >> 1, this.getHeight() / 2 - 30, 17);
        graphics.drawString(GameResources.infoStrings[36], 10, 188, 20);
        graphics.drawString(GameResources.infoStrings[37], 156, 188, 20);
    }

    /**
     * Keeps backBuffer showing the visible map. A pending full redraw fills every visible tile;
     * otherwise, when the camera has moved, the buffer is shifted by the movement with copyArea
     * and only the newly exposed columns and rows are filled. The result is then blitted and the
     * camera position remembered.
     */
    void drawMap(Graphics graphics) {
        if (this.needsRedraw) {
            // The full redraw covers one extra column and row, clamped to the map, so a partly
            // visible edge tile is included.
            int left = this.cameraX / 16 < 0 ? 0 : this.cameraX / 16;
            int top = this.cameraY / 16 < 0 ? 0 : this.cameraY / 16;
            int right = (this.cameraX + VIEW_W) / 16 + 1 > this.mapWidth ? this.mapWidth : (this.cameraX + VIEW_W) / 16 + 1;
            int bottom = (this.cameraY + VIEW_H) / 16 + 1 > this.mapHeight ? this.mapHeight : (this.cameraY + VIEW_H) / 16 + 1;
            this.fillBuffer(this.backGraphics, left, top, right, bottom, 0);
            this.needsRedraw = false;
        } else {
            // The strip fills below need the current view range.
            this.computeViewTiles();
            if (this.lastCameraX != this.cameraX || this.lastCameraY != this.cameraY) {
                // scroll the back buffer and redraw only the uncovered strips
                int dxLeft = 0;
                int dyUp = 0;
                int dxRight = 0;
                int dyDown = 0;
                // Right or down movement takes pixels from the far side of the buffer; left or up
                // movement puts them on the far side.
                if (this.cameraX > this.lastCameraX) {
                    dxLeft = this.cameraX - this.lastCameraX;
                } else if (this.cameraX < this.lastCameraX) {
                    dxRight = this.lastCameraX - this.cameraX;
                }
                if (this.cameraY > this.lastCameraY) {
                    dyUp = this.cameraY - this.lastCameraY;
                } else if (this.cameraY < this.lastCameraY) {
                    dyDown = this.lastCameraY - this.cameraY;
                }
                // The clip must cover the whole buffer, or copyArea would be limited by an earlier
                // clip.
                this.backGraphics.setClip(0, 0, VIEW_W, VIEW_H);
                // Example: the camera moves right by 6, so the area from x 6 to x 176 is copied to
                // x 0, leaving a 6-pixel strip on the right to fill.
                this.backGraphics.copyArea(dxLeft, dyUp, VIEW_W - dxLeft, VIEW_H - dyUp, dxRight, dyDown, 20);
                // After a move right, the columns from the old right edge to the new end are
                // repainted, positioned with the new camera by fillBuffer.
                if (this.cameraX > this.lastCameraX) {
                    this.fillBuffer(this.backGraphics, (this.lastCameraX + VIEW_W) / 16, this.tileStartY, this.tileEndX, this.tileEndY, 1);
                } else if (this.cameraX < this.lastCameraX) {
                    this.fillBuffer(this.backGraphics, this.tileStartX, this.tileStartY, this.lastCameraX / 16 + 1, this.tileEndY, 2);
                }
                if (this.cameraY > this.lastCameraY) {
                    this.fillBuffer(this.backGraphics, this.tileStartX, (this.lastCameraY + VIEW_H) / 16, this.tileEndX, this.tileEndY, 3);
                } else if (this.cameraY < this.lastCameraY) {
                    this.fillBuffer(this.backGraphics, this.tileStartX, this.tileStartY, this.tileEndX, this.lastCameraY / 16 + 1, 4);
                }
            }
        }
        // Anchor 20 is TOP|LEFT, so the buffer covers the screen from the origin.
        graphics.drawImage(this.backBuffer, 0, 0, 20);
        this.lastCameraX = this.cameraX;
        this.lastCameraY = this.cameraY;
    }

    /**
     * Walkers are drawn whenever on screen, whether active or not.
     */
    void drawWalkers(Graphics graphics) {
        if (this.walkers != null) {
            for (int idx = 0; idx < this.walkers.length; ++idx) {
                if (!GameCanvas.intersects(this.walkers[idx].getBounds(), this.viewRect())) continue;
                this.walkers[idx].paint(graphics);
            }
        }
    }

    /**
     * Draws every character, culled by view except on level 17, and queues tiles over every one
     * that is not kind 3 so layered scenery covers them. Boss enemies that are present are then
     * drawn without culling.
     */
    void drawMonsters(Graphics graphics) {
        for (int idx = 0; idx < this.actors.length; ++idx) {
            // Level 17 draws all actors whether in view or not.
            if (this.levelId != 17) {
                if (GameCanvas.intersects(this.actors[idx].getRect(true), this.viewRect())) {
                    this.actors[idx].paint(graphics);
                }
            } else {
                this.actors[idx].paint(graphics);
            }
            // Kind 3 actors are never covered by front tiles.
            if (this.actors[idx].kind == 3) continue;
            int[] rect = this.actors[idx].getRect(true);
            this.markOverlappingTiles(graphics, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3] - 1);
        }
        // Same level test that decides whether enemies was built in createActors.
        if (GameResources.monsterTable != null && (this.levelId == GameResources.bossSheets[0][0] || this.levelId == GameResources.bossSheets[5][0])) {
            for (int idx = 0; idx < this.enemies.length; ++idx) {
                if (!this.enemies[idx].present) continue;
                this.enemies[idx].paint(graphics);
            }
        }
    }

    /**
     * Queues every map tile touched by a pixel box (edges inclusive) whose tileAt flag is nonzero,
     * so drawTile can redraw it in front after the sprites.
     */
    void markOverlappingTiles(Graphics graphics, int left, int top, int right, int bottom) {
        // tileIndexY moves negative coordinates down one tile, so -5 becomes tile -1.
        int rowStart = this.tileIndexY(top);
        int rowEnd = this.tileIndexY(bottom);
        int colStart = this.tileIndexX(left);
        int colEnd = this.tileIndexX(right);
        for (int row = rowStart; row <= rowEnd; ++row) {
            for (int col = colStart; col <= colEnd; ++col) {
                // Tiles outside the map give 0 from tileAt and are skipped, so boxes near the map
                // edge are handled.
                if (this.tileAt(col, row) == 0) continue;
                this.queueTile(col, row);
            }
        }
    }

    /**
     * Redraws one map tile over the sprites. Only codes that resolve to layered tiles draw
     * anything, using layer column 2 of their tileMeta row in plain or mirrored mode by its sign,
     * so ordinary tiles leave the sprites in front.
     */
    void drawTile(Graphics graphics, int tx, int ty) {
        byte code = this.tileMap[ty * this.mapWidth + tx];
        // Same resolution as fillBuffer: the even tileTable slot, negated for a negative code.
        int tileId = code >= 0 ? this.tileTable[(code - 1) * 2] : -this.tileTable[(this.absValue(code) - 1) * 2];
        // For example, with a 100-entry tileSet, id -120 is layered and uses tileMeta row 127 -
        // 120 = 7.
        if (tileId <= -this.tileSet.length) {
            // layered tile: index into the meta table counted down from 127
            int meta = 127 - this.absValue(tileId);
            // Column 2 is the second of the two layers fillBuffer draws; column 1 is not redrawn
            // here.
            byte layer = this.tileMeta[meta][2];
            byte frame = this.tileSet[this.absValue(layer)];
            for (int pass = 0; pass < 2; ++pass) {
                int srcX = (frame - 1) % this.tilesPerRow * 16;
                int srcY = (frame - 1) / this.tilesPerRow * 16;
                int dstX = tx * 16 - this.cameraX;
                int dstY = ty * 16 - this.cameraY;
                if (layer > 0) {
                    GameResources.drawSpriteRaw(graphics, srcX, srcY, 16, 16, dstX, dstY, 0, this.tileImage);
                } else if (layer < 0) {
                    GameResources.drawSpriteRaw(graphics, srcX, srcY, 16, 16, dstX, dstY, 1, this.tileImage);
                }
            }
        }
    }

    /**
     * Draws each queued tile and then empties the queue, so each frame's queue starts empty.
     */
    void flushTiles(Graphics graphics) {
        for (int idx = 0; idx < this.dirtyCount; ++idx) {
            this.drawTile(graphics, this.dirtyTiles[idx * 2], this.dirtyTiles[idx * 2 + 1]);
        }
        // Resetting here means tiles must be queued again each frame they need covering.
        this.dirtyCount = 0;
    }

    /**
     * Adds a tile to the redraw queue unless its top-left corner is outside the view, the queue
     * already holds 49 tiles, or the tile is already queued.
     */
    void queueTile(int tx, int ty) {
        // The view test uses the tile's top-left pixel, so a tile whose corner lies on or before
        // the camera edge is not queued even if part of it is visible.
        if (!this.insideView(tx * 16, ty * 16) || this.dirtyCount >= this.dirtyTiles.length / 2 - 1) {
            return;
        }
        boolean add = true;
        // A linear search removes duplicates, so overlapping sprites cost one redraw per tile.
        for (int idx = 0; idx < this.dirtyCount; ++idx) {
            if (this.dirtyTiles[idx * 2] != tx || this.dirtyTiles[idx * 2 + 1] != ty) continue;
            add = false;
            break;
        }
        if (add) {
            this.dirtyTiles[this.dirtyCount * 2] = (short)tx;
            this.dirtyTiles[this.dirtyCount * 2 + 1] = (short)ty;
            ++this.dirtyCount;
        }
    }

    /**
     * In a pan (8) or wait (9), draws bands that open by 5 pixels per frame from the current gap
     * and stop at 75. Once stepReady is set, they close by 5 per frame, and at 0
     * setPendingState(2) returns to play.
     */
    private void drawCutBars(Graphics graphics) {
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        // The same band drawing as drawTransitionBars, but with 5-pixel steps and the gap
        // controlled by stepReady.
        if (this.gameState == 8 || this.gameState == 9) {
            graphics.setColor(10246457);
            graphics.drawLine(0, 104 - this.transitionY, VIEW_W, 104 - this.transitionY);
            graphics.drawLine(0, 105 + this.transitionY, VIEW_W, 105 + this.transitionY);
            graphics.setColor(4334608);
            graphics.drawLine(0, 103 - this.transitionY, VIEW_W, 103 - this.transitionY);
            graphics.drawLine(0, 106 + this.transitionY, VIEW_W, 106 + this.transitionY);
            graphics.setColor(527368);
            graphics.fillRect(0, 0, VIEW_W, 103 - this.transitionY);
            graphics.fillRect(0, 107 + this.transitionY, VIEW_W, 107 - this.transitionY);
            // startCutBars begins at 80 with stepReady set, so the bands close from 80 to 0 over
            // 16 frames.
            if (this.stepReady) {
                if (this.transitionY == 0) {
                    this.setPendingState((byte)2);
                    return;
                }
                this.transitionY = (short)(this.transitionY - 5);
            }
            // Opening steps from 0 land exactly on 75, where the gap holds until the step is
            // ready.
            if (this.transitionY == 75) {
                return;
            }
            // While waiting, the gap keeps widening up to the 75 stop.
            if (!this.stepReady) {
                this.transitionY = (short)(this.transitionY + 5);
            }
        }
    }

    /**
     * Draws health as hearts of two points each: full hearts for health/2, one half heart for an
     * odd point, and empty hearts for the rest of maxHealth/2. For example, health 5 of 8 gives 2
     * full, 1 half and 1 empty. The three forms are neighbouring 8-pixel cells of digitImages[2].
     */
    void drawHealth(Graphics graphics) {
        if (this.player.health >= 0) {
            // A negative health draws nothing.
            int full = this.player.health / 2;
            int half = this.player.health % 2;
            // Empty hearts start after the full and half ones.
            int empty = this.player.maxHealth / 2 - full - half;
            for (int idx = 0; idx < full; ++idx) {
                graphics.setClip(2, 2, 8 + 8 * idx, 16);
                graphics.drawImage(this.digitImages[2], 2 + 8 * idx, 2, 20);
            }
            for (int idx = 0; idx < empty; ++idx) {
                graphics.setClip(2 + (full + half) * 8 + 8 * idx, 2, 8 + 8 * idx, 16);
                graphics.drawImage(this.digitImages[2], 2 + (full + half) * 8 - 16 + 8 * idx, 2, 20);
            }
            for (int idx = 0; idx < half; ++idx) {
                graphics.setClip(2 + full * 8 + 8 * idx, 2, 8 + 8 * idx, 16);
                graphics.drawImage(this.digitImages[2], 2 + full * 8 + 8 * idx - 8, 2, 20);
            }
        }
    }

    /**
     * Draws the lives count at the bottom left, an animated icon and the coin and key counts at
     * the top right, then the health and the energy bar.
     */
    void drawStatusBar(Graphics graphics) {
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        graphics.drawImage(this.digitImages[1], 2, 190, 20);
        // Mode 0 right-aligns, so the last digit of the lives count sits at x 26.
        GameCanvas.drawDigits(graphics, this.digitImages[3], 26, 190, 7, 13, this.player.lives, 0);
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        if (this.menuFrame < GameResources.drawSequences[11][0].length - 1) {
            ++this.menuFrame;
        } else {
            this.menuFrame = 0;
        }
        short[] parts = GameResources.drawFrames[11][this.menuFrame];
        for (int idx = 0; idx < parts.length / 4; ++idx) {
            short[] part = GameResources.drawClips[11][Math.abs(parts[idx * 4 + 1]) - 1];
            byte flip = Sprite.getDirection(parts[idx * 4], parts[idx * 4 + 1]);
            GameResources.drawSprite(graphics, part, parts[idx * 4 + 2] + VIEW_W - 64, parts[idx * 4 + 3] + 2, flip, this.hudImages[8]);
        }
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        // Coins end at x 136 and keys at x 159, with the icon from digitImages[5] drawn between
        // them at x 145.
        GameCanvas.drawDigits(graphics, this.digitImages[3], 136, 4, 7, 13, this.player.coins, 0);
        GameCanvas.drawDigits(graphics, this.digitImages[3], 159, 4, 7, 13, this.player.keys, 0);
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        graphics.drawImage(this.digitImages[5], 145, 4, 20);
        this.drawHealth(graphics);
        this.drawEnergyBar(graphics);
    }

    /**
     * Shows energy as a 53-pixel fill, using integer division: energy 30 of 60 leaves 27 pixels
     * missing and fills 26. A maxEnergy of 0 would throw ArithmeticException, which drawActors
     * catches, skipping the layers after the status bar.
     */
    private void drawEnergyBar(Graphics graphics) {
        // Multiplying before dividing keeps precision; energy*53 must stay within int.
        int missing = 53 - this.player.energy * 53 / this.player.maxEnergy;
        graphics.setClip(112, 192, this.digitImages[0].getWidth(), this.digitImages[0].getWidth() - 8);
        graphics.drawImage(this.digitImages[0], 112, 192, 20);
        // The fill is the same image shifted up by 12 pixels and clipped to the filled width.
        graphics.setClip(118, 195, 53 - missing, 10);
        graphics.drawImage(this.digitImages[0], 118, 180, 20);
    }

    /**
     * Runs the end-of-game fade while showingDialog or fadingOut is set. The bands first close by
     * 5 per frame to 0 and hold for about 9 frames. After that the screen is filled and the bands
     * open by 8 per frame: with fadingOut set they open to 48 and switch to the ending (state 0);
     * otherwise they take two 8-pixel steps per frame until 24 and switch to the message page
     * (state 1).
     */
    void drawFade(Graphics graphics) {
        // handleSelect clears these flags and sets fadingIn, so the next fade begins with the
        // closing phase.
        if (this.showingDialog || this.fadingOut) {
            graphics.setClip(0, 0, VIEW_W, VIEW_H);
            // The full-screen fill hides the world during the second phase.
            if (!this.fadingIn) {
                graphics.setColor(527368);
                graphics.fillRect(0, 0, VIEW_W, VIEW_H);
            }
            graphics.setColor(10246457);
            graphics.drawLine(0, 104 - this.fadeOffset, VIEW_W, 104 - this.fadeOffset);
            graphics.drawLine(0, 105 + this.fadeOffset, VIEW_W, 105 + this.fadeOffset);
            graphics.setColor(4334608);
            graphics.drawLine(0, 103 - this.fadeOffset, VIEW_W, 103 - this.fadeOffset);
            graphics.drawLine(0, 106 + this.fadeOffset, VIEW_W, 106 + this.fadeOffset);
            graphics.setColor(527368);
            graphics.fillRect(0, 0, VIEW_W, 103 - this.fadeOffset);
            graphics.fillRect(0, 107 + this.fadeOffset, VIEW_W, 107 - this.fadeOffset);
            if (!this.fadingIn) {
                // Without fadingOut, the gap grows twice per frame, 0 → 16 → 32, and the second
                // frame's test at 24 ends the fade.
                if (!this.fadingOut) {
                    if (this.fadeOffset >= 24) {
                        this.gameState = 1;
                        return;
                    }
                    this.fadeOffset += 8;
                }
                // With fadingOut, the gap grows once per frame and the fade ends at 48.
                if (this.fadeOffset >= 48) {
                    if (this.fadingOut) {
                        this.gameState = 0;
                    }
                    return;
                }
                this.fadeOffset += 8;
            }
            // fadeCounter++ >= 8 is first true on the 9th frame at 0, which ends the hold.
            if (this.fadeOffset <= 0) {
                if (this.fadeCounter++ >= 8) {
                    this.fadingIn = false;
                }
                return;
            }
            // The closing phase narrows the bands by 5 per frame.
            if (this.fadingIn) {
                this.fadeOffset -= 5;
            }
        }
    }

    /**
     * Paints the tile rectangle [left,right) × [top,bottom) into the given Graphics at positions
     * relative to the camera, over a solid background. Single tiles come from tileSet, and layered
     * tiles draw both tileMeta layers; a negative id or layer selects the mirrored mode 1. A range
     * that leaves the map draws nothing.
     */
    void fillBuffer(Graphics graphics, int left, int top, int right, int bottom, int direction) {
        this.drawnTiles = 0;
        // The whole range must lie inside the map; callers clamp, so an out-of-range strip is
        // skipped whole.
        if (left >= 0 && right <= this.mapWidth && top >= 0 && bottom <= this.mapHeight) {
            int stage = 0;
            graphics.setColor(8, 0, 41);
            // The rectangle is cleared first, so cells with tile id 0 show the background colour.
            graphics.fillRect(left * 16 - this.cameraX, top * 16 - this.cameraY, (right - left) * 16, (bottom - top) * 16);
            try {
                for (int row = top; row < bottom; ++row) {
                    for (int col = left; col < right; ++col) {
                        int dstX = col * 16 - this.cameraX;
                        int dstY = row * 16 - this.cameraY;
                        stage = 1;
                        byte code = this.tileMap[row * this.mapWidth + col];
                        stage = 10;
                        // negative codes mean a mirrored tile
                        int tileId = code >= 0 ? this.tileTable[(code - 1) * 2] : -this.tileTable[(this.absValue(code) - 1) * 2];
                        stage = 2;
                        // A tileSet entry is a 1-based frame in a grid tilesPerRow wide: frame 18
                        // with 16 per row is taken from x 16, y 16.
                        if (this.absValue(tileId) < this.tileSet.length & tileId != 0) {
                            if (tileId > 0) {
                                stage = 3;
                                GameResources.drawSpriteRaw(graphics, (this.tileSet[tileId] - 1) % this.tilesPerRow * 16, (this.tileSet[tileId] - 1) / this.tilesPerRow * 16, 16, 16, dstX, dstY, 0, this.tileImage);
                                ++this.drawnTiles;
                            } else {
                                stage = 4;
                                GameResources.drawSpriteRaw(graphics, (this.tileSet[this.absValue(tileId)] - 1) % this.tilesPerRow * 16, (this.tileSet[this.absValue(tileId)] - 1) / this.tilesPerRow * 16, 16, 16, dstX, dstY, 1, this.tileImage);
                                ++this.drawnTiles;
                            }
                        } else if (tileId <= -this.tileSet.length) {
                            stage = 5;
                            // Layer 1 is drawn before layer 2, so the second layer, the one
                            // drawTile redraws over sprites, lies on top.
                            int meta = 127 - this.absValue(tileId);
                            int[] layers = new int[]{this.tileMeta[meta][1], this.tileMeta[meta][2]};
                            for (int layer = 0; layer < 2; ++layer) {
                                if (layers[layer] > 0) {
                                    GameResources.drawSpriteRaw(graphics, (this.tileSet[layers[layer]] - 1) % this.tilesPerRow * 16, (this.tileSet[layers[layer]] - 1) / this.tilesPerRow * 16, 16, 16, dstX, dstY, 0, this.tileImage);
                                    ++this.drawnTiles;
                                } else if (layers[layer] < 0) {
                                    GameResources.drawSpriteRaw(graphics, (this.tileSet[this.absValue(layers[layer])] - 1) % this.tilesPerRow * 16, (this.tileSet[this.absValue(layers[layer])] - 1) / this.tilesPerRow * 16, 16, 16, dstX, dstY, 1, this.tileImage);
                                    ++this.drawnTiles;
                                }
                            }
                        }
                    }
                }
                return;
            }
            catch (Exception e1) {
                System.out.println(new StringBuffer().append("fillBuffer_A error ").append(e1).append(" debug = ").append(stage).toString());
            }
        }
    }

    /**
     * Pixel to tile column; negative pixels move one further left, so -5 gives -1.
     */
    int tileIndexX(int px) {
        return px < 0 ? px / 16 - 1 : px / 16;
    }

    int tileIndexY(int py) {
        return py < 0 ? py / 16 - 1 : py / 16;
    }

    /**
     * A thin wrapper used wherever tile codes or ids are made positive.
     */
    int absValue(int value) {
        return Math.abs(value);
    }

    /**
     * Works out the visible tiles with a rounded-up end so a partly visible tile is included. For
     * example, cameraX 100 gives columns 6 to 18 (276/16 = 17 with remainder 4, so 18). The range
     * is clamped to the map.
     */
    void computeViewTiles() {
        this.tileStartX = this.cameraX / 16;
        if (this.tileStartX < 0) {
            this.tileStartX = 0;
        }
        this.tileStartY = this.cameraY / 16;
        if (this.tileStartY < 0) {
            this.tileStartY = 0;
        }
        // The end is exclusive, so columns from start to end-1 are drawn.
        this.tileEndX = (this.cameraX + VIEW_W) / 16;
        if ((this.cameraX + VIEW_W) % 16 != 0) {
            ++this.tileEndX;
        }
        if (this.tileEndX > this.mapWidth) {
            this.tileEndX = this.mapWidth;
        }
        this.tileEndY = (this.cameraY + VIEW_H) / 16;
        if ((this.cameraY + VIEW_H) % 16 != 0) {
            ++this.tileEndY;
        }
        if (this.tileEndY > this.mapHeight) {
            this.tileEndY = this.mapHeight;
        }
    }

    /**
     * Returns the odd tileTable slot for the cell, the same for a tile and its mirror since the
     * code's absolute value is used; cells outside the map give 0.
     */
    int tileAt(int tx, int ty) {
        if (tx >= 0 && tx < this.mapWidth && ty >= 0 && ty < this.mapHeight) {
            byte code = this.tileMap[ty * this.mapWidth + tx];
            // The odd slot sits next to the draw id in the even slot of the same pair.
            return this.tileTable[(this.absValue(code) - 1) * 2 + 1];
        }
        return 0;
    }

    /**
     * Applies the player's attack power to every living character (index 1 onwards) and, on levels
     * 3 and 25, every living, present boss enemy whose rectangle overlaps the attack box. It
     * returns whether anything was hit. Kind 2 characters switch to state 10, except in phase 2
     * with a nonzero shield, where comboFlag is set instead; kind 1 characters start blinking.
     * Errors give false.
     */
    boolean attackEnemies(int[] rect) {
        int stage = 0;
        try {
            stage = 1;
            this.hitFlag = false;
            stage = 2;
            // Starting at 1 skips the player; every other slot was built as a BossEnemy in
            // createActors, which makes the casts below valid.
            for (int idx = 1; idx < this.actors.length; ++idx) {
                if (!this.actors[idx].alive) continue;
                stage = 3;
                if (!Sprite.intersects(this.actors[idx].getRect(true), rect)) continue;
                stage = 30;
                this.hitFlag = true;
                ((BossEnemy)this.actors[idx]).takeHit(this.player.getAttackPower());
                // Kind decides the reaction after the damage is taken.
                if (this.actors[idx].kind == 2) {
                    stage = 32;
                    // A shielded kind-2 character in phase 2 keeps its state and only raises
                    // comboFlag.
                    if (((BossEnemy)this.actors[idx]).phase == 2 && ((BossEnemy)this.actors[idx]).shield != 0) {
                        this.comboFlag = true;
                    } else {
                        this.actors[idx].changeState((byte)10);
                    }
                } else if (this.actors[idx].kind == 1) {
                    stage = 31;
                    ((BossEnemy)this.actors[idx]).blinkTimer = 1;
                }
                this.hitFlag = true;
            }
            stage = 10;
            // The levels here are given as literal numbers, while updateWorld and drawMonsters
            // test the bossSheets entries.
            if (GameResources.monsterTable != null && (this.levelId == 3 || this.levelId == 25)) {
                for (int idx = 0; idx < this.enemies.length; ++idx) {
                    if (!this.enemies[idx].alive || !this.enemies[idx].present || !Sprite.intersects(this.enemies[idx].getRect(true), rect)) continue;
                    stage = 11;
                    this.hitFlag = true;
                    this.enemies[idx].takeHit(this.player.getAttackPower());
                    if (this.enemies[idx].kind == 2) {
                        stage = 12;
                        this.enemies[idx].changeState((byte)10);
                    }
                    this.hitFlag = true;
                }
            }
            // hitFlag stays set until the next call, so other code can read the last attack's
            // result.
            return this.hitFlag;
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("attack enemy error  = ").append(e1).append(" aa = ").append(stage).toString());
            return false;
        }
    }

    /**
     * Hurts the player only when its rectangle overlaps and it is vulnerable.
     */
    void hitPlayer(int[] rect, int damage) {
        if (Sprite.intersects(this.player.getRect(true), rect) && this.player.vulnerable) {
            this.player.hurt(damage);
        }
    }

    /**
     * The loading screen is shown before the load starts, and sceneId tells checkFinish what to do
     * once loadingStep reaches 10.
     */
    void changeScene(byte scene) {
        this.changeScreen((byte)6);
        this.resources.startLoad(scene);
        this.sceneId = scene;
    }

    /**
     * Clears shake, the last trigger, the dialog and text paging before a scene change, so none of
     * them carry into the next stage.
     */
    void resetSceneState() {
        this.player.ready = true;
        this.shakeTicks = 0;
        this.shakeCount = 0;
        this.lastTrigger = -1;
        this.player.pendingType = -1;
        this.dialogVisible = false;
        this.textStart = 0;
        this.textLength = 0;
        this.textCount = 0;
        this.pendingLoad = true;
    }

    /**
     * Returns the first non-player character whose rectangle, from getRect(false), overlaps the
     * box, or null when none does or the player is alone.
     */
    BossEnemy findEnemyAt(int[] rect) {
        if (this.actors.length > 1) {
            for (int idx = 1; idx < this.actors.length; ++idx) {
                if (!Sprite.intersects(rect, this.actors[idx].getRect(false))) continue;
                return (BossEnemy)this.actors[idx];
            }
            return null;
        }
        return null;
    }

    /**
     * Finds the first exit rectangle the box overlaps and stores its target level (column 4) and
     * arrival index (column 5); tryConsumeTrigger acts on it at the end of the frame. No overlap
     * leaves both fields unchanged.
     */
    void checkExits(int[] rect) {
        for (int idx = 0; idx < GameResources.exitTable.length; ++idx) {
            int[] doorRect = new int[4];
            for (int sub = 0; sub < 4; ++sub) {
                doorRect[sub] = GameResources.exitTable[idx][sub];
            }
            if (!Sprite.intersects(rect, doorRect)) continue;
            // Both are narrowed to byte, so exit targets must fit in -128..127.
            this.triggerId = (byte)GameResources.exitTable[idx][4];
            this.doorIndex = (byte)GameResources.exitTable[idx][5];
            return;
        }
    }

    /**
     * On level 18, tests all hazardRects except the last three; on level 20, from index 8 to the
     * end; on other levels it returns false. With 11 rectangles, level 18 tests 0–7 and level 20
     * tests 8–10.
     */
    boolean hitsSpecialArea(int[] rect) {
        if (this.levelId == 18) {
            // The last three rectangles are excluded on level 18.
            for (int idx = 0; idx < this.resources.hazardRects.length - 3; ++idx) {
                int[] area = new int[4];
                for (int sub = 0; sub < 4; ++sub) {
                    area[sub] = this.resources.hazardRects[idx][sub];
                }
                if (!Sprite.intersects(rect, area)) continue;
                return true;
            }
            return false;
        }
        if (this.levelId == 20) {
            // Level 20 starts at index 8, so its range overlaps level 18's only when there are
            // fewer than 11 rectangles.
            for (int idx = 8; idx < this.resources.hazardRects.length; ++idx) {
                int[] area = new int[4];
                for (int sub = 0; sub < 4; ++sub) {
                    area[sub] = this.resources.hazardRects[idx][sub];
                }
                if (!Sprite.intersects(rect, area)) continue;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sets the state directly (no setGameState entry work) with the bands at 80 and the step
     * ready, so drawCutBars closes them and, at 0, returns to play through setPendingState. That
     * happens only if the state passed here is 8 or 9.
     */
    void startCutBars(byte state) {
        this.gameState = state;
        this.stepReady = true;
        this.transitionY = 80;
    }

    /**
     * Tests every door, active or not; with no door table it returns false.
     */
    boolean touchesDoor(int[] rect) {
        if (this.doors != null) {
            for (int idx = 0; idx < this.doors.length; ++idx) {
                if (!Sprite.intersects(rect, this.doors[idx].getBounds())) continue;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the first active sprite whose bounds overlap the box, or null; a null array gives
     * null.
     */
    Sprite findActiveAt(int[] rect, Sprite[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; ++idx) {
                if (!sprites[idx].active || !Sprite.intersects(rect, sprites[idx].getBounds())) continue;
                return sprites[idx];
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the first active platform that overlaps the box while the box's top is above the
     * platform's top, so only a body coming from above finds it.
     */
    Platform findPlatformBelow(int[] rect) {
        if (this.platforms != null) {
            for (int idx = 0; idx < this.platforms.length; ++idx) {
                int[] bounds = this.platforms[idx].getBounds();
                // rect[1] >= bounds[1] rejects a box whose top is level with or below the
                // platform's top.
                if (!this.platforms[idx].active || !Sprite.intersects(bounds, rect) || rect[1] >= bounds[1]) continue;
                return this.platforms[idx];
            }
            return null;
        }
        return null;
    }

    /**
     * Returns a save point that the box overlaps now but did not overlap at the previous position,
     * so it reports entering only once. savePoints must not be null, and it is null on levels
     * without save points.
     */
    Interactable findSavePointEntered(int[] rect, int[] previousRect) {
        for (int idx = 0; idx < this.savePoints.length; ++idx) {
            // The second test makes this react to entering, not standing.
            if (!Sprite.intersects(this.savePoints[idx].getBounds(), rect) || Sprite.intersects(this.savePoints[idx].getBounds(), previousRect)) continue;
            return this.savePoints[idx];
        }
        return null;
    }

    /**
     * Type -1 means no marker; when all five markers are busy, the request is dropped.
     */
    void spawnMarker(int x, int y, byte type) {
        if (type != -1) {
            Marker marker = (Marker)this.pickIdleEntity(this.markers);
            if (marker != null) {
                marker.place(x, y, type);
            }
        }
    }

    /**
     * Toggles one object by group: 0 shows or hides a door, 1 pauses or resumes a path platform, 2
     * swaps a belt's direction between 0 and 1.
     */
    void toggleObject(int group, int index) {
        switch (group) {
            case 0: {
                this.doors[index].hidden = !this.doors[index].hidden;
                break;
            }
            case 1: {
                this.platforms[index].paused = !this.platforms[index].paused;
                break;
            }
            case 2: {
                Platform platform = this.belts[index];
                platform.direction = platform.direction == 0 ? (byte)1 : (byte)0;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Replaces the lead with 176 minus the lead, e.g. 100 becomes 76. Facing 1 puts the player at
     * screen x 176 minus the lead and facing 0 at the lead, so if the facing flips at the same
     * time the player keeps its screen position while updateCamera eases the lead back.
     */
    void flipCameraLead() {
        this.cameraLead = (short)(VIEW_W - this.cameraLead);
    }

    /**
     * After a boss fight, refills the player's health and, for each boss level, queues the reward
     * item that flushPendingItem hands over on the next logic tick. Levels 3 and 25 also mark all
     * remaining boss enemies as dead; the others reset the player's action.
     */
    void onBossDefeated() {
        // Health is refilled whatever the level.
        this.player.health = this.player.maxHealth;
        switch (this.levelId) {
            case 3: {
                for (int idx = 0; idx < this.enemies.length; ++idx) {
                    if (!this.enemies[idx].present || !this.enemies[idx].alive) continue;
                    this.enemies[idx].alive = false;
                }
                // pendingItem is handed over by flushPendingItem through setGameState(4).
                this.pendingItem = 3;
                break;
            }
            case 7: {
                this.player.setAction(0, -1, -1);
                this.pendingItem = 5;
                break;
            }
            case 11: {
                this.player.bossActive = false;
                this.player.setAction(0, -1, -1);
                this.pendingItem = 7;
                break;
            }
            case 17: {
                this.player.setAction(0, -1, -1);
                this.pendingItem = 12;
                break;
            }
            case 21: {
                this.player.setAction(0, -1, -1);
                this.pendingItem = 11;
                break;
            }
            case 25: {
                for (int idx = 0; idx < this.enemies.length; ++idx) {
                    if (!this.enemies[idx].present || !this.enemies[idx].alive) continue;
                    this.enemies[idx].alive = false;
                }
                this.pendingItem = 1;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The game loop: while no exit is requested, run input, update and a blocking repaint, then
     * sleep for the rest of a 60 ms frame (at least 1 ms). When the loop ends, the MIDlet is
     * destroyed. Any exception ends the loop and is only logged.
     */
    public void run() {
        try {
            while (!this.exitRequested) {
                // alwaysUpdate is true from the start, so a frame runs on every pass.
                if (this.needsUpdate || this.alwaysUpdate) {
                    this.frameStart = System.currentTimeMillis();
                    this.updateInput();
                    this.updateFrame();
                    this.repaint();
                    // serviceRepaints waits until paint has finished, so updates and painting
                    // never overlap.
                    this.serviceRepaints();
                    this.needsUpdate = false;
                }
                Thread.yield();
                // frameStart now holds the time the frame took.
                this.frameStart = System.currentTimeMillis() - this.frameStart;
                // about 60 ms per frame
                if (this.frameStart < 60L) {
                    // For example, a 45 ms frame sleeps 15 ms, keeping the pace at about 16 frames
                    // per second.
                    Thread.sleep(60L - this.frameStart);
                    continue;
                }
                // Overlong frames still sleep 1 ms, which leaves room for other threads.
                Thread.sleep(1L);
            }
            // Reached only through exitRequested; an exception skips this call.
            Start.midlet.destroyApp(true);
        }
        catch (Exception e1) {
            System.out.println(new StringBuffer().append("run error:").append(e1).toString());
        }
    }
}
