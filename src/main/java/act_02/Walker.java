/*
 * Simulates a tile-map object with gravity, horizontal pushes and riding on plates, loaded from
 * walkerTable at construction. Each update drops it by dy, lands it on blocking cells, ties it to
 * any plate it overlaps, then pushes it out of walls; tryMove shifts it sideways and sets dx, and
 * update clears dx again, so dx only survives until the next update.
 */
package act_02;

public class Walker extends Sprite {
    Interactable holder;
    Walker(byte index) {
        // 从关卡表读取初始位置。
        posX = GameResources.walkerTable[index][0];
        posY = GameResources.walkerTable[index][1];

        // 读取序列并据此选择尺寸。
        sequence = (byte) GameResources.walkerTable[index][2];

        // Sequence 3 gets a 26x30 box and every other sequence 32x32.
        switch (sequence) {
            case 3:
                width = 26;
                height = 30;
                break;
            default:
                width = 32;
                height = 32;
                break;
        }

        // 初始状态为 2,并激活。
        state = 2;
        active = true;
    }

    void setHolder(Interactable newHolder) {
        holder = newHolder;
    }

    boolean hasHolder() {
        return holder != null;
    }

    void update() {
        // 缓存移动前的边界,供后面的重叠检测使用。
        int[] bounds = getBounds();

        // 按当前垂直速度移动。
        posY += dy;

        // 检查脚下一行是否有可站立的格子,有就落地。
        boolean landed = false;
        // Two pixels are trimmed from each side, so a corner barely touching a ledge does not hold
        // it up.
        int leftX = game.tileIndexX(posX - width / 2 + 2);
        int rightX = game.tileIndexX(posX + width / 2 - 2);
        int footY = game.tileIndexX(posY);
        for (int k = leftX; k <= rightX; k++) {
            if (Character.blocksPassage(game.tileAt(k, footY), dy)) {
                landed = true;
                // Snaps the feet to the top of the blocking cell and stops the fall.
                posY = footY * 16;
                dy = 0;
                break;
            }
        }

        // 没有落地时加速下落,速度最大为 16。
        if (!landed) {
            // Gravity grows by 4 per update without support, reaching the cap of 16 on the fourth
            // update from rest.
            dy += 4;
            if (dy >= 16) {
                dy = 16;
            }
        }

        // 与 plates 重叠时挂到其上,不再重叠时解除。
        if (game.plates != null) {
            for (int i = 0; i < game.plates.length; i++) {
                // When several plates overlap, the last one in the array becomes the holder; posY
                // 0 or less never attaches.
                if (posY > 0 && GameCanvas.intersects(game.plates[i].getBounds(), bounds)) {
                    setHolder(game.plates[i]);
                    posY = game.plates[i].posY - game.plates[i].height + 6;
                    game.plates[i].attachTarget(this);
                }
            }

            if (holder != null && !GameCanvas.intersects(bounds, holder.getBounds())) {
                holder = null;
            }
        }

        // 左右两侧撞墙时把位置推回墙外。
        int rightIdx = game.tileIndexX(posX + width / 2);
        int headIdx = game.tileIndexY(posY - height / 2);

        // Both sides are tested at the cell of the middle height; the left test runs after any
        // right push.
        if (Character.isEmpty(game.tileAt(rightIdx, headIdx))) {
            posX = rightIdx * 16 - width / 2;
        }

        int leftIdx = game.tileIndexX(posX - width / 2);
        if (Character.isEmpty(game.tileAt(leftIdx, headIdx))) {
            posX = (leftIdx + 1) * 16 + width / 2;
        }

        // 清零水平位移。
        dx = 0;
    }

    /**
     * Returns false and stops against a wall when the target column is blocked or when falling;
     * the top and feet rows are left out of the wall test.
     */
    boolean tryMove(int pixels) {
        // 下落中不能水平移动。
        if (dy > 0) {
            return false;
        }

        // 检查目标列是否有墙,有墙就贴墙停下。
        int targetX = posX + pixels;
        this.dx = pixels;
        int topRow = game.tileIndexY(posY - height) + 1;
        int bottomRow = game.tileIndexY(posY) - 1;
        int wallCol = pixels > 0 ? game.tileIndexX(targetX + width / 2) : game.tileIndexX(targetX - width / 2);
        for (int k = topRow; k <= bottomRow; k++) {
            if (Character.isEmpty(game.tileAt(wallCol, k))) {
                if (pixels > 0) {
                    targetX = wallCol * 16 - width / 2;
                } else if (pixels < 0) {
                    targetX = (wallCol + 1) * 16 + width / 2 - 1;
                }

                posX = targetX;
                return false;
            }
        }

        // 沿途逐像素检查脚下是否有支撑,没有就开始下落。
        if (pixels != 0) {
            int hi = Math.max(posX, targetX);
            int lo = Math.min(posX, targetX);
            for (int px = lo; px <= hi; px++) {
                int leftX = game.tileIndexX(px - width / 2 + 2);
                int rightX = game.tileIndexX(px + width / 2 - 2);
                int footY = game.tileIndexX(posY);
                boolean supported = false;
                for (int kx = leftX; kx <= rightX; kx++) {
                    int t = game.tileAt(kx, footY);
                    if (t == -2 || t == 2 || t == 4) {
                        supported = true;
                        break;
                    }
                }

                if (!supported) {
                    dy += 4;
                    if (dy >= 16) {
                        dy = 16;
                    }
                    break;
                } else {
                    posY = footY * 16;
                    dy = 0;
                }
            }
        }
        // 移到目标位置。
        posX = targetX;
        return true;
    }

    // 检查矩形是否与精灵左右两侧的窄条重叠。
    boolean overlaps(int[] box) {
        // Strips 2 pixels wide and 15 tall on each side, starting 8 pixels below the top edge.
        int[] left = {posX - width / 2, posY - height + 8, 2, 15};
        int[] right = {posX + width / 2 - 2, posY - height + 8, 2, 15};
        return GameCanvas.intersects(box, left) || GameCanvas.intersects(box, right);
    }
}
