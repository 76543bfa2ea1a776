/*
 * Stand-in for the phone's idle-screen item API, which no registry serves. The emulator's
 * CustomItem has no key, size or traversal support, so the item runs here as a Canvas with the
 * CustomItem-style members that an idle item has and a Canvas lacks.
 */
package com.sonyericsson.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class IdleItem extends Canvas {

    protected IdleItem(String title) {
        setTitle(title);
    }

    protected abstract int getMinContentWidth();

    protected abstract int getMinContentHeight();

    protected abstract int getPrefContentWidth(int height);

    protected abstract int getPrefContentHeight(int width);

    protected abstract void paint(Graphics g, int width, int height);

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    protected void traverseOut() {
    }

    /** The item's layout is to be worked out again: here, it is painted again. */
    protected void invalidate() {
        repaint();
    }
}
