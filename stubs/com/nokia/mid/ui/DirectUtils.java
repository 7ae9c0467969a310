/*
 * Stand-in for Nokia's UI extension (com.nokia.mid.ui), which no package registry serves: a small
 * replacement with only the members the game calls, written from its callers.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /** Wraps the given Graphics so that its extended drawing calls paint on it. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
