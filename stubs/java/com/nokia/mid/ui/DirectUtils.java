/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only what the game calls, drawing through the MIDP 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                switch (manipulation) {
                    case FLIP_HORIZONTAL:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case FLIP_VERTICAL:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case ROTATE_180:
                    case FLIP_HORIZONTAL | FLIP_VERTICAL:
                        transform = Sprite.TRANS_ROT180;
                        break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
