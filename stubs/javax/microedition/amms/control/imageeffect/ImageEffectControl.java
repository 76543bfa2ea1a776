/*
 * Stand-in for JSR-234 (AMMS), which no registry serves: the members this project calls.
 */
package javax.microedition.amms.control.imageeffect;

import javax.microedition.media.Control;

public interface ImageEffectControl extends Control {
    void setPreset(String preset);

    void setEnabled(boolean enable);
}
