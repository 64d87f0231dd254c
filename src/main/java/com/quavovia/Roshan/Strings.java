/*
 * The UI texts by id (from the active language pack, ChatCanvas.languagePack), the two bundled
 * images, string, URL and panel utilities, and the resource entries kept in record store "e".
 * The one instance the canvas makes sends its small side packets through the session.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

import unnamed.MenuItem;
import unnamed.SettingsStore;

public class Strings {
    private static final String OWNER = "com.quavovia.Roshan.h";

    /** Record store of the resource entries; clearResourceCache deletes every store named "e...". */
    private static final String ENTRY_STORE = "e";

    /** Configuration key of the portal base URL (default_v2, or the server's configuration). */
    private static final short PORTAL_KEY = 2;

    /** The session, set by ChatSession's constructor; send() goes through it. */
    static ChatSession session;

    /** Images already read from the bundled resources, by id. */
    private static Hashtable images = new Hashtable();

    /**
     * Index of store "e", built on first use: a key maps to the Integer record id of its resource
     * entry, an alias maps to its key (String).
     */
    private static Hashtable entryIndex;

    /** Tile of half-transparent black that fillBackground repeats, and its side. */
    private static Image shade;
    private static final int SHADE_TILE = 32;

    /** Labels of the selected room-list entries, each followed by a space. */
    private static String expandedGroupLabels = "";

    public Strings() {
    }

    /** Sends the packet (420, sendIdAndTime) as it is. */
    public void send(SettingsStore packet) {
        if (session != null) {
            session.sendPacket(packet);
        }
    }

    /**
     * Text of the id in the active language pack. An id the pack lacks gives "#" and the id (the
     * bundled pack's placeholder form), so callers always get a text.
     */
    public static String get(int id) {
        String text = null;
        if (ChatCanvas.languagePack != null) {
            text = ChatCanvas.languagePack.get((short) id);
        }
        if (text == null) {
            text = "#" + id;
        }
        return text;
    }

    /** Replaces the first "%s" of pattern with arg; a pattern without "%s" is returned as is. */
    public static String format(String pattern, String arg) {
        int at = pattern.indexOf("%s");
        if (at == -1) {
            return pattern;
        }
        return new StringBuffer().append(pattern.substring(0, at)).append(arg)
                .append(pattern.substring(at + 2)).toString();
    }

    /** Portal base + path, with "%s" in path replaced by arg unless arg is null. */
    public static String buildUrl(String path, String arg) {
        if (arg != null) {
            path = format(path, arg);
        }
        return portalBase() + path;
    }

    /**
     * A link with a scheme is returned as is; "/x" goes after the scheme and host of base, any
     * other link after base and a "/". A null base stands for the portal base.
     */
    public static String resolveUrl(String link, String base) {
        if (link.indexOf("://") != -1) {
            return link;
        }
        if (base == null) {
            base = portalBase();
        }
        if (link.startsWith("/")) {
            int host = base.indexOf("://");
            int end = base.indexOf('/', host == -1 ? 0 : host + 3);
            if (end != -1) {
                base = base.substring(0, end);
            }
            return base + link;
        }
        if (base.endsWith("/")) {
            return base + link;
        }
        return base + "/" + link;
    }

    /**
     * Percent-encodes (UTF-8) every character that may not stand in a URL, such as spaces and
     * non-ASCII letters; the URL's own delimiters and existing escapes are kept.
     */
    public static String encodeUrl(String url) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.!~*'();/?:@&=+$,#%".indexOf(c) != -1) {
                out.append(c);
            } else {
                byte[] bytes;
                try {
                    bytes = String.valueOf(c).getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = new byte[] {(byte) c};
                }
                for (int j = 0; j < bytes.length; j++) {
                    out.append('%');
                    out.append("0123456789ABCDEF".charAt((bytes[j] >> 4) & 0xF));
                    out.append("0123456789ABCDEF".charAt(bytes[j] & 0xF));
                }
            }
        }
        return out.toString();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * The bundled image "/id.png": 129 the 12x12-cell icon sheet, 132 the picture placeholder.
     * Null when there is none.
     */
    public static Image getImage(int id) {
        synchronized (images) {
            Integer key = new Integer(id);
            Image image = (Image) images.get(key);
            if (image == null) {
                try {
                    image = Image.createImage("/" + id + ".png");
                    images.put(key, image);
                } catch (Exception e) {
                    return null;
                }
            }
            return image;
        }
    }

    /**
     * Fills the panel of the given kind (0 white, 1 light grey, 2 grey); framed adds a dark
     * border, highlighted uses the selection colour. The canvas passes false, false.
     */
    public static void drawPanel(Graphics g, int x, int y, int kind, int width, int height,
            boolean framed, boolean highlighted) {
        int color = 0xFFFFFF;
        if (highlighted) {
            color = 0xB0C8E8;
        } else if (kind == 1) {
            color = 0xE8E8E8;
        } else if (kind == 2) {
            color = 0xC8C8C8;
        }
        g.setColor(color);
        g.fillRect(x, y, width, height);
        if (framed) {
            g.setColor(0x404040);
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    /**
     * Shades the area with half-transparent black, so what lies under a popup stays visible. The
     * shade is a tile drawn as an image, since drawRGB does not blend on every phone.
     */
    public static void fillBackground(Graphics g, int x, int y, int width, int height) {
        if (shade == null) {
            int[] argb = new int[SHADE_TILE * SHADE_TILE];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = 0x80000000;
            }
            shade = Image.createRGBImage(argb, SHADE_TILE, SHADE_TILE, true);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        for (int j = y; j < y + height; j += SHADE_TILE) {
            for (int i = x; i < x + width; i += SHADE_TILE) {
                g.drawImage(shade, i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** True when the phone offers camera capture (MMAPI property "supports.video.capture"). */
    public static boolean isCameraAvailable() {
        return "true".equals(System.getProperty("supports.video.capture"));
    }

    /** True when the phone offers JSR-75 file access. */
    public static boolean isFileAccessAvailable() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /**
     * The resource entry stored under key, or under the key an alias names (one hop); null when
     * store "e" holds none or it can't be read.
     */
    public static synchronized MenuItem loadEntry(String key) {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(ENTRY_STORE, false, OWNER);
            if (entryIndex == null) {
                entryIndex = readIndex(store);
            }
            Object found = entryIndex.get(key);
            if (found instanceof String) {
                found = entryIndex.get(found);
            }
            if (!(found instanceof Integer)) {
                return null;
            }
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(((Integer) found).intValue())));
            int kind = in.readByte();
            String entryKey = in.readUTF();
            String aliases = in.readUTF();
            String id = in.readBoolean() ? in.readUTF() : null;
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            Image image = null;
            Image[] values = null;
            switch (kind) {
                case 0:
                case 1:
                case 2:
                    image = Image.createImage(data, 0, data.length);
                    break;
                case 3:
                    values = ChatCanvas.unpackImages(data);
                    break;
                case 4:
                    image = (Image) ChatCanvas.unpackImageStream(data)[0];
                    break;
                default:
                    break;
            }
            return new MenuItem(kind, entryKey, aliases, id, image, values, data);
        } catch (Exception e) {
            return null;
        } finally {
            ChatCanvas.closeStore(store);
        }
    }

    /**
     * Adds a record to store "e": a resource entry (data given) or, with null data, an alias
     * (aliases holds the one alias of key). Record: byte kind, UTF key, UTF aliases, boolean +
     * UTF id, int length (-1 for none) + data. False when the write fails.
     */
    public static synchronized boolean storeEntry(int kind, String key, String aliases, String id,
            byte[] data) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(kind);
            out.writeUTF(key);
            out.writeUTF(aliases == null ? "" : aliases);
            out.writeBoolean(id != null);
            if (id != null) {
                out.writeUTF(id);
            }
            if (data == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(data.length);
                out.write(data);
            }
            out.flush();
            byte[] record = bytes.toByteArray();
            store = MultiME.openRecordStore(ENTRY_STORE, true, OWNER);
            // A new or emptied store invalidates any index built before.
            if (entryIndex == null || store.getNumRecords() == 0) {
                entryIndex = readIndex(store);
            }
            int recordId = store.addRecord(record, 0, record.length);
            if (data == null) {
                entryIndex.put(aliases, key);
            } else {
                entryIndex.put(key, new Integer(recordId));
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            ChatCanvas.closeStore(store);
        }
    }

    /** Reads every record of store "e" into a fresh index (see entryIndex). */
    private static Hashtable readIndex(RecordStore store) throws Exception {
        Hashtable index = new Hashtable();
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int recordId = records.nextRecordId();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            in.readByte();
            String key = in.readUTF();
            String aliases = in.readUTF();
            if (in.readBoolean()) {
                in.readUTF();
            }
            if (in.readInt() == -1) {
                index.put(aliases, key);
            } else {
                index.put(key, new Integer(recordId));
            }
        }
        return index;
    }

    /**
     * Rewrites the image-cache index, store "40" (one record per cached image: UTF URL, UTF store
     * name), from ChatCanvas.imageCache after a purge removed entries from it.
     */
    public static void saveImageCacheIndex() {
        synchronized (ChatCanvas.imageCache) {
            RecordStore store = null;
            try {
                MultiME.deleteRecordStore("40", OWNER);
            } catch (Exception e) {
            }
            try {
                store = MultiME.openRecordStore("40", true, OWNER);
                Enumeration keys = ChatCanvas.imageCache.keys();
                while (keys.hasMoreElements()) {
                    String url = keys.nextElement().toString();
                    String storeName = ChatCanvas.imageCache.get(url).toString();
                    // The empty marker is never stored (cacheData keeps it in memory only).
                    if (storeName.length() == 0) {
                        continue;
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeUTF(url);
                    out.writeUTF(storeName);
                    out.flush();
                    store.addRecord(bytes.toByteArray(), 0, bytes.size());
                }
            } catch (Exception e) {
            } finally {
                ChatCanvas.closeStore(store);
            }
        }
    }

    /** Keeps the labels of the selected room-list entries (rememberExpandedGroups). */
    public static void setExpandedGroupLabels(String labels) {
        expandedGroupLabels = labels;
    }

    /** Cache reset before store "e" is deleted: drops the index of the resource entries. */
    public static synchronized void clearEntryIndex() {
        entryIndex = null;
    }

    /** Drops the caches (releaseResources): resource-entry index, loaded images, room-list labels. */
    public static synchronized void reset() {
        entryIndex = null;
        expandedGroupLabels = "";
        synchronized (images) {
            images.clear();
        }
    }

    /** Portal base URL: key 2 of the server's configuration, else of the default one. */
    private static String portalBase() {
        String base = null;
        if (ChatCanvas.serverConfig != null) {
            base = ChatCanvas.serverConfig.get(PORTAL_KEY);
        }
        if (base == null && ChatCanvas.defaultConfig != null) {
            base = ChatCanvas.defaultConfig.get(PORTAL_KEY);
        }
        return base == null ? "" : base;
    }
}
