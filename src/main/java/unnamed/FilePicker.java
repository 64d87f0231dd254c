package unnamed;

import java.io.DataInputStream;
import java.util.*;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;

/**
 * File picker for photos (screen 47), over the JSR-75 FileConnection API. It lists the roots, then
 * folders (names ending in "/") and, in mode 0, image files. Up/down move the selection, right (or
 * OK on a folder) opens a folder, left goes to the parent. capture() on a file loads it into `data`:
 * state 1 while loading, 2 when loaded (previewed, OK sends it), 3 when it failed (`status` says why).
 * Listing and loading run on their own thread, then ask the canvas to repaint.
 */
public class FilePicker {
    /** 0 = pick an image file */
    public int mode;
    /** 0 browsing, 1 loading, 2 loaded (data set), 3 load failed */
    public int state;
    /** the loaded file, or null */
    public byte[] data;
    /** message text: "please wait" while working, the file's name once loaded, or the error */
    public String status;

    private ChatCanvas canvas;
    /** URL of the folder shown ("file:///c/photos/"), null = the list of roots */
    private String folder;
    private Vector entries = new Vector();
    private int selected;
    private int top;
    private boolean busy;
    private boolean listFailed;
    private Image preview;

    public FilePicker(ChatCanvas canvas) {
        this.canvas = canvas;
    }

    public void start() {
        state = 0;
        open(null, null);
    }

    /** OK while browsing: opens the selected folder, or loads the selected file. */
    public void openSelected() {
        String name = selectedName();
        if (state != 0 || busy || name == null) {
            return;
        }
        if (name.endsWith("/")) {
            open(url(name), null);
            return;
        }
        final String file = url(name);
        busy = true;
        state = 1;
        data = null;
        preview = null;
        status = Strings.get(238);
        new Thread() {
            public void run() {
                load(file);
            }
        }.start();
    }

    private void load(String file) {
        byte[] bytes = null;
        Image image = null;
        String message;
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(file, Connector.READ);
            bytes = new byte[(int) fc.fileSize()];
            DataInputStream in = fc.openDataInputStream();
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            image = CameraCapture.fitImage(Image.createImage(bytes, 0, bytes.length), ChatCanvas.screenWidth - 8,
                    ChatCanvas.screenHeight - 2 * lineHeight() - 8);
            message = fc.getName();
        } catch (Throwable e) {
            bytes = null;
            message = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            close(fc);
        }
        synchronized (this) {
            // the canvas may have reset the picker meanwhile
            if (state == 1) {
                preview = image;
                data = bytes;
                status = message;
                state = bytes != null ? 2 : 3;
            }
            busy = false;
        }
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    public void moveUp() {
        int n = entries.size();
        if (state == 0 && !busy && n > 0) {
            selected = (selected + n - 1) % n;
        }
    }

    public void moveDown() {
        int n = entries.size();
        if (state == 0 && !busy && n > 0) {
            selected = (selected + 1) % n;
        }
    }

    /** Goes to the parent folder; false at the roots. */
    public boolean moveLeft() {
        if (state != 0 || busy || folder == null) {
            return false;
        }
        // "file:///c/photos/" -> "file:///c/", "file:///c/" -> the roots
        String path = folder.substring(0, folder.length() - 1);
        int cut = path.lastIndexOf('/');
        String parent = cut <= "file://".length() ? null : path.substring(0, cut + 1);
        open(parent, path.substring(cut + 1) + "/");
        return true;
    }

    /** Opens the selected folder; false when a file (or nothing) is selected. */
    public boolean moveRight() {
        String name = selectedName();
        if (state != 0 || busy || name == null || !name.endsWith("/")) {
            return false;
        }
        open(url(name), null);
        return true;
    }

    private String selectedName() {
        Vector v = entries;
        return selected < v.size() ? (String) v.elementAt(selected) : null;
    }

    private String url(String name) {
        return (folder == null ? "file:///" : folder) + name;
    }

    /** Lists a folder (null = the roots) on a thread; `select` is the entry to select, if present. */
    private void open(final String target, final String select) {
        busy = true;
        status = Strings.get(238);
        new Thread() {
            public void run() {
                list(target, select);
            }
        }.start();
    }

    private void list(String target, String select) {
        Vector found = new Vector();
        String error = null;
        FileConnection fc = null;
        try {
            Enumeration e;
            if (target == null) {
                e = FileSystemRegistry.listRoots();
            } else {
                fc = (FileConnection) Connector.open(target, Connector.READ);
                e = fc.list();
            }
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                if (target == null || name.endsWith("/") || mode != 0 || isImage(name)) {
                    insertSorted(found, name);
                }
            }
        } catch (Throwable ex) {
            error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        } finally {
            close(fc);
        }
        synchronized (this) {
            listFailed = error != null;
            if (error == null) {
                folder = target;
                entries = found;
                selected = select != null && found.indexOf(select) >= 0 ? found.indexOf(select) : 0;
                top = 0;
                status = null;
            } else {
                // stay where we were; the error shows in the status line
                status = error;
            }
            busy = false;
        }
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    private static boolean isImage(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif");
    }

    /** Folders first, then by name, ignoring case. */
    private static void insertSorted(Vector v, String name) {
        String key = (name.endsWith("/") ? "0" : "1") + name.toLowerCase();
        int i = v.size();
        while (i > 0) {
            String other = (String) v.elementAt(i - 1);
            if (((other.endsWith("/") ? "0" : "1") + other.toLowerCase()).compareTo(key) <= 0) {
                break;
            }
            i--;
        }
        v.insertElementAt(name, i);
    }

    private static void close(FileConnection fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (Exception e) {
            }
        }
    }

    private static int lineHeight() {
        return ChatCanvas.normalFont.getHeight() + 2;
    }

    public void paint(Graphics g) {
        int w = ChatCanvas.screenWidth;
        int h = ChatCanvas.screenHeight;
        Font font = ChatCanvas.normalFont;
        int lh = lineHeight();
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        // title: the folder's path
        g.setColor(0x204080);
        g.fillRect(0, 0, w, lh);
        g.setColor(0xffffff);
        g.drawString(folder == null ? "/" : folder.substring("file://".length()), 2, 1,
                Graphics.LEFT | Graphics.TOP);
        String message = status;
        if (state != 0) {
            Image image = preview;
            if (state == 2 && image != null) {
                g.drawImage(image, w / 2, lh + (h - 2 * lh) / 2, Graphics.HCENTER | Graphics.VCENTER);
                statusLine(g, message, w, h, lh);
            } else if (message != null) {
                g.setColor(0x000000);
                g.drawString(message, w / 2, (h - lh) / 2, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        Vector v = entries;
        int rows = (h - 2 * lh) / lh;
        if (rows < 1) {
            rows = 1;
        }
        int sel = selected;
        if (sel < top) {
            top = sel;
        } else if (sel >= top + rows) {
            top = sel - rows + 1;
        }
        int y = lh;
        for (int i = top; i < v.size() && i < top + rows; i++) {
            if (i == sel) {
                g.setColor(0x3366cc);
                g.fillRect(0, y, w, lh);
                g.setColor(0xffffff);
            } else {
                g.setColor(0x000000);
            }
            g.drawString((String) v.elementAt(i), 4, y + 1, Graphics.LEFT | Graphics.TOP);
            y += lh;
        }
        // while browsing the status line shows only work in progress or a failed listing
        if (busy || listFailed) {
            statusLine(g, message, w, h, lh);
        }
    }

    private static void statusLine(Graphics g, String message, int w, int h, int lh) {
        if (message != null) {
            g.setColor(0xe0e0e0);
            g.fillRect(0, h - lh, w, lh);
            g.setColor(0x000000);
            g.drawString(message, 2, h - lh + 1, Graphics.LEFT | Graphics.TOP);
        }
    }
}
