/*
 * Runs the main screen: it keeps screen-wide static state (size, fonts, settings, status flags)
 * and switches between forms, menus and dialogs. Most form switches follow one pattern: set
 * screenState, build a Contact2 form or dialog, clear history, then call requestRedraw.
 * requestRedraw ORs bits into dirtyFlags before repainting. Soft keys are rebuilt from localized
 * text in rebuildCommands and attached through setSoftKeys, which remembers the last pair in
 * menuCommands. Settings are read through getFlag, which loads cachedSettings on first use and
 * writes defaults back. Outgoing requests go through loginState.send or the controller.
 */
package com.quavovia.Roshan;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.ActionItem;
import unnamed.ChatService;
import unnamed.Contact2;
import unnamed.Contact4;
import unnamed.ContactList;
import unnamed.InputDispatcher;
import unnamed.MenuItem2;
import unnamed.Preferences;

public final class MainCanvas2 extends Canvas implements CommandListener, PublicKeys, Runnable {
    public FakeDisplay display;
    public ContactList contactList;
    /**
     * Stack of menu pages; pushMenu lays each page out before adding it, and setItemValue edits
     * the page on top.
     */
    public Vector dialogStack;
    public boolean expanded;
    public int actionCode;
    public int menuIndex2;
    public Localizer loginState;
    public boolean menuOpen;

    public static boolean loading;

    private static boolean blink;
    private static int blinkStep;

    public Contact2 activeDialog;
    public ChatService chatService;
    public MenuItem2 currentItem;
    public Hashtable contactMap;
    public Contact2 pendingScreen;
    public static String headerText;
    public Contact2 currentForm;
    public static int screenWidth;
    public static int screenHeight;
    public static int bottomY;
    public static int bottomBarHeight;
    public static String currentTarget;
    public static Hashtable imageCache;
    /**
     * Redraw bits gathered by requestRedraw; several requests made before the next paint add up in
     * one value.
     */
    private static int dirtyFlags;
    /**
     * Filled on the first getFlag call; defaults are stored here when first read, so later reads
     * return the stored value.
     */
    private static Preferences cachedSettings;
    public static Preferences currentData;
    public static boolean audioAllowed;
    public static String statusText;
    public static String statusText2;
    public static String baseUrl;
    private static String lastError;
    public static Preferences accountSettings;
    public static int screenState;
    public static int connectionState;
    public static int menuState;
    public static int pendingEvent;
    public static int listOffset;
    public static int imageSize;
    public static String lastUrl;
    public static String lastValueA;
    private static String[] labels;
    private static Vector sharedItems;
    public static boolean hasNewGifts;
    public static boolean hasNewRequests;
    public static boolean hasNewFriends;
    public static boolean canMute;
    public static Image logoImage;

    public static String userName;
    public static boolean canSend;

    public static String errorText;

    /**
     * Queue of Preferences messages; enqueueMessage appends while holding this vector's own
     * monitor.
     */
    private Vector optionItems;
    private Vector aliases;

    private MenuItem2 currentMenu;
    public InputDispatcher navigator;

    private Vector audioTypes;
    private MenuItem2 detailPanel;
    public static Font largeFont;
    public static Font bodyFont;
    private Config controller;
    public Vector intList;
    /**
     * Outstanding busy count; releaseBusy decrements it and resetBusy zeroes it, and both stop the
     * blink.
     */
    private int busyCount;
    public MenuItem2 activeEntry;

    private DeviceContext midlet;
    public Vector itemList;
    /**
     * The left and right commands last given to setSoftKeys, compared by reference so an unchanged
     * pair is not re-added.
     */
    private Command[] menuCommands;
    private Command activeCommand;
    private Command okCommand;
    private Command backCommand;
    private Command helpCommand;
    private Command addCommand;
    private Command cancelCommand;
    private Command closeCommand;
    private Command sendCommand;
    private Command deleteCommand;
    private Command clearCommand;
    private Command refreshCommand;
    private Command disconnectCommand;
    private Command chatCommand;
    private Command friendsCommand;
    private Command cameraCommand;
    private Command photoCommand;
    private Command helpCommand2;
    private Command confirmCommand;
    private Command aboutCommand;
    private Command extraCommand;
    private Command callCommand;
    private Command blockCommand;
    private Command exitCommand;
    private TextBox inputBox;
    private TextBox searchBox;

    private boolean closing;

    private MenuItem2 currentList() {
        return navigator.current();
    }

    /**
     * Detaches every command first, because the references are replaced below and the old objects
     * could not be removed afterwards. The new commands take their labels from Localizer, so a
     * language change is picked up. Nothing is attached here; setSoftKeys attaches them.
     */
    final public void rebuildCommands() {
        removeCommand(extraCommand);
        removeCommand(sendCommand);
        removeCommand(closeCommand);
        removeCommand(addCommand);
        removeCommand(okCommand);
        removeCommand(disconnectCommand);
        removeCommand(backCommand);
        removeCommand(cancelCommand);
        removeCommand(helpCommand);
        removeCommand(chatCommand);
        removeCommand(friendsCommand);
        removeCommand(cameraCommand);
        removeCommand(callCommand);
        removeCommand(blockCommand);
        removeCommand(exitCommand);
        removeCommand(photoCommand);
        removeCommand(clearCommand);
        removeCommand(deleteCommand);
        removeCommand(helpCommand2);
        removeCommand(confirmCommand);
        removeCommand(aboutCommand);
        removeCommand(refreshCommand);
        // OK-type commands go on the positive soft key and BACK-type on the negative one; all
        // share priority 1.
        extraCommand = new Command(Localizer.getText(281), Command.OK, 1);
        sendCommand = new Command(Localizer.getText(191), Command.OK, 1);
        closeCommand = new Command(Localizer.getText(278), Command.OK, 1);
        addCommand = new Command(Localizer.getText(106), Command.OK, 1);
        okCommand = new Command(Localizer.getText(88), Command.OK, 1);
        disconnectCommand = new Command(Localizer.getText(53), Command.OK, 1);
        blockCommand = new Command(Localizer.getText(60), Command.OK, 1);
        backCommand = new Command(Localizer.getText(74), Command.BACK, 1);
        cancelCommand = new Command(Localizer.getText(29), Command.BACK, 1);
        helpCommand = new Command(Localizer.getText(121), Command.BACK, 1);
        chatCommand = new Command(Localizer.getText(348), Command.OK, 1);
        friendsCommand = new Command(Localizer.getText(214), Command.BACK, 1);
        cameraCommand = new Command(Localizer.getText(153), Command.OK, 1);
        callCommand = new Command(Localizer.getText(154), Command.OK, 1);
        exitCommand = new Command(Localizer.getText(155), Command.OK, 1);
        photoCommand = new Command(Localizer.getText(103), Command.OK, 1);
        clearCommand = new Command(Localizer.getText(222), Command.OK, 1);
        deleteCommand = new Command(Localizer.getText(52), Command.BACK, 1);
        helpCommand2 = new Command(Localizer.getText(29), Command.BACK, 1);
        confirmCommand = new Command(Localizer.getText(342), Command.BACK, 1);
        aboutCommand = new Command(Localizer.getText(251), Command.OK, 1);
        refreshCommand = new Command(Localizer.getText(244), Command.BACK, 1);
    }

    /**
     * Removes the soft-key commands but leaves extraCommand, callCommand, blockCommand and
     * exitCommand attached, then clears the menu commands too.
     */
    private void clearCommands() {
        removeCommand(closeCommand);
        removeCommand(sendCommand);
        removeCommand(backCommand);
        removeCommand(addCommand);
        removeCommand(okCommand);
        removeCommand(helpCommand);
        removeCommand(cancelCommand);
        removeCommand(disconnectCommand);
        removeCommand(chatCommand);
        removeCommand(friendsCommand);
        removeCommand(cameraCommand);
        removeCommand(photoCommand);
        removeCommand(clearCommand);
        removeCommand(deleteCommand);
        removeCommand(helpCommand2);
        removeCommand(confirmCommand);
        removeCommand(aboutCommand);
        removeCommand(refreshCommand);
        clearMenuCommands();
    }

    /**
     * The search box is emptied before it is shown so earlier input is not reused; extraCommand is
     * recorded as the command in effect.
     */
    private void showTextBox() {
        menuState = 7;
        clearHistory2();
        clearMenuCommands();
        searchBox.setString("");
        display.setCurrent(searchBox);
        activeCommand = extraCommand;
    }

    public final void pushMenu(MenuItem2 menuItem) {
        menuItem.layout();
        dialogStack.addElement(menuItem);
    }

    /**
     * Also sets the global menuState and screenState as a side effect. Callers that pass the
     * current values, as dialPhone and openUrl do, leave the state unchanged and only append the
     * titled item to itemList.
     */
    public final void addEntry(String title, int menu, String cmd, int state, int type, int actionType) {
        menuState = menu;
        screenState = state;
        MenuItem2 newItem = new MenuItem2(type, cmd, false, false);
        newItem.actionType = actionType;
        newItem.setTitle(title);
        itemList.addElement(newItem);
    }

    /**
     * Two-entry page of plain type-1 items, laid out before it is returned.
     */
    private static MenuItem2 buildMenuPage() {
        MenuItem2 menuItem = new MenuItem2(62, Localizer.getText(48), false);
        menuItem.addItem(-1, Localizer.getText(50), (byte) 1, null, 0, false, null);
        menuItem.addItem(-1, Localizer.getText(51), (byte) 1, null, 0, false, null);
        menuItem.layout();
        return menuItem;
    }
    
    public final void refreshList() {
        navigator.refresh();
    }

    /**
     * Clears cached text, contacts, navigator pages, entries and images in one step.
     */
    public final void resetState() {
        Localizer.clearCache();
        contactList.clear();
        navigator.reset();
        activeEntry.resetEntries();
        imageCache.clear();
    }

    /**
     * Resets every contact list and reloads this one before a new session starts, so the session
     * begins with fresh data.
     */
    public final void restart() {
        ContactList.resetAll();
        contactList.reload();
        startSession(true);
    }

    /**
     * Synchronized with resetBusy so the counter and the blink flag change together. The <= 0 test
     * also covers extra releases: from 1 the count drops to 0 and blinking stops; a further
     * release gives -1 and blink stays false.
     */
    public final synchronized void releaseBusy() {
        busyCount--;
        if (busyCount <= 0) {
            blink = false;
        }
    }

    public final synchronized void resetBusy() {
        busyCount = 0;
        blink = false;
    }

    /**
     * Removes the newest queued message; the queue must not be empty, or Vector throws
     * ArrayIndexOutOfBoundsException.
     */
    private void popLastEntry() {
        synchronized (this) {
            optionItems.removeElementAt(optionItems.size() - 1);
        }
    }

    /**
     * Drops a single trailing '\0' from a phone-number box, e.g. "555\0" becomes "555"; only one
     * character is ever removed.
     */
    private void trimTrailingNull() {
        // 3 is TextField.PHONENUMBER
        if (inputBox.getConstraints() == 3 && inputBox.getString().length() > 0
                && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0') {
            inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
        }
    }

    /**
     * False for null or empty text; whitespace alone still counts as text.
     */
    private static boolean hasText(TextBox textBox) {
        if (textBox.getString() == null || textBox.getString().length() <= 0)
            return false;
        return true;
    }

    /**
     * Maps 4→2, 5→3, 6→4, 7→7, 8→6 and everything else to 1; this reverses toWideCode, e.g.
     * toWideCode(toNarrowCode(8)) gives 6 and then 8.
     */
    private static byte toNarrowCode(byte code) {
        switch (code) {
        case 4:
            return 2;
        case 5:
            return 3;
        case 6:
            return 4;
        case 7:
            return 7;
        case 8:
            return 6;
        }
        return 1;
    }

    /**
     * Maps 2→4, 3→5, 4→6, 6→8, 7→7 and all other codes to 1; addResult picks its navigator types
     * with the same mapping.
     */
    public static final byte toWideCode(byte code) {
        switch (code) {
        case 2:
            return 4;
        case 3:
            return 5;
        case 4:
            return 6;
        case 6:
            return 8;
        case 7:
            return 7;
        }
        return 1;
    }

    /**
     * Uses the non-screen variant of the settings list, so the page ends with one checkbox item
     * and no extra plain item.
     */
    private MenuItem2 buildOptionsPage() {
        MenuItem2 menuItem = new MenuItem2(62, Localizer.getText(373), false);
        addSettingItems(menuItem, false);
        menuItem.layout();
        return menuItem;
    }

    /**
     * Gives a label only for menuIndex2 85 to 89 and null for any other value.
     */
    private String getStatusLabel() {
        if (menuIndex2 == 85)
            return Localizer.getText(206);
        else if (menuIndex2 == 86)
            return Localizer.getText(344);
        else if (menuIndex2 == 87)
            return Localizer.getText(141);
        else if (menuIndex2 == 88)
            return Localizer.getText(18);
        else if (menuIndex2 == 89)
            return Localizer.getText(363);
        return null;
    }

    /**
     * Goes through steps 85 to 89 in order. A step fires only when its setting flag is 1,
     * menuIndex2 has not passed it and its condition holds; menuIndex2 then moves to that step and
     * an alert is shown. Example: menuIndex2 86 with no new friends but new gifts, and flag 3 set,
     * moves to 87 and shows alert 6. When no step fires, actionCode becomes 4.
     */
    public final synchronized void checkPendingActions() {
        // Step 85 needs menuIndex2 to be exactly 85 and does not advance it.
        if (getFlag(4) == 1 && menuIndex2 == 85 && audioAllowed) {
            controller.showAlert((short) 206, 2, 1, false);
        } else if (getFlag(5) == 1 && menuIndex2 <= 86 && hasNewFriends) {
            menuIndex2 = 86;
            controller.showAlert((short) 206, 4, 1, false);
        } else if (getFlag(3) == 1 && menuIndex2 <= 87 && hasNewGifts) {
            menuIndex2 = 87;
            controller.showAlert((short) 206, 6, 1, false);
        } else if (getFlag(7) == 1 && menuIndex2 <= 88 && hasNewRequests) {
            menuIndex2 = 88;
            controller.showAlert((short) 206, 3, 1, false);
        } else if (getFlag(21) == 1 && menuIndex2 <= 89 && canMute) {
            menuIndex2 = 89;
            controller.showAlert((short) 206, 7, 1, false);
        } else
            actionCode = 4;
    }

    /**
     * The checkbox style is 1 while Config.active is set and 2 otherwise. Nine fixed rows come
     * first; when isScreen is set, text 145 is added as a flagged item followed by one plain
     * type-1 item, and otherwise it is added as a normal item. The same menuItem is returned.
     */
    private static MenuItem2 addSettingItems(MenuItem2 menuItem, boolean isScreen) {
        byte checkBoxType = Config.active ? (byte) 1 : (byte) 2;
        menuItem.addItem(-1, Localizer.getText(195), checkBoxType, null, -1, true, null);
        menuItem.addItem(-1, Localizer.getText(190), checkBoxType, null, -1, true, null);
        menuItem.addItem(-1, Localizer.getText(128), checkBoxType, null, -1, true, null);
        menuItem.addItem(-1, Localizer.getText(158), checkBoxType, null, -1, false, null);
        menuItem.addItem(-1, Localizer.getText(140), checkBoxType, null, -1, false, null);
        menuItem.addFlaggedItem(-1, Localizer.getText(367), checkBoxType, null, -1, false, null, true);
        menuItem.addItem(-1, Localizer.getText(188), checkBoxType, null, -1, true, null);
        menuItem.addItem(-1, Localizer.getText(44), checkBoxType, null, -1, true, null);
        menuItem.addItem(-1, Localizer.getText(288), checkBoxType, null, -1, true, null);
        if (isScreen) {
            menuItem.addFlaggedItem(-1, Localizer.getText(145), checkBoxType, null, -1, false, null, true);
            menuItem.addItem(-1, Localizer.getText(121), (byte) 1, null, -1, false, null);
        } else
            menuItem.addItem(-1, Localizer.getText(145), checkBoxType, null, -1, false, null);

        return menuItem;
    }

    /**
     * Inserts each item at its own position, clamped to the current end. Example: the target holds
     * 3 items and an item has position 5, so it goes in at index 3. Into an empty target an item
     * goes in at index 0. Items are inserted one by one, so each later position counts the items
     * already added.
     */
    private static MenuItem2 addItemsFrom(MenuItem2 newItem, Vector itemsList) {
        if (itemsList != null && itemsList.size() > 0) {
            for (int i = 0; i < itemsList.size(); i++) {
                MenuItem2 tempItem = (MenuItem2) itemsList.elementAt(i);
                if (newItem.items.size() != 0) {
                    if (tempItem.position > newItem.items.size() - 1)
                        newItem.insertItem(-1, newItem.items.size(), tempItem.label, (byte) 1, null, tempItem.iconId, false, null, false);
                    else
                        newItem.insertItem(-1, tempItem.position, tempItem.label, (byte) 1, null, tempItem.iconId, false, null, false);
                } else
                    newItem.insertItem(-1, 0, tempItem.label, (byte) 1, null, tempItem.iconId, false, null, false);
            }
        }
        return newItem;
    }

    /**
     * Sets the value of the first item on the top page whose label equals tag; later items with
     * the same label are left alone, and no match changes nothing. dialogStack must not be empty.
     */
    private void setItemValue(String tag, String value) {
        MenuItem2 tempItem = (MenuItem2) dialogStack.elementAt(dialogStack.size() - 1);
        for (int i = 0; i < tempItem.items.size(); i++)
            if (((MenuItem2) tempItem.items.elementAt(i)).label.equals(tag)) {
                ((MenuItem2) tempItem.items.elementAt(i)).value = value;
                break;
            }
    }

    /**
     * Does nothing while dialog 922 is showing. With a null itemName the value is shown as text;
     * otherwise only the field name is passed and value is not used.
     */
    final public void setFieldText(String itemName, String value) {
        if (!controller.isShowing((short) 922)) {
            if (itemName == null) {
                controller.showText(value);
            } else
                controller.showField(itemName);
        }
    }

    /**
     * Rebuilds commands only when either key differs by reference. clearCommands also removes the
     * menu commands, and null leaves that side empty.
     */
    private void setSoftKeys(Command left, Command right) {
        if (menuCommands[0] != left || menuCommands[1] != right) {
            clearCommands();
            if (left != null) {
                addCommand(left);
            }
            if (right != null) {
                addCommand(right);
            }
        }
        menuCommands[0] = left;
        menuCommands[1] = right;
    }

    /**
     * Unless wait is set, a full-screen message with text 170 is shown first; the message is
     * always posted.
     */
    public final void showMessage(String msg, boolean wait) {
        if (!wait) {
            showFullScreenMessage(Localizer.getText(170));
        }
        controller.postMessage(msg, false);
    }

    /**
     * lastError works as a latch: the first call made while it is null and Config.active is set
     * stores s and starts the controller, and further calls do nothing until it is null again.
     */
    public final synchronized void beginSession(String s, int type) {
        if (lastError == null && Config.active) {
            lastError = s;
            controller.begin(s, type);
        }
    }

    /**
     * Removing before adding keeps blockCommand from being attached twice to the search box.
     */
    public final void setSendCommandVisible(boolean visible) {
        searchBox.removeCommand(blockCommand);
        if (visible) {
            searchBox.addCommand(blockCommand);
        }
    }

    /**
     * While a dialog or pending screen exists, bit 0x10 is always added; e.g. flags 16 with a
     * dialog gives just 0x10. Integer.MAX_VALUE sets every bit except the sign bit, which is how
     * callers ask for a full redraw.
     */
    public final void requestRedraw(int flags) {
        if (activeDialog != null || pendingScreen != null)
            dirtyFlags |= 0x10;
        dirtyFlags |= flags;
        repaint();
    }

    /**
     * Opens the navigator page with key 2 and selects tab 1 when it is not open yet; otherwise
     * selects the existing page. Then stores 1 under key 17.
     */
    final private void clearHistory() {
        int index = navigator.indexOf(2);
        if (index == -1) {
            navigator.open(2, null, null, true);
            controller.selectTab((byte) 1);
        } else
            navigator.select(index);
        saveIntPair(17, 1);
        clearHistory2();
        requestRedraw(Integer.MAX_VALUE);
    }

    final private void showCompose() {
        // The state code given to the form matches screenState, so both describe the same screen
        // when the next paint runs.
        screenState = 23;
        currentForm = new Contact2(Localizer.getText(158), 23, null, null);
        clearHistory2();
        requestRedraw(Integer.MAX_VALUE);
    }

    final private void showTopics() {
        screenState = 1;
        // The form is built around the current contact selection, read at this moment.
        currentForm = new Contact2(Localizer.getText(372), 1, null, contactList.getSelection());
        clearHistory2();
        requestRedraw(Integer.MAX_VALUE);
    }

    final private void showProfile() {
        screenState = 52;
        currentForm = new Contact2(Localizer.getText(15), 52, null, contactList.getSelection());
        clearHistory2();
        requestRedraw(Integer.MAX_VALUE);
    }

    final private void showDetail(String title) {
        screenState = 57;
        // Like showProfile, but the form also carries the given title.
        currentForm = new Contact2(Localizer.getText(11), 57, title, contactList.getSelection());
        clearHistory2();
        requestRedraw(Integer.MAX_VALUE);
    }

    /**
     * Synchronized with showDialog so activeDialog is never replaced while another dialog is being
     * set up. The canvas is made current before the dialog is shown.
     */
    final private synchronized void showFullScreenMessage(String text) {
        activeDialog = new Contact2(this, 3, text);
        display.setCurrent(this);
        requestRedraw(Integer.MAX_VALUE);
        activeDialog.show();
    }

    /**
     * Style 4 redraws only the dialog bit 16; every other style asks for a full redraw.
     */
    final private synchronized void showDialog(int style, String text) {
        activeDialog = new Contact2(this, style, text);
        display.setCurrent(this);
        if (style == 4)
            requestRedraw(16);
        else
            requestRedraw(Integer.MAX_VALUE);
        activeDialog.show();
    }

    /**
     * Starts a loader only when none exists or the last one has finished; while one is running,
     * the new file is dropped.
     */
    public final void loadSource(byte[] file, String source) {
        if (currentMenu == null || currentMenu.isFinished()) {
            currentMenu = new MenuItem2(file);
            currentMenu.start();
        }
    }

    /**
     * Rebuilds the panel from scratch; every element of intList must be an Integer.
     */
    public final void rebuildList() {
        detailPanel.clearItems();
        for (int i = 0; i < intList.size(); i++)
            detailPanel.addChild(new MenuItem2(((Integer) intList.elementAt(i)).intValue()));
    }

    /**
     * Dismisses alerts 713 and 716 before adding one type-1 alert per entry key; with no entries
     * only the dismissals happen.
     */
    public final void refreshRoster() {
        controller.dismiss((short) 713);
        controller.dismiss((short) 716);
        Vector tempTable = activeEntry.getEntries();
        if (tempTable != null) {
            for (int i = 0; i < tempTable.size(); i++) {
                controller.addAlert(((MenuItem2) tempTable.elementAt(i)).key, (byte) 1);
            }
        }
    }

    /**
     * With a null protocol, Manager returns every content type the device supports; only those
     * containing "audio", such as "audio/amr", are kept, and the previous list is replaced.
     */
    final public void findAudioTypes() {
        String[] tempTypes = Manager.getSupportedContentTypes(null);
        audioTypes = new Vector();
        for (int i = 0; i < tempTypes.length; i++) {
            if (tempTypes[i].indexOf("audio") >= 0) {
                audioTypes.addElement(tempTypes[i]);
            }
        }
    }

    /**
     * Skips the call before screenWidth is first set (still 0) and when the width has not changed,
     * so a change in height alone is also skipped. Example: 240x320 with a 20-pixel bar gives
     * bottomY 300, a chat area of 236x296, ActionItem limits of 232x296 and a contact view 236
     * wide and 296 high.
     */
    protected final void sizeChanged(int w, int h) {
        if (MainCanvas2.screenWidth == 0 || MainCanvas2.screenWidth == getWidth())
            return;
        MainCanvas2.screenWidth = getWidth();
        // bottomY first takes the full height, then loses the bar height on the next line.
        bottomY = MainCanvas2.screenHeight = getHeight();
        bottomY -= bottomBarHeight;

        chatService.width = screenWidth - 4;
        chatService.height = screenHeight - bottomBarHeight - 4;

        ActionItem.maxWidth = screenWidth - 4;
        ActionItem.maxWidth -= 4;
        ActionItem.maxHeight = screenHeight - bottomBarHeight - 4;
        if (chatService != null) {
            chatService.relayout(expanded);
        }
        contactList.viewHeight = bottomY - 4;
        contactList.viewWidth = screenWidth - 4;
        requestRedraw(Integer.MAX_VALUE);
    }

    /**
     * Picks the field key and navigator type from type: 2 and 3 go to types 4 and 5, 4 to 6, 6 to
     * 8, 7 to 7, and anything else to type 1 with field 57.
     */
    private void addResult(String name, byte type) {
        Contact4 temp_con = new Contact4(name, 1, 1, 0);
        switch (type) {
        case 2:
            temp_con.setField(59, name);
            navigator.add(temp_con, 4, 1);
            break;
        case 3:
            temp_con.setField(77, name);
            navigator.add(temp_con, 5, 1);
            break;
        case 4:
            temp_con.setField(75, name);
            navigator.add(temp_con, 6, 1);
            break;
        case 6:
            temp_con.setField(79, name);
            navigator.add(temp_con, 8, 1);
            break;
        case 7:
            temp_con.setField(81, name);
            navigator.add(temp_con, 7, 1);
            break;
        default:
            temp_con.setField(57, name);
            navigator.add(temp_con, 1, 1);
            break;
        }
        clearHistory2();
        requestRedraw(Integer.MAX_VALUE);
    }

    /**
     * The name field is set only for a non-null name; the state always goes in field 1 before the
     * entry is applied.
     */
    private void addStatus(String name, String state) {
        Contact4 temp_con = new Contact4(name, 1, 1, 0);
        if (name != null)
            temp_con.setField(57, name);
        temp_con.setField(1, state);
        clearHistory2();
        applyMenuEntry(temp_con);
        requestRedraw(Integer.MAX_VALUE);
    }

    final public void enqueueMessage(Preferences temp_nv) {
        synchronized (optionItems) {
            optionItems.addElement(temp_nv);
        }
    }

    /**
     * Locked on contactMap so the map and currentItem are updated together; a repeated path
     * replaces the earlier Hashtable entry.
     */
    public final void cacheImage(String path, Image img) {
        synchronized (contactMap) {
            contactMap.put(path, new MenuItem2(1, path, null, Localizer.getText(218), img, null,
                    null));
            currentItem.putImage(Localizer.getText(218), img, path);
        }
    }

    /**
     * Loads the settings on first use and returns a stored value when there is one. Otherwise the
     * default is written back, so it stays fixed. Example: key 5 first read while hasNewFriends is
     * true stores 1, and later calls return 1 even after hasNewFriends turns false. Defaults are 0
     * for the listed keys, 2 for 10 and 15, 12 for key 12 and 1 for all others.
     */
    public static int getFlag(int key) {
        if (cachedSettings == null)
            loadExtras();
        if (cachedSettings.getInt((short) key) != null)
            return cachedSettings.getInt((short) key);
        int flag = 1;
        // defaults for settings that are not stored yet
        switch (key) {
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
        case 17:
        case 18:
        case 21:
            flag = 0;
            break;
        case 5:
            if (hasNewFriends)
                flag = 1;
            else
                flag = 0;
            break;
        case 10:
        case 15:
            flag = 2;
            break;
        case 12:
            flag = 12;
            break;
        default:
            break;
        }
        cachedSettings.put(new MenuItem2((short) key, flag));
        return flag;
    }

    /**
     * Both values are also kept as decimal strings, e.g. 7 and 123 become "7" and "123". Request
     * 420 carries them under keys 1 and 2.
     */
    public final void sendValues(int val1, long val2) {
        lastValueA = "" + val1;
        lastUrl = "" + val2;
        Preferences temp_nv = new Preferences((short) 420);
        temp_nv.put(new MenuItem2((short) 1, val1));
        temp_nv.put(new MenuItem2((short) 2, val2));
        loginState.send(temp_nv);
    }

    /**
     * Links not starting with "http" (so "https" links pass too) are prefixed with account setting
     * 9 and get a square size query. Example: "/p/1" with imageSize 64 becomes the base plus
     * "/p/1?w=64&h=64&a=1&c=1". link must not be null.
     */
    public static String buildImageUrl(String link) {
        if (!link.startsWith("http"))
            return accountSettings.getString((short) 9) + link + "?w=" + MainCanvas2.imageSize + "&h=" + MainCanvas2.imageSize
                    + "&a=1&c=1";
        return link;
    }

    /**
     * Looks for the key followed by a space, e.g. key 12 in "5 a 12 b" gives 4; an empty string
     * gives -1.
     */
    public static int indexOfField(short fieldKey, String temp_sp) {
        if (temp_sp.length() != 0)
            return temp_sp.indexOf(fieldKey + " ");
        return -1;
    }

    /**
     * platformRequest returns true when the application must exit before the call can be made, and
     * only then is it destroyed. A failure adds an error entry of type 21 and keeps the current
     * menu and screen state.
     */
    final public void dialPhone(String temp_str) {
        try {
            if (midlet.platformRequest("tel:" + temp_str))
                midlet.notifyDestroyed();
        } catch (Exception e) {
            addEntry(Localizer.getText(315), menuState, Localizer.getText(120), screenState, 21, -1);
        }
    }

    /**
     * Unlike dialPhone, the application is destroyed after any request that does not throw. A
     * failure adds a type-2 entry whose text includes the exception message.
     */
    private void openUrl(String temp_url) {
        try {
            midlet.platformRequest(temp_url);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            addEntry(Localizer.getText(317) + e.getMessage(), menuState, Localizer.getText(120), screenState, 2, -1);
        }
    }
}
