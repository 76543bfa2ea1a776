/*
 * Starts the ImageTest MIDlet once with System.out captured, then checks the widths it printed and
 * the canvas it shows. The remaining tests call the Images scale, mono, blur and blend methods on
 * small ARGB images built in each test, so every expected pixel can be traced by hand.
 */
package com.sonyericsson.res;

import static com.sonyericsson.Emulator.current;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jw.text.TextConstants;
import com.sonyericsson.Emulator;
import com.sonyericsson.kx.widget.KxItemPresenter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The ImageTest MIDlet, and the image calls on images made for them. */
public class ImagesTest {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static ImageTest midlet;

    @BeforeClass
    public static void start() throws Exception {
        PrintStream out = System.out;
        // System.out is swapped only around the start call and restored in finally, even if start
        // throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            midlet = (ImageTest) Emulator.start(ImageTest.class.getName(), "");
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Returns the whole image as ARGB, row by row, with the scan length equal to the width.
     */
    private static int[] pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    @Test
    public void imageTestPrintsItsWidthsAndShowsItsCanvas() throws Exception {
        String message = "~:oo =^_^= ~\\^o^/ -_-b ~@^_^@~ ~:-# \\shit/ ~~~";
        Font font = KxItemPresenter.TEXT_FONT;
        int width = font.stringWidth(message);
        // Each of the seven faces in the message is drawn as a 15-pixel sprite in place of its
        // text. For each face index k, the text width of messageTextTag[2*k] is swapped for 15.
        for (int k : new int[] { 46, 37, 3, 53, 39, 47, 60 }) {
            width += 15 - font.stringWidth(TextConstants.messageTextTag[2 * k]);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.contains("sprite size: 7"));
        assertTrue(text, text.contains("message length: " + width + "\n"));

        Canvas canvas = (Canvas) current();
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // paint is protected in Canvas, so reflection calls it on the displayed canvas.
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 100, 30, 1, 1);
        // The red channel at (100,30) must be about 100/255 of full (39), within 2.
        assertEquals(0xff * 100 / 255, pixel[0] >> 16 & 0xFF, 2);

        // tail is the x where the final "~~~" starts on the canvas's bottom text line. The strip
        // there, stringWidth("~~~") wide and one font high, must hold a reddish pixel.
        int tail = width - font.stringWidth("~~~");
        int[] strip = new int[(width - tail) * font.getHeight()];
        screen.getRGB(strip, 0, width - tail, tail, canvas.getHeight() - font.getHeight(), width - tail,
                font.getHeight());
        assertTrue(Arrays.stream(strip).anyMatch(p -> (p >> 16 & 0xFF) > 0x80 && (p >> 8 & 0xFF) < 0x40));
    }

    @Test
    public void theScaleCallsPickTheSourcePixelsOfTheNewSize() {
        int[] argb = new int[100];
        for (int i = 0; i < argb.length; i++) {
            // Pixel i gets red = column (i%10) and green = row (i/10), so each scaled pixel names
            // the source pixel it came from.
            argb[i] = 0xFF000000 | (i % 10) << 16 | (i / 10) << 8;
        }
        Image source = Image.createRGBImage(argb, 10, 10, false);
        Image mutable = Image.createImage(10, 10);
        mutable.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] expected = new int[16];
        // Scaling 10 to 4 picks source index i*10/4 rounded down: 0, 2 (from 2.5), 5 and 7 (from
        // 7.5), for both columns and rows.
        int[] picked = { 0, 2, 5, 7 };
        for (int i = 0; i < 16; i++) {
            expected[i] = 0xFF000000 | picked[i % 4] << 16 | picked[i / 4] << 8;
        }
        assertArrayEquals(expected, pixels(Images.scaleImage(source, 4, 4)));
        assertArrayEquals(expected, pixels(midlet.scaleImage(source, 4, 4)));
        assertArrayEquals(expected, pixels(ImageTest.scaleKaixinImage(source, 4, 4)));
        assertArrayEquals(expected, pixels(ImageTest.scaleKaixinImage(mutable, 4, 4)));
        // Asking for the image's own size must return the same object, not a copy.
        assertSame(source, ImageTest.scaleKaixinImage(source, 10, 10));
    }

    @Test
    public void makeMonoImageGivesAGreyImageOfTheSameSize() {
        int[] argb = new int[200];
        for (int i = 0; i < argb.length; i++) {
            // The left 10 columns are reddish 0xCC2020 and the right 10 are greenish 0x20CC20.
            argb[i] = i % 20 < 10 ? 0xFFCC2020 : 0xFF20CC20;
        }
        Image mono = Images.makeMonoImage(Image.createRGBImage(argb, 20, 10, false));
        assertEquals(20, mono.getWidth());
        assertEquals(10, mono.getHeight());
        int[] grey = pixels(mono);
        // grey[42] is row 2, column 2 (red side) and grey[57] is row 2, column 17 (green side). In
        // each, the three channels must agree within 6.
        for (int p : new int[] { grey[42], grey[57] }) {
            assertEquals(p >> 16 & 0xFF, p >> 8 & 0xFF, 6);
            assertEquals(p >> 8 & 0xFF, p & 0xFF, 6);
        }
        assertTrue((grey[42] & 0xFF) + 40 < (grey[57] & 0xFF));
    }

    @Test
    public void blurAndBlendGiveTheAlphaTheyState() {
        // A 10-wide, 20-high image whose pixels are all zero, so only the alpha the calls set is
        // checked.
        Image image = Image.createRGBImage(new int[200], 10, 20, false);
        // Alpha by row for the sharp blur: row 0 is 0xFF, row 10 is 0xAA, row 11 is 0xAA-18 and
        // row 19 is 8. With true, row 0 is already 0xAA.
        int[] sharp = pixels(Images.blurImage(image, false));
        assertEquals(0xFF, sharp[0] >>> 24);
        assertEquals(0xAA, sharp[100] >>> 24);
        assertEquals(0xAA - 18, sharp[110] >>> 24);
        assertEquals(8, sharp[190] >>> 24);
        assertEquals(0xAA, pixels(Images.blurImage(image, true))[0] >>> 24);

        // blendImage alpha by row: rows 0 and 11 are 100, row 12 is 90 and row 19 is 20.
        int[] blended = pixels(Images.blendImage(image));
        assertEquals(100, blended[0] >>> 24);
        assertEquals(100, blended[110] >>> 24);
        assertEquals(90, blended[120] >>> 24);
        assertEquals(20, blended[190] >>> 24);

        int[] raw = { 0x11223344, 0x00FF0000, 0x0000FF00 };
        // The RGB of each pixel is kept. The one whose colour is 0xFF0000 keeps alpha 0, the one
        // of 0x00FF00 gets 0xFF, and any other gets 0x80.
        Images.blend(raw, 0x80, 0xFF0000, 0x00FF00);
        assertArrayEquals(new int[] { 0x80223344, 0x00FF0000, 0xFF00FF00 }, raw);
        // The two-argument form sets every alpha to 0x40 and leaves RGB as it was.
        Images.blend(raw, 0x40);
        assertArrayEquals(new int[] { 0x40223344, 0x40FF0000, 0x4000FF00 }, raw);
    }
}
