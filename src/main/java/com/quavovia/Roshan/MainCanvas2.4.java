/*
 * This is the app's main canvas, command listener and worker Runnable, and much of its state is
 * static fields that other code reads directly: fonts, layout metrics, settings and status flags.
 * The constructor loads the saved account settings, fills in defaults, works out the layout from
 * the small font, creates the shared collections, shows a first dialog and only then starts a
 * worker thread that runs on this object. Callers wake that thread through wakeUp and requestWork
 * on this object's monitor. Screens are cached by name, dialogs and items are kept as stacks, and
 * every record store is opened through MultiME under one owner string.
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

import unnamed.Contact2;
import unnamed.Contact4;
import unnamed.ContactList;
import unnamed.Controller;
import unnamed.DownloadTask;
import unnamed.InputDispatcher;
import unnamed.MenuItem2;
import unnamed.Preferences;

public final class MainCanvas2 extends Canvas implements CommandListener, Runnable, PublicKeys {

    /**
     * Lets requestWork notify the worker only once; while it stays set, later calls only raise
     * requestCount.
     */
    private static boolean wakeRequested;
    private static String[] labels;
    /**
     * Set by loadCachedSettings from record 1 of store "49"; after that call it is never null,
     * though it may be empty.
     */
    private static Preferences cachedSettings;
    public static String pendingMessage;
    public static boolean giftsChanged;
    public static int bottomY;
    public static String connectionStatus;
    public static int boldEllipsisWidth;
    public static boolean canSend;
    public static byte noticeType;
    public static Font smallFont;
    public static Graphics graphics;
    public static Hashtable imageCache;
    public static Preferences currentData;
    public static boolean online;
    public static String appVersion;
    /**
     * The constructor sets this to 1 when flag 10 reads 1 and to 2 otherwise; advanceState tests
     * it together with flag 10.
     */
    public static int connectionState;
    public static Font boldFont;
    public static Image cachedImage;
    public static int screenWidth;
    public static boolean busy;
    public static Font largeFont;
    public static Preferences contactPage;
    public static boolean buttonEnabled;
    public static int screenHeight;
    public static String statusText;
    /**
     * Filled by the constructor from store "46", the same store that saveSettings writes back to
     * record 1.
     */
    public static Preferences accountSettings;
    public static boolean alertsChanged;
    public static int bottomBarHeight;
    public static int contentBottomY;
    public static boolean focused;
    public static String currentTarget;
    public static int contentWidth;
    public static boolean audioAllowed;
    public static String fallbackTarget;
    public static int ellipsisWidth;
    public static boolean hasNewFriends;
    public static String infoText;
    public static int countWidth;
    public static boolean hasNewGifts;
    public static int spaceWidth;
    public static boolean hasNewRequests;
    public static int lineHeight;
    public static String sessionId;
    public static int lineOffset;
    public static int sizeSetting;
    public static boolean hasPendingError;
    public static int contentTop;
    public static int twoLineHeight;
    public static int currentScreen;
    public static int menuState;

    private Command okCommand;
    private Command activeCommand;
    private boolean active = true;
    private int selectedIndex = -1;
    /**
     * Raised on every requestWork call, including calls that don't notify, so it keeps count of
     * requests made while the worker is already flagged.
     */
    private int requestCount;
    private int captureStep = 1;
    private boolean closing;
    private Command backCommand;
    private DeviceContext midlet;
    private Controller chatView;
    private DownloadTask cachedForm;
    private MenuItem2 currentMenu;
    private TextBox inputBox;
    private Thread workerThread;
    private Config controller;
    private Command[] menuCommands;
    private Vector friendList;
    private Vector aliases;
    private Vector optionItems;
    private Command aboutCommand;
    private Command helpCommand;
    public Vector contactItems;
    public Vector pinnedItems;
    public Contact2 activeDialog;
    public Form form;
    public FakeDisplay display;
    public Vector favoriteItems;
    public Contact4 currentChannel;
    public ContactList contactList;
    public InputDispatcher navigator;
    public Localizer localizer;
    public Vector detailItems;
    public Contact4 currentContact;
    /**
     * Maps a screen name either to a MenuItem2 or to a String naming another cache key, which
     * getScreen follows one step.
     */
    public Hashtable screenCache;
    public Contact2 pendingScreen;
    public Vector contactEntries;
    public Contact2 currentForm;
    public Vector dataList;
    public Vector alertList;
    public Vector emoticonList;
    public Vector extraItems;
    public Vector blockedList;
    public Vector searchResults;
    /**
     * Used as a stack whose top is the last element; peekDialog, popDialog and clearHistory all
     * lock on this Vector.
     */
    public Vector dialogStack;
    /**
     * Also a stack whose top is the last element, read by peekItem and shrunk by popItem.
     */
    public Vector itemList;
    public Vector alertQueue;
    public boolean enabled = true;
    public boolean firstRun;
    public boolean sendEnabled = true;
    public int currentStatus;
    public int lastStatus;
    public int actionParam = 1;
    public int actionCode;

    /**
     * The whole lookup runs under the cache lock, so a caller asking for a name that is not cached
     * waits while another thread loads and registers it. A null from the loader is not registered,
     * so the next call for that name tries to load it again.
     */
    public final MenuItem2 getScreen(String name) {
        synchronized (screenCache) {
            if (screenCache.containsKey(name)) {
                // a String entry is an alias for another cached screen
                if (screenCache.get(name) instanceof String) {
                    name = screenCache.get(name).toString();
                }
                return (MenuItem2) screenCache.get(name);
            }
            MenuItem2 screen = Localizer.loadScreen(name);
            if (screen != null) {
                registerScreen(screen, false, null);
            }
            return screen;
        }
    }

    public final void showTextBox(String title, String text, int maxSize, int constraints, int action) {
        inputBox.setTitle(title);
        // Emptying the box first means the old contents can't be truncated or rejected when the
        // new constraints and maximum size are applied.
        inputBox.setString(null);
        try {
            // If the device rejects these constraints, the exception is ignored and the box is
            // still shown.
            inputBox.setConstraints(constraints);
        } catch (Exception e) { }
        inputBox.setMaxSize(maxSize);
        // The test is >=, so text that exactly fills the limit is also dropped: with maxSize 160,
        // a 160-character text opens an empty box.
        if (text != null && text.length() >= maxSize) {
            inputBox.setString(null);
        } else {
            inputBox.setString(text);
        }
        // Menu commands are cleared and menuState set before the box is shown, so the action code
        // is in place when a command arrives from the box.
        clearMenuCommands();
        menuState = action;
        display.setCurrent(inputBox);
        activeCommand = okCommand;
    }

    /**
     * Wakes a thread waiting on this object without touching requestCount or wakeRequested.
     */
    public final void wakeUp() {
        synchronized (this) {
            try {
                notify();
            } catch (Exception e) { }
        }
    }

    /**
     * Several calls between wake-ups produce only one notify: the first call sets wakeRequested
     * and notifies, and later calls only count.
     */
    public final void requestWork() {
        synchronized (this) {
            requestCount++;
            if (!wakeRequested) {
                wakeRequested = true;
                try {
                    notify();
                } catch (Exception e) { }
            }
        }
    }

    /**
     * The dialog is closed and the field cleared under the dialog's own lock, so two callers
     * cannot both close the same dialog while holding it.
     */
    public final void closeActiveDialog() {
        if (activeDialog != null) {
            synchronized (activeDialog) {
                activeDialog.close();
                activeDialog = null;
            }
        }
    }

    public final void closePendingScreen() {
        if (pendingScreen != null) {
            synchronized (pendingScreen) {
                pendingScreen.close();
                pendingScreen = null;
            }
        }
    }

    /**
     * Empties the whole dialog stack, so peekDialog returns null until something is pushed again.
     */
    public final void clearHistory() {
        synchronized (dialogStack) {
            dialogStack.removeAllElements();
        }
    }

    /**
     * Removes the top item; on an empty list it does nothing.
     */
    public final void popItem() {
        synchronized (itemList) {
            if (!itemList.isEmpty()) {
                itemList.removeElementAt(itemList.size() - 1);
            }
        }
    }

    private void popDialog() {
        synchronized (dialogStack) {
            if (!dialogStack.isEmpty()) {
                dialogStack.removeElementAt(dialogStack.size() - 1);
            }
        }
    }

    /**
     * Returns the top dialog without removing it, or null when the stack is empty.
     */
    public final MenuItem2 peekDialog() {
        synchronized (dialogStack) {
            if (!dialogStack.isEmpty()) {
                return (MenuItem2) dialogStack.lastElement();
            }
            return null;
        }
    }

    private MenuItem2 peekItem() {
        synchronized (itemList) {
            if (!itemList.isEmpty()) {
                return (MenuItem2) itemList.lastElement();
            }
            return null;
        }
    }

    /**
     * Returns the last option pushed, or null when there are none; the element is cast to
     * Preferences.
     */
    private Preferences peekOption() {
        synchronized (optionItems) {
            if (optionItems.size() <= 0) {
                return null;
            }
            return (Preferences) optionItems.elementAt(optionItems.size() - 1);
        }
    }

    // reads the number kept in record 2 of the given store; 0 when it cannot be read
    private static long readLongRecord(String storeName) {
        // The store is opened without create, so a missing store, a missing record 2 or text that
        // is not a decimal number all come back as 0; a record holding the bytes "1234" gives
        // 1234.
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(storeName, false, "com.quavovia.Roshan.u");
            return Long.parseLong(new String(store.getRecord(2)));
        } catch (Exception e) {
            return 0L;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Store "32" is created if it doesn't exist; an empty store gives null, and so does a recordId
     * that is not in the store, because the exception is caught.
     */
    private static String readStoredString(int recordId) {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore("32", true, "com.quavovia.Roshan.u");
            if (store.getNumRecords() == 0) {
                return null;
            }
            return new String(store.getRecord(recordId));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Reads record 1 as text; the store is created if absent, and an empty store or any failure
     * gives null.
     */
    public static String readFirstRecord(String storeName) {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(storeName, true, "com.quavovia.Roshan.u");
            if (store.getNumRecords() == 0) {
                return null;
            }
            return new String(store.getRecord(1));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Serializes accountSettings and writes it to store "46"; any failure is ignored, so a failed
     * save leaves whatever record was there before.
     */
    public static void saveSettings() {
        RecordStore store = null;
        try {
            byte[] data = accountSettings.toBytes();
            store = MultiME.openRecordStore("46", true, "com.quavovia.Roshan.u");
            // In a fresh store the first added record gets ID 1, which is why later saves can
            // overwrite record 1 directly.
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * cachedSettings is replaced before the store is opened, so an empty store or a load failure
     * leaves it empty rather than null.
     */
    private static void loadCachedSettings() {
        cachedSettings = new Preferences();
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore("49", true, "com.quavovia.Roshan.u");
            if (store.getNumRecords() > 0) {
                cachedSettings.load(new ByteArrayInputStream(store.getRecord(1)));
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    public MainCanvas2(DeviceContext midlet2) {
        midlet = midlet2;
        appVersion = this.midlet.getAppProperty("MIDlet-Version");

        // Flag 10 is read once here; connectionState is 1 only when it reads 1, and 2 for any
        // other value.
        int mode = getFlag(10);

        connectionState = 2;
        if (mode == 1) connectionState = 1;

        RecordStore rs = null;
        localizer = new Localizer();
        // a non-empty "Server" store is left from an older install: remove all record stores
        try {
            // Opening without create means a missing "Server" store throws and nothing is deleted;
            // only a store holding records leads to the wipe.
            rs = MultiME.openRecordStore("Server", false, "com.quavovia.Roshan.u");
            if (rs.getNumRecords() > 0) {
                // The store is closed before the delete loop, because RMS refuses to delete a
                // store that is still open; each delete has its own catch so one failure doesn't
                // stop the rest.
                closeStore(rs);
                String[] stores = MultiME.listRecordStores("com.quavovia.Roshan.u");
                for (int i = 0; i < stores.length; i++) {
                    try {
                        MultiME.deleteRecordStore(stores[i], "com.quavovia.Roshan.u");
                    } catch (Exception ex) { }
                }
            }
        } catch (Exception e) { } finally { closeStore(rs); }

        rs = null;
        Preferences ts = new Preferences();
        try {
            // This loads what saveSettings wrote; if the store or its first record is missing, ts
            // stays empty and every key below gets its default.
            rs = MultiME.openRecordStore("46", false, "com.quavovia.Roshan.u");
            ts.load(new ByteArrayInputStream(rs.getRecord(1)));
        } catch (Exception e) { } finally { closeStore(rs); }

        // fill in defaults for missing settings
        if (ts.get((short) 1) == null) {
            ts.put(new MenuItem2((short) 1, ""));
        }
        if (ts.get((short) 2) == null) {
            ts.put(new MenuItem2((short) 2, ""));
        }
        if (ts.get((short) 3) == null) {
            ts.put(new MenuItem2((short) 3, ""));
        }
        if (ts.get((short) 4) == null) {
            ts.put(new MenuItem2((short) 4, ""));
        }
        if (ts.get((short) 5) == null) {
            // Keys 5 and 8 default to 1 and key 7 to 0; because key 8 starts at 1,
            // initStatusLoader prefills the stored user name and password unless the setting has
            // been changed.
            ts.put(new MenuItem2((short) 5, 1));
        }
        if (ts.get((short) 6) == null) {
            ts.put(new MenuItem2((short) 6, "en-US"));
        }
        if (ts.get((short) 7) == null) {
            ts.put(new MenuItem2((short) 7, 0));
        }
        if (ts.get((short) 8) == null) {
            ts.put(new MenuItem2((short) 8, 1));
        }
        if (ts.get((short) 9) == null) {
            ts.put(new MenuItem2((short) 9, ""));
        }
        if (ts.get((short) 10) == null) {
            ts.put(new MenuItem2((short) 10, ""));
        }
        if (ts.get((short) 11) == null) {
            ts.put(new MenuItem2((short) 11, (short) 1));
        }

        // accountSettings is assigned before the profile and preferences are loaded.
        accountSettings = ts;
        currentData = loadProfile(false);
        contactPage = loadPreferences(false);

        currentStatus = 99;
        lastStatus = 99;

        screenCache = new Hashtable();
        menuCommands = new Command[2];
        friendList = new Vector();
        aliases = new Vector();
        optionItems = new Vector();
        alertQueue = new Vector();
        imageCache = new Hashtable();

        // The canvas size is read once here, so every layout value below is fixed at construction.
        screenWidth  = getWidth();
        screenHeight = getHeight();

        // off-screen Graphics used only for font metrics
        graphics = Image.createImage(1, 1).getGraphics();
        // The font is set before getLineHeight is called, so lineHeight reflects the small plain
        // proportional font.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        lineHeight = getLineHeight(graphics);

        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        ellipsisWidth     = smallFont.stringWidth("...");
        boldEllipsisWidth = boldFont.stringWidth("...");
        smallFont.stringWidth("(25/25)");
        countWidth        = boldFont.stringWidth("(25/25)");
        spaceWidth        = smallFont.stringWidth(" ");

        // With lineHeight 14 and a 240x320 screen: bottomBarHeight is 23, bottomY is 297,
        // contentTop is 20, contentBottomY is 293 and contentWidth is 236.
        bottomBarHeight = lineHeight + 6 + 3;
        bottomY        = screenHeight - bottomBarHeight;
        contentTop     = lineHeight + 6;
        contentBottomY = bottomY - 4;
        contentWidth   = screenWidth - 4;

        // A font reporting a height of 5 or less falls back to its baseline position plus 3.
        lineOffset = (graphics.getFont().getHeight() > 5
                ? graphics.getFont().getHeight() : graphics.getFont().getBaselinePosition() + 3);

        favoriteItems  = new Vector();
        detailItems    = new Vector();
        contactEntries = new Vector();
        dataList       = new Vector();
        contactItems   = new Vector();
        alertList      = new Vector();
        emoticonList   = new Vector();
        extraItems     = new Vector();
        pinnedItems    = new Vector();
        blockedList    = new Vector();
        searchResults  = new Vector();

        form = new Form(Localizer.get(130));

        // Addition binds tighter than the shift, so this is (lineHeight + 6) * 2 - 2; a line
        // height of 14 gives 38.
        twoLineHeight = (getLineHeight(graphics) + 6 << 1) - 2;

        sizeSetting = getFlag(12);

        dialogStack = new Vector();
        itemList = new Vector();

        // display must be set before showDialog, since showing a dialog can require the display.
        display = FakeDisplay.getDisplay(midlet);

        showDialog(4, Localizer.get(177));

        // The worker thread starts last, after every field it might read has been assigned.
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
     * Sets up the login form for screen 15, prefilling credentials only when setting 8 equals 1.
     */
    public final void initStatusLoader() {
        firstRun = false;
        currentScreen = 15;

        currentForm = new Contact2(Localizer.get(183), currentScreen, null, null);

        // setting 8 == 1: prefill the stored user name and password
        boolean remember = (accountSettings.getInteger((short) 8).intValue() == 1);
        // When setting 8 is not 1, both fields start as null.
        currentForm.setCredentials(
                remember ? accountSettings.getString((short) 1) : null,
                remember ? accountSettings.getString((short) 2) : null);
    }

    /**
     * The progress screen is shown first and the login sent last, after the cache and navigator
     * are in the right state for the chosen account.
     */
    private void startLogin(String user, String password) {
        contactList.reload();
        pendingScreen = new Contact2(this, 5, Localizer.get(83));
        pendingScreen.show();

        // The typed name is lowercased before it is compared, so a stored name that contains
        // capitals never matches and always takes the other-account branch.
        if (user.toLowerCase().equals(accountSettings.getString((short) 1))) {
            // same account: drop the cache only when it is incomplete
            if ((sessionId != null) && (!contactList.isLoaded() || !contactList.isComplete()))
            {
                ContactList.clearCache();
                contactList.reload();
            }
        }
        else {
            // another account: drop the previous account's data
            ContactList.clearCache();

            try {
                // Stores "43" and "44" are dropped along with the contact cache when a different
                // account logs in.
                MultiME.deleteRecordStore("43", "com.quavovia.Roshan.u");
                MultiME.deleteRecordStore("44", "com.quavovia.Roshan.u");

                navigator.clear();
            } catch (Exception e) { }
        }
        // The navigator is moved to view 1 on both branches before the login request is made.
        navigator.setView(navigator.getView(1));
        controller.login(user, password);
        requestRedraw(Integer.MAX_VALUE);
    }

    /**
     * Offline, it shows a notice entry instead of the input box.
     */
    private void promptInput(String param) {
        if (online) {
            currentContact = contactList.findContact(contactList.getSelectedId());
            currentChannel = null;
            clearHistory();
            // The box allows 160 characters with constraints 0, TextField.ANY, and action 1;
            // currentTarget is set after the box is shown.
            showTextBox(Localizer.get(301), "", 160, 0, 1);
            currentTarget = param;
            return;
        }
        addEntry(Localizer.get(7), 23, Localizer.get(152), currentScreen, 3, -1);
        requestRedraw(Integer.MAX_VALUE);
    }

    /**
     * state acts as a threshold, and the checks run in order: state 0 with flag 10 at 2 and
     * connectionState 1 shows a notice; up to 1 while offline moves to screen 41; up to 2 with a
     * pending message or target handles it; otherwise up to 3 queues action 1 with parameter 85.
     * An online state 0 with nothing pending falls through to the last branch, and states above 3
     * do nothing.
     */
    public final synchronized void advanceState(int state) {
        if (state == 0 && getFlag(10) == 2 && connectionState == 1)
        {
            addEntry(Localizer.get(354), 20, Localizer.get(152), currentScreen, 1, -1);
        } else if ((state <= 1) && !online)
        {
            currentScreen = 41;
            closing = false;
        } else if ((state <= 2) && ((pendingMessage != null) || (fallbackTarget != null)))
        {
            // noticeType 1 shows pendingMessage as an entry and marks the error; any other type
            // opens fallbackTarget with menuState 14.
            if (noticeType == 1)
            {
                addEntry(pendingMessage, 14, Localizer.get(21), currentScreen, 1, -1);
                hasPendingError = true;
            } else {
                menuState = 14;
                openUrl(fallbackTarget, null, false, true, null);
            }
        } else if (state <= 3)
        {
               clearHistory();

               // The action code and parameter are set before checkPendingActions runs.
               actionCode = 1;
               actionParam = 85;
               checkPendingActions();
        }
    }

    // entries whose flag is set are left out
    private static MenuItem2 buildMainMenu(boolean rootCmd, String rootTitle) {
        MenuItem2 top = new MenuItem2(27, rootTitle, false);

        if (!audioAllowed)
        {
            // The items carry action codes 85 to 89, in order, for the five flags.
            top.addItem(-1, Localizer.get(206), (byte) 1, null, 85, false, null);
        }
        if (!hasNewFriends)
        {
            top.addItem(-1, Localizer.get(344), (byte) 1, null, 86, false, null);
        }
        if (!hasNewGifts)
        {
            top.addItem(-1, Localizer.get(141), (byte) 1, null, 87, false, null);
        }
        if (!canSend)
        {
            top.addItem(-1, Localizer.get(18), (byte) 1, null, 88, false, null);
        }
        if (!hasNewRequests)
        {
            top.addItem(-1, Localizer.get(363), (byte) 1, null, 89, false, null);
        }

        top.finish();
        return top;
    }

    // one entry per detail of the contact that is set and whose state is not 99
    private static MenuItem2 buildItemMenu(Contact4 p) {
        // Only the first entry depends on the contact alone; each of the other five also needs its
        // static flag (busy, buttonEnabled, giftsChanged, alertsChanged, focused) to be set.
        MenuItem2 m = new MenuItem2(25, Localizer.get(237), false);
        if (p.primaryEntry != null && p.primaryState != 99)
        {
            m.addItem(-1, Localizer.get(63), (byte) 1, null, 1, false, null);
        }
        if (busy && p.secondEntry != null && p.secondState != 99)
        {
            m.addItem(-1, Localizer.get(64), (byte) 1, null, 4, false, null);
        }
        if (buttonEnabled && p.thirdEntry != null && p.thirdState != 99)
        {
            m.addItem(-1, Localizer.get(68), (byte) 1, null, 6, false, null);
        }
        if (giftsChanged && p.fourthEntry != null && p.fourthState != 99)
        {
            m.addItem(-1, Localizer.get(62), (byte) 1, null, 8, false, null);
        }
        if (alertsChanged && p.fifthEntry != null && p.fifthState != 99)
        {
            m.addItem(-1, Localizer.get(61), (byte) 1, null, 5, false, null);
        }
        if (focused && p.sixthEntry != null && p.sixthState != 99)
        {
            m.addItem(-1, Localizer.get(362), (byte) 1, null, 7, false, null);
        }
        m.finish();
        return m;
    }

    // the selected resolution is marked with "*"
    private static MenuItem2 buildResolutionMenu() {
        // Flag 8 picks the marked row, 0 to 8. For example, 2 puts "*" only on "240x320"; a value
        // outside 0 to 8 marks no row.
        int sel = getFlag(8);
        MenuItem2 m = new MenuItem2(36, Localizer.get(50), false);
        m.addItem(-1, Localizer.get(49), (byte) 1, sel != 0 ? null : "*", 0, false, null);
        // Each size row gets type 1 when its loadCounter value is non-zero and type 2 when it is
        // 0; the first row is always type 1.
        m.addItem(-1, "128x160", (byte) (loadCounter(1) != 0 ? 1 : 2), sel != 1 ? null : "*", 1, false, null);
        m.addItem(-1, "240x320", (byte) (loadCounter(2) == 0 ? 2 : 1), sel == 2 ? "*" : null, 2, false, null);
        m.addItem(-1, "288x352", (byte) (loadCounter(3) != 0 ? 1 : 2), sel != 3 ? null : "*", 3, false, null);
        m.addItem(-1, "480x640", (byte) (loadCounter(4) != 0 ? 1 : 2), sel == 4 ? "*" : null, 4, false, null);
        m.addItem(-1, "160x120", (byte) (loadCounter(5) != 0 ? 1 : 2), sel == 5 ? "*" : null, 5, false, null);
        m.addItem(-1, "320x240", (byte) (loadCounter(6) != 0 ? 1 : 2), sel != 6 ? null : "*", 6, false, null);
        m.addItem(-1, "352x288", (byte) (loadCounter(7) == 0 ? 2 : 1), sel == 7 ? "*" : null, 7, false, null);
        m.addItem(-1, "640x480", (byte) (loadCounter(8) != 0 ? 1 : 2), sel != 8 ? null : "*", 8, false, null);
        m.finish();
        return m;
    }

}
