/*
 * Stand-in for JSR-211 (CHAPI), which no registry serves. The one handler, of type "KX:", is the
 * Kaixin client app, which is not rebuilt: it is played plainly by a screen, on the running
 * MIDlet's display, that shows what it was asked and whose back command gives the previous screen
 * back.
 */
package javax.microedition.content;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;

public class Registry {

    public static Registry getRegistry(String classname) {
        return new Registry();
    }

    /**
     * Shows the client's screen; from then on the invocation is no longer waiting.
     */
    public boolean invoke(Invocation invocation) throws IOException {
        if (!"KX:".equals(invocation.type)) {
            throw new IOException("no handler for type " + invocation.type);
        }
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        final Displayable previous = display.getCurrent();
        Form client = new Form("Kaixin");
        client.append("action: " + invocation.action + "\n");
        client.append("URL: " + invocation.url + "\n");
        if (invocation.data != null) {
            client.append("data: " + new String(invocation.data, "UTF-8"));
        }
        client.addCommand(new Command("Back", Command.BACK, 0));
        client.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                display.setCurrent(previous);
            }
        });
        display.setCurrent(client);
        invocation.status = Invocation.OK;
        return false;
    }
}
