package com.sonyericsson.kx.widget;

/**
 * Told by KaixinWidget of its mode changes and of the keys that move the focus.
 */
public interface WidgetListener {
    void inSmall();

    void inInteractive();

    void outFullScreen();

    void moveUp();

    void moveDown();
}
