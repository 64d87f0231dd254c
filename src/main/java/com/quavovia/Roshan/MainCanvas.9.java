package com.quavovia.Roshan;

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

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Canvas that also serves as command listener for itself and for the forms and text boxes it
 * shows. Much of its state is static, and almost every action reads currentScreen and cursorState
 * together.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    private static boolean suspended;
    private static int lastKeyCode;
    /**
     * Fields of the last page result. They stay set after the result is handled, because the done
     * and new commands read index 1 later.
     */
    private static String[] resultFields;
    private static unnamed.Conversation savedSettings;
    /**
     * pendingName and pendingTitle are filled by the number pickers and by text input, and
     * submitted on screen 17. The form scan resets both to null before reading the fields.
     */
    private static String pendingName;
    private static String pendingTitle;
    /**
     * Mobile numbers of kind-1 contacts that have one, rebuilt each time the contact picker opens.
     */
    private static Vector contactNumbers;
    public static String errorText;
    public static boolean imOnline6;
    public static int errorCode;
    public static String infoUrl;
    public static int listIndex;
    public static boolean imConfigured3;
    public static byte networkMode;
    public static Font defaultFont;
    public static Graphics screenGraphics;
    public static Hashtable imageCache;
    public static Image displayPicture;
    public static unnamed.Conversation accountStore;
    public static boolean soundOn;
    public static String statusText;
    public static int connectionType;
    public static Font boldFont;
    public static String messageStyle;
    public static Image logoImage;
    public static int savedIndex;
    public static unnamed.Conversation defaultSettings;
    public static boolean imOnline2;
    public static Font largeFont;
    public static unnamed.Conversation localeSettings;
    public static String lastUrl;
    public static boolean imOnline4;
    public static String currentText;
    public static unnamed.Conversation activeSettings;
    public static boolean imOnline3;
    public static int retryCount;
    public static String draftText;
    public static boolean imOnline7;
    public static String secondDraftText;
    public static int scrollOffset;
    public static boolean imConfigured2;
    public static String pendingMessage;
    public static int tickCount;
    public static boolean imConfigured4;
    public static String versionText;
    public static int frameCount;
    public static boolean imConfigured6;
    public static int keyState;
    public static boolean imConfigured7;
    public static String targetName;
    public static boolean reconnectPending;
    public static int listCount;
    public static int messageCount;
    public static String lastStatusText;
    public static boolean deliveryOptionEnabled;
    public static int pageCount;
    public static boolean sessionActive;
    public static int itemCount;
    public static int keyCode;
    /**
     * Selects the screen that commands and painting act on.
     */
    public static int currentScreen;
    public static int selectedItem;
    /**
     * Records what a pending text box, dialog or upload is for. The submit and confirm paths
     * switch on it.
     */
    public static int cursorState;
    private Command cancelCommand2;
    /**
     * The chat that a photo picked from a page should be sent to, looked up again when the result
     * arrives.
     */
    private int savedChatType;
    private boolean capturing;
    private int pendingOption;
    private int captureStep;
    private boolean userConfirmed;
    /**
     * One-shot flag: the next disconnecting confirmation only clears it.
     */
    private boolean suppressStatus;
    private Command backCommand;
    private AppHost midlet;
    private unnamed.AccountModel accountModel;
    private unnamed.CameraCapture cameraCapture;
    private unnamed.Menu savedMenu;
    private TextBox inputBox;
    private Thread workerThread;
    private EventDispatcher dispatcher;
    private Command addCommand;
    private TextBox chatInput;
    private Command cancelCommand;
    private Command backCommand2;
    private unnamed.Menu styleMenu;
    private Command editCommand;
    private Command changeCommand;
    private Command exitCommand;
    private Command refreshCommand;
    private Command deleteCommand;
    private Command doneCommand;
    private Command newCommand;
    private Command acceptCommand;
    private Command dismissCommand;
    private Command closeCommand;
    private Vector pendingRequests;
    private String savedChatId;
    private Command homeCommand;
    private Vector historyItems;
    private Command showChatCommand;
    private Command pickerCommand;
    private Vector pendingItems;
    private Command insertNameCommand;
    private Command openLinkCommand;
    private Command chatInfoCommand;
    private Command confirmCommand2;
    public unnamed.Conversation optionStore;
    public unnamed.Dialog activeDialog;
    public long lastUpdate;
    public Form captureForm;
    public FakeDisplay display;
    public unnamed.Contact selectedContact;
    public unnamed.ChatPanel chatPanel;
    public unnamed.CatalogModel boardController;
    public unnamed.PageStack deckView;
    public unnamed.Menu mainMenu;
    public unnamed.Contact activeContact;
    public unnamed.Menu roomMenu;
    public unnamed.Dialog alertPopup;
    public unnamed.Dialog secondaryDialog;
    /**
     * Menus are appended at the end. The entry just before the last one is read as the parent of
     * the top menu.
     */
    public Vector actionQueue;
    /**
     * Receives one menu for each form that failed validation.
     */
    public Vector errorMenus;
    /**
     * Notices handled from index 0 and removed once acknowledged.
     */
    public Vector blockedUsers;
    public boolean alternateMode;
    public boolean reconnecting;
    public boolean paused;
    /**
     * 1 and 0 select labels 293 and 147 in the settings menu; saved as setting 11.
     */
    public int textMode = 1;
    public boolean visible;
    public int currentPresence;
    public boolean hidden;
    /**
     * 99 when the field valued 184 is checked, 1 when it is not.
     */
    public int alertLevel;
    /**
     * Id of the IM account picked last (85 to 89). The setup, credential and label-108 paths
     * branch on it.
     */
    public int host;
    public int lineCount;
    public boolean refreshPending;
    public boolean initialised;

    /**
     * Single handler for every command on this canvas and on the forms and text boxes it shows.
     * Commands are matched by identity against the Command fields. Most paths finish with
     * setRefreshDelay(Integer.MAX_VALUE); the paths that return earlier leave the refresh delay as
     * it was.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // When previewCommandAction returns true, the command is taken as handled and nothing
        // below runs.
        if (!MultiME.previewCommandAction(this, command, displayable)) {
            if (command != closeCommand) {
                if (command != acceptCommand) {
                    if (command != dismissCommand) {
                        if (command != showChatCommand) {
                            if (command != pickerCommand) {
                                if (command != insertNameCommand) {
                                    if (command == homeCommand) {
                                        // Inserts mainMenu's selected text followed by a space.
                                        // When chatInput passes isValidInput, the selection goes
                                        // right after the current contents with no space before
                                        // it, so "hi " and ":)" give "hi :) ". Otherwise the
                                        // selection replaces the contents. A blank selection
                                        // returns without changing anything.
                                        String text = chatInput.getString();
                                        String newText;
                                        if (isValidInput(chatInput)) {
                                            if (mainMenu.getSelectedText() == null || mainMenu.getSelectedText().trim().length() == 0) {
                                                return;
                                            }
                                            newText = text.concat(new StringBuffer().append(mainMenu.getSelectedText()).append(" ")
                                                    .toString());
                                        } else {
                                            newText = new StringBuffer().append(mainMenu.getSelectedText()).append(" ").toString();
                                            if (newText.trim().length() == 0) {
                                                return;
                                            }
                                        }
                                        // The current page is shown again before chatInput becomes
                                        // current.
                                        deckView.showPage(deckView.current);
                                        setRefreshDelay(Integer.MAX_VALUE);
                                        chatInput.setString(newText);
                                        display.setCurrent(chatInput);
                                        return;
                                    }
                                    if (command == doneCommand) {
                                        // doneCommand depends on cursorState. 51 acknowledges the
                                        // head notice with 1, 62 quits, and 108 opens the help
                                        // page. Any other state fetches the top screen's string 5
                                        // and navigates back.
                                        if (cursorState != 51) {
                                            if (cursorState != 62) {
                                                // Screen 48 with cursorState 32 is the state that
                                                // result code "4" leaves behind; done opens
                                                // resultFields[1] inside the app.
                                                if (currentScreen == 48 && cursorState == 32) {
                                                    openUrl(resultFields[1]);
                                                    return;
                                                }
                                                if (cursorState != 108) {
                                                    fetchPage(peekScreen().getString((short) 5), null, true, true, null);
                                                    popForm();
                                                    navigateBack();
                                                    return;
                                                }
                                                openUrl("http://www.chatservice.example/sites/index.php?c=help&v=wap&a=apn");
                                                popForm();
                                                clearPopups();
                                                return;
                                            }
                                            midlet.quit();
                                            return;
                                        }
                                        // blockedUsers is consumed from index 0. Each path that
                                        // acknowledges the head entry removes it afterwards, so
                                        // the next notice moves to index 0. These cursorState 51
                                        // paths call elementAt(0) without a size check, so
                                        // cursorState 51 must only be set while blockedUsers holds
                                        // an entry.
                                        this.dispatcher.acknowledgeNotice((byte) 1, ((unnamed.Menu) blockedUsers.elementAt(0)).noticeId);
                                        blockedUsers.removeElementAt(0);
                                        popForm();
                                        setRefreshDelay(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == newCommand) {
                                        if (cursorState != 51) {
                                            // newCommand in the same state hands resultFields[1]
                                            // to platformRequest. An exception shows its message
                                            // in an error dialog instead of propagating.
                                            if (currentScreen == 48 && cursorState == 32) {
                                                try {
                                                    midlet.platformRequest(resultFields[1]);
                                                } catch (Exception ex) {
                                                    showErrorDialog(new StringBuffer().append(ResourceStrings.get(317)).append(ex.getMessage())
                                                            .toString(), cursorState, ResourceStrings.get(120), currentScreen, 2, -1);
                                                }
                                            } else if (cursorState != 108) {
                                                // Under cursorState 108 newCommand only pops the
                                                // form; other states also navigate back.
                                                navigateBack();
                                            }
                                            popForm();
                                            setRefreshDelay(Integer.MAX_VALUE);
                                            return;
                                        }
                                        // New acknowledges the head notice with 0, where done uses
                                        // 1.
                                        this.dispatcher.acknowledgeNotice((byte) 0, ((unnamed.Menu) blockedUsers.elementAt(0)).noticeId);
                                        blockedUsers.removeElementAt(0);
                                        popForm();
                                        setRefreshDelay(Integer.MAX_VALUE);
                                        return;
                                    }
                                    // The canvas becomes current before the capture starts in mode
                                    // 1.
                                    if (command == deleteCommand) {
                                        cameraCapture.mode = 1;
                                        display.setCurrent(this);
                                        cameraCapture.start();
                                        setRefreshDelay(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == chatInfoCommand) {
                                        showChatInfo();
                                        return;
                                    }
                                    if (command == confirmCommand2) {
                                        // The chat item opens only when the current page is of
                                        // type 5.
                                        if (deckView.getPageType(deckView.current) == 5) {
                                            openItem(deckView.getChat(deckView.current).chatId, true);
                                        }
                                        setRefreshDelay(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == refreshCommand) {
                                        refreshAll();
                                        setRefreshDelay(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == backCommand) {
                                        switch (currentScreen) {
                                            // On screen 6, back closes the current page.
                                            case 6:
                                                deckView.closePage(deckView.current);
                                                break;
                                            case 7:
                                                currentScreen = 6;
                                                display.setCurrent(chatInput);
                                                setRefreshDelay(Integer.MAX_VALUE);
                                                break;
                                            // Screen 18 returns to the screen stored in
                                            // alertPopup.
                                            case 18:
                                                currentScreen = this.alertPopup.returnScreen;
                                                break;
                                            case 36:
                                                currentScreen = 30;
                                                break;
                                            // Both capture screens end on screen 6. The camera is
                                            // stopped after the canvas is current again and before
                                            // its reference is cleared; the account model is
                                            // simply dropped.
                                            case 45:
                                            case 47:
                                                if (currentScreen != 47) {
                                                    if (currentScreen == 45) {
                                                        display.setCurrent(this);
                                                        cameraCapture.stop();
                                                        cameraCapture = null;
                                                    }
                                                } else {
                                                    accountModel = null;
                                                }
                                                currentScreen = 6;
                                                deckView.showPage(deckView.current);
                                                break;
                                            case 59:
                                                currentScreen = 6;
                                                display.setCurrent(chatInput);
                                                break;
                                            default:
                                                break;
                                        }
                                        setRefreshDelay(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == addCommand) {
                                        // While connecting but not yet logged in, only the status
                                        // menu is offered, whatever the screen.
                                        if (!EventDispatcher.loggedIn && this.dispatcher.connecting) {
                                            actionQueue.addElement(buildStatusMenu());
                                        } else if (currentScreen != 6) {
                                            if (currentScreen != 10) {
                                                if (currentScreen == 48) {
                                                    // The screen-48 menu starts with one item for the
                                                    // page's content type: 278 for types 2 and 6, 106
                                                    // for 3, 4 and 8, and 73 for 7. The context's own
                                                    // entries come next, then items 244, 373 and 76.
                                                    unnamed.Menu pageMenu = new unnamed.Menu(38, ResourceStrings.get(191), false);
                                                    unnamed.CommandContext context = deckView.getContext(deckView.current);
                                                    switch (context.getContentType()) {
                                                        case 2:
                                                        case 6:
                                                            pageMenu.addFlaggedItem(-1, ResourceStrings.get(278), (byte) 1, null, -1, false, null, true);
                                                            break;
                                                        case 3:
                                                        case 4:
                                                        case 8:
                                                            pageMenu.addFlaggedItem(-1, ResourceStrings.get(106), (byte) 1, null, -1, false, null, true);
                                                            break;
                                                        case 7:
                                                            pageMenu.addFlaggedItem(-1, ResourceStrings.get(73), (byte) 1, null, -1, false, null, true);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    unnamed.Menu contextMenu = context.getMenu();
                                                    if (contextMenu != null) {
                                                        for (int index = 0; index < contextMenu.getItemCount(); index++) {
                                                            unnamed.Menu entry = (unnamed.Menu) contextMenu.items.elementAt(index);
                                                            pageMenu.addEntry(entry.link, entry.value, entry.checked);
                                                        }
                                                        // The page menu takes the context menu's title when
                                                        // there is one.
                                                        pageMenu.setTitle(contextMenu.getTitle());
                                                    }
                                                    pageMenu.addItem(-1, ResourceStrings.get(244), (byte) 1, null, -1, false, null);
                                                    pageMenu.addItem(-1, ResourceStrings.get(373), (byte) 1, null, -1, true, null);
                                                    pageMenu.addItem(-1, ResourceStrings.get(76), (byte) 1, null, -1, false, null);
                                                    pageMenu.layout();
                                                    actionQueue.addElement(pageMenu);
                                                } else if (currentScreen == 50) {
                                                    // A negative chatPanel selection means nothing is
                                                    // selected, and the menu is built for that case.
                                                    if (chatPanel.selection < 0) {
                                                        actionQueue.addElement(buildChatPanelMenu(false));
                                                    } else {
                                                        actionQueue.addElement(buildChatPanelMenu(true));
                                                    }
                                                } else if (currentScreen == 55) {
                                                    actionQueue.addElement(buildPanelMenu());
                                                }
                                            } else {
                                                // On screen 10 the menu depends on the selected
                                                // entry's kind. Kinds without a case push nothing.
                                                unnamed.Contact contact = boardController.getContact(boardController.getSelectedIndex());
                                                switch (contact.kind) {
                                                    case 0:
                                                        actionQueue.addElement(buildFriendMenu(contact));
                                                        break;
                                                    case 1:
                                                        actionQueue.addElement(buildContactMenu(contact, false, false));
                                                        break;
                                                    case 6:
                                                        actionQueue.addElement(buildPhoneMenu());
                                                        break;
                                                    case 7:
                                                        actionQueue.addElement(buildRoomMenu());
                                                        break;
                                                    case 8:
                                                        actionQueue.addElement(buildProfileMenu());
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        } else {
                                            actionQueue.addElement(buildChatMenu());
                                        }
                                        setRefreshDelay(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == cancelCommand) {
                                        unnamed.Menu topMenu = peekMenu();
                                        unnamed.Menu topForm = peekForm();
                                        // Cancel closes the innermost layer first: an active
                                        // dialog, then a current text box, then the top form, then
                                        // the top menu. Only when none of these is present does it
                                        // act on the screen itself.
                                        if (activeDialog == null) {
                                            if (display.getCurrent() != inputBox && display.getCurrent() != chatInput) {
                                                if (topForm == null) {
                                                    if (topMenu == null) {
                                                        // An open choice field (type 12, checked) is
                                                        // collapsed before any screen-level cancel takes
                                                        // effect.
                                                        if (this.alertPopup.getFieldType(this.alertPopup.getFocus()) == 12
                                                                && this.alertPopup.isChecked(this.alertPopup.getFocus())) {
                                                            this.alertPopup.setChecked(this.alertPopup.getFocus(), false);
                                                            this.alertPopup.closeField(this.alertPopup.getFocus());
                                                            setRefreshDelay(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                        if (currentScreen != 14 && currentScreen != 30) {
                                                            switch (currentScreen) {
                                                                case 1:
                                                                case 57:
                                                                    deckView.showPage(deckView.current);
                                                                    break;
                                                                case 13:
                                                                    // Screen 13 returns to 54 when record "25" exists
                                                                    // and to 49 when it does not.
                                                                    if (readRecord("25") == null) {
                                                                        currentScreen = 49;
                                                                        break;
                                                                    }
                                                                    currentScreen = 54;
                                                                    break;
                                                                case 40:
                                                                    currentScreen = 41;
                                                                    break;
                                                                case 43:
                                                                    currentScreen = 49;
                                                                    break;
                                                                case 47:
                                                                    accountModel.state = 0;
                                                                    accountModel.imageData = null;
                                                                    accountModel.statusText = ResourceStrings.get(238);
                                                                    break;
                                                                case 48:
                                                                    deckView.getContext(deckView.current).menuOpen = false;
                                                                    break;
                                                                case 52:
                                                                    currentScreen = 10;
                                                                    break;
                                                                case 54:
                                                                    currentScreen = 15;
                                                                    break;
                                                                default:
                                                                    deckView.showPage(deckView.current);
                                                                    break;
                                                            }
                                                        } else {
                                                            currentScreen = 15;
                                                            popForm();
                                                            setRefreshDelay(Integer.MAX_VALUE);
                                                        }
                                                    } else {
                                                        // A type-24 menu restores lineCount to 2, and a
                                                        // type-28 menu over a page of type 7 returns to
                                                        // screen 48 before the menu is popped.
                                                        switch (topMenu.type) {
                                                            case 24:
                                                                lineCount = 2;
                                                                break;
                                                            case 28:
                                                                if (deckView.getPageType(deckView.current) == 7) {
                                                                    currentScreen = 48;
                                                                }
                                                                break;
                                                            case 45:
                                                                // cursorState 44 marks a pending name insert.
                                                                // Clearing it here means a later pick from the
                                                                // participant menu runs the action path instead of
                                                                // inserting a name.
                                                                if (cursorState == 44) {
                                                                    cursorState = -1;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        popMenu();
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                    }
                                                } else {
                                                    switch (topForm.styleId) {
                                                        case 40:
                                                            // Cancelling the form with styleId 40 ends capturing
                                                            // and sets captureStep to 9.
                                                            captureStep = 9;
                                                            capturing = false;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Screen 17 pops two forms, the second by the common
                                                    // popForm below. Screen 47 drops accountModel and
                                                    // returns to screen 6.
                                                    if (currentScreen != 17) {
                                                        if (currentScreen == 47) {
                                                            accountModel = null;
                                                            currentScreen = 6;
                                                            deckView.showPage(deckView.current);
                                                        }
                                                    } else {
                                                        popForm();
                                                    }
                                                    popForm();
                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                }
                                            } else {
                                                switch (cursorState) {
                                                    // Cancelling the number prompt of the two-step send
                                                    // goes back to the text prompt (length 160) with
                                                    // draftText restored, or empty when there is no
                                                    // draft.
                                                    case 2:
                                                        {
                                                            String title = ResourceStrings.get(301);
                                                            String initialText;
                                                            if (draftText != null) {
                                                                initialText = draftText;
                                                            } else {
                                                                initialText = "";
                                                            }
                                                            showTextInput(title, initialText, 160, 0, 1);
                                                            return;
                                                        }
                                                    case 5:
                                                        // Cancelling the text prompt of the number-first
                                                        // flow reopens the number prompt under cursorState 4
                                                        // with phone constraint 3.
                                                        showTextInput(ResourceStrings.get(199), "", 320, 3, 4);
                                                        return;
                                                    case 6:
                                                        currentScreen = 17;
                                                        break;
                                                    case 13:
                                                        currentScreen = 41;
                                                        break;
                                                    case 15:
                                                        currentScreen = 40;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (currentScreen == 7 || currentScreen == 59) {
                                                    deckView.showPage(deckView.current);
                                                }
                                                display.setCurrent(this);
                                                setRefreshDelay(Integer.MAX_VALUE);
                                            }
                                        } else {
                                            closeDialog();
                                            // After the dialog closes, the dispatcher's pending
                                            // request is cancelled as well.
                                            this.dispatcher.cancelRequest();
                                            setRefreshDelay(Integer.MAX_VALUE);
                                        }
                                        setRefreshDelay(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (command == backCommand2) {
                                        // On dialog screens 57, 30, 52 and 1 this command opens or
                                        // closes the focused choice field. When the field is
                                        // already open, the highlighted option is confirmed first.
                                        // An option with no value and caption 90 then opens the
                                        // group-name prompt under cursorState 0, whose submit
                                        // calls createGroup.
                                        if (currentScreen == 57 || currentScreen == 30 || currentScreen == 52 || currentScreen == 1) {
                                            unnamed.Menu field = (unnamed.Menu) this.alertPopup.fields.elementAt(this.alertPopup.getFocus());
                                            if (this.alertPopup.isChecked(this.alertPopup.getFocus())) {
                                                unnamed.Menu option = (unnamed.Menu) field.items.elementAt(field.choice);
                                                this.alertPopup.confirmChoice(this.alertPopup.getFocus());
                                                if (option.value == null && option.caption.equals(ResourceStrings.get(90))) {
                                                    cursorState = 0;
                                                    showTextInput(ResourceStrings.get(138), "", 320, 0, cursorState);
                                                }
                                            }
                                            unnamed.Dialog dialog = this.alertPopup;
                                            int focus = this.alertPopup.getFocus();
                                            boolean expand;
                                            if (!this.alertPopup.isChecked(this.alertPopup.getFocus())) {
                                                expand = true;
                                            } else {
                                                expand = false;
                                            }
                                            // The toggle runs after any confirm, so an open field
                                            // closes and a closed one opens.
                                            dialog.setChecked(focus, expand);
                                            setRefreshDelay(Integer.MAX_VALUE);
                                            return;
                                        }
                                        if (currentScreen != 59) {
                                            unnamed.Menu menu = peekMenu();
                                            unnamed.CommandContext context = deckView.getContext(deckView.current);
                                            // An open context menu on the current page takes
                                            // priority; this press only closes it.
                                            if (context != null && context.menuOpen) {
                                                context.closeMenu();
                                                context.menuOpen = false;
                                                setRefreshDelay(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // With nothing in actionQueue there is no menu to act
                                            // on, so this returns before menu is used.
                                            if (actionQueue.isEmpty()) {
                                                setRefreshDelay(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // Separator rows do nothing.
                                            if (!menu.isSeparator(menu.cursor)) {
                                                String label = menu.getLabel(menu.cursor);
                                                switch (menu.type) {
                                                    case 8:
                                                        if (cursorState == 33) {
                                                            showMessage(ResourceStrings.get(238));
                                                            this.dispatcher.assignContactGroup(activeContact.id, menu.getId(menu.cursor));
                                                        }
                                                        clearPopups();
                                                        break;
                                                    case 9:
                                                        // changePresence receives the new id and the old
                                                        // currentPresence, so currentPresence may only be
                                                        // updated after the call.
                                                        this.dispatcher.changePresence(menu.getId(menu.cursor), currentPresence);
                                                        currentPresence = menu.getId(menu.cursor);
                                                        clearPopups();
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    case 10:
                                                        if (!label.equals(ResourceStrings.get(145))) {
                                                            if (menu.getUrl(menu.cursor) != null) {
                                                                showPrompt(menu.getUrl(menu.cursor), (unnamed.CommandContext) null);
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            break;
                                                        }
                                                        showMessage(ResourceStrings.get(264));
                                                        this.dispatcher.requestPage(1);
                                                        return;
                                                    case 25:
                                                        // Menu type 25 lists chat targets, and the item id
                                                        // is the target passed to openChat.
                                                        deckView.openChat(activeContact, menu.getId(menu.cursor), 1);
                                                        clearPopups();
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    case 27:
                                                        // Menu type 27 lists IM accounts, and host keeps the
                                                        // item id for later commands. Ids 85, 86, 87, 88 and
                                                        // 89 lead to the setup pages for types 2, 4, 6, 3
                                                        // and 7. Label 108 and the credential confirmation
                                                        // under cursorState 30 use the same ids.
                                                        host = menu.getId(menu.cursor);
                                                        lineCount = 2;
                                                        // Label 294 sends action 206 with argument 1 for
                                                        // each configured type that is offline. Label 295
                                                        // sends action 302 for each configured type that is
                                                        // online. Both walk the types in the order 2, 4, 6,
                                                        // 3, 7.
                                                        if (!menu.getLabel(menu.cursor).equals(ResourceStrings.get(294))) {
                                                            if (menu.getLabel(menu.cursor).equals(ResourceStrings.get(295))) {
                                                                if (imConfigured2 && imOnline2) {
                                                                    this.dispatcher.sendImAction((short) 302, 2, -1, false);
                                                                }
                                                                if (imConfigured4 && imOnline4) {
                                                                    this.dispatcher.sendImAction((short) 302, 4, -1, false);
                                                                }
                                                                if (imConfigured6 && imOnline6) {
                                                                    this.dispatcher.sendImAction((short) 302, 6, -1, false);
                                                                }
                                                                if (imConfigured3 && imOnline3) {
                                                                    this.dispatcher.sendImAction((short) 302, 3, -1, false);
                                                                }
                                                                if (imConfigured7 && imOnline7) {
                                                                    this.dispatcher.sendImAction((short) 302, 7, -1, false);
                                                                }
                                                                clearPopups();
                                                            } else if (!menu.getLabel(menu.cursor).equals(ResourceStrings.get(14))) {
                                                                // For other labels, an unconfigured account opens
                                                                // its setup page and a configured one opens the IM
                                                                // menu. Label 14 opens the account list instead.
                                                                if (host != 85) {
                                                                    if (host != 86) {
                                                                        if (host != 87) {
                                                                            if (host != 88) {
                                                                                if (host == 89) {
                                                                                    if (!imConfigured7) {
                                                                                        fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/im/setup/%s/?v=midlet", "7"),
                                                                                                null), null, true, true, null);
                                                                                    } else {
                                                                                        actionQueue.addElement(buildImMenu());
                                                                                    }
                                                                                }
                                                                            } else if (!imConfigured3) {
                                                                                fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/im/setup/%s/?v=midlet", "3"),
                                                                                        null), null, true, true, null);
                                                                            } else {
                                                                                actionQueue.addElement(buildImMenu());
                                                                            }
                                                                        } else if (!imConfigured6) {
                                                                            fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/im/setup/%s/?v=midlet", "6"),
                                                                                    null), null, true, true, null);
                                                                        } else {
                                                                            actionQueue.addElement(buildImMenu());
                                                                        }
                                                                    } else if (!imConfigured4) {
                                                                        fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/im/setup/%s/?v=midlet", "4"),
                                                                                null), null, true, true, null);
                                                                    } else {
                                                                        actionQueue.addElement(buildImMenu());
                                                                    }
                                                                } else if (!imConfigured2) {
                                                                    fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/im/setup/%s/?v=midlet", "2"), null),
                                                                            null, true, true, null);
                                                                } else {
                                                                    actionQueue.addElement(buildImMenu());
                                                                }
                                                            } else {
                                                                actionQueue.addElement(buildImListMenu(false, ResourceStrings.get(14)));
                                                            }
                                                        } else {
                                                            if (imConfigured2 && !imOnline2) {
                                                                this.dispatcher.sendImAction((short) 206, 2, 1, false);
                                                            }
                                                            if (imConfigured4 && !imOnline4) {
                                                                this.dispatcher.sendImAction((short) 206, 4, 1, false);
                                                            }
                                                            if (imConfigured6 && !imOnline6) {
                                                                this.dispatcher.sendImAction((short) 206, 6, 1, false);
                                                            }
                                                            if (imConfigured3 && !imOnline3) {
                                                                this.dispatcher.sendImAction((short) 206, 3, 1, false);
                                                            }
                                                            if (imConfigured7 && !imOnline7) {
                                                                this.dispatcher.sendImAction((short) 206, 7, 1, false);
                                                            }
                                                            clearPopups();
                                                        }
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    case 28:
                                                        // Menu type 28 chooses the photo source. 130 opens
                                                        // the camera on screen 45 and 129 starts
                                                        // accountModel on screen 47. 131 opens a picker
                                                        // page: the display-picture one when cursorState is
                                                        // 55, the current-chat one otherwise. Other labels
                                                        // return without a refresh.
                                                        if (!menu.getLabel(menu.cursor).equals(ResourceStrings.get(130))) {
                                                            if (!menu.getLabel(menu.cursor).equals(ResourceStrings.get(129))) {
                                                                if (menu.getLabel(menu.cursor).equals(ResourceStrings.get(131))) {
                                                                    // cursorState 55 marks the display-picture flow. It
                                                                    // opens a different picker page, and the result
                                                                    // handler stores the link as the display picture
                                                                    // instead of sending it.
                                                                    if (cursorState != 55) {
                                                                        // savedChatType and savedChatId remember the chat
                                                                        // the photo is meant for. Type 4 is keyed by chatId
                                                                        // and every other type by the peer name, which is
                                                                        // the pair findPage receives when the result comes
                                                                        // back.
                                                                        savedChatType = deckView.getPageType(deckView.current);
                                                                        if (savedChatType == 4) {
                                                                            savedChatId = deckView.getChat(deckView.current).chatId;
                                                                        } else {
                                                                            savedChatId = deckView.getChat(deckView.current).getPeerName();
                                                                        }
                                                                        fetchPage(ResourceStrings.buildUrl("/sendFromPhoto/?v=midlet", null), null,
                                                                                true, true, null);
                                                                        return;
                                                                    }
                                                                    fetchPage(ResourceStrings.buildUrl("/setDisplayFromPhotos/?v=midlet", null),
                                                                            null, true, true, null);
                                                                    return;
                                                                }
                                                                return;
                                                            }
                                                            currentScreen = 47;
                                                            clearPopups();
                                                            accountModel = new unnamed.AccountModel(this);
                                                            accountModel.mode = 0;
                                                            accountModel.start();
                                                            setRefreshDelay(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                        // Setting up the camera form can throw. On failure
                                                        // the canvas and current page are restored and an
                                                        // error dialog is shown, so captureForm is never
                                                        // left current.
                                                        try {
                                                            currentScreen = 45;
                                                            clearPopups();
                                                            captureForm = new Form(ResourceStrings.get(130));
                                                            ((Displayable) captureForm).addCommand(deleteCommand);
                                                            ((Displayable) captureForm).addCommand(backCommand);
                                                            ((Displayable) captureForm).setCommandListener(this);
                                                            // CameraCapture is created after the form's commands
                                                            // are attached and before the form is shown.
                                                            // deleteCommand on that form later starts it in mode
                                                            // 1, and backCommand stops it.
                                                            cameraCapture = new unnamed.CameraCapture(this);
                                                            display.setCurrent(captureForm);
                                                            setRefreshDelay(Integer.MAX_VALUE);
                                                            return;
                                                        } catch (Exception ex) {
                                                            display.setCurrent(this);
                                                            deckView.showPage(deckView.current);
                                                            showErrorDialog(ResourceStrings.get(318), cursorState, ResourceStrings.get(120), 6, 2, -1);
                                                            setRefreshDelay(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                    case 29:
                                                        {
                                                            String optionLabel = menu.getLabel(menu.cursor);
                                                            String optionUrl = menu.getUrl(menu.cursor);
                                                            // Menu type 29 is the chat options menu. Items with
                                                            // a URL are opened with a query naming the chat;
                                                            // items without one are dispatched by label.
                                                            if (optionUrl == null) {
                                                                if (!optionLabel.equals(ResourceStrings.get(342))) {
                                                                    if (!optionLabel.equals(ResourceStrings.get(292))) {
                                                                        if (!optionLabel.equals(ResourceStrings.get(16))) {
                                                                            if (!optionLabel.equals(ResourceStrings.get(259))) {
                                                                                if (!optionLabel.equals(ResourceStrings.get(267))) {
                                                                                    if (!optionLabel.equals(ResourceStrings.get(358))) {
                                                                                        if (!optionLabel.equals(ResourceStrings.get(75))) {
                                                                                            if (!optionLabel.equals(ResourceStrings.get(9))) {
                                                                                                if (!optionLabel.equals(ResourceStrings.get(194))) {
                                                                                                if (!optionLabel.equals(ResourceStrings.get(270))) {
                                                                                                if (!optionLabel.equals(ResourceStrings.get(373))) {
                                                                                                // For room chats (kind 3) and group chats (kind 2),
                                                                                                // every label not matched above ends in the
                                                                                                // participant request or in command 707. The
                                                                                                // per-user labels below apply only to other chats.
                                                                                                unnamed.Menu chat = deckView.getChat(deckView.current);
                                                                                                if (chat.getChatKind() != 3) {
                                                                                                if (chat.getChatKind() != 2) {
                                                                                                if (!optionLabel.equals(ResourceStrings.get(133))) {
                                                                                                if (!optionLabel.equals(ResourceStrings.get(329))) {
                                                                                                if (!optionLabel.equals(ResourceStrings.get(157))) {
                                                                                                if (!optionLabel.equals(ResourceStrings.get(45))) {
                                                                                                if (optionLabel.equals(ResourceStrings.get(32))) {
                                                                                                showErrorDialog(ResourceStrings.format(ResourceStrings.get(34), chat.getUsername()), cursorState, ResourceStrings.get(32), currentScreen, 3, 107);
                                                                                                }
                                                                                                } else {
                                                                                                startPrivateChat(chat.getUsername(), chat.getDisplayName());
                                                                                                }
                                                                                                } else if (chat.getUsername() != null) {
                                                                                                this.alertPopup = new unnamed.Dialog(ResourceStrings.get(11), 57, chat.getUsername(),
                                                                                                        boardController.getGroups());
                                                                                                currentScreen = 57;
                                                                                                clearPopups();
                                                                                                }
                                                                                                } else if (chat.getUsername() != null) {
                                                                                                fetchPage(ResourceStrings.buildUrl("/profile/%s/?v=midlet", chat.getUsername()), null,
                                                                                                        true, true, null);
                                                                                                }
                                                                                                } else {
                                                                                                fetchPage(ResourceStrings.buildUrl("/store/gift/%s/?v=midlet", chat.getUsername()), null,
                                                                                                        true, true, null);
                                                                                                }
                                                                                                } else {
                                                                                                showMessage(ResourceStrings.get(264));
                                                                                                this.dispatcher.requestParticipants(chat.chatId, toImType((byte) chat.getImType()));
                                                                                                }
                                                                                                } else {
                                                                                                showMessage(ResourceStrings.get(176));
                                                                                                this.dispatcher.sendCommand((short) 707, chat.chatId);
                                                                                                }
                                                                                                } else {
                                                                                                actionQueue.addElement(buildShareMenu());
                                                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                                                }
                                                                                                } else {
                                                                                                fetchPage(ResourceStrings.buildUrl("/search/rooms/?v=midlet", null), null,
                                                                                                        true, true, null);
                                                                                                }
                                                                                                } else {
                                                                                                fetchPage(ResourceStrings.buildUrl("/migStore/?v=midlet", null), null, true,
                                                                                                        true, null);
                                                                                                }
                                                                                            } else {
                                                                                                actionQueue.addElement(buildInviteMenu());
                                                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                                            }
                                                                                        } else {
                                                                                            unnamed.Menu chat = deckView.getChat(deckView.current);
                                                                                            if (chat.getChatKind() != 3) {
                                                                                                if (chat.getChatKind() == 2) {
                                                                                                // The chat id is added to leftGroupChats or
                                                                                                // leftRooms before the leave is sent. The page
                                                                                                // closes without waiting for a reply.
                                                                                                this.dispatcher.leftGroupChats.addElement(chat.chatId);
                                                                                                this.dispatcher.leaveGroupChat(chat.chatId, toImType((byte) chat.getImType()));
                                                                                                }
                                                                                            } else {
                                                                                                this.dispatcher.leftRooms.addElement(chat.chatId);
                                                                                                this.dispatcher.sendCommand((short) 704, chat.chatId);
                                                                                            }
                                                                                            deckView.closePage(deckView.current);
                                                                                            clearPopups();
                                                                                            setRefreshDelay(Integer.MAX_VALUE);
                                                                                        }
                                                                                    } else {
                                                                                        fetchPage(ResourceStrings.buildUrl("/room/%s/settings",
                                                                                                deckView.getChat(deckView.current).chatId), null, true,
                                                                                                true, null);
                                                                                    }
                                                                                } else {
                                                                                    this.dispatcher.requestRoomInfo(deckView.getChat(deckView.current).chatId);
                                                                                    clearPopups();
                                                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                                                }
                                                                            } else {
                                                                                unnamed.Menu chat = deckView.getChat(deckView.current);
                                                                                if (chat.getChatKind() != 3) {
                                                                                    if (chat.getChatKind() == 2) {
                                                                                        fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/report/groupchat/%s/?v=midlet",
                                                                                                chat.chatId), null), null, true, true, null);
                                                                                    }
                                                                                } else {
                                                                                    fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/report/chatroom/%s/?v=midlet",
                                                                                            chat.chatId), null), null, true, true, null);
                                                                                }
                                                                                clearPopups();
                                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                            }
                                                                        } else {
                                                                            unnamed.Menu membersMenu = new unnamed.Menu(32, ResourceStrings.get(16), false);
                                                                            membersMenu.category = (byte) menu.getId(menu.cursor);
                                                                            Vector members = boardController.getContactsInGroup(menu.getId(menu.cursor));
                                                                            // An empty group shows error 219 instead of an empty
                                                                            // menu. The size check also guarantees the do-while
                                                                            // has an element on its first pass.
                                                                            if (members.size() <= 0) {
                                                                                showErrorDialog(ResourceStrings.get(219), cursorState, ResourceStrings.get(337), currentScreen, 2, -1);
                                                                            } else {
                                                                                do {
                                                                                    // The loop empties the Vector returned by
                                                                                    // getContactsInGroup while copying its entries into
                                                                                    // the menu.
                                                                                    membersMenu.addItem(-1, members.firstElement().toString(),
                                                                                            (byte) 1, null, -1, false, null);
                                                                                    members.removeElementAt(0);
                                                                                } while (members.size() > 0);
                                                                                membersMenu.layout();
                                                                                actionQueue.addElement(membersMenu);
                                                                            }
                                                                        }
                                                                    } else {
                                                                        actionQueue.addElement(buildOptionsMenu(-1));
                                                                    }
                                                                } else {
                                                                    showChatInfo();
                                                                }
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            unnamed.Menu chat = deckView.getChat(deckView.current);
                                                            String query;
                                                            // The query depends on the chat kind. Rooms send
                                                            // "roomName=" and groups "gcid=", both with the chat
                                                            // id; private chats send "imType=" and "cid=", so
                                                            // type 2 with contact id 15 gives "imType=2&cid=15".
                                                            // optionUrl is joined with no separator, so it must
                                                            // already end in "?" or "&".
                                                            if (chat.getChatKind() != 3) {
                                                                if (chat.getChatKind() != 2) {
                                                                    query = new StringBuffer().append("imType=")
                                                                            .append(chat.getImType()).append("&cid=")
                                                                            .append(chat.getContactId()).toString();
                                                                } else {
                                                                    query = new StringBuffer().append("gcid=")
                                                                            .append(chat.chatId).toString();
                                                                }
                                                            } else {
                                                                query = new StringBuffer().append("roomName=")
                                                                        .append(chat.chatId).toString();
                                                            }
                                                            fetchPage(new StringBuffer().append(optionUrl).append(query).toString(), null,
                                                                    true, true, null);
                                                            return;
                                                        }
                                                    case 32:
                                                        {
                                                            unnamed.Menu chat = deckView.getChat(deckView.current);
                                                            // The invite notice is posted in the chat before the
                                                            // request is sent. memberName is looked up only for
                                                            // chats without a chatId, using the index stored in
                                                            // menu.category.
                                                            deckView.postNotice(chat.chatId, 5, 3, ResourceStrings.format(ResourceStrings.get(327), menu.getLabel(menu.cursor)),
                                                                    16741120);
                                                            EventDispatcher eventDispatcher = this.dispatcher;
                                                            String memberName;
                                                            if (chat.chatId != null) {
                                                                memberName = null;
                                                            } else {
                                                                memberName = chat.getNameAt(menu.category);
                                                            }
                                                            eventDispatcher.sendChatInvite(memberName, menu.getLabel(menu.cursor), chat.chatId, toImType((byte) chat.getImType()));
                                                            clearPopups();
                                                            setRefreshDelay(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                    case 36:
                                                        // Menu type 36 stores the cursor index itself as
                                                        // setting 8.
                                                        saveSetting(8, menu.cursor);
                                                        popMenu();
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    case 38:
                                                        // Labels 73, 106 and 278 are the content-type items
                                                        // placed first in the screen-48 page menu. Choosing
                                                        // one re-enters commandAction with cancelCommand2,
                                                        // which runs the same submit branch as editCommand.
                                                        // Label 29 fetches the context's link when it has
                                                        // one.
                                                        if (!label.equals(ResourceStrings.get(73)) && !label.equals(ResourceStrings.get(106))
                                                                && !label.equals(ResourceStrings.get(278))) {
                                                            if (!menu.getLabel(menu.cursor).equals(ResourceStrings.get(29))) {
                                                                // Labels 373 and 76, also in that page menu, match
                                                                // nothing here. They break out to the label checks
                                                                // after the switch, which open the share menu and
                                                                // close the page.
                                                                if (!menu.getLabel(menu.cursor).equals(ResourceStrings.get(244))) {
                                                                    if (menu.getUrl(menu.cursor) != null) {
                                                                        showPrompt(menu.getUrl(menu.cursor), context);
                                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                                        return;
                                                                    }
                                                                    break;
                                                                }
                                                                context.refresh();
                                                                clearPopups();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            String link = context.getLink();
                                                            if (link != null) {
                                                                fetchPage(link, null, true, true, context);
                                                                clearPopups();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            break;
                                                        }
                                                        commandAction(cancelCommand2, this);
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    case 41:
                                                        {
                                                            String number = null;
                                                            int entryKind = 0;
                                                            int focus = this.alertPopup.getFocus();
                                                            String selection = menu.getLabel(menu.cursor);
                                                            // The picked label is classified by its first
                                                            // character. A label starting with "+" or a digit is
                                                            // taken as the number itself. Other text ending in
                                                            // ")" keeps only what comes before " (", so "abc
                                                            // (123)" has "(" at index 4 and gives "abc". The
                                                            // shown value is always the full label.
                                                            if (selection.charAt(0) != '+'
                                                                    && (selection.charAt(0) < '0' || selection.charAt(0) > '9')) {
                                                                if (selection.endsWith(")")) {
                                                                    entryKind = 2;
                                                                    number = selection.substring(0, selection.indexOf("(") - 1);
                                                                } else {
                                                                    entryKind = 1;
                                                                }
                                                            }
                                                            unnamed.Dialog dialog = this.alertPopup;
                                                            if (entryKind != 2) {
                                                                number = selection;
                                                            }
                                                            dialog.setValue(focus, number);
                                                            this.alertPopup.setDisplayValue(focus, selection);
                                                            // Field 1 feeds pendingName and any other field
                                                            // feeds pendingTitle. The same split picks record
                                                            // "27" or "28" for the stored list.
                                                            if (focus != 1) {
                                                                pendingTitle = this.alertPopup.getValue(focus);
                                                            } else {
                                                                pendingName = this.alertPopup.getValue(focus);
                                                            }
                                                            clearPopups();
                                                            setRefreshDelay(Integer.MAX_VALUE);
                                                            break;
                                                        }
                                                    case 43:
                                                        {
                                                            String option = menu.getLabel(menu.cursor);
                                                            if (!option.equals(ResourceStrings.get(118))) {
                                                                if (!option.equals(ResourceStrings.get(119))) {
                                                                    if (option.equals(ResourceStrings.get(279))) {
                                                                        unnamed.Menu contactMenu = new unnamed.Menu(41, ResourceStrings.get(279),
                                                                                false);
                                                                        // contactNumbers is replaced by a fresh Vector. It
                                                                        // collects the mobile numbers of kind-1 contacts
                                                                        // that have one, so a contact without a number
                                                                        // shifts its index against the menu's.
                                                                        contactNumbers = null;
                                                                        contactNumbers = new Vector<>();
                                                                        for (int index = 0; index < boardController.size(); index++) {
                                                                            unnamed.Contact contact = boardController.getContact(index);
                                                                            if (contact.kind == 1) {
                                                                                String entryName;
                                                                                if (!ResourceStrings.isEmpty(contact.username)) {
                                                                                    entryName = contact.username;
                                                                                } else {
                                                                                    entryName = contact.displayName;
                                                                                }
                                                                                // The menu shows the username, falling back to
                                                                                // displayName when the username is empty.
                                                                                contactMenu.addItem(-1, entryName, (byte) 1, null, -1, false, null);
                                                                                if (!ResourceStrings.isEmpty(contact.mobileNumber)) {
                                                                                    if (contactNumbers == null) {
                                                                                        contactNumbers = new Vector<>();
                                                                                    } else {
                                                                                        contactNumbers.addElement(contact.mobileNumber);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        contactMenu.layout();
                                                                        actionQueue.addElement(contactMenu);
                                                                    } else {
                                                                        if (!option.equals(ResourceStrings.get(243))) {
                                                                            return;
                                                                        }
                                                                        String recordKey;
                                                                        if (this.alertPopup.getFocus() != 1) {
                                                                            recordKey = "28";
                                                                        } else {
                                                                            recordKey = "27";
                                                                        }
                                                                        Vector records = readRecords(recordKey);
                                                                        if (records.size() > 0) {
                                                                            unnamed.Menu recordMenu = new unnamed.Menu(41, ResourceStrings.get(243),
                                                                                    false);
                                                                            for (int index = 0; index < records.size(); index++) {
                                                                                recordMenu.addItem(-1, records.elementAt(index).toString(),
                                                                                        (byte) 1, null, -1, false, null);
                                                                            }
                                                                            recordMenu.layout();
                                                                            actionQueue.addElement(recordMenu);
                                                                        } else {
                                                                            showErrorDialog(ResourceStrings.get(351), 58, ResourceStrings.get(243), currentScreen, 1, -1);
                                                                        }
                                                                    }
                                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                clearPopups();
                                                                String title;
                                                                if (this.alertPopup.getLabel(this.alertPopup.getFocus()).compareTo(ResourceStrings.get(200))
                                                                        != 0) {
                                                                    title = ResourceStrings.get(303);
                                                                } else {
                                                                    title = ResourceStrings.get(101);
                                                                }
                                                                // Option 119 opens its prompt under cursorState 6.
                                                                // Submitting it stores the text as pendingName for
                                                                // title 101 or as pendingTitle for title 303.
                                                                showTextInput(title, "", 320, 0, 6);
                                                                return;
                                                            }
                                                            clearPopups();
                                                            String title;
                                                            if (this.alertPopup.getFocus() == 1) {
                                                                title = ResourceStrings.get(200);
                                                            } else {
                                                                title = ResourceStrings.get(201);
                                                            }
                                                            // Option 118 opens a phone prompt already holding
                                                            // "+". The form scan treats a bare "+" as an empty
                                                            // field.
                                                            showTextInput(title, "+", 320, 3, 6);
                                                            return;
                                                        }
                                                    case 45:
                                                        {
                                                            deckView.getChat(deckView.current);
                                                            // cursorState 44 means the participant list was
                                                            // requested for a name insert. In any other state
                                                            // the pick is the target of the action chosen in the
                                                            // menu below this one.
                                                            if (cursorState != 44) {
                                                                String name = peekMenu().getLabel(peekMenu().cursor);
                                                                int action = 102;
                                                                // The action is the selected id of the menu one
                                                                // below the top of actionQueue. With only one menu
                                                                // queued it defaults to 102, the profile page. Ids
                                                                // 100 to 107 cover gift, chat, profile, add contact,
                                                                // command 706, commands 709/710, private chat and
                                                                // contact request.
                                                                if (actionQueue.size() > 1) {
                                                                    unnamed.Menu parentMenu = (unnamed.Menu) actionQueue.elementAt(actionQueue.size()
                                                                            - 2);
                                                                    action = parentMenu.getId(parentMenu.cursor);
                                                                }
                                                                switch (action) {
                                                                    case 100:
                                                                        fetchPage(ResourceStrings.buildUrl("/store/gift/%s/?v=midlet", name), null,
                                                                                true, true, null);
                                                                        break;
                                                                    case 101:
                                                                        // Item id 4 asks for a name first, under cursorState
                                                                        // 109, instead of starting the chat directly.
                                                                        if (peekMenu().getId(peekMenu().cursor) != 4) {
                                                                            startChat(name, peekMenu().category);
                                                                            break;
                                                                        }
                                                                        showTextInput(ResourceStrings.get(119), null, 320, 0, 109);
                                                                        break;
                                                                    case 102:
                                                                        fetchPage(ResourceStrings.buildUrl("/profile/%s/?v=midlet", name), null, true,
                                                                                true, null);
                                                                        break;
                                                                    case 103:
                                                                        // Category 1 opens the add dialog on screen 57.
                                                                        // Other categories use screen 1, with the category
                                                                        // stored as the dialog's extra text.
                                                                        if (peekMenu().category != 1) {
                                                                            this.alertPopup = new unnamed.Dialog(ResourceStrings.get(372), 1, name,
                                                                                    boardController.getGroups());
                                                                            unnamed.Dialog dialog = this.alertPopup;
                                                                            ResourceStrings.get(188);
                                                                            dialog.setExtra(new StringBuffer().append("")
                                                                                    .append(peekMenu().category).toString());
                                                                            currentScreen = 1;
                                                                            break;
                                                                        }
                                                                        this.alertPopup = new unnamed.Dialog(ResourceStrings.get(11), 57, name,
                                                                                boardController.getGroups());
                                                                        currentScreen = 57;
                                                                        break;
                                                                    case 104:
                                                                        this.dispatcher.sendRoomCommand((short) 706, name,
                                                                                deckView.getChat(deckView.current).chatId);
                                                                        break;
                                                                    case 105:
                                                                        // A null code sends command 709; any code sends 710.
                                                                        if (peekMenu().getCode(peekMenu().cursor) == null) {
                                                                            this.dispatcher.sendRoomCommand((short) 709, name,
                                                                                    deckView.getChat(deckView.current).chatId);
                                                                            break;
                                                                        }
                                                                        this.dispatcher.sendRoomCommand((short) 710, name,
                                                                                deckView.getChat(deckView.current).chatId);
                                                                        break;
                                                                    case 106:
                                                                        startPrivateChat(name, null);
                                                                        break;
                                                                    case 107:
                                                                        this.dispatcher.requestContact(name, true);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                clearPopups();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            // The draft is trimmed and the name appended after
                                                            // one space: "hi " and "xy" give "hi xy", and an
                                                            // empty draft gives " xy".
                                                            draftText = chatInput.getString().trim();
                                                            chatInput.setString(new StringBuffer().append(draftText).append(" ")
                                                                    .append(menu.getLabel(menu.cursor)).toString());
                                                            popMenu();
                                                            cursorState = 7;
                                                            display.setCurrent(chatInput);
                                                            return;
                                                        }
                                                    case 47:
                                                        deckView.showPage(menu.getId(menu.cursor));
                                                        clearPopups();
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    case 57:
                                                        // 67 is the cursorState value under which
                                                        // acceptCommand treats the top menu's code as a
                                                        // language to switch to.
                                                        showErrorDialog(ResourceStrings.format(ResourceStrings.get(350), menu.getLabel(menu.cursor)), 67, ResourceStrings.get(172), currentScreen, 8, -1);
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    default:
                                                        {
                                                            String pageUrl = menu.getUrl(menu.cursor);
                                                            if (pageUrl != null) {
                                                                // For default menus with a URL, type 1 appends the
                                                                // selected contact's id and presence, type 2 appends
                                                                // the group id, and other types fetch the URL
                                                                // unchanged. A URL ending in "?" with id 12 and
                                                                // presence 1 becomes "…?cid=12&pres=1".
                                                                if (menu.type == 1) {
                                                                    activeContact = boardController.getContact(boardController.getSelectedIndex());
                                                                    fetchPage(new StringBuffer().append(pageUrl).append("cid=")
                                                                            .append(activeContact.id).append("&pres=")
                                                                            .append(activeContact.presence).toString(), null, true,
                                                                            true, null);
                                                                    return;
                                                                }
                                                                if (menu.type == 2) {
                                                                    selectedContact = boardController.getContact(boardController.getSelectedIndex());
                                                                    fetchPage(new StringBuffer().append(pageUrl).append("gid=")
                                                                            .append(selectedContact.groupId).toString(), null, true,
                                                                            true, null);
                                                                    return;
                                                                }
                                                                fetchPage(pageUrl, null, true, true, null);
                                                                return;
                                                            }
                                                            break;
                                                        }
                                                }
                                                // After the switch, labels are compared one at a
                                                // time and the first match wins. Two actions sharing
                                                // one label text would always run the earlier one.
                                                if (label.equals(ResourceStrings.get(237))) {
                                                    if (!menu.getTitle().equals(ResourceStrings.get(235))) {
                                                        activeContact = boardController.getContact(boardController.getSelectedIndex());
                                                        unnamed.Menu targetMenu = buildChatTargetMenu(activeContact);
                                                        // With one target or none, the chat opens at once on
                                                        // item 0's id; otherwise the target menu is pushed.
                                                        if (targetMenu.getItemCount() <= 1) {
                                                            clearPopups();
                                                            deckView.openChat(activeContact, targetMenu.getId(0), 1);
                                                        } else {
                                                            actionQueue.addElement(targetMenu);
                                                        }
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                    fetchPage(ResourceStrings.buildUrl("/my/settings/privacy/chat/?v=midlet", null), null, true,
                                                            true, null);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(140))) {
                                                    fetchPage(ResourceStrings.buildUrl("/groups/?v=midlet", null), null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(368))) {
                                                    fetchPage(ResourceStrings.buildUrl("/migWorld/new/?v=midlet", null), null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(369))) {
                                                    fetchPage(ResourceStrings.buildUrl("/migWall/?v=midlet", null), null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(370))) {
                                                    fetchPage(ResourceStrings.buildUrl("/hotstuff/?v=midlet", null), null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(190))) {
                                                    actionQueue.addElement(buildMediaMenu());
                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(128))) {
                                                    actionQueue.addElement(buildGiftMenu());
                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(44))) {
                                                    actionQueue.addElement(buildGamesMenu());
                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(169))) {
                                                    openItem(roomMenu.getEntry(roomMenu.getSelected()).link, false);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(358))) {
                                                    fetchPage(ResourceStrings.buildUrl("/room/%s/settings", roomMenu.getEntry(roomMenu.getSelected()).link), null, true,
                                                            true, null);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(9))) {
                                                    actionQueue.addElement(buildInviteMenu());
                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(256))) {
                                                    unnamed.Menu entry = roomMenu.getEntry(roomMenu.getSelected());
                                                    this.dispatcher.acceptInvitation(entry.link, entry.noticeId);
                                                    roomMenu.removeEntry(entry);
                                                    clearPopups();
                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(288))) {
                                                    if (deckView.getPageType(deckView.current) != 2) {
                                                        actionQueue.addElement(buildPrivacyMenu());
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                    fetchPage(ResourceStrings.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true,
                                                            true, null);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(373))) {
                                                    actionQueue.addElement(buildShareMenu());
                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                // Closing a page of type 2 resets setting 17 and the
                                                // chat mode and clears chatPanel. Closing one of
                                                // type 8 resets setting 19 and marks roomMenu
                                                // checked. Each clears its pending flag before
                                                // showing its dialog, so the dialog appears once.
                                                if (label.equals(ResourceStrings.get(76))) {
                                                    if (deckView.getPageType(deckView.current) != 2) {
                                                        if (deckView.getPageType(deckView.current) == 8) {
                                                            saveSetting(19, 0);
                                                            if (roomMenu.hasNotice) {
                                                                roomMenu.hasNotice = false;
                                                                showErrorDialog(ResourceStrings.get(67), -1, ResourceStrings.get(152), currentScreen, 1, -1);
                                                            }
                                                            roomMenu.checked = true;
                                                        }
                                                    } else {
                                                        saveSetting(17, 0);
                                                        this.dispatcher.setChatMode((byte) 0);
                                                        if (chatPanel.hasUnread) {
                                                            chatPanel.hasUnread = false;
                                                            showErrorDialog(ResourceStrings.get(325), -1, ResourceStrings.get(152), currentScreen, 1, -1);
                                                        }
                                                        chatPanel.clear();
                                                    }
                                                    clearPopups();
                                                    deckView.closePage(deckView.current);
                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(271))) {
                                                    activeContact = boardController.getContact(boardController.getSelectedIndex());
                                                    showTextInput(ResourceStrings.get(343), null, 320, 0, 8);
                                                    clearPopups();
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(133))) {
                                                    activeContact = boardController.getContact(boardController.getSelectedIndex());
                                                    fetchPage(ResourceStrings.buildUrl("/store/gift/%s/?v=midlet", activeContact.username), null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(110))) {
                                                    fetchPage(infoUrl, null, true, true, null);
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(323))) {
                                                    openPreferences();
                                                    return;
                                                }
                                                if (label.equals(ResourceStrings.get(333)) || label.equals(ResourceStrings.get(330)) || label.equals(ResourceStrings.get(329))) {
                                                    fetchPage(ResourceStrings.buildUrl("/profile/%s/?v=midlet", boardController.getContact(boardController.getSelectedIndex()).username), null,
                                                            true, true, null);
                                                    return;
                                                }
                                                if (!label.equals(ResourceStrings.get(73))) {
                                                    if (!label.equals(ResourceStrings.get(132))) {
                                                        if (!label.equals(ResourceStrings.get(332))) {
                                                            if (label.equals(ResourceStrings.get(107))) {
                                                                activeContact = boardController.getContact(boardController.getSelectedIndex());
                                                                // The screen-9 dialog is prefilled by label, using
                                                                // the same labels the form scan reads back: 104
                                                                // display name, 197 username, 199 mobile, 208 home
                                                                // phone, 346 office phone, 20 email, 143 extra phone
                                                                // and 366 notes. Only type-0 fields are filled.
                                                                this.alertPopup = new unnamed.Dialog(ResourceStrings.get(87), 9, null, null);
                                                                for (int index = 0; index < this.alertPopup.getFieldCount(); index++) {
                                                                    if (this.alertPopup.getFieldType(index) == 0) {
                                                                        if (this.alertPopup.getLabel(index).compareTo(ResourceStrings.get(104)) != 0) {
                                                                            if (this.alertPopup.getLabel(index).compareTo(ResourceStrings.get(197)) == 0
                                                                                    && activeContact.username != null) {
                                                                                this.alertPopup.setValue(index, activeContact.username);
                                                                            } else if (this.alertPopup.getLabel(index).compareTo(ResourceStrings.get(199))
                                                                                    != 0) {
                                                                                if (this.alertPopup.getLabel(index).compareTo(ResourceStrings.get(208)) != 0) {
                                                                                    if (this.alertPopup.getLabel(index).compareTo(ResourceStrings.get(346)) != 0) {
                                                                                        if (this.alertPopup.getLabel(index).compareTo(ResourceStrings.get(20)) != 0) {
                                                                                            if (this.alertPopup.getLabel(index).compareTo(ResourceStrings.get(143)) != 0) {
                                                                                                if (this.alertPopup.getLabel(index).compareTo(ResourceStrings.get(366)) == 0) {
                                                                                                this.alertPopup.setValue(index, activeContact.notes);
                                                                                                }
                                                                                            } else {
                                                                                                this.alertPopup.setValue(index, activeContact.extraPhone);
                                                                                            }
                                                                                        } else {
                                                                                            this.alertPopup.setValue(index, activeContact.emailAddress);
                                                                                        }
                                                                                    } else {
                                                                                        this.alertPopup.setValue(index, activeContact.officePhone);
                                                                                    }
                                                                                } else {
                                                                                    this.alertPopup.setValue(index, activeContact.homePhone);
                                                                                }
                                                                            } else {
                                                                                this.alertPopup.setValue(index, activeContact.mobileNumber);
                                                                            }
                                                                        } else {
                                                                            this.alertPopup.setValue(index, activeContact.displayName);
                                                                        }
                                                                    }
                                                                }
                                                                currentScreen = 9;
                                                                clearPopups();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(296))) {
                                                                // Labels 296 and 297 send actions 206 and 302 for
                                                                // the single IM type in the item id. The
                                                                // all-accounts path sends the same actions for each
                                                                // configured type.
                                                                this.dispatcher.sendImAction((short) 206, menu.getId(menu.cursor), 1, false);
                                                                clearPopups();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(297))) {
                                                                this.dispatcher.sendImAction((short) 302, menu.getId(menu.cursor), -1, false);
                                                                clearPopups();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(324))) {
                                                                openHelp();
                                                                return;
                                                            }
                                                            // Label 108 opens the setup page for the host picked
                                                            // earlier. Host values outside 85 to 89 do nothing.
                                                            if (label.equals(ResourceStrings.get(108))) {
                                                                if (host != 85) {
                                                                    if (host != 86) {
                                                                        if (host != 87) {
                                                                            if (host != 88) {
                                                                                if (host == 89) {
                                                                                    fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/im/setup/%s/?v=midlet", "7"),
                                                                                            null), null, true, true, null);
                                                                                }
                                                                            } else {
                                                                                fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/im/setup/%s/?v=midlet", "3"),
                                                                                        null), null, true, true, null);
                                                                            }
                                                                        } else {
                                                                            fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/im/setup/%s/?v=midlet", "6"),
                                                                                    null), null, true, true, null);
                                                                        }
                                                                    } else {
                                                                        fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/im/setup/%s/?v=midlet", "4"),
                                                                                null), null, true, true, null);
                                                                    }
                                                                } else {
                                                                    fetchPage(ResourceStrings.buildUrl(ResourceStrings.format("/im/setup/%s/?v=midlet", "2"), null),
                                                                            null, true, true, null);
                                                                }
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(225))) {
                                                                fetchPage(infoUrl, null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(79))) {
                                                                fetchPage(ResourceStrings.buildUrl("/mail/compose/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(123))) {
                                                                // On room lists (page type 8), 123 deletes the
                                                                // selection and 77 flags the room entry. On contact
                                                                // lists (page type 1) they show and hide the
                                                                // selected contact.
                                                                if (deckView.getPageType(deckView.current) != 8) {
                                                                    if (deckView.getPageType(deckView.current) == 1) {
                                                                        boardController.setHidden(false, boardController.getSelectedIndex());
                                                                    }
                                                                } else {
                                                                    deleteSelection();
                                                                }
                                                                clearPopups();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(77))) {
                                                                if (deckView.getPageType(deckView.current) != 8) {
                                                                    if (deckView.getPageType(deckView.current) == 1) {
                                                                        boardController.setHidden(true, boardController.getSelectedIndex());
                                                                    }
                                                                } else {
                                                                    roomMenu.setEntryFlag(true, roomMenu.getEntry(roomMenu.getSelected()));
                                                                    refreshRoomList();
                                                                }
                                                                clearPopups();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(96))) {
                                                                // cursorState 21 is set before the dialog opens.
                                                                // Confirming it closes an open chat page for the
                                                                // contact and sends command 406 with the contact's
                                                                // id.
                                                                cursorState = 21;
                                                                activeContact = boardController.getContact(boardController.getSelectedIndex());
                                                                StringBuffer buffer = new StringBuffer()
                                                                        .append(ResourceStrings.format(ResourceStrings.get(97), activeContact.displayName));
                                                                String suffix;
                                                                if (activeContact.isOnline()) {
                                                                    suffix = ResourceStrings.get(311);
                                                                } else {
                                                                    suffix = "";
                                                                }
                                                                showErrorDialog(buffer.append(suffix).toString(), cursorState, ResourceStrings.get(96), currentScreen, 3, -1);
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(136))) {
                                                                selectedContact = boardController.getContact(boardController.getSelectedIndex());
                                                                // A group can be removed only when it is empty.
                                                                // memberCount 0 sets cursorState 22 for the
                                                                // confirmation; otherwise an error dialog opens and
                                                                // cursorState is left unchanged.
                                                                if (selectedContact.memberCount == 0) {
                                                                    cursorState = 22;
                                                                    showErrorDialog(ResourceStrings.format(ResourceStrings.get(99), selectedContact.name), cursorState, ResourceStrings.get(98), currentScreen, 3, -1);
                                                                } else {
                                                                    showErrorDialog(ResourceStrings.get(137), cursorState, ResourceStrings.get(337), currentScreen, 2, -1);
                                                                }
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(121))) {
                                                                // Logging out while not logged in quits at once.
                                                                // Otherwise cursorState 68 marks the pending logout
                                                                // and packet 300 is sent, as exitCommand does.
                                                                if (!EventDispatcher.loggedIn) {
                                                                    midlet.quit();
                                                                    return;
                                                                }
                                                                cursorState = 68;
                                                                showMessage(ResourceStrings.get(182));
                                                                this.dispatcher.sendPacket((short) 300);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(145))) {
                                                                fetchPage(ResourceStrings.buildUrl("/help/home/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(367))) {
                                                                fetchPage(ResourceStrings.buildUrl("/games/home/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(371))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/profile/edit/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(188))) {
                                                                actionQueue.addElement(buildFontMenu());
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(242))) {
                                                                // Reconnect is requested only while disconnected;
                                                                // popups are cleared in both cases.
                                                                if (!this.dispatcher.connected) {
                                                                    this.dispatcher.reconnect();
                                                                }
                                                                clearPopups();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(48))) {
                                                                actionQueue.addElement(buildAlertsMenu());
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(41))) {
                                                                showContactDetails(boardController.getContact(boardController.getSelectedIndex()));
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(15))) {
                                                                openStatusEditor();
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(39))) {
                                                                openContactSearch();
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(40))) {
                                                                openAddContact(null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(372))) {
                                                                openMyProfile();
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(13)) || label.equals(ResourceStrings.get(139))) {
                                                                if (!label.equals(ResourceStrings.get(13))) {
                                                                    if (label.equals(ResourceStrings.get(139))) {
                                                                        cursorState = 10;
                                                                        selectedContact = boardController.getContact(boardController.getSelectedIndex());
                                                                    }
                                                                } else {
                                                                    cursorState = 0;
                                                                }
                                                                String title;
                                                                if (label.equals(ResourceStrings.get(13))) {
                                                                    title = ResourceStrings.get(138);
                                                                } else {
                                                                    title = ResourceStrings.get(213);
                                                                }
                                                                showTextInput(title, "", 320, 0, cursorState);
                                                                clearPopups();
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(284)) || label.equals(ResourceStrings.get(299))) {
                                                                openInvite("");
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(205))) {
                                                                cursorState = 33;
                                                                actionQueue.addElement(buildContactPicker(ResourceStrings.get(205), false));
                                                                activeContact = boardController.getContact(boardController.getSelectedIndex());
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(287))) {
                                                                actionQueue.addElement(buildThemeMenu());
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(14))) {
                                                                actionQueue.addElement(buildImListMenu(false, ResourceStrings.get(14)));
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(252))) {
                                                                unnamed.Conversation settings = activeSettings;
                                                                int value;
                                                                // 1 becomes 0 and any other value becomes 1. Turning
                                                                // the setting off also sets activeSettings key 2 to
                                                                // an empty string.
                                                                if (activeSettings.getInt((short) 8).intValue() == 1) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                unnamed.Menu property;
                                                                settings.put(property = new unnamed.Menu((short) 8, value));
                                                                if (activeSettings.getInt((short) 8).intValue() == 0) {
                                                                    activeSettings.put(new unnamed.Menu((short) 2, ""));
                                                                }
                                                                popMenuRefresh();
                                                                String title = ResourceStrings.get(252);
                                                                String state;
                                                                if (activeSettings.getInt((short) 8).intValue() == 1) {
                                                                    // Label 223 is shown for 1 and 221 for 0, as in the
                                                                    // other toggles.
                                                                    state = ResourceStrings.get(223);
                                                                } else {
                                                                    state = ResourceStrings.get(221);
                                                                }
                                                                updateMenuLabel(title, state);
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(27))) {
                                                                // On type-24 menus the setting is chosen by menu
                                                                // title, with the same pairs the form scan uses:
                                                                // 206→4, 344→5, 141→3, 18→7, 363→21. Other menus
                                                                // flip activeSettings key 5.
                                                                if (menu.type == 24) {
                                                                    if (!menu.getTitle().equals(ResourceStrings.get(206))) {
                                                                        if (!menu.getTitle().equals(ResourceStrings.get(344))) {
                                                                            if (!menu.getTitle().equals(ResourceStrings.get(141))) {
                                                                                if (!menu.getTitle().equals(ResourceStrings.get(18))) {
                                                                                    if (menu.getTitle().equals(ResourceStrings.get(363))) {
                                                                                        int value;
                                                                                        if (getSetting(21) == 1) {
                                                                                            value = 0;
                                                                                        } else {
                                                                                            value = 1;
                                                                                        }
                                                                                        saveSetting(21, value);
                                                                                        String title = ResourceStrings.get(27);
                                                                                        String state;
                                                                                        if (getSetting(21) == 1) {
                                                                                            state = ResourceStrings.get(223);
                                                                                        } else {
                                                                                            state = ResourceStrings.get(221);
                                                                                        }
                                                                                        updateMenuLabel(title, state);
                                                                                    }
                                                                                } else {
                                                                                    int value;
                                                                                    if (getSetting(7) != 1) {
                                                                                        value = 1;
                                                                                    } else {
                                                                                        value = 0;
                                                                                    }
                                                                                    saveSetting(7, value);
                                                                                    String title = ResourceStrings.get(27);
                                                                                    String state;
                                                                                    if (getSetting(7) != 1) {
                                                                                        state = ResourceStrings.get(221);
                                                                                    } else {
                                                                                        state = ResourceStrings.get(223);
                                                                                    }
                                                                                    updateMenuLabel(title, state);
                                                                                }
                                                                            } else {
                                                                                int value;
                                                                                if (getSetting(3) != 1) {
                                                                                    value = 1;
                                                                                } else {
                                                                                    value = 0;
                                                                                }
                                                                                saveSetting(3, value);
                                                                                String title = ResourceStrings.get(27);
                                                                                String state;
                                                                                if (getSetting(3) != 1) {
                                                                                    state = ResourceStrings.get(221);
                                                                                } else {
                                                                                    state = ResourceStrings.get(223);
                                                                                }
                                                                                updateMenuLabel(title, state);
                                                                            }
                                                                        } else {
                                                                            int value;
                                                                            if (getSetting(5) != 1) {
                                                                                value = 1;
                                                                            } else {
                                                                                value = 0;
                                                                            }
                                                                            saveSetting(5, value);
                                                                            String title = ResourceStrings.get(27);
                                                                            String state;
                                                                            if (getSetting(5) != 1) {
                                                                                state = ResourceStrings.get(221);
                                                                            } else {
                                                                                state = ResourceStrings.get(223);
                                                                            }
                                                                            updateMenuLabel(title, state);
                                                                        }
                                                                    } else {
                                                                        int value;
                                                                        if (getSetting(4) != 1) {
                                                                            value = 1;
                                                                        } else {
                                                                            value = 0;
                                                                        }
                                                                        saveSetting(4, value);
                                                                        String title = ResourceStrings.get(27);
                                                                        String state;
                                                                        if (getSetting(4) == 1) {
                                                                            state = ResourceStrings.get(223);
                                                                        } else {
                                                                            state = ResourceStrings.get(221);
                                                                        }
                                                                        updateMenuLabel(title, state);
                                                                    }
                                                                } else {
                                                                    unnamed.Conversation settings = activeSettings;
                                                                    int value;
                                                                    if (activeSettings.getInt((short) 5).intValue() != 1) {
                                                                        value = 1;
                                                                    } else {
                                                                        value = 0;
                                                                    }
                                                                    unnamed.Menu property;
                                                                    settings.put(property = new unnamed.Menu((short) 5, value));
                                                                    popMenuRefresh();
                                                                    String title = ResourceStrings.get(27);
                                                                    String state;
                                                                    if (activeSettings.getInt((short) 5).intValue() != 1) {
                                                                        state = ResourceStrings.get(221);
                                                                    } else {
                                                                        state = ResourceStrings.get(223);
                                                                    }
                                                                    updateMenuLabel(title, state);
                                                                }
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(184))) {
                                                                unnamed.Conversation settings = activeSettings;
                                                                int value;
                                                                if (activeSettings.getInt((short) 7).intValue() != 1) {
                                                                    value = 1;
                                                                } else {
                                                                    value = 0;
                                                                }
                                                                unnamed.Menu property;
                                                                settings.put(property = new unnamed.Menu((short) 7, value));
                                                                String title = ResourceStrings.get(184);
                                                                String state;
                                                                if (activeSettings.getInt((short) 7).intValue() == 1) {
                                                                    state = ResourceStrings.get(223);
                                                                } else {
                                                                    state = ResourceStrings.get(221);
                                                                }
                                                                updateMenuLabel(title, state);
                                                                popMenuRefresh();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(54))) {
                                                                fetchPage(ResourceStrings.buildUrl("/theme/?v=midlet", null), null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(374))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/groups/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(302))) {
                                                                int value;
                                                                if (getSetting(2) == 1) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                saveSetting(2, value);
                                                                String title = ResourceStrings.get(302);
                                                                String state;
                                                                if (getSetting(2) != 1) {
                                                                    state = ResourceStrings.get(221);
                                                                } else {
                                                                    state = ResourceStrings.get(223);
                                                                }
                                                                updateMenuLabel(title, state);
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(90))) {
                                                                showTextInput(ResourceStrings.get(138), "", 320, 0, 0);
                                                                clearPopups();
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(359))) {
                                                                boardController.showOffline(false);
                                                                clearPopups();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(360))) {
                                                                boardController.showOffline(true);
                                                                clearPopups();
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(112))) {
                                                                int value;
                                                                // textMode 1 shows label 293 and 0 shows 147. The
                                                                // alternateMode toggle below shows 147 when it is
                                                                // on.
                                                                if (textMode == 1) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                textMode = value;
                                                                saveSetting(11, textMode);
                                                                String title = ResourceStrings.get(112);
                                                                String state;
                                                                if (textMode == 1) {
                                                                    state = ResourceStrings.get(293);
                                                                } else {
                                                                    state = ResourceStrings.get(147);
                                                                }
                                                                updateMenuLabel(title, state);
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(240))) {
                                                                boolean enabled;
                                                                if (!alternateMode) {
                                                                    enabled = true;
                                                                } else {
                                                                    enabled = false;
                                                                }
                                                                alternateMode = enabled;
                                                                int value;
                                                                if (!alternateMode) {
                                                                    value = 0;
                                                                } else {
                                                                    value = 1;
                                                                }
                                                                saveSetting(18, value);
                                                                String title = ResourceStrings.get(240);
                                                                String state;
                                                                if (alternateMode) {
                                                                    state = ResourceStrings.get(147);
                                                                } else {
                                                                    state = ResourceStrings.get(293);
                                                                }
                                                                updateMenuLabel(title, state);
                                                                chatPanel.setOption(alternateMode);
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(71))) {
                                                                // 61 is the cursorState value whose confirmation
                                                                // sets userConfirmed and wakes the waiting thread.
                                                                showErrorDialog(ResourceStrings.get(245), 61, ResourceStrings.get(152), currentScreen, 6, -1);
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(255))) {
                                                                showErrorDialog(ResourceStrings.format(ResourceStrings.get(100), getVersion()), 30, ResourceStrings.get(255), currentScreen, 3, -1);
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(50)) || label.equals(ResourceStrings.get(51))) {
                                                                // Label 51 resets setting 9 to 0 first, so it always
                                                                // starts the download. Label 50 starts it only when
                                                                // setting 9 is already 0, and shows the update menu
                                                                // otherwise.
                                                                if (label.equals(ResourceStrings.get(51))) {
                                                                    saveSetting(9, 0);
                                                                }
                                                                captureStep = 1;
                                                                if (getSetting(9) == 0) {
                                                                    capturing = true;
                                                                    // The progress text starts at captureStep * 10, so
                                                                    // step 1 shows "10%".
                                                                    showMessage(ResourceStrings.format(ResourceStrings.get(80),
                                                                            new StringBuffer().append(captureStep * 10)
                                                                            .append("%").toString()));
                                                                    // notify must be called while holding this object's
                                                                    // monitor, or it throws
                                                                    // IllegalMonitorStateException. It wakes one thread
                                                                    // waiting on this object.
                                                                    synchronized (this) {
                                                                        try {
                                                                            ((Object) this).notify();
                                                                        } catch (Exception ex) {}
                                                                    }
                                                                    return;
                                                                }
                                                                actionQueue.addElement(buildUpdateMenu());
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(12))) {
                                                                actionQueue.addElement(buildAccountMenu());
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(158))) {
                                                                openContactSearch();
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(204))) {
                                                                actionQueue.addElement(buildContactMenu(boardController.getContact(boardController.getSelectedIndex()), false, true));
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(172))) {
                                                                showMessage(ResourceStrings.get(264));
                                                                this.dispatcher.fetchLanguageList("http://www.chatservice.example/sites/resources/language/l");
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(151))) {
                                                                actionQueue.addElement(buildHelpMenu());
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(183))) {
                                                                actionQueue.addElement(buildSettingsMenu());
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(92))) {
                                                                actionQueue.addElement(buildConnectionMenu());
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(55))) {
                                                                actionQueue.addElement(buildOptionsMenu(55));
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(210))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/profile/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(209))) {
                                                                // The user's own photo page uses activeSettings key
                                                                // 1, the same key used as the sender name when
                                                                // messages are echoed.
                                                                fetchPage(ResourceStrings.buildUrl("/photos/%s/?v=midlet", activeSettings.getString((short) 1)), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(195))) {
                                                                actionQueue.addElement(buildStoreMenu());
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(194))) {
                                                                fetchPage(ResourceStrings.buildUrl("/migStore/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(146))) {
                                                                fetchPage(ResourceStrings.buildUrl("/contact/?v=midlet%s",
                                                                        new StringBuffer().append("&to=")
                                                                        .append(activeSettings.getString((short) 1)).toString()), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(192))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/account/merchantcenter/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(239))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/settings/privacy/profile/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(211))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/settings/privacy/update/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(43))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/settings/privacy/callbyname/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(187))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/blocklist/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(270))) {
                                                                fetchPage(ResourceStrings.buildUrl("/search/rooms/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(91))) {
                                                                fetchPage(ResourceStrings.buildUrl("/rooms/create/?v=midlet", null), null, true,
                                                                        true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(235))) {
                                                                actionQueue.addElement(buildChatPrivacyMenu());
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(334))) {
                                                                activeContact = boardController.getContact(boardController.getSelectedIndex());
                                                                // A contact without a username falls back to the
                                                                // user's own photo page.
                                                                if (activeContact.username != null) {
                                                                    fetchPage(ResourceStrings.buildUrl("/photos/%s/?v=midlet", activeContact.username), null, true,
                                                                            true, null);
                                                                    return;
                                                                }
                                                                fetchPage(ResourceStrings.buildUrl("/photos/%s/?v=midlet", activeSettings.getString((short) 1)), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(38))) {
                                                                activeContact = boardController.getContact(boardController.getSelectedIndex());
                                                                fetchPage(ResourceStrings.buildUrl("/buzz/%s",
                                                                        new StringBuffer().append("?cid=")
                                                                        .append(activeContact.id).append("&pres=")
                                                                        .append(activeContact.presence).append("&v=midlet").toString()),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(185))) {
                                                                activeContact = boardController.getContact(boardController.getSelectedIndex());
                                                                fetchPage(ResourceStrings.buildUrl("/lookout/%s",
                                                                        new StringBuffer().append("?cid=")
                                                                        .append(activeContact.id).append("&pres=")
                                                                        .append(activeContact.presence).append("&v=midlet").toString()),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(36))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/account/buycredit/?v=midlet", null), null,
                                                                        true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(5))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/history/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(69))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/account/?v=midlet", null), null, true, true,
                                                                        null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(313))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/account/transfercredit/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(59))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/settings/changepassword/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                            if (label.equals(ResourceStrings.get(57))) {
                                                                fetchPage(ResourceStrings.buildUrl("/my/settings/changemobile/?v=midlet", null),
                                                                        null, true, true, null);
                                                                return;
                                                            }
                                                        } else if (deckView.getPageType(deckView.current) == 1 && boardController.getEntryType(boardController.getSelectedIndex()) == 7) {
                                                            fetchPage(boardController.getContact(boardController.getSelectedIndex()).url, null, true, true, null);
                                                            return;
                                                        }
                                                    } else if (menu.type == 10) {
                                                        deleteSelection();
                                                        clearPopups();
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                } else if (menu.type == 46) {
                                                    // Menu type 46 with label 73 prompts for the chat
                                                    // panel's link.
                                                    showPrompt(chatPanel.getLink(), context);
                                                    return;
                                                }
                                            }
                                        } else if (styleMenu.getSelection() != -1) {
                                            display.setCurrent(chatInput);
                                            deckView.getChat(deckView.current).styleId = styleMenu.getSelection();
                                            return;
                                        }
                                    } else if (command != openLinkCommand) {
                                        if (command != cancelCommand2 && command != editCommand) {
                                            if (command == changeCommand) {
                                                // cursorState 50 is the default, under which the
                                                // text box submit writes the value into the focused
                                                // field; the cases below may replace it.
                                                cursorState = 50;
                                                switch (currentScreen) {
                                                    case 1:
                                                    case 9:
                                                    case 13:
                                                    case 15:
                                                    case 23:
                                                    case 30:
                                                    case 52:
                                                    case 53:
                                                    case 57:
                                                        {
                                                            // Field types 0, 1, 16 and 9 are edited in a text
                                                            // box and type 6 toggles. Any other type leaves the
                                                            // switch without action.
                                                            if (this.alertPopup.getFieldType(this.alertPopup.getFocus()) != 0
                                                                    && this.alertPopup.getFieldType(this.alertPopup.getFocus()) != 1
                                                                    && this.alertPopup.getFieldType(this.alertPopup.getFocus()) != 16
                                                                    && this.alertPopup.getFieldType(this.alertPopup.getFocus()) != 9) {
                                                                if (this.alertPopup.getFieldType(this.alertPopup.getFocus()) == 6) {
                                                                    unnamed.Dialog dialog;
                                                                    int fieldIndex;
                                                                    boolean checked;
                                                                    if (currentScreen == 13) {
                                                                        // fields 6 and 7 act as a radio pair
                                                                        if (this.alertPopup.getFocus() != 6) {
                                                                            if (this.alertPopup.getFocus() == 7) {
                                                                                fieldIndex = 6;
                                                                                this.alertPopup.setChecked(7, true);
                                                                                dialog = this.alertPopup;
                                                                                checked = false;
                                                                                dialog.setChecked(fieldIndex, checked);
                                                                            }
                                                                        } else {
                                                                            checked = false;
                                                                            this.alertPopup.setChecked(6, true);
                                                                            fieldIndex = 7;
                                                                            dialog = this.alertPopup;
                                                                            dialog.setChecked(fieldIndex, checked);
                                                                        }
                                                                    } else {
                                                                        dialog = this.alertPopup;
                                                                        fieldIndex = this.alertPopup.getFocus();
                                                                        if (this.alertPopup.isChecked(this.alertPopup.getFocus())) {
                                                                            checked = false;
                                                                        } else {
                                                                            checked = true;
                                                                        }
                                                                        dialog.setChecked(fieldIndex, checked);
                                                                    }
                                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                break;
                                                            }
                                                            // The username field on screen 9 cannot be edited.
                                                            if (currentScreen == 9 && this.alertPopup.getFieldType(this.alertPopup.getFocus()) == 0
                                                                    && this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(197))) {
                                                                break;
                                                            }
                                                            // The port field (label 233) on screen 13 opens with
                                                            // constraint 2, TextField's numeric code.
                                                            if (currentScreen == 13 && this.alertPopup.getFieldType(this.alertPopup.getFocus()) == 0
                                                                    && this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(233))) {
                                                                String title = this.alertPopup.getLabel(this.alertPopup.getFocus());
                                                                String value;
                                                                if (this.alertPopup.getValue(this.alertPopup.getFocus()) != null) {
                                                                    value = this.alertPopup.getValue(this.alertPopup.getFocus());
                                                                } else {
                                                                    value = "";
                                                                }
                                                                showTextInput(title, value, 320, 2, cursorState);
                                                                return;
                                                            }
                                                            // Screen 9 edits under cursorState 11 and screen 15
                                                            // under 9; other screens keep 50.
                                                            if (currentScreen != 9) {
                                                                if (currentScreen == 15) {
                                                                    cursorState = 9;
                                                                }
                                                            } else {
                                                                cursorState = 11;
                                                            }
                                                            String title = this.alertPopup.getLabel(this.alertPopup.getFocus());
                                                            String value;
                                                            if (this.alertPopup.getValue(this.alertPopup.getFocus()) != null) {
                                                                value = this.alertPopup.getValue(this.alertPopup.getFocus());
                                                            } else {
                                                                value = "";
                                                            }
                                                            // input constraints: 3 phone number, 65536 password
                                                            int constraints;
                                                            // Label 227 is masked as a password on every screen
                                                            // except 30.
                                                            if (!this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(199))) {
                                                                if (this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(227))
                                                                        && currentScreen != 30) {
                                                                    constraints = 65536;
                                                                } else {
                                                                    constraints = 0;
                                                                }
                                                            } else {
                                                                constraints = 3;
                                                            }
                                                            showTextInput(title, value, 320, constraints, cursorState);
                                                            return;
                                                        }
                                                    case 17:
                                                        // On screen 17, type 3 pushes a choice menu and type
                                                        // 6 toggles using the field's own checked flag.
                                                        if (this.alertPopup.getFieldType(this.alertPopup.getFocus()) != 3) {
                                                            if (this.alertPopup.getFieldType(this.alertPopup.getFocus()) == 6) {
                                                                unnamed.Menu field = (unnamed.Menu) this.alertPopup.fields.elementAt(this.alertPopup.getFocus());
                                                                unnamed.Dialog dialog = this.alertPopup;
                                                                int focus = this.alertPopup.getFocus();
                                                                boolean checked;
                                                                if (field.checked) {
                                                                    checked = false;
                                                                } else {
                                                                    checked = true;
                                                                }
                                                                dialog.setChecked(focus, checked);
                                                            }
                                                        } else {
                                                            actionQueue.addElement(buildChoiceMenu());
                                                        }
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    default:
                                                        {
                                                            // Other screens edit under cursorState 27. Screens
                                                            // 40 and 14 use the phone constraint, with
                                                            // cursorState 15 and 24. On screens 23 and 52 only
                                                            // label 199 gets the phone constraint.
                                                            cursorState = 27;
                                                            int constraints = 0;
                                                            if (currentScreen != 23) {
                                                                if (currentScreen == 52) {
                                                                    if (this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(199))) {
                                                                        constraints = 3;
                                                                    }
                                                                } else if (currentScreen == 17) {
                                                                    if (this.alertPopup.getFieldType(this.alertPopup.getFocus()) == 6) {
                                                                        unnamed.Dialog dialog = this.alertPopup;
                                                                        int focus = this.alertPopup.getFocus();
                                                                        boolean checked;
                                                                        if (this.alertPopup.isChecked(this.alertPopup.getFocus())) {
                                                                            checked = false;
                                                                        } else {
                                                                            checked = true;
                                                                        }
                                                                        dialog.setChecked(focus, checked);
                                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                                        return;
                                                                    }
                                                                    cursorState = 6;
                                                                    constraints = 0;
                                                                } else if (currentScreen != 40) {
                                                                    if (currentScreen == 14) {
                                                                        constraints = 3;
                                                                        cursorState = 24;
                                                                    }
                                                                } else {
                                                                    constraints = 3;
                                                                    cursorState = 15;
                                                                }
                                                            } else if (this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(199))) {
                                                                constraints = 3;
                                                            }
                                                            String title = this.alertPopup.getLabel(this.alertPopup.getFocus());
                                                            String value;
                                                            if (this.alertPopup.getValue(this.alertPopup.getFocus()) != null) {
                                                                value = this.alertPopup.getValue(this.alertPopup.getFocus());
                                                            } else {
                                                                value = "";
                                                            }
                                                            showTextInput(title, value, 320, constraints, cursorState);
                                                            return;
                                                        }
                                                }
                                            } else if (command == exitCommand) {
                                                // On screens 15 and 49 the app quits at once.
                                                // Elsewhere cursorState 68 is set and a logout is
                                                // sent first.
                                                if (currentScreen != 15 && currentScreen != 49) {
                                                    cursorState = 68;
                                                    showMessage(ResourceStrings.get(182));
                                                    this.dispatcher.sendPacket((short) 300);
                                                    return;
                                                }
                                                midlet.quit();
                                                return;
                                            }
                                        } else {
                                            unnamed.Menu form = peekForm();
                                            // While a text box is current, its input is handled
                                            // according to cursorState, the value it was opened
                                            // with. The form handling further down runs only when
                                            // no text box is current.
                                            if (display.getCurrent() == inputBox || display.getCurrent() == chatInput) {
                                                switch (cursorState) {
                                                    case 0:
                                                    case 8:
                                                    case 10:
                                                        // cursorState 0, 8 and 10 share the isValidInput
                                                        // check. 0 creates a group, 10 sends a request for
                                                        // selectedContact's group, and 8 sends message type
                                                        // 9 to activeContact.
                                                        if (isValidInput(inputBox)) {
                                                            if (cursorState != 0) {
                                                                if (cursorState != 10) {
                                                                    if (cursorState == 8) {
                                                                        showMessage(ResourceStrings.get(238));
                                                                        this.dispatcher.sendMessage((short) 9, activeContact.username, activeContact.id,
                                                                                inputBox.getString(), null, (short) 1, -1);
                                                                        return;
                                                                    }
                                                                    return;
                                                                }
                                                                showMessage(ResourceStrings.get(238));
                                                                this.dispatcher.sendGroupRequest(inputBox.getString(), selectedContact.groupId);
                                                                return;
                                                            }
                                                            showMessage(ResourceStrings.get(238));
                                                            this.dispatcher.createGroup(inputBox.getString());
                                                            return;
                                                        }
                                                        return;
                                                    // cursorState 1 and 2 form a two-step send. Step 1
                                                    // keeps the text in draftText and opens the number
                                                    // prompt under cursorState 2, with constraint 3 and
                                                    // prefilled with activeContact's mobile number when
                                                    // known. Step 2 sends draftText to the number
                                                    // entered. Cancelling step 2 reopens step 1 with the
                                                    // draft.
                                                    case 1:
                                                        if (isValidInput(inputBox)) {
                                                            draftText = inputBox.getString();
                                                            String title = ResourceStrings.get(199);
                                                            String number;
                                                            if (activeContact != null && activeContact.mobileNumber != null) {
                                                                number = activeContact.mobileNumber;
                                                            } else {
                                                                number = "";
                                                            }
                                                            showTextInput(title, number, 320, 3, 2);
                                                            return;
                                                        }
                                                        return;
                                                    case 2:
                                                        if (isValidInput(inputBox)) {
                                                            beginSend();
                                                            showMessage(ResourceStrings.get(283));
                                                            this.dispatcher.sendMessage((short) 2, inputBox.getString(), -1, draftText, null,
                                                                    (short) 1, -1);
                                                            return;
                                                        }
                                                        return;
                                                    case 4:
                                                        // cursorState 4 and 5 chain the same way. Step 4
                                                        // keeps the number in draftText and asks for text
                                                        // 104 under cursorState 5.
                                                        if (isValidInput(inputBox)) {
                                                            beginSend();
                                                            draftText = inputBox.getString();
                                                            showTextInput(ResourceStrings.get(104), "", 320, 0, 5);
                                                            return;
                                                        }
                                                        return;
                                                    case 5:
                                                        // Step 5 pushes the contact picker only when the
                                                        // text is not blank and the picker holds more than
                                                        // one item. In every other case the method returns
                                                        // with the text box still current; only the
                                                        // pushed-picker path goes on to show the canvas.
                                                        if (inputBox.getString() != null
                                                                && !inputBox.getString().trim().equals("")) {
                                                            unnamed.Menu pickerMenu = buildContactPicker(ResourceStrings.get(17), false);
                                                            if (pickerMenu.getItemCount() > 1) {
                                                                actionQueue.addElement(pickerMenu);
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                break;
                                                            }
                                                        }
                                                        return;
                                                    case 6:
                                                    case 9:
                                                    case 11:
                                                    case 15:
                                                    case 24:
                                                    case 25:
                                                    case 27:
                                                    case 50:
                                                        {
                                                            String text = inputBox.getString();
                                                            // Input under title 328 is stored lowercased,
                                                            // without beginSend. Other input runs beginSend and
                                                            // is stored as typed. Under cursorState 6 the text
                                                            // also becomes the field's shown value, and
                                                            // depending on the title it becomes pendingName
                                                            // (101) or pendingTitle (303).
                                                            if (!((Displayable) inputBox).getTitle().equals(ResourceStrings.get(328))) {
                                                                beginSend();
                                                                this.alertPopup.setValue(this.alertPopup.getFocus(), text);
                                                                if (cursorState == 6) {
                                                                    this.alertPopup.setDisplayValue(this.alertPopup.getFocus(), text);
                                                                    if (!((Displayable) inputBox).getTitle()
                                                                            .equals(ResourceStrings.get(101))) {
                                                                        if (((Displayable) inputBox).getTitle()
                                                                                .equals(ResourceStrings.get(303))) {
                                                                            pendingTitle = text;
                                                                        }
                                                                        break;
                                                                    }
                                                                    pendingName = text;
                                                                }
                                                                break;
                                                            }
                                                            this.alertPopup.setValue(this.alertPopup.getFocus(), inputBox.getString().toLowerCase());
                                                            break;
                                                        }
                                                    case 7:
                                                        {
                                                            String message = chatInput.getString().trim();
                                                            if (message.length() > 0) {
                                                                // The lookup of the current chat, the local echo and
                                                                // the send all run under deckView's monitor. Other
                                                                // code that synchronizes on deckView therefore
                                                                // cannot change or close the page between them.
                                                                synchronized (deckView) {
                                                                    unnamed.Menu chat = deckView.getChat(deckView.current);
                                                                    // Text starting with "/" is sent but not echoed into
                                                                    // the chat. Any other text is first marked read and
                                                                    // added locally, with messageStyle applied.
                                                                    if (!message.startsWith("/")) {
                                                                        chat.markRead();
                                                                        chat.addMessage(0, activeSettings.getString((short) 1), message, formatMessage(message, messageStyle),
                                                                                (short) 1, -1, chat.styleId, messageStyle);
                                                                    }
                                                                    // A chat with a chatId goes through
                                                                    // sendGroupMessage. Otherwise a known contact id
                                                                    // sends to the peer name with that id. Without an
                                                                    // id, the first non-null of username, IM handle,
                                                                    // phone number, email and alias is the address. If
                                                                    // all of them are null, the text is echoed but
                                                                    // nothing is sent.
                                                                    if (chat.chatId == null) {
                                                                        if (chat.getContactId() == -1) {
                                                                            if (chat.getUsername() == null) {
                                                                                if (chat.getImHandle() == null) {
                                                                                    if (chat.getPhoneNumber() == null) {
                                                                                        if (chat.getEmail() == null) {
                                                                                            if (chat.getAlias() != null) {
                                                                                                this.dispatcher.sendMessage((short) chat.getImType(), chat.getAlias(), -1, message,
                                                                                                        null, (short) 1, chat.styleId);
                                                                                            }
                                                                                        } else {
                                                                                            this.dispatcher.sendMessage((short) chat.getImType(), chat.getEmail(), -1, message,
                                                                                                    null, (short) 1, chat.styleId);
                                                                                        }
                                                                                    } else {
                                                                                        this.dispatcher.sendMessage((short) chat.getImType(), chat.getPhoneNumber(), -1, message,
                                                                                                null, (short) 1, chat.styleId);
                                                                                    }
                                                                                } else {
                                                                                    this.dispatcher.sendMessage((short) chat.getImType(), chat.getImHandle(), -1, message,
                                                                                            null, (short) 1, chat.styleId);
                                                                                }
                                                                            } else {
                                                                                this.dispatcher.sendMessage((short) chat.getImType(), chat.getUsername(), -1, message,
                                                                                        null, (short) 1, chat.styleId);
                                                                            }
                                                                        } else {
                                                                            this.dispatcher.sendMessage((short) chat.getImType(), chat.getPeerName(), chat.getContactId(),
                                                                                    message, null, (short) 1, chat.styleId);
                                                                        }
                                                                    } else {
                                                                        this.dispatcher.sendGroupMessage((short) chat.getImType(), chat.chatId, message,
                                                                                chat.getChatKind(), null, (short) 1, chat.styleId);
                                                                    }
                                                                }
                                                                // Screen 6 is set only after a non-empty message.
                                                                // Empty input returns with chatInput still current.
                                                                currentScreen = 6;
                                                                break;
                                                            }
                                                            return;
                                                        }
                                                    case 13:
                                                        if (isValidInput(inputBox)) {
                                                            showMessage(ResourceStrings.get(238));
                                                            this.dispatcher.sendCommand((short) 204, inputBox.getString());
                                                        }
                                                        break;
                                                    case 38:
                                                        if (isValidInput(inputBox)) {
                                                            clearPopups();
                                                            // The typed name is lowercased both for the new
                                                            // contact and for its field 57.
                                                            unnamed.Contact contact = new unnamed.Contact(inputBox.getString().toLowerCase(),
                                                                    1, 1, 0);
                                                            contact.setField(57, inputBox.getString().toLowerCase());
                                                            deckView.openChat(contact, 1, 1);
                                                            break;
                                                        }
                                                        return;
                                                    case 47:
                                                        deckView.getContext(deckView.current).submitText(inputBox.getString());
                                                        break;
                                                    case 54:
                                                        // updateStatusMessage receives the new text and the
                                                        // old status (activeSettings key 4), so the read
                                                        // must come before the put below overwrites it.
                                                        this.dispatcher.updateStatusMessage(inputBox.getString(), activeSettings.getString((short) 4));
                                                        clearPopups();
                                                        activeSettings.put(new unnamed.Menu((short) 4, inputBox.getString()));
                                                        popMenuRefresh();
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        break;
                                                    case 109:
                                                        if (inputBox.getString() != null
                                                                && inputBox.getString().trim().length() > 0) {
                                                            startChat(inputBox.getString(), (byte) 1);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Every case that breaks out of the switch returns
                                                // to the canvas. Cases that return early keep the
                                                // text box showing.
                                                display.setCurrent(this);
                                                setRefreshDelay(Integer.MAX_VALUE);
                                                return;
                                            }
                                            if (form == null) {
                                                unnamed.CommandContext context = deckView.getContext(deckView.current);
                                                saveForm: switch (currentScreen) {
                                                    case 1:
                                                    case 9:
                                                    case 13:
                                                    case 14:
                                                    case 15:
                                                    case 17:
                                                    case 23:
                                                    case 30:
                                                    case 40:
                                                    case 41:
                                                    case 52:
                                                    case 53:
                                                    case 54:
                                                    case 57:
                                                        {
                                                            unnamed.Menu errorMenu = new unnamed.Menu(2, ResourceStrings.get(120), false, false);
                                                            // The focused field's label routes the command
                                                            // before any field is saved. 145 asks for page 4 on
                                                            // screen 17 or page 5 on screen 30. 86 moves to
                                                            // screen 54, 189 presets socketPort and opens screen
                                                            // 13, and 306 and 148 connect at once. 117 opens a
                                                            // numeric prompt, 262 moves to screen 40, 298
                                                            // disconnects or consumes suppressStatus, 127 moves
                                                            // to screen 14, 247 requests an update and 307 opens
                                                            // a fixed help page. Only a focused field with none
                                                            // of these labels runs the full scan and save below.
                                                            if (this.alertPopup.getLabel(this.alertPopup.getFocus()).compareTo(ResourceStrings.get(145)) != 0) {
                                                                if (this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(86))) {
                                                                    currentScreen = 54;
                                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                if (!this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(189))) {
                                                                    if (!this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(306))) {
                                                                        if (!this.alertPopup.getLabel(this.alertPopup.getFocus())
                                                                                .equals(ResourceStrings.get(148))) {
                                                                            if (!this.alertPopup.getLabel(this.alertPopup.getFocus())
                                                                                    .equals(ResourceStrings.get(117))) {
                                                                                if (!this.alertPopup.getLabel(this.alertPopup.getFocus())
                                                                                        .equals(ResourceStrings.get(262))) {
                                                                                    if (!this.alertPopup.getLabel(this.alertPopup.getFocus())
                                                                                            .equals(ResourceStrings.get(298))) {
                                                                                        if (!this.alertPopup.getLabel(this.alertPopup.getFocus())
                                                                                                .equals(ResourceStrings.get(127))) {
                                                                                            if (!this.alertPopup.getLabel(this.alertPopup.getFocus())
                                                                                                    .equals(ResourceStrings.get(247))) {
                                                                                                if (!this.alertPopup.getLabel(this.alertPopup.getFocus())
                                                                                                        .equals(ResourceStrings.get(307))) {
                                                                                                boolean profileFlag = false;
                                                                                                String notes = null;
                                                                                                String extraField = null;
                                                                                                String mobileNumber = null;
                                                                                                String extraPhone = null;
                                                                                                int valid = 1;
                                                                                                boolean firstRoomOption = false;
                                                                                                String choiceValue = null;
                                                                                                String serverPort = null;
                                                                                                int index = 0;
                                                                                                String username = null;
                                                                                                String emailAddress = null;
                                                                                                String displayName = null;
                                                                                                String accountName = null;
                                                                                                boolean secondRoomOption = false;
                                                                                                String serverAddress = null;
                                                                                                String password = null;
                                                                                                int useSocket = 0;
                                                                                                String officePhone = null;
                                                                                                int selectedType = -1;
                                                                                                int useHttp = 0;
                                                                                                pendingName = null;
                                                                                                pendingTitle = null;
                                                                                                String homePhone = null;
                                                                                                // fieldValue falls back to extraPhone unless a field keeps it
                                                                                                while (index < this.alertPopup.getFieldCount()) {
                                                                                                // Each field is classified first by getFieldType and
                                                                                                // then by its label string. The first required field
                                                                                                // found empty sets valid to 0, adds one line to
                                                                                                // errorMenu and breaks out of the loop. So only that
                                                                                                // field is reported, and the fields after it are
                                                                                                // never read.
                                                                                                String label = this.alertPopup.getLabel(index);
                                                                                                String fieldValue = this.alertPopup.getValue(index);
                                                                                                int hasValue;
                                                                                                // A value of just "+" counts as empty. Option 118
                                                                                                // opens its phone prompt already holding "+", so
                                                                                                // accepting that prompt unchanged must not pass as a
                                                                                                // number.
                                                                                                if (fieldValue != null && fieldValue.length() > 0
                                                                                                        && fieldValue.compareTo("+") != 0) {
                                                                                                hasValue = 1;
                                                                                                } else {
                                                                                                hasValue = 0;
                                                                                                }
                                                                                                if (this.alertPopup.getFieldType(index) != 0
                                                                                                        && this.alertPopup.getFieldType(index) != 16
                                                                                                        && this.alertPopup.getFieldType(index) != 3) {
                                                                                                if (this.alertPopup.getFieldType(index) != 9) {
                                                                                                if (this.alertPopup.getFieldType(index) == 1) {
                                                                                                // Only the type-1 field labelled 227 is read; it is
                                                                                                // required and always lands in password. Other
                                                                                                // type-1 fields are skipped.
                                                                                                if (label.equals(ResourceStrings.get(227))) {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                if (currentScreen == 15) {
                                                                                                password = fieldValue.toString();
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                password = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (this.alertPopup.getFieldType(index) != 12) {
                                                                                                if (this.alertPopup.getFieldType(index) == 6) {
                                                                                                if (!this.alertPopup.getValue(index).equals("TC")) {
                                                                                                if (!this.alertPopup.getValue(index).equals(ResourceStrings.get(306))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(ResourceStrings.get(148))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(ResourceStrings.get(289))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(ResourceStrings.get(23))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(ResourceStrings.get(33))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(ResourceStrings.get(252))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(ResourceStrings.get(27))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(ResourceStrings.get(184))) {
                                                                                                if (!this.alertPopup.getValue(index).equals(ResourceStrings.get(46))) {
                                                                                                // Type-6 fields not matched by value above are plain
                                                                                                // on/off settings keyed by their label. Label 206
                                                                                                // maps to setting 4, 344 to 5, 18 to 7, 141 to 3,
                                                                                                // 363 to 21, and any other label to 6. The single
                                                                                                // toggles for label 27 on type-24 menus use the same
                                                                                                // label-to-setting pairs, so both places have to
                                                                                                // change together.
                                                                                                int settingId;
                                                                                                if (!this.alertPopup.getLabel(index).equals(ResourceStrings.get(206))) {
                                                                                                if (!this.alertPopup.getLabel(index).equals(ResourceStrings.get(344))) {
                                                                                                if (!this.alertPopup.getLabel(index).equals(ResourceStrings.get(18))) {
                                                                                                if (!this.alertPopup.getLabel(index).equals(ResourceStrings.get(141))) {
                                                                                                if (this.alertPopup.getLabel(index).equals(ResourceStrings.get(363))) {
                                                                                                settingId = 21;
                                                                                                } else {
                                                                                                settingId = 6;
                                                                                                }
                                                                                                } else {
                                                                                                settingId = 3;
                                                                                                }
                                                                                                } else {
                                                                                                settingId = 7;
                                                                                                }
                                                                                                } else {
                                                                                                settingId = 5;
                                                                                                }
                                                                                                } else {
                                                                                                settingId = 4;
                                                                                                }
                                                                                                int settingValue;
                                                                                                if (this.alertPopup.isChecked(index)) {
                                                                                                settingValue = 1;
                                                                                                } else {
                                                                                                settingValue = 0;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                saveSetting(settingId, settingValue);
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (!this.alertPopup.isChecked(index)) {
                                                                                                settingValue = 1;
                                                                                                } else {
                                                                                                settingValue = 2;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                saveSetting(15, settingValue);
                                                                                                }
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (!this.alertPopup.isChecked(index)) {
                                                                                                settingValue = 0;
                                                                                                } else {
                                                                                                settingValue = 1;
                                                                                                }
                                                                                                // The field valued 184 mirrors activeSettings key 7,
                                                                                                // the key the label-184 toggle flips. alertLevel
                                                                                                // becomes 99 when the field is checked and 1 when it
                                                                                                // is not.
                                                                                                activeSettings.put(new unnamed.Menu((short) 7, settingValue));
                                                                                                popMenuRefresh();
                                                                                                if (!this.alertPopup.isChecked(index)) {
                                                                                                alertLevel = 1;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                alertLevel = 99;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                }
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (this.alertPopup.isChecked(index)) {
                                                                                                settingValue = 1;
                                                                                                } else {
                                                                                                settingValue = 0;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                // The field valued 27 writes activeSettings key 5,
                                                                                                // the key the label-27 toggle uses on menus that are
                                                                                                // not type 24.
                                                                                                activeSettings.put(new unnamed.Menu((short) 5, settingValue));
                                                                                                popMenuRefresh();
                                                                                                }
                                                                                                } else {
                                                                                                int settingValue;
                                                                                                if (!this.alertPopup.isChecked(index)) {
                                                                                                settingValue = 0;
                                                                                                } else {
                                                                                                settingValue = 1;
                                                                                                }
                                                                                                // The field valued 252 writes activeSettings key 8,
                                                                                                // the key the label-252 toggle flips.
                                                                                                activeSettings.put(new unnamed.Menu((short) 8, settingValue));
                                                                                                popMenuRefresh();
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                firstRoomOption = this.alertPopup.isChecked(index);
                                                                                                }
                                                                                                } else {
                                                                                                secondRoomOption = this.alertPopup.isChecked(index);
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                profileFlag = this.alertPopup.isChecked(index);
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (!this.alertPopup.isChecked(index)) {
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                useSocket = 0;
                                                                                                fieldValue = extraPhone;
                                                                                                useHttp = 1;
                                                                                                }
                                                                                                } else if (this.alertPopup.isChecked(index)) {
                                                                                                useHttp = 0;
                                                                                                useSocket = 1;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                // terms and conditions must be accepted
                                                                                                if (!this.alertPopup.isChecked(index)) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.get(352));
                                                                                                break;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (currentScreen != 57 && currentScreen != 52 && currentScreen != 1) {
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                // Choice fields (type 12) are read only on screens
                                                                                                // 57, 52 and 1. On any other screen their selection
                                                                                                // has no effect on what is submitted.
                                                                                                unnamed.Menu choiceField = (unnamed.Menu) this.alertPopup.fields.elementAt(index);
                                                                                                if (choiceField.choice != 1) {
                                                                                                if (choiceField.choice != -1) {
                                                                                                if (!choiceField.caption.equals(ResourceStrings.get(188))) {
                                                                                                if (choiceField.caption.equals(ResourceStrings.get(134))) {
                                                                                                fieldValue = extraPhone;
                                                                                                choiceValue = ((unnamed.Menu) choiceField.items.elementAt(choiceField.choice)).value;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                selectedType = Integer.parseInt(((unnamed.Menu) choiceField.items.elementAt(choiceField.choice)).value);
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), choiceField.caption));
                                                                                                }
                                                                                                }
                                                                                                } else if (label.equals(ResourceStrings.get(199))) {
                                                                                                if (hasValue == 0) {
                                                                                                // A type-9 field labelled 199 is required on every
                                                                                                // screen except 9. On screen 9 an empty one just
                                                                                                // leaves mobileNumber null.
                                                                                                if (currentScreen != 9) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                mobileNumber = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (!label.equals(ResourceStrings.get(328))) {
                                                                                                if (!label.equals(ResourceStrings.get(104))
                                                                                                        && !label.equals(ResourceStrings.get(357))
                                                                                                        && !label.equals(ResourceStrings.get(212))) {
                                                                                                if (!label.equals(ResourceStrings.get(197))) {
                                                                                                if (!label.equals(ResourceStrings.get(208))) {
                                                                                                if (!label.equals(ResourceStrings.get(20))) {
                                                                                                if (!label.equals(ResourceStrings.get(143))) {
                                                                                                if (!label.equals(ResourceStrings.get(366))) {
                                                                                                if (!label.equals(ResourceStrings.get(346))) {
                                                                                                if (!label.equals(ResourceStrings.get(227))) {
                                                                                                if (!label.equals(ResourceStrings.get(268))) {
                                                                                                if (!label.equals(ResourceStrings.get(199))) {
                                                                                                if (!label.equals(ResourceStrings.get(200))) {
                                                                                                if (!label.equals(ResourceStrings.get(201))) {
                                                                                                if (!label.equals(ResourceStrings.get(285))) {
                                                                                                if (label.equals(ResourceStrings.get(233))) {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                serverPort = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                serverAddress = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                pendingTitle = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                pendingName = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue == 0) {
                                                                                                // Same rule for a text field labelled 199: it is
                                                                                                // required everywhere but screen 9.
                                                                                                if (currentScreen != 9) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                mobileNumber = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                extraField = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                password = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue == 0) {
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                officePhone = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue != 0) {
                                                                                                notes = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue == 0) {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue != 0) {
                                                                                                emailAddress = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue != 0) {
                                                                                                homePhone = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else if (hasValue == 0) {
                                                                                                // Username (label 197) is also required everywhere
                                                                                                // but screen 9, where it can stay empty.
                                                                                                if (currentScreen != 9) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                username = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                // The display-name labels 104, 357 and 212 must
                                                                                                // contain more than whitespace. For the other
                                                                                                // required fields a value made only of spaces still
                                                                                                // counts as present.
                                                                                                if (hasValue == 0 || fieldValue.trim().equals("")) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                displayName = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                } else {
                                                                                                // Label 328 is required on every screen. On screen
                                                                                                // 15 its value is also the username that startLogin
                                                                                                // receives.
                                                                                                if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errorMenu.addLine(ResourceStrings.format(ResourceStrings.get(167), label));
                                                                                                break;
                                                                                                }
                                                                                                accountName = this.alertPopup.getValue(index);
                                                                                                if (currentScreen == 15) {
                                                                                                username = fieldValue;
                                                                                                fieldValue = extraPhone;
                                                                                                } else {
                                                                                                fieldValue = extraPhone;
                                                                                                }
                                                                                                }
                                                                                                index++;
                                                                                                // extraPhone is rebuilt from fieldValue at the end
                                                                                                // of every pass, and nearly every branch above first
                                                                                                // resets fieldValue to extraPhone, so normally the
                                                                                                // value just carries over unchanged. The one branch
                                                                                                // that leaves fieldValue as read is a non-empty text
                                                                                                // field labelled string 143. Its text then becomes
                                                                                                // extraPhone for every later pass, and it is the
                                                                                                // value updateContact receives on screen 9. Example:
                                                                                                // fields [104 "a", 143 "555", 366 "x"] leave
                                                                                                // extraPhone null after the first pass and "555"
                                                                                                // from the second pass on.
                                                                                                extraPhone = fieldValue;
                                                                                                }
                                                                                                // Each screen passes on only the values its own form
                                                                                                // set. Values for labels a form lacks stay null, so
                                                                                                // on screen 9, for example, any contact field left
                                                                                                // out of the dialog is sent as null.
                                                                                                if (valid != 0) {
                                                                                                switch (currentScreen) {
                                                                                                case 1:
                                                                                                {
                                                                                                showMessage(ResourceStrings.get(238));
                                                                                                EventDispatcher eventDispatcher = this.dispatcher;
                                                                                                String type3Value;
                                                                                                // selectedType comes from the choice field captioned
                                                                                                // 188 and decides which updateProfile slot receives
                                                                                                // accountName. Types 3, 2, 4 and 6 fill the fourth
                                                                                                // to seventh arguments, type 7 keeps accountName in
                                                                                                // the eighth, and any other type sends all five as
                                                                                                // null. Example: selectedType 4 sends accountName
                                                                                                // only as the sixth argument, with null in the
                                                                                                // eighth.
                                                                                                if (selectedType == 3) {
                                                                                                type3Value = accountName;
                                                                                                } else {
                                                                                                type3Value = null;
                                                                                                }
                                                                                                String type2Value;
                                                                                                if (selectedType == 2) {
                                                                                                type2Value = accountName;
                                                                                                } else {
                                                                                                type2Value = null;
                                                                                                }
                                                                                                String type4Value;
                                                                                                if (selectedType == 4) {
                                                                                                type4Value = accountName;
                                                                                                } else {
                                                                                                type4Value = null;
                                                                                                }
                                                                                                String type6Value;
                                                                                                if (selectedType == 6) {
                                                                                                type6Value = accountName;
                                                                                                } else {
                                                                                                type6Value = null;
                                                                                                }
                                                                                                if (selectedType != 7) {
                                                                                                accountName = null;
                                                                                                }
                                                                                                int choice;
                                                                                                // choiceValue comes from the field captioned 134.
                                                                                                // Null, or a value equal to string 218, means no
                                                                                                // choice and becomes -1. Any other value goes to
                                                                                                // Integer.parseInt, which throws
                                                                                                // NumberFormatException for non-numeric text.
                                                                                                if (choiceValue != null && !choiceValue.equals(ResourceStrings.get(218))) {
                                                                                                choice = Integer.parseInt(choiceValue);
                                                                                                } else {
                                                                                                choice = -1;
                                                                                                }
                                                                                                eventDispatcher.updateProfile(null, null, null, type3Value, type2Value, type4Value, type6Value,
                                                                                                        accountName, choice, false, null);
                                                                                                break saveForm;
                                                                                                }
                                                                                                case 9:
                                                                                                showMessage(ResourceStrings.get(238));
                                                                                                this.dispatcher.updateContact(displayName, mobileNumber, username, homePhone, officePhone, emailAddress, extraPhone, notes,
                                                                                                        activeContact.id, activeContact.groupId);
                                                                                                break saveForm;
                                                                                                case 13:
                                                                                                // reconnectPending is raised only when no reconnect
                                                                                                // is already under way. The quick-connect paths for
                                                                                                // labels 148 and 306 use the same guard.
                                                                                                if (!reconnecting) {
                                                                                                reconnectPending = true;
                                                                                                }
                                                                                                // useSocket and useHttp come from the type-6 fields
                                                                                                // valued 306 and 148. Each checked field sets its
                                                                                                // own flag and clears the other, so when both are
                                                                                                // checked the later one in the dialog wins. With
                                                                                                // neither checked, connectionType and the stored
                                                                                                // addresses keep their previous values.
                                                                                                if (useSocket == 0) {
                                                                                                if (useHttp != 0) {
                                                                                                connectionType = 1;
                                                                                                EventDispatcher.gatewayUrl = serverAddress;
                                                                                                if (!serverAddress.startsWith("http://")) {
                                                                                                EventDispatcher.gatewayUrl = new StringBuffer().append("http://")
                                                                                                        .append(serverAddress).toString();
                                                                                                }
                                                                                                if (!serverAddress.endsWith("/")) {
                                                                                                EventDispatcher.gatewayUrl = new StringBuffer().append(EventDispatcher.gatewayUrl)
                                                                                                        .append("/").toString();
                                                                                                }
                                                                                                }
                                                                                                } else {
                                                                                                connectionType = 2;
                                                                                                EventDispatcher.socketHost = serverAddress;
                                                                                                EventDispatcher.socketPort = serverPort;
                                                                                                }
                                                                                                showProgress(1, ResourceStrings.get(308));
                                                                                                this.dispatcher.sendPacket((short) 2);
                                                                                                break saveForm;
                                                                                                case 14:
                                                                                                showMessage(ResourceStrings.get(263));
                                                                                                this.dispatcher.submitCode(mobileNumber);
                                                                                                break saveForm;
                                                                                                case 15:
                                                                                                startLogin(username, password);
                                                                                                break saveForm;
                                                                                                case 17:
                                                                                                showMessage(ResourceStrings.get(264));
                                                                                                if (this.alertPopup.getLabel(this.alertPopup.getFocus())
                                                                                                        .equals(ResourceStrings.get(47))) {
                                                                                                // The raw values of fields 1 and 4 are stored under
                                                                                                // record keys "27" and "28" before the numbers are
                                                                                                // submitted. Option 243 in the case-43 menu reads
                                                                                                // the same keys back: "27" when field 1 has focus,
                                                                                                // "28" otherwise.
                                                                                                replaceRecord("27", this.alertPopup.getRawValue(1));
                                                                                                replaceRecord("28", this.alertPopup.getRawValue(4));
                                                                                                EventDispatcher eventDispatcher = this.dispatcher;
                                                                                                // pendingName and pendingTitle were set to null at
                                                                                                // the start of the scan above. The scan refilled
                                                                                                // them from the fields labelled 200 and 201, which
                                                                                                // hold what the case-41 picker or a cursorState 6
                                                                                                // text box stored there.
                                                                                                String secondNumber = pendingTitle;
                                                                                                String firstNumber = pendingName;
                                                                                                int option;
                                                                                                // Without deliveryOptionEnabled the option is fixed
                                                                                                // at 1. Otherwise it is setting 15, which the scan
                                                                                                // stores as 1 for an unchecked field valued 46 and
                                                                                                // as 2 for a checked one.
                                                                                                if (!deliveryOptionEnabled) {
                                                                                                option = 1;
                                                                                                } else {
                                                                                                option = getSetting(15);
                                                                                                }
                                                                                                eventDispatcher.submitNumbers(secondNumber, firstNumber, 1, option);
                                                                                                break saveForm;
                                                                                                }
                                                                                                if (this.alertPopup.getLabel(this.alertPopup.getFocus())
                                                                                                        .equals(ResourceStrings.get(78))) {
                                                                                                this.dispatcher.submitNumbers(pendingTitle, pendingName, 1, 0);
                                                                                                }
                                                                                                break saveForm;
                                                                                                case 23:
                                                                                                showMessage(ResourceStrings.get(238));
                                                                                                this.dispatcher.submitContactFields(mobileNumber, displayName);
                                                                                                break saveForm;
                                                                                                case 30:
                                                                                                showMessage(ResourceStrings.get(238));
                                                                                                this.dispatcher.submitRegistration(accountName, password, mobileNumber,
                                                                                                        unnamed.Dialog.sharedSettings.getString((short) 2), extraField);
                                                                                                break saveForm;
                                                                                                case 40:
                                                                                                showMessage(ResourceStrings.get(238));
                                                                                                this.dispatcher.sendCommand((short) 205, mobileNumber);
                                                                                                break saveForm;
                                                                                                case 52:
                                                                                                {
                                                                                                showMessage(ResourceStrings.get(238));
                                                                                                EventDispatcher eventDispatcher = this.dispatcher;
                                                                                                int choice;
                                                                                                if (choiceValue != null && !choiceValue.equals(ResourceStrings.get(218))) {
                                                                                                choice = Integer.parseInt(choiceValue);
                                                                                                } else {
                                                                                                choice = -1;
                                                                                                }
                                                                                                eventDispatcher.updateProfile(displayName, mobileNumber, null, null, null, null, null,
                                                                                                        null, choice, false, null);
                                                                                                break saveForm;
                                                                                                }
                                                                                                case 53:
                                                                                                {
                                                                                                showMessage(ResourceStrings.get(238));
                                                                                                int isType4;
                                                                                                if (!this.alertPopup.getLabel(this.alertPopup.getFocus())
                                                                                                        .equals(ResourceStrings.get(4))) {
                                                                                                isType4 = 0;
                                                                                                } else {
                                                                                                isType4 = 1;
                                                                                                }
                                                                                                int firstOption;
                                                                                                if (!firstRoomOption) {
                                                                                                firstOption = 0;
                                                                                                } else {
                                                                                                firstOption = 1;
                                                                                                }
                                                                                                int secondOption;
                                                                                                if (!secondRoomOption) {
                                                                                                secondOption = 0;
                                                                                                } else {
                                                                                                secondOption = 1;
                                                                                                }
                                                                                                this.dispatcher.updateRoomSettings(targetName, (byte) isType4, (byte) firstOption,
                                                                                                        (byte) secondOption);
                                                                                                break saveForm;
                                                                                                }
                                                                                                case 57:
                                                                                                {
                                                                                                showMessage(ResourceStrings.get(238));
                                                                                                EventDispatcher eventDispatcher = this.dispatcher;
                                                                                                int choice;
                                                                                                if (choiceValue != null && !choiceValue.equals(ResourceStrings.get(218))) {
                                                                                                choice = Integer.parseInt(choiceValue);
                                                                                                } else {
                                                                                                choice = -1;
                                                                                                }
                                                                                                eventDispatcher.updateProfile(null, null, accountName, null, null, null, null,
                                                                                                        null, choice, profileFlag, null);
                                                                                                break saveForm;
                                                                                                }
                                                                                                default:
                                                                                                break saveForm;
                                                                                                }
                                                                                                }
                                                                                                // Only a failed validation reaches this line. Every
                                                                                                // case of the switch above leaves with break
                                                                                                // saveForm, which jumps past it, so errorMenus only
                                                                                                // ever receives a menu that holds at least one
                                                                                                // missing-field line.
                                                                                                errorMenus.addElement(errorMenu);
                                                                                                break;
                                                                                                }
                                                                                                openUrl("http://www.chatservice.example/sites/index.php?c=help&v=wap&a=tc");
                                                                                                break;
                                                                                            }
                                                                                            showProgress(1, ResourceStrings.get(264));
                                                                                            this.dispatcher.requestUpdate();
                                                                                            setRefreshDelay(Integer.MAX_VALUE);
                                                                                            break;
                                                                                        }
                                                                                        currentScreen = 14;
                                                                                        break;
                                                                                    }
                                                                                    // suppressStatus is a one-shot flag. When it is set,
                                                                                    // this press only clears it and skips disconnect(2).
                                                                                    // A later press disconnects unless something has set
                                                                                    // the flag again.
                                                                                    if (suppressStatus) {
                                                                                        suppressStatus = false;
                                                                                    } else {
                                                                                        disconnect(2);
                                                                                    }
                                                                                    deckView.showPage(deckView.current);
                                                                                    break;
                                                                                }
                                                                                currentScreen = 40;
                                                                                break;
                                                                            }
                                                                            showTextInput(ResourceStrings.get(117), "", 320, 2, 13);
                                                                            return;
                                                                        }
                                                                        // The gateway is reset to the fixed default and
                                                                        // sessionId is cleared before packet 2 is sent, so
                                                                        // no address has to be typed for this path.
                                                                        if (!reconnecting) {
                                                                            reconnectPending = true;
                                                                        }
                                                                        connectionType = 1;
                                                                        EventDispatcher.gatewayUrl = "http://gateway.chatservice.example/";
                                                                        this.dispatcher.sessionId = null;
                                                                        showProgress(1, new StringBuffer().append(ResourceStrings.get(308))
                                                                                .append(ResourceStrings.get(148)).toString());
                                                                        this.dispatcher.sendPacket((short) 2);
                                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                                        return;
                                                                    }
                                                                    // The socket path keeps socketHost and socketPort as
                                                                    // they were. Only connectionType and sessionId
                                                                    // change before packet 2 is sent.
                                                                    if (!reconnecting) {
                                                                        reconnectPending = true;
                                                                    }
                                                                    connectionType = 2;
                                                                    this.dispatcher.sessionId = null;
                                                                    showProgress(1, new StringBuffer().append(ResourceStrings.get(308))
                                                                            .append(ResourceStrings.get(306)).toString());
                                                                    this.dispatcher.sendPacket((short) 2);
                                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                // socketPort is preset before screen 13 opens, so
                                                                // the port field there starts from this value.
                                                                EventDispatcher.socketPort = "25";
                                                                currentScreen = 13;
                                                                setRefreshDelay(Integer.MAX_VALUE);
                                                                return;
                                                            }
                                                            if (currentScreen != 17) {
                                                                if (currentScreen == 30) {
                                                                    showMessage(ResourceStrings.get(264));
                                                                    this.dispatcher.requestPage(5);
                                                                }
                                                                break;
                                                            }
                                                            showMessage(ResourceStrings.get(264));
                                                            this.dispatcher.requestPage(4);
                                                            break;
                                                        }
                                                    case 43:
                                                        if (!this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(183))) {
                                                            if (!this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(248))) {
                                                                if (this.alertPopup.getLabel(this.alertPopup.getFocus()).equals(ResourceStrings.get(56))) {
                                                                    showMessage(ResourceStrings.get(264));
                                                                    this.dispatcher.fetchLanguageList("http://www.chatservice.example/sites/resources/language/l");
                                                                }
                                                            } else {
                                                                showProgress(1, ResourceStrings.get(264));
                                                                this.dispatcher.requestUpdate();
                                                            }
                                                        } else {
                                                            currentScreen = 15;
                                                        }
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    case 45:
                                                    case 47:
                                                        // On screen 47, while accountModel.state is 0, the
                                                        // press only browses. The photo is sent by a later
                                                        // press, once state has changed.
                                                        if (currentScreen == 47 && accountModel.state == 0) {
                                                            accountModel.browse();
                                                            setRefreshDelay(Integer.MAX_VALUE);
                                                            return;
                                                        }
                                                        // cursorState decides where the picked photo goes.
                                                        // -1 sends it into the current chat, 26 uploads it
                                                        // to a page target, and 55 uploads it with flag 1
                                                        // and returns to screen 10. Any other value leaves
                                                        // without acting. The image always comes from
                                                        // cameraCapture on screen 45 and from accountModel
                                                        // on screen 47.
                                                        if (cursorState == -1) {
                                                            synchronized (deckView) {
                                                                unnamed.Menu chat = deckView.getChat(deckView.current);
                                                                chat.markRead();
                                                                chat.addMessage(0, activeSettings.getString((short) 1), ResourceStrings.get(282), null, (short) 1,
                                                                        -1, -1, null);
                                                                // A private chat with a contact id, and one with
                                                                // neither contact id nor chatId, both go through
                                                                // sendMessage with caption 282. A chat that has a
                                                                // chatId goes through sendGroupMessage with null
                                                                // text.
                                                                if (chat.getContactId() == -1) {
                                                                    if (chat.chatId == null) {
                                                                        if (chat.getContactId() == -1 && chat.chatId == null) {
                                                                            EventDispatcher eventDispatcher = this.dispatcher;
                                                                            short imType = (short) chat.getImType();
                                                                            String peerName = chat.getPeerName();
                                                                            int contactId = chat.getContactId();
                                                                            String caption = ResourceStrings.get(282);
                                                                            byte[] imageData;
                                                                            if (currentScreen != 45) {
                                                                                imageData = accountModel.imageData;
                                                                            } else {
                                                                                imageData = cameraCapture.imageData;
                                                                            }
                                                                            eventDispatcher.sendMessage(imType, peerName, contactId, caption, imageData, (short) 2, -1);
                                                                        }
                                                                    } else {
                                                                        EventDispatcher eventDispatcher = this.dispatcher;
                                                                        short imType = (short) chat.getImType();
                                                                        String chatId = chat.chatId;
                                                                        int chatKind = chat.getChatKind();
                                                                        byte[] imageData;
                                                                        if (currentScreen != 45) {
                                                                            imageData = accountModel.imageData;
                                                                        } else {
                                                                            imageData = cameraCapture.imageData;
                                                                        }
                                                                        eventDispatcher.sendGroupMessage(imType, chatId, null, chatKind, imageData, (short) 2,
                                                                                -1);
                                                                    }
                                                                } else {
                                                                    EventDispatcher eventDispatcher = this.dispatcher;
                                                                    short imType = (short) chat.getImType();
                                                                    String peerName = chat.getPeerName();
                                                                    int contactId = chat.getContactId();
                                                                    String caption = ResourceStrings.get(282);
                                                                    byte[] imageData;
                                                                    if (currentScreen != 45) {
                                                                        imageData = accountModel.imageData;
                                                                    } else {
                                                                        imageData = cameraCapture.imageData;
                                                                    }
                                                                    eventDispatcher.sendMessage(imType, peerName, contactId, caption, imageData, (short) 2, -1);
                                                                }
                                                            }
                                                            currentScreen = 6;
                                                            break;
                                                        }
                                                        if (cursorState == 26) {
                                                            // Without a context photoTarget stays 1. With one,
                                                            // fields[0] is parsed as a short and 3 is folded
                                                            // into 1: "3" uploads with target 1, "2" with target
                                                            // 2. Null fields return at once with no message or
                                                            // refresh. A non-numeric fields[0] throws
                                                            // NumberFormatException from Short.parseShort.
                                                            short photoTarget = 1;
                                                            if (context != null) {
                                                                String[] fields = context.getFields();
                                                                if (fields == null) {
                                                                    return;
                                                                }
                                                                photoTarget = Short.parseShort(fields[0]);
                                                                if (photoTarget == 3) {
                                                                    photoTarget = 1;
                                                                }
                                                            }
                                                            showMessage(ResourceStrings.get(238));
                                                            EventDispatcher eventDispatcher = this.dispatcher;
                                                            byte[] imageData;
                                                            if (currentScreen != 45) {
                                                                imageData = accountModel.imageData;
                                                            } else {
                                                                imageData = cameraCapture.imageData;
                                                            }
                                                            eventDispatcher.uploadPhoto((short) 1, imageData, photoTarget, (byte) 0);
                                                            currentScreen = 48;
                                                            cursorState = -1;
                                                            return;
                                                        }
                                                        if (cursorState == 55) {
                                                            showMessage(ResourceStrings.get(238));
                                                            EventDispatcher eventDispatcher = this.dispatcher;
                                                            byte[] imageData;
                                                            if (currentScreen == 45) {
                                                                imageData = cameraCapture.imageData;
                                                            } else {
                                                                imageData = accountModel.imageData;
                                                            }
                                                            eventDispatcher.uploadPhoto((short) 1, imageData, (short) -1, (byte) 1);
                                                            currentScreen = 10;
                                                            cursorState = -1;
                                                            return;
                                                        }
                                                        return;
                                                    case 48:
                                                        // resultFields is static and outlives this call. The
                                                        // doneCommand and newCommand branches read
                                                        // resultFields[1] later, when currentScreen is 48
                                                        // and cursorState is 32, which is the state set
                                                        // below for result code "4".
                                                        resultFields = context.getFields();
                                                        clearPopups();
                                                        handleResult: {
                                                            if (resultFields != null) {
                                                                // Result code "2" completes a photo pick. With
                                                                // cursorState 55 the returned link becomes the
                                                                // display picture. Otherwise it is sent as type 5
                                                                // into the chat recorded in savedChatType and
                                                                // savedChatId when the pick began.
                                                                if (resultFields[0].equals("2")) {
                                                                    if (cursorState != 55) {
                                                                        synchronized (deckView) {
                                                                            // The chat is found again by the saved type and id
                                                                            // because the current page may differ from the one
                                                                            // that started the pick. If that chat no longer
                                                                            // exists, the method returns without closing this
                                                                            // page or refreshing.
                                                                            int pageIndex = deckView.findPage(savedChatType, savedChatId);
                                                                            if (pageIndex == -1) {
                                                                                return;
                                                                            }
                                                                            unnamed.Menu chat = deckView.getChat(pageIndex);
                                                                            chat.addMessage(0, activeSettings.getString((short) 1), ResourceStrings.get(282), null,
                                                                                    (short) 1, -1, -1, null);
                                                                            if (chat.getContactId() == -1) {
                                                                                if (chat.chatId == null) {
                                                                                    if (chat.getContactId() == -1 && chat.chatId == null) {
                                                                                        this.dispatcher.sendMessage((short) chat.getImType(), chat.getPeerName(), chat.getContactId(),
                                                                                                resultFields[1], null, (short) 5, chat.styleId);
                                                                                    }
                                                                                } else {
                                                                                    this.dispatcher.sendGroupMessage((short) chat.getImType(), chat.chatId, resultFields[1],
                                                                                            chat.getChatKind(), null, (short) 5, chat.styleId);
                                                                                }
                                                                            } else {
                                                                                this.dispatcher.sendMessage((short) chat.getImType(), chat.getPeerName(), chat.getContactId(),
                                                                                        resultFields[1], null, (short) 5, chat.styleId);
                                                                            }
                                                                        }
                                                                        deckView.closePage(deckView.indexOf(context));
                                                                        break handleResult;
                                                                    }
                                                                    deckView.closePage(deckView.indexOf(context));
                                                                    deckView.showPage(deckView.findPageOfType(1));
                                                                    // setDisplayPicture receives the new link and the
                                                                    // previous value of activeSettings key 3, so the
                                                                    // read must happen before the put below replaces it.
                                                                    // displayPicture is cleared together with the stored
                                                                    // value.
                                                                    this.dispatcher.setDisplayPicture(resultFields[1], activeSettings.getString((short) 3));
                                                                    displayPicture = null;
                                                                    activeSettings.put(new unnamed.Menu((short) 3, resultFields[1]));
                                                                    popMenuRefresh();
                                                                    cursorState = -1;
                                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                                    return;
                                                                }
                                                                // Codes "0" and "1" navigate. A value beginning with
                                                                // the prefix tested below opens a prompt; anything
                                                                // else is fetched with resultFields[2] as the second
                                                                // argument. Code "4" sets cursorState 32 and shows
                                                                // the dialog whose done and new commands act on
                                                                // resultFields[1]. Any other code opens options menu
                                                                // 26.
                                                                if (!resultFields[0].equals("0") && !resultFields[0].equals("1")) {
                                                                    if (resultFields[0].equals("4")) {
                                                                        cursorState = 32;
                                                                        showErrorDialog(ResourceStrings.get(122), 32, ResourceStrings.get(81), currentScreen, 5, -1);
                                                                    } else {
                                                                        actionQueue.addElement(buildOptionsMenu(26));
                                                                    }
                                                                } else if (resultFields[1].startsWith("mig33:")) {
                                                                    resultFields[1] = resultFields[1]
                                                                            .substring(resultFields[1].indexOf("mig33:"),
                                                                            resultFields[1].length());
                                                                    showPrompt(resultFields[1], context);
                                                                } else {
                                                                    fetchPage(resultFields[1], resultFields[2], true, true, context);
                                                                }
                                                            }
                                                        }
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    case 49:
                                                        currentScreen = 54;
                                                        setRefreshDelay(Integer.MAX_VALUE);
                                                        return;
                                                    default:
                                                        return;
                                                }
                                                setRefreshDelay(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // A form with choice -1 is a confirmation dialog, and
                                            // what confirming does depends on cursorState.
                                            if (form.choice == -1) {
                                                switch (cursorState) {
                                                    case 12:
                                                        popForm();
                                                        currentScreen = 15;
                                                        break;
                                                    case 14:
                                                        // errorText and sessionActive are reset and
                                                        // cursorState set to 0 before disconnect(3). The
                                                        // page of type 2 is then deactivated.
                                                        errorText = null;
                                                        sessionActive = false;
                                                        popForm();
                                                        cursorState = 0;
                                                        disconnect(3);
                                                        deckView.setPageActive(deckView.findPageOfType(2), false);
                                                        break;
                                                    case 15:
                                                        if (isValidInput(inputBox)) {
                                                            beginSend();
                                                            showMessage(ResourceStrings.get(260));
                                                            this.dispatcher.sendCommand((short) 205, inputBox.getString());
                                                            return;
                                                        }
                                                        return;
                                                    case 18:
                                                        // suppressStatus is consumed here the same way as in
                                                        // the form handling: the first confirmation only
                                                        // clears it and moves to screen 10.
                                                        if (suppressStatus) {
                                                            suppressStatus = false;
                                                            currentScreen = 10;
                                                        } else {
                                                            disconnect(1);
                                                        }
                                                        popForm();
                                                        break;
                                                    case 20:
                                                        disconnect(1);
                                                        break;
                                                    case 21:
                                                        {
                                                            popForm();
                                                            showMessage(ResourceStrings.get(238));
                                                            clearPopups();
                                                            int pageIndex = deckView.findChat(activeContact.username);
                                                            if (pageIndex > 0) {
                                                                deckView.closePage(pageIndex);
                                                            }
                                                            this.dispatcher.sendCommandForId((short) 406, activeContact.id);
                                                            return;
                                                        }
                                                    case 22:
                                                        showMessage(ResourceStrings.get(238));
                                                        this.dispatcher.sendCommandForId((short) 409, selectedContact.groupId);
                                                        return;
                                                    case 23:
                                                        popForm();
                                                        clearPopups();
                                                        currentScreen = 41;
                                                        break;
                                                    case 28:
                                                        popForm();
                                                        submitDraft(draftText);
                                                        break;
                                                    case 29:
                                                        popForm();
                                                        showMessage(ResourceStrings.get(261));
                                                        this.dispatcher.submitNumbers(draftText, secondDraftText, 0, 1);
                                                        break;
                                                    case 30:
                                                        lineCount = 3;
                                                        // optionStore is created on first use with id 906.
                                                        if (optionStore == null) {
                                                            optionStore = new unnamed.Conversation((short) 906);
                                                        }
                                                        // host selects which two optionStore keys are set
                                                        // empty before the credentials are submitted: 85
                                                        // uses 15/16, 86 uses 18/19, 88 uses 21/22, 87 uses
                                                        // 24/25 and 89 uses 27/28.
                                                        if (host != 85) {
                                                            if (host != 86) {
                                                                if (host != 88) {
                                                                    if (host != 87) {
                                                                        if (host == 89) {
                                                                            showMessage(ResourceStrings.get(365));
                                                                            optionStore.put(new unnamed.Menu((short) 27, ""));
                                                                            optionStore.put(new unnamed.Menu((short) 28, ""));
                                                                        }
                                                                    } else {
                                                                        showMessage(ResourceStrings.get(254));
                                                                        optionStore.put(new unnamed.Menu((short) 24, ""));
                                                                        optionStore.put(new unnamed.Menu((short) 25, ""));
                                                                    }
                                                                } else {
                                                                    showMessage(ResourceStrings.get(253));
                                                                    optionStore.put(new unnamed.Menu((short) 21, ""));
                                                                    optionStore.put(new unnamed.Menu((short) 22, ""));
                                                                }
                                                            } else {
                                                                showMessage(ResourceStrings.get(258));
                                                                optionStore.put(new unnamed.Menu((short) 18, ""));
                                                                optionStore.put(new unnamed.Menu((short) 19, ""));
                                                            }
                                                        } else {
                                                            showMessage(ResourceStrings.get(257));
                                                            optionStore.put(new unnamed.Menu((short) 15, ""));
                                                            optionStore.put(new unnamed.Menu((short) 16, ""));
                                                        }
                                                        this.dispatcher.submitImCredentials((byte) 1);
                                                        break;
                                                    case 43:
                                                        popForm();
                                                        if (blockedUsers.size() > 0) {
                                                            blockedUsers.removeElementAt(0);
                                                        }
                                                        break;
                                                    case 61:
                                                        // userConfirmed is set before notify, so it is
                                                        // already in place when the waiting thread resumes.
                                                        userConfirmed = true;
                                                        clearPopups();
                                                        popForm();
                                                        showMessage(ResourceStrings.get(238));
                                                        synchronized (this) {
                                                            try {
                                                                ((Object) this).notify();
                                                            } catch (Exception ex) {}
                                                            break;
                                                        }
                                                    default:
                                                        popForm();
                                                        break;
                                                }
                                                setRefreshDelay(Integer.MAX_VALUE);
                                                return;
                                            }
                                            // 107 is the choice label 32 passes when it opens its
                                            // dialog. Confirming it requests the current chat's
                                            // user as a contact.
                                            switch (form.choice) {
                                                case 107:
                                                    this.dispatcher.requestContact(deckView.getChat(deckView.current).getUsername(), true);
                                                    popForm();
                                                    clearPopups();
                                                    setRefreshDelay(Integer.MAX_VALUE);
                                                    return;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else {
                                        // An open context menu is only closed. Otherwise the link
                                        // is fetched with the fourth fetchPage argument false,
                                        // where the other fetches in this method pass true.
                                        unnamed.CommandContext context = deckView.getContext(deckView.current);
                                        if (context.menuOpen) {
                                            context.menuOpen = false;
                                            setRefreshDelay(Integer.MAX_VALUE);
                                            return;
                                        }
                                        String link = context.getLink();
                                        if (link != null) {
                                            fetchPage(link, null, true, false, context);
                                            return;
                                        }
                                    }
                                    return;
                                }
                                // In private chats the peer name is appended to the trimmed draft.
                                // In rooms and groups the participant list is requested under
                                // cursorState 44, and the name is inserted once one is picked from
                                // that list.
                                currentScreen = 6;
                                unnamed.Menu chat = deckView.getChat(deckView.current);
                                if (chat.getChatKind() != 3 && chat.getChatKind() != 2) {
                                    draftText = chatInput.getString().trim();
                                    chatInput.setString(new StringBuffer().append(draftText).append(" ").append(chat.getPeerName()).toString());
                                    cursorState = 7;
                                    display.setCurrent(chatInput);
                                    return;
                                }
                                cursorState = 44;
                                showMessage(ResourceStrings.get(176));
                                if (chat.getChatKind() == 3) {
                                    this.dispatcher.sendCommand((short) 707, chat.chatId);
                                    return;
                                }
                                this.dispatcher.requestParticipants(chat.chatId, (byte) chat.getImType());
                                return;
                            }
                            // Screen 59 is where the chat style is picked; backCommand2 there
                            // applies it and back returns to chatInput.
                            currentScreen = 59;
                            display.setCurrent(this);
                            setRefreshDelay(Integer.MAX_VALUE);
                            return;
                        }
                        currentScreen = 7;
                        display.setCurrent(this);
                        setRefreshDelay(Integer.MAX_VALUE);
                        return;
                    }
                    // With a form open and cursorState 51, dismissing acknowledges the head notice
                    // with 0 and removes it.
                    if (peekForm() != null && cursorState == 51) {
                        this.dispatcher.acknowledgeNotice((byte) 0, ((unnamed.Menu) blockedUsers.elementAt(0)).noticeId);
                        blockedUsers.removeElementAt(0);
                    }
                    popForm();
                    clearPopups();
                    setRefreshDelay(Integer.MAX_VALUE);
                    return;
                }
                // Accept under cursorState 51 opens the notice's link when it has one and
                // acknowledges with 1. Under 67 it switches language, and under 108 it opens the
                // help page.
                if (cursorState != 51) {
                    if (cursorState == 67) {
                        unnamed.Menu menu = peekMenu();
                        // "en-US" needs no download. The built-in strings are loaded, the code is
                        // stored under activeSettings key 6, and the strings are reloaded before
                        // alertPopup and secondaryDialog are dropped. Any other code is downloaded
                        // from the item's URL.
                        if (menu.getCode(menu.cursor).equals("en-US")) {
                            localeSettings = loadLanguage(true);
                            activeSettings.put(new unnamed.Menu((short) 6, menu.getCode(menu.cursor)));
                            popMenuRefresh();
                            reloadStrings();
                            clearPopups();
                            popForm();
                            this.alertPopup = null;
                            secondaryDialog = null;
                            this.dispatcher.setLanguage("en-US");
                            setRefreshDelay(Integer.MAX_VALUE);
                        } else {
                            String languageUrl = menu.getUrl(menu.cursor);
                            showMessage(ResourceStrings.get(264));
                            this.dispatcher.downloadLanguage(languageUrl);
                        }
                    } else if (cursorState == 108) {
                        openUrl("http://www.chatservice.example/sites/index.php?c=help&v=wap&a=apn");
                        popForm();
                        clearPopups();
                    }
                } else {
                    if (((unnamed.Menu) blockedUsers.elementAt(0)).link != null) {
                        fetchPage(((unnamed.Menu) blockedUsers.elementAt(0)).link, null, true, true, null);
                    }
                    this.dispatcher.acknowledgeNotice((byte) 1, ((unnamed.Menu) blockedUsers.elementAt(0)).noticeId);
                    blockedUsers.removeElementAt(0);
                }
                setRefreshDelay(Integer.MAX_VALUE);
                return;
            }
            // Close pops the form and drops the head of blockedUsers when there is one.
            popForm();
            if (blockedUsers.size() > 0) {
                blockedUsers.removeElementAt(0);
            }
            setRefreshDelay(Integer.MAX_VALUE);
            return;
        }
    }
}
