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

import unnamed.AccountModel;
import unnamed.Browser;
import unnamed.CatalogModel;
import unnamed.CommandContext;
import unnamed.Contact;
import unnamed.Conversation;
import unnamed.Dialog;
import unnamed.Menu;
import unnamed.PageStack;

/**
 * Canvas that turns key presses into actions. The open overlay decides who gets a key first: the
 * contacts dialog, then a form, then a menu. Only when none is open does currentScreen choose the
 * handler. Most state is static so other classes can read it. staticSuperCleaningRoutine resets it
 * when the class unloads.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    private static boolean active;
    private static int lastState;
    private static int counter;
    private static String[] labels;
    private static Conversation conversation;
    private static String cachedUrl;
    private static String cachedName;
    private static String cachedPhone;
    private static Vector choiceItems;
    public static String pendingText;
    public static boolean connected;
    public static int listBottom;
    public static String imageKey;
    public static int boldEllipsisWidth;
    public static boolean fullScreen;
    public static byte displayMode;
    public static Font smallFont;
    public static Graphics screenGraphics;
    public static Hashtable imageCache;
    public static Image backgroundImage;
    public static Conversation defaultSettings;
    public static boolean chatMode;
    public static String statusText;
    public static int loginType;
    public static Font largeFont;
    public static String lastMessage;
    public static Image backgroundImage2;
    public static int canvasWidth;
    public static Conversation contactStore;
    public static boolean dirty;
    public static Font boldFont;
    public static Conversation accountStore;
    public static String caption;
    public static boolean chatActive;
    public static int canvasHeight;
    public static String currentUser;
    public static Conversation activeSettings;
    public static boolean backgroundMode;
    public static int bottomBarTop;
    public static String draftText;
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
    public static String host;
    public static boolean isLocked;
    public static int balance;
    public static String accountName;
    public static int counter2;
    public static String contentType;
    public static boolean failed;
    public static int buttonId;
    public static boolean isHost;
    public static int listLength;
    public static boolean autoRefresh;
    public static int margin;
    public static boolean autoPlay;
    public static int dealerIndex;
    public static int currentScreen;
    public static int phase;
    public static int chipCount;
    public static int cursorState;
    private Command cancelCommand3;
    private int cursorY;
    private int captureStep;
    private Command backCommand;
    private AccountModel accountModel;
    private Dispatcher dispatcher;
    private Command addCommand;
    private TextBox chatInput;
    private Command backCommand2;
    private Menu cardPanel;
    private Command editCommand;
    private Vector historyItems;
    private Command selectCommand;
    private Command confirmCommand2;
    public Dialog contacts;
    public FakeDisplay display;
    public Browser chatPanel;
    public CatalogModel boardController;
    public PageStack deckView;
    public Menu mainMenu;
    public Menu buddyList;
    public Dialog alertPopup;
    public Dialog errorDialog;
    public Vector actionQueue;
    public Vector dialogQueue;

    // Initial values of the static fields, applied when MultiME loads the class.
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.quavovia.Roshan.m");
        chatMode = true;
        buttonId = 12;
        margin = 25;
        displayMode = 1;
        draftText = "";
        pendingTitle = "";
    }

    /**
     * Handles one key press. While contacts is non-null it swallows UP, DOWN, LEFT, RIGHT and
     * FIRE. Digit and pound keys are still checked below. Inside each screen case, a handler that
     * returns false means nothing moved (for example, already at the edge), so no repaint is
     * requested.
     */
    public void __keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        Menu menu = peekMenu();
        Menu form = peekForm();
        // This is read before the switch for every key, not only on screen 48. So deckView and its
        // currentIndex must be valid whenever a key arrives.
        CommandContext command = deckView.getCommandContext(deckView.currentIndex);
        switch (gameAction) {
            case UP:
                if (contacts == null) {
                    if (form == null) {
                        if (menu == null) {
                            switch (currentScreen) {
                                case 6:
                                    // At the top of the page scrollUp returns false, and the key
                                    // falls out with no repaint.
                                    if (deckView.getPage(deckView.currentIndex).scrollUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (mainMenu.moveUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    // These screens always repaint, whether or not the selection
                                    // moved.
                                    boardController.moveUp();
                                    requestRepaint(2);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    errorDialog.scrollUp();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    accountModel.moveUp();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    command.previous();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (chatPanel.scrollUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (buddyList.lineUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (cardPanel.moveUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    // Any screen not listed here scrolls alertPopup.
                                    alertPopup.lineUp();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        // An open menu takes UP ahead of every screen. Only a form or the contacts
                        // dialog is checked before it.
                        menu.selectPrevious();
                        requestRepaint(4);
                        return;
                    }
                    if (form.focusPrevious()) {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            case LEFT:
                // LEFT and RIGHT are ignored while the contacts dialog is open or any dialog is
                // queued.
                if (contacts == null && dialogQueue.isEmpty()) {
                    if (actionQueue.isEmpty()) {
                        // With a single page the arrow keys do nothing here. That includes screens
                        // 7, 47 and 59, whose own left and right moves are inside this check.
                        if (deckView.pages.size() != 1) {
                            switch (currentScreen) {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    // Page navigation uses 1 for LEFT and 2 for RIGHT.
                                    deckView.navigate(1);
                                    return;
                                case 7:
                                    if (mainMenu.moveLeft()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (accountModel.moveLeft()) {
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (cardPanel.moveLeft()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // A menu is popped only when more than one is stacked, so LEFT leaves a lone
                    // open menu in place.
                    if (actionQueue.size() > 1) {
                        popMenu();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                }
                break;
            case RIGHT:
                if (contacts == null && dialogQueue.isEmpty()) {
                    if (actionQueue.isEmpty()) {
                        if (deckView.pages.size() != 1) {
                            switch (currentScreen) {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    deckView.navigate(2);
                                    return;
                                case 7:
                                    if (mainMenu.moveRight()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 17:
                                    // On screen 17, RIGHT opens the chat menu only when the
                                    // selected item has type 3.
                                    if (alertPopup.getItemType(alertPopup.getSelectedIndex()) == 3) {
                                        actionQueue.addElement(buildChatMenu());
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (accountModel.moveRight()) {
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (cardPanel.moveRight()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // With menus stacked, RIGHT on a submenu acts like the backCommand2 command.
                    if (menu != null && menu.isSubmenu()) {
                        commandAction(backCommand2, this);
                        return;
                    }
                }
                break;
            case DOWN:
                if (contacts == null) {
                    if (form == null) {
                        if (menu == null) {
                            switch (currentScreen) {
                                case 6:
                                    if (deckView.getPage(deckView.currentIndex).scrollDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (mainMenu.moveDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    // No repaint is requested here, unlike UP on this screen. The
                                    // repeated key passes true instead of false.
                                    boardController.moveDown(false);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    errorDialog.scrollDown();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    accountModel.moveDown();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    command.next();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (chatPanel.scrollDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (buddyList.lineDown(false)) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (cardPanel.moveDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    alertPopup.lineDown();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        // An open menu takes DOWN ahead of every screen, the same as for UP.
                        menu.selectNext();
                        requestRepaint(4);
                        return;
                    }
                    if (form.focusNext()) {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            case FIRE:
                if (contacts == null) {
                    // While a dialog or menu is queued, FIRE only runs cancelCommand3. It does
                    // nothing when that command is null.
                    if (dialogQueue.isEmpty()) {
                        if (actionQueue.isEmpty()) {
                            if (currentScreen != 10) {
                                if (currentScreen != 48) {
                                    if (currentScreen == 6) {
                                        switch (deckView.getPageType(deckView.currentIndex)) {
                                            case 4:
                                            case 5:
                                                // Page types 4 and 5 need a connection. Offline,
                                                // FIRE runs add and then back, the same as for every
                                                // other page type.
                                                if (Dispatcher.online) {
                                                    if (!deckView.getPage(deckView.currentIndex).confirmed) {
                                                        // An unconfirmed type 4 page goes back, and an
                                                        // unconfirmed type 5 page confirms. A confirmed page
                                                        // of either type selects.
                                                        if (deckView.getPageType(deckView.currentIndex) == 4) {
                                                            commandAction(backCommand, this);
                                                            return;
                                                        }
                                                        commandAction(confirmCommand2, this);
                                                        return;
                                                    }
                                                    commandAction(selectCommand, this);
                                                    // This is break rather than return, but nothing runs
                                                    // after the switch, so the effect is the same.
                                                    break;
                                                }
                                                commandAction(addCommand, this);
                                                commandAction(backCommand2, this);
                                                return;
                                            default:
                                                if (!Dispatcher.online) {
                                                    commandAction(addCommand, this);
                                                    commandAction(backCommand2, this);
                                                    return;
                                                }
                                                commandAction(selectCommand, this);
                                                return;
                                        }
                                        break;
                                    }
                                    if (currentScreen != 55) {
                                        if (currentScreen == 50) {
                                            // A negative selectedIndex means no chat line is
                                            // chosen, and FIRE then does nothing.
                                            if (chatPanel.selectedIndex >= 0) {
                                                commandAction(cancelCommand3, this);
                                                commandAction(backCommand2, this);
                                                return;
                                            }
                                            break;
                                        }
                                        // If the chat input box is not the current displayable,
                                        // FIRE runs cancelCommand3. If it is, FIRE edits only when
                                        // cursorState is 7.
                                        if (display.getCurrent() != chatInput) {
                                            if (cancelCommand3 != null) {
                                                commandAction(cancelCommand3, this);
                                                return;
                                            }
                                            break;
                                        }
                                        if (cursorState == 7) {
                                            commandAction(editCommand, this);
                                            return;
                                        }
                                        break;
                                    }
                                    // Screen 55 acts on FIRE only while online.
                                    if (Dispatcher.online) {
                                        handleSelectedTab();
                                        return;
                                    }
                                    break;
                                }
                                // The add command is skipped if the entry is already added, but
                                // back always runs.
                                if (!command.added) {
                                    commandAction(addCommand, this);
                                }
                                commandAction(backCommand2, this);
                                return;
                            }
                            // On screen 10 the selected entry's type picks the action. Type 0
                            // toggles expansion and type 1 opens its item menu; both work offline.
                            // Types 6, 8 and 7 need Dispatcher.online, and any other type does
                            // nothing.
                            Contact contact = boardController.getEntry(boardController.getSelectedIndex());
                            if (contact.type != 6) {
                                if (contact.type != 1) {
                                    if (contact.type != 0) {
                                        if (contact.type != 8) {
                                            if (contact.type == 7 && Dispatcher.online) {
                                                fetchPage(boardController.getEntry(boardController.getSelectedIndex()).link, null, true, true, null);
                                                return;
                                            }
                                            break;
                                        }
                                        if (Dispatcher.online) {
                                            showPrompt();
                                            return;
                                        }
                                        break;
                                    }
                                    // The new open state is the inverse of the entry's current
                                    // expanded flag.
                                    boardController.setOpen(!contact.expanded, boardController.getSelectedIndex());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                // The item menu is pushed onto actionQueue, so later keys go to it
                                // until it is popped.
                                actionQueue.addElement(createItemMenu(contact, true, false));
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (Dispatcher.online) {
                                // Type 6 fetches the page stored in imageKey, not a link from the
                                // entry itself. Type 7 uses the entry's link.
                                fetchPage(imageKey, null, true, true, null);
                                return;
                            }
                            break;
                        }
                        if (cancelCommand3 != null) {
                            commandAction(cancelCommand3, this);
                            return;
                        }
                        break;
                    }
                    if (cancelCommand3 != null) {
                        commandAction(cancelCommand3, this);
                        return;
                    }
                }
                break;
            default:
                // Digit, star and pound keys reach the screens only when no menu or dialog is
                // queued.
                if (actionQueue.isEmpty() && dialogQueue.isEmpty()) {
                    // Pound opens the options menu only when nothing is open and the screen is
                    // neither 7 nor 59. It is skipped when the options menu has no items.
                    if (keyCode == KEY_POUND && menu == null && form == null && contacts == null && currentScreen != 7 && currentScreen != 59) {
                        if (peekMenu() == null && peekForm() == null && getOptionsMenu().itemCount() != 0) {
                            actionQueue.addElement(getOptionsMenu());
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    if (currentScreen != 10) {
                        if (currentScreen != 48) {
                            if (currentScreen != 7 && currentScreen != 59) {
                                if (currentScreen != 50) {
                                    // On screen 6, keys 9, 3, 1 and 7 go to the current page. The
                                    // page repaints only if its handler reports a change.
                                    if (currentScreen == 6) {
                                        Menu current = deckView.getPage(deckView.currentIndex);
                                        if (keyCode != KEY_NUM9) {
                                            if (keyCode != KEY_NUM3) {
                                                if (keyCode != KEY_NUM1) {
                                                    if (keyCode != KEY_NUM7) {
                                                        // Star also requires contacts to be null. That is
                                                        // not checked for the other keys in this branch.
                                                        if (keyCode == KEY_STAR && actionQueue.size() == 0 && dialogQueue.size() == 0
                                                                && contacts == null) {
                                                            if (current.getKind() != 3) {
                                                                // Each send is guarded by a busy check on its code.
                                                                // A press while that code is busy does nothing, not
                                                                // even the status message.
                                                                if (current.getKind() == 2 && !dispatcher.isBusy((short) 754)) {
                                                                    showMessage(TextResources.get(264));
                                                                    // The count is cast to byte, so a count above 127
                                                                    // wraps. For example, 200 is sent as -56.
                                                                    dispatcher.sendItem(current.itemId, (byte) current.getCount());
                                                                    return;
                                                                }
                                                                break;
                                                            }
                                                            if (!dispatcher.isBusy((short) 707)) {
                                                                showMessage(TextResources.get(176));
                                                                dispatcher.send((short) 707, current.itemId);
                                                                return;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (current.handleKey7()) {
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                    break;
                                                }
                                                if (current.handleKey1()) {
                                                    requestRepaint(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                break;
                                            }
                                            if (current.handleKey3()) {
                                                requestRepaint(Integer.MAX_VALUE);
                                                return;
                                            }
                                            break;
                                        }
                                        if (current.handleKey9()) {
                                            requestRepaint(Integer.MAX_VALUE);
                                            return;
                                        }
                                        break;
                                    }
                                    // On screen 55, keys 3 and 9 page the buddy list, and keys 1
                                    // and 7 jump to the first or last item. Any key on this screen
                                    // then requests a full repaint, including keys with no
                                    // handler.
                                    if (currentScreen == 55) {
                                        if (keyCode != KEY_NUM3) {
                                            if (keyCode != KEY_NUM9) {
                                                if (keyCode != KEY_NUM1) {
                                                    if (keyCode == KEY_NUM7 && buddyList.lastItem()) {
                                                        requestRepaint(2);
                                                    }
                                                } else if (buddyList.firstItem()) {
                                                    requestRepaint(2);
                                                }
                                            } else {
                                                buddyList.nextPage();
                                            }
                                        } else {
                                            buddyList.previousPage();
                                        }
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                }
                                // Screen 50 passes keys 9, 3, 7 and 1 to chatPanel without
                                // requesting a repaint here.
                                if (keyCode == KEY_NUM9) {
                                    chatPanel.handleKey9();
                                    return;
                                }
                                if (keyCode == KEY_NUM3) {
                                    chatPanel.handleKey3();
                                    return;
                                }
                                if (keyCode != KEY_NUM1) {
                                    if (keyCode == KEY_NUM7) {
                                        chatPanel.handleKey7();
                                        return;
                                    }
                                    break;
                                }
                                chatPanel.handleKey1();
                                return;
                            }
                            // Screens 7 and 59 both page mainMenu with keys 9 and 3. A repaint
                            // follows only if the page actually moved.
                            if (keyCode != KEY_NUM9) {
                                if (keyCode == KEY_NUM3 && mainMenu.scrollPageUp()) {
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            }
                            if (mainMenu.scrollPageDown()) {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        // Screen 48 handles only keys 9 and 3, through the current page's command
                        // context.
                        if (keyCode != KEY_NUM9) {
                            if (keyCode == KEY_NUM3) {
                                command.handleKey3();
                                return;
                            }
                            break;
                        }
                        command.handleKey9();
                        return;
                    }
                    // Screen 10 passes keys 3, 9, 1 and 7 to boardController, with no repaint from
                    // here.
                    if (keyCode == KEY_NUM3) {
                        boardController.handleKey3();
                        return;
                    }
                    if (keyCode != KEY_NUM9) {
                        if (keyCode != KEY_NUM1) {
                            if (keyCode == KEY_NUM7) {
                                boardController.handleKey7();
                                return;
                            }
                            break;
                        }
                        boardController.handleKey1();
                        return;
                    }
                    boardController.handleKey9();
                    return;
                }
                // A menu is queued but no dialog. current is used without a null check, so this
                // path relies on peekMenu returning a menu whenever actionQueue holds one.
                if (dialogQueue.isEmpty()) {
                    Menu current = peekMenu();
                    if (keyCode != KEY_NUM9) {
                        if (keyCode != KEY_NUM3) {
                            // Pound activates the menu only when the top menu belongs to screen
                            // 47.
                            if (keyCode == KEY_POUND && current.screenId == 47) {
                                activateMenu();
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        current.menuPageUp();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    current.menuPageDown();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                break;
        }
    }

    /**
     * Handles a held key. Only the four arrow keys repeat; every other key returns at once. Most
     * repeats are passed on to __keyPressed, but some screens stop at the edges so the selection
     * does not wrap or overshoot.
     */
    public void __keyRepeated(int keyCode) {
        int gameAction = getGameAction(keyCode);
        Menu menu = peekMenu();
        Menu form = peekForm();
        if (gameAction != UP && gameAction != DOWN) {
            // LEFT and RIGHT repeat only on screens 7 and 59, and only with no dialog, form or
            // menu open.
            if (gameAction != RIGHT && gameAction != LEFT || contacts != null || form != null || menu != null) {
                return;
            }
            switch (currentScreen) {
                case 7:
                case 59:
                    break;
                default:
                    return;
            }
        } else {
            if (contacts != null) {
                return;
            }
            // With a form open, UP and DOWN skip the checks below and repeat through the final
            // __keyPressed call.
            if (form == null) {
                if (menu == null) {
                    switch (currentScreen) {
                        case 10:
                            if (gameAction == UP) {
                                // Repeating UP stops at the first entry on screen 10.
                                if (boardController.getSelectedIndex() != 0) {
                                    __keyPressed(keyCode);
                                    return;
                                }
                                return;
                            }
                            if (gameAction == DOWN) {
                                // Repeating DOWN passes true, where a single press passes false.
                                boardController.moveDown(true);
                                return;
                            }
                            return;
                        case 48:
                            __keyPressed(keyCode);
                            return;
                        case 55:
                            if (gameAction != UP) {
                                // Repeating DOWN stops once nothing is left to scroll or
                                // lineDown(true) makes no move.
                                if (gameAction == DOWN && buddyList.scrollRemaining() != 0 && buddyList.lineDown(true)) {
                                    requestRepaint(2);
                                    return;
                                }
                                return;
                            }
                            // Repeating UP stops at the top of the list.
                            if (buddyList.scrollOffset() != 0) {
                                __keyPressed(keyCode);
                                return;
                            }
                            return;
                        default:
                            __keyPressed(keyCode);
                            return;
                    }
                }
                // Stop repeating at the first and last menu entries.
                if (gameAction == UP && menu.selectedIndex == 0 || gameAction == DOWN && menu.selectedIndex == menu.items.size() - 1) {
                    return;
                }
                __keyPressed(keyCode);
                return;
            }
        }
        // This is reached by a form repeating UP or DOWN, and by LEFT or RIGHT on screens 7 and
        // 59.
        __keyPressed(keyCode);
    }

    /**
     * Releases go to MultiME.globalKeyReleased instead of being handled here. The matching
     * __keyReleased does nothing.
     */
    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {}

    // Resets all static state when MultiME unloads the class.
    public static void staticSuperCleaningRoutine() {
        // These are Java default values, not the initial values set in staticClinitSuperClone. For
        // example, chatMode becomes false, buttonId 0, margin 0 and draftText null until that
        // routine runs again.
        active = false;
        lastState = 0;
        counter = 0;
        labels = null;
        conversation = null;
        cachedUrl = null;
        cachedName = null;
        cachedPhone = null;
        choiceItems = null;
        pendingText = null;
        connected = false;
        listBottom = 0;
        imageKey = null;
        boldEllipsisWidth = 0;
        fullScreen = false;
        displayMode = 0;
        smallFont = null;
        screenGraphics = null;
        imageCache = null;
        backgroundImage = null;
        defaultSettings = null;
        chatMode = false;
        statusText = null;
        loginType = 0;
        largeFont = null;
        lastMessage = null;
        backgroundImage2 = null;
        canvasWidth = 0;
        contactStore = null;
        dirty = false;
        boldFont = null;
        accountStore = null;
        caption = null;
        chatActive = false;
        canvasHeight = 0;
        currentUser = null;
        activeSettings = null;
        backgroundMode = false;
        bottomBarTop = 0;
        draftText = null;
        contentBottom = 0;
        hasFile = false;
        pendingTitle = null;
        contentWidth = 0;
        active2 = false;
        errorMessage = null;
        ellipsisWidth = 0;
        connected2 = false;
        languageCode = null;
        pageCounterWidth = 0;
        hasGames = false;
        cardCount = 0;
        gameOver = false;
        host = null;
        isLocked = false;
        balance = 0;
        accountName = null;
        counter2 = 0;
        contentType = null;
        failed = false;
        buttonId = 0;
        isHost = false;
        listLength = 0;
        autoRefresh = false;
        margin = 0;
        autoPlay = false;
        dealerIndex = 0;
        currentScreen = 0;
        phase = 0;
        chipCount = 0;
        cursorState = 0;
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased, so it never fails at runtime, and the throwable is thrown
        // unchanged. The method never returns normally. Its return type lets a caller write "throw
        // rethrow$(e)".
        throw (T) thrown;
    }
}
