/*
 * Shared base for game characters: tile collision, body and attack rectangles, facing bits,
 * platform riding and frame drawing. Movement code proposes nextX/nextY from dx/dy, and tryStep
 * and tryAttach test that proposal against tiles and platforms through getRect and getCell,
 * snapping nextX/nextY to the blocking edge. runFrame drives each tick through the subclass hooks
 * isReady, onTimer and animate and runs the timer/timerLimit counter. Bit 0 of flags is the
 * facing, and it mirrors the drawing and every rectangle around posX.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Character extends Sprite {
    static final byte SPECIAL_BASE = 100;
    static final byte SPECIAL_ALT = 101;
    static final byte DIR_LEFT = 0;
    static final byte DIR_RIGHT = 1;

    static final byte STATE_IDLE = 0;
    static final byte STATE_WALK = 1;
    static final byte PHASE_0 = 0;
    static final byte PHASE_1 = 1;

    static final byte FACE_0 = 0;
    static final byte FACE_1 = 1;
    static final byte FACE_2 = 2;
    static final byte FACE_3 = 3;
    static final byte FACE_4 = 4;
    static final byte MODE_NONE = 0;
    static final byte MODE_DEFAULT = 0;
    /**
     * Bit 0 holds the facing read by getFacing(0); bit 1 holds a second direction bit.
     */
    byte flags;
    byte kind;
    byte variant;
    short minX;
    short defence;
    short hitPoints;
    short maxY;
    short timer;
    short timerLimit;
    short pattern;
    short phase;
    boolean hitFlash;
    boolean alive;
    Platform attached = null;
    /**
     * Index of a hit-flash image chosen in paintFrames when kind is 2.
     */
    short[] step;
    int cellRow;
    int cellCol;
    byte facing;

    Character() {
        frameIndex = 0;
        alive = true;
        enabled=true;
    }

    /**
     * tryStep treats a cell as a wall when this returns true, that is for values -1, -2 and 0.
     */
    static boolean isEmpty(int value) {
        return value == -1 || value == -2 || value == 0;
    }

    /**
     * Cell 5 counts only when direction is zero or positive, so it stops downward movement but
     * lets a rising body pass.
     */
    static boolean blocksPassage(int cell, int direction) {
        if (direction >= 0) {
            return cell == -2 || cell == 2 || cell == 5;
        }
        return cell == -2 || cell == 2;
    }


    static boolean blocksDrop(int cell, int direction) {
        if (direction >= 0) {
            return cell == -2 || cell == 2 || cell == 5;
        }
        return cell == -2 || cell == 2;
    }


    // direction 为 0 时检查水平方向,为 1 时检查垂直方向。
    boolean tryStep(int direction) {
        boolean found = false;
        if (direction == 0) {
            if (game.noClip) {
                return false;
            }

            // Reach of the body from posX on the leading side: body width plus its offset for the
            // current state and sequence.
            int width = GameResources.bodySizes[state][sequence << 1] + GameResources.bodyOffsets[state][sequence << 1];
            if (dx > 0) {
                int startRow = getCell(2)[1];
                int endRow = getCell(3)[1];
                int endCol = game.tileIndexX(nextX + width);
                int startCol = game.tileIndexX(posX);
                // For steps under 8 pixels only the target column is tested, while faster steps
                // also scan every column from the current one.
                if (dx < 8) {
                    startCol = endCol;
                }
                for (int k = startCol; k <= endCol; k++) {
                    for (int j = startRow; j <= endRow; j++) {
                        if (isEmpty(game.tileAt(k, j))) {
                            // Puts the right reach flush with the tile's left edge, e.g. column 5
                            // and width 12 give nextX 68; cellRow gets the column and cellCol the
                            // row.
                            nextX = k * 16 - width;
                            cellRow = k;
                            cellCol = j;
                            return true;
                        }
                    }
                }
                return false;
            }

            if (dx < 0) {
                int startRow = getCell(0)[1];
                int endRow = getCell(1)[1];
                int endCol = game.tileIndexX(nextX - width);
                int startCol = game.tileIndexX(posX);

                if (dx > -8) {
                    startCol = endCol;
                }

                for (int i = startCol; i >= endCol; i--) {
                    for (int k = startRow; k <= endRow; k++) {
                        if (isEmpty(game.tileAt(i, k))) {
                            // Puts the left reach flush with the tile's right edge, e.g. column 3
                            // and width 12 give nextX 76.
                            nextX = (i + 1) * 16 + width;
                            return true;
                        }
                    }
                }
                return false;
            }
        } else if (direction == 1) {
            // Downward check at the feet cell: dy over 16 also tests the row above, dy of 22 or
            // more also tests the row below, so dy 24 scans three rows.
            if (dy >= 0) {
                int[] r1 = getCell(5);
                int maxRow = r1[1];
                int maxRow2 = maxRow;
                if (dy > 16) {
                    maxRow = r1[1] - 1;
                }

                if (dy >= 22) {
                    maxRow2 = r1[1] + 1;
                }
                int x = r1[0];
                for (int k = maxRow; k <= maxRow2; k++) {
                    if (blocksPassage(game.tileAt(x, k), dy)) {
                        // An Actor lands only while Actor.comboCounter is 0; otherwise it is
                        // reported as not blocked.
                        if (this instanceof Actor) {
                            if (Actor.comboCounter==0) {
                                // Places the feet on the top edge of the blocking row.
                                nextY = k * 16;
                                return true;
                            }
                             return false;
                        }
                        nextY = k * 16;
                        return true;

                    }
                }
                return false;
            }

            // Rising: scans the head cell and the row below it, bottom first, and puts the head
            // just under the blocking tile by adding the body height.
            int[] r = getCell(6);
            int top = r[1];
            int bottom = r[1] + 1;
            int x = r[0];

            for (int i = bottom; i >= top; i--) {
                if (blocksPassage(game.tileAt(x, i), dy)) {
                    nextY = (i + 1)
                            * 16
                            + GameResources.bodySizes[state][sequence * 2 + 1];
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // 检查指定位置所在格子是否为给定的格子值。
    boolean cellIs(int flag, int tile) {
        int[] cell = getCell(flag);
        if (game.tileAt(cell[0], cell[1]) == tile) {
            return true;
        }

        return false;
    }

    /**
     * Skips index 0 of actors and casts the first active entry to BossEnemy; null when none is
     * active or the array holds at most one entry.
     */
    BossEnemy findActive() {
        // 返回 actors 中从下标 1 起第一个处于激活状态的对象。
        if (game.actors.length > 1) {
            for (int k = 1; k < game.actors.length; k++) {
                if (game.actors[k].active) {
                    return (BossEnemy) game.actors[k];
                }
            }
            return null;
        }

        return null;
    }


    abstract void update();

    boolean isVisible() {
        return alive && enabled;
    }

    void paint(Graphics g) {
        try {
            if (!alive||!enabled) {
                return;
            }
            paintFrames(g);
            // Animation only advances in game states 2 and 4, so in any other state the current
            // frame is held.
            if (game.gameState == 2 || game.gameState == 4) {
                frameIndex++;
            }
        } catch (Exception ex) {
            System.out.println("1111111111111111111 = " + ex);
        }
    }

    /**
     * Draws every part of the current frame, mirrored when facing is 0, and clears hitFlash once
     * all parts are drawn so a flash lasts one paint.
     */
    void paintFrames(Graphics g) {
        int stage = 0;
        try {
            stage = 1;
            short parts[] = GameResources.charFrames[state][this.frame];
            int cameraX = game.cameraX;
            int cameraY = game.cameraY;
            for (int j = 0; j < parts.length / 4; j++) {
                stage = 2;
                short[] part = GameResources.charClips[state][Math.abs(parts[j * 4 + 1]) - 1];
                // Facing 0 mirrors the part around posX: posX 100, offset 4, width 10 spans
                // 104..114 facing right and 86..96 facing left.
                drawX = getFacing((byte) 0) == 1 ? (posX + parts[j * 4 + 2] - cameraX) : (posX - parts[j * 4 + 2] - part[2] - cameraX);
                drawY = posY + parts[j * 4 + 3] - cameraY;
                stage = 3;
                byte flip = getDirection(parts[j * 4 + 0], parts[j * 4 + 1]);
                stage = 4;
                Image image = null;
                // An image entry of -100 picks spriteImages[100 - 100], that is index 0.
                if (parts[j * 4 + 0] == -SPECIAL_BASE) {
                    stage = 5;
                    short offIdx = (short) (Math.abs(parts[j * 4 + 0]) - SPECIAL_BASE);
                    image = game.spriteImages[offIdx];
                } else {
                    stage = 6;
                    image = game.spriteImages[Math.abs(parts[j * 4 + 0])];
                }

                // While flashing, an Actor draws with image 12, and kind 2 picks an image by its
                // facing field for values 0, 1, 4 and 5.
                if (hitFlash) {
                    if (this instanceof Actor) {
                        image = game.spriteImages[12];
                    }
                    switch (kind) {
                        case (2): {
                            switch (facing) {
                                case (0): {
                                    image = game.spriteImages[17];
                                    break;
                                }
                                case (1): {
                                    image = game.spriteImages[13];
                                    break;
                                }
                                case (4): {
                                    image = game.spriteImages[14];
                                    break;
                                }
                                case (5): {
                                    image = game.spriteImages[20];
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                prepare();
                // 朝向为 1 时正常绘制,否则镜像绘制
                if (getFacing((byte) 0) == 1){
                    GameResources.drawSprite(g, part, drawX, drawY, flip, image);
                }else {
                    GameResources.drawSpriteMirrored(g, part, drawX, drawY, flip, image);
                }


            }

            hitFlash = false;
        } catch (Exception ex) {
            System.out.println("super paint error = " + ex + "stage = " + stage);
        }


    }

    abstract void onTimer();

    abstract void animate(int phase);

    /**
     * Per-tick driver: onTimer runs only when isReady agrees, and animate runs every tick with the
     * current phase.
     */
    void runFrame() {
        int stage = 0;
        try {
            stage = 1;
            if (isReady()) {
                stage = 3;
                onTimer();

            }
            stage = 2;
            animate(phase);
            if (timer != 0) {
                // A nonzero timer counts up each tick and both fields reset once it passes
                // timerLimit; timer 1 with limit 3 resets on the fourth tick, and 0 means idle.
                if (timer++ > timerLimit) {
                    timer = 0;
                    timerLimit = 0;
                }
            }
        } catch (Exception ex) {
            System.out.println("ex = " + ex + " debug = " + stage);
        }
    }

    abstract boolean isReady();

    abstract void changeState(byte a);

    int[] getBounds() {
        return null;
    }

    // kind 为 0 或 1 且 action 为 0 时返回 0,其余返回 -1。
    byte mapAction(byte action) {
        switch (kind) {
            case (0): {
                switch (action) {
                    case (0): {
                        return 0;
                    }

                    default: {
                        break;
                    }
                }
                break;
            }

            case (1): {
                switch (action) {
                    case (0): {
                        return 0;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
        return -1;
    }

    void shift(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    // source 为 true 时按 nextX/nextY 计算,否则按当前位置计算碰撞矩形。
    int[] getRect(boolean source) {
        int x = source ? nextX : posX;
        int y = source ? nextY : posY;

        int off = getFacing((byte) 0) == 1 ? GameResources.bodyOffsets[state][(sequence << 1)] : -(((GameResources.bodySizes[state][(sequence << 1)] + GameResources.bodyOffsets[state][(sequence << 1)])));
        return new int[]{x + off, y - GameResources.bodySizes[state][(sequence << 1) + 1], GameResources.bodySizes[state][(sequence << 1)], GameResources.bodySizes[state][(sequence << 1) + 1]};
    }


    /**
     * Rectangle from the attack row itself; null if no tables are loaded, the state and sequence
     * have no row (-1) or the current frame has no entry.
     */
    int[] getAnchorRect() {
        if (GameResources.attackRows != null) {
            byte i = GameResources.attackRows[state][sequence];
            if (i == -1) {
                return null;
            }
            if (GameResources.attackFrames[state][i][frameIndex] == -1) {
                return null;
            }
            int[] ret = new int[4];
            ret[0] = posX + GameResources.attackRects[state][i][0];
            ret[1] = posY + GameResources.attackRects[state][i][1];
            ret[2] = GameResources.attackRects[state][i][2];
            ret[3] = GameResources.attackRects[state][i][3];
            if (getFacing((byte) 0) == 0) {
                ret[0] = posX - GameResources.attackRects[state][i][0] - ret[2];
            }
            return ret;
        }
        return null;
    }

    /**
     * Same tests as getAnchorRect, but the rectangle comes from the per-frame index in
     * attackFrames, so it can change from frame to frame.
     */
    int[] getTargetRect() {
        if (GameResources.attackRows != null) {
            byte i = GameResources.attackRows[state][sequence];
            if (i == -1) {
                return null;
            }
            if (GameResources.attackFrames[state][i][frameIndex] == -1) {
                return null;
            }
            i = GameResources.attackFrames[state][i][frameIndex];

            int[] ret = new int[4];
            ret[0] = posX + GameResources.attackRects[state][i][0];
            ret[1] = posY + GameResources.attackRects[state][i][1];
            ret[2] = GameResources.attackRects[state][i][2];
            ret[3] = GameResources.attackRects[state][i][3];
            if (getFacing((byte) 0) == 0) {
                ret[0] = posX - GameResources.attackRects[state][i][0] - ret[2];
            }
            return ret;
        }
        return null;
    }

    // 返回碰撞矩形某个角点或脚下参考点所在的格子坐标。
    int[] getCell(int flag) {
        int[] src = getRect(true);
        int x = 0;
        int y = 1;
        int w = 2;
        int h = 3;
        int cellX = 0;
        int cellY = 0;
        switch (flag) {
            case (0): {
                cellX = src[x];
                cellY = src[y];
                break;
            }

            case (1): {
                cellX = src[x];
                cellY = src[y] + src[h] - 1;
                break;
            }

            case (2): {
                cellX = src[x] + src[w];
                cellY = src[y];
                break;
            }

            case (3): {
                cellX = src[x] + src[w];
                cellY = src[y] + src[h] - 1;
                break;
            }
            case (4): {
                cellX = nextX;
                cellY = nextY - GameResources.bodySizes[state][(sequence << 1) + 1] - 16;
                break;
            }

            case (5): {
                cellX = nextX;
                cellY = nextY;
                break;
            }
            case (6): {
                cellX = nextX;
                cellY = nextY - GameResources.bodySizes[state][(sequence << 1) + 1];
                break;
            }
            case (7): {
                cellX = nextX;
                cellY = nextY - 16;
                break;
            }

            default: {
                break;
            }
        }
        return new int[]{game.tileIndexX(cellX), game.tileIndexY(cellY)};
    }

    /*
     * 未绑定时:下落中、之前未与平台重叠且位于平台顶面之上,就绑定到平台并站在其顶面。
     * 已绑定时:不再重叠或低于平台顶面超过 1 时解除绑定。
     */
    boolean tryAttach() {


        if (game.platforms != null) {
            if (!isAttached()) {
                Platform platform = game.findPlatformBelow(getRect(true));
                // Platforms in sequence 2 are never boarded.
                if (platform != null && platform.sequence != 2) {
                    boolean falling = dy > 0;
                    boolean clear = !GameCanvas.intersects(platform.getBounds(), getRect(false));
                    boolean above = posY <= platform.getBounds()[1];
                    if (falling) {
                        if (clear) {
                            if (above) {
                                attachTo(platform);
                                changeState(mapAction((byte) 0));
                                // One pixel below the platform's top, which the detach test still
                                // allows.
                                nextY = platform.getBounds()[1] + 1;
                                return true;

                            }
                        }
                    }
                }

            } else {
                if (!GameCanvas.intersects(getRect(false), attached.getBounds())
                        || posY > (attached.getBounds()[1] + 1)) {
                    detach();
                }
            }
        }
        return false;
    }

    /*
     *  绑定到平台,并让平台记住本角色。
     */

    void attachTo(Platform platform) {
        attached = platform;
        platform.setRider(this);
    }

    /*
     *  解除与当前平台的绑定。
     */

    void detach() {
        attached.setRider(null);
        attached = null;
    }

    /*
     *  绑定到平台,并让平台记住本角色。
     */

    void linkTo(Platform platform) {
        attached = platform;
        platform.setRider(this);
    }

    /*
     *  清除给定平台上的角色,不改变本角色的绑定。
     */

    void unlink(Platform platform) {
        platform.setRider(null);
        platform = null;
    }

    boolean isAttached() {
        return attached != null;

    }

     // 读取方向位:flag 为偶数时取第 0 位,否则取第 1 位
    byte getFacing(byte flag) {
        if ((flag & 1) == 0) {
            return (byte) (flags & 1);
        }
        return (byte) ((flags >>> 1) & 1);
    }

    /*
    * 设置当前角色的朝向
     *flag 要写入的方向位
     *是玩家时同时通知游戏
    */
    void setFlags(byte flag, byte value) {
        // value must be 0 or 1; with flag 0, a value of 2 would also set bit 1. Example: flags 3,
        // setFlags(0, 0) leaves flags 2.
        if ((flag & 1) == 0) {
            flags &= 2;
            flags |= value;
        } else {
            flags &= 1;
            flags |= (value << 1);
        }
        // Each facing change of the player also makes the camera switch its lead.
        if (equals(game.player)) {
            game.flipCameraLead();
        }
    }

    boolean contains(int p, byte[] arr) {
        for (int idx = 0; idx < arr.length; idx++) {
            if (p == arr[idx]) {
                return true;
            }
        }
        return false;

    }

    /*
     *  按当前朝向给数值加符号:朝向为 1 时为正,否则为负
     */

    int applyFacing(int p) {
        // Example: -5 gives 5 facing right and -5 facing left.
        p = Math.abs(p);
        return getFacing((byte) 0) == 1 ? p : -p;
    }

}
