/*
 * Stand-in for the outside multime multitasking framework's display wrapper: one FakeDisplay
 * per MIDlet, passing the calls the canvases make straight to its javax.microedition.lcdui.Display.
 */
package multime;

import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class FakeDisplay {

    private static Hashtable displays = new Hashtable();

    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static synchronized FakeDisplay getDisplay(MIDlet midlet) {
        FakeDisplay d = (FakeDisplay) displays.get(midlet);
        if (d == null) {
            d = new FakeDisplay(Display.getDisplay(midlet));
            displays.put(midlet, d);
        }
        return d;
    }

    public void setCurrent(Displayable next) {
        display.setCurrent(next);
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }
}
