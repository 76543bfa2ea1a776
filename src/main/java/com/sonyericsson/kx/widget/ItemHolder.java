/*
 * Keeps the widget's item list, which item has focus, and the shared animation and scrolling state
 * in one eagerly created instance. draw stacks up to four items relative to the focused one, with
 * offsets driven by step, mode and the widget height. The constructor starts a repaint thread and
 * a text-scroll thread and loads cached items; setDownloading later adds a thread that cycles the
 * loading frame. These threads talk to the holder through public flags (bRefreshing, scrolling,
 * isDownloading, downloadStatus, xTextOffset) and wait/notifyAll on their own monitors, and
 * release stops them. widget must be set before setDownloading, which calls it directly.
 */
package com.sonyericsson.kx.widget;

import com.sonyericsson.Log;
import com.sonyericsson.kx.DynamicItem;
import com.sonyericsson.kx.LoginData;
import com.sonyericsson.kx.RecordStoreAccessThread;
import com.sonyericsson.kx.SessionData;
import com.sonyericsson.res.Images;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemHolder {
    /**
     * Top edge of the item area; the focused row and the row sliding in from above are clipped to
     * start here.
     */
    private static final int Y_HEADLINE_BOTTOM = 35;
    /**
     * Full row width; inset rows shrink their clip by xDelta on each side.
     */
    private static final int WIDTH = 210;

    /**
     * Created during class initialisation, so the first getInstance call also starts the
     * constructor's threads.
     */
    private static final ItemHolder INSTANCE = new ItemHolder();

    /**
     * Animation step shared by all rows; each get*IncreaseY multiplies it into a vertical shift,
     * and in interactive mode a negative value reveals the previous item.
     */
    public int step;

    /**
     * Maps an item's flogo key to encoded image bytes that updateImages decodes.
     */
    public Hashtable cacheImages = new Hashtable();

    private KxItemPresenter presenter;
    public KaixinWidget widget;

    /**
     * Starts empty so get returns null instead of indexing an array that does not exist.
     */
    private DynamicItem[] items = new DynamicItem[0];
    private int focusedIndex;

    // horizontal offset for text scrolling
    public int xTextOffset;
    public long timeStamp = 0;

    private boolean isDownloading;
    public int downloadStatus;
    public boolean isLogin;

    /**
     * While true, RefreshThread repaints every 50 ms instead of waiting for a notify.
     */
    public boolean bRefreshing;
    private DownloadRefresher dlRefresher;

    public boolean scrolling;
    public KxBaseThread refreshThread;
    private RecordStoreAccessThread recordThread;

    TextScrollThread textScroller;

    public static final int MODE_SMALL = 0;
    public static final int MODE_ANIMATION = 1;
    public static final int MODE_INTERACTIVE = 2;
    public static final int MODE_FULLSCREEN = 3;
    /**
     * Switched by KaixinWidget as the widget height changes and when it returns from full screen.
     */
    public int mode = MODE_SMALL;

    /**
     * make singleton
     */
    private ItemHolder() {
        presenter = new KxItemPresenter(this);
        refreshThread = new RefreshThread(this);
        new Thread(refreshThread).start();

        recordThread = new RecordStoreAccessThread();
        recordThread.readCache(this);

        textScroller = new TextScrollThread(this);
        new Thread(textScroller).start();
    }

    /**
     * The flag is set before notifying so the scroller sees it when it wakes; a call while already
     * scrolling does nothing.
     */
    public void startTextScrolling() {
        if (!scrolling) {
            scrolling = true;
            synchronized (textScroller) {
                textScroller.notifyAll();
            }
        }
    }

    /**
     * Clearing scrolling makes the scroller's loop end; both offsets go back to 0 so text draws
     * unshifted.
     */
    public void stopTextScrolling() {
        if (scrolling) {
            scrolling = false;
            textScroller.xOffset = 0;
            xTextOffset = 0;
        }
    }

    public static ItemHolder getInstance() {
        return INSTANCE;
    }

    /**
     *
     * @param i
     *            index relative to the focused one 0: the focused one -1: one
     *            up of the focused one 1: one down of the focused one
     */
    public DynamicItem get(int i) {
        if (items.length == 0) {
            return null;
        }

        int index = focusedIndex;
        if (i >= 0) {
            index = (i + focusedIndex) % items.length;

        } else {
            // Reducing i first keeps an offset larger than the list to a single wrap; get(-7) on 5
            // items behaves like get(-2).
            i = i % items.length;
            index = focusedIndex + i + (-i > focusedIndex ? items.length : 0);
        }

        return items[index];
    }

    /**
     * Wraps from the last item to the first; on an empty list focus stays 0.
     */
    public void focusNext() {
        if (focusedIndex < items.length - 1) {
            focusedIndex++;
        } else {
            focusedIndex = 0;
        }
    }

    /**
     * Wraps from the first item to the last; on an empty list focus stays 0.
     */
    public void focusUp() {
        if (focusedIndex > 0) {
            focusedIndex--;
        } else if (items.length > 0) {
            focusedIndex = items.length - 1;
        }
    }

    /**
     * interactiveDelta grows with height past 148 and is capped at 50, so height 148 gives 0 and
     * 200 gives 50. Rows are painted back to front, 4th first and focused last, so nearer rows
     * overdraw farther ones. Each row replaces the caller's clip with its own. At height 148 the
     * rows get baselines 148, 148, 123 and 88.
     */
    public void draw(Graphics g, int x, int y) {
        int interactiveDelta = y - 148;
        if (interactiveDelta > 50) {
            interactiveDelta = 50;
        }

        if (mode == MODE_INTERACTIVE) {
            // Each negative step uncovers 5 more pixels of the previous item below the header,
            // e.g. step -4 shows a 20 px strip ending at y 55.
            if (step < 0) {
                int h = (-step) * 5;
                int bottomLine = Y_HEADLINE_BOTTOM + h;
                g.setClip(x, Y_HEADLINE_BOTTOM, WIDTH, h);
                drawUnfocus(g, x, bottomLine, get(-1));
            }
        }
        draw4thItem(g, x, y, interactiveDelta);

        draw3rdItem(g, x, y, interactiveDelta);

        y = y - 25;
        draw2ndItem(g, x, y, interactiveDelta);

        // reverse calculate the first line
        y = y - 35;
        draw1stItem(g, x, y, interactiveDelta);

    }

    /**
     * Focus is kept unless it points past the new end.
     */
    public void setItems(DynamicItem[] items) {
        this.items = items;
        // A shorter list moves the focus back to its first row.
        if (focusedIndex >= items.length) {
            focusedIndex = 0;
        }
    }

    /**
     * The baseline rises by step*5 and by interactiveDelta; once it reaches the header bottom the
     * row is skipped. At height 148 and step 0: baseline 88, clip height 88-35 = 53.
     */
    private void draw1stItem(Graphics g, int x, int y, int interactiveDelta) {
        int yDelta = get1stIncreaseY();
        int bottomLine = y - yDelta - interactiveDelta;
        int h = bottomLine - Y_HEADLINE_BOTTOM;
        if (h > 0) {
            g.setClip(x, Y_HEADLINE_BOTTOM, WIDTH, h);
            drawFocus(g, x, bottomLine, get(0));
        }

    }

    private void drawFocus(Graphics g, int x, int bottomLine, DynamicItem item) {
        presenter.draw(g, x, bottomLine, item, true);
    }

    private void drawUnfocus(Graphics g, int x, int bottomLine, DynamicItem item) {
        presenter.draw(g, x, bottomLine, item, false);
    }

    /**
     * Outside interactive mode the row is inset 10 px per side, shrinking by 1 px per step and
     * with interactiveDelta. At height 148 and step 0: baseline 123, top 88, height 35.
     */
    private void draw2ndItem(Graphics g, int x, int y, int interactiveDelta) {
        int yTopDelta = get1stIncreaseY();
        int yBottomDelta = get2ndIncreaseY();
        int yInteractive = interactiveDelta * 30 / 50;
        int xDelta = 0;

        if (mode != MODE_INTERACTIVE) {
            xDelta = 10 - step * 1 - interactiveDelta * 10 / 50;
        }

        int bottomLine = y - yBottomDelta - yInteractive;

        int topLine = y - 35 - yTopDelta - interactiveDelta;
        int h = bottomLine - topLine;
        if (h > 0) {
            g.setClip(x + xDelta, topLine, WIDTH - xDelta * 2, h);
            drawUnfocus(g, x + xDelta, bottomLine, get(1));
        }

    }

    /**
     * The inset starts at 18 px per side. At height 148 and step 0: baseline 148, top 123, height
     * 25.
     */
    private void draw3rdItem(Graphics g, int x, int y, int interactiveDelta) {
        int yTopDelta = get2ndIncreaseY();
        int yBottomDelta = get3rdIncreaseY();
        int y3rdInteractive = interactiveDelta * 30 / 50;
        int xDelta = 0;
        if (mode != MODE_INTERACTIVE) {
            xDelta = 18 - step * 1 - interactiveDelta * 18 / 50;
        }

        int bottomLine = y - yBottomDelta;
        int topLine = y - 25 - yTopDelta - y3rdInteractive;
        int h = bottomLine - topLine;
        if (h > 0) {
            g.setClip(x + xDelta, topLine, WIDTH - xDelta * 2, h);
            drawUnfocus(g, x + xDelta, bottomLine, get(2));
        }
    }

    /**
     * The baseline sits 15 px below y and moves down with 40/50 of interactiveDelta. At height 148
     * and step 0: top 148, baseline 163, height 15, inset 24 px per side.
     */
    private void draw4thItem(Graphics g, int x, int y, int interactiveDelta) {
        int yTopDelta = get3rdIncreaseY();
        int yBottomDelta = get4thIncreaseY();
        int y4thInteractive = interactiveDelta * 40 / 50;
        int xDelta = 0;

        if (mode != MODE_INTERACTIVE) {
            xDelta = 24 - step * 6 / 10 - interactiveDelta * 24 / 55;

        }
        int bottomLine = y - yBottomDelta + 15 + y4thInteractive;
        int topLine = y - yTopDelta;
        int h = bottomLine - topLine;
        if (h > 0) {
            g.setClip(x + xDelta, topLine, WIDTH - xDelta * 2, h);
            drawUnfocus(g, x + xDelta, bottomLine, get(3));
        }

    }

    /**
     * Outside interactive mode rows move 1, 2, 3 and 5 px per step from back to front; in
     * interactive mode every row moves 5 px per step.
     */
    private int get4thIncreaseY() {
        if (mode == MODE_INTERACTIVE) {
            return step * 5;
        } else {
            return step * 1;
        }
    }

    private int get3rdIncreaseY() {
        if (mode == MODE_INTERACTIVE) {
            return step * 5;
        } else {
            return step * 2;
        }
    }

    private int get2ndIncreaseY() {
        if (mode == MODE_INTERACTIVE) {
            return step * 5;
        } else {
            return step * 3;
        }
    }

    private int get1stIncreaseY() {
        if (mode == MODE_INTERACTIVE) {
            return step * 5;
        } else {
            return step * 5;
        }
    }

    /**
     * Empties the slots but keeps the array length, so get can return null entries afterwards.
     */
    public void cleanup() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
    }

    public DynamicItem[] getItems() {
        return items;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Calls widget.updateCommand, so widget must already be set. The refresher thread is created
     * on first use. The 100 ms pause gives it time to reach wait(), since a notifyAll sent earlier
     * wakes nothing.
     */
    public void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
        widget.updateCommand();
        if (isDownloading) {
            if (dlRefresher == null) {
                dlRefresher = new DownloadRefresher(this);
                new Thread(dlRefresher).start();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            synchronized (dlRefresher) {
                bRefreshing = true;
                dlRefresher.notifyAll();
            }
            // RefreshThread is notified only when parked; while it loops it already repaints.
            if (!refreshThread.isRunning) {
                synchronized (refreshThread) {
                    refreshThread.notifyAll();
                }
            }
        } else {
            // Only the repaint flag is cleared; DownloadRefresher sees isDownloading is false on
            // its next pass and stops by itself.
            bRefreshing = false;
        }

    }

    public void refresh() {
        if (widget != null) {
            widget.refresh();
        }
    }

    /**
     * Each thread that exists is closed in turn; the order matters only in that each close may
     * block until its thread reports idle.
     */
    public void release() {
        if (dlRefresher != null) {
            dlRefresher.close();
        }
        if (recordThread != null) {
            recordThread.close();
        }

        if (textScroller != null) {
            textScroller.close();
        }
        if (refreshThread != null) {
            refreshThread.close();
        }
    }

    /**
     * An item of type 3 at index 0 is treated as the user's own status and replaced in place;
     * otherwise the new status is put in front and every item shifts down one. A null or empty
     * list becomes a one-item list. focusedIndex is left unchanged.
     */
    public void addMyStatus(DynamicItem myStatus) {
        if (items != null && items.length > 0) {
            if (items[0] != null) {
                if (items[0].type == 3) {
                    synchronized (items[0]) {
                        items[0] = myStatus;
                    }
                } else {
                    DynamicItem[] tmp = new DynamicItem[items.length + 1];
                    System.arraycopy(items, 0, tmp, 1, items.length);
                    tmp[0] = myStatus;
                    synchronized (items) {
                        items = tmp;
                    }
                    tmp = null;
                }

            } else {
                items[0] = myStatus;
            }

        } else {
            items = new DynamicItem[] { myStatus };
        }

    }

    /**
     * Returns index 0 only when it holds a type 3 item; otherwise null.
     */
    public DynamicItem getMyStatus() {
        if (items == null || items.length <= 0 || items[0] == null
                || items[0].type != 3) {
            return null;
        }
        return items[0];
    }

    public void readCache() {
        recordThread.readCache(this);
    }

    public void writeCache() {
        recordThread.writeCache(this);
    }

    public void writeLogin(LoginData login) {
        recordThread.writeLogin(login);

    }

    public void writeSession(SessionData sess) {
        recordThread.writeSession(sess);
    }

    /**
     * Items with a non-empty flogo get an image decoded from cacheImages. A missing key, null
     * bytes or a failed decode falls back to the default images, and bytes that fail to decode are
     * dropped from the cache. Items with no flogo keep their current image.
     */
    public void updateImages() {
        int size = items.length;
        DynamicItem item;
        byte[] tmp = null;
        for (int i = 0; i < size; i++) {
            item = items[i];
            if (item.flogo != null && (item.flogo.length() > 0)) {
                if (cacheImages.containsKey(item.flogo)) {
                    tmp = (byte[]) cacheImages.get(item.flogo);
                    if (tmp != null) {
                        try {
                            item.setImage(Image.createImage(tmp, 0, tmp.length));
                        } catch (Exception e) {
                            e.printStackTrace();
                            cacheImages.remove(item.flogo);
                            setDefaultImage(item);
                        }
                    } else {
                        setDefaultImage(item);
                    }

                } else {
                    setDefaultImage(item);
                }
            }

        }
    }

    private void setDefaultImage(DynamicItem item) {
        item.img = Images.DEFAULT;
        item.imgBlend = Images.DEFAULT_BLEND;
    }

    /**
     * When not in fast-refresh mode it repaints once and parks until notified; while bRefreshing
     * is set it repaints every 50 ms. isRunning is false while parked, which setDownloading and
     * close rely on.
     */
    static final class RefreshThread extends KxBaseThread {
        final ItemHolder holder;

        RefreshThread(final ItemHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            while (isAlive) {
                isRunning = true;
                if (!holder.bRefreshing) {
                    synchronized (this) {
                        try {
                            if (holder.widget != null) {
                                holder.widget.refresh();
                            }

                            isRunning = false;
                            // A notify from setDownloading or close lands here; close has already
                            // cleared isAlive, so the thread exits.
                            wait();
                            if (!isAlive) {
                                isRunning = false;
                                return;
                            }
                        } catch (InterruptedException e) {
                            Log.error("RefreshThread.run()" + e.toString());
                            isAlive = false;
                            isRunning = false;
                            return;
                        }
                    }
                } else {
                    holder.widget.refresh();
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
                isRunning = false;

            }
            isRunning = false;
        }
    }

    /**
     * Parks until setDownloading notifies it, then cycles downloadStatus every 50 ms with a
     * repaint each time, until isDownloading is cleared. It then repaints once more and parks
     * again.
     */
    private static final class DownloadRefresher extends KxBaseThread implements
            Runnable {
        final ItemHolder holder;

        private DownloadRefresher(final ItemHolder holder) {
            this.holder = holder;
        }

        public void run() {
            while (isAlive) {
                synchronized (this) {
                    try {
                        wait();
                        if (!isAlive) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                while (true) {
                    if (!holder.isDownloading) {
                        holder.refresh();
                        isRunning = false;
                        break;
                    }

                    isRunning = true;
                    // Cycles through 8 frames: 0 to 7, then back to 0.
                    if (holder.downloadStatus < 7) {
                        holder.downloadStatus++;
                    } else {
                        holder.downloadStatus = 0;
                    }

                    holder.refresh();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupt (from close) resets the loading state and repaints before
                        // exiting.
                        holder.downloadStatus = 0;
                        holder.isDownloading = false;
                        isRunning = false;
                        holder.refresh();
                        return;
                    }

                    if (!isAlive) {
                        isRunning = false;
                        return;
                    }

                }
            }

        }

    }

    /**
     * Parks until startTextScrolling notifies it, then moves xTextOffset left 1 px every 50 ms
     * until it reaches -xOffset or scrolling is cleared. Afterwards it resets the offset, clears
     * the flags and parks again. With xOffset 30 it stops after 30 moves, at -30; with xOffset 0
     * it does not move.
     */
    static final class TextScrollThread extends KxBaseThread {
        public int xOffset;

        final ItemHolder holder;

        TextScrollThread(final ItemHolder holder) {
            this.holder = holder;
        }

        public void run() {
            while (isAlive) {
                synchronized (this) {
                    try {
                        // An interrupt is only logged; the isAlive check below decides whether to
                        // stop.
                        wait();
                    } catch (InterruptedException e) {

                        Log.error(e.toString());
                    }
                }

                if (!isAlive) {
                    return;
                }

                while (holder.scrolling && xOffset > 0) {
                    if (-holder.xTextOffset >= xOffset) {
                        break;
                    }

                    isRunning = true;
                    holder.xTextOffset--;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isAlive) {
                        isRunning = false;
                        return;
                    }
                }

                holder.xTextOffset = 0;
                holder.bRefreshing = false;
                isRunning = false;
                holder.scrolling = false;
            }
        }
    }

}
