/*
 * Turns key presses and held keys into actions on whatever the canvas currently shows, and holds
 * the static state the rest of the class shares. __keyPressed first maps the key to a game action,
 * then gives priority in a fixed order: an open activeDialog takes direction and fire keys, then
 * the top modal, then the top screen on itemStack, and only then the screen chosen by
 * currentScreen. Many branches end by calling commandAction with one of the stored Command
 * objects, so keys and menu commands share one path. __keyRepeated decides which held keys repeat
 * and sends those to __keyPressed. Two static routines set and clear the shared statics.
 */
package com.quavovia.Roshan;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.AlertBox;
import unnamed.AlertManager;
import unnamed.ChatDialog;
import com.quavovia.Roshan.ChatSession;
import unnamed.ChatStore;
import unnamed.ContactEntry;
import unnamed.Downloader;
import unnamed.MenuItem;
import unnamed.SettingsStore;

// This excerpt of the ChatCanvas class holds its key handling and the shared state it
// reads and changes. Some members used here but declared elsewhere in the class:
//   public static synchronized void saveSetting(int, int)
//   public static final boolean saveSessionState(int, long)
//   public static Image loadCachedImage(String, boolean)
//   public final boolean cacheResource(String, byte[])
//   private static SettingsStore loadDefaultConfig(String)
//   public static SettingsStore loadSettings(boolean)
//   public final boolean saveConfig(SettingsStore)
//   private void showEditor()
//   private MenuItem currentPage()
//   public final void requestRepaint(int)
//   private synchronized void showInfoScreen(String)
//   public final void clearScreenStack()
//   private void popScreen()
//   public final MenuItem getTopScreen()
//   private MenuItem getTopModal()
//   private MenuItem buildAccountMenu()
//   private void processCurrentContact()
//   public final void commandAction(Command, Displayable)
public final class ChatCanvas extends Canvas implements CommandListener, Runnable, PublicKeys
{
    private static boolean initialized;
    private static int frameCount;
    private static int tickCount;
    private static String[] labels;
    private static SettingsStore defaultConfig;
    private static String versionName;
    private static String platformName;
    private static String deviceName;
    private static Vector pendingEvents;
    public static String sessionId;
    public static boolean loggedIn;
    public static int userId;
    public static String homeUrl;          // opened from contact list entries of type 6
    public static int unreadCount;
    public static boolean soundEnabled;
    public static byte cacheVersion;
    public static Font smallFont;
    public static Graphics offscreenGraphics;
    public static Hashtable imageCache;
    public static Image logoImage;
    public static SettingsStore settings;
    public static boolean showPictures;
    public static String userName;
    public static int statusCode;
    public static Font mediumFont;
    public static String lastInput;
    public static Image backgroundImage;
    public static int fontHeight;
    public static SettingsStore userSettings;
    public static boolean vibrateEnabled;
    public static Font largeFont;
    public static SettingsStore themeSettings;
    public static String statusMessage;
    public static boolean showPresence;
    public static int selectedIndex;
    public static String displayName;
    public static SettingsStore accountSettings;
    public static boolean showTimestamps;
    public static int scrollOffset;
    public static String inputText;
    public static int retryCount;
    public static boolean autoLogin;
    public static String searchText;
    public static int titleHeight;
    public static boolean fullScreen;
    public static String languageCode;
    public static int menuHeight;
    public static boolean repaintPending;
    public static String lastError;
    public static int headerHeight;
    public static boolean keyLocked;
    public static int footerHeight;
    public static boolean paused;
    public static String buildText;
    public static boolean running;
    public static int presenceStatus;
    public static String chatTitle;
    public static int contentHeight;
    public static String welcomeText;
    public static boolean hasPointer;
    public static int lineHeight;
    public static boolean scrolling;
    public static int iconSize;
    public static boolean connecting;
    public static int dialogHeight;
    public static boolean dirty;
    public static int softkeyHeight;
    public static int currentScreen;        // id of the screen shown on the canvas
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Checked by fire while messageBox is the current displayable: only the value 7 sends
     * textOkCommand.
     */
    public static int textBoxMode;
    /**
     * May be null; fire checks for null before using it on stacked screens and on screens without
     * their own fire branch.
     */
    private Command selectCommand;
    private int pointerX;
    private int pointerY;
    private Command acceptCommand;
    private Downloader downloadTask;
    /**
     * Used by the star key on screen 6, both to send requests and to ask whether a request is
     * still waiting.
     */
    private ServerConnection connection;
    private Command closeCommand;
    private TextBox messageBox;            // text message input box
    private Command backCommand;
    /**
     * Moved by the four direction keys on screen 59.
     */
    private MenuItem chatPanel;
    private Command textOkCommand;
    private Vector queuedItems;
    private Command viewCommand;
    private Command rejectCommand;
    /**
     * While set, __keyPressed ignores every direction and fire key and __keyRepeated drops every
     * held key.
     */
    public AlertBox activeDialog;
    public FakeDisplay display;           // the custom display
    public AlertManager alertManager;
    public ChatSession session;
    public ChatStore chatStore;
    /**
     * Used by all four directions on screen 7, and by the 9 and 3 keys on screens 7 and 59.
     */
    public MenuItem chatScreen;
    /**
     * The list that screen 55 moves, pages and jumps through.
     */
    public MenuItem contactList2;
    public AlertBox activeForm;
    public AlertBox errorAlert;
    public Vector itemStack;            // stack of items, used for modal forms
    /**
     * When non-empty, left, right, digits, star and pound are ignored, and fire runs
     * selectCommand.
     */
    public Vector modalStack;
    public int columnCount;

    /**
     * Registers the class with MultiME first, then sets the statics whose starting value is not
     * the zero, false or null default.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("com.quavovia.Roshan.h");
        showPictures = true;
        lineHeight = 12;
        dialogHeight = 25;
        cacheVersion = 1;
        inputText = "";
        searchText = "";
    }

    /***************************************************************************
    * @method    __keyPressed
    * @param     key key that was pressed
    *
    * Handle any key events for the active form (local or modal)
    **************************************************************************/
    public void __keyPressed(int key)
    {
        // A device may map a digit key to one of the five actions handled below; such a key then
        // acts as that action and never reaches the default branch, so the digit shortcuts there
        // only see keys with no such mapping.
        int action = getGameAction(key);

        MenuItem screen    = getTopScreen();
        MenuItem modal     = getTopModal();
        // Looked up once up front from the current tab index; the screen 48 branches of up, down,
        // fire and the digit keys all act on this dialog.
        ChatDialog dialog = chatStore.getDialog(chatStore.currentIndex);

        switch (action)
        {
        case UP:
            // An open dialog takes no navigation, so up does nothing while it is shown.
            if (activeDialog != null)
            {
                break;
            }
            // A modal scrolls instead of anything below it, and requestRepaint(8) is asked for
            // only when scrollUp reports that it moved.
            if (modal != null)
            {
                if (modal.scrollUp())
                {
                    requestRepaint(8);
                }
                break;
            }
            // With no modal, the top stacked screen moves its focus and always asks for
            // requestRepaint(4), whether or not the focus changed.
            if (screen != null)
            {
                screen.focusPrevious();
                requestRepaint(4);
                break;
            }
            // Only when nothing is stacked does currentScreen pick the target. Most targets return
            // whether they moved and no repaint is asked for when they return false.
            switch (currentScreen)
            {
            case 6:
                if (chatStore.getScreen(chatStore.currentIndex).lineUp())
                {
                    requestRepaint(2);
                }
                break;

            case 7:
                if (chatScreen.moveUp())
                {
                    requestRepaint(2);
                }
                break;

            case 10:
                this.session.moveUp();
                requestRepaint(2);
                break;

            // Three screen ids share errorAlert as the list that moves.
            case 18:
            case 36:
            case 49:
                errorAlert.moveUp();
                requestRepaint(Integer.MAX_VALUE);
                break;

            case 47:
                downloadTask.moveUp();
                requestRepaint(Integer.MAX_VALUE);
                break;

            case 48:
                dialog.scrollUp();
                requestRepaint(2);
                break;

            case 50:
                if (alertManager.moveUp())
                {
                    requestRepaint(2);
                }
                break;

            case 55:
                if (contactList2.selectPrevious())
                {
                    requestRepaint(2);
                }
                break;

            case 59:
                if (chatPanel.moveUp())
                {
                    requestRepaint(2);
                }
                break;

            // Any other screen id is handled through activeForm, so activeForm must be set
            // whenever such a screen is current.
            default:
                activeForm.selectPrevious();
                requestRepaint(Integer.MAX_VALUE);
            }
            break;

        case LEFT:
            // Horizontal keys are ignored while a dialog or any modal is open, whether or not that
            // modal could move sideways.
            if (activeDialog != null || !modalStack.isEmpty())
            {
                break;
            }
            if (!itemStack.isEmpty())
            {
                // Left pops only when at least two screens are stacked, so the bottom one cannot
                // be removed with this key; with exactly one stacked screen, nothing happens.
                if (itemStack.size() > 1)
                {
                    popScreen();
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;
            }
            // With a single dialog there is no other tab; because this check comes before the
            // switch, screens 7, 47 and 59 also skip their horizontal moves in that case.
            if (chatStore.dialogs.size() == 1)
            {
                break;
            }
            switch (currentScreen)
            {
            case 6:
            case 10:
            case 48:
            case 50:
            case 55:
                // moveTab gets 1 for left here and 2 for right in the right branch.
                chatStore.moveTab(1);
                break;

            case 7:
                if (chatScreen.moveLeft())
                {
                    requestRepaint(2);
                }
                break;

            case 47:
                if (downloadTask.moveLeft())
                {
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;

            case 59:
                if (chatPanel.moveLeft())
                {
                    requestRepaint(2);
                }
                break;

            default:
                break;
            }
            break;

        case RIGHT:
            if (activeDialog != null || !modalStack.isEmpty())
            {
                break;
            }
            if (!itemStack.isEmpty())
            {
                // Right on a stacked screen runs the back command, but only when that screen
                // reports closesOnRight; right never pushes a new screen here.
                if (screen != null && screen.closesOnRight())
                {
                    commandAction(backCommand, this);
                }
                break;
            }
            if (chatStore.dialogs.size() == 1)
            {
                break;
            }
            switch (currentScreen)
            {
            case 6:
            case 10:
            case 48:
            case 50:
            case 55:
                chatStore.moveTab(2);
                break;

            case 7:
                if (chatScreen.moveRight())
                {
                    requestRepaint(2);
                }
                break;

            case 17:
                // On screen 17 right pushes the account menu as a new stacked screen, but only
                // when the selected activeForm item has type 3.
                if (activeForm.getItemType(activeForm.getSelectedIndex()) == 3)
                {
                    itemStack.addElement(buildAccountMenu());
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;

            case 47:
                if (downloadTask.moveRight())
                {
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;

            case 59:
                if (chatPanel.moveRight())
                {
                    requestRepaint(2);
                }
                break;

            default:
                break;
            }
            break;

        // Follows the up branch with the same order of checks, calling the matching down methods.
        case DOWN:
            if (activeDialog != null)
            {
                break;
            }
            if (modal != null)
            {
                if (modal.scrollDown())
                {
                    requestRepaint(8);
                }
                break;
            }
            if (screen != null)
            {
                screen.focusNext();
                requestRepaint(4);
                break;
            }
            switch (currentScreen)
            {
            case 6:
                if (chatStore.getScreen(chatStore.currentIndex).lineDown())
                {
                    requestRepaint(2);
                }
                break;

            case 7:
                if (chatScreen.moveDown())
                {
                    requestRepaint(2);
                }
                break;

            case 10:
                // Passes false to moveDown, where __keyRepeated passes true; this branch itself
                // asks for no repaint.
                this.session.moveDown(false);
                break;

            case 18:
            case 36:
            case 49:
                errorAlert.moveDown();
                requestRepaint(Integer.MAX_VALUE);
                break;

            case 47:
                downloadTask.moveDown();
                requestRepaint(Integer.MAX_VALUE);
                break;

            case 48:
                dialog.scrollDown();
                requestRepaint(2);
                break;

            case 50:
                if (alertManager.moveDown())
                {
                    requestRepaint(2);
                }
                break;

            case 55:
                // Passes false to selectNext; held keys use selectNext(true) through
                // __keyRepeated.
                if (contactList2.selectNext(false))
                {
                    requestRepaint(2);
                }
                break;

            case 59:
                if (chatPanel.moveDown())
                {
                    requestRepaint(2);
                }
                break;

            default:
                activeForm.selectNext();
                requestRepaint(Integer.MAX_VALUE);
            }
            break;

        case FIRE:
            if (activeDialog != null)
            {
                break;
            }
            // With any stacked screen or modal, fire always means the select command, and is
            // skipped when that command is null.
            if (!modalStack.isEmpty() || !itemStack.isEmpty())
            {
                if (selectCommand != null)
                {
                    commandAction(selectCommand, this);
                }
                break;
            }
            if (currentScreen == 10)
            {
                // On screen 10 the type of the selected entry picks the action; types other than
                // 0, 1, 6, 7 and 8 do nothing.
                ContactEntry entry = this.session.getEntry(this.session.getSelectedIndex());
                if (entry.type == 6)
                {
                    // Types 6, 7 and 8 act only while ServerConnection.connected is set; types 0
                    // and 1 also work without a connection.
                    if (ServerConnection.connected)
                    {
                        openPage(homeUrl, null, true, true, null);
                    }
                }
                else if (entry.type == 1)
                {
                    // Type 1 pushes a contact menu built for this entry onto itemStack.
                    itemStack.addElement(buildContactMenu(entry, true, false));
                    requestRepaint(Integer.MAX_VALUE);
                }
                else if (entry.type == 0)
                {
                    // toggle the selected group open or closed
                    this.session.setExpanded(!entry.expanded, this.session.getSelectedIndex());
                    requestRepaint(Integer.MAX_VALUE);
                }
                else if (entry.type == 8)
                {
                    if (ServerConnection.connected)
                    {
                        showEditor();
                    }
                }
                else if (entry.type == 7 && ServerConnection.connected)
                {
                    // Type 7 opens the link of the selected entry itself, where type 6 always
                    // opens homeUrl.
                    openPage(this.session.getEntry(this.session.getSelectedIndex()).link, null, true, true, null);
                }
            }
            else if (currentScreen == 48)
            {
                // Close runs first and is skipped when the dialog is already closed; back runs in
                // both cases.
                if (!dialog.closed)
                {
                    commandAction(closeCommand, this);
                }
                commandAction(backCommand, this);
            }
            else if (currentScreen == 6)
            {
                // While connected, chat types 4 and 5 with an inactive screen answer with accept
                // for 4 and reject for 5, and an active screen of any type is viewed. For example
                // type 4 inactive sends acceptCommand, type 5 active sends viewCommand. Without a
                // connection every type is closed and then left with back.
                switch (chatStore.getType(chatStore.currentIndex))
                {
                case 4:
                case 5:
                    if (ServerConnection.connected)
                    {
                        if (!chatStore.getScreen(chatStore.currentIndex).active)
                        {
                            if (chatStore.getType(chatStore.currentIndex) == 4)
                            {
                                commandAction(acceptCommand, this);
                            }
                            else
                            {
                                commandAction(rejectCommand, this);
                            }
                        }
                        else
                        {
                            commandAction(viewCommand, this);
                        }
                    }
                    else
                    {
                        commandAction(closeCommand, this);
                        commandAction(backCommand, this);
                    }
                    break;

                default:
                    if (!ServerConnection.connected)
                    {
                        commandAction(closeCommand, this);
                        commandAction(backCommand, this);
                    }
                    else
                    {
                        commandAction(viewCommand, this);
                    }
                }
            }
            else if (currentScreen == 55)
            {
                if (ServerConnection.connected)
                {
                    processCurrentContact();
                }
            }
            else if (currentScreen == 50)
            {
                // A negative selectedIndex means nothing is chosen and fire is ignored; otherwise
                // select runs first and then back.
                if (alertManager.selectedIndex >= 0)
                {
                    commandAction(selectCommand, this);
                    commandAction(backCommand, this);
                }
            }
            else if (display.getCurrent() != messageBox)
            {
                if (selectCommand != null)
                {
                    commandAction(selectCommand, this);
                }
            }
            else if (textBoxMode == 7)
            {
                commandAction(textOkCommand, this);
            }
            break;

        default:
            // Keys without a handled game action, mostly digits, star and pound. With nothing
            // stacked they act per screen; with only itemStack in use they page its top screen;
            // with a modal open they do nothing.
            if (itemStack.isEmpty() && modalStack.isEmpty())
            {
                // Pound opens the current page as a stacked screen when nothing covers the canvas,
                // except on screens 7 and 59. An empty page is not pushed, and pound ends here
                // either way.
                if (key == KEY_POUND && screen == null && modal == null && activeDialog == null
                        && currentScreen != 7 && currentScreen != 59)
                {
                    if (getTopScreen() == null && getTopModal() == null
                            && currentPage().getItemCount() != 0)
                    {
                        itemStack.addElement(currentPage());
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    break;
                }

                // On screen 10 the digits 1, 3, 7 and 9 go to the session, which does its own
                // repainting if any.
                if (currentScreen == 10)
                {
                    if (key == KEY_NUM3)
                    {
                        this.session.handleKey3();
                    }
                    else if (key == KEY_NUM9)
                    {
                        this.session.handleKey9();
                    }
                    else if (key == KEY_NUM1)
                    {
                        this.session.handleKey1();
                    }
                    else if (key == KEY_NUM7)
                    {
                        this.session.handleKey7();
                    }
                }
                else if (currentScreen == 48)
                {
                    if (key == KEY_NUM9)
                    {
                        dialog.pageDown();
                    }
                    else if (key == KEY_NUM3)
                    {
                        dialog.pageUp();
                    }
                }
                else if (currentScreen == 7 || currentScreen == 59)
                {
                    // Screens 7 and 59 both use chatScreen here: 9 scrolls to the end and 3 to the
                    // start, repainting only when the call reports a change.
                    if (key == KEY_NUM9)
                    {
                        if (chatScreen.scrollToEnd())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    else if (key == KEY_NUM3 && chatScreen.scrollToStart())
                    {
                        requestRepaint(Integer.MAX_VALUE);
                    }
                }
                else if (currentScreen == 50)
                {
                    if (key == KEY_NUM9)
                    {
                        alertManager.handleKey9();
                    }
                    else if (key == KEY_NUM3)
                    {
                        alertManager.handleKey3();
                    }
                    else if (key == KEY_NUM1)
                    {
                        alertManager.handleKey1();
                    }
                    else if (key == KEY_NUM7)
                    {
                        alertManager.handleKey7();
                    }
                }
                else if (currentScreen == 6)
                {
                    // The chat screen of the current tab handles 1, 3, 7 and 9 and returns whether
                    // a repaint is needed.
                    MenuItem item = chatStore.getScreen(chatStore.currentIndex);
                    if (key == KEY_NUM9)
                    {
                        if (item.handleKey9())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    else if (key == KEY_NUM3)
                    {
                        if (item.handleKey3())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    else if (key == KEY_NUM1)
                    {
                        if (item.handleKey1())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    else if (key == KEY_NUM7)
                    {
                        if (item.handleKey7())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    else if (key == KEY_STAR && itemStack.size() == 0 && modalStack.size() == 0
                            && activeDialog == null)
                    {
                        // Star sends a request for the open chat based on its type: type 3 sends
                        // 707 with chatId, type 2 calls sendRequest with chatId and the subtype.
                        // Each is skipped while the connection still waits on its code, 707 for
                        // type 3 or 754 for type 2, so repeated presses do not send again. The
                        // info screen is shown before sending.
                        if (item.getChatType() == 3)
                        {
                            if (!connection.isWaiting((short) 707))
                            {
                                showInfoScreen(Strings.get(176));
                                connection.send((short) 707, item.chatId);
                            }
                        }
                        else if (item.getChatType() == 2 && !connection.isWaiting((short) 754))
                        {
                            showInfoScreen(Strings.get(264));
                            connection.sendRequest(item.chatId, (byte) item.getChatSubtype());
                        }
                    }
                }
                else if (currentScreen == 55)
                {
                    // 1 and 7 repaint with 2 when the jump moved, and the full repaint below then
                    // runs for every key that reaches this screen's branch.
                    if (key == KEY_NUM3)
                    {
                        contactList2.pageUp();
                    }
                    else if (key == KEY_NUM9)
                    {
                        contactList2.pageDown();
                    }
                    else if (key == KEY_NUM1)
                    {
                        if (contactList2.jumpToFirst())
                        {
                            requestRepaint(2);
                        }
                    }
                    else if (key == KEY_NUM7)
                    {
                        if (contactList2.jumpToLast())
                        {
                            requestRepaint(2);
                        }
                    }
                    requestRepaint(Integer.MAX_VALUE);
                }
            }
            else if (modalStack.isEmpty())
            {
                // Only itemStack is in use here and the result is used without a null check, so
                // getTopScreen must return a screen whenever itemStack is non-empty. Pound on a
                // screen whose screenId is 47 empties the whole stack.
                MenuItem top = getTopScreen();
                if (key == KEY_NUM9)
                {
                    top.pageForward();
                    requestRepaint(Integer.MAX_VALUE);
                }
                else if (key == KEY_NUM3)
                {
                    top.pageBack();
                    requestRepaint(Integer.MAX_VALUE);
                }
                else if (key == KEY_POUND && top.screenId == 47)
                {
                    clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                }
            }
            break;
        }
    }

    /**
     * Decides which held keys repeat, then reuses __keyPressed for them so a repeat moves exactly
     * like a press.
     */
    public void __keyRepeated(int key)
    {
        int action = getGameAction(key);
        MenuItem screen    = getTopScreen();
        MenuItem modal     = getTopModal();

        // Only the four directions can repeat; fire, digits, star and pound fail the tests below
        // and return early.
        if (action != UP && action != DOWN)
        {
            // left and right only repeat on the chat screens
            if (action != RIGHT && action != LEFT || activeDialog != null || modal != null || screen != null)
            {
                return;
            }
            if (currentScreen != 7 && currentScreen != 59)
            {
                return;
            }
        }
        else
        {
            // Held up and down are dropped while a dialog is open; with a modal they go straight
            // to __keyPressed without any edge check.
            if (activeDialog != null)
            {
                return;
            }
            if (modal == null)
            {
                if (screen == null)
                {
                    switch (currentScreen)
                    {
                    case 10:
                        // On screen 10 up repeats only while the selection is past the first
                        // entry, so at index 0 it stops. Down calls moveDown(true) directly
                        // instead of going through __keyPressed.
                        if (action == UP)
                        {
                            if (session.getSelectedIndex() != 0)
                            {
                                __keyPressed(key);
                            }
                            return;
                        }
                        if (action == DOWN)
                        {
                            session.moveDown(true);
                        }
                        return;

                    case 48:
                        // Screen 48 repeats both directions without any limit.
                        __keyPressed(key);
                        return;

                    case 55:
                        if (action != UP)
                        {
                            // On screen 55 down advances with selectNext(true) only while
                            // getRowsBelow is not zero, and up stops at index 0.
                            if (action == DOWN && contactList2.getRowsBelow() != 0
                                    && contactList2.selectNext(true))
                            {
                                requestRepaint(2);
                            }
                            return;
                        }
                        if (contactList2.getSelectedIndex() != 0)
                        {
                            __keyPressed(key);
                        }
                        return;

                    default:
                        __keyPressed(key);
                        return;
                    }
                }
                // stop repeating at the first and the last item
                if (action == UP && screen.selectedIndex == 0
                        || action == DOWN && screen.selectedIndex == screen.items.size() - 1)
                {
                    return;
                }
            }
        }
        // Reached for left and right on screens 7 and 59, for up and down under a modal, and for a
        // stacked screen whose selection is not at an edge.
        __keyPressed(key);
    }

    /**
     * Released keys are passed to MultiME.globalKeyReleased together with this canvas;
     * __keyReleased below does nothing.
     */
    public void keyReleased(int key)
    {
        MultiME.globalKeyReleased(this, key);
    }

    public void __keyReleased(int key) { }

    /**
     * Puts every static field back to its zero, false or null default, including the ones
     * staticClinitSuperClone sets. Until that routine runs again, showPictures is false,
     * lineHeight, dialogHeight and cacheVersion are zero, and inputText and searchText are null.
     * Instance fields are left unchanged.
     */
    public static void staticSuperCleaningRoutine()
    {
        initialized = false;
        frameCount = 0;
        tickCount = 0;
        labels = null;
        defaultConfig = null;
        versionName = null;
        platformName = null;
        deviceName = null;
        pendingEvents = null;
        sessionId = null;
        loggedIn = false;
        userId = 0;
        homeUrl = null;
        unreadCount = 0;
        soundEnabled = false;
        cacheVersion = 0;
        smallFont = null;
        offscreenGraphics = null;
        imageCache = null;
        logoImage = null;
        settings = null;
        showPictures = false;
        userName = null;
        statusCode = 0;
        mediumFont = null;
        lastInput = null;
        backgroundImage = null;
        fontHeight = 0;
        userSettings = null;
        vibrateEnabled = false;
        largeFont = null;
        themeSettings = null;
        statusMessage = null;
        showPresence = false;
        selectedIndex = 0;
        displayName = null;
        accountSettings = null;
        showTimestamps = false;
        scrollOffset = 0;
        inputText = null;
        retryCount = 0;
        autoLogin = false;
        searchText = null;
        titleHeight = 0;
        fullScreen = false;
        languageCode = null;
        menuHeight = 0;
        repaintPending = false;
        lastError = null;
        headerHeight = 0;
        keyLocked = false;
        footerHeight = 0;
        paused = false;
        buildText = null;
        running = false;
        presenceStatus = 0;
        chatTitle = null;
        contentHeight = 0;
        welcomeText = null;
        hasPointer = false;
        lineHeight = 0;
        scrolling = false;
        iconSize = 0;
        connecting = false;
        dialogHeight = 0;
        dirty = false;
        softkeyHeight = 0;
        currentScreen = 0;
        screenWidth = 0;
        screenHeight = 0;
        textBoxMode = 0;
    }

    /**
     * Casts the given Throwable to the type parameter T and throws it. Because T is inferred at
     * the call site, a checked exception can leave a method that does not declare it. The method
     * always throws, so the RuntimeException return type is never produced and only lets a caller
     * write it after throw.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
