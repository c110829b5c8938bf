/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the extra drawing calls on top
 * of a MIDP Graphics, of which the game uses only the mirrored image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
