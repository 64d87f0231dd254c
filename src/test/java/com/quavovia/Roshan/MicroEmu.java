package com.quavovia.Roshan;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

/** Boots MicroEmulator once in the test JVM and drives a MIDlet through it. */
final class MicroEmu {
    private static boolean booted;

    private MicroEmu() {
    }

    static synchronized void boot() {
        if (booted) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "-d", "device/device240x320.xml", "--impl", "org.microemu.cldc.file.FileSystem", "--quiet", "--propertiesjad", "Roshan.jad",
            Idle.class.getName()});
        booted = true;
    }

    /** Starts a MIDlet on a fresh context, as the emulator's launcher does; the phone keeps its record stores. */
    static <T extends MIDlet> T start(Class<T> type) throws Exception {
        boot();
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        try {
            T midlet = type.getDeclaredConstructor().newInstance();
            context.getMIDletAccess().startApp();
            return midlet;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** Waits until the MIDlet's event thread has run everything queued so far. */
    static void flush(MIDlet midlet) throws InterruptedException {
        if (MIDletBridge.getMIDletContext(midlet) == null) { // the MIDlet has ended
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        for (int i = 0; !done.await(100, TimeUnit.MILLISECONDS); i++) {
            if (MIDletBridge.getMIDletContext(midlet) == null) {
                return;
            }
            if (i == 100) {
                throw new AssertionError("event thread stuck");
            }
        }
    }

    /** A key press and release, as the phone's keypad sends them. */
    static void key(MIDlet midlet, int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        flush(midlet);
    }

    /** What the phone shows now. */
    static Displayable current(MIDlet midlet) throws InterruptedException {
        flush(midlet);
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses the soft key that carries the command with this label on the current screen. */
    static void command(MIDlet midlet, String label) throws Exception {
        Displayable shown = current(midlet);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(find(shown, label), shown);
        flush(midlet);
    }

    private static Command find(Displayable shown, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object o : (Vector<?>) commands.invoke(shown)) {
            if (label.equals(((Command) o).getLabel())) {
                return (Command) o;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /**
     * Picks the command with this label from the phone's Options menu, which the emulator builds
     * of the commands no soft key holds, as the Menu soft key and then Select do.
     */
    static void menu(MIDlet midlet, String label) throws Exception {
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
        try {
            CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
            List list = (List) current(midlet);
            for (int i = 0; i < list.size(); i++) {
                if (label.equals(list.getString(i))) {
                    list.setSelectedIndex(i, true);
                }
            }
            // Select on the event thread: the emulator's switch back to the screen under the menu
            // then waits until the command is handled, the order the emulator's window can show
            Command select = find(list, "Select");
            Display.getDisplay(midlet).callSerially(
                    () -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(select, list));
            flush(midlet);
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** Waits up to ten seconds for a condition the app reaches on its own threads. */
    static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The MIDlet the emulator boots with: does nothing. */
    public static final class Idle extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }
}
