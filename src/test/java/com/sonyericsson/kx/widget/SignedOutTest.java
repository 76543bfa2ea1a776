/*
 * Starts the widget MIDlet with only a Kaixin-Host attribute, so it runs signed out. The test
 * checks that the login image is painted and that view asks the client for "KX:login".
 */
package com.sonyericsson.kx.widget;

import static com.sonyericsson.Emulator.current;
import static com.sonyericsson.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sonyericsson.Emulator;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The widget started with no session in its JAD. */
public class SignedOutTest {

    @Test
    public void showsTheLoginImageAndViewAsksTheClientToSignIn() throws Exception {
        // No Kaixin-UID or Kaixin-Verify attribute is given, which leaves isLogin false. The host
        // points at port 1 on loopback.
        KxWidgetMIDlet midlet = (KxWidgetMIDlet) Emulator.start(KxWidgetMIDlet.class.getName(),
                "Kaixin-Host: http://127.0.0.1:1\n");
        KaixinWidget widget = (KaixinWidget) current();
        assertFalse(ItemHolder.getInstance().isLogin);
        Image image = Image.createImage(210, 200);
        widget.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 5, 100, 1, 1);
        // Pixel (5,100) of the painted signed-out widget, with alpha masked off.
        assertEquals(0x60a040, pixel[0] & 0xFFFFFF);

        midlet.commandAction(widget.viewCmd, widget);
        waitFor(() -> current() instanceof Form);
        // Item 1 of the Registry stub's Form is the URL line, and the stub adds the trailing
        // newline.
        assertEquals("URL: KX:login\n", ((StringItem) ((Form) current()).get(1)).getText());
    }
}
