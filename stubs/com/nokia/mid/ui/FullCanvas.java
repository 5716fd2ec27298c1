// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project: only the members the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that covers the whole screen: full-screen mode is turned on at construction. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
