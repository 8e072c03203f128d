/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no package registry
 * serves. Only the two calls the app's Sprite makes, drawn for real on the MIDP Graphics:
 * drawPixels of ARGB 4444 pixels, and drawImage with a manipulation (flips and turns).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    private static final int FLIP_HORIZONTAL = 0x2000;
    private static final int FLIP_VERTICAL = 0x4000;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws width x height pixels of the given 4444 format (the only one the app uses). */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? (p >> 12) & 0xF : 0xF;
                int r = (p >> 8) & 0xF;
                int g = (p >> 4) & 0xF;
                int b = p & 0xF;
                argb[row * width + col] = (a * 17) << 24 | (r * 17) << 16 | (g * 17) << 8 | b * 17;
            }
        }
        Image image = Image.createRGBImage(argb, width, height, true);
        drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    /** The manipulation is a turn of 0, 90, 180 or 270 degrees counter-clockwise, plus flip bits. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                transform(manipulation), x, y, anchor);
    }

    private static int transform(int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int degrees = ((manipulation & 0x1FFF) % 360 + 360) % 360;
        // A vertical flip is a horizontal flip turned by 180 degrees.
        if (flipV) {
            flipH = !flipH;
            degrees = (degrees + 180) % 360;
        }
        // Counter-clockwise turns; the MIDP transforms are named clockwise.
        switch (degrees) {
            case 90:
                return flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            case 180:
                return flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            default:
                return flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
