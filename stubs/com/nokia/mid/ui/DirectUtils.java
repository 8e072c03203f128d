/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no package registry
 * serves. It holds only what the app calls: a DirectGraphics view of a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
