/*
 * Runs a scripted boss of one of three kinds. The constructor loads position, health and a
 * starting pattern from the table its type selects, then each update() ends animation loops,
 * applies motion for its kind, tests player hits in applyMovement, commits the move in
 * moveAndCollide and lets runScript act on the current script step. A script is a row of steps:
 * onTimer advances phase, stores the script step in step and either arms timer/timerLimit or calls
 * changeState, while gotoState resets phase to -1 and picks a new pattern.
 * changeState sets dx, dy2, sequence and the animation buffer that the other methods branch on.
 * applyMovement must run before moveAndCollide, because it writes the target position into nextX
 * and nextY, which moveAndCollide then copies into posX and posY.
 */
package act_02;

import java.util.Vector;

/**
 * Boss enemy driven by scripted behaviour patterns. The three kinds of
 * boss read their scripts and stats from different data tables.
 */
public class BossEnemy extends Character {

    // -- State table -----------------------------------------------------
    static final byte STATE_STAND = 0;
    static final byte STATE_RUN   = 1;
    static final byte STATE_JUMP  = 2;
    /**
     * STATE_JUMP and STATE_FALL are compared with pattern, the current script pattern, for kind 2 in
     * runScript. STATE_FALL also serves as the label for kind 3 in the switches of update,
     * runScript and resolveCollision, so changing its value moves those branches as well.
     */
    static final byte STATE_FALL  = 3;

    // -- Script command codes --------------------------------------------
    static final byte CMD_VOLLEY = 50;
    /**
     * These codes are matched against step[0], the first entry of a script step. onTimer arms the
     * timer window of most of them, runScript does their per-frame work, and isReady returns false
     * for nearly all of them, so such steps end only through the onTimer or gotoState calls made
     * inside runScript.
     */
    static final byte CMD_FACE_PLAYER = 51;
    static final byte CMD_FAN = 53;
    static final byte CMD_AMBUSH = 54;
    static final byte CMD_STREAM = 55;
    static final byte CMD_TELEPORT = 56;
    static final byte CMD_VANISH = 57;
    static final byte CMD_RAIN = 58;
    static final byte CMD_ROUTE = 59;
    static final byte CMD_PATTERN_10 = 60;
    static final byte CMD_PATTERN_13 = 62;
    static final byte CMD_AIM = 63;
    static final byte CMD_HOLD = 64;

    // -- Event codes -----------------------------------------------------
    static final byte EVENT_CODE_1  = 1;
    static final byte EVENT_CODE_2  = 2;
    static final byte EVENT_CODE_3  = 3;
    static final byte EVENT_CODE_4  = 4;
    static final byte EVENT_CODE_5  = 5;
    static final byte EVENT_CODE_6  = 6;
    static final byte EVENT_CODE_7  = 7;
    static final byte EVENT_CODE_8  = 8;
    static final byte EVENT_CODE_9  = 9;
    static final byte EVENT_CODE_10 = 10;
    static final byte EVENT_CODE_11 = 11;
    static final byte EVENT_CODE_12 = 12;
    static final byte EVENT_CODE_13 = 13;
    static final byte EVENT_CODE_14 = 14;
    static final byte EVENT_CODE_15 = 15;
    static final byte EVENT_CODE_16 = 16;
    static final byte EVENT_CODE_17 = 17;

    // -- Sub-action codes ------------------------------------------------
    static final byte SUBACTION_CODE_1  = 1;
    static final byte SUBACTION_CODE_2  = 2;
    static final byte SUBACTION_CODE_3  = 3;
    static final byte SUBACTION_CODE_4  = 4;
    static final byte SUBACTION_CODE_5  = 5;
    static final byte SUBACTION_CODE_6  = 6;
    static final byte SUBACTION_CODE_7  = 7;
    static final byte SUBACTION_CODE_8  = 8;
    static final byte SUBACTION_CODE_9  = 9;
    static final byte SUBACTION_CODE_10 = 10;
    static final byte SUBACTION_CODE_11 = 11;
    static final byte SUBACTION_CODE_12 = 12;

    static final byte EVENT_CODE_21    = 21;
    static final byte SPECIAL_CODE_7  = 7;

    static final byte EVENT_CODE_18 = 18;
    static final byte EVENT_CODE_19 = 19;
    static final byte SPECIAL_CODE_10 = 10;

    // -- Movement codes --------------------------------------------------
    static final byte MOVE_CODE_1 = 1;
    static final byte MOVE_CODE_2 = 2;
    static final byte MOVE_CODE_3 = 3;
    static final byte MOVE_CODE_4 = 4;
    static final byte MOVE_CODE_5 = 5;

    static final byte MOVE_CODE_0 = 0;
    static final byte MOVE_CODE_1_ALT = 1;
    static final byte MOVE_CODE_2_ALT = 2;
    static final byte MOVE_CODE_50 = 50;
    static final byte MOVE_CODE_60 = 60;

    // ======================================================================
    //  Instance state
    // ======================================================================

    byte stance;
    /**
     * Counts animation loops in sequence 1 for kind-2 facings 0, 4 and 5, using a post-increment
     * test. With threshold 1 the values 0 and 1 fail and 2 passes, so a bullet leaves on every
     * third loop. With threshold 10 it leaves on every twelfth loop, and the counter then resets
     * to 0.
     */
    byte frameCounter;
    /**
     * Row of hitBoxes used by getHitBox, read from monsterTable column 4 for kind 2. A value of 3
     * selects the null row, so getHitBox returns null and runScript skips the player-overlap
     * switching.
     */
    byte hitBoxRow;
    /**
     * For kind 2 this selects the outer row of monsterPatterns that onTimer reads its script from, and
     * it decides the follow-up action when a sequence-10 animation ends in update.
     */
    byte attackMode = 0;

    /**
     * Row of personAttacks that supplies attackType (column 0) and maxY (column 1) during kind-2
     * construction.
     */
    byte caseIndex = 0;
    byte hitRange;
    byte phase2;
    /**
     * For kind 1 this holds the constructor index and picks the row of GameResources.actionMap that
     * changeState uses to turn an action number into an animation index. CMD_ROUTE also uses it
     * to choose the pattern to jump to.
     */
    byte stateRow;
    byte stateDuration;
    byte shield;
    /**
     * Stays -1 unless the kind-2 constructor reads it from personAttacks; reduceHealth only rolls a drop
     * when it is not -1.
     */
    byte attackType = -1;

    /**
     * Multiplier for the sine-table velocity in the homing code: dx = speed * sineTable[a] >> 6,
     * so with an entry of 32 a speed of 8 gives 8*32/64 = 4 pixels.
     */
    short speed;
    /**
     * knockbackX and knockbackY are loaded by script command 7 and used once by changeState(7),
     * which copies them into dx and dy2 and then zeroes them.
     */
    short knockbackX;
    short knockbackY;
    /**
     * Per-frame increase of dy2 while a kind-1 boss is in sequence 7; script command 7 overwrites
     * it with step[3].
     */
    short accel = 3;

    /**
     * Position before this frame's move, saved in applyMovement. isReady compares prevX with posX
     * to tell whether the boss stepped across its target x.
     */
    int prevX;
    int prevY;
    /**
     * Set to the boss's own posX when kind 2 starts action 2. isReady
     * code 2 compares the distance travelled from it with the distance left to the player.
     */
    int chargeStartX;
    /**
     * savedX and savedY hold the spot stored just before a hide action (11), so CMD_AMBUSH can
     * put the boss back there at timer 36.
     */
    int savedX;
    int savedY;
    /**
     * Speed of the sequence-15 dash. CMD_AIM and the end of a sequence-15 loop set it to 6,
     * and update raises it by 2 before each move.
     */
    int dashSpeed;
    int startX;
    int startY;
    /**
     * Direction index shared between steps: CMD_AIM and the kind-3 code 50 store an aim here,
     * and later steps (sequence 15, kind-3 code 60) move along it, so the boss keeps the aim it
     * had when the index was computed.
     */
    int angleIndex;

    /**
     * dx and dy2 are the per-frame velocity. applyMovement adds them to posX and posY to form the
     * target position, and changeState, applyAcceleration and the homing code rewrite them.
     */
    int dx;
    int dy2;

    /**
     * Bullets made by CMD_RAIN. The list is emptied and refilled at timer 2 so that the
     * timer-15 loop changes speedStep only on that volley.
     */
    Vector projectiles = new Vector();

    /**
     * Kind-2 script for pattern 3, taken from extraScripts[index]. onTimer reads it, and its length,
     * only while pattern is 3; for other kinds it stays null.
     */
    short[][] extraScript = null;

    // ======================================================================
    //  Static tables
    // ======================================================================

    /** Predefined position pairs for boss teleport placements. */
    static final short[] fieldPositions = {
        16,  96,
        191, 100,
        16,  160,
        192, 160,
        -1,  -1,
        -1,  -1
    };

    /**
     * Ten offsets used in pairs by script command 8 with stance 10. Entry w is an x offset from
     * cameraX and entry w+5 an extra upward offset, so w = 0 drops a bullet at cameraX+24,
     * posY-104-30.
     */
    short[] laneOffsets = {
        24, 147, 85, 45, 114, 30, 90, 110, 140, 160
    };

    /**
     * Two rows of seven angle codes handed to Bullet.create by CMD_FAN. Row 0 is used when the
     * facing flag is 1 and row 1 otherwise, and entries line up with fanTimes by index.
     */
    byte[][] fanAngles = {
        {36, 38, 0,  2,  4,  6, 8},
        {24, 22, 20, 18, 16, 14, 12}
    };

    /**
     * Timer value at which the matching fanAngles entry fires. Because all seven are 20,
     * CMD_FAN releases its whole fan on the single frame where timer equals 20.
     */
    byte[] fanTimes = {
        20, 20, 20, 20,
        20, 20, 20
    };

    /**
     * Each row is {x offset, y offset, width, height, fifth value}; getHitBox reads only the first
     * four, indexed by hitBoxRow. Row 3 is null, so a boss with hitBoxRow 3 has no hit box.
     */
    static final short[][] hitBoxes = {
        {15, -43, 20, 54, 20},
        {15, -43, 70, 54, 30},
        {15, -43, 70, 54, 30},
        null,
        {0, -20, 30, 150, 50},
        {15, -23, 70, 20, 50}
    };

    /** Per boss: pairs of (finished pattern, next pattern). */
    static final byte[][] routeTable = {
        {1, 2},
        {1, 3},
        {5, 4},
        {1, 6},
        {12, 13}
    };

    // ======================================================================
    //  Fields
    // ======================================================================

    int blinkTimer       = 0;
    Platform animator;

    /**
     * playerX and playerY are a snapshot of the player position that CMD_AIM takes before
     * computing angleIndex, so the aim is fixed at that moment.
     */
    int  playerX;
    int  playerY;

    // ======================================================================
    //  Constructor
    // ======================================================================

    /**
     * Constructs a boss enemy based on the given type and data index.
     *
     * @param type  1, 2 or 3; selects the data table the boss is read from
     * @param index index into the corresponding data table
     */
    public BossEnemy(int type, int index) {
        super();
        // Any exception during setup, such as an index outside a table, is caught and printed,
        // which leaves the boss only partly set up.
        try {
            short[] thisInfo = null;
            switch (type) {
                case 1:
                    kind = 1;
                    // Kind-1 rows: columns 0 and 1 give the position (read after the switch), 2
                    // the starting pattern, 3 health (hitPoints), 4 the value reduceHealth subtracts
                    // from every hit (defence), 5 hitRange and 8 the animation set; onTimer matches
                    // column 6 against levelId.
                    thisInfo = GameResources.personStats[index];
                    pattern = thisInfo[2];
                    hitPoints = thisInfo[3];
                    defence = thisInfo[4];
                    hitRange = (byte) thisInfo[5];
                    // flags becomes 1 when the player's flags is 0, otherwise 0.
                    flags = (byte) (Sprite.game.player.flags == 0 ? 1 : 0);
                    state = (byte) thisInfo[8];
                    // stance keeps the original animation set. Later code tests it for
                    // stance-specific effects: stance 2 shakes the screen in sequence 8, stance 10
                    // drops bullets on command 8, and both stances keep the boss from starting to
                    // fall.
                    stance = (byte) state;
                    stateRow = (byte) index;
                    stateDuration = 20;
                    break;

                case 2:
                    kind = 2;
                    thisInfo = GameResources.monsterTable[index];
                    // facing holds the kind-2 variant read from column 8. Values 0 to 5 all run
                    // the same setup, while any other value skips it, leaving hitPoints, the script and
                    // the animation buffer unset.
                    facing = (byte) thisInfo[8];
                    switch (facing) {
                        case 0:
                            hitPoints = thisInfo[2];
                            minX = thisInfo[3];
                            hitBoxRow = (byte) thisInfo[4];
                            attackMode = (byte) thisInfo[5];
                            caseIndex = (byte) thisInfo[6];
                            attackType = (byte) GameResources.personAttacks[caseIndex][0];
                            maxY = GameResources.personAttacks[caseIndex][1];
                            state = thisInfo[7];
                            extraScript = GameResources.extraScripts[index];
                            // state has to be assigned before this call, because changeState
                            // indexes GameResources.drawActions[state] to load the idle animation.
                            changeState((byte) 0);
                            // Kind-2 bosses start on pattern 3, the one onTimer reads from
                            // extraScript rather than monsterPatterns.
                            pattern = 3;
                            phase2 = 2;
                            stateDuration = 10;
                            break;
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                            hitPoints = thisInfo[2];
                            minX = thisInfo[3];
                            hitBoxRow = (byte) thisInfo[4];
                            attackMode = (byte) thisInfo[5];
                            caseIndex = (byte) thisInfo[6];
                            attackType = (byte) GameResources.personAttacks[caseIndex][0];
                            maxY = GameResources.personAttacks[caseIndex][1];
                            state = thisInfo[7];
                            extraScript = GameResources.extraScripts[index];
                            changeState((byte) 0);
                            pattern = 3;
                            phase2 = 2;
                            stateDuration = 10;
                            break;
                        case 2:
                            hitPoints = thisInfo[2];
                            minX = thisInfo[3];
                            hitBoxRow = (byte) thisInfo[4];
                            attackMode = (byte) thisInfo[5];
                            caseIndex = (byte) thisInfo[6];
                            attackType = (byte) GameResources.personAttacks[caseIndex][0];
                            maxY = GameResources.personAttacks[caseIndex][1];
                            state = thisInfo[7];
                            extraScript = GameResources.extraScripts[index];
                            changeState((byte) 0);
                            pattern = 3;
                            phase2 = 2;
                            stateDuration = 10;
                            break;
                        default:
                            break;
                    }
                    present = false;
                    break;

                case 3:
                    kind = 3;
                    // Kind 3 reads flyerTable: column 2 health, 3 minX, 5 maxY and 7 the animation
                    // set. startX and startY copy posX and posY before the shared lines below set
                    // the position from the table.
                    thisInfo = GameResources.flyerTable[index];
                    startX = posX;
                    startY = posY;
                    hitPoints = thisInfo[2];
                    minX = thisInfo[3];
                    maxY = thisInfo[5];
                    state = thisInfo[7];
                    flags = (byte) (Sprite.game.player.flags == 0 ? 1 : 0);
                    pattern = 0;
                    // Kind 3 starts its script here, and the lines after the switch reset phase to
                    // -1 and call onTimer again, so the script begins at step 0 a second time.
                    phase = -1;
                    changeState((byte) 0);
                    onTimer();
                    active = true;
                    enabled = true;
                    break;

                default:
                    break;
            }
            // For a type other than 1 to 3, thisInfo is still null here, so this line throws and
            // the catch reports it.
            posX = thisInfo[0];
            posY = thisInfo[1];
            // phase is -1 so that the increment in onTimer lands on step 0 of the starting
            // pattern.
            phase = -1;
            onTimer();
            active = true;
        } catch (Exception ex) {
            System.out.println("boss init error = " + ex);
        }
    }

    // ======================================================================
    //  Helpers
    // ======================================================================

    /**
     * Returns 1 when this boss is to the right of the player, otherwise -1.
     *
     * @return 1 or -1
     */
    int facingPlayer() {
        // changeState(3) for kind 1 uses this directly as dx, so the boss moves one pixel per
        // frame in the direction that points from the player to the boss.
        return (posX > Sprite.game.player.posX ? 1 : -1);
    }

    /**
     * Switches to the given action, setting the velocity and animation
     * that belong to it.
     *
     * @param nextState the action to switch to
     */
    void changeState(byte nextState) {
        // Animation index to load. Kind 1 maps it through actionMap; kinds 2 and 3 use nextState
        // itself.
        byte node = 0;
        switch (kind) {
            case 1:
                // A -1 entry means this row has no animation for the action. The method then
                // returns before it changes velocity, sequence or buffer, so the current action
                // goes on.
                if (GameResources.actionMap[stateRow][nextState] == -1) {
                    return;
                }
                switch (nextState) {
                    case 1:
                        dx = applyFacing(9);
                        dy2 = 0;
                        break;
                    case 2:
                        dx = applyFacing(4);
                        dy2 = 0;
                        break;
                    case 3:
                        dy2 = -4;
                        // Action 3 for kind 1 rises 4 pixels per frame while drifting with
                        // facingPlayer(); isReady code 3 ends it once posY reaches the target in
                        // step[1].
                        dx = facingPlayer();
                        break;
                    case 4:
                        dx = 0;
                        dy2 = 1;
                        break;
                    case 5:
                    case 16:
                        dx = 0;
                        dy2 = 0;
                        break;
                    case 7:
                        // Command 7 in onTimer loads knockbackX and knockbackY just before it
                        // calls changeState(7); they are zeroed here so the values are used only
                        // once.
                        dx = applyFacing(knockbackX);
                        dy2 = knockbackY;
                        knockbackY = 0;
                        knockbackX = 0;
                        break;
                    case 8:
                        dx = 0;
                        break;
                    case 12:
                        enabled = true;
                        break;
                    case 13:
                        dx = 0;
                        break;
                    case 17:
                        // Starting blinkTimer at 1 arms updateBlink, which toggles enabled for the
                        // next frames; the code after the switch plays this action as sequence 1.
                        blinkTimer = 1;
                        break;
                    default:
                        dy2 = 0;
                        dx = 0;
                        break;
                }
                node = GameResources.actionMap[stateRow][nextState];
                break;
            case 2:
                switch (nextState) {
                    case 0:
                        dx = 0;
                        dy2 = 0;
                        break;
                    case 2:
                        dx = applyFacing(3);
                        dy2 = 0;
                        // The starting x is saved so that isReady code 2 can end the charge once
                        // the boss has covered half of the starting gap to the player.
                        chargeStartX = posX;
                        break;
                    case 3:
                        // On levels 3 and 25 the kind-2 walk moves 1 pixel per frame instead of 2.
                        if (Sprite.game.levelId == 3
                                || Sprite.game.levelId == 25) {
                            dx = applyFacing(1);
                            dy2 = 0;
                            break;
                        } else {
                            dx = applyFacing(2);
                            dy2 = 0;
                            break;
                        }
                    case 4:
                        dx = 0;
                        dy2 = 1;
                        break;
                    case 5:
                        // The default label comes first but is still used for every facing except
                        // 4. Facing 4 gets a higher jump (-10) and keeps its current dx.
                        switch (facing) {
                            default:
                                dx = applyFacing(4);
                                dy2 = -6;
                                break;
                            case 4:
                                dy2 = -10;
                                break;
                        }
                        sequence = 5;
                        break;
                    case 6:
                        dy2 = -10;
                        break;
                    case 7:
                        dx = applyFacing(3);
                        dy2 = 0;
                        break;
                    case 8:
                        dx = -applyFacing(1);
                        dy2 = -4;
                        sequence = 8;
                        break;
                    case 10:
                        enabled = true;
                        break;
                    case 11:
                        dx = 0;
                        break;
                    default:
                        dy2 = 0;
                        dx = 0;
                        break;
                }
                node = nextState;
                break;
            case 3:
                switch (nextState) {
                    case 0:
                        dx = 0;
                        break;
                    case 2:
                        dx = -applyFacing(1);
                        dy2 = -4;
                        sequence = 2;
                        break;
                    default:
                        break;
                }
                node = nextState;
                break;
            default:
                break;
        }

        // Action 17 is played as sequence 1, so update, updateSprite and resolveCollision treat it
        // as sequence 1 (contact damage included), while its animation still comes from actionMap
        // entry 17.
        if (nextState == 17) {
            sequence = 1;
        } else {
            sequence = nextState;
        }

        // The buffer is reloaded and frameIndex reset even when nextState equals the current
        // action, so calling changeState always restarts the animation from its first frame.
        buffer = GameResources.drawActions[state][node];
        frameIndex = 0;
        frame = buffer[frameIndex];
    }

    // ======================================================================
    //  Per-kind behaviour scripts
    // ======================================================================

    /**
     * Dispatches to the appropriate behavior script based on {@code kind}.
     */
    void runScript() {
        // Called once per update after physics. Kind 1 runs the script commands of the current step,
        // kind 2 swaps between patterns 2 and 3 by player overlap, and kind 3 turns toward the
        // player.
        switch (kind) {
            case 1:
                try {
                    switch (step[0]) {
                        case 3:
                            // Step 3: at timer 20 the boss saves its position and plays the hide
                            // action (11); at timer 25 it reappears at (100, 100) with action 12
                            // and moves on to the next step.
                            switch (timer) {
                                case 20:
                                    savedX = posX;
                                    savedY = posY;
                                    changeState((byte) 11);
                                    break;
                                case 25:
                                    posX = 100;
                                    posY = 100;
                                    changeState((byte) 12);
                                    onTimer();
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case CMD_VOLLEY:
                            // Levels 3, 17 and 25 fire a three-way volley with step[1] as the
                            // spread parameter; other levels fire nothing. onTimer follows at once
                            // in every case, so this step lasts one frame.
                            switch (Sprite.game.levelId) {
                                case 3:
                                    fireShots(1, step[1]);
                                    break;
                                case 17:
                                    fireShots(2, step[1]);
                                    break;
                                case 25:
                                    fireShots(3, step[1]);
                                    break;
                            }
                            onTimer();
                            break;

                        case CMD_FACE_PLAYER:
                            // The facing flag becomes 1 when the player is to the right, matching
                            // getHitBox, which mirrors boxes only for flag 0.
                            if (Sprite.game.player.posX > posX) {
                                setFlags((byte) 0, (byte) 1);
                            } else {
                                setFlags((byte) 0, (byte) 0);
                            }
                            onTimer();
                            break;

                        case CMD_FAN: {
                            // onTimer already set the facing from step[1] and armed a 60-tick
                            // window; every fanAngles entry whose fanTimes value equals the
                            // current timer is fired from 13 pixels ahead and 35 up.
                            byte[] attack = getFacing((byte) 0) == 1 ? fanAngles[0] : fanAngles[1];
                            for (int ig = 0; ig < fanTimes.length; ig++) {
                                if (timer == fanTimes[ig]) {
                                    Bullet.create(
                                            attack[ig],
                                            6,
                                            2,
                                            posX + applyFacing(13),
                                            posY - 35,
                                            1,
                                            0,
                                            Sprite.game.enemyShots);
                                }
                            }
                            if (timer > timerLimit) {
                                onTimer();
                            }
                            break;
                        }

                        case CMD_AMBUSH:
                            // Timeline over a 60-tick window: 10 save spot and hide, 20 reappear
                            // 30 pixels behind the player facing the same way, 24 play action 9,
                            // 30 hide again, 36 return to the saved spot. The case order has no
                            // effect since each timer value matches one label.
                            switch (timer) {
                                default:
                                    break;
                                case 20:
                                    if (Sprite.game.player.getFacing((byte) 0) == 1) {
                                        posX = Sprite.game.player.posX - 30;
                                        setFlags((byte) 0, (byte) 1);
                                    } else {
                                        posX = Sprite.game.player.posX + 30;
                                        setFlags((byte) 0, (byte) 0);
                                    }
                                    posY = Sprite.game.player.posY;
                                    changeState((byte) 12);
                                    break;
                                case 10:
                                    savedX = posX;
                                    savedY = posY;
                                    changeState((byte) 11);
                                    break;
                                case 24:
                                    changeState((byte) 9);
                                    break;
                                case 30:
                                    changeState((byte) 11);
                                    break;
                                case 36:
                                    posX = savedX;
                                    posY = savedY;
                                    changeState((byte) 12);
                                    break;
                            }
                            if (timer > timerLimit) {
                                onTimer();
                            }
                            break;

                        case CMD_STREAM:
                            // Fires one aimed bullet on every runScript call, with the aim
                            // recomputed from the player each time, until timer passes timerLimit;
                            // onTimer set that limit from step[1], so step[1] = 30 means about
                            // thirty bullets.
                            int codeA = GameResources.computeAngle(Sprite.game.player.posX - posX,
                                    Sprite.game.player.posY - posY);
                            Bullet.create(
                                    codeA,
                                    10,
                                    2,
                                    posX + applyFacing(13),
                                    posY - 35,
                                    1,
                                    2,
                                    Sprite.game.enemyShots);
                            if (timer > timerLimit) {
                                onTimer();
                            }
                            break;

                        case CMD_TELEPORT:
                            // Teleport: hide at timer 10, reappear at (step[1], step[2]) at
                            // timer 20, then advance once timer passes the 30-tick limit.
                            switch (timer) {
                                default:
                                    break;
                                case 10:
                                    changeState((byte) 11);
                                    break;
                                case 20:
                                    posX = step[1];
                                    posY = step[2];
                                    changeState((byte) 12);
                                    break;
                            }
                            if (timer > timerLimit) {
                                onTimer();
                            }
                            break;

                        case CMD_VANISH:
                            // At timer 2 the boss spawns a blast and hides. When the 15-tick
                            // window ends it reappears at a random placement.
                            switch (timer) {
                                default:
                                    break;
                                case 2:
                                    Blast.spawn(posX, posY, 1, 13, 1);
                                    changeState((byte) 11);
                                    break;
                            }
                            if (timer > timerLimit) {
                                changeState((byte) 12);
                                // If randomInt(6) yields 0 to 5, the offset is one of 0, 2, 4, 6,
                                // 8, 10. Offsets 0 to 6 are the four fixed x, y pairs; 8 and 10
                                // reach the -1 pairs, so the boss is put 30 pixels right of the
                                // player and switched to pattern 7.
                                int fallback = GameResources.randomInt(6) * 2;
                                if (fallback != 8 && fallback != 10) {
                                    posX = fieldPositions[fallback];
                                    posY = fieldPositions[fallback + 1];
                                    onTimer();
                                } else {
                                    posX = Sprite.game.player.posX + 30;
                                    posY = Sprite.game.player.posY;
                                    gotoState(7);
                                }
                            }
                            break;

                        case CMD_RAIN:
                            // At timer 2 six bullets are made: even ii starts at y 208 and odd ii
                            // at y 0, each at a random camera-relative x plus ii*30. At timer 15
                            // every stored bullet gets speedStep 20. Null results from
                            // Bullet.create are not stored.
                            switch (timer) {
                                default:
                                    break;
                                case 15:
                                    for (int xRand = 0; xRand < projectiles.size(); xRand++) {
                                        Bullet b = (Bullet) projectiles.elementAt(xRand);
                                        b.speedStep = 20;
                                    }
                                    break;
                                case 2:
                                    projectiles.removeAllElements();
                                    for (int ii = 0; ii < 6; ii++) {
                                        Bullet b = null;
                                        // One random x per bullet, offset from the camera's left
                                        // edge, so the volley always falls inside the current
                                        // view.
                                        int cameraX = GameResources.randomInt(GameCanvas.VIEW_W) + Sprite.game.cameraX;
                                        if (ii % 2 == 0) {
                                            b = Bullet.create(10, 0,
                                                    1,
                                                    cameraX
                                                    + ii * 30,
                                                    GameCanvas.VIEW_H, 1, 0, Sprite.game.enemyShots);
                                        } else {
                                            b = Bullet.create(30, 0,
                                                    2, cameraX + ii * 30, 0, 1, 0,
                                                    Sprite.game.enemyShots);
                                        }
                                        if (b != null) {
                                            projectiles.addElement(b);
                                        }
                                    }
                                    break;
                            }
                            if (timer > timerLimit) {
                                onTimer();
                            }
                            break;

                        case CMD_ROUTE:
                            // At timer 3 the boss jumps to a pattern chosen by stateRow: rows 0
                            // and 5 go to 9, row 1 to 3 and row 4 to 11. This case never calls
                            // onTimer itself.
                            switch (stateRow) {
                                default:
                                    break;
                                case 1:
                                    if (timer == 3) {
                                        gotoState(3);
                                    }
                                    break;
                                case 5: // fall through
                                case 0:
                                    if (timer == 3) {
                                        gotoState(9);
                                    }
                                    break;
                                case 4:
                                    if (timer == 3) {
                                        gotoState(11);
                                    }
                                    break;
                            }
                            break;

                        case CMD_PATTERN_10:
                            // Both commands switch pattern at once; gotoState loads the first step
                            // of the new pattern in the same frame.
                            gotoState(10);
                            break;

                        case CMD_PATTERN_13:
                            gotoState(13);
                            break;
                    }
                } catch (Exception ex) {
                    System.out.println("boss1 error ex = " + ex + " demoInfo[0] = " + step[0]);
                }
                break;

            case 2:
                // Kind 2 moves to pattern 3 when the player leaves the hit box during pattern 2,
                // and back to pattern 2 when the player enters it during pattern 3. Without a hit
                // box (hitBoxRow 3) neither switch happens.
                switch (pattern) {
                    default:
                        break;
                    case STATE_JUMP:
                        if (getHitBox() == null) {
                            break;
                        }
                        if (!Sprite.intersects(getHitBox(), Sprite.game.player.getRect(true))) {
                            gotoState(3);
                        }
                        break;
                    case STATE_FALL:
                        if (getHitBox() == null) {
                            break;
                        }
                        if (Sprite.intersects(getHitBox(), Sprite.game.player.getRect(true))) {
                            gotoState(2);
                        }
                        break;
                }

                break;

            case STATE_FALL:
                // The inner switch has only a default label, so kind 3 does nothing more here than
                // turn toward the player.
                faceTowardPlayer();
                switch (pattern) {
                    default:
                        break;
                }

                break;
        }
    }

    // ======================================================================
    //  Per-frame logic
    // ======================================================================

    /**
     * Updates the damage-blink effect. Called each frame by {@link #update()}.
     */
    void updateBlink() {
        // blinkTimer 0 means no blink. Once changeState(17) sets it to 1, each call increments it
        // and sets enabled on even counts and clears it on odd counts. On reaching 30, after 29
        // calls, enabled is restored and the game's comboFlag is cleared.
        if (blinkTimer == 0) {
            return;
        }
        blinkTimer++;
        if (blinkTimer % 2 == 0) {
            enabled = true;
        } else {
            enabled = false;
        }
        if (blinkTimer >= 30) {
            blinkTimer = 0;
            enabled = true;
            Sprite.game.comboFlag = false;
        }
    }

    /**
     * Main per-frame update. Dispatches to the appropriate sub-update
     * based on {@code kind}, handles the blink effect, applies physics,
     * and checks collisions.
     */
    void update() {
        try {
            // reduceHealth clears alive on death, so from then on nothing in update runs, not
            // even physics or the script.
            if (!alive) {
                return;
            }
            // boundary is the last valid frame index. When frameIndex has moved past it, an
            // animation loop has ended; frameIndex goes back to 0 and the follow-up is chosen by
            // sequence.
            int boundary = buffer.length - 1;
            switch (kind) {
                case 1:
                    if (frameIndex > boundary) {
                        frameIndex = 0;
                        // Kind-1 follow-ups: sequences 9 and 12 return to idle, 11 ends with
                        // enabled cleared (the hide), and 15 resets the dash speed to 6.
                        switch (sequence) {
                            default:
                                break;
                            case 9:
                                changeState((byte) 0);
                                break;
                            case 11:
                                enabled = false;
                                break;
                            case 12:
                                changeState((byte) 0);
                                break;
                            case 15:
                                dashSpeed = 6;
                                break;
                        }
                    }
                    updateBlink();
                    frame = buffer[frameIndex];
                    // Sequence 14 homes on a point 30 added to the player's y, re-aiming every
                    // frame at speed 8. The second sine entry, taken 10 places further round a
                    // cycle of 40, gives the other axis, and >> 6 divides by 64.
                    if (sequence == 14) {
                        speed = 8;
                        angleIndex = GameResources.computeAngle(Sprite.game.player.posX - posX,
                                Sprite.game.player.posY + 30 - posY);
                        dx = speed * GameResources.sineTable[angleIndex] >> 6;
                        dy2 = speed * GameResources.sineTable[(angleIndex + 10) % 40] >> 6;
                        posX += dx;
                        posY += dy2;
                    }
                    // The dash speed is raised by 2 before each move and then set back to 7. It
                    // starts at 6, so the first frame moves at 8 and every later frame at 9,
                    // always along the fixed angleIndex.
                    if (sequence == 15) {
                        dashSpeed += 2;
                        dx = dashSpeed * GameResources.sineTable[angleIndex] >> 6;
                        dy2 = dashSpeed * GameResources.sineTable[(angleIndex + 10) % 40] >> 6;
                        posX += dx;
                        posY += dy2;
                        dashSpeed = 7;
                    }
                    // Frame 6 of sequence 9 shakes the screen on every loop of that animation.
                    if (sequence == 9
                            && frame == 6) {
                        Sprite.game.setShake(0, 2, 0, 30);
                    }
                    if (sequence == 8) {
                        switch (stance) {
                            default:
                                break;
                            case 2:
                                if (frame != 4) {
                                    break;
                                }
                                Sprite.game.setShake(0, 2, 0, 30);
                                if (GameResources.monsterTable == null) {
                                    break;
                                }
                                // Stance 2 at frame 4 of sequence 8 spawns a blast on every enemy
                                // whose present is false, then sets present and alive on it. The loop
                                // expects Sprite.game.enemies to hold at least
                                // GameResources.monsterTable.length entries.
                                for (int ig = 0; ig < GameResources.monsterTable.length; ig++) {
                                    if (!Sprite.game.enemies[ig].present) {
                                        Blast.spawn(Sprite.game.enemies[ig].posX, Sprite.game.enemies[ig].posY,
                                                1, 13, 1);
                                        Sprite.game.enemies[ig].present = true;
                                        Sprite.game.enemies[ig].alive = true;
                                    }
                                }
                                break;
                        }
                    }
                    break;

                case 2:
                    try {
                        if (frameIndex > boundary) {
                            frameIndex = 0;
                            // For kind 2 the variant in facing decides what follows the end of an
                            // animation loop. Facings 0 and 2 to 5 have their own branches, so the
                            // default branch serves facing 1 and any other value.
                            switch (facing) {
                                default:
                                    switch (sequence) {
                                        default:
                                            break;
                                        case 1:
                                        case 5: // fall through
                                        case 6: // fall through
                                        case 7: // fall through
                                        case 18: // fall through
                                        case 19:
                                            changeState((byte) 0);
                                            break;
                                        case 10:
                                            switch (facing) {
                                                default:
                                                    break;
                                                case 1:
                                                    if (attackMode == 0) {
                                                        changeState((byte) 3);
                                                        break;
                                                    } else {
                                                        changeState((byte) 0);
                                                    }
                                                    break;
                                            }
                                            break;
                                        case 12:
                                            enabled = false;
                                            break;
                                    }
                                    break;
                                case 0:
                                    switch (sequence) {
                                        default:
                                            break;
                                        case 1:
                                            int i = GameResources.computeAngle(Sprite.game.player.posX - posX,
                                                    Sprite.game.player.posY - posY);
                                            // Facing 0 fires an aimed bullet on every third loop
                                            // of sequence 1 and moves on a script step on every
                                            // loop.
                                            if (frameCounter++ > (byte) 1) {

                                                Bullet.create(i,
                                                        7,
                                                        1,
                                                        posX + applyFacing(13),
                                                        posY - 18, 1, 7, Sprite.game.enemyShots);
                                                frameCounter = 0;
                                            }
                                            onTimer();
                                            break;
                                        case 10:
                                            changeState((byte) 0);
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (sequence) {
                                        default:
                                            break;
                                        case 1:
                                            Bullet.create(GameResources.computeAngle(Sprite.game.player.posX - posX,
                                                    Sprite.game.player.posY - posY), 7, 1, posX + applyFacing(13),
                                                    posY - 16,
                                                    1, 3,
                                                    Sprite.game.enemyShots);
                                            onTimer();
                                            break;
                                        case 5: // fall through
                                        case 6:
                                            changeState((byte) 0);
                                            break;
                                        case 10:
                                            // After sequence 10, attackMode 1 starts the walk
                                            // action 3 and every other mode returns to idle; mode
                                            // 3 also clears vertical speed.
                                            switch (attackMode) {
                                                default:
                                                    changeState((byte) 0);
                                                    break;
                                                case 1:
                                                    changeState((byte) 3);
                                                    break;
                                                case 2:
                                                    changeState((byte) 0);
                                                    break;
                                                case 3:
                                                    changeState((byte) 0);
                                                    dy2 = 0;
                                                    break;
                                            }
                                            break;
                                    }
                                    break;
                                case 3:
                                    // Facing 3 stops updating once nextX, the x target from the
                                    // previous applyMovement, is 0 or less.
                                    if (nextX <= 0) {
                                        alive = false;
                                    }
                                    switch (sequence) {
                                        default:
                                            break;
                                        case 1:
                                            int i = GameResources.computeAngle(Sprite.game.player.posX - posX,
                                                    Sprite.game.player.posY - posY);
                                            speed = 5;
                                            // The homing velocity for facing 3 is recomputed only
                                            // at the end of each animation loop at speed 5, and
                                            // moveAndCollide keeps applying it in between.
                                            dx = speed * GameResources.sineTable[i] >> 6;
                                            dy2 = speed * GameResources.sineTable[(i + 10) % 40] >> 6;
                                            onTimer();
                                            break;
                                        case 9:
                                            Bullet.create(30, 10, 5, posX, posY, 3, 2,
                                                    Sprite.game.enemyShots);
                                            // gotoState(4) already loads step 0 of pattern 4, so
                                            // this extra onTimer call moves straight on to the
                                            // step after it.
                                            gotoState(4);
                                            onTimer();
                                            break;
                                        case 10:
                                            changeState((byte) 0);
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (sequence) {
                                        default:
                                            break;
                                        case 1:
                                            int i = GameResources.computeAngle(Sprite.game.player.posX - posX,
                                                    Sprite.game.player.posY - posY);
                                            // Facings 4 and 5 fire from a lower, closer point (5
                                            // ahead, 5 up) on every twelfth loop of sequence 1,
                                            // and their bullet types differ only in the last style
                                            // argument.
                                            if (frameCounter++ > (byte) 10) {

                                                Bullet.create(i,
                                                        7,
                                                        1,
                                                        posX + applyFacing(5),
                                                        posY - 5, 1, 4, Sprite.game.enemyShots);
                                                frameCounter = 0;
                                            }
                                            onTimer();
                                            break;
                                        case 10:
                                            switch (attackMode) {
                                                default:
                                                    break;
                                                case 0:
                                                case 1: // fall through
                                                    changeState((byte) 0);
                                                    break;
                                                case 2:
                                                    changeState((byte) 3);
                                                    break;
                                            }
                                            break;
                                    }
                                    break;
                                case 5:
                                    switch (sequence) {
                                        default:
                                            break;
                                        case 1:
                                            int i = GameResources.computeAngle(Sprite.game.player.posX - posX,
                                                    Sprite.game.player.posY - posY);
                                            if (frameCounter++ > (byte) 10) {

                                                Bullet.create(i,
                                                        7,
                                                        1,
                                                        posX + applyFacing(5),
                                                        posY - 5, 1, 5, Sprite.game.enemyShots);
                                                frameCounter = 0;
                                            }
                                            onTimer();
                                            break;
                                        case 10:
                                            switch (attackMode) {
                                                default:
                                                    break;
                                                case 0:
                                                case 1: // fall through
                                                    changeState((byte) 0);
                                                    break;
                                                case 2:
                                                    changeState((byte) 3);
                                                    break;
                                            }
                                            break;
                                    }
                                    break;
                            }
                        }
                        frame = buffer[frameIndex];
                        updateSprite();
                    } catch (Exception ex) {
                        System.out.println("boss2 =-" + ex);
                    }
                    break;

                case STATE_FALL:
                    // At the end of a sequence-3 loop kind 3 fires one fast aimed bullet, goes
                    // back to action 2 and moves on a script step.
                    if (frameIndex > boundary) {
                        frameIndex = 0;
                        switch (sequence) {
                            default:
                                break;
                            case 3:
                                Bullet.create(GameResources.computeAngle(Sprite.game.player.posX - posX,
                                        Sprite.game.player.posY - posY), 15, 1,
                                        posX + applyFacing(13), posY - 18, 1, 6, Sprite.game.enemyShots);
                                changeState((byte) 2);
                                onTimer();
                                break;
                        }
                    }
                    frame = buffer[frameIndex];
                    // Between loops kind 3 moves with collision in sequence 2 and deals contact
                    // damage in sequence 3.
                    switch (sequence) {
                        case 2:
                            moveAndCollide();
                            break;
                        case 3:
                            updateSprite();
                            break;
                    }
                    break;
            }
            // Shared tail for every kind. applyMovement must come before moveAndCollide, because
            // it fills nextX and nextY with the target that moveAndCollide commits, and
            // runScript comes last so that it sees this frame's position and timer.
            updateSprite();
            applyMovement();
            moveAndCollide();
            runFrame();
            runScript();
        } catch (Exception ex) {
            System.out.println("update enemy error = " + ex + "  actType =" + kind);
        }
    }

    // ======================================================================
    //  Movement / physics
    // ======================================================================

    /**
     * Computes the target position for this frame, checks hits from the
     * player's attacks, applies the damage, and attempts attachment.
     */
    void applyMovement() {
        // nextX and nextY hold the target position, posX + dx and posY + dy2. The position is
        // not changed here; moveAndCollide copies the target once collisions have adjusted it.
        nextX = posX + dx;
        nextY = posY + dy2;
        prevX = posX;
        prevY = posY;
        Sprite hit = Sprite.game.findActiveAt(getRect(true), Sprite.game.playerShots);
        if (hit != null) {
            // A kind-2 boss hit by an effect in state 3, sequence 0 spawns its own blast and sets
            // the player's lastDirection to 9; reduceHealth then skips its usual death blast.
            if (hit.state == 3 && hit.sequence == 0 && kind == 2) {
                Sprite.game.player.lastDirection = 9;
                Blast.spawn(posX + width, posY + height, 10, 12, 1);
            }
            // Kind 2 takes its whole remaining health as damage. Kinds 1 and 3 take a quarter of
            // it, and reduceHealth then subtracts defence: with 40 health and defence 2 the hit deals 10
            // - 2 = 8, leaving 32.
            if (kind == 2) {
                takeHit(hitPoints);
            } else if (kind == 1 || kind == 3) {
                takeHit(hitPoints / 4);
            }
        }
        tryAttach();
    }

    /**
     * Applies velocity to position after collision resolution.
     */
    void moveAndCollide() {
        // Outside screen state 5 nothing is committed and dy2 is not accelerated, so the boss
        // keeps its place.
        if (Sprite.game.screenState != GameCanvas.SCREEN_GAME) {
            return;
        }
        // Acceleration comes after nextX and nextY were computed in applyMovement, so a change
        // to dy2 first takes effect on the next frame's move.
        applyAcceleration();
        resolveCollision();
        posX = nextX;
        posY = nextY;
    }

    /**
     * Resolves collisions for the current movement frame. Calls
     * {@link #applyFriction()} and {@link #applyGravity()} as appropriate
     * for the current state.
     */
    void resolveCollision() {
        switch (kind) {
            default:
                break;
            case 1:
                // Kind 1 usually resolves walls before floors. The falling, reappear and dash
                // sequences (4, 12, 15) check the vertical axis first, so a landing can change the
                // action before the wall check.
                switch (sequence) {
                    default:
                        applyFriction();
                        applyGravity();
                        break;
                    case 4: // fall through
                    case 12: // fall through
                    case 15:
                        applyGravity();
                        applyFriction();
                        break;
                }

                break;
            case 2:
                // Kind-2 facings 0 and 5 check only walls and never start falling, facing 3 has no
                // tile collision at all, and every other facing checks walls and then floors.
                switch (facing) {
                    default:
                        switch (sequence) {
                            default:
                                applyFriction();
                                applyGravity();
                                break;
                        }
                        break;
                    case 0:
                    case 5: // fall through
                        applyFriction();
                        break;
                    case 3:
                        break;
                }

                break;
            case STATE_FALL:
                applyFriction();
                applyGravity();
                break;
        }
    }

    /**
     * Resolves horizontal collision for the current frame.
     */
    void applyFriction() {
        switch (kind) {
            default:
                break;
            case 1: // fall through
            case 2:
                // A moving boss is pushed out by tryStep(0); a boss standing still on this axis
                // uses checkGround(0) to leave any wall it overlaps.
                if (dx != 0) {
                    tryStep(0);
                    break;
                }
                checkGround(0);
                break;
        }
    }

    /**
     * Resolves vertical collision and switches to the landing state
     * when the boss lands.
     */
    void applyGravity() {
        switch (kind) {
            default:
                break;
            case 1:
                // Kind 1 going up ignores the collide result. Coming down, a landing returns the
                // boss to idle, and a landing from the sequence-7 jump also moves the script on.
                // With no vertical speed, checkGround(1) decides whether to start falling.
                if (dy2 < 0) {
                    tryStep(1);
                    break;
                }
                if (dy2 > 0) {
                    if (tryStep(1)) {
                        switch (sequence) {
                            default:
                                changeState((byte) 0);
                                break;
                            case 7:
                                changeState((byte) 0);
                                onTimer();
                                break;
                        }
                    }
                    break;
                }
                checkGround(1);
                break;
            case 2:
                try {
                    // Kind 2 treats only a downward dy2 as falling and ends only sequence 4 on
                    // landing; zero or upward speed goes to checkGround(1). Exceptions here are
                    // caught and ignored.
                    if (dy2 > 0) {
                        if (tryStep(1)) {
                            switch (sequence) {
                                default:
                                    break;
                                case 4:
                                    changeState((byte) 0);
                                    break;
                            }
                        }
                        break;
                    }
                    checkGround(1);
                } catch (Exception ex) {
                }
                break;
        }
    }

    /**
     * Collision checks used when the boss is not moving along an axis.
     *
     * @param side 0 = push out of walls, 1 = start falling when unsupported
     */
    void checkGround(int side) {
        switch (kind) {
            default:
                break;
            case 1:
                if (side == 0) {
                    // inset is the body's half-width for this animation: the sum of the width and
                    // range table entries at the even column sequence << 1.
                    int inset = GameResources.bodySizes[state][sequence << 1] + GameResources.bodyOffsets[state][sequence << 1];
                    int[] start;
                    int[] end;
                    if (getFacing((byte) 0) == 1) {
                        start = getCell(2);
                        end = getCell(3);
                    } else {
                        start = getCell(0);
                        end = getCell(1);
                    }
                    // The scan walks the column of the start cell from the row below start[1] down
                    // to end[1]; start and end are the front corners chosen by facing.
                    for (int i = start[1] + 1; i <= end[1]; i++) {
                        if (Character.isEmpty(Sprite.game.tileAt(start[0], i))) {
                            if (getFacing((byte) 0) == 1) {
                                // For each row where Character.isEmpty holds, nextX is snapped
                                // to the tile edge: with column 10 and inset 12 that gives 160 -
                                // 12 + 1 = 149 when the facing flag is 1, and 160 + 16 + 12 - 2 =
                                // 186 otherwise.
                                nextX = start[0] * 16 - inset + 1;
                            } else {
                                nextX = start[0] * 16 + 16 + inset - 2;
                            }
                        }
                    }

                    break;
                }
                if (side == 1) {
                    switch (sequence) {
                        default:
                            break;
                        case 0:
                            // An idle kind-1 boss with no ground under it starts falling (action
                            // 4) only when sound is off, it is not attached, and its stance is
                            // neither 2 nor 10.
                            if (!tryStep(1)) {
                                if (!Sprite.game.noClip) {
                                    if (!isAttached()) {
                                        if (stance != 2
                                                && stance != 10) {
                                            changeState((byte) 4);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
            case 2:
                if (side == 0) {
                    int inset = GameResources.bodySizes[state][sequence << 1] + GameResources.bodyOffsets[state][sequence << 1];
                    int[] start;
                    int[] end;
                    if (getFacing((byte) 0) == 1) {
                        start = getCell(2);
                        end = getCell(3);
                    } else {
                        start = getCell(0);
                        end = getCell(1);
                    }
                    for (int i = start[1] + 1; i <= end[1]; i++) {
                        if (Character.isEmpty(Sprite.game.tileAt(start[0], i))) {
                            if (getFacing((byte) 0) == 1) {
                                nextX = start[0] * 16 - inset + 1;
                            } else {
                                nextX = start[0] * 16 + 16 + inset - 2;
                            }
                        }
                    }

                    break;
                }
                if (side == 1) {
                    switch (sequence) {
                        default:
                            break;
                        case 0: // fall through
                        case 2: // fall through
                        case 3:
                            // Kind 2 can start falling from idle, charge (2) or walk (3), under
                            // the same sound and attachment conditions and with no stance
                            // exception.
                            if (!tryStep(1)) {
                                if (!Sprite.game.noClip) {
                                    if (!isAttached()) {
                                        changeState((byte) 4);
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Accelerates vertical velocity each frame to simulate gravity.
     * Caps at terminal velocity.
     */
    void applyAcceleration() {
        switch (kind) {
            default:
                break;
            case 1:
                switch (sequence) {
                    default:
                        break;
                    case 4:
                        // Kind-1 fall: changeState(4) starts dy2 at 1 and each frame adds 4,
                        // giving 1, 5, 9, 13 and then 16, where it is capped.
                        dy2 += 4;
                        if (dy2 >= 16) {
                            dy2 = 16;
                        }
                        break;
                    case 7:
                        // The jump rises by accel per frame; on levels 5 and 39 the frame where
                        // dy2 turns from negative to zero or more fires a three-way volley. With
                        // dy2 -9 and accel 3 the values are -6, -3, 0, and the volley fires on the
                        // step to 0.
                        int dyOld = dy2;
                        dy2 += accel;
                        if ((Sprite.game.levelId == 5 || Sprite.game.levelId == 39)
                                && dyOld < 0 && dy2 >= 0) {
                            fireShots(3, 15);
                        }
                        if (dy2 >= 16) {
                            dy2 = 16;
                        }
                        break;
                }
                break;
            case 2:
                switch (sequence) {
                    default:
                        break;
                    case 4:
                        // Kind-2 fall accelerates faster: 1, 8, 15, 22 and then 28, where it is
                        // capped.
                        dy2 += 7;
                        if (dy2 >= 28) {
                            dy2 = 28;
                        }
                        break;
                    case 5:
                        // Sequence 5 gets no gravity here; dy2 changes only when it has already
                        // reached 16, and then it drops to 5.
                        if (dy2 >= 16) {
                            dy2 = 5;
                        }
                        break;
                    case 6:
                        if (dy2 >= 16) {
                            dy2 = 16;
                        }
                        break;
                    case 10:
                        dx = 0;
                        break;
                }
                break;
        }
    }

    // ======================================================================
    //  Timer & sprite management
    // ======================================================================

    /**
     * Alternates the wobble offset every frame while sequence 10 plays.
     */
    void prepare() {
        // While sequence 10 plays, wobble rises on even frames and falls on odd ones, so it moves
        // back and forth by one around where it started.
        if (sequence == 10) {
            if (frameIndex % 2 == 0) {
                drawX++;
            } else {
                drawX--;
            }
        }
    }

    /**
     * Called when the behavior timer expires. Advances to the next step
     * of the behaviour script.
     */
    void onTimer() {
        switch (kind) {
            case 1:
                try {
                    phase += 1;
                    // Past the last step, kind 1 restarts its pattern at step 0 through the
                    // recursive call. On levels 3 and 25 with enemyCount 0 it jumps to pattern 2,
                    // and routeTable may then swap in a follow-up pattern.
                    if (phase >= GameResources.personScripts[pattern].length) {
                        phase = -1;
                        onTimer();
                        if ((Sprite.game.levelId == 3
                                || Sprite.game.levelId == 25)
                                && Sprite.game.enemyCount == 0) {
                            gotoState(2);
                        }
                        // Every personStats row except the last whose column 6 equals the level
                        // applies its routeTable pairs, so routeTable needs at least
                        // personStats.length - 1 rows. Pair {5, 4}, for example, sends a boss that
                        // finished pattern 5 to pattern 4.
                        for (int i = 0; i < GameResources.personStats.length - 1; i++) {
                            if (Sprite.game.levelId == GameResources.personStats[i][6]) {
                                for (int ig2 = 0; ig2 < routeTable[i].length
                                        / 2; ig2++) {
                                    if (pattern == routeTable[i][ig2 << 1]) {
                                        gotoState(routeTable[i][(ig2 << 1) + 1]);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // step keeps this script step for runScript and isReady. A negative first entry
                    // makes it a step that does nothing.
                    step = GameResources.personScripts[pattern][phase];
                    if (step[0] < 0) {
                        break;
                    }
                    // Timed commands set timer to 1 and give the window in timerLimit. 100 waits
                    // step[1] ticks, 101 sets facing to step[1], and CMD_FAN also returns to
                    // idle facing step[1].
                    switch (step[0]) {
                        case 15:
                            timer = 1;
                            timerLimit = 30;
                            break;
                        case CMD_VOLLEY:
                        case CMD_FACE_PLAYER:
                            break;
                        case CMD_FAN:
                            timer = 1;
                            timerLimit = 60;
                            changeState((byte) 0);
                            setFlags((byte) 0, (byte) step[1]);
                            break;
                        case CMD_AMBUSH:
                            timer = 1;
                            timerLimit = 60;
                            break;
                        case CMD_STREAM:
                            timer = 1;
                            timerLimit = step[1];
                            break;
                        case CMD_TELEPORT:
                            timer = 1;
                            timerLimit = 30;
                            break;
                        case CMD_VANISH:
                            timer = 1;
                            timerLimit = 15;
                            break;
                        case CMD_RAIN:
                            timer = 1;
                            timerLimit = 50;
                            break;
                        case CMD_ROUTE:
                            timer = 1;
                            timerLimit = 10;
                            break;
                        case CMD_PATTERN_10:
                            timer = 1;
                            timerLimit = 10;
                            break;
                        case CMD_PATTERN_13:
                            timer = 1;
                            timerLimit = 10;
                            break;
                        case CMD_AIM:
                            // CMD_AIM fixes the dash aim from the player's current position,
                            // resets the dash speed and at once moves on to the next step, which
                            // is expected to start the dash.
                            playerX = Sprite.game.player.posX;
                            playerY = Sprite.game.player.posY;
                            angleIndex = GameResources.computeAngle(playerX - posX, playerY - posY);
                            dashSpeed = 6;
                            speed = 7;
                            onTimer();
                            break;
                        case 100:
                            timer = 1;
                            timerLimit = step[1];
                            break;
                        case 101:
                            setFlags((byte) 0, (byte) step[1]);
                            break;
                        default:
                            switch (step[0]) {
                                case 1:
                                    if (posX < step[1]) {
                                        setFlags((byte) 0, (byte) 1);
                                    } else {
                                        setFlags((byte) 0, (byte) 0);
                                    }
                                    break;
                                case 3:
                                    timer = 1;
                                    timerLimit = 26;
                                    break;
                                case 5:
                                case 10:
                                    timer = 1;
                                    timerLimit = step[1];
                                    break;
                                case 7:
                                    // A step such as {7, 4, -9, 3} stores knockbackX 4, knockbackY
                                    // -9 and accel 3; the changeState(7) below then sets dx from 4
                                    // and dy2 to -9, and sequence 7 adds 3 per frame.
                                    knockbackX = step[1];
                                    knockbackY = step[2];
                                    accel = step[3];
                                    break;
                                case 8:
                                    if (stance == 10) {
                                        // With stance 10, command 8 drops five bullets across the
                                        // view, placed by the pairs in laneOffsets.
                                        for (int w = 0; w < 5; w++) {
                                            Bullet.create(30, 15, 2,
                                                    Sprite.game.cameraX + laneOffsets[w],
                                                    posY - 104 - laneOffsets[w + 5], 3, 3, Sprite.game.enemyShots);
                                        }
                                    }
                                    break;
                                case 14:
                                    timer = 1;
                                    timerLimit = step[1];
                                    break;
                                default:
                                    break;
                            }
                            // Every code that reaches this default branch is also used as the
                            // action number, so the step both sets any timing above and starts the
                            // matching action.
                            changeState((byte) step[0]);
                            break;
                    }
                } catch (Exception ex) {
                    System.out.println("boss nextDemoAction = " + ex);
                }
                break;

            case 2:
                try {
                    phase += 1;
                    // Pattern 3 reads extraScript and the others read monsterPatterns[attackMode]. On
                    // reaching the end, pattern 1 enables the boss and goes to 0, 0 goes to 3, 3
                    // goes to 1, and any other pattern loops.
                    if ((pattern != 3 && phase >= GameResources.monsterPatterns[attackMode][pattern].length)
                            || (pattern == 3 && phase >= extraScript.length)) {
                        switch (pattern) {
                            default:
                                phase = -1;
                                onTimer();
                                break;
                            case 1:
                                enabled = true;
                                gotoState(0);
                                break;
                            case 0:
                                gotoState(3);
                                break;
                            case 3:
                                gotoState(1);
                                break;
                        }
                        break;
                    }
                    step = pattern == 3 ? extraScript[phase]
                            : GameResources.monsterPatterns[attackMode][pattern][phase];
                    // Kind-2 steps: 1 starts the walk (unless sequence 10 plays) and checks
                    // contact, 100 and 8 wait step[1] ticks, 101 sets facing, and any other code
                    // is an action number.
                    switch (step[0]) {
                        case 1:
                            if (sequence != 10) {
                                changeState((byte) 1);
                            }
                            updateSprite();
                            break;
                        case 100:
                            timer = 1;
                            timerLimit = step[1];
                            break;
                        case 8:
                            timer = 1;
                            timerLimit = step[1];
                            break;
                        case 101:
                            setFlags((byte) 0, (byte) step[1]);
                            break;
                        default:
                            changeState((byte) step[0]);
                            break;
                    }

                } catch (Exception ex) {
                    System.out.println("boss2 = " + ex);
                }
                break;

            case 3:
                phase += 1;
                // Kind 3 moves from pattern 0 to 1 and from 1 to 2; later patterns restart at step
                // 0 and repeat. Unlike the other kinds this branch has no try block.
                if (phase >= Sprite.gameData.flyerScripts[pattern].length) {
                    if (pattern == 0) {
                        gotoState(1);
                    } else if (pattern == 1) {
                        if (phase >= Sprite.gameData.flyerScripts[pattern].length) {
                            gotoState(2);
                        }
                    } else {
                        phase = -1;
                        onTimer();
                    }
                    break;
                }
                step = Sprite.gameData.flyerScripts[pattern][phase];
                // Code 2 starts action 2 for step[1] ticks, 4 waits, 50 stores the aim and moves
                // on at once, and a negative code does nothing.
                switch (step[0]) {
                    case 2:
                        timer = 1;
                        timerLimit = step[1];
                        changeState((byte) 2);
                        break;
                    case 4:
                        timer = 1;
                        timerLimit = step[1];
                        break;
                    case 50:
                        angleIndex = GameResources.computeAngle(Sprite.game.player.posX - posX,
                                Sprite.game.player.posY - posY);
                        onTimer();
                        break;
                    case 5:
                        // Code 5 moves the boss once, directly, 6 pixels toward the player, and
                        // the step then waits for isReady.
                        speed = 6;
                        angleIndex = GameResources.computeAngle(Sprite.game.player.posX - posX,
                                Sprite.game.player.posY - posY);
                        dx = speed * GameResources.sineTable[angleIndex] >> 6;
                        dy2 = speed * GameResources.sineTable[(angleIndex + 10) % 40] >> 6;
                        posX += dx;
                        posY += dy2;
                        break;
                    case 60: {
                        // Code 60 launches the boss at speed 13 along the aim stored by an earlier
                        // code-50 step.
                        int launchSpeed = 13;
                        dx = launchSpeed * GameResources.sineTable[angleIndex] >> 6;
                        dy2 = launchSpeed * GameResources.sineTable[(angleIndex + 10) % 40] >> 6;
                        break;
                    }
                    case 100:
                        // Code 100 stops the boss and sets sequence 2 without calling changeState,
                        // so the current animation keeps playing while the wait runs.
                        timer = 1;
                        dy2 = 0;
                        dx = 0;
                        sequence = 2;
                        timerLimit = step[1];
                        break;
                    default:
                        if (step[0] < 0) {
                            break;
                        }
                        changeState((byte) step[0]);

                        break;
                }
                break;
        }
    }

    /**
     * Deals contact damage to the player while an attacking sequence
     * plays.
     */
    void updateSprite() {
        // No contact damage while the player's idleTimer is nonzero or the player is in sequence
        // 14.
        if (Sprite.game.player.idleTimer != 0) {
            return;
        }
        if (Sprite.game.player.sequence == 14) {
            return;
        }
        switch (kind) {
            default:
                break;
            case 1:
                // Kind 1 hurts on contact only during attacking sequences: the body rectangle with
                // argument 2 for 1, 7, 14 and 15, and the anchor rectangle with 1 for 9.
                switch (sequence) {
                    default:
                        break;
                    case 1: // fall through
                    case 7: // fall through
                    case 14: // fall through
                    case 15:
                        Sprite.game.hitPlayer(getRect(false), 2);
                        break;
                    case 9:
                        Sprite.game.hitPlayer(getAnchorRect(), 1);
                        break;
                }
                break;
            case 2:
                // Kind-2 variants other than facing 1 always hurt on body contact; facing 1 hurts
                // only with its anchor rectangle in sequences 1 and 2 or its attack box in 19.
                // Kind 3 never reaches a branch here.
                switch (facing) {
                    default:
                        Sprite.game.hitPlayer(getRect(true), 1);
                        break;
                    case 1:
                        switch (sequence) {
                            default:
                                break;
                            case 1:
                                Sprite.game.hitPlayer(getAnchorRect(), 1);
                                break;
                            case 2:
                                Sprite.game.hitPlayer(getAnchorRect(), 1);
                                break;
                            case 19:
                                Sprite.game.hitPlayer(getAttackBox(), 1);
                                break;
                        }
                        break;
                }

                break;
        }
    }

    /**
     * Returns an attack collision rectangle for the current frame, if
     * one is defined.
     *
     * @return int[4] = {x, y, w, h} or null
     */
    int[] getAttackBox() {
        // attackIndex maps animation set and sequence to a box row, and -1 means the sequence has
        // no box.
        byte index = GameResources.attackRows[state][sequence];
        if (index == -1) {
            return null;
        }
        // drawByteA marks frames of that row with -1 when the box is off, so the box exists only
        // on some frames.
        if (GameResources.attackFrames[state][index][frameIndex] == -1) {
            return null;
        }
        int[] t = new int[4];
        t[0] = posX + GameResources.attackRects[state][index][0];
        t[1] = posY + GameResources.attackRects[state][index][1];
        t[2] = GameResources.attackRects[state][index][2];
        t[3] = GameResources.attackRects[state][index][3];
        // Offset and size come from row index. Facing flag 0
        // mirrors the box: with posX 100, offset 10 and width 20 it spans 110 to 130 when facing
        // right and 70 to 90 when mirrored.
        if (getFacing((byte) 0) == 0) {
            t[0] = posX - GameResources.attackRects[state][index][0] - t[2];
        }
        return t;
    }

    /**
     * Returns the hit-box rectangle based on {@code hitBoxRow} and
     * facing direction.
     *
     * @return int[4] = {x, y, w, h} or null
     */
    int[] getHitBox() {
        int[] t = new int[4];
        // The array is allocated before the null check, so a null row still costs an allocation
        // but returns null.
        if (hitBoxes[hitBoxRow] == null) {
            return null;
        }
        t[0] = posX + hitBoxes[hitBoxRow][0];
        t[1] = posY + hitBoxes[hitBoxRow][1];
        t[2] = hitBoxes[hitBoxRow][2];
        t[3] = hitBoxes[hitBoxRow][3];
        // Row 0 at (100, 200) gives (115, 157, 20, 54) for facing flag 1 and x = 100 - 15 - 20 =
        // 65 for flag 0.
        if (getFacing((byte) 0) == 0) {
            t[0] = posX - hitBoxes[hitBoxRow][0] - t[2];
        }
        return t;
    }

    /**
     * Checks whether the current script step is finished.
     *
     * @return true if the script is ready to advance
     */
    boolean isReady() {
        switch (kind) {
            case 1:
                // Kind 1: codes 1 and 2 end when posX reaches step[1] in the facing direction,
                // and posX is snapped to the target; code 3 ends when posY is at or above step[1]
                // and starts action 5.
                switch (step[0]) {
                    case 1:
                    case 2:
                        if (getFacing((byte) 0) == 1 && posX >= step[1]
                                || getFacing((byte) 0) == 0 && posX <= step[1]) {
                            posX = step[1];
                            changeState((byte) 0);
                            return true;
                        }
                        break;
                    case 3:
                        if (posY <= step[1]) {
                            changeState((byte) 5);
                            return true;
                        }
                        break;
                    case 4:
                        // Code 4, the fall, ends on the way down when a blocking tile lies in the
                        // row of cell 5 or the row above it, or when sound is on or the boss is
                        // attached.
                        if (dy2 >= 0) {
                            int[] cell = getCell(5);
                            for (int i = cell[1] - 1; i <= cell[1]; i++) {
                                if (Character.blocksPassage(Sprite.game.tileAt(cell[0], i), dy2)
                                        || Sprite.game.noClip || isAttached()) {
                                    return true;
                                }
                            }
                        }
                        break;
                    case 5:
                    case 10:
                    case 14:
                    case 15:
                    case 100:
                        if (timer > timerLimit) {
                            return true;
                        }
                        break;
                    case CMD_VOLLEY:
                    case CMD_FACE_PLAYER:
                    case CMD_FAN:
                    case CMD_AMBUSH:
                    case CMD_STREAM:
                    case CMD_TELEPORT:
                    case CMD_VANISH:
                    case CMD_RAIN:
                    case CMD_ROUTE:
                    case CMD_PATTERN_10:
                    case CMD_PATTERN_13:
                    case CMD_HOLD:
                        // Script commands report false here because runScript decides when they end.
                        return false;
                    default:
                        if (frameIndex >= buffer.length - 1) {
                            return true;
                        }
                        break;
                }
                // A kind-1 boss that fell back to idle while its step expects another action
                // starts that action again; waits (100) and facing steps (101) are left alone.
                if (sequence == 0 && sequence != step[0] && step[0] != 100
                        && step[0] != 101) {
                    changeState((byte) step[0]);
                }
                break;
            case 2:
                switch (step[0]) {
                    case 2:
                        // The charge ends once the distance from the start is at least the
                        // distance left to the player. Starting at 100 with the player at 200, it
                        // ends at 150.
                        if (Math.abs(posX - chargeStartX) >= Math.abs(posX - Sprite.game.player.posX)) {
                            return true;
                        }
                        break;
                    case 3: {
                        int x = step[1];
                        if (posX == x) {
                            changeState((byte) 0);
                            return true;
                        }
                        // The facing follows which side of the target the boss was on before the
                        // move, and the walk starts from idle if needed.
                        if (prevX < x && getFacing((byte) 0) != 1) {
                            setFlags((byte) 0, (byte) 1);
                        } else if (prevX > x && getFacing((byte) 0) != 0) {
                            setFlags((byte) 0, (byte) 0);
                        }
                        dx = applyFacing(dx);
                        if (sequence == 0) {
                            changeState((byte) 3);
                        }
                        // A negative product means the boss crossed x during the last move: with
                        // prevX 98, posX 102 and x 100, (-2)*(2) = -4, so posX snaps to 100 and
                        // the boss idles.
                        if ((prevX - x) * (posX - x) < 0) {
                            posX = step[1];
                            changeState((byte) 0);
                            return true;
                        }
                        break;
                    }
                    case 5:
                        switch (facing) {
                            case 4:
                                // For facing 4, code 5 is a jump in place, so it ends with its
                                // animation rather than at a target x.
                                if (frameIndex >= buffer.length - 1) {
                                    return true;
                                }
                                break;
                            default: {
                                int x = step[1];
                                if (posX == x) {
                                    changeState((byte) 0);
                                    return true;
                                }
                                if (prevX < x && getFacing((byte) 0) != 1) {
                                    setFlags((byte) 0, (byte) 1);
                                } else if (prevX > x && getFacing((byte) 0) != 0) {
                                    setFlags((byte) 0, (byte) 0);
                                }
                                dx = applyFacing(dx);
                                if (sequence == 0) {
                                    changeState((byte) 5);
                                }
                                if ((prevX - x) * (posX - x) < 0) {
                                    posX = step[1];
                                    changeState((byte) 0);
                                    return true;
                                }
                                break;
                            }
                        }
                        break;
                    case 7: {
                        int x = step[1];
                        if (posX == x) {
                            changeState((byte) 0);
                            return true;
                        }
                        if (prevX < x && getFacing((byte) 0) != 1) {
                            setFlags((byte) 0, (byte) 1);
                        } else if (prevX > x && getFacing((byte) 0) != 0) {
                            setFlags((byte) 0, (byte) 0);
                        }
                        dx = applyFacing(dx);
                        if (sequence == 0) {
                            changeState((byte) 7);
                        }
                        if ((prevX - x) * (posX - x) < 0) {
                            posX = step[1];
                            changeState((byte) 0);
                            return true;
                        }
                        break;
                    }
                    case 8:
                    case 100:
                        if (timer > timerLimit) {
                            return true;
                        }
                        break;
                    default:
                        if (frameIndex >= buffer.length - 1) {
                            return true;
                        }
                        break;
                }
                break;
            case 3:
                switch (step[0]) {
                    // Kind 3 ends action 2 and waits when timerLimit is passed, never ends code 3
                    // here, and ends other codes with their animation.
                    case 2:
                    case 100:
                        if (timer > timerLimit) {
                            return true;
                        }
                        break;
                    case 3:
                        return false;
                    default:
                        if (frameIndex >= buffer.length - 1) {
                            return true;
                        }
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // ======================================================================
    //  Combat utilities
    // ======================================================================

    /**
     * Fires three bullets toward the player, one aimed and one to each
     * side of it. Nothing is fired when the player is straight ahead.
     *
     * @param mode  1, 2 or 3; selects the bullet style
     * @param spread second bullet parameter for modes 1 and 2
     */
    void fireShots(int mode, int spread) {
        try {
            int targetX = Sprite.game.player.posX;
            int targetY = Sprite.game.player.posY;
            // All three bullets use the same aim from the boss to the player, turned one angle
            // step either way for the side shots.
            int angle = GameResources.computeAngle(targetX - posX, targetY - posY);
            // Nothing is fired when computeAngle returns 0 or 40.
            if (angle == 40 || angle == 0) {
                return;
            }
            switch (mode) {
                default:
                    break;
                case 1:
                    Bullet.create(angle, spread, 1, posX + applyFacing(13), posY - 10,
                            1, 2, Sprite.game.enemyShots);
                    Bullet.create(angle + 1, spread, 1, posX + applyFacing(13), posY - 10,
                            1, 2, Sprite.game.enemyShots);
                    Bullet.create(angle - 1, spread, 1, posX + applyFacing(13), posY - 10,
                            1, 2, Sprite.game.enemyShots);
                    break;
                case 2:
                    Bullet.create(angle, spread, 1, posX + applyFacing(13), posY - 10,
                            1, 0, Sprite.game.enemyShots);
                    Bullet.create(angle + 1, spread, 1, posX + applyFacing(13), posY - 10,
                            1, 0, Sprite.game.enemyShots);
                    Bullet.create(angle - 1, spread, 1, posX + applyFacing(13), posY - 10,
                            1, 0, Sprite.game.enemyShots);
                    break;
                // Mode 3 ignores spread, using speed 7 and a spawn point 18 pixels up instead of
                // 10.
                case 3:
                    Bullet.create(angle, 7, 1, posX + applyFacing(13), posY - 18,
                            1, 1, Sprite.game.enemyShots);
                    Bullet.create(angle + 1, 7, 1, posX + applyFacing(13), posY - 18,
                            1, 1, Sprite.game.enemyShots);
                    Bullet.create(angle - 1, 7, 1, posX + applyFacing(13), posY - 18,
                            1, 1, Sprite.game.enemyShots);
                    break;
            }
        } catch (Exception ex) {
            System.out.println("ex = " + ex);
        }
    }

    /**
     * Turns to face the player.
     */
    void faceTowardPlayer() {
        if (Sprite.game.player.posX > posX) {
            setFlags((byte) 0, (byte) 1);
        } else {
            setFlags((byte) 0, (byte) 0);
        }
    }

    /**
     * Restarts the behaviour script at the given pattern.
     *
     * @param target the pattern to switch to
     */
    void gotoState(int target) {
        switch (kind) {
            case 1:
            case 3:
                // Kinds 1 and 3 switch pattern and load its first step at once, keeping their
                // current velocity.
                phase = -1;
                pattern = (short) target;
                onTimer();
                break;

            case 2:
                phase = -1;
                pattern = (short) target;
                // Kind 2 first returns to idle, which zeroes dx and restarts the idle animation,
                // before it loads step 0 of the new pattern.
                changeState((byte) 0);
                onTimer();
                break;

            default:
                break;
        }
    }

    /**
     * Applies damage when hit by a player weapon.
     *
     * @param damage the damage value to apply
     */
    void takeHit(int damage) {
        // Applies a hit: hitFlash is set and the damage goes through
        // reduceHealth.
        hitFlash = true;
        reduceHealth(damage);
        if (kind == 1) {
            // For kind 1 the boss position is copied to spareA and spareB on every hit; if the hit
            // was fatal, firstFrame is set and onBossDefeated is called, and kind 3 does the same
            // on death.
            Sprite.game.spareA = posX;
            Sprite.game.spareB = posY;
            if (!alive) {
                Sprite.game.firstFrame = true;
                Sprite.game.onBossDefeated();
            }
        }
        if (kind == 3 && !alive) {
            Sprite.game.firstFrame = true;
            Sprite.game.onBossDefeated();
        }
    }

    /**
     * Reduces the boss's health by the given damage amount. When health
     * reaches zero the boss dies, is deactivated, and may drop an item.
     *
     * @param damageAmount amount of health to subtract
     */
    void reduceHealth(int damageAmount) {
        // defence is subtracted from every hit, and a result below zero still deals 1. With defence 5, a
        // hit of 3 deals 1 and a hit of 12 deals 7.
        int damage = damageAmount - defence >= 0 ? damageAmount - defence : 1;
        hitPoints -= damage;
        if (hitPoints <= 0) {
            alive = false;
            present = false;
            // The usual death blast is skipped when the killing hit already spawned one and set
            // lastDirection to 9; otherwise lastDirection is reset to -1.
            if (Sprite.game.player.lastDirection != 9) {
                Blast.spawn(posX, posY, 1, 13, 0);
                Sprite.game.player.lastDirection = -1;
            }
            if (kind == 2 && attackType != -1) {
                // If randomInt(14) yields 0 to 13, three of the fourteen dropTable entries are 0,
                // so a kind-2 boss with an attackType drops item 0 three times in fourteen.
                lastDrop = dropTable[GameResources.randomInt(14)];
                if (lastDrop != -1) {
                    Sprite.game.spawnMarker(posX, posY, lastDrop);
                }
            }
        }
    }

    /** Item dropped on death, picked at random; -1 means no drop. */
    static byte[] dropTable = {-1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1};

    /** Last item dropped by a boss. */
    static byte lastDrop = 0;

    /**
     * Empty body: calling it with any value has no effect.
     */
    void animate(int value) {}
}
