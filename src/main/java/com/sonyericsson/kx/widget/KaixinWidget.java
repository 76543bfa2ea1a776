/*
 * Shows the header and the item stack from the shared ItemHolder on the idle screen, or a login
 * image when not logged in, and overlays a loading frame while downloading. Height changes switch
 * the holder between small, animation and interactive modes and tell the WidgetListener. Up and
 * down traversal is turned into key presses that move the list only in interactive mode. The
 * constructor registers the widget as holder.widget so the holder's threads can repaint it.
 */
package com.sonyericsson.kx.widget;

import com.sonyericsson.Log;
import com.sonyericsson.lcdui.IdleItem;
import com.sonyericsson.res.Images;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KaixinWidget extends IdleItem {
    private static final int STYLE = Graphics.TOP | Graphics.LEFT;

    private ItemHolder holder;

    public Command backCmd;
    public Command viewCmd;
    public Command refreshCmd;

    private WidgetListener wListener;

    private static final int WIDTH_LOADING = 18;
    private Image header;

    public KaixinWidget() {
        this("Kaixin Widget");
        header = Images.createImage("/widget/headline.png");
        // Registering here lets RefreshThread and DownloadRefresher reach this widget for
        // repaints.
        holder = ItemHolder.getInstance();
        holder.widget = this;

        backCmd = new Command("返回", Command.EXIT, 0);
        viewCmd = new Command("查看", Command.OK, 0);
        refreshCmd = new Command("更新", Command.OK, 0);
        this.addCommand(backCmd);

        if (holder.isLogin) {
            this.addCommand(refreshCmd);
        }

        this.addCommand(viewCmd);

    }

    protected KaixinWidget(String title) {
        super(title);
    }

    protected int getMinContentHeight() {
        return 0;
    }

    protected int getMinContentWidth() {
        return 0;
    }

    protected int getPrefContentHeight(int width) {
        return 0;
    }

    protected int getPrefContentWidth(int height) {
        return 0;
    }

    /**
     * The item area is clipped to start at y 36, below the header. The loading frame is an 18x18
     * cell at (100,13) taken from the LOADING strip at x = downloadStatus*18, so status 3 reads x
     * 54.
     */
    protected void paint(Graphics g, int width, int height) {
        if (holder.isLogin || Images.LOGIN == null) {
            if (header != null) {
                g.drawImage(header, 0, 0, STYLE);
            }
            g.setClip(0, 36, width, height);
            holder.draw(g, 0, height);
        } else {
            g.drawImage(Images.LOGIN, 0, 0, STYLE);
        }

        if (holder.isDownloading()) {// draw downloading
            if (Images.LOADING != null) {
                g.setClip(100, 13, 118, 31);
                g.drawRegion(Images.LOADING, holder.downloadStatus
                        * WIDTH_LOADING, 0, WIDTH_LOADING, 18, 0, 100, 13,
                        STYLE);
            }

        }

    }

    /**
     * Only the exact heights 148 and 200 settle into small and interactive mode; any other height
     * leaves them for animation mode, and full screen is left alone. setWidgetListener must be
     * called first.
     */
    protected void sizeChanged(int w, int h) {
        switch (h) {
        case 148:
            holder.mode = ItemHolder.MODE_SMALL;
            wListener.inSmall();
            break;
        case 200:
            holder.mode = ItemHolder.MODE_INTERACTIVE;
            System.out.println("in interactive");
            wListener.inInteractive();
            break;
        default:
            switch (holder.mode) {
            case ItemHolder.MODE_INTERACTIVE:
                System.out.println("out of interactive");
                holder.mode = ItemHolder.MODE_ANIMATION;
                break;
            case ItemHolder.MODE_SMALL:
                System.out.println("out of small");
                holder.mode = ItemHolder.MODE_ANIMATION;
                break;
            case ItemHolder.MODE_ANIMATION:
            case ItemHolder.MODE_FULLSCREEN:
                break;
            }

            break;
        }

    }

    private int testHeight = 148;

    /**
     * Steps the height by 4 px every 50 ms between 148 and 200; 52 px is 13 steps, so the last
     * call lands exactly on 200 (or 148) and hits a settled case.
     */
    public void testInteractive() {
        new Thread(new Runnable() {

            public void run() {
                if (testHeight == 148) {
                    while (testHeight < 200) {
                        testHeight += 4;
                        sizeChanged(210, testHeight);
                        repaint(0, 0, 210, 200);

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                } else if (testHeight == 200) {
                    while (testHeight > 148) {
                        testHeight -= 4;
                        sizeChanged(210, testHeight);
                        repaint(0, 0, 210, 200);

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
        }).start();

    }

    public void animateSmallMode() {
    }

    public void setWidgetListener(WidgetListener listener) {
        this.wListener = listener;
    }

    public boolean wantsFocus = true;

    /**
     * UP and DOWN are passed on as KEY_NUM2 and KEY_NUM8, relying on getGameAction to map them
     * back. Returning wantsFocus keeps focus in the widget until go2SmallMode clears it.
     */
    protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
            int[] visRect_inout) {
        Log.info("traverse dir: " + dir);
        switch (dir) {
        case Canvas.UP:// move up
            this.keyPressed(Canvas.KEY_NUM2);
            break;
        case Canvas.DOWN:// move down
            this.keyPressed(Canvas.KEY_NUM8);
            break;
        default:
            break;
        }
        return wantsFocus;
    }

    /**
     * Resets the flag so the next traversal into the widget keeps focus again.
     */
    protected void traverseOut() {
        wantsFocus = true;
    }

    public void refresh() {
        repaint();

    }

    /**
     * Coming back from full screen returns to interactive mode, and the listener hears both
     * changes.
     */
    protected void showNotify() {
        switch (holder.mode) {
        case ItemHolder.MODE_FULLSCREEN:// out of fullscreen
            wListener.outFullScreen();
            holder.mode = ItemHolder.MODE_INTERACTIVE;
            wListener.inInteractive();
            break;
        }

        super.showNotify();
    }

    public void go2SmallMode() {
        wantsFocus = false;

        invalidate();
    }

    /**
     * Clears the whole 210x200 area, then paints at the simulated testHeight.
     */
    protected void paint(Graphics g) {
        g.fillRect(0, 0, 210, 200);
        paint(g, 210, testHeight);

    }

    /**
     * Keys are ignored outside interactive mode. Being synchronized, keys from traverse and from
     * the device are handled one at a time.
     */
    protected synchronized void keyPressed(int keyCode) {
        int action;
        if (holder.mode != ItemHolder.MODE_INTERACTIVE) {
            return;
        }

        action = this.getGameAction(keyCode);

        switch (action) {
        case Canvas.DOWN:
            wListener.moveDown();
            break;
        case Canvas.UP:
            wListener.moveUp();
            break;
        case Canvas.LEFT:
            break;
        case Canvas.RIGHT:
            break;
        }
        super.keyPressed(keyCode);
    }

    /**
     * Adding a command the item already has does nothing in LCDUI, so this can run on every
     * download change.
     */
    public void updateCommand() {
        if (holder.isLogin) {
            this.addCommand(refreshCmd);
        } else {
            this.removeCommand(refreshCmd);
        }
    }

}
