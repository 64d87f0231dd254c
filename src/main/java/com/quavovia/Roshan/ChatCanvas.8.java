/*
 * Handles the canvas's in-app link commands, tears down a chat session when the connection drops,
 * and acts on the entry chosen in the contact list. handleCommandUrl splits a "mig33:" link into a
 * command name and a bracketed argument, then routes it to tab, menu, browser or messaging calls.
 * resetSession clears the shared static flags and the eventHandler's queues, posts a notice into
 * open chat tabs and can schedule a reconnect. processCurrentContact branches on the selected
 * item's actionType. All three share chatStore's tab list, contactList2 and eventHandler, and lock
 * chatStore or its tabs while changing tabs.
 */
package com.quavovia.Roshan;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.ChatStore;
import unnamed.AlertBox;
import unnamed.ChatDialog;
import unnamed.ContactList2;
import unnamed.SettingsStore;
import unnamed.MenuItem;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    private static SettingsStore configCache;
    private static String[] labels;
    public static boolean hasExtraMenu;
    public static boolean connected2;
    public static boolean busy2;
    public static boolean confirmed;
    public static boolean active;
    public static Font largeFont;
    public static Font boldFont;
    public static int lineHeight;
    public static String lastMessage;
    public static String buffer;
    public static String baseUrl;
    public static String serverDomain;
    public static String authToken;
    public static boolean hasFocus;
    public static SettingsStore configStore;
    /**
     * cursorPos and lastQuery together locate the chat tab for sendScrapbookPhoto, which resets
     * them to -1 and null once used.
     */
    private int captureStep;
    private Command exitCommand;
    private Main midlet;
    public FakeDisplay display;
    public Form form;
    public Vector itemStack;
    public MenuItem contactList2;
    public ContactList2 session;
    public ChatStore chatStore;
    private ChatSession eventHandler;
    private int busyCount;
    public boolean hasUpdate;
    /**
     * resetSession copies this into cursorY and then sets it to 99.
     */
    public int currentState;
    public int cursorY;
    private int cursorPos;
    public AlertBox closeDialog;
    private String lastQuery;
    public int columnCount;

    // Handles "mig33:" command links; any other link is opened in the browser.
    private void handleCommandUrl(String action, ChatDialog dialog) {
        // The screen stack is always cleared first, so it is dropped even when the command name
        // matches nothing below.
        this.clearScreenStack();

        if (!action.startsWith("mig33:")) {
            // Links without the prefix are resolved against serverDomain and then opened.
            this.openUrl(Strings.resolveUrl(action, ChatCanvas.serverDomain), null, true, true, dialog);
        } else {
            action = action.substring("mig33:".length());
            // For "mig33:privateChat(bob)", params is "privateChat" and value is "bob". A link
            // with no "(" makes indexOf return -1, so substring throws
            // StringIndexOutOfBoundsException. The last character is always dropped as the closing
            // bracket.
            String params = action.substring(0, action.indexOf("("));
            String value = action.substring(action.indexOf("(") + 1, action.length() - 1);

            if (params.equals("sendScrapbookPhoto")) {
                // The lock holds while the tab is found, written to, possibly closed and
                // reselected, so other threads see no half-changed tab list.
                synchronized (this.chatStore) {
                    int index = this.chatStore.findChatTab(this.cursorPos, this.lastQuery);

                    if (index != -1) {
                        MenuItem me = this.chatStore.getTab(index);
                        // The message is echoed into the tab before sending, with the sender name
                        // taken from configStore string 1.
                        me.addMessage(0, ChatCanvas.configStore.getString((short) 1), Strings.get(282), null, (short) 1, -1, -1, null);

                        // Routing rule: a group message is sent only when contactId is -1 and
                        // groupName is set. Otherwise a direct message goes out with the link
                        // argument as body and kind 5.
                        if (me.getContactId() == -1) {
                            if (me.groupName == null) {
                                if (me.getContactId() == -1 && me.groupName == null) {
                                    this.eventHandler.sendMessage((short) me.getChatType(), me.getRecipient(), me.getContactId(), value, null, (short) 5, -1);
                                }
                            } else {
                                this.eventHandler.sendGroupMessage((short) me.getChatType(), me.groupName, value,
                                        me.getGroupKey(),
                                        null,
                                        (short) 5,
                                        -1);
                            }
                        } else {
                            this.eventHandler.sendMessage((short) me.getChatType(), me.getRecipient(), me.getContactId(), value, null, (short) 5, -1);
                        }

                        // A current tab of type 7 (the type whose tabs hold a browserView) is
                        // closed so the chat tab can come back into view.
                        if (this.chatStore.getTabType(this.chatStore.currentTab) == 7) {
                            this.chatStore.closeTab(this.chatStore.currentTab);
                        }

                        // The index is looked up again because closing a tab can shift tab
                        // positions.
                        index = this.chatStore.findChatTab(this.cursorPos, this.lastQuery);
                        if (index != -1) {
                            this.chatStore.selectTab(index);
                        }

                        // Cleared so a later link cannot resend into the same tab.
                        this.lastQuery = null;
                        this.cursorPos = -1;
                    }
                }
            } else if (params.equals("uploadPhotoToScrapbook")) {
                this.itemStack.addElement(buildVerifyMenu(26));
                requestRepaint(Integer.MAX_VALUE);
            } else if (params.equals("invokeNativeBrowser")) {
                this.connectTo(value);
            } else if (params.startsWith("setDisplayPicture")) {
                this.itemStack.addElement(buildVerifyMenu(55));
                requestRepaint(Integer.MAX_VALUE);
            } else if (params.equals("inviteFriend")) {
                this.openChannel(value);
            } else if (params.equals("privateChat")) {
                this.openPrivateChat(value, (byte) 1);
            } else if (params.equals("call")) {
                this.sendChatMessage(null, value);
            } else if (params.equals("sms")) {
                this.sendSms(value);
            } else if (params.equals("updateStatus")) {
                this.showEditor();
            } else if (params.equals("joinChatroom")) {
                this.openChat(value, false);
            } else if (params.equals("closeTab")) {
                // A non-numeric argument makes parseInt throw NumberFormatException before any tab
                // is closed.
                int id = Integer.parseInt(value);
                // The current tab is closed before the lookup, so the search never returns the tab
                // just closed.
                this.chatStore.closeTab(this.chatStore.currentTab);
                int index = -1;

                // Maps id 0, 1 and 2 to tab types 1, 2 and 8. Any other id leaves index at -1 and
                // nothing is selected.
                switch (id) {
                    case 0:
                        index = this.chatStore.findTab(1);
                        break;
                    case 1:
                        index = this.chatStore.findTab(2);
                        break;
                    case 2:
                        index = this.chatStore.findTab(8);
                }

                if (index != -1) {
                    this.chatStore.selectTab(index);
                }

                requestRepaint(Integer.MAX_VALUE);
            } else if (params.equals("focusTab")) {
                int id = Integer.parseInt(value);
                int index = -1;

                switch (id) {
                    case 0:
                        index = this.chatStore.findTab(1);
                        break;
                    case 1:
                        index = this.chatStore.findTab(2);
                        break;
                    case 2:
                        index = this.chatStore.findTab(8);
                }

                if (index != -1) {
                    this.chatStore.selectTab(index);
                    requestRepaint(Integer.MAX_VALUE);
                } else {
                    // Fallback when no matching tab exists: id 1 opens the contacts tab, id 2
                    // opens a new type 8 tab, and id 0 does nothing.
                    switch (id) {
                        case 1:
                            this.openContactsTab();
                            break;
                        case 2:
                            index = this.chatStore.findTab(8);
                            if (index == -1) {
                                this.chatStore.openTab(8, null, null, true);
                                // Contacts are synced only when the list is marked pending and a
                                // session is running.
                                if (this.contactList2.pending) {
                                    if (ChatSession.running) {
                                        this.syncContacts();
                                    }
                                }

                                postEvent(19, 1);
                            } else {
                                this.chatStore.selectTab(index);
                            }

                            this.clearScreenStack();
                            requestRepaint(Integer.MAX_VALUE);
                    }
                }
            } else if (params.equals("close")) {
                // Closes the current tab only when it is of type 7, under the tabs lock.
                synchronized (this.chatStore.tabs) {
                    if (this.chatStore.getTabType(this.chatStore.currentTab) == 7) {
                        this.chatStore.closeTab(this.chatStore.currentTab);
                    }
                }
            } else if (params.equals("newBrowser")) {
                this.openUrl(value, null, true, true, null);
            } else if (params.equals("imMenu")) {
                this.itemStack.addElement(this.buildAlertsMenu());
                requestRepaint(Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Does nothing unless a session is running. When exit was requested, notifyDestroyed is called
     * but the teardown below still runs.
     */
    public final synchronized void resetSession(boolean startTimer) {
        if (ChatSession.running) {
            boolean hasBackKey = this.eventHandler.exitRequested;

            if (hasBackKey) {
                this.midlet.notifyDestroyed();
            }

            this.closeConnectDialog();
            this.clearScreenStack();
            this.chatStore.selectTab(this.chatStore.currentTab);
            this.hasUpdate = true;
            // These static flags are shared across the program, so clearing them here is what
            // marks the session offline.
            ChatSession.running = false;
            ChatCanvas.connected2 = false;
            ChatCanvas.busy2 = false;
            ChatCanvas.hasExtraMenu = false;
            ChatCanvas.confirmed = false;
            ChatCanvas.active = false;
            // The current state is kept in cursorY before state 99 is set.
            this.cursorY = this.currentState;
            this.currentState = 99;
            // Queued packets and replies are dropped, the sequence restarts at 1 and the session
            // id is cleared, so a later login starts from a blank protocol state.
            this.eventHandler.pendingPackets.removeAllElements();
            this.eventHandler.pendingReplies.removeAllElements();
            this.eventHandler.resetState();
            this.eventHandler.sequenceNumber = 1;
            this.eventHandler.sessionId = null;
            this.session.clear();
            ChatStore cs = this.chatStore;
            String reason = Strings.get(102);
            // Post the disconnect notice into every open chat tab
            synchronized (cs.tabs) {
                // Tab types 3 and 6 get the red disconnect notice. Types 4 and 5 also get their
                // pending flag cleared. Other tab types get nothing.
                for (int i = 0; i < cs.tabs.size(); i++) {
                    MenuItem menuItem = (MenuItem) cs.tabs.elementAt(i);
                    switch (menuItem.tabType) {
                        case 3:
                        case 6:
                            menuItem.chatView.addMessage(2, null, reason, null, (short) 6, -1, 0xFF0000, null);
                            break;
                        case 4:
                        case 5:
                            menuItem.chatView.addMessage(2, null, reason, null, (short) 6, -1, 0xFF0000, null);
                            menuItem.chatView.pending = false;
                    }
                }
            }

            // Marking the list pending makes the next contact action call syncContacts instead of
            // acting, as processCurrentContact shows.
            this.contactList2.pending = true;
            ChatStore chatSt = this.chatStore;
            synchronized (chatSt.tabs) {
                // Browser views in type 7 tabs are reset so no page stays tied to the dead
                // session.
                for (int i = 0; i < chatSt.tabs.size(); i++) {
                    if (((MenuItem) chatSt.tabs.elementAt(i)).tabType == 7) {
                        ((MenuItem) chatSt.tabs.elementAt(i)).browserView.reset();
                    }
                }
            }

            // With startTimer set, a dialog is shown and a one-shot SessionTask is scheduled after
            // reconnectDelay, with the reconnecting flag raised first.
            if (startTimer) {
                this.closeDialog = new AlertBox(this, 5, Strings.get(265));
                this.closeDialog.show();
                this.eventHandler.reconnecting = true;
                this.eventHandler.reconnectTimer = new Timer();
                this.eventHandler.reconnectTimer.schedule(new SessionTask(this.eventHandler), this.eventHandler.reconnectDelay);
            }

            // The connection is closed only after the reconnect timer is set up. The display then
            // switches back to this canvas.
            this.eventHandler.closeConnection();
            this.display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * Acts on the contact list's selected item by its actionType (1 to 4). Any other type does
     * nothing.
     */
    private void processCurrentContact() {
        MenuItem me = this.contactList2.getItem(this.contactList2.getSelectedIndex());
        boolean expand;
        if (me.actionType == 1) {
            // While contacts are pending and a session runs, selecting the item only starts a sync
            // and returns, so the group is not toggled.
            if (this.contactList2.pending) {
                if (ChatSession.running) {
                    this.syncContacts();
                    this.clearScreenStack();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
            }

            MenuItem tmp = this.contactList2.getItem(this.contactList2.getSelectedIndex());

            // Flips the selected item's expanded state, for example from collapsed to expanded on
            // the first select.
            expand = !tmp.expanded;

            this.contactList2.setExpanded(expand, tmp);
            this.updateStatusFromSelection();
            // On a first view, the matching entry for me.id is found or created with label string
            // 238 and no highlight. An acknowledge with flag 1 is then sent.
            if (me.isNew) {
                me.isNew = false;
                MenuItem chdlg = this.contactList2.findItem(me.id);

                if (chdlg == null) {
                    chdlg = new MenuItem(Strings.get(238), 3, me.id, 44, null, null);
                    chdlg.highlighted = false;
                    this.contactList2.addItem(chdlg, false);
                } else {
                    chdlg.highlighted = false;
                    chdlg.label = Strings.get(238);
                }
                this.eventHandler.sendAcknowledge(me.id, (byte) 1);
            }

            requestRepaint(2);
        } else if (me.actionType == 2) {
            this.openChat(me.label, false);
        } else if (me.actionType == 3) {
            // Same sync shortcut as for type 1, checked before any URL is opened.
            if (this.contactList2.pending && ChatSession.running) {
                this.syncContacts();
                this.clearScreenStack();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }

            // Items with a URL open it in the browser. Otherwise the owning group is toggled if
            // pending, the item is unhighlighted and an acknowledge with flag 0 is sent, all under
            // the contactList2 lock.
            if (me.url != null) {
                this.openUrl(me.url, null, true, true, null);
            } else {
                synchronized (this.contactList2) {
                    MenuItem chdlg = this.contactList2.findGroup(me.id);
                    if (chdlg.pending) {
                        this.contactList2.toggleGroup(chdlg.id);
                    }

                    me.highlighted = false;
                    me.label = Strings.get(238);
                    this.eventHandler.sendAcknowledge(me.id, (byte)
                            0);
                    requestRepaint(2);
                }
            }
        } else if (me.actionType == 4) {
            // Type 4 items always open their URL, with no pending-sync check.
            this.openUrl(me.url, null, true, true, null);
        }
    }
}
