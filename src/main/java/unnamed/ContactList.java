package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import com.quavovia.Roshan.*;
import multime.MultiME;
import unnamed.*;

/*
 * The contact list (tab type 1, screen 10). The session hands rows in with queueUpdate/queueRemove
 * from its own thread; they are applied by flushQueue before painting. Shown rows, in order: the
 * user's own row (type 8), the mail row (type 6, while ChatCanvas.mailUrl is set and the
 * session gave none), the other special rows (6, 7) as they came, then each group (favourites
 * first) followed, when open, by its contacts (online first, then by name), then contacts in no
 * known group. Offline contacts (presence 0 or 99) are left out unless `showOffline` (pref 20).
 * Favourites are kept in record store "43" as one record of "type:id" keys separated by spaces;
 * the rooms directory keeps its favourite groups there too, as "room:id".
 * Emote actions for getEmotes come from the server configuration (ChatCanvas.serverConfig, else
 * defaultConfig): key 1000 + chat category, the action names one per line.
 */
public class ContactList {
    private static final String STORE = "43";
    private static final String OWNER = "com.quavovia.Roshan.h";
    private static final int ACTIONS_KEY = 1000;
    private static final int SELECTION = 0xB0C8E8;

    private static final Object cacheLock = new Object();
    private static Hashtable favourites = new Hashtable();
    // cacheLoaded: store "43" has been read since the last unloadCache; cacheInSync: no read or write failed
    private static boolean cacheLoaded;
    private static boolean cacheInSync = true;

    private ChatCanvas canvas;
    private final Vector queue = new Vector();
    // every row the session gave, in arrival order, and the rows shown
    private Vector entries = new Vector();
    private Vector rows = new Vector();
    private Hashtable groups = new Hashtable();
    private Hashtable onlineCounts = new Hashtable();
    private ContactEntry ownRow;
    private ContactEntry mailRow;
    private boolean mailShown;
    private int selected;
    private int top;

    public ContactList(ChatCanvas canvas) {
        this.canvas = canvas;
        ownRow = new ContactEntry(null, 8, 0, 99);
        mailRow = new ContactEntry(null, 6, 0, 0);
        viewWidth = ChatCanvas.screenWidth - 4;
        viewHeight = ChatCanvas.contentHeight - 4;
        refresh();
    }

    /** Starts the list's thread: reads the favourites, then asks for a repaint when rows queue up. */
    public void start() {
        Thread thread = new Thread() {
            public void run() {
                serve();
            }
        };
        thread.start();
    }

    private void serve() {
        reload();
        try {
            while (true) {
                synchronized (queue) {
                    while (queue.isEmpty()) {
                        queue.wait();
                    }
                }
                // lets a burst of rows gather, then one partial repaint applies them
                Thread.sleep(100);
                canvas.requestRepaint(0x40);
                synchronized (queue) {
                    while (!queue.isEmpty()) {
                        queue.wait();
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /** Show-offline flag (pref 20). */
    public boolean showOffline;

    public void setShowOffline(boolean show) {
        showOffline = show;
        ChatCanvas.saveSetting(20, show ? 1 : 0);
        refresh();
    }

    public int size() {
        return rows.size();
    }

    public int getSelectedIndex() {
        return selected;
    }

    public ContactEntry getContact(int index) {
        Vector shown = rows;
        if (index < 0 || index >= shown.size()) {
            return null;
        }
        return (ContactEntry) shown.elementAt(index);
    }

    public int getType(int index) {
        ContactEntry row = getContact(index);
        return row == null ? -1 : row.type;
    }

    /** The group rows in list order (label, id), for the move-to-group menu. */
    public synchronized Vector getGroups() {
        Vector out = new Vector();
        addGroups(out, true);
        addGroups(out, false);
        return out;
    }

    /**
     * The choices of the forms' group field (screens 1, 52, 57): the group rows, label shown and
     * id handed back (as text) for the canvas to parse.
     */
    public Vector getGroupsForForm() {
        return getGroups();
    }

    /** A fresh vector of the emote action names for a chat category (the canvas empties it). */
    public Vector getEmotes(int category) {
        Vector out = new Vector();
        String list = null;
        if (ChatCanvas.serverConfig != null) {
            list = ChatCanvas.serverConfig.get((short) (ACTIONS_KEY + category));
        }
        if (list == null && ChatCanvas.defaultConfig != null) {
            list = ChatCanvas.defaultConfig.get((short) (ACTIONS_KEY + category));
        }
        if (list != null) {
            int start = 0;
            while (start <= list.length()) {
                int end = list.indexOf('\n', start);
                if (end < 0) {
                    end = list.length();
                }
                String action = list.substring(start, end).trim();
                if (action.length() > 0) {
                    out.addElement(action);
                }
                start = end + 1;
            }
        }
        return out;
    }

    public void setFavorite(boolean on, int index) {
        ContactEntry row = getContact(index);
        if (row == null) {
            return;
        }
        row.favourite = on;
        setFavourite(key(row.type, row.id), on);
        refresh();
    }

    /** Opens or closes the group row at index. */
    public void setExpanded(boolean open, int index) {
        ContactEntry row = getContact(index);
        if (row == null || row.type != 0) {
            return;
        }
        row.expanded = open;
        refresh();
    }

    public void moveUp() {
        synchronized (this) {
            if (selected > 0) {
                --selected;
            } else if (rows.size() > 0) {
                selected = rows.size() - 1;
            }
        }
    }

    /** repeat: a held key, which stops at the last row instead of wrapping to the first. */
    public void moveDown(boolean repeat) {
        synchronized (this) {
            if (selected < rows.size() - 1) {
                ++selected;
            } else if (!repeat) {
                selected = 0;
            }
        }
        canvas.requestRepaint(2);
    }

    /** 1: first row. */
    public void handleKey1() {
        select(0);
    }

    /** 3: one page up. */
    public void handleKey3() {
        select(selected - pageRows());
    }

    /** 7: last row. */
    public void handleKey7() {
        select(rows.size() - 1);
    }

    /** 9: one page down. */
    public void handleKey9() {
        select(selected + pageRows());
    }

    private void select(int index) {
        synchronized (this) {
            if (index > rows.size() - 1) {
                index = rows.size() - 1;
            }
            if (index < 0) {
                index = 0;
            }
            if (index == selected) {
                return;
            }
            selected = index;
        }
        canvas.requestRepaint(2);
    }

    /**
     * Paints the rows below the tab bar (queued rows are applied first); partial is the 0x40
     * redraw, painted the same way. Returns the bottom y of the rows, measured from the list's
     * top.
     */
    public int paintEntries(Graphics g, boolean partial) {
        if (getQueuedCount() > 0) {
            flushQueue();
            refresh();
        } else if ((ChatCanvas.mailUrl != null) != mailShown) {
            refresh();
        }
        syncOwnRow();
        int areaTop = ChatCanvas.tabBarHeight;
        int x = 2;
        int y0 = areaTop + 2;
        int rowHeight = rowHeight();
        int y = y0;
        g.setClip(0, areaTop, ChatCanvas.screenWidth, ChatCanvas.screenHeight - areaTop);
        g.setColor(0xFFFFFF);
        g.fillRect(0, areaTop, ChatCanvas.screenWidth, ChatCanvas.screenHeight - areaTop);
        synchronized (this) {
            int visible = pageRows();
            if (selected < top) {
                top = selected;
            } else if (selected >= top + visible) {
                top = selected - visible + 1;
            }
            if (top > rows.size() - visible) {
                top = Math.max(0, rows.size() - visible);
            }
            int width = viewWidth;
            if (rows.size() > visible) {
                // scroll bar: the share of rows shown and where
                width -= 4;
                int barHeight = visible * rowHeight;
                g.setColor(0xC8C8C8);
                g.fillRect(x + width + 1, y0, 3, barHeight);
                g.setColor(0x404040);
                g.fillRect(x + width + 1, y0 + barHeight * top / rows.size(), 3,
                        Math.max(3, barHeight * visible / rows.size()));
            }
            for (int i = top; i < rows.size() && i < top + visible; i++) {
                paintRow(g, (ContactEntry) rows.elementAt(i), i == selected, x, y, width, rowHeight);
                y += rowHeight;
            }
        }
        g.setClip(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
        return y - y0;
    }

    private void paintRow(Graphics g, ContactEntry row, boolean isSelected, int x, int y, int width, int height) {
        Font font = ChatCanvas.normalFont;
        if (isSelected) {
            g.setColor(SELECTION);
            g.fillRect(x, y, width, height);
        }
        int mark = height - 6;
        int markY = y + 3;
        int textX = x + mark + 6;
        String text;
        String status = null;
        switch (row.type) {
            case 0: {
                // [+] closed / [-] open, "* " for a favourite, then "name (online/members)"
                g.setColor(0x404040);
                g.drawRect(x + 1, markY, mark - 1, mark - 1);
                g.drawLine(x + 3, markY + mark / 2, x + mark - 3, markY + mark / 2);
                if (!row.expanded) {
                    g.drawLine(x + mark / 2, markY + 2, x + mark / 2, markY + mark - 3);
                }
                int[] online = (int[]) onlineCounts.get(new Integer(row.id));
                text = new StringBuffer().append(row.favourite ? "* " : "").append(nonNull(row.title))
                        .append(" (").append(online == null ? 0 : online[0]).append("/")
                        .append(row.memberCount).append(")").toString();
                font = ChatCanvas.boldFont;
                break;
            }
            case 6:
                // envelope
                g.setColor(0x404040);
                g.drawRect(x + 1, markY + 1, mark - 2, mark - 3);
                g.drawLine(x + 1, markY + 1, x + mark / 2, markY + mark / 2);
                g.drawLine(x + mark - 1, markY + 1, x + mark / 2, markY + mark / 2);
                text = !Strings.isEmpty(row.label) ? row.label : Strings.get(110);
                break;
            case 7:
                // arrow
                g.setColor(0x404040);
                g.fillTriangle(x + 2, markY + 1, x + 2, markY + mark - 1, x + mark - 1, markY + mark / 2);
                text = !Strings.isEmpty(row.displayName) ? row.displayName : nonNull(row.label);
                break;
            default:
                if ((row.type == 1 || row.type == 99) && groups.containsKey(new Integer(row.groupId))) {
                    x += mark / 2 + 2;
                    textX += mark / 2 + 2;
                }
                paintPresence(g, row.presence, x + 1, markY, mark);
                text = nameOf(row);
                status = !Strings.isEmpty(row.label) ? row.label : presenceText(row.presence);
                if (row.type == 8) {
                    font = ChatCanvas.boldFont;
                }
                break;
        }
        int textY = y + (height - font.getHeight()) / 2;
        int room = x + width - textX - 2;
        g.setFont(font);
        g.setColor(row.type == 99 ? 0x808080 : 0x000000);
        text = AlertBox.clip(text, font, room);
        g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
        if (status != null) {
            Font small = ChatCanvas.normalFont;
            int used = font.stringWidth(text) + small.stringWidth("  ");
            if (room - used > small.stringWidth("...")) {
                g.setFont(small);
                g.setColor(0x707070);
                g.drawString(AlertBox.clip(status, small, room - used), textX + used, textY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // presence 1 green, 4 amber, 3 red, anything else (0, 99) offline: a grey ring
    private static void paintPresence(Graphics g, int presence, int x, int y, int size) {
        int color;
        switch (presence) {
            case 1:
                color = 0x20A020;
                break;
            case 4:
                color = 0xF0A000;
                break;
            case 3:
                color = 0xD02020;
                break;
            default:
                g.setColor(0x909090);
                g.drawArc(x, y, size - 1, size - 1, 0, 360);
                return;
        }
        g.setColor(color);
        g.fillArc(x, y, size, size, 0, 360);
    }

    // the presence names of the canvas's presence menu (ids 1, 4, 3, 99)
    private static String presenceText(int presence) {
        switch (presence) {
            case 1:
                return Strings.get(224);
            case 4:
                return Strings.get(28);
            case 3:
                return Strings.get(35);
            default:
                return Strings.get(26);
        }
    }

    private static String nameOf(ContactEntry row) {
        if (!Strings.isEmpty(row.displayName)) {
            return row.displayName;
        }
        if (!Strings.isEmpty(row.username)) {
            return row.username;
        }
        return nonNull(row.phoneNumber);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static int rowHeight() {
        return Math.max(ChatCanvas.normalFont.getHeight(), 12) + 4;
    }

    private int pageRows() {
        return Math.max(1, viewHeight / rowHeight());
    }

    /** Adds (or replaces, by type and id) a row; called by the session from its thread. */
    public void queueUpdate(ContactEntry row) {
        synchronized (queue) {
            queue.addElement(row);
            queue.notifyAll();
        }
    }

    /** Removes the row of this type and id; called by the session from its thread. */
    public void queueRemove(int type, int id) {
        synchronized (queue) {
            queue.addElement(new int[] {type, id});
            queue.notifyAll();
        }
    }

    public int getQueuedCount() {
        synchronized (queue) {
            return queue.size();
        }
    }

    /** Applies the queued rows (refresh then rebuilds what is shown). */
    public synchronized void flushQueue() {
        Vector items = new Vector();
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                items.addElement(queue.elementAt(i));
            }
            queue.removeAllElements();
            queue.notifyAll();
        }
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof ContactEntry) {
                apply((ContactEntry) item);
            } else {
                int[] gone = (int[]) item;
                int index = indexOf(gone[0], gone[1]);
                if (index >= 0) {
                    entries.removeElementAt(index);
                }
            }
        }
    }

    private void apply(ContactEntry row) {
        if (row.type == 8) {
            ownRow = row;
            return;
        }
        if (row.type == 0) {
            // the canvas reads a group's id from groupId (rename, delete) and id (move to group)
            row.groupId = row.id;
        }
        synchronized (cacheLock) {
            row.favourite = favourites.containsKey(key(row.type, row.id));
        }
        int index = indexOf(row.type, row.id);
        if (index < 0) {
            entries.addElement(row);
        } else {
            ContactEntry old = (ContactEntry) entries.elementAt(index);
            if (row.type == 0) {
                row.expanded = old.expanded;
            }
            entries.setElementAt(row, index);
        }
    }

    private int indexOf(int type, int id) {
        for (int i = 0; i < entries.size(); i++) {
            ContactEntry row = (ContactEntry) entries.elementAt(i);
            if (row.type == type && row.id == id) {
                return i;
            }
        }
        return -1;
    }

    /** Rebuilds the shown rows from the rows held, keeping the selection on the same row. */
    public synchronized void refresh() {
        ContactEntry was = getContact(selected);
        syncOwnRow();
        Vector out = new Vector();
        out.addElement(ownRow);
        boolean sessionMail = false;
        for (int i = 0; i < entries.size(); i++) {
            if (((ContactEntry) entries.elementAt(i)).type == 6) {
                sessionMail = true;
            }
        }
        mailShown = ChatCanvas.mailUrl != null;
        if (mailShown && !sessionMail) {
            out.addElement(mailRow);
        }
        for (int i = 0; i < entries.size(); i++) {
            ContactEntry row = (ContactEntry) entries.elementAt(i);
            if (row.type != 0 && row.type != 1 && row.type != 99) {
                out.addElement(row);
            }
        }
        Hashtable known = new Hashtable();
        Hashtable counts = new Hashtable();
        for (int i = 0; i < entries.size(); i++) {
            ContactEntry row = (ContactEntry) entries.elementAt(i);
            if (row.type == 0) {
                known.put(new Integer(row.id), row);
                counts.put(new Integer(row.id), new int[1]);
                row.memberCount = 0;
            }
        }
        Vector loose = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            ContactEntry row = (ContactEntry) entries.elementAt(i);
            if (row.type == 1 || row.type == 99) {
                ContactEntry group = (ContactEntry) known.get(new Integer(row.groupId));
                if (group == null) {
                    loose.addElement(row);
                } else {
                    group.memberCount++;
                    if (isOnline(row)) {
                        ((int[]) counts.get(new Integer(row.groupId)))[0]++;
                    }
                }
            }
        }
        Vector order = new Vector();
        addGroups(order, true);
        addGroups(order, false);
        for (int i = 0; i < order.size(); i++) {
            ContactEntry group = (ContactEntry) order.elementAt(i);
            out.addElement(group);
            if (group.expanded) {
                Vector members = new Vector();
                for (int j = 0; j < entries.size(); j++) {
                    ContactEntry row = (ContactEntry) entries.elementAt(j);
                    if ((row.type == 1 || row.type == 99) && row.groupId == group.id) {
                        members.addElement(row);
                    }
                }
                addSorted(out, members);
            }
        }
        addSorted(out, loose);
        groups = known;
        onlineCounts = counts;
        rows = out;
        selected = 0;
        if (was != null) {
            for (int i = 0; i < out.size(); i++) {
                ContactEntry row = (ContactEntry) out.elementAt(i);
                if (row == was || (row.type == was.type && row.id == was.id && row.type != 6 && row.type != 8)) {
                    selected = i;
                    break;
                }
            }
        }
        if (selected >= out.size()) {
            selected = out.size() - 1;
        }
    }

    // groups of the held rows, favourites or the others, in arrival order
    private void addGroups(Vector out, boolean favourite) {
        for (int i = 0; i < entries.size(); i++) {
            ContactEntry row = (ContactEntry) entries.elementAt(i);
            if (row.type == 0 && row.favourite == favourite) {
                out.addElement(row);
            }
        }
    }

    // appends the contacts shown (all, or only online ones), online first, then by name
    private void addSorted(Vector out, Vector members) {
        Vector sorted = new Vector();
        for (int i = 0; i < members.size(); i++) {
            ContactEntry row = (ContactEntry) members.elementAt(i);
            if (!showOffline && !isOnline(row)) {
                continue;
            }
            int at = sorted.size();
            while (at > 0 && before(row, (ContactEntry) sorted.elementAt(at - 1))) {
                --at;
            }
            sorted.insertElementAt(row, at);
        }
        for (int i = 0; i < sorted.size(); i++) {
            out.addElement(sorted.elementAt(i));
        }
    }

    private static boolean before(ContactEntry a, ContactEntry b) {
        if (isOnline(a) != isOnline(b)) {
            return isOnline(a);
        }
        return nameOf(a).toLowerCase().compareTo(nameOf(b).toLowerCase()) < 0;
    }

    private static boolean isOnline(ContactEntry row) {
        return row.presence != 0 && row.presence != 99;
    }

    // the own row follows the canvas: user name (pref 1), status message (pref 4), presence
    private void syncOwnRow() {
        SettingsStore prefs = ChatCanvas.userPrefs;
        if (prefs != null) {
            ownRow.username = prefs.getString((short) 1);
            ownRow.label = prefs.getString((short) 4);
        }
        ownRow.presence = canvas.ownPresence;
    }

    /** Width and height of the list area (set by the canvas's sizeChanged). */
    public int viewWidth;

    public int viewHeight;

    /** The favourites cache has been read from its store (read now if it was not yet). */
    public boolean isCacheLoaded() {
        loadCache();
        synchronized (cacheLock) {
            return cacheLoaded;
        }
    }

    /** The favourites cache and its store agree (no read or write failed). */
    public boolean isCacheInSync() {
        synchronized (cacheLock) {
            return cacheInSync;
        }
    }

    /**
     * Keeps (or drops) a favourite under its key: "type:id" for this list's rows, another list's
     * own key such as "room:1". The store is written only when the favourite changes.
     */
    public static void setFavourite(String key, boolean on) {
        loadCache();
        synchronized (cacheLock) {
            if (on == favourites.containsKey(key)) {
                return;
            }
            if (on) {
                favourites.put(key, Boolean.TRUE);
            } else {
                favourites.remove(key);
            }
            saveCache();
        }
    }

    public static boolean isFavourite(String key) {
        loadCache();
        synchronized (cacheLock) {
            return favourites.containsKey(key);
        }
    }

    /** Drops the favourites, in memory and in store "43" (another user, or an untrusted cache). */
    public static void clearCache() {
        synchronized (cacheLock) {
            favourites.clear();
            try {
                MultiME.deleteRecordStore(STORE, OWNER);
            } catch (Exception e) {
            }
            cacheLoaded = true;
            cacheInSync = true;
        }
    }

    /** Forgets the in-memory favourites, so that reload() reads them from the store again. */
    public static void unloadCache() {
        synchronized (cacheLock) {
            favourites.clear();
            cacheLoaded = false;
            cacheInSync = true;
        }
    }

    /** Reads the favourites (once after unloadCache) and marks the held rows with them. */
    public void reload() {
        loadCache();
        synchronized (this) {
            synchronized (cacheLock) {
                for (int i = 0; i < entries.size(); i++) {
                    ContactEntry row = (ContactEntry) entries.elementAt(i);
                    row.favourite = favourites.containsKey(key(row.type, row.id));
                }
            }
        }
        refresh();
    }

    /** Empties the list (the own row stays) and drops what was queued. */
    public void reset() {
        synchronized (queue) {
            queue.removeAllElements();
            queue.notifyAll();
        }
        synchronized (this) {
            entries = new Vector();
            selected = 0;
            top = 0;
        }
        refresh();
    }

    private static String key(int type, int id) {
        return type + ":" + id;
    }

    private static void loadCache() {
        synchronized (cacheLock) {
            if (cacheLoaded) {
                return;
            }
            RecordStore store = null;
            try {
                store = MultiME.openRecordStore(STORE, false, OWNER);
                String keys = new String(store.getRecord(1), "UTF-8");
                int start = 0;
                while (start < keys.length()) {
                    int end = keys.indexOf(' ', start);
                    if (end < 0) {
                        end = keys.length();
                    }
                    if (end > start) {
                        favourites.put(keys.substring(start, end), Boolean.TRUE);
                    }
                    start = end + 1;
                }
            } catch (RecordStoreNotFoundException e) {
                // no store yet: no favourites
            } catch (Exception e) {
                cacheInSync = false;
            } finally {
                ChatCanvas.closeStore(store);
            }
            cacheLoaded = true;
        }
    }

    // caller holds cacheLock
    private static void saveCache() {
        StringBuffer keys = new StringBuffer();
        for (Enumeration e = favourites.keys(); e.hasMoreElements();) {
            keys.append(e.nextElement()).append(' ');
        }
        RecordStore store = null;
        try {
            try {
                MultiME.deleteRecordStore(STORE, OWNER);
            } catch (Exception e) {
            }
            byte[] data = keys.toString().getBytes("UTF-8");
            store = MultiME.openRecordStore(STORE, true, OWNER);
            store.addRecord(data, 0, data.length);
            cacheInSync = true;
        } catch (Exception e) {
            cacheInSync = false;
        } finally {
            ChatCanvas.closeStore(store);
        }
    }
}
