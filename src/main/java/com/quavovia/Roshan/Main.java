/*
 * The MIDlet: creates the one ChatCanvas at the first start and shows it.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public Display display;
    private ChatCanvas canvas;

    protected void startApp() {
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new ChatCanvas(this);
        }
        multime.FakeDisplay.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Leaves the application. */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
