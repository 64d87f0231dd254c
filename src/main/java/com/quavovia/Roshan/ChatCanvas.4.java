/*
 * A Canvas that acts as the central controller: it keeps shared layout metrics, fonts and settings
 * in static fields, and per-instance stacks of screens, modals and settings stores. The
 * constructor wipes every record store if a leftover "Server" store holds records, loads the
 * persisted settings and fills in defaults, then measures fonts and starts a worker thread on this
 * instance. Pages are looked up by name through channelsByName and loaded lazily. signal and wake
 * notify whatever waits on this object's monitor. Menus for the main screen, a contact's chat
 * options and the resolution choice are built from static flags and stored counters.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.ChatStore;
import unnamed.AlertBox;
import unnamed.MenuModel;
import unnamed.Downloader;
import unnamed.Contact3;
import unnamed.ContactList2;
import unnamed.SettingsStore;
import unnamed.MenuItem;

/**
 * Also the command listener and the Runnable for the worker thread created at the end of the
 * constructor, so every field is set before that thread starts.
 */
public final class ChatCanvas extends Canvas
        implements CommandListener, Runnable, PublicKeys {

    public static int mainWidth;

    public static int mainHeight;

    public static int width;

    public static int contactCount;

    public static int ellipsisWidth;

    /**
     * Despite the name, holds the pixel width of "..." in smallFont, set once in the constructor.
     */
    public static int keyCode;

    /**
     * Pixel width of a single space in smallFont.
     */
    public static int lastKey;

    public static int pageIndex;

    public static String baseUrl;

    public static String authToken;

    /**
     * Records which action a pending text input belongs to; showInput stores its cmdId here, and
     * handleBackPress sets it to 14 before opening a URL.
     */
    public static int commandId;

    public static boolean connected;

    public static boolean connected2;

    public static boolean connected3;

    public static boolean active;

    public static boolean hasCloseItem;

    public static boolean hasExtraMenu;

    public static String deviceId;

    /**
     * Holds the URI passed to connectTo until the text input it opens is answered.
     */
    public static String buffer;

    public static boolean busy2;

    public static Graphics canvasGraphics;

    public static Font smallFont;

    public static Font boldFont;

    public static Font largeFont;

    /**
     * Never assigned anywhere in this class.
     */
    private static String[] labels;

    public static Image iconImage;

    public static boolean confirmed;

    private Main midlet;

    private Thread workerThread;

    public Vector chatEntries;

    public ContactList2 session;

    public Vector itemStack;

    public Vector menuItems;

    private MenuItem currentSettings;

    public Vector itemQueue;

    public Strings requestSender;

    private MenuModel keyHandler;

    public boolean compactView;

    public Vector groupList;

    public Vector groupList2;

    public Vector contacts;

    public Vector albumEntries;

    public Vector filterList;

    public Contact3 activeContact;

    public static String lastMessage;

    public static boolean hasExitItem;

    public static String errorMessage;

    public boolean isLoaded;

    public Contact3 cacheStore;

    /**
     * Created empty in the constructor.
     */
    public static Hashtable imageCache;

    /**
     * Used as a stack of SettingsStore objects; getTopSettings reads the last element.
     */
    private Vector favoriteItems;

    private Vector bookmarkItems;

    private Vector historyStack;

    /**
     * Set to 15 by showStatusDialog and to 41 by handleBackPress, and passed to addMessage as the
     * screen to return to.
     */
    public static int currentScreen;

    public static boolean expanded;

    public static int depth;

    public static int charCount;

    public static int fontHeight;

    public static int lineHeight;

    public boolean isSaved;

    public static int frameCount;

    public int cursorY;

    public int columnCount;

    public int currentState;

    public AlertBox activeForm;

    public AlertBox activeDialog;

    public AlertBox closeDialog;

    public int authStage;

    public static byte cacheVersion;

    private Command okCommand;

    public boolean alertVisible;

    public static SettingsStore altConfig;

    public static SettingsStore activeConfig;

    private static SettingsStore configCache;

    public static int cacheHits;

    /**
     * showInput copies okCommand into this field.
     */
    private Command cancelCommand2;

    private Command joinCommand;

    private Command cancelCommand3;

    private Command backCommand;

    public Form form;

    private Command[] commands;

    public FakeDisplay display;

    private boolean isActive;

    private boolean dirty;

    /**
     * Maps a page name either to a MenuItem or to a String that names another key, so one name can
     * alias another.
     */
    public Hashtable channelsByName;

    public Vector chatList;

    public Vector contactList;

    public Vector contactList3;

    public Vector alertList;

    public Vector accountEntries;

    private TextBox inputBox;

    private int cursorPos;

    public static boolean hasCallAlert;

    /**
     * Starts at 1 in the constructor.
     */
    private int capturingNumber;

    public static int dialogHeight;

    public static int lineSpacing;

    private Downloader downloadTask2;

    public static SettingsStore configStore;

    public ChatStore chatStore;

    public static boolean errorShown;

    private ChatSession eventHandler;

    /**
     * The lookup and the lazy load both run while holding the lock on channelsByName, so two
     * threads asking for the same missing name cannot load it twice at the same time.
     */
    public final MenuItem getPageByName(String key) {
        synchronized (channelsByName) {
            if (channelsByName.containsKey(key)) {
                // a String value is an alias for another key
                if (channelsByName.get(key) instanceof String) {
                    // Only one hop is followed; if the aliased key is missing, get returns null
                    // and the method returns null.
                    key = channelsByName.get(key).toString();
                }

                return (MenuItem) channelsByName.get(key);
            }

            // On a miss the page is loaded and passed to registerItem; a null result is returned
            // unregistered.
            MenuItem page = Strings.loadPage(key);
            if (page != null) {
                registerItem(page, false, null);
            }

            return page;
        }
    }



    /**
     * Reuses one TextBox: it is cleared before setMaxSize so that shrinking the limit has no
     * existing text to cut, and the prompt is applied only after the new limit is set.
     */
    public final void showInput(String label, String prompt, int maxLen, int inputType, int cmdId) {
        inputBox.setTitle(label);
        inputBox.setString(null);
        // A constraint the device rejects is ignored and the box keeps its previous constraints.
        try {
            inputBox.setConstraints(inputType);
        } catch (Exception e) {
        }

        inputBox.setMaxSize(maxLen);
        // A prompt as long as or longer than maxLen is dropped, leaving the box empty; for
        // example, with maxLen 160 a 160-character prompt is not shown.
        if ((prompt != null) && (prompt.length() >= maxLen)) {
            inputBox.setString(null);
        } else {
            inputBox.setString(prompt);
        }

        clearCommands();
        commandId = cmdId;
        // Commands are cleared and the command id recorded before the box is shown, so its reply
        // is matched to cmdId.
        display.setCurrent(inputBox);
        cancelCommand2 = okCommand;
    }


    /**
     * Wakes one thread waiting on this object; any exception from notify is ignored.
     */
    public final void wake() {
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Static, so it is shared by every instance; within this class it is only ever set to true.
     */
    private static boolean busy;

    /**
     * Counts every signal call, including those that do not notify.
     */
    private int busyCount;

    /**
     * Notifies only on the first call while busy is false; once busy is set, later calls just
     * raise busyCount.
     */
    public final void signal() {
        synchronized (this) {
            busyCount++;

            if (!busy) {
                busy = true;
                try {
                    this.notify();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Locks the dialog before dismissing it and clears the field, so a second call finds null and
     * does nothing.
     */
    public final void closeConnectDialog() {
        if (activeDialog != null) {
            synchronized (activeDialog) {
                activeDialog.dismiss();
                activeDialog = null;
            }
        }
    }

    public final void closeLoadDialog() {
        if (closeDialog != null) {
            synchronized (closeDialog) {
                closeDialog.dismiss();
                closeDialog = null;
            }
        }
    }

    /**
     * Empties the screen stack under its lock so other threads never see a partly cleared Vector.
     */
    public final void clearScreenStack() {
        synchronized (itemStack) {
            itemStack.removeAllElements();
        }
    }

    /**
     * Removes the top modal, or does nothing when none is open.
     */
    public final void popModal() {
        synchronized (menuItems) {
            if (!menuItems.isEmpty()) {
                menuItems.removeElementAt(menuItems.size() - 1);
            }
        }
    }

    private void popScreen() {
        synchronized (itemStack) {
            if (!itemStack.isEmpty()) {
                itemStack.removeElementAt(itemStack.size() - 1);
            }
        }
    }

    /**
     * Returns the last pushed screen, or null when the stack is empty.
     */
    public final MenuItem getTopScreen() {
        synchronized (itemStack) {
            if (!itemStack.isEmpty()) {
                return (MenuItem) itemStack.lastElement();
            }

            return null;
        }
    }

    private MenuItem getTopModal() {
        synchronized (menuItems) {
            if (!menuItems.isEmpty()) {
                return (MenuItem) menuItems.lastElement();
            }

            return null;
        }
    }

    private SettingsStore getTopSettings() {
        synchronized (favoriteItems) {
            // A null return means no settings store has been pushed.
            return favoriteItems.size() <= 0 ? null : (SettingsStore) favoriteItems.elementAt(favoriteItems.size() - 1);
        }
    }

    /**
     * The store is opened without create, so a missing store, a missing record 2 or text that is
     * not a decimal long all end in the catch and give 0.
     */
    private static long readLongRecord(String storeName) {
        RecordStore rs = null;

        long value;
        try {
            rs = MultiME
                    .openRecordStore(storeName, false, "com.quavovia.Roshan.h");
            // Record 2 holds the number as text, decoded with the platform's default encoding.
            value = Long.parseLong(new String(rs.getRecord(2)));
        } catch (Exception e) {
            return 0L;
        } finally {
            // Runs on every path, including the early return from the catch.
            closeStore(rs);
        }

        return value;
    }

    /**
     * Store "32" is created if absent; an empty store or an unknown recordId returns null.
     */
    private static String readStringRecord(int recordId) {
        RecordStore rs = null;

        String value;
        try {
            rs = MultiME.openRecordStore("32", true, "com.quavovia.Roshan.h");
            if (rs.getNumRecords() == 0) {
                return null;
            }

            value = new String(rs.getRecord(recordId));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }

        return value;
    }

    /**
     * Reads record 1 of the named store as text; the store is created if absent, and null comes
     * back for an empty store or any failure.
     */
    public static String readStoreString(String storeName) {
        RecordStore rs = null;

        String value;
        try {
            rs = MultiME.openRecordStore(storeName, true, "com.quavovia.Roshan.h");
            if (rs.getNumRecords() == 0) {
                return null;
            }

            value = new String(rs.getRecord(1));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }

        return value;
    }

    /**
     * Writes configStore to store "46": the first save adds a record, which in a fresh record
     * store gets id 1, and later saves overwrite id 1.
     */
    public static void saveSettings() {
        RecordStore rs = null;

        try {
            byte[] data = configStore.toByteArray();
            rs = MultiME.openRecordStore("46", true, "com.quavovia.Roshan.h");
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

    }

    private static void loadPrefs() {
        // Replaced before loading, so if store "49" is empty or unreadable, configCache is left as
        // a fresh, empty store.
        configCache = new SettingsStore();
        RecordStore rs = null;

        try {
            rs = MultiME.openRecordStore("49", true, "com.quavovia.Roshan.h");
            if (rs.getNumRecords() > 0) {
                configCache.load(new ByteArrayInputStream(rs
                        .getRecord(1)));
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

    }

    public ChatCanvas(Main main) {
        compactView = true;
        isSaved = true;
        cursorPos = -1;
        authStage = 1;
        isActive = true;
        capturingNumber = 1;
        midlet = main;
        // Holds the MIDlet-Version attribute from the application descriptor.
        lastMessage = midlet.getAppProperty("MIDlet-Version");
        int disp = loadIntSetting(10);
        // Setting 10 picks between 1 and 2; any value other than 1, including a missing one, gives
        // 2.
        cacheHits = 2;
        if (disp == 1) {
            cacheHits = 1;
        }

        RecordStore rs = null;
        requestSender = new Strings();

        // a leftover "Server" store means old data: wipe every store
        try {
            // Opened without create, so when no "Server" store exists the open throws and the wipe
            // is skipped.
            rs = MultiME
                    .openRecordStore("Server", false, "com.quavovia.Roshan.h");
            if (rs.getNumRecords() > 0) {
                // Closed before deleting, because the record management system refuses to delete a
                // store that is still open.
                closeStore(rs);
                String[] stores = MultiME.listRecordStores("com.quavovia.Roshan.h");

                for (int i = 0; i < stores.length; ++i) {
                    try {
                        // Each delete has its own try, so one failure does not stop the rest of
                        // the stores from being removed.
                        MultiME.deleteRecordStore(stores[i], "com.quavovia.Roshan.h");
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

        rs = null;
        SettingsStore settings = new SettingsStore();

        try {
            // Store "46" is the one saveSettings writes; if it is missing or unreadable, settings
            // stays empty and every default below applies.
            rs = MultiME.openRecordStore("46", false, "com.quavovia.Roshan.h");
            settings.load(new ByteArrayInputStream(rs.getRecord(1)));
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

        // Each key gets a default only when it is absent, so loaded values always win and a fresh
        // install ends up with all keys 1 to 11.
        if (settings.get((short) 1) == null) {
            settings.put(new MenuItem((short) 1, ""));
        }

        if (settings.get((short) 2) == null) {
            settings.put(new MenuItem((short) 2, ""));
        }

        if (settings.get((short) 3) == null) {
            settings.put(new MenuItem((short) 3, ""));
        }

        if (settings.get((short) 4) == null) {
            settings.put(new MenuItem((short) 4, ""));
        }

        if (settings.get((short) 5) == null) {
            settings.put(new MenuItem((short) 5, 1));
        }

        if (settings.get((short) 6) == null) {
            settings.put(new MenuItem((short) 6, "en-US"));
        }

        if (settings.get((short) 7) == null) {
            settings.put(new MenuItem((short) 7, 0));
        }

        if (settings.get((short) 8) == null) {
            settings.put(new MenuItem((short) 8, 1));
        }

        if (settings.get((short) 9) == null) {
            settings.put(new MenuItem((short) 9, ""));
        }

        if (settings.get((short) 10) == null) {
            settings.put(new MenuItem((short) 10, ""));
        }

        if (settings.get((short) 11) == null) {
            settings.put(new MenuItem((short) 11, (short) 1));
        }

        // Must be assigned before loadConfig and reloadConfig run, in case they read configStore.
        configStore = settings;
        activeConfig =  loadConfig(false);
        altConfig = reloadConfig(false);
        currentState = 99;
        cursorY = 99;
        channelsByName = new Hashtable();
        commands = new Command[2];
        bookmarkItems = new Vector();
        historyStack = new Vector();
        favoriteItems = new Vector();
        itemQueue = new Vector();
        imageCache = new Hashtable();
        mainWidth = this.getWidth();
        mainHeight = this.getHeight();
        // An off-screen 1x1 image supplies a Graphics object so fonts can be measured before
        // anything is painted.
        canvasGraphics = Image.createImage(1, 1).getGraphics();
        // In MIDP, 64, 0 and 8 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL; below, 1 is
        // STYLE_BOLD and 16 is SIZE_LARGE.
        canvasGraphics.setFont(Font.getFont(64, 0, 8));
        fontHeight = getFontLineHeight(canvasGraphics);
        smallFont = Font.getFont(64, 0, 8);
        boldFont = Font.getFont(64, 1, 8);
        Font.getFont(64, 0, 0);
        largeFont = Font.getFont(64, 0, 16);
        keyCode = smallFont.stringWidth("...");
        ellipsisWidth = boldFont.stringWidth("...");
        smallFont.stringWidth("(25/25)");
        contactCount = boldFont.stringWidth("(25/25)");
        lastKey = smallFont.stringWidth(" ");
        // Derived sizes follow from fontHeight: with fontHeight 12 on a 240x320 canvas, depth is
        // 21, width is 299, charCount is 18, frameCount is 295 and pageIndex is 236.
        depth = fontHeight + 6 + 3;
        width = mainHeight - depth;
        charCount = fontHeight + 6;
        frameCount = width - 4;
        pageIndex = mainWidth - 4;
        // For fonts 5 pixels high or less, the baseline plus 3 is used as the line spacing instead
        // of the reported height.
        if (canvasGraphics.getFont().getHeight() <= 5) {
            lineSpacing = canvasGraphics.getFont().getBaselinePosition() + 3;
        } else {
            lineSpacing = canvasGraphics.getFont().getHeight();
        }

        chatList = new Vector();
        contactList = new Vector();
        chatEntries = new Vector();
        contactList3 = new Vector();
        contacts = new Vector();
        accountEntries = new Vector();
        alertList = new Vector();
        groupList = new Vector();
        groupList2 = new Vector();
        albumEntries = new Vector();
        filterList = new Vector();
        form = new Form(Strings.get(130));
        // Shift binds looser than addition, so this is 2*(height+6)-2; a line height of 12 gives
        // 34.
        dialogHeight = (getFontLineHeight(canvasGraphics) + 6 << 1) - 2;
        lineHeight = loadIntSetting(12);
        itemStack = new Vector();
        menuItems = new Vector();
        display = FakeDisplay.getDisplay(midlet);
        // The first screen is shown before the worker starts, and the thread is started as the
        // very last step of construction.
        showScreen(4, Strings.get(177));
        workerThread = new Thread(this);
        workerThread.start();
    }

    public final void showStatusDialog() {
        isLoaded = false;
        currentScreen = 15;
        activeForm = new AlertBox(Strings.get(183), currentScreen, null,
                null);
        // When setting 8 is 1, the dialog fields are pre-filled with settings 1 and 2; otherwise
        // both fields are left null.
        boolean isFullscreen = configStore.getInteger((short) 8).intValue() == 1;
        activeForm.setFields(isFullscreen ? configStore
                .getString((short) 1) : null, isFullscreen ? configStore
                .getString((short) 2) : null);
    }

    /**
     * Shows a progress dialog, then either keeps or resets cached data depending on whether the
     * same account is logging in again, and finally hands the credentials to eventHandler.
     */
    private void login(String username, String password) {
        session.reset();
        closeDialog = new AlertBox(this, 5, Strings.get(83));
        closeDialog.show();
        // The name is lower-cased before it is compared with setting 1.
        if (username.toLowerCase().equals(configStore.getString((short) 1))) {
            // For the same user, the cache is cleared only when an error was recorded and the
            // session is not both open and ready.
            if (errorMessage != null && (!session.isOpen() || !session.isReady())) {
                ContactList2.clearCache();
                session.reset();
            }
        } else {
            ContactList2.clearCache();

            try {
                // For a different user, stores "43" and "44" and the chat store are cleared; if
                // the first delete throws, the later steps are skipped.
                MultiME.deleteRecordStore("43", "com.quavovia.Roshan.h");
                MultiME.deleteRecordStore("44", "com.quavovia.Roshan.h");
                chatStore.clear();
            } catch (Exception e) {
            }
        }

        chatStore.setActive(chatStore.getEntry(1));
        eventHandler.login(username, password);
        // Integer.MAX_VALUE is passed as the repaint argument.
        requestRepaint(2147483647);
    }

    /**
     * When connected, the selected contact is remembered and a text input is opened with command
     * id 1, a 160-character limit and constraints 0 (TextField.ANY). The URI waits in buffer for
     * the answer. When not connected, a message is queued instead.
     */
    private void connectTo(String uri) {
        if (connected) {
            activeContact = session.getContact(session.getSelectedIndex());
            cacheStore = null;
            clearScreenStack();
            showInput(Strings.get(301), "", 160, 0, 1);
            buffer = uri;
        } else {
            addMessage(Strings.get(7), 23, Strings.get(152), currentScreen, 3, -1);
            requestRepaint(2147483647);
        }
    }

    /**
     * The branches are tried in order with growing thresholds, so a low lastAction can fall
     * through to a later branch. For example, 1 while connected skips the second branch and may
     * still reach the third or fourth. Any value above 3 fails every test and returns without
     * doing anything.
     */
    public synchronized final void handleBackPress(int lastAction) {
        if (lastAction == 0 && loadIntSetting(10) == 2 && cacheHits == 1) {
            addMessage(Strings.get(354), 20, Strings.get(152), currentScreen,
                    1, -1);
        } else if (lastAction <= 1 && !connected) {
            currentScreen = 41;
            dirty = false;
        } else if (lastAction <= 2 && (deviceId != null || authToken != null)) {
            // With cacheVersion 1 the stored deviceId is shown as a message and errorShown is set;
            // otherwise authToken is opened as a URL under command id 14.
            if (cacheVersion == 1) {
                addMessage(deviceId, 14, Strings.get(21),
                        currentScreen, 1, -1);
                errorShown = true;
            } else {
                commandId = 14;
                openUrl(authToken, null, false, true, null);
            }
        } else {
            if (lastAction > 3) {
                return;
            }

            // The last case resets the screen stack and moves authStage to 85 before advancing.
            clearScreenStack();
            columnCount = 1;
            authStage = 85;
            advanceStatus();
        }

    }

    /**
     * Adds one entry for each feature flag that is false, with action ids 85 to 89 in a fixed
     * order, so a fully enabled state gives a menu with no entries.
     */
    private static MenuItem buildMainMenu(boolean updating, String displayText) {
        MenuItem item = new MenuItem(27, displayText, false);
        if (!hasCallAlert) {
            item.addItem(-1, Strings.get(206), (byte) 1,
                    null, 85, false, null);
        }
        if (!connected3) {
            item.addItem(-1, Strings.get(344), (byte) 1,
                    null, 86, false, null);
        }
        if (!expanded) {
            item.addItem(-1, Strings.get(141), (byte) 1,
                    null, 87, false, null);
        }
        if (!hasCloseItem) {
            item.addItem(-1, Strings.get(18), (byte) 1,
                    null, 88, false, null);
        }
        if (!hasExitItem) {
            item.addItem(-1, Strings.get(363), (byte) 1,
                    null, 89, false, null);
        }
        item.finish();
        return item;
    }

    /**
     * Each entry needs a non-null handle and a presence other than 99. All except the first also
     * need their static feature flag. The action id of an entry is the one its caller receives.
     */
    private static MenuItem buildChatMenu(Contact3 contact) {
        MenuItem item = new MenuItem(25, Strings.get(237), false);
        if (contact.mainHandle != null && contact.mainPresence != 99) {
            item.addItem(-1, Strings.get(63), (byte) 1,
                    null, 1, false, null);
        }

        if (connected2 && contact.secondHandle != null && contact.secondPresence != 99) {
            item.addItem(-1, Strings.get(64), (byte) 1,
                    null, 4, false, null);
        }

        if (busy2 && contact.thirdHandle != null && contact.thirdPresence != 99) {
            item.addItem(-1, Strings.get(68), (byte) 1,
                    null, 6, false, null);
        }

        if (hasExtraMenu && contact.fourthHandle != null && contact.fourthPresence != 99) {
            item.addItem(-1, Strings.get(62), (byte) 1,
                    null, 8, false, null);
        }

        if (confirmed && contact.fifthHandle != null && contact.fifthPresence != 99) {
            item.addItem(-1, Strings.get(61), (byte) 1,
                    null, 5, false, null);
        }

        if (active && contact.sixthHandle != null && contact.sixthPresence != 99) {
            item.addItem(-1, Strings.get(362), (byte) 1,
                    null, 7, false, null);
        }

        item.finish();
        return item;
    }

    /**
     * Offers the resolutions as action ids 0 to 8, which are the same values compared with setting
     * 8, so the stored choice is marked with "*".
     */
    private static MenuItem buildResolutionMenu() {
        int currentRes = loadIntSetting(8);
        MenuItem menu = new MenuItem(36, Strings.get(50), false);
        menu.addItem(-1, Strings.get(49), (byte) 1, currentRes == 0 ?
                "*" : null, 0, false, null);
        int support = loadCounter(1);
        // A non-zero counter gives entry style 1 and zero gives 2; the entries written as "support
        // == 0 ? 2 : 1" map the same way.
        menu.addItem(-1, "128x160", support != 0 ? (byte) 1 : 2, currentRes == 1 ?
                "*" : null, 1, false, null);
        support = loadCounter(2);
        menu.addItem(-1, "240x320", support == 0 ? (byte) 2 : 1, currentRes == 2 ?
                "*" : null, 2, false, null);
        support = loadCounter(3);
        menu.addItem(-1, "288x352", support != 0 ? (byte) 1 : 2, currentRes == 3 ?
                "*" : null, 3, false, null);
        support = loadCounter(4);
        menu.addItem(-1, "480x640", support != 0 ? (byte) 1 : 2, currentRes == 4 ?
                "*" : null, 4, false, null);
        support = loadCounter(5);
        menu.addItem(-1, "160x120", support != 0 ? (byte) 1 : 2, currentRes == 5 ?
                "*" : null, 5, false, null);
        support = loadCounter(6);
        menu.addItem(-1, "320x240", support != 0 ? (byte) 1 : 2, currentRes == 6 ?
                "*" : null, 6, false, null);
        support = loadCounter(7);
        menu.addItem(-1, "352x288", support == 0 ? (byte) 2 : 1, currentRes == 7 ?
                "*" : null, 7, false, null);
        support = loadCounter(8);
        menu.addItem(-1, "640x480", support != 0 ? (byte) 1 : 2, currentRes == 8 ?
                "*" : null, 8, false, null);
        menu.finish();
        return menu;
    }

}
