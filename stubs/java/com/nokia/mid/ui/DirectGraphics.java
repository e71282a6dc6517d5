/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): the one drawing call and the
 * manipulation constants the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_180 = 180;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
