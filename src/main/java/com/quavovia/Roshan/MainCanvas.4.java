package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.AccountModel;
import unnamed.CatalogModel;
import unnamed.ChatList;
import unnamed.Contact;
import unnamed.Conversation;
import unnamed.Dialog;
import unnamed.Menu;
import unnamed.PageStack;

public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    private static boolean active;
    private static String[] labels;
    private static Conversation settings;
    private static String cachedName;
    public static String pendingText;
    public static boolean connected;
    public static int listBottom;
    public static int boldEllipsisWidth;
    public static boolean fullScreen;
    public static byte displayMode;
    public static Font smallFont;
    public static Graphics screenGraphics;
    public static Hashtable imageCache;
    public static Conversation defaultSettings;
    public static boolean chatMode;
    public static String statusText;
    public static int loginType;
    public static Font largeFont;
    public static Image backgroundImage2;
    public static int canvasWidth;
    public static boolean dirty;
    public static Font boldFont;
    public static Conversation accountStore;
    public static boolean chatActive;
    public static int canvasHeight;
    public static String currentUser;
    public static Conversation activeSettings;
    public static boolean backgroundMode;
    public static int bottomBarTop;
    public static int contentBottom;
    public static boolean hasFile;
    public static String pendingTitle;
    public static int contentWidth;
    public static boolean active2;
    public static String errorMessage;
    public static int ellipsisWidth;
    public static boolean connected2;
    public static String languageCode;
    public static int pageCounterWidth;
    public static boolean hasGames;
    public static int cardCount;
    public static boolean gameOver;
    public static int balance;
    public static String accountName;
    public static int counter2;
    public static int buttonId;
    public static boolean isHost;
    public static int listLength;
    public static int margin;
    public static int currentScreen;
    public static int cursorState;
    private Command cancelCommand2;
    private Command cancelCommand3;
    private boolean hasFocus;
    private int cursorX;
    private int cursorY;
    private int captureStep;
    private boolean errorShown;
    private Command backCommand;
    private AppHost midlet;
    private AccountModel accountModel;
    private ChatList chatModel;
    private Menu currentItem;
    private TextBox inputBox;
    private Thread workerThread;
    private EventDispatcher dispatcher;
    private Command[] commands;
    private Vector historyItems;
    private Vector listItems;
    private Vector menuEntries;
    private Command selectCommand;
    private Command confirmCommand2;
    public Vector contactList;
    public Vector folderItems;
    public Dialog contacts;
    public Form mainForm;
    public FakeDisplay display;
    public Vector downloads;
    public Contact selectedContact;
    public CatalogModel boardController;
    public PageStack deckView;
    public ResourceStrings resources;
    public Vector buddies;
    public Contact activeContact;
    public Hashtable cache;
    public Dialog gallery;
    public Vector chatList;
    public Dialog alertPopup;
    public Vector contactItems;
    public Vector emoticons;
    public Vector avatars;
    public Vector avatars2;
    public Vector bookmarks;
    public Vector blockedList;
    public Vector actionQueue;
    public Vector dialogQueue;
    public Vector blockedUsers;
    public boolean firstRun;
    public boolean connecting;
    public boolean ignoreErrors;
    public int currentState;
    public int iconSize;
    public boolean audioEnabled;
    public int menuKind;
    public int lineCount;

    /**
     * Looks up a menu by name under the cache lock, loading and storing it on a miss; the lock is
     * held through the load so two callers cannot load the same name at once.
     */
    public final Menu findMenu(String name) {
        synchronized (cache) {
            if (cache.containsKey(name)) {
                // A string entry is an alias for another key
                if (cache.get(name) instanceof String) {
                    name = cache.get(name).toString();
                }
                return (Menu) cache.get(name);
            }
            Menu menu = ResourceStrings.loadMenu(name);
            if (menu != null) {
                storeItem(menu, false, null);
            }
            return menu;
        }
    }

    public final void showTextInput(String title, String text, int maxSize, int constraints, int flag) {
        inputBox.setTitle(title);
        // Clearing first keeps the old contents from clashing with the new constraints or the new
        // maximum size.
        inputBox.setString(null);
        try {
            inputBox.setConstraints(constraints);
        } catch (Exception ex) {}
        inputBox.setMaxSize(maxSize);
        // Text whose length reaches maxSize is dropped, not truncated, so the box opens empty.
        if (text != null && text.length() >= maxSize) {
            inputBox.setString(null);
        } else {
            inputBox.setString(text);
        }
        clearCommands();
        // The flag is kept in a static field so the command handler can tell which input this box
        // belongs to.
        cursorState = flag;
        display.setCurrent(inputBox);
        cancelCommand3 = cancelCommand2;
    }

    public final void wakeUp() {
        synchronized (this) {
            // notify needs the monitor held, which is why this sits inside synchronized (this).
            try {
                ((Object) this).notify();
            } catch (Exception ex) {}
        }
    }

    public final void requestRepaint() {
        synchronized (this) {
            // Every request is counted, but only the one that finds active false sends a notify;
            // later requests pile onto that wake-up until active is cleared again.
            cursorY++;
            if (!active) {
                active = true;
                try {
                    ((Object) this).notify();
                } catch (Exception ex) {}
            }
        }
    }

    public final void releaseLoader() {
        // Closes the dialog and drops the reference; does nothing when there is none.
        if (contacts != null) {
            synchronized (contacts) {
                contacts.close();
                contacts = null;
                return;
            }
        }
    }

    public final void releaseProgress() {
        if (gallery != null) {
            synchronized (gallery) {
                gallery.close();
                gallery = null;
                return;
            }
        }
    }

    public final void clearPopups() {
        synchronized (actionQueue) {
            actionQueue.removeAllElements();
            return;
        }
    }

    public final void popForm() {
        // The queue is a stack whose top is the last element; popping an empty one does nothing.
        synchronized (dialogQueue) {
            if (!dialogQueue.isEmpty()) {
                dialogQueue.removeElementAt(dialogQueue.size() - 1);
            }
            return;
        }
    }

    private void popMenu() {
        synchronized (actionQueue) {
            if (!actionQueue.isEmpty()) {
                actionQueue.removeElementAt(actionQueue.size() - 1);
            }
            return;
        }
    }

    public final Menu peekMenu() {
        synchronized (actionQueue) {
            if (!actionQueue.isEmpty()) {
                return (Menu) actionQueue.lastElement();
            }
            return null;
        }
    }

    private Menu peekForm() {
        synchronized (dialogQueue) {
            if (!dialogQueue.isEmpty()) {
                return (Menu) dialogQueue.lastElement();
            }
            return null;
        }
    }

    /**
     * Returns the top of menuEntries, or null when it is empty.
     */
    private Conversation peekScreen() {
        synchronized (menuEntries) {
            if (menuEntries.size() <= 0) {
                return null;
            }
            return (Conversation) menuEntries.elementAt(menuEntries.size() - 1);
        }
    }

    /**
     * Reads record 2 of an existing store as decimal text. A missing store or record, or text that
     * is not a number, all give 0.
     */
    private static long readLongRecord(String name) {
        RecordStore store = null;
        RecordStore rs;
        long value;
        try {
            rs = MultiME.openRecordStore(name, false, "com.quavovia.Roshan.m");
            store = rs;
            value = Long.parseLong(new String(rs.getRecord(2)));
        } catch (Exception ex) {
            closeStore(store);
            return 0L;
        } catch (Throwable ex) {
            closeStore(store);
            throw ex;
        }
        closeStore(rs);
        return value;
    }

    /**
     * Opens store "32", creating it if absent. Returns null when it is empty, when index is not a
     * valid record or on any other failure.
     */
    private static String readRecordString(int index) {
        RecordStore store = null;
        RecordStore rs;
        l1: {
            String text;
            try {
                rs = MultiME.openRecordStore("32", true, "com.quavovia.Roshan.m");
                store = rs;
                if (rs.getNumRecords() == 0) {
                    break l1;
                }
                text = new String(rs.getRecord(index));
            } catch (Exception ex) {
                closeStore(store);
                return null;
            } catch (Throwable ex) {
                closeStore(store);
                throw ex;
            }
            closeStore(rs);
            return text;
        }
        closeStore(rs);
        return null;
    }

    public static String readFirstString(String name) {
        RecordStore store = null;
        RecordStore rs;
        l1: {
            try {
                rs = MultiME.openRecordStore(name, true, "com.quavovia.Roshan.m");
                store = rs;
                if (rs.getNumRecords() == 0) {
                    break l1;
                }
                // The parameter is reused to hold the text of record 1.
                name = new String(rs.getRecord(1));
            } catch (Exception ex) {
                closeStore(store);
                return null;
            } catch (Throwable ex) {
                closeStore(store);
                throw ex;
            }
            closeStore(rs);
            return name;
        }
        closeStore(rs);
        return null;
    }

    /**
     * Store "46" holds one record: the first save adds it, later saves overwrite record 1. Any
     * failure, including null activeSettings, drops the save without notice.
     */
    public static void saveSettings() {
        RecordStore store = null;
        RecordStore rs;
        try {
            byte[] data = activeSettings.serialize();
            rs = MultiME.openRecordStore("46", true, "com.quavovia.Roshan.m");
            store = rs;
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
            closeStore(store);
            return;
        } catch (Throwable ex) {
            closeStore(store);
            throw ex;
        }
        closeStore(rs);
    }

    private static void restoreStoredSettings() {
        // Replaced before reading, so a failed or empty read leaves empty settings rather than the
        // previous ones.
        settings = new Conversation();
        RecordStore store = null;
        RecordStore rs;
        try {
            rs = MultiME.openRecordStore("49", true, "com.quavovia.Roshan.m");
            store = rs;
            if (rs.getNumRecords() > 0) {
                settings.load(new ByteArrayInputStream(rs.getRecord(1)));
            }
        } catch (Exception ex) {
            closeStore(store);
            return;
        } catch (Throwable ex) {
            closeStore(store);
            throw ex;
        }
        closeStore(rs);
    }

    public MainCanvas(AppHost host) {
        firstRun = true;
        ignoreErrors = true;
        cursorX = -1;
        menuKind = 1;
        hasFocus = true;
        captureStep = 1;
        midlet = host;
        statusText = midlet.getAppProperty("MIDlet-Version");
        int loginMode = readSetting(10);
        loginType = 2;
        // loginType is 1 only when setting 10 is 1 at startup; any other value gives 2.
        if (loginMode == 1) {
            loginType = 1;
        }
        RecordStore store = null;
        resources = new ResourceStrings();
        // When the "Server" store holds records, delete every record store of this MIDlet
        l1: {
            RecordStore rs;
            try {
                rs = MultiME.openRecordStore("Server", false, "com.quavovia.Roshan.m");
                store = rs;
                if (rs.getNumRecords() > 0) {
                    closeStore(rs);
                    String[] names = MultiME.listRecordStores("com.quavovia.Roshan.m");
                    for (int i = 0; i < names.length; i++) {
                        try {
                            // A store that fails to delete is skipped so the rest are still
                            // removed.
                            MultiME.deleteRecordStore(names[i], "com.quavovia.Roshan.m");
                        } catch (Exception ex) {}
                    }
                }
            } catch (Exception ex) {
                closeStore(store);
                break l1;
            } catch (Throwable ex) {
                closeStore(store);
                throw ex;
            }
            closeStore(rs);
        }
        // Loaded after the wipe, so a wipe leaves conv empty and every item below takes its
        // default.
        RecordStore convStore = null;
        Conversation conv = new Conversation();
        l2: {
            RecordStore rs2;
            try {
                rs2 = MultiME.openRecordStore("46", false, "com.quavovia.Roshan.m");
                convStore = rs2;
                conv.load(new ByteArrayInputStream(rs2.getRecord(1)));
            } catch (Exception ex) {
                closeStore(convStore);
                break l2;
            } catch (Throwable ex) {
                closeStore(convStore);
                throw ex;
            }
            closeStore(rs2);
        }
        // Fills any of items 1 to 11 the stored record lacks, so stored values win and the rest
        // get defaults: empty text for 1–4, 9 and 10, 1 for 5 and 8, "en-US" for 6, 0 for 7 and
        // short 1 for 11.
        if (conv.getItem((short) 1) == null) {
            conv.addItem(new Menu((short) 1, ""));
        }
        if (conv.getItem((short) 2) == null) {
            conv.addItem(new Menu((short) 2, ""));
        }
        if (conv.getItem((short) 3) == null) {
            conv.addItem(new Menu((short) 3, ""));
        }
        if (conv.getItem((short) 4) == null) {
            conv.addItem(new Menu((short) 4, ""));
        }
        if (conv.getItem((short) 5) == null) {
            conv.addItem(new Menu((short) 5, 1));
        }
        if (conv.getItem((short) 6) == null) {
            conv.addItem(new Menu((short) 6, "en-US"));
        }
        if (conv.getItem((short) 7) == null) {
            conv.addItem(new Menu((short) 7, 0));
        }
        if (conv.getItem((short) 8) == null) {
            conv.addItem(new Menu((short) 8, 1));
        }
        if (conv.getItem((short) 9) == null) {
            conv.addItem(new Menu((short) 9, ""));
        }
        if (conv.getItem((short) 10) == null) {
            conv.addItem(new Menu((short) 10, ""));
        }
        if (conv.getItem((short) 11) == null) {
            conv.addItem(new Menu((short) 11, (short) 1));
        }
        activeSettings = conv;
        defaultSettings = loadSettings(false);
        accountStore = reloadSettings(false);
        currentState = 99;
        iconSize = 99;
        cache = new Hashtable<>();
        commands = new Command[2];
        historyItems = new Vector<>();
        listItems = new Vector<>();
        menuEntries = new Vector<>();
        blockedUsers = new Vector<>();
        imageCache = new Hashtable<>();
        canvasWidth = ((Displayable) this).getWidth();
        canvasHeight = ((Displayable) this).getHeight();
        (screenGraphics = Image.createImage(1, 1).getGraphics()).setFont(Font.getFont(64, 0, 8));
        balance = getLineHeight(screenGraphics);
        smallFont = Font.getFont(64, 0, 8);
        // Style 1 is bold at small size; boldFont below is plain at large size. The names do not
        // match the styles.
        largeFont = Font.getFont(64, 1, 8);
        Font.getFont(64, 0, 0);
        boldFont = Font.getFont(64, 0, 16);
        ellipsisWidth = smallFont.stringWidth("...");
        boldEllipsisWidth = largeFont.stringWidth("...");
        smallFont.stringWidth("(25/25)");
        pageCounterWidth = largeFont.stringWidth("(25/25)");
        cardCount = smallFont.stringWidth(" ");
        // With a line height of 12: bottomBarTop is 21, listLength 18, and on a 240x320 screen
        // listBottom is 299, contentBottom 295 and contentWidth 236.
        bottomBarTop = balance + 6 + 3;
        listBottom = canvasHeight - bottomBarTop;
        listLength = balance + 6;
        contentBottom = listBottom - 4;
        contentWidth = canvasWidth - 4;
        // Fonts 5 pixels or less tall use the baseline plus 3 instead of the height.
        if (screenGraphics.getFont().getHeight() <= 5) {
            counter2 = screenGraphics.getFont().getBaselinePosition() + 3;
        } else {
            counter2 = screenGraphics.getFont().getHeight();
        }
        downloads = new Vector<>();
        buddies = new Vector<>();
        chatList = new Vector<>();
        contactItems = new Vector<>();
        contactList = new Vector<>();
        emoticons = new Vector<>();
        avatars = new Vector<>();
        avatars2 = new Vector<>();
        folderItems = new Vector<>();
        bookmarks = new Vector<>();
        blockedList = new Vector<>();
        mainForm = new Form(ResourceStrings.get(130));
        // + binds tighter than <<, so this is (lineHeight + 6) * 2 - 2; a line height of 12 gives
        // 34.
        margin = (getLineHeight(screenGraphics) + 6 << 1) - 2;
        buttonId = readSetting(12);
        actionQueue = new Vector<>();
        dialogQueue = new Vector<>();
        display = FakeDisplay.getDisplay(midlet);
        showNotice(4, ResourceStrings.get(177));
        // Started last so the worker thread sees every field already set.
        workerThread = new Thread(this);
        workerThread.start();
    }

    public final void showAlert() {
        connecting = false;
        currentScreen = 15;
        this.alertPopup = new Dialog(ResourceStrings.get(183), currentScreen, null, null);
        int flag;
        // Setting 8 equal to 1 prefills both labels from settings 1 and 2; any other value leaves
        // them null.
        if (activeSettings.getInteger((short) 8).intValue() == 1) {
            flag = 1;
        } else {
            flag = 0;
        }
        Dialog alert = this.alertPopup;
        String label1;
        if (flag == 0) {
            label1 = null;
        } else {
            label1 = activeSettings.getString((short) 1);
        }
        String label2;
        if (flag == 0) {
            label2 = null;
        } else {
            label2 = activeSettings.getString((short) 2);
        }
        alert.setLabels(label1, label2);
    }

    private void switchAccount(String name, String value) {
        boardController.reset();
        gallery = new Dialog(this, 5, ResourceStrings.get(83));
        gallery.show();
        // Names are compared lowercased with stored setting 1. The same account keeps its catalog
        // unless accountName is set and the catalog is not both ready and complete; a different
        // account clears the catalog and stores "43" and "44".
        if (name.toLowerCase().equals(activeSettings.getString((short) 1))) {
            if (accountName != null && (!boardController.isReady() || !boardController.isComplete())) {
                CatalogModel.clearStore();
                boardController.reset();
            }
        } else {
            CatalogModel.clearStore();
            try {
                MultiME.deleteRecordStore("43", "com.quavovia.Roshan.m");
                MultiME.deleteRecordStore("44", "com.quavovia.Roshan.m");
                deckView.clear();
            } catch (Exception ex) {}
        }
        deckView.setCurrent(deckView.get(1));
        dispatcher.dispatch(name, value);
        finishAction(Integer.MAX_VALUE);
    }

    private void showPrompt(String text) {
        // In chat mode, the chosen contact becomes the target of a 160-character input, and the
        // text is kept in pendingTitle after the box is shown.
        if (chatMode) {
            activeContact = boardController.getContact(boardController.selectedIndex());
            selectedContact = null;
            clearPopups();
            showTextInput(ResourceStrings.get(301), "", 160, 0, 1);
            pendingTitle = text;
            return;
        }
        showDialog(ResourceStrings.get(7), 23, ResourceStrings.get(152), currentScreen, 3, -1);
        finishAction(Integer.MAX_VALUE);
    }

    /**
     * Levels cascade: each branch accepts every lower level, so a low level that fails its own
     * test falls through to the next one. Levels above 3 do nothing.
     */
    public final synchronized void handleCommandLevel(int level) {
        // Since loginType is 1 only when setting 10 was 1 at startup, this fires when the setting
        // has since become 2.
        if (level == 0 && readSetting(10) == 2 && loginType == 1) {
            showDialog(ResourceStrings.get(354), 20, ResourceStrings.get(152), currentScreen, 1, -1);
        } else {
            if (level <= 1 && !chatMode) {
                currentScreen = 41;
                errorShown = false;
                return;
            }
            // With display mode 1 the pending text is shown in a dialog; otherwise the error
            // message is fetched as a page.
            if (level <= 2 && (pendingText != null || errorMessage != null)) {
                if (displayMode == 1) {
                    showDialog(pendingText, 14, ResourceStrings.get(21), currentScreen, 1, -1);
                    isHost = true;
                    return;
                }
                cursorState = 14;
                fetchPage(errorMessage, null, false, true, null);
                return;
            }
            if (level <= 3) {
                clearPopups();
                lineCount = 1;
                menuKind = 85;
                openMenu();
                return;
            }
        }
    }

    /**
     * Each entry is listed only while its flag is false; entries carry the action ids 85 to 89.
     */
    private static Menu buildMainMenu(boolean flag, String title) {
        Menu menu = new Menu(27, title, false);
        if (!active2) {
            menu.addEntry(-1, ResourceStrings.get(206), (byte) 1, null, 85, false, null);
        }
        if (!connected2) {
            menu.addEntry(-1, ResourceStrings.get(344), (byte) 1, null, 86, false, null);
        }
        if (!hasGames) {
            menu.addEntry(-1, ResourceStrings.get(141), (byte) 1, null, 87, false, null);
        }
        if (!fullScreen) {
            menu.addEntry(-1, ResourceStrings.get(18), (byte) 1, null, 88, false, null);
        }
        if (!gameOver) {
            menu.addEntry(-1, ResourceStrings.get(363), (byte) 1, null, 89, false, null);
        }
        menu.finish();
        return menu;
    }

    private static Menu buildContactMenu(Contact contact) {
        Menu menu = new Menu(25, ResourceStrings.get(237), false);
        // A value of 99 in a type field hides that entry even when the field is set. The phone
        // entry depends on no feature flag; each of the others also needs its static flag.
        if (contact.phone != null && contact.phoneType != 99) {
            menu.addEntry(-1, ResourceStrings.get(63), (byte) 1, null, 1, false, null);
        }
        if (dirty && contact.mobile != null && contact.mobileType != 99) {
            menu.addEntry(-1, ResourceStrings.get(64), (byte) 1, null, 4, false, null);
        }
        if (chatActive && contact.work != null && contact.workType != 99) {
            menu.addEntry(-1, ResourceStrings.get(68), (byte) 1, null, 6, false, null);
        }
        if (connected && contact.home != null && contact.homeType != 99) {
            menu.addEntry(-1, ResourceStrings.get(62), (byte) 1, null, 8, false, null);
        }
        if (backgroundMode && contact.email != null && contact.emailType != 99) {
            menu.addEntry(-1, ResourceStrings.get(61), (byte) 1, null, 5, false, null);
        }
        if (hasFile && contact.web != null && contact.webType != 99) {
            menu.addEntry(-1, ResourceStrings.get(362), (byte) 1, null, 7, false, null);
        }
        menu.finish();
        return menu;
    }

    /**
     * Each entry's value is the mode number stored as setting 8, so the list follows that
     * numbering and not screen size. The current mode is marked "*". An entry gets kind 1 when
     * loadCounter for its mode is nonzero, and kind 2 otherwise.
     */
    private static Menu buildResolutionMenu() {
        int mode = readSetting(8);
        Menu menu = new Menu(36, ResourceStrings.get(50), false);
        String label = ResourceStrings.get(49);
        String mark0;
        if (mode != 0) {
            mark0 = null;
        } else {
            mark0 = "*";
        }
        menu.addEntry(-1, label, (byte) 1, mark0, 0, false, null);
        int kind1;
        if (loadCounter(1) != 0) {
            kind1 = 1;
        } else {
            kind1 = 2;
        }
        String mark1;
        if (mode != 1) {
            mark1 = null;
        } else {
            mark1 = "*";
        }
        menu.addEntry(-1, "128x160", (byte) kind1, mark1, 1, false, null);
        int kind2;
        if (loadCounter(2) == 0) {
            kind2 = 2;
        } else {
            kind2 = 1;
        }
        String mark2;
        if (mode == 2) {
            mark2 = "*";
        } else {
            mark2 = null;
        }
        menu.addEntry(-1, "240x320", (byte) kind2, mark2, 2, false, null);
        int kind3;
        if (loadCounter(3) != 0) {
            kind3 = 1;
        } else {
            kind3 = 2;
        }
        String mark3;
        if (mode != 3) {
            mark3 = null;
        } else {
            mark3 = "*";
        }
        menu.addEntry(-1, "288x352", (byte) kind3, mark3, 3, false, null);
        int kind4;
        if (loadCounter(4) != 0) {
            kind4 = 1;
        } else {
            kind4 = 2;
        }
        String mark4;
        if (mode == 4) {
            mark4 = "*";
        } else {
            mark4 = null;
        }
        menu.addEntry(-1, "480x640", (byte) kind4, mark4, 4, false, null);
        int kind5;
        if (loadCounter(5) != 0) {
            kind5 = 1;
        } else {
            kind5 = 2;
        }
        String mark5;
        if (mode == 5) {
            mark5 = "*";
        } else {
            mark5 = null;
        }
        menu.addEntry(-1, "160x120", (byte) kind5, mark5, 5, false, null);
        int kind6;
        if (loadCounter(6) != 0) {
            kind6 = 1;
        } else {
            kind6 = 2;
        }
        String mark6;
        if (mode != 6) {
            mark6 = null;
        } else {
            mark6 = "*";
        }
        menu.addEntry(-1, "320x240", (byte) kind6, mark6, 6, false, null);
        int kind7;
        if (loadCounter(7) == 0) {
            kind7 = 2;
        } else {
            kind7 = 1;
        }
        String mark7;
        if (mode == 7) {
            mark7 = "*";
        } else {
            mark7 = null;
        }
        menu.addEntry(-1, "352x288", (byte) kind7, mark7, 7, false, null);
        int kind8;
        if (loadCounter(8) != 0) {
            kind8 = 1;
        } else {
            kind8 = 2;
        }
        String mark8;
        if (mode != 8) {
            mark8 = null;
        } else {
            mark8 = "*";
        }
        menu.addEntry(-1, "640x480", (byte) kind8, mark8, 8, false, null);
        menu.finish();
        return menu;
    }
}
