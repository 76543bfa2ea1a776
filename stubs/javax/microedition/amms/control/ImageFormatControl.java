/*
 * Stand-in for JSR-234 (AMMS), which no registry serves: the members this project calls.
 */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

public interface ImageFormatControl extends Control {
    void setFormat(String format);

    int setParameter(String parameter, int value);
}
