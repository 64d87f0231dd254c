package com.quavovia.Roshan;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/** Boots MicroEmulator once in the test JVM and drives a MIDlet through it (analysis/microemu.md §3). */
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

    /** Starts a MIDlet on a fresh context, as the emulator's launcher does. */
    static <T extends MIDlet> T start(Class<T> type) throws Exception {
        boot();
        MIDletBridge.getRecordStoreManager().deleteStores();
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
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread stuck");
        }
    }

    /** A key press and release, as the phone's keypad sends them. */
    static void key(MIDlet midlet, int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        flush(midlet);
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
