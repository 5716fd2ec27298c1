// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project: only the members the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws through the given Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
