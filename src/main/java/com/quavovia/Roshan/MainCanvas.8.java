package com.quavovia.Roshan;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.BoardController;
import unnamed.CommandContext;
import unnamed.Dialog;
import unnamed.Menu;
import unnamed.PageStack;
import unnamed.Settings;

public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    private static String[] stringTable;
    private static Settings savedSettings;
    public static String statusMessage;
    public static boolean loggedIn;
    public static String sessionKey;
    public static boolean connected;
    public static boolean chatActive;
    public static String clientVersion;
    public static Settings settings;
    public static boolean backgroundMode;
    public static boolean hasFile;
    public static String languageCode;
    public static int displayMode;
    public static int previousMode;
    public static int scrollOffset;
    private int cursorX;
    private int cursorY;
    private int scrollPosition;
    private RoshanMIDlet midlet;
    private Dispatcher dispatcher;
    private Command backCommand;
    private String lastTitle;
    public Form form;
    public FakeDisplay display;
    public BoardController boardController;
    public PageStack deckView;
    public Dialog gallery;
    public Menu buddyList;
    public Vector actionQueue;
    public boolean fullScreen2;
    public int currentState;
    public int iconSize;

    /**
     * Does nothing unless Dispatcher.online is set; that flag is cleared below, so a second call
     * returns at once.
     */
    public final synchronized void restartSession(boolean needShowDialog2) {
        if (Dispatcher.online) {
            // notifyDestroyed does not return early here; the rest of the teardown still runs.
            if (this.dispatcher.disconnectImmediately) {
                midlet.notifyDestroyed();
            }
            releaseLoader();
            clearPopups();
            this.deckView.select(this.deckView.current);
            this.fullScreen2 = true;
            Dispatcher.online = false;
            connected = false;
            chatActive = false;
            loggedIn = false;
            backgroundMode = false;
            hasFile = false;
            // currentState is copied into iconSize before being overwritten with 99, so these two
            // lines must stay in this order.
            iconSize = currentState;
            currentState = 99;
            dispatcher.sendQueue.removeAllElements();
            dispatcher.receiveQueue.removeAllElements();
            dispatcher.reset();
            // retryCount is set after dispatcher.reset() so this value is the one left in place.
            dispatcher.retryCount = 1;
            dispatcher.currentRequest = null;
            this.boardController.reset();
            PageStack pageStack = this.deckView;
            String offlineStr = ResourceStrings.get(102);
            // The tab list is locked while it is walked by index so the size cannot change during
            // the loop.
            synchronized (pageStack.tabs) {
                for (int j = 0; j < pageStack.tabs.size(); j++) {
                    // Tabs of type 3 and 6 only get the offline notice; types 4 and 5 also have
                    // their chat flag cleared.
                    switch (((Menu) pageStack.tabs.elementAt(j)).type) {
                        case 6:
                        case 3:
                            ((Menu) pageStack.tabs.elementAt(j)).chat.addMessage(2, null, offlineStr, null, (short) 6, -1, 16711680, null);
                            break;

                        case 4:
                        case 5:
                            ((Menu) pageStack.tabs.elementAt(j)).chat.addMessage(2, null, offlineStr, null, (short) 6, -1, 16711680, null);
                            ((Menu) pageStack.tabs.elementAt(j)).chat.flagged = false;
                            break;
                    }
                }
            }
            this.buddyList.flagged = true;
            PageStack pageStack2 = this.deckView;
            synchronized (pageStack2.tabs) {
                for (int i2 = 0; i2 < pageStack2.tabs.size(); i2++) {
                    // Tabs of type 7 have their browser cancelled.
                    if (((Menu) pageStack2.tabs.elementAt(i2)).type == 7) {
                        ((Menu) pageStack2.tabs.elementAt(i2)).browser.cancel();
                    }
                }
            }
            // The reconnect dialog and timer start only when asked for; each call makes a new
            // Timer that fires once after reconnectDelay.
            if (needShowDialog2) {
                this.gallery = new Dialog(this, 5, ResourceStrings.get(265));
                this.gallery.show();
                dispatcher.reconnecting = true;
                dispatcher.reconnectTimer = new Timer();
                dispatcher.reconnectTimer.schedule(new ReconnectTask(dispatcher), dispatcher.reconnectDelay);
            }
            dispatcher.resume();
            this.display.setCurrent(this);
            setState(2147483647);
        }
    }

    /**
     * 处理列表中当前选中的一项
     */
    private void handleSelectedTab() {
        Menu drawerLeft = this.buddyList.getChild(this.buddyList.getSelectedIndex());
        // Kinds other than 1, 2, 3 and 4 are ignored.
        switch (drawerLeft.kind) {
            case 3:     // 会话
                // While the list is flagged and the dispatcher is online, the view is reset
                // instead of acting on the item.
                if (this.buddyList.flagged && Dispatcher.online) {
                    resetView();
                    clearPopups();
                    setState(2147483647);
                    return;
                } else {
                    // An item with a URL opens that page instead of acknowledging the chat.
                    if (drawerLeft.url != null) {
                        fetchPage(drawerLeft.url, null, true, true, null);
                        return;
                    }

                    // 去除通知标签
                    synchronized (this.buddyList) {
                        Menu tmpMenu = this.buddyList.findContact(drawerLeft.name);
                        if (tmpMenu.flagged) {
                            this.buddyList.unflag(tmpMenu.name);
                        }
                        drawerLeft.notifying = false;
                        drawerLeft.label = ResourceStrings.get(238);
                        // Kind 3 items acknowledge with 0, kind 1 items with 1.
                        dispatcher.acknowledgeChat(drawerLeft.name, (byte) 0);
                        setState(2);
                        return;
                    }
                }

            case 4:
                fetchPage(drawerLeft.url, null, true, true, null);
                return;

            case 1:
                if (this.buddyList.flagged && Dispatcher.online) {
                    resetView();
                    clearPopups();
                    setState(2147483647);
                    return;
                } else {
                    Menu tmpMenu2 = this.buddyList.getChild(this.buddyList.getSelectedIndex());
                    Menu drawerLeft2 = this.buddyList;
                    // Selecting a kind 1 item toggles its expansion before any notification is
                    // handled.
                    boolean z = !tmpMenu2.expanded;
                    drawerLeft2.setExpanded(z, tmpMenu2);  // 展开，关闭目录树
                    publishSelectedNames();
                    if (drawerLeft.hasNotification) {
                        drawerLeft.hasNotification = false;
                        Menu tmpMenu3 = this.buddyList.findChat(drawerLeft.name);
                        // Makes sure a kind 3 chat entry exists for this name, creating one or
                        // resetting the existing one, before acknowledging.
                        if (tmpMenu3 == null) {
                            Menu tmpMenu4 = new Menu(ResourceStrings.get(238), 3, drawerLeft.name, 44, null, null);
                            tmpMenu4.notifying = false;
                            this.buddyList.addChild(tmpMenu4, false);
                        } else {
                            tmpMenu3.notifying = false;
                            tmpMenu3.label = ResourceStrings.get(238);
                        }
                        dispatcher.acknowledgeChat(drawerLeft.name, (byte) 1);
                        setState(2);
                        return;
                    }
                    setState(2);
                    return;
                }

            case 2:
                openItem(drawerLeft.label, false);
                return;
        }
    }

    /**
     * 处理 mig33: 开头的命令链接，其它链接作为页面打开
     */
    private void handleMig33Link(String link, CommandContext context2) {

        // Popups are cleared for every link, including ones that are later ignored.
        clearPopups();
        if (link.startsWith("mig33:")) {
            String lastTitle2 = link.substring("mig33:".length());
            // The command is the text between "mig33:" and the first "(", and the argument runs
            // from there to the last character minus one, so "mig33:sms(123)" gives command "sms"
            // and argument "123". A link without "(" makes substring throw
            // StringIndexOutOfBoundsException.
            String command = lastTitle2.substring(0, lastTitle2.indexOf("("));
            String arg = lastTitle2.substring(lastTitle2.indexOf("(") + 1, lastTitle2.length() - 1);
            if (command.equals("sendScrapbookPhoto")) {
                synchronized (this.deckView) {
                    int chatTab = this.deckView.indexOf(this.cursorX, this.lastTitle);
                    if (chatTab != -1) {
                        Menu conversation = this.deckView.get(chatTab);
                        conversation.addMessage(0, settings.get((short) 1), ResourceStrings.get(282), null, (short) 1, -1, -1, null);
                        // A chat id of -1 with no group name sends directly, a group name sends to
                        // the group, and a known chat id sends directly with that id.
                        if (conversation.getChatId() == -1) {
                            if (conversation.groupName == null) {
                                if (conversation.getChatId() == -1 && conversation.groupName == null) {
                                    dispatcher.sendMessage((short) conversation.getDestinationType(), conversation.getDestination(),
                                      conversation.getChatId(), arg, null, (short) 5, -1);
                                }
                            } else {
                                dispatcher.sendGroupMessage((short) conversation.getDestinationType(), conversation.groupName, arg,
                                  conversation.getGroupId(), null, (short) 5, -1);
                            }
                        } else {
                            dispatcher.sendMessage((short) conversation.getDestinationType(), conversation.getDestination(),
                              conversation.getChatId(), arg, null, (short) 5, -1);
                        }
                        if (this.deckView.typeAt(this.deckView.current) == 7) {
                            this.deckView.close(this.deckView.current);
                        }
                        // The tab is looked up again because closing the browser tab above can
                        // change tab indices.
                        int returnTab = this.deckView.indexOf(this.cursorX, this.lastTitle);
                        if (returnTab != -1) {
                            this.deckView.select(returnTab);
                        }
                        // Clearing the remembered target means a repeated sendScrapbookPhoto finds
                        // no tab and sends nothing.
                        this.lastTitle = null;
                        this.cursorX = -1;
                    }
                }
                return;
            } else if (command.equals("uploadPhotoToScrapbook")) {
                actionQueue.addElement(createDialogMenu(26));
                setState(2147483647);
                return;
            } else if (command.equals("invokeNativeBrowser")) {
                openBrowser(arg);
                return;
            } else if (command.startsWith("setDisplayPicture")) {
                actionQueue.addElement(createDialogMenu(55));
                setState(2147483647);
                return;
            } else if (command.equals("inviteFriend")) {
                sendInvite(arg);
                return;
            } else if (command.equals("privateChat")) {
                openPrivateChat(arg, (byte) 1);
                return;
            } else if (command.equals("call")) {
                startCall(null, arg);
                return;
            } else if (command.equals("sms")) {
                sendSms(arg);
                return;
            } else if (command.equals("updateStatus")) {
                showPrompt();
                return;
            } else if (command.equals("joinChatroom")) {
                openItem(arg, false);
                return;
            } else if (command.equals("closeTab")) {
                // A non-numeric argument makes parseInt throw NumberFormatException.
                int tabID = Integer.parseInt(arg);
                // The current tab is closed before the target is looked up, whatever the ID.
                this.deckView.close(this.deckView.current);
                int tabIndex = -1;
                // IDs 0, 1 and 2 map to tab types 1, 2 and 8; any other ID closes the tab and
                // selects nothing.
                switch (tabID) {
                    case 0:
                        tabIndex = this.deckView.indexOfType(1);
                        break;
                    case 1:
                        tabIndex = this.deckView.indexOfType(2);
                        break;
                    case 2:
                        tabIndex = this.deckView.indexOfType(8);
                        break;
                }
                if (tabIndex != -1) {
                    this.deckView.select(tabIndex);
                }
                setState(2147483647);
                return;
            } else if (!command.equals("focusTab")) {
                if (command.equals("close")) {
                    synchronized (this.deckView.tabs) {
                        if (this.deckView.typeAt(this.deckView.current) == 7) {
                            this.deckView.close(this.deckView.current);
                        }
                    }
                    return;
                } else if (command.equals("newBrowser")) {
                    fetchPage(arg, null, true, true, null);
                    return;
                } else if (command.equals("imMenu")) {
                    this.actionQueue.addElement(createFilterMenu());
                    setState(2147483647);
                    return;
                }
                return;
            } else {
                int tabID2 = Integer.parseInt(arg);
                int tabIndex2 = -1;
                switch (tabID2) {
                    case 0:
                        tabIndex2 = this.deckView.indexOfType(1);
                        break;
                    case 1:
                        tabIndex2 = this.deckView.indexOfType(2);
                        break;
                    case 2:
                        tabIndex2 = this.deckView.indexOfType(8);
                        break;
                }
                if (tabIndex2 != -1) {
                    this.deckView.select(tabIndex2);
                    setState(2147483647);
                    return;
                }
                // When no tab of the wanted type exists, ID 1 moves to the next tab, ID 2 opens a
                // type 8 tab and stores setting 19 as 1, and ID 0 does nothing.
                switch (tabID2) {
                    case 1:
                        nextTab();
                        break;
                    case 2:
                        int tabIndex3 = this.deckView.indexOfType(8);
                        if (tabIndex3 == -1) {
                            this.deckView.open(8, null, null, true);
                            if (this.buddyList.flagged && Dispatcher.online) {
                                resetView();
                            }
                            saveSetting(19, 1);
                        } else {
                            this.deckView.select(tabIndex3);
                        }
                        clearPopups();
                        setState(2147483647);
                        return;
                }
                return;
            }
        }
        // Links without the "mig33:" prefix are opened as pages after the language code is
        // applied.
        fetchPage(ResourceStrings.buildUrl(link, languageCode), null, true, true, context2);
    }
}
