/*
 * Stand-in for the outside multime multitasking framework: the few services the canvases ask
 * of it (per-owner record stores, the application's resources, global key hooks, the command
 * preview and a log stream), done directly on MIDP. Only the members the canvases call.
 */
package multime;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import multime.misc.PublicKeys;

public final class MultiME {

    /** Log stream the canvases print to. */
    public static PrintStream out = System.out;

    /** Owners that announced themselves through classLoaded. */
    private static Vector owners = new Vector();

    private MultiME() {
    }

    public static synchronized void classLoaded(String owner) {
        if (!owners.contains(owner)) {
            owners.addElement(owner);
        }
    }

    /*
     * Each owner's stores live under a prefix of 8 hex digits of the owner's hash and a '/',
     * so owners never see each other's stores. RMS allows 32 chars, which leaves 23 for the
     * name the code gives (the longest it builds is 14).
     */
    private static String prefix(String owner) {
        String h = Integer.toHexString(owner.hashCode());
        while (h.length() < 8) {
            h = "0" + h;
        }
        return h + "/";
    }

    public static RecordStore openRecordStore(String name, boolean create, String owner)
            throws RecordStoreException {
        return RecordStore.openRecordStore(prefix(owner) + name, create);
    }

    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        RecordStore.deleteRecordStore(prefix(owner) + name);
    }

    /** This owner's store names as the code gave them, or null when it has none (as RMS does). */
    public static String[] listRecordStores(String owner) {
        String[] all = RecordStore.listRecordStores();
        if (all == null) {
            return null;
        }
        String p = prefix(owner);
        Vector mine = new Vector();
        for (int i = 0; i < all.length; i++) {
            if (all[i].startsWith(p)) {
                mine.addElement(all[i].substring(p.length()));
            }
        }
        if (mine.isEmpty()) {
            return null;
        }
        String[] names = new String[mine.size()];
        mine.copyInto(names);
        return names;
    }

    /**
     * Reads the application's own resource. The callers pass new Object().getClass(), which
     * can't find application resources, so the look-up goes through this class instead.
     */
    public static InputStream getResourceAsStream(Class c, String path, String owner) {
        return MultiME.class.getResourceAsStream(path);
    }

    public static void globalKeyPressed(Canvas canvas, int keyCode) {
        if (canvas instanceof PublicKeys) {
            ((PublicKeys) canvas).__keyPressed(keyCode);
        }
    }

    public static void globalKeyRepeated(Canvas canvas, int keyCode) {
        if (canvas instanceof PublicKeys) {
            ((PublicKeys) canvas).__keyRepeated(keyCode);
        }
    }

    public static void globalKeyReleased(Canvas canvas, int keyCode) {
        if (canvas instanceof PublicKeys) {
            ((PublicKeys) canvas).__keyReleased(keyCode);
        }
    }

    /** True would mean the framework took the command itself; no framework command is pending. */
    public static boolean previewCommandAction(CommandListener listener, Command command,
            Displayable displayable) {
        return false;
    }
}
