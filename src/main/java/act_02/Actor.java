/*
 * The hero's per-frame control loop. onAction turns a key action into a new sequence and speed,
 * and update advances its animation, ends finished sequences and handles death and respawn. update
 * then moves the hero and, in play, lets it interact. changeState is the single place where dx, dy
 * and the frame buffer are set for a sequence. move resolves the target nextX/nextY against
 * walkers, tiles and save points before committing it to posX/posY, and interact then reacts to
 * what the committed rectangle touches. idleTimer is shared by hurt, respawn and update as the
 * invulnerability countdown.
 */
package act_02;

/**
 * The hero. Keys reach it through onAction in play; update moves it with the tile collision of
 * Character, rides platforms and belts, pushes blocks, presses plates, picks up items, takes
 * hits and runs the event steps (dialogs) that setGameState(4) starts.
 */
public class Actor extends Character {
    // sequences that play to their end before keys are read again
    static final byte[] LOCKED = {GameResources.stateAttack, GameResources.stateHurt,
            GameResources.stateDie, GameResources.stateShoot, GameResources.stateMagic};
    static int comboCounter;

    // saved by GameResources.savePersonInfo
    short level;
    /**
     * Clamped to 0..maxHealth by hurt and by the marker pickup in interact; reaching 0 starts the
     * death sequence.
     */
    short health = 6;
    short power = 2;
    short maxHealth = 6;
    byte experience;
    short stepCount;
    byte stepTimer;
    byte comboTimer;
    int fallLimit;

    /**
     * Lowered when the death sequence finishes; the hero respawns while it stays above 0, so 3
     * lives give two respawns.
     */
    int lives = 3;
    int coins;
    int keys;
    /**
     * Each magic bolt costs maxEnergy / 4 = 13, so a full 53 allows four casts (53, 40, 27, 14,
     * leaving 1); update refills it when ready is set.
     */
    int energy = 53;
    int maxEnergy = 53;
    /**
     * Respawn point, moved to the last save point entered in move.
     */
    int spawnX;
    int spawnY;
    /**
     * Invulnerability countdown: hurt and respawn set 30, update lowers it by one per frame, and
     * the hero can be hurt only at 0; odd values set hitFlash, so the hero blinks every other
     * frame.
     */
    int idleTimer;
    boolean vulnerable = true;
    short pendingId;
    /**
     * -1 while no event dialog is open; onTimer sets 0 after showing the dialog of pendingId, and
     * isReady reads it.
     */
    int pendingType = -1;
    int ch = -1;
    /**
     * Takes the style of the last marker picked up.
     */
    int direction;
    boolean collidedFlag;
    /**
     * When true, update refills energy and re-arms both shots once, then clears it.
     */
    boolean ready;
    boolean bossActive;
    int actionPoints;
    boolean grounded;
    int lastDirection = -1;
    /**
     * Each is false while its shot is out, so action 11 (magic) and action 13 (shot) can each have
     * only one shot flying until the flag is true again.
     */
    boolean bulletOutOfRange = true;
    boolean bulletOutOfZone = true;

    Actor() {
        active = true;
        changeState(GameResources.stateIdle);
    }

    int getAttackPower() {
        return power;
    }

    /**
     * Also mirrors the value into facing, which update compares with getFacing((byte) 0) every
     * frame.
     */
    void setState(byte flag, byte value) {
        setFlags(flag, value);
        facing = value;
    }

    void setAction(int action, int unusedA, int unusedB) {
        changeState((byte) action);
    }

    /**
     * Sets the speed for the new sequence, then restarts its animation at the first frame of
     * drawActions[state][a]. Idle clears both speeds, walk sets dx to applyFacing(4), jump sets dy
     * to -10, and hurt sets dx to -applyFacing(1) with dy -4. Every other sequence zeroes dx but
     * keeps dy, so attacking in mid-air still falls.
     */
    void changeState(byte a) {
        switch (a) {
            case GameResources.stateIdle:
                dx = 0;
                dy = 0;
                break;
            case GameResources.stateWalk:
                dx = applyFacing(4);
                break;
            case GameResources.stateJump:
                dy = -10;
                break;
            case GameResources.stateHurt:
                dx = -applyFacing(1);
                dy = -4;
                break;
            default:
                dx = 0;
                break;
        }
        sequence = a;
        buffer = GameResources.drawActions[state][a];
        frameIndex = 0;
        frame = buffer[frameIndex];
    }

    void turn(int dir) {
        // Rewrites flag 0 only when the facing really changes.
        if (getFacing((byte) 0) != dir) {
            setState((byte) 0, (byte) dir);
        }
    }

    void onAction(int key) {
        // Keys are ignored until a LOCKED sequence has played out; update then returns it to idle.
        if (contains(sequence, LOCKED)) {
            return;
        }
        // Airborne means being in the jump sequence, which move also enters on a fall. Side keys
        // therefore only steer dx in the air, and a second jump is refused.
        boolean onGround = sequence != GameResources.stateJump;
        switch (key) {
            case 3:
            case 4:
                // Action 3 turns to facing 0 and action 4 to facing 1.
                turn(key - 3);
                if (onGround) {
                    changeState(GameResources.stateWalk);
                } else {
                    dx = applyFacing(4);
                }
                break;
            case 9:
            case 10:
                // The turn and dx apply in the air too; the jump below starts only on the ground.
                turn(key - 9);
                dx = applyFacing(4);
                // fall through: a jump to that side
            case 1:
                if (onGround) {
                    changeState(GameResources.stateJump);
                }
                break;
            case 2:
                // Squat is entered once, so a held key doesn't restart its animation.
                if (onGround && sequence != GameResources.stateSquat) {
                    changeState(GameResources.stateSquat);
                }
                break;
            case 7:
                changeState(GameResources.stateAttack);
                break;
            case 13:
                // Flag and sequence change only if Bullet.createWithMode returns a shot; it starts
                // applyFacing(13) from posX and 18 above posY.
                if (bulletOutOfZone && Bullet.createWithMode(getFacing((byte) 0) == 1 ? 0 : 20, 6, 1,
                        posX + applyFacing(13), posY - 18, 3, 1, game.playerShots, getFacing((byte) 0)) != null) {
                    bulletOutOfZone = false;
                    changeState(GameResources.stateShoot);
                }
                break;
            case 11:
                // Energy is spent only when the bolt is created, and only if at least a quarter of
                // maxEnergy is left.
                if (bulletOutOfRange && energy >= maxEnergy / 4 && Bullet.create(getFacing((byte) 0) == 1 ? 0 : 20, 7, 1,
                        posX + applyFacing(13), posY - 18, 3, 0, game.playerShots) != null) {
                    bulletOutOfRange = false;
                    energy -= maxEnergy / 4;
                    changeState(GameResources.stateMagic);
                }
                break;
            case 8:
                // On the ground at a door, the hero stops and the canvas goes to game state 10.
                if (onGround && game.touchesDoor(getRect(true))) {
                    changeState(GameResources.stateIdle);
                    game.setGameState((byte) 10);
                }
                break;
            case 0:
                // Action 0 stops walking or squatting; a jump keeps flying.
                if (sequence == GameResources.stateWalk || sequence == GameResources.stateSquat) {
                    changeState(GameResources.stateIdle);
                }
                break;
        }
    }

    void update() {
        if (!alive) {
            return;
        }
        // An index past the last frame means the sequence has played out. The death sequence costs
        // a life, any other LOCKED one drops to idle, and the rest loop from frame 0.
        if (frameIndex > buffer.length - 1) {
            frameIndex = 0;
            if (sequence == GameResources.stateDie) {
                // Lives go 3 → 2 → 1 with a respawn each time; the third death leaves 0, stops
                // update for good and flags the canvas dialog.
                if (--lives > 0) {
                    respawn();
                } else {
                    alive = false;
                    game.showingDialog = true;
                }
                return;
            }
            if (contains(sequence, LOCKED)) {
                changeState(GameResources.stateIdle);
            }
        }
        frame = buffer[frameIndex];
        if (idleTimer > 0) {
            idleTimer--;
        }
        // Recomputed every frame, so the invulnerability ends exactly when the countdown reaches
        // 0.
        vulnerable = idleTimer == 0;
        hitFlash = idleTimer % 2 == 1;
        if (ready) {
            // a new scene: the shots were cleared with the old one
            energy = maxEnergy;
            bulletOutOfRange = true;
            bulletOutOfZone = true;
            ready = false;
        }
        if (facing != getFacing((byte) 0)) {
            setFlags((byte) 0, facing);
        }
        // Movement works on a target: tryAttach and move may change nextX/nextY before move
        // commits them.
        nextX = posX + dx;
        nextY = posY + dy;
        tryAttach();
        // Outside the game screen the target is computed but never committed, so the hero stays
        // put.
        if (game.screenState == GameCanvas.SCREEN_GAME) {
            move();
        }
        // In state 2 the hero interacts; in state 4 it runs the event step, and once that step's
        // dialog is visible the state moves to 5.
        if (game.gameState == 2) {
            interact();
        }
        if (game.gameState == 4) {
            runFrame();
            if (game.dialogVisible) {
                game.gameState = 5;
            }
        }
    }

    // Collides the target position in nextX/nextY with blocks and tiles, then commits it.
    void move() {
        // The hero pushes every walker it overlaps by dx; if any refuses, the hero stays at posX
        // this frame.
        for (int i = 0; dx != 0 && game.walkers != null && i < game.walkers.length; i++) {
            if (game.walkers[i].overlaps(getRect(true)) && !game.walkers[i].tryMove(dx)) {
                nextX = posX;
            }
        }
        if (dx != 0) {
            // walls are met at the height the hero has before this frame's fall or rise
            int targetY = nextY;
            nextY = posY;
            tryStep(0);
            nextY = targetY;
        }
        // With no vertical speed and no platform, a step down that meets nothing starts a fall at
        // dy 1 in the jump sequence.
        if (dy == 0 && !isAttached()) {
            if (!tryStep(1)) {
                changeState(GameResources.stateJump);
                dy = 1;
            }
        } else if (dy != 0) {
            // A vertical hit stops the motion: landing from a jump returns to idle, while a
            // ceiling hit only zeroes dy. Otherwise gravity adds 3 while rising and 4 while
            // falling, capped at 16, so a jump's dy runs -10, -7, -4, -1, 2, 6, 10, 14, 16.
            if (tryStep(1)) {
                if (dy > 0 && sequence == GameResources.stateJump) {
                    changeState(GameResources.stateIdle);
                }
                dy = 0;
            } else {
                dy = Math.min(dy + (dy < 0 ? 3 : 4), 16);
            }
        }
        // A save point moves the spawn there and saves game and hero data before the position is
        // committed.
        if (game.savePoints != null) {
            Interactable savePoint = game.findSavePointEntered(getRect(true), getRect(false));
            if (savePoint != null) {
                collidedFlag = true;
                spawnX = savePoint.posX;
                spawnY = savePoint.posY;
                game.resources.saveGameData(false);
                game.resources.savePersonInfo(this);
            }
        }
        posX = nextX;
        posY = nextY;
    }

    // Exits, pickups, damage, belts and plates met at the committed position.
    void interact() {
        int[] rect = getRect(true);
        game.checkExits(rect);
        // Enemies are attacked only while the character reports a target rectangle.
        if (getTargetRect() != null) {
            game.attackEnemies(getTargetRect());
        }
        Marker marker = (Marker) game.findActiveAt(rect, game.markers);
        // A marker heals 2, capped at maxHealth (4 → 6, 5 → 6), and hides itself so it is taken
        // once.
        if (marker != null) {
            marker.hide();
            health = (short) Math.min(health + 2, maxHealth);
            direction = marker.style;
            ch = 0;
        }
        Interactable item = (Interactable) game.findActiveAt(rect, game.pickups);
        if (item != null) {
            // An item in sequence 0 counts as a coin and any other as a key.
            if (item.sequence == 0) {
                coins++;
            } else {
                keys++;
            }
            item.status = -1;
        }
        Bullet shot = (Bullet) game.findActiveAt(rect, game.enemyShots);
        // The shot is used up only if it can hurt; while the hero is invulnerable it passes
        // through.
        if (shot != null && vulnerable) {
            shot.active = false;
            hurt(shot.damage);
        }
        // Traps and special areas call hurt on every frame of contact, but the 30-frame
        // invulnerability limits the damage to 1 per 30 frames.
        if (game.findActiveAt(rect, game.traps) != null || game.hitsSpecialArea(rect)) {
            hurt(1);
        }
        Platform belt = (Platform) game.findActiveAt(rect, game.belts);
        // A belt is joined only while the hero has no vertical speed and is not already attached.
        if (belt != null && dy == 0 && !isAttached()) {
            linkTo(belt);
        }
        for (int i = 0; game.plates != null && i < game.plates.length; i++) {
            // A plate that already holds a target is left alone.
            if (game.plates[i].target == null && intersects(game.plates[i].getBounds(), rect)) {
                game.plates[i].attachTarget(this);
            }
        }
    }

    /**
     * Damage 2 from health 6 leaves 4 and plays the hurt sequence. Damage at or above health
     * clamps it to 0 and plays death, whose end in update costs the life. Either way, 30 frames of
     * invulnerability follow.
     */
    void hurt(int damage) {
        if (!vulnerable) {
            return;
        }
        vulnerable = false;
        idleTimer = 30;
        health -= damage;
        if (health <= 0) {
            health = 0;
            changeState(GameResources.stateDie);
        } else {
            changeState(GameResources.stateHurt);
        }
    }

    void respawn() {
        // nextX/nextY are set too, so the next move doesn't carry the hero back to where it died.
        posX = nextX = spawnX;
        posY = nextY = spawnY;
        health = maxHealth;
        idleTimer = 30;
        changeState(GameResources.stateIdle);
        game.centerCamera();
    }

    // Event steps: the first shows the dialog of pendingId, the next one ends the event.
    void onTimer() {
        if (pendingType == -1) {
            pendingType = 0;
            game.showDialog(pendingId);
        } else {
            pendingType = -1;
            // On level 25's first frame the event ends with a fade-out instead of cut bars 9.
            if (game.levelId == 25 && game.firstFrame) {
                game.fadingOut = true;
            } else {
                game.startCutBars((byte) 9);
            }
        }
    }

    boolean isReady() {
        // True once the event's dialog has been shown and then closed.
        return pendingType == 0 && !game.dialogVisible;
    }

    void animate(int phase) {
    }
}
