/*
 * Runs KaiXinInterface's message, news, birthday list and icon calls over real HTTP against
 * KaixinServer, started once for the class on a port the system picks, and checks the parsed
 * fields against the data it serves. Two tests start a JDK HttpServer of their own instead: one
 * replies with a notice of a type the interface drops, the other sends its body in two parts so
 * that a read can be cancelled between them.
 */
package com.jw.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.kx.DynamicItem;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import kaixin.server.KaixinServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** KaiXinInterface's calls over real HTTP, against the stand-in server on a free port. */
public class KaiXinInterfaceTest {
    /**
     * The session passed on each call; the tests expect the server to accept it, while a wrong
     * verify gives 0.
     */
    private static final String UID = "10001";
    private static final String VERIFY = "7f3a9c21";
    private static KaixinServer server;
    private static String host;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports.
        server = new KaixinServer(0);
        server.start();
        host = "http://127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void messageReadsEveryNoticeOrOnlyTheTypeAsked() {
        KaiXinInterface kx = new KaiXinInterface(host);
        KaiXinMessage message = new KaiXinMessage();
        // A null type reads every notice; the served data holds 4.
        assertEquals(1, kx.message(UID, VERIFY, null, message));
        assertEquals(4, message.notices.size());
        DynamicItem first = (DynamicItem) message.notices.elementAt(0);
        assertEquals(4, first.type);
        assertEquals("[\"王芳\"]", first.fname);
        assertEquals("周末一起去爬山吧 :D 天气很好 ^_^ ", first.strMessage);
        // The first face tag starts at character 9, spans 3 characters and is tag 0 of
        // messageTextTag, the table used because the row is type 4.
        assertArrayEquals(new int[] { 9, 3, 0 }, first.sprites[0]);
        // flogo comes back as a full URL on the same host.
        assertEquals(host + "/logo/20001.png", first.flogo);

        // The same message object is reused, so a size of 1 shows the call replaces the earlier 4
        // notices rather than adding to them.
        assertEquals(1, kx.message(UID, VERIFY, "3", message));
        assertEquals(1, message.notices.size());
        assertEquals(3, ((DynamicItem) message.notices.elementAt(0)).nStatusType);
    }

    @Test
    public void aNoticeOfAnotherTypeIsSkipped() throws Exception {
        // Bound to the loopback address on a port the system picks.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/msg/index.php", exchange -> {
            // A well-formed reply whose only notice has mtype 9, a type that gives no row.
            byte[] reply = "{\"ret\":1,\"uid\":\"10001\",\"notices\":[{\"mtype\":9,\"n\":1}]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        other.start();
        try {
            KaiXinInterface kx = new KaiXinInterface("http://127.0.0.1:" + other.getAddress().getPort());
            KaiXinMessage message = new KaiXinMessage();
            assertEquals(1, kx.message(UID, VERIFY, null, message));
            assertEquals(0, message.notices.size());
            // The uid in the reply is stored in kaixinUID even though no notice was kept.
            assertEquals(UID, kx.kaixinUID);
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void newsReadsAtMostTheNumberAsked() {
        KaiXinInterface kx = new KaiXinInterface(host);
        KaiXinNews news = new KaiXinNews();
        // Asking for 3 gives 3 items.
        assertEquals(1, kx.news(UID, VERIFY, 3, news));
        assertEquals(3, news.news.size());
        KaiXinNewsItem own = (KaiXinNewsItem) news.news.elementAt(0);
        // The first item is the user's own, which the MIDlet turns into its type 3 row.
        assertEquals(UID, own.fuid);
        assertEquals("李明", own.fname);
        assertEquals(2, ((KaiXinNewsItem) news.news.elementAt(2)).nType);
        // ctime keeps the server's full date and time.
        assertEquals("2026-12-16 22:10:45", ((KaiXinNewsItem) news.news.elementAt(2)).ctime);
    }

    @Test
    public void birthdayListReadsTheBirthdays() {
        KaiXinInterface kx = new KaiXinInterface(host);
        KaiXinBirthdayList birthdays = new KaiXinBirthdayList();
        assertEquals(1, kx.birthdayList(UID, VERIFY, 10, birthdays));
        assertEquals(2, birthdays.items.size());
        KaiXinBirthdayListItem first = (KaiXinBirthdayListItem) birthdays.items.elementAt(0);
        assertEquals("张伟", first.fname);
        assertEquals("501", first.smid);
        // bday is kept as sent, month and day.
        assertEquals("12-18", first.bday);
        assertFalse(first.presentSent);
        assertTrue(((KaiXinBirthdayListItem) birthdays.items.elementAt(1)).presentSent);
    }

    @Test
    public void getIconReadsThePicture() throws Exception {
        byte[] png = new KaiXinInterface(host).GetIcon(UID, VERIFY, host + "/logo/20002.png");
        // getRGB packs alpha in the top byte, so the mask leaves just the colour of the pixel at
        // (10, 10).
        assertEquals(0x33aa55, ImageIO.read(new ByteArrayInputStream(png)).getRGB(10, 10) & 0xFFFFFF);
    }

    @Test
    public void aWrongVerifyOrPathGivesNothing() {
        KaiXinInterface kx = new KaiXinInterface(host);
        assertEquals(0, kx.message(UID, "wrong", null, new KaiXinMessage()));
        assertEquals(0, kx.news(UID, "wrong", 3, new KaiXinNews()));
        assertEquals(0, kx.birthdayList(UID, "wrong", 3, new KaiXinBirthdayList()));
        // Any reply but 200 makes read return null, as for this unknown path.
        assertNull(kx.conn.read(host + "/no/such.php"));
    }

    @Test
    public void cancelAbortsTheRead() throws Exception {
        // Holds back the rest of the body until the client has cancelled.
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/slow", exchange -> {
            // Declaring 4096 bytes gives a known length, so read computes progress: the first 1024
            // bytes make it 1024 * 100 / 4096 = 25.
            exchange.sendResponseHeaders(200, 4096);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1024]);
            out.flush();
            try {
                cancelled.await();
                // The rest is sent only after cancel, so the blocked read returns, the loop sees
                // cancelled and read gives null.
                out.write(new byte[3072]);
            } catch (Exception e) {
                // the client may have gone
            }
            exchange.close();
        });
        slow.start();
        try {
            KaiXinInterface kx = new KaiXinInterface(host);
            Thread canceller = new Thread(() -> {
                // Waits until the first chunk has been counted.
                while (kx.getProgress() == 0) {
                    Thread.yield();
                }
                // The cancel comes before the latch lets the server send more.
                kx.cancel();
                cancelled.countDown();
            });
            canceller.start();
            assertNull(kx.conn.read("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow"));
            // Progress is set to 100 only on a full read; here the one read after the cancel takes
            // at most 1024 more bytes, so progress ends at 50 or less.
            assertTrue(kx.getProgress() < 100);
        } finally {
            slow.stop(0);
        }
    }
}
