/*
 * Starts the widget, reads the server host and the session from the application properties, and
 * stores the session through the holder when both parts are set. Commands drive three paths:
 * refresh reads messages, news and birthdays on a new thread and replaces the holder's rows; view
 * asks for sign-in, sends the focused row to be shown full screen, or tests for interactive mode;
 * back returns to small mode. The widget's listener calls move the focus with a short sliding
 * animation and scroll text too wide for its box, through holder.step, bRefreshing and the
 * holder's refresh thread.
 */
package com.sonyericsson.kx.widget;

import com.jw.http.KaiXinBirthdayList;
import com.jw.http.KaiXinBirthdayListItem;
import com.jw.http.KaiXinInterface;
import com.jw.http.KaiXinMessage;
import com.jw.http.KaiXinNews;
import com.jw.http.KaiXinNewsItem;
import com.jw.text.TextConstants;
import com.sonyericsson.Log;
import com.sonyericsson.kx.DynamicItem;
import com.sonyericsson.kx.SessionData;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.content.Registry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The widget's MIDlet: creates the widget, answers its listener and commands, and fills it from
 * the Kaixin server. Settings come from the JAD: Kaixin-Host, and the session Kaixin-UID and
 * Kaixin-Verify that the Kaixin client's sign-in gives.
 */
public class KxWidgetMIDlet extends MIDlet implements WidgetListener, CommandListener {
    /** How many news and birthdays a refresh asks for. */
    private static final int COUNT = 20;
    /** Width of the box that a row's second text line is clipped to. */
    private static final int TEXT_BOX_WIDTH = 105;

    private KaiXinInterface kx;
    private ItemHolder holder;
    private KaixinWidget widget;
    private CommandSender sender;
    /**
     * Session values from the application properties, passed to every server call; null when the
     * property is absent.
     */
    private String uid;
    private String verify;

    protected void startApp() {
        kx = new KaiXinInterface(getAppProperty("Kaixin-Host"));
        uid = getAppProperty("Kaixin-UID");
        verify = getAppProperty("Kaixin-Verify");
        holder = ItemHolder.getInstance();
        // Only when both parts are set is the session saved and the holder marked signed in;
        // otherwise isLogin keeps the holder's value.
        if (uid != null && verify != null) {
            SessionData session = new SessionData();
            session.uid = uid;
            session.verify = verify;
            holder.writeSession(session);
            holder.isLogin = true;
        }
        widget = new KaixinWidget();
        // Both listeners are in place before the widget is made current.
        widget.setWidgetListener(this);
        widget.setCommandListener(this);
        widget.updateCommand();
        // Requests such as KX:login go out through the content handler registry entry for this
        // class.
        sender = new CommandSender(Registry.getRegistry(getClass().getName()));
        Display.getDisplay(this).setCurrent(widget);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        holder.release();
        kx.exit();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == widget.refreshCmd) {
            refresh();
        } else if (c == widget.viewCmd) {
            // Not signed in: the view command asks for sign-in instead of showing a row.
            if (!holder.isLogin) {
                sender.sendAsync("KX:login", null);
            } else if (holder.mode == ItemHolder.MODE_INTERACTIVE) {
                // get(0) is the focused row, the same one scrollFocusedText measures; when it is
                // null nothing is sent and the mode stays.
                DynamicItem item = holder.get(0);
                if (item != null) {
                    holder.mode = ItemHolder.MODE_FULLSCREEN;
                    // Type and fname go in the request URL; the time, a newline and the text go as
                    // the UTF-8 body, so a null text is sent as the word null.
                    sender.sendAsync("KX:view?type=" + item.type + "&fname=" + item.fname,
                            utf8(item.ctime + "\n" + item.strMessage));
                }
            } else {
                // Outside interactive mode, view only asks the widget to test for interactive
                // mode.
                widget.testInteractive();
            }
        } else if (c == widget.backCmd && holder.mode == ItemHolder.MODE_INTERACTIVE) {
            widget.go2SmallMode();
            widget.testInteractive();
        }
    }

    /**
     * Falls back to the platform's default encoding where UTF-8 is not supported.
     */
    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /**
     * Reads messages, news and birthdays on a thread of its own, with the loading animation
     * running. A refresh that fails leaves the rows as they were.
     */
    private void refresh() {
        new Thread(new Runnable() {
            public void run() {
                // The finally clause below turns the animation off on every exit, including the
                // early return and any exception.
                holder.setDownloading(true);
                try {
                    KaiXinMessage message = new KaiXinMessage();
                    KaiXinNews news = new KaiXinNews();
                    KaiXinBirthdayList birthdays = new KaiXinBirthdayList();
                    // Each call returns 1 on success; || stops at the first failure, so later
                    // reads are skipped and the holder keeps its rows. A null type asks for every
                    // kind of notice.
                    if (kx.message(uid, verify, null, message) != 1
                            || kx.news(uid, verify, COUNT, news) != 1
                            || kx.birthdayList(uid, verify, COUNT, birthdays) != 1) {
                        Log.error("refresh failed");
                        return;
                    }
                    // Row order is notices, then birthdays, then friends' news.
                    Vector rows = new Vector();
                    for (int i = 0; i < message.notices.size(); i++) {
                        // Notices are already DynamicItem rows and go in as they are.
                        rows.addElement(message.notices.elementAt(i));
                    }
                    for (int i = 0; i < birthdays.items.size(); i++) {
                        KaiXinBirthdayListItem b = (KaiXinBirthdayListItem) birthdays.items.elementAt(i);
                        // Birthday rows are type 1, with status type 0 and the description as
                        // their text.
                        rows.addElement(row(1, b.fname, b.flogo, b.ctime, 0, b.description));
                    }
                    DynamicItem myStatus = null;
                    for (int i = 0; i < news.news.size(); i++) {
                        KaiXinNewsItem n = (KaiXinNewsItem) news.news.elementAt(i);
                        // News from the user's own uid is kept apart: the first becomes the type 3
                        // row and later ones are dropped. For news from uid, a friend, uid, only
                        // the friend's gives a type 2 row.
                        if (!uid.equals(n.fuid)) {
                            rows.addElement(row(2, n.fname, n.flogo, n.ctime, n.nType, n.intro));
                        } else if (myStatus == null) {
                            myStatus = row(3, n.fname, n.flogo, n.ctime, n.nType, n.intro);
                        }
                    }
                    DynamicItem[] items = new DynamicItem[rows.size()];
                    rows.copyInto(items);
                    for (int i = 0; i < items.length; i++) {
                        // Pictures are fetched here, one server read per new URL, so the holder
                        // gets rows whose pictures are already cached.
                        fetchIcon(items[i]);
                    }
                    holder.setItems(items);
                    if (myStatus != null) {
                        fetchIcon(myStatus);
                        // The own status joins through addMyStatus after setItems, not as part of
                        // the list.
                        holder.addMyStatus(myStatus);
                    }
                    holder.updateImages();
                    // Written after updateImages, so the stored cache holds the pictures fetched
                    // in this refresh.
                    holder.writeCache();
                } finally {
                    holder.setDownloading(false);
                }
            }
        }).start();
    }

    /** Puts the row's picture in the holder's cache, unless it is there already. */
    private void fetchIcon(DynamicItem item) {
        // Pictures are keyed by URL; a failed fetch stores nothing, so the next refresh tries that
        // URL again.
        if (item.flogo != null && !holder.cacheImages.containsKey(item.flogo)) {
            byte[] icon = kx.GetIcon(uid, verify, item.flogo);
            if (icon != null) {
                holder.cacheImages.put(item.flogo, icon);
            }
        }
    }

    /**
     * type is set before setStrMessage, which chooses the face tag table by type.
     */
    private static DynamicItem row(int type, String fname, String flogo, String ctime,
            int nStatusType, String text) {
        DynamicItem item = new DynamicItem();
        item.type = type;
        item.fname = fname;
        item.flogo = flogo;
        item.ctime = ctime;
        item.nStatusType = nStatusType;
        item.setStrMessage(text);
        return item;
    }

    public void inSmall() {
        // Entering small mode stops the text scroll and puts the rows back at rest.
        holder.stopTextScrolling();
        holder.step = 0;
    }

    public void inInteractive() {
        scrollFocusedText();
    }

    public void outFullScreen() {
        // After full screen the widget is redrawn.
        widget.refresh();
    }

    public void moveUp() {
        move(-1);
    }

    public void moveDown() {
        move(1);
    }

    /**
     * Steps the rows towards the next row (direction 1) or shows the row above (-1), off the
     * event thread, then moves the focus.
     */
    private void move(final int direction) {
        // Scrolling stops before the slide; scrollFocusedText restarts it for the newly focused
        // row when the slide ends.
        holder.stopTextScrolling();
        new Thread(new Runnable() {
            public void run() {
                for (int i = 1; i <= KxItemPresenter.MAX_STEPS; i++) {
                    // step runs 1 to MAX_STEPS going down and -1 to -MAX_STEPS going up, 30 ms
                    // apart, so the slide takes about MAX_STEPS times 30 ms.
                    holder.step = i * direction;
                    keepRepainting();
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the slide goes on.
                        Log.error(e.toString());
                    }
                }
                if (direction > 0) {
                    // Focus moves once the slide ends, and step then goes back to 0 for the new
                    // focus.
                    holder.focusNext();
                } else {
                    holder.focusUp();
                }
                holder.step = 0;
                scrollFocusedText();
            }
        }).start();
    }

    /**
     * Starts scrolling the focused row's text when it is wider than its box; otherwise stops the
     * repainting.
     */
    private void scrollFocusedText() {
        // overflow is how far the text passes its box: text 150 px wide gives 150 - 105 = 45, and
        // scrolling starts with xOffset 45.
        int overflow = textWidth(holder.get(0)) - TEXT_BOX_WIDTH;
        if (overflow > 0) {
            holder.textScroller.xOffset = overflow;
            keepRepainting();
            holder.startTextScrolling();
        } else {
            // Text that fits needs no scroll, so the repaint flag is cleared.
            holder.bRefreshing = false;
        }
    }

    private void keepRepainting() {
        // The flag is set first; the refresh thread is woken only when it is not already running,
        // and notifyAll needs its monitor held.
        holder.bRefreshing = true;
        if (!holder.refreshThread.isRunning) {
            synchronized (holder.refreshThread) {
                holder.refreshThread.notifyAll();
            }
        }
    }

    /**
     * The width of the text that scrolls, measured as ImageTest measures it: after the first 5
     * characters for a status, the whole text of a message, each face tag as its 15-px face.
     * Other rows do not scroll.
     */
    private static int textWidth(DynamicItem item) {
        // Rows outside types 2 to 4, such as birthdays, and rows without text get width 0, so they
        // never scroll.
        if (item == null || item.strMessage == null || item.type < 2 || item.type > 4) {
            return 0;
        }
        String text = item.strMessage;
        Font font = KxItemPresenter.TEXT_FONT;
        // A status skips its first 5 characters: a text of 8 characters measures characters 5 to
        // 7; a status of 5 or fewer characters, and any message, is measured whole.
        int width = item.type != 4 && text.length() > 5
                ? font.substringWidth(text, 5, text.length() - 5) : font.stringWidth(text);
        if (item.sprites != null) {
            String[] tags = item.type == 4 ? TextConstants.messageTextTag : TextConstants.statusTextTag;
            for (int i = 0; i < item.sprites.length; i++) {
                // Each tag's text width is swapped for the face's: a tag measuring 10 px adds 15 -
                // 10 = 5.
                width += KxItemPresenter.SPRITE_WIDTH - font.stringWidth(tags[item.sprites[i][2] * 2]);
            }
        }
        return width;
    }
}
