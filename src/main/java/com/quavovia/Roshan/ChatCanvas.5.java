/*
 * Keeps the chat canvas's shared state: a name-keyed table of image resources with space-separated
 * aliases, two token lists that are searched for inside text, pruning of an image record-store
 * cache, and the builders for its option menus. Resources come in through addResource, are decoded
 * from length-prefixed byte streams, and registerItem records them in channelsByName and
 * chatScreen and can persist them through Strings.storeEntry. setTokens refills the bookmark and
 * history lists and then rebuilds chatScreen from the bookmarks, which matchTokens later scans
 * against. Mutating methods lock channelsByName, the token vectors, chatStore or imageCache, so
 * callers on other threads see each update whole.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.AlertBox;
import unnamed.ChatDialog;
import unnamed.ChatStore;
import unnamed.Contact3;
import unnamed.ContactList2;
import unnamed.MenuItem;
import unnamed.SettingsStore;

public final class ChatCanvas extends Canvas
        implements CommandListener, Runnable, PublicKeys {
    public boolean bannerVisible;
    /**
     * Set to true by applyContentEntry when it runs while not connected.
     */
    private boolean dirty;
    public static boolean connected;
    /**
     * Maps a cache key to a record-store name; purgeRecordStores drops half of its entries at a
     * time.
     */
    public static Hashtable imageCache;
    public static SettingsStore cacheData;
    public static SettingsStore altConfig;
    private Command backCommand;
    public static int commandId;

    public static String authToken;

    public int columnCount;

    public static int contactCount;
    public Vector alertList;
    public boolean compactView;
    public MenuItem contactList2;

    private static String[] textTable;
    public static String pendingText;
    public static String currentLanguage;
    public static String titleText;
    public static String lastMessage;
    public static int currentScreen;
    public static int listMode;
    private MenuItem currentMenu;
    private ChatSession eventHandler;
    private Command[] menuCommands;
    /**
     * Tokens split from a space-separated string by setTokens; matchTokens tries these before
     * historyStack at each position, and rebuildTokenTree lists them in order.
     */
    private Vector bookmarkItems;
    private Vector historyStack;
    private Vector pendingItems;
    public AlertBox mainForm;
    public long lastActivity;
    public ContactList2 session;
    public ChatStore chatStore;
    public MenuItem chatScreen;
    /**
     * Holds two kinds of values: an item key maps to its MenuItem, and each alias maps to the key
     * String of the item it names.
     */
    public Hashtable channelsByName;
    public AlertBox activeForm;
    /**
     * Starts at 1; buildSettingsMenu picks the second entry's value text by whether this is still
     * 1.
     */
    public int connectionType = 1;
    /**
     * buildFilterMenu marks with "*" the entry whose value (1, 4, 3 or 99) equals this.
     */
    public int currentState;

    /**
     * Walks text one position at a time; at each position the first bookmark token that starts
     * there wins, otherwise the first matching history token, and the match is appended
     * space-separated to the result unless the result already contains it, then the scan jumps
     * past it. Example: bookmarks ["ab"], history ["b","c"], text "abc", found null: position 0
     * adds "ab" and jumps to 2, where "c" matches, giving "ab c"; the "b" at position 1 is never
     * tried. Returns null only if found is null and nothing matches.
     */
    private String matchTokens(String text, String found) {
        String result;
        synchronized (this.bookmarkItems) {
            synchronized (this.historyStack) {
                // The result starts as found, so matches are appended to what the caller already
                // has.
                if (found == null) {
                    result = null;
                } else {
                    result = found;
                }

                int pos = 0;

                while (true) {
                    if (pos >= text.length()) {
                        break;
                    }

                    // bookmark tokens take precedence over history tokens
                    boolean matched = false;
                    int bookmarkIndex = 0;

                    while (bookmarkIndex < this.bookmarkItems.size()) {
                        String token = this.bookmarkItems.elementAt(bookmarkIndex).toString();
                        if (text.startsWith(token, pos)) {
                            if (result != null) {
                                // The check is a substring test, so a short token already inside
                                // an earlier, longer one is not added again; with result "ab", a
                                // later "b" is dropped.
                                if (result.indexOf(token) < 0) {
                                    result = result.concat((new StringBuffer()).append(" ").append(token).toString());
                                }
                            } else {
                                result = token;
                            }

                            // One short of the token length because the ++pos at the end of the
                            // outer loop adds the last step, leaving pos just after the token.
                            pos += token.length() - 1;
                            matched = true;
                            break;
                        }

                        ++bookmarkIndex;
                    }

                    // History tokens are tried only when no bookmark matched at this position.
                    if (!matched) {
                        int historyIndex = 0;

                        while (historyIndex < this.historyStack.size()) {
                            String token = this.historyStack.elementAt(historyIndex).toString();
                            if (text.startsWith(token, pos)) {
                                if (result != null) {
                                    if (result.indexOf(token) < 0) {
                                        result = result.concat((new StringBuffer()).append(" ").append(token).toString());
                                    }
                                } else {
                                    result = token;
                                }

                                pos += token.length() - 1;
                                break;
                            }

                            ++historyIndex;
                        }
                    }

                    ++pos;
                }
            }
        }

        return result;
    }

    /**
     * Builds a list of every cache entry, sorted ascending by the sortKey readLongRecord gives for
     * its store name, then deletes the record store and cache entry of the first half, the lowest
     * keys. With 5 entries, 5/2 = 2 are removed; with 1 entry none are. The imageCache lock is
     * held for the whole pass, so no entry is added or removed while the list is built.
     */
    private static void purgeRecordStores() {
        synchronized (imageCache) {
            Vector sorted = new Vector();
            Enumeration keys = imageCache.keys();

            // sort the cached entries by sortKey, then drop the lower half
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                MenuItem entry = new MenuItem(key.toString(), imageCache.get(key).toString(), readLongRecord(imageCache.get(key).toString()));
                // The empty list, below-first and above-last cases insert directly; only a key
                // inside the current range needs the binary search.
                int high = sorted.size();
                if (high == 0) {
                    sorted.insertElementAt(entry, 0);
                } else if (entry.sortKey < ((MenuItem) sorted.elementAt(0)).sortKey) {
                    sorted.insertElementAt(entry, 0);
                } else if (entry.sortKey > ((MenuItem) sorted.elementAt(high - 1)).sortKey) {
                    sorted.insertElementAt(entry, high);
                } else {
                    int low = 0;

                    // Keeps sorted[low] at or below the new key and sorted[high] at or above it
                    // until they are adjacent. Example: keys [10,20,30], new key 20: middle 1 is
                    // not below 20, so high becomes 1, the loop ends and the entry goes in at
                    // index 1, ahead of the existing 20.
                    while (high > low + 1) {
                        int middle = low + (high - low) / 2;
                        MenuItem pivot = (MenuItem) sorted.elementAt(middle);
                        if (entry.sortKey > pivot.sortKey) {
                            low = middle;
                        } else {
                            high = middle;
                        }
                    }

                    sorted.insertElementAt(entry, low + 1);
                }
            }

            for (int i = 0; i < sorted.size() / 2; ++i) {
                MenuItem entry = (MenuItem) sorted.elementAt(i);

                try {
                    // A failed delete is ignored, so the cache entry is still removed below.
                    multime.MultiME.deleteRecordStore(entry.storeName, "com.quavovia.Roshan.h");
                } catch (Exception e) {
                }

                imageCache.remove(entry.cacheKey);
            }

            // Called once, after all removals and while the lock is still held.
            Strings.flush();
        }
    }

    /**
     * Reads an int length, that many image bytes, another int length and that many more bytes, and
     * returns the decoded Image in slot 0 and a stream over the second chunk in slot 1. Any
     * exception, including a length rejected by readLength or undecodable image data, prints a
     * trace and gives null.
     */
    public static Object[] unpackImageStream(byte[] data) {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;

        byte[] chunk;
        Object[] result;
        try {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            result = new Object[2];
            int length = readLength(dataStream);
            chunk = new byte[length];
            dataStream.read(chunk, 0, length);
            result[0] = Image.createImage(chunk, 0, length);
            length = readLength(dataStream);
            chunk = new byte[length];
            dataStream.read(chunk, 0, length);
            result[1] = new ByteArrayInputStream(chunk);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            // Returning from the catch still runs the finally block below, so both streams are
            // closed on every path.
            return result;
        } finally {
            // closing in-memory streams does not fail
            try {
                if (byteStream != null) {
                    byteStream.close();
                }

                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * Checks a length prefix against the bytes left in the stream before any array is sized from
     * it. Example: with 10 bytes left, a prefix of 12 or of -1 throws IOException, while 10 is
     * accepted.
     */
    private static int readLength(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("Invalid length: " + length);
        }
        return length;
    }

    /**
     * Reads an int count and then that many length-prefixed images, in order, into an array of
     * that size; a count of 0 gives an empty array, and any failure prints a trace and gives null.
     */
    public static Image[] unpackImages(byte[] data) {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;

        Image[] images;
        try {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            int count = dataStream.readInt();
            // Each image needs at least its 4-byte length prefix, so with 20 bytes left the count
            // can be at most 5.
            if (count < 0 || count > dataStream.available() / 4) {
                throw new IOException("Invalid count: " + count);
            }
            int index = 0;
            images = new Image[count];

            while (true) {
                if (index >= images.length) {
                    break;
                }

                int length = readLength(dataStream);
                byte[] chunk = new byte[length];
                dataStream.read(chunk, 0, length);
                Image image = Image.createImage(chunk, 0, length);
                images[index] = image;
                ++index;
            }
        } catch (Exception e) {
            images = null;
            e.printStackTrace();
            return images;
        } finally {
            // closing in-memory streams does not fail
            try {
                if (byteStream != null) {
                    byteStream.close();
                }

                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (IOException e) {
            }
        }

        return images;
    }

    /**
     * Does nothing when getPageByName already finds the key, so a repeated key keeps its first
     * resource. Kinds 0 to 2 decode data as one image, kind 3 as an image array and kind 4 as a
     * packed image plus stream; any other kind leaves both null, so only the key and aliases get
     * registered. The item is always registered with persist set to true.
     */
    public final void addResource(int kind, String key, String aliases, String id, byte[] data) {
        synchronized (this.channelsByName) {
            if (aliases != null) {
                // Trimming keeps a leading or trailing space from producing an empty alias when
                // registerItem splits the string.
                aliases = aliases.trim();
            }

            MenuItem existing = this.getPageByName(key);
            if (existing == null) {
                Image image = null;
                Image[] images = null;
                switch (kind) {
                    case 0:
                    case 1:
                    case 2: {
                        image = Image.createImage(data, 0, data.length);
                        break;
                    }
                    case 3: {
                        images = unpackImages(data);
                        break;
                    }
                    case 4: {
                        image = (Image) unpackImageStream(data)[0];
                    }
                }

                this.registerItem(new MenuItem(kind, key, aliases, id, image, images, data), true, data);
            }
        }
    }

    /**
     * Stores the item under its key; when it carries an image or an image array it is also added
     * to chatScreen (kind 3 shows its first image) and, if persist, written through
     * Strings.storeEntry. Each space-separated alias that differs from the key is then mapped to
     * the key String and, if persist, stored as a kind 0 entry with no id or data. Returns null at
     * the first failed write, leaving earlier map entries in place; otherwise returns the item.
     * Example: key "k", aliases "x y" adds x and y both mapping to "k".
     */
    private MenuItem registerItem(MenuItem item, boolean persist, byte[] data) {
        synchronized (this.channelsByName) {
            if (item.value == null && item.values == null) {
                this.channelsByName.put(item.key, item);
            } else {
                this.channelsByName.put(item.key, item);
                switch (item.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 4: {
                        this.chatScreen.add(item.id, item.value, item.key);
                        break;
                    }
                    case 3: {
                        this.chatScreen.add(item.id, item.values[0], item.key);
                    }
                }

                if (persist && !Strings.storeEntry(item.kind, item.key, item.aliases, item.id, data)) {
                    return null;
                }
            }

            if (item.aliases != null && item.aliases.length() != 0) {
                int end;
                // start jumps to one past each space, so the last alias ends at the string's end.
                for (int start = 0; start < item.aliases.length(); start = end + 1) {
                    end = item.aliases.indexOf(" ", start);
                    if (end == -1) {
                        end = item.aliases.length();
                    }

                    String alias = item.aliases.substring(start, end);
                    if (!alias.equals(item.key)) {
                        this.channelsByName.put(item.aliases.substring(start, end), item.key);
                        if (persist && !Strings.storeEntry(0, item.key, item.aliases.substring(start, end), null, null)) {
                            return null;
                        }
                    }
                }
            }

            return item;
        }
    }

    /**
     * Clears and refills each list under its own lock, splitting the trimmed string on single
     * spaces; null just empties that list. Example: bookmarks " a b " becomes ["a","b"].
     * chatScreen is rebuilt afterwards from the new bookmarks.
     */
    public final void setTokens(String bookmarks, String history) {
        synchronized (this.bookmarkItems) {
            this.bookmarkItems.removeAllElements();
            if (bookmarks != null) {
                bookmarks = bookmarks.trim();
                int start = 0;

                while (start < bookmarks.length()) {
                    int end = bookmarks.indexOf(" ", start);
                    if (end == -1) {
                        end = bookmarks.length();
                    }

                    String token = bookmarks.substring(start, end);
                    this.bookmarkItems.addElement(token);
                    start = end + 1;
                }
            }
        }

        synchronized (this.historyStack) {
            this.historyStack.removeAllElements();
            if (history != null) {
                history = history.trim();
                int start = 0;

                while (start < history.length()) {
                    int end = history.indexOf(" ", start);
                    if (end == -1) {
                        end = history.length();
                    }

                    String token = history.substring(start, end);
                    this.historyStack.addElement(token);
                    start = end + 1;
                }
            }
        }

        this.rebuildTokenTree();
    }

    /**
     * Strings not starting with "P" pass through Strings.encodeUrl before loading. A supplied
     * dialog is registered first and, when that gives an index, is selected only if select is
     * true; otherwise a new ChatDialog, or a supplied one that got -1, must be opened by
     * chatStore.open(7, ...) and then registered. If that open fails the method returns before
     * loading, clearing the stack or repainting.
     */
    public final void openUrl(String url, String body, boolean select, boolean force, ChatDialog dialog) {
        synchronized (this.chatStore) {
            MultiME.out.println((new StringBuffer()).append("URL:").append(url).toString());
            if (!url.startsWith("P")) {
                url = Strings.encodeUrl(url);
            }

            ChatDialog target;
            int index;
            if (dialog != null) {
                index = this.chatStore.register(dialog);
            } else {
                index = -1;
            }

            target = dialog;
            if (dialog == null) {
                target = new ChatDialog(this, this.eventHandler);
            }

            if (index == -1) {
                if (!this.chatStore.open(7, null, target, select)) {
                    return;
                }
                this.chatStore.register(target);
            } else if (select) {
                this.chatStore.selectDialog(index);
            }

            // Runs still under the chatStore lock, after the dialog is registered and selected.
            target.open(url, body, false, force);
        }

        // The screen stack is cleared and a repaint requested after the chatStore lock is
        // released.
        this.clearScreenStack();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Empties chatScreen and re-adds one entry per bookmark in order: a bookmark known in
     * channelsByName shows its item's id, key and image (the first image for kind 3), and an
     * unknown one gets an entry with a null id and image.
     */
    private void rebuildTokenTree() {
        this.chatScreen.clear();

        for (int i = 0; i < this.bookmarkItems.size(); ++i) {
            if (this.channelsByName.containsKey(this.bookmarkItems.elementAt(i).toString())) {
                MenuItem item = (MenuItem) this.channelsByName.get(this.bookmarkItems.elementAt(i).toString());
                switch (item.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 4: {
                        this.chatScreen.add(new MenuItem(item.id, item.key, item.value));
                        break;
                    }
                    case 3: {
                        this.chatScreen.add(new MenuItem(item.id, item.key, item.values[0]));
                    }
                }
            } else {
                this.chatScreen.add(new MenuItem(null, this.bookmarkItems.elementAt(i).toString(), null));
            }
        }

    }

    /**
     * When connected, switches to screen 17, replaces activeForm with a new form and fills its
     * type 0 and 3 rows from entry; when not connected it only marks the canvas dirty and posts a
     * message. The loop ends at the row labelled Strings.get(201), so later rows are left as
     * built.
     */
    private void applyContentEntry(Contact3 entry) {
        if (connected) {
            boolean removeNext = true;
            currentScreen = 17;
            this.clearScreenStack();
            this.activeForm = new AlertBox(Strings.get(186), 17, null, null);

            for (int i = 0; i < this.activeForm.size(); ++i) {
                if (this.activeForm.typeAt(i) == 0 || this.activeForm.typeAt(i) == 3) {
                    String name;
                    String detail;
                    if (this.activeForm.labelAt(i) != null && this.activeForm.labelAt(i).equals(Strings.get(200))) {
                        // For a type 1 entry with a value, the label becomes the value and the
                        // detail names the person; displayName is preferred over userName.
                        // Example: displayName "Ann", value "123" gives detail "Ann (123)".
                        if (entry.type == 1 && entry.value != null) {
                            this.activeForm.setLabel(i, entry.value);
                            if (entry.userName != null || entry.displayName != null) {
                                StringBuffer buffer = new StringBuffer();
                                if (entry.displayName != null) {
                                    name = entry.displayName;
                                } else {
                                    name = entry.userName;
                                }

                                detail = buffer.append(name).append(" (").append(entry.value).append(")").toString();
                                this.activeForm.setDetail(i, detail);
                            }
                        } else if (entry.type == 1) {
                            if (entry.displayName != null) {
                                AlertBox form = this.activeForm;
                                if (entry.displayName != null) {
                                    name = entry.displayName;
                                } else {
                                    name = entry.userName;
                                }

                                form.setLabel(i, name);
                                form = this.activeForm;
                                if (entry.displayName != null) {
                                    detail = entry.displayName;
                                } else {
                                    detail = entry.userName;
                                }

                                form.setDetail(i, detail);
                            }
                        } else {
                            // Clearing removeNext keeps the next type 5 row when this row is
                            // removed.
                            removeNext = false;
                            this.activeForm.removeAt(i);
                        }
                    } else if (this.activeForm.labelAt(i) != null && this.activeForm.labelAt(i).equals(Strings.get(201))) {
                        // Shows currentLanguage as the label and the same text with a leading "+"
                        // as the detail.
                        this.activeForm.setLabel(i, currentLanguage);
                        this.activeForm.setDetail(i, (new StringBuffer()).append("+").append(currentLanguage).toString());
                        // When the earlier row stayed, the first type 5 row from here on is
                        // removed as well.
                        if (removeNext) {

                            // skip ahead to the next item of type 5 and remove it
                            while (this.activeForm.typeAt(i) != 5) {
                                ++i;
                            }

                            this.activeForm.removeAt(i);
                            break;
                        }
                        break;
                    }
                }
            }

            this.requestRepaint(Integer.MAX_VALUE);
        } else {
            this.dirty = true;
            this.addMessage(Strings.get(7), 23, Strings.get(152), currentScreen, 3, -1);
            this.requestRepaint(Integer.MAX_VALUE);
        }

    }

    /**
     * The first and last entries are always present; the two middle entries appear only when the
     * selected row of activeForm is labelled Strings.get(200). The loop stops at the first type 1
     * contact, so found is only ever 0 or 1, and it decides whether the third entry gets style 1
     * or style 2.
     */
    private MenuItem buildAccountMenu() {
        MenuItem menu;
        (menu = new MenuItem(43, Strings.get(70), false)).add(-1, Strings.get(118), (byte) 1, null, -1, false, null);
        int found;
        if (this.activeForm.labelAt(this.activeForm.selectedIndex()).equals(Strings.get(200))) {
            found = 0;
            menu.add(-1, Strings.get(119), (byte) 1, null, -1, false, null);

            for (int i = 0; i < this.session.getCount(); ++i) {
                if (this.session.getContact(i).type == 1) {
                    ++found;
                    break;
                }
            }

            if (found > 0) {
                menu.add(-1, Strings.get(279), (byte) 1, null, -1, false, null);
            } else {
                menu.add(-1, Strings.get(279), (byte) 2, null, -1, false, null);
            }
        }

        menu.add(-1, Strings.get(243), (byte) 1, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * The two entries' value texts follow compactView and whether connectionType differs from 1.
     */
    private MenuItem buildSettingsMenu() {
        MenuItem menu;
        (menu = new MenuItem(62, Strings.get(151), false)).add(-1, Strings.get(240), (byte) 1, this.compactView ? Strings.get(147) : Strings.get(293), -1, false, null);
        menu.add(-1, Strings.get(112), (byte) 1, this.connectionType != 1 ? Strings.get(147) : Strings.get(293), -1, false, null);
        menu.finish();
        return menu;
    }

    private MenuItem buildPrivacyMenu() {
        MenuItem menu;
        (menu = new MenuItem(1, Strings.get(191), false)).add(-1, Strings.get(242), this.eventHandler.secure ? (byte) 2 : (byte) 1, null, -1, false, null, true);
        menu.add(-1, Strings.get(121), (byte) 1, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Entries use ids 8 to 11 with values 1, 4, 3 and 99; the one equal to currentState carries
     * "*".
     */
    private MenuItem buildFilterMenu() {
        MenuItem menu;
        (menu = new MenuItem(9, Strings.get(234), false)).add(8, Strings.get(224), (byte) 1, this.currentState == 1 ? "*" : null, 1, false, null);
        menu.add(9, Strings.get(28), (byte) 1, this.currentState == 4 ? "*" : null, 4, false, null);
        menu.add(10, Strings.get(35), (byte) 1, this.currentState == 3 ? "*" : null, 3, false, null);
        menu.add(11, Strings.get(26), (byte) 1, this.currentState == 99 ? "*" : null, 99, false, null);

        menu.finish();
        return menu;
    }

    /**
     * Adds a leading Strings.get(218) entry only when listMode is 33, then one entry per session
     * contact in order, carrying its label and id.
     */
    private MenuItem buildListMenu(String title, boolean extended) {
        MenuItem menu = new MenuItem(8, title, false);
        if (listMode == 33) {
            menu.add(-1, Strings.get(218), (byte) 1, null, -1, false, null);
        }

        Vector contacts = this.session.getContacts();
        for (int i = 0; i < contacts.size(); ++i) {
            menu.add(-1, ((Contact3) contacts.elementAt(i)).label, (byte) 1, null, ((Contact3) contacts.elementAt(i)).id, false, null);
        }

        menu.finish();
        return menu;
    }

    /**
     * Joins the labels of the selected items, each followed by a space, and sends the result to
     * Strings.setStatus; both branches build the same form. Example: "a" and "b" selected gives "a
     * b ", and nothing selected gives "".
     */
    public final void updateStatusFromSelection() {
        String status = "";
        Vector items = this.contactList2.getItems();

        for (int i = 0; i < items.size(); ++i) {
            MenuItem item;
            if ((item = (MenuItem) items.elementAt(i)).selected) {
                if (status.length() > 0) {
                    status = (new StringBuffer()).append(status).append(item.label).append(" ").toString();
                } else {
                    status = (new StringBuffer()).append(item.label).append(" ").toString();
                }
            }
        }

        Strings.setStatus(status);
    }

    /**
     * Adds an optional first entry when withExtra is set, then three fixed entries, then the
     * entries from alertList via appendItems, and calls finish only after all of them are in.
     */
    private MenuItem buildMainMenu(boolean withExtra) {
        MenuItem menu = new MenuItem(46, Strings.get(191), false);
        if (withExtra) {
            menu.add(-1, Strings.get(73), (byte) 1, null, -1, false, null, true);
        }

        menu.add(-1, Strings.get(288), (byte) 1, null, -1, false, null, true);
        menu.add(-1, Strings.get(373), (byte) 1, null, -1, true, null);
        menu.add(-1, Strings.get(76), (byte) 1, null, -1, false, null);
        menu = appendItems(menu, this.alertList);
        menu.finish();
        return menu;
    }

    /**
     * Every entry uses style 1 when ChatSession.enabled is set and style 2 otherwise, so all five
     * change together.
     */
    private static MenuItem buildMediaMenu() {
        MenuItem menu;
        (menu = new MenuItem(59, Strings.get(195), false)).add(-1, Strings.get(368), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.add(-1, Strings.get(369), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.add(-1, Strings.get(194), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.add(-1, Strings.get(370), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.add(-1, Strings.get(192), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Both entries take style 1 or style 2 from ChatSession.enabled, like the media menu.
     */
    private static MenuItem buildOptionsMenu() {
        MenuItem menu;
        (menu = new MenuItem(61, Strings.get(44), false)).add(-1, Strings.get(41), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.add(-1, Strings.get(299), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * All four entries take their style from ChatSession.enabled.
     */
    private static MenuItem buildHelpMenu() {
        MenuItem menu;
        (menu = new MenuItem(62, Strings.get(92), false)).add(-1, Strings.get(69), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.add(-1, Strings.get(5), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.add(-1, Strings.get(36), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.add(-1, Strings.get(313), ChatSession.enabled ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.finish();
        return menu;
    }
}
