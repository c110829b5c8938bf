/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the full-screen canvas, handing
 * on to the MIDP Canvas that MicroEmulator serves.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // The game draws the whole 128x128 screen itself, with no title or command bar.
        setFullScreenMode(true);
    }
}
