/*
 * Stand-in for the outside multime multitasking framework's display wrapper: one FakeDisplay
 * per MIDlet, passing the calls the canvases make to its javax.microedition.lcdui.Display and
 * answering getCurrent with the screen the MIDlet last set.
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

    /*
     * The MIDlet's own current screen. The emulator shows a screen later, on its event thread,
     * and puts its own command menu (a List) up in between; neither is this MIDlet's.
     */
    private Displayable current;

    public void setCurrent(Displayable next) {
        current = next;
        display.setCurrent(next);
    }

    public Displayable getCurrent() {
        return current != null ? current : display.getCurrent();
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }
}
