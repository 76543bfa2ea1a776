/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: ARGB pixels drawn
 * through MIDP's drawRGB and read from the emulator's image behind the Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format) {
        g.drawRGB(pixels, offset, scanlength, x, y, width, height,
                transparency);
    }

    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        ((DisplayGraphics) g).getImage().getRGB(pixels, offset, scanlength, x, y, width, height);
    }

    public int getNativePixelFormat() {
        return TYPE_INT_8888_ARGB;
    }
}
