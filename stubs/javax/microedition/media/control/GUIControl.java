/*
 * Stands in for the JSR-135 (Mobile Media API) interface javax.microedition.media.control.GUIControl,
 * which no served MicroEmulator jar holds. Only the members the code uses.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
