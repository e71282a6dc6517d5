/*
 * Shows a 16x15 marker image anchored at its bottom centre and spawns a state-12 effect just below
 * it when placed; it hides itself once its bounds leave the view, and hiding also ends any linked
 * effect.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class Marker extends Sprite {
   byte style;
   Blast effect = null;

    Marker() {
        active = false;
    }
    void place(int x, int y, byte style) {
        this.posX = x;
        this.posY = y;
        width = 16;
        height = 15;
        this.style = style;
        active = true;
        Blast.spawn(this.posX - 1, this.posY + 8, 2, 12, 0);
    }
    /*
     * 离开可视区域后隐藏
     */
   void update() {
        if (!GameCanvas.intersects(getBounds(), game.viewRect())) {
            hide();
        }
    }
   void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.VIEW_W, GameCanvas.VIEW_H);
        if (style != -1) {
            // 20 is Graphics.TOP | LEFT, so the top-left corner is shifted left by half the width
            // and up by the full height.
            g.drawImage(game.bgImages[4], posX - game.cameraX - width / 2,
                    posY - game.cameraY - height, 20);
        }
    }
    int[] getBounds() {
        return new int[]{posX - width / 2, posY - height, width, height};
    }
    void hide() {
        active = false;
        if (effect != null) {
            effect.active = false;
        }
    }


}
