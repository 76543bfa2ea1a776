/*
 * Starts a MIDlet in the headless microemulator for tests: start writes the given JAD properties
 * to a temporary file, launches the emulator with the system class loader, the device/phone.xml
 * phone and that file, and waits until a MIDlet is current and has set a Displayable. waitFor
 * polls a condition every 5 ms for up to 10 seconds.
 */
package com.sonyericsson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a MIDlet in the headless emulator, once for a test JVM, on the project's phone screen. */
public class Emulator {

    public static MIDlet start(String midletClass, String jadProperties) throws IOException {
        File jad = File.createTempFile("test", ".jad");
        // Deleted when the JVM exits, not when start returns.
        jad.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(jadProperties.getBytes("UTF-8"));
        }
        Headless.main(new String[] { "--appclassloader", "system", "--device", "device/phone.xml",
                "--propertiesjad", jad.getPath(), midletClass });
        // The MIDlet and its Displayable are awaited rather than assumed once main returns.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && current() != null);
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Polls for up to 10 seconds; fails when the condition never holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the wait as an AssertionError.
                throw new AssertionError(e);
            }
        }
    }
}
