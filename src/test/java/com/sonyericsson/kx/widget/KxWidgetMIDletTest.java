package com.sonyericsson.kx.widget;

import static com.sonyericsson.Emulator.current;
import static com.sonyericsson.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.Emulator;
import com.sonyericsson.kx.DynamicItem;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import kaixin.server.KaixinServer;

import org.microemu.MIDletBridge;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The widget as its MIDlet runs it against the stand-in server; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KxWidgetMIDletTest {
    private static KaixinServer server;
    private static KxWidgetMIDlet midlet;
    private static KaixinWidget widget;
    private static ItemHolder holder;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, and getPort then reports the bound one, which
        // goes into the Kaixin-Host attribute.
        server = new KaixinServer(0);
        server.start();
        // Each line of the second argument is one "name: value" attribute. The server answers with
        // ret 1 only when uid and verify equal the user in its data file.
        midlet = (KxWidgetMIDlet) Emulator.start(KxWidgetMIDlet.class.getName(),
                "Kaixin-Host: http://127.0.0.1:" + server.getPort()
                        + "\nKaixin-UID: 10001\nKaixin-Verify: 7f3a9c21\n");
        widget = (KaixinWidget) current();
        holder = ItemHolder.getInstance();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Paints the whole widget into a fresh 210x200 image and returns one pixel with the alpha byte
     * masked off, so it can be compared to a plain 0xRRGGBB value.
     */
    private static int paintedAt(int x, int y) {
        Image image = Image.createImage(210, 200);
        widget.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    private static void press(int gameAction) {
        // Maps the game action to the widget's key code and feeds it through the emulator's
        // display, the path that a real key press takes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(widget.getKeyCode(gameAction));
    }

    @Test
    public void a_startStoresTheSessionAndPaintsEmptyRows() throws Exception {
        assertTrue(holder.isLogin);
        // openRecordStore with false throws while "KxSession" does not exist yet, which counts as
        // not stored. Once the store exists, exactly one record is needed.
        waitFor(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("KxSession", false);
                boolean stored = store.getNumRecords() == 1;
                store.closeRecordStore();
                return stored;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(0xf0f0f0, paintedAt(100, 140));
    }

    @Test
    public void b_refreshShowsTheLoadingAnimationThenTheServersRows() {
        // The refresh runs in the background. The first wait needs the download running with
        // downloadStatus past 1, and the second needs it finished.
        midlet.commandAction(widget.refreshCmd, widget);
        waitFor(() -> holder.isDownloading() && holder.downloadStatus > 1);
        waitFor(() -> !holder.isDownloading());
        DynamicItem[] items = holder.getItems();
        // The count, types and message checked here all come from the server's data file, so
        // editing that file changes these numbers.
        assertEquals(11, items.length);
        assertEquals(3, items[0].type);
        assertEquals(4, items[1].type);
        assertEquals(1, items[5].type);
        assertEquals("明天是张伟的生日", items[5].strMessage);
        assertEquals(2, items[7].type);
        assertEquals(1, items[7].nStatusType);
        assertEquals(0xcc3333, paintedAt(20, 110));
    }

    @Test
    public void c_viewGrowsTheWidgetToInteractive() {
        midlet.commandAction(widget.viewCmd, widget);
        waitFor(() -> holder.mode == ItemHolder.MODE_INTERACTIVE);
    }

    @Test
    public void d_theFocusedLongStatusScrolls() {
        assertEquals(3, holder.get(0).type);
        // After c, the focused row is the type-3 row. xTextOffset dropping below -3 shows its text
        // has moved left.
        waitFor(() -> holder.xTextOffset < -3);
    }

    @Test
    public void e_downAndUpMoveTheFocusWithTheStepAnimation() {
        DynamicItem first = holder.get(0);
        // DOWN makes step positive while the move animates. Step returns to 0 once get(0) is the
        // items array's second entry. UP does the same with a negative step.
        press(Canvas.DOWN);
        waitFor(() -> holder.step > 0);
        waitFor(() -> holder.step == 0 && holder.get(0) != first);
        assertSame(holder.getItems()[1], holder.get(0));
        press(Canvas.UP);
        waitFor(() -> holder.step < 0);
        waitFor(() -> holder.step == 0 && holder.get(0) == first);

        // Edge cases run on the holder directly. focusUp on an empty list must leave get(0) at
        // first once the items come back. With a single item, get(-1) still gives that item. The
        // full list is restored for the later tests.
        DynamicItem[] items = holder.getItems();
        holder.setItems(new DynamicItem[0]);
        holder.focusUp();
        holder.setItems(items);
        assertSame(first, holder.get(0));
        holder.focusNext();
        holder.setItems(new DynamicItem[] { first });
        assertSame(first, holder.get(-1));
        holder.setItems(items);
    }

    @Test
    public void f_viewInInteractiveShowsTheClientAndBackReturns() {
        // A second view in interactive mode hands the row to the client via the CHAPI Registry
        // stub. That stub shows a Form whose item 1 is the "URL: ..." line, and meanwhile the
        // holder is in fullscreen mode.
        midlet.commandAction(widget.viewCmd, widget);
        waitFor(() -> current() instanceof Form);
        Form client = (Form) current();
        assertTrue(((StringItem) client.get(1)).getText().startsWith("URL: KX:view?type=3"));
        assertEquals(ItemHolder.MODE_FULLSCREEN, holder.mode);
        // Back is sent through the emulator's display so the Form's own listener puts the widget
        // back.
        MIDletBridge.getMIDletAccess().getDisplayAccess()
                .commandAction(new Command("Back", Command.BACK, 0), client);
        waitFor(() -> current() == widget && holder.mode == ItemHolder.MODE_INTERACTIVE);
    }

    @Test
    public void g_backReturnsToSmallMode() {
        midlet.commandAction(widget.backCmd, widget);
        waitFor(() -> holder.mode == ItemHolder.MODE_SMALL);
        assertEquals(0, holder.xTextOffset);
    }

    @Test
    public void h_theCachedRowsShowAgain() {
        // With rows and image cache emptied, readCache must bring back the same number of rows,
        // the same message and the parsed sprites. It must also reload the picture, so pixel
        // (10,10) is 0xcc3333 again.
        DynamicItem[] items = holder.getItems();
        holder.setItems(new DynamicItem[0]);
        holder.cacheImages.clear();
        holder.readCache();
        waitFor(() -> holder.getItems().length == items.length && holder.getItems()[1].img != null);
        assertEquals(items[1].strMessage, holder.getItems()[1].strMessage);
        assertTrue(holder.getItems()[1].sprites != null);
        int[] pixel = new int[1];
        holder.getItems()[1].img.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        assertEquals(0xcc3333, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void i_aFailedRefreshLeavesTheRows() throws Exception {
        DynamicItem[] items = holder.getItems();
        int port = server.getPort();
        // A bare ServerSocket on the stopped server's port accepts connections but never answers,
        // so the refresh starts and hangs. Closing it at the end of the try lets the download
        // fail.
        server.stop();
        try (ServerSocket silent = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            midlet.commandAction(widget.refreshCmd, widget);
            waitFor(() -> holder.isDownloading());
        }
        waitFor(() -> !holder.isDownloading());
        // assertSame: a failed refresh must keep the very same array, not a rebuilt one.
        assertSame(items, holder.getItems());
    }
}
