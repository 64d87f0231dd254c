/*
 * Stands in for the JSR-135 (Mobile Media API) interface javax.microedition.media.control.VideoControl,
 * which no served MicroEmulator jar holds. Only the members the code uses.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

    void setDisplaySize(int width, int height) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
