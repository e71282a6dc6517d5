/*
 * Manages a pool of short-lived effects: spawn claims an idle slot and fills it in, and paint both
 * draws the effect and advances its lifetime. A frame effect ends when its timer runs out past the
 * end of its sequence, and a text effect ends after its timer's count of paints. State-12 effects
 * in sequence 2 or 3 follow the player's actionPoints instead, and store their screen spot in
 * barX/barY for drawTimer.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Blast extends Sprite {
    /**
     * Lifetime counter; a negative value is never decremented, so such an effect never expires on
     * its own.
     */
    short timer;
    short step;
    int slot;
    boolean showText = false;
    String text;
    int textColor;
    /**
     * Shared by all effects: only state-12 effects in sequence 2 or 3 write it while painting, and
     * the bar of every effect is drawn there.
     */
    static int barX;
    static int barY;
    /**
     * drawTimer advances flashIndex before reading it, so the indexes read cycle 1, 2, 3, 0.
     */
    byte[] flashFrames = {0, 1, 0, 1};
    int flashIndex = 0;
    Blast() {
        // 启动时让槽位保持空闲,由 spawn 选取可复用的槽位。
        active = false;
    }

    static void spawn(int x, int y, int ttl, int state, int sequence) {
        // 选一个空闲槽位，没有可用槽位时直接退出。
        Blast blast = (Blast) game.pickIdleEntity(game.blasts);
        if (blast == null) {
            return;
        }

        // 设置位置、动画、剩余次数和序列,并激活。
        blast.posX = x;
        blast.posY = y;
        blast.state = state;
        blast.timer = (short) ttl;
        blast.sequence = (byte) sequence;
        blast.active = true;
        blast.showText = false;
    }

    int[] getBounds() {
        return super.getBounds();
    }

    void update() {

    }

    // 绘制动画帧或飘字,需要时再绘制计时条。
    void paint(Graphics g) {
        int stage = 0;
        try {
            stage = 1;
            if (!showText) {
                if (!active) {
                    return;
                }
                stage = 2;
                advanceFrame();
                stage = 3;
                short[] parts = GameResources.drawFrames[state][this.frame];
                // Each part takes four entries: image index, 1-based clip index (used as absolute
                // value), x offset and y offset.
                for (int k = 0; k < parts.length / 4; k++) {
                    short[] part = GameResources.drawClips[state][Math.abs(parts[k * 4 + 1]) - 1];
                    int y = posY + parts[k * 4 + 3] - game.cameraY;
                    byte flip = getDirection(parts[k * 4 + 0], parts[k * 4 + 1]);
                    Image image = getImage(Math.abs(parts[k * 4 + 0]));
                    if (image != null) {
                        int x = posX + parts[k * 4 + 2] - game.cameraX;
                        if (state == 12 && (sequence == 2 || sequence == 3)) {
                            barX = x + 15;
                            barY = y + 50;
                        }
                        GameResources.drawSprite(g, part, x, y, flip, image);
                    }
                }

                frameIndex++;


                // These sequences ignore timer; once actionPoints drops to 0 or below they switch
                // to sequence 3, and when that runs past its end the effect ends, the player
                // becomes not grounded and actionPoints resets to 10.
                if (state == 12 && (sequence == 2 || sequence == 3)) {
                    if (game.player.actionPoints <= 0) {
                        sequence = 3;
                        if (frameIndex > GameResources.drawSequences[state][sequence].length - 1) {
                            active = false;
                            game.player.grounded = false;
                            game.player.actionPoints = 10;
                        }
                    }

                } else if (timer >= 0 && frameIndex > GameResources.drawSequences[state][sequence].length - 1) {
                    timer--;
                    if (timer <= 0) {
                        if (state == 12 && sequence == 1) {
                            active = false;
                            spawn(posX, posY, 1, 13, 0);
                        } else {
                            active = false;
                        }
                        game.player.lastDirection = -1;
                    }
                }

            } else {
                g.setClip(0, 0, GameCanvas.VIEW_W, GameCanvas.VIEW_H);
                g.setColor(textColor);
                g.drawString(text, posX - game.cameraX, posY - game.cameraY, Graphics.BOTTOM | Graphics.HCENTER);
                // The text rises 2 pixels per paint, so ttl 15 lifts it 30 pixels before it ends.
                posY -= 2;
                if (timer >= 0) {
                    timer--;
                    if (timer <= 0) {
                        active = false;
                    }
                }
            }
            stage = 4;
            if (game.player.grounded && game.player.actionPoints >= 0) {
                drawTimer(g);
            }
            stage = 5;
        } catch (Exception error) {
            System.out.println("2222222222222222 = stage " + error + "aa = " + stage);
        }
    }

    private void drawTimer(Graphics g) {
        g.setClip(0, 0, GameCanvas.VIEW_W, GameCanvas.VIEW_H);
        if (flashIndex >= flashFrames.length - 1) {
            flashIndex = 0;
        } else {
            flashIndex++;
        }
        game.drawClippedImage(g, barX - 10, barY - 70, 16, 16, flashFrames[flashIndex], game.bgImages[1]);
        g.setClip(0, 0, GameCanvas.VIEW_W, GameCanvas.VIEW_H);
        g.setColor(255, 255, 255);
        g.setColor(0);
        g.drawRect(barX - 15, barY - 16, 31, 6);
        g.setColor(255, 255, 255);
        g.fillRect(barX - 14, barY - 15, 30, 5);
        g.setColor(65280);
        // Green width is 30 - 3 * actionPoints (6 / 2 is integer 3): 10 points gives 0, 4 gives
        // 18, 0 fills all 30.
        g.fillRect(barX - 14, barY - 15, 30 - (6 / 2 * game.player.actionPoints), 5);
    }


}
