/*
 * Stand-in for JSR-234 (AMMS), which no registry serves: the members this project calls.
 */
package javax.microedition.amms;

import java.io.OutputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;

public interface MediaProcessor extends Controllable {
    void setInput(Object image) throws MediaException;

    void setOutput(OutputStream output);

    void complete() throws MediaException;
}
