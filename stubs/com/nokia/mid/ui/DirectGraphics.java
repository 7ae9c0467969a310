/*
 * Stand-in for Nokia's UI extension (com.nokia.mid.ui), which no package registry serves: a small
 * replacement with only the members the game calls, written from its callers.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Fills the triangle in the RGB of the 0xAARRGGBB colour; the Graphics keeps its own colour. */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int old = g.getColor();
        g.setColor(argb & 0xffffff);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }
}
