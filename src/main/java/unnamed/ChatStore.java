package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

/*
 * The tabs: every open chat, the contact list, the alerts feed, the room directory and each in-app
 * page. A tab record is a MenuItem (menu ctor) with tabType, chatView (chats) or browserView (pages)
 * and hasNew (unread news, shown on the tab bar). Tab types and their screens: 1 contacts (10),
 * 2 alerts (50), 3 one-to-one chat on another IM network (6), 4 group chat (6), 5 room (6),
 * 6 one-to-one chat on the own network (6), 7 page (48), 8 room directory (55).
 * The contact list tab always exists and is never closed; the alerts and room directory tabs come
 * back at start when prefs 17 / 19 say they were open. Chat views of group chats and rooms are
 * "pending" (joined) while open. Locks: the canvas locks this object around chat changes and tabs
 * around walks; here only tabs guards the list (so the session may call in while holding its own
 * lock).
 */
public class ChatStore {
    public Vector tabs;

    public int currentIndex;

    public boolean overlayVisible;

    public boolean overlayClosing;

    private static final int MAX_TABS = 12;
    /** How long the tab-switch overlay stays after the last move. */
    private static final long OVERLAY_TIME = 1500;

    private ChatCanvas canvas;
    private ContactList contacts;
    private Object overlayLock = new Object();
    private long overlayUntil;
    /** Left edge and width of each tab's box on the tab bar, for pointer events. */
    private int boxesX;
    private int boxWidth;

    public ChatStore(ChatCanvas canvas, ContactList contacts) {
        this.canvas = canvas;
        this.contacts = contacts;
        tabs = new Vector();
        tabs.addElement(newRecord(1, null, null));
        if (ChatCanvas.loadIntSetting(17) == 1) {
            tabs.addElement(newRecord(2, null, null));
        }
        if (ChatCanvas.loadIntSetting(19) == 1) {
            tabs.addElement(newRecord(8, null, null));
        }
        currentIndex = 0;
    }

    /** Starts the thread that closes the tab-switch overlay a moment after the last move. */
    public void start() {
        new Thread(new Runnable() {
            public void run() {
                runOverlay();
            }
        }).start();
    }

    public int getType(int index) {
        MenuItem record = getTab(index);
        return record == null ? 0 : record.tabType;
    }

    public MenuItem getChat(int index) {
        MenuItem record = getTab(index);
        return record == null ? null : record.chatView;
    }

    public MenuItem getTab(int index) {
        synchronized (tabs) {
            if (index < 0 || index >= tabs.size()) {
                return null;
            }
            return (MenuItem) tabs.elementAt(index);
        }
    }

    public PageView getDialog(int index) {
        MenuItem record = getTab(index);
        return record == null ? null : record.browserView;
    }

    /** Menu (type 47) of the open tabs; an entry's id is the tab index, "*" marks the current. */
    public MenuItem buildTabsMenu() {
        MenuItem menu = new MenuItem(47, Strings.get(9), false);
        synchronized (tabs) {
            for (int i = 0; i < tabs.size(); i++) {
                MenuItem record = (MenuItem) tabs.elementAt(i);
                String title = title(record);
                if (record.hasNew) {
                    title = "* " + title;
                }
                menu.addItem(-1, title, (byte) 1, i == currentIndex ? "*" : null, i, false, null);
            }
            menu.finish();
            menu.cursor = currentIndex;
        }
        return menu;
    }

    /** Tab record of the first tab of this type, opened (not shown) when there is none. */
    public MenuItem getOrOpenTab(int type) {
        int index = indexOf(type);
        if (index == -1) {
            open(type, null, null, false);
            index = indexOf(type);
        }
        return getTab(index);
    }

    /** Shows the tab of this record. */
    public void setActive(MenuItem record) {
        int index;
        synchronized (tabs) {
            index = tabs.indexOf(record);
        }
        if (index != -1) {
            show(index);
        }
    }

    /** Sets or clears the news mark of a tab (index -1 is ignored). */
    public void setHasNew(int index, boolean on) {
        MenuItem record = getTab(index);
        if (record == null) {
            return;
        }
        record.hasNew = on && index != currentIndex;
        canvas.requestRepaint(1);
    }

    public int indexOf(int type) {
        synchronized (tabs) {
            for (int i = 0; i < tabs.size(); i++) {
                if (((MenuItem) tabs.elementAt(i)).tabType == type) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The one-to-one chat with this user name, -1 when none. */
    public int indexOf(String username) {
        if (username == null) {
            return -1;
        }
        synchronized (tabs) {
            for (int i = 0; i < tabs.size(); i++) {
                MenuItem chat = ((MenuItem) tabs.elementAt(i)).chatView;
                if (chat != null && chat.chatId == null
                        && (username.equals(chat.getUserName()) || username.equals(chat.getContactName()))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The chat tab of this type whose chat id (group chat, room) or partner name is recipient. */
    public int find(int type, String recipient) {
        if (recipient == null) {
            return -1;
        }
        synchronized (tabs) {
            for (int i = 0; i < tabs.size(); i++) {
                MenuItem record = (MenuItem) tabs.elementAt(i);
                MenuItem chat = record.chatView;
                if (record.tabType != type || chat == null) {
                    continue;
                }
                if (chat.chatId != null ? recipient.equals(chat.chatId) : recipient.equals(chat.getContactName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Index of the page tab holding this dialog, -1 when none. */
    public int indexOfPage(PageView dialog) {
        synchronized (tabs) {
            for (int i = 0; i < tabs.size(); i++) {
                if (((MenuItem) tabs.elementAt(i)).browserView == dialog) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Opens a tab: a page (7) with its dialog, a group chat (4) or room (5) with chatId as name
     * (the session, once joined; an open tab of it is only marked joined again), or one of the
     * single tabs 1, 2, 8 (an open one is only shown). False when no more tabs fit.
     */
    public boolean open(int type, String name, PageView dialog, boolean select) {
        int index;
        synchronized (tabs) {
            index = -1;
            if (type == 1 || type == 2 || type == 8) {
                index = indexOf(type);
            } else if (type == 4 || type == 5) {
                // joined again: the old tab is active again
                index = findChat(type == 5 ? 3 : 2, 1, name);
                if (index != -1) {
                    ((MenuItem) tabs.elementAt(index)).chatView.pending = true;
                }
            }
            if (index == -1) {
                if (tabs.size() >= MAX_TABS) {
                    return false;
                }
                MenuItem chat = null;
                if (type == 4 || type == 5) {
                    chat = new MenuItem(canvas, type == 5 ? 3 : 2, 1, name, null);
                    chat.pending = true;
                }
                tabs.addElement(newRecord(type, chat, dialog));
                index = tabs.size() - 1;
            }
        }
        if (select) {
            show(index);
        } else {
            canvas.requestRepaint(1);
        }
        return true;
    }

    /** Opens (or finds) the one-to-one chat with contact on IM category; select 1 shows it. */
    public void openChat(ContactEntry contact, int category, int select) {
        MenuItem chat = new MenuItem(canvas, 1, category, null, contact);
        int index;
        synchronized (tabs) {
            index = findChat(1, category, chat.getContactName());
            if (index == -1) {
                if (tabs.size() >= MAX_TABS) {
                    return;
                }
                tabs.addElement(newRecord(category == 1 ? 6 : 3, chat, null));
                index = tabs.size() - 1;
            }
        }
        if (select == 1) {
            show(index);
        } else {
            canvas.requestRepaint(1);
        }
    }

    /**
     * An incoming message (ChatSession): finds or opens the chat (one-to-one by the sender's name,
     * group chat 2 and room 3 by chatId), adds the line and marks news on a tab not shown.
     */
    public void receiveMessage(int chatType, int imType, String chatId, String sender, int contactId,
            String text, int kind, int style) {
        MenuItem chat;
        int index;
        synchronized (tabs) {
            boolean oneToOne = chatType != 2 && chatType != 3;
            index = findChat(oneToOne ? 1 : chatType, imType, oneToOne ? sender : chatId);
            if (index == -1) {
                if (tabs.size() >= MAX_TABS) {
                    return;
                }
                if (oneToOne) {
                    chat = new MenuItem(canvas, 1, imType, null, findContact(sender, contactId, imType));
                    tabs.addElement(newRecord(imType == 1 ? 6 : 3, chat, null));
                } else {
                    chat = new MenuItem(canvas, chatType, imType, chatId, null);
                    chat.pending = true;
                    tabs.addElement(newRecord(chatType == 3 ? 5 : 4, chat, null));
                }
                index = tabs.size() - 1;
            }
            MenuItem record = (MenuItem) tabs.elementAt(index);
            chat = record.chatView;
            if (index != currentIndex) {
                record.hasNew = true;
            }
        }
        chat.addMessage(1, sender, text, null, (short) kind, contactId, style, null);
        canvas.requestRepaint(index == currentIndex ? Integer.MAX_VALUE : 1);
        canvas.vibrate(500);
    }

    /** Selects a tab: its screen becomes the canvas's screen, its news mark goes. */
    public void show(int index) {
        MenuItem record;
        synchronized (tabs) {
            if (index < 0 || index >= tabs.size()) {
                return;
            }
            currentIndex = index;
            record = (MenuItem) tabs.elementAt(index);
            record.hasNew = false;
        }
        ChatCanvas.currentScreen = screenOf(record.tabType);
        // the style command only for chats on the own network
        canvas.setSendCommandVisible(record.chatView != null && record.chatView.getImType() == 1);
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** Closes a tab (never the contact list); closing the shown tab shows the one before it. */
    public void close(int index) {
        boolean wasCurrent;
        synchronized (tabs) {
            if (index < 0 || index >= tabs.size()) {
                return;
            }
            MenuItem record = (MenuItem) tabs.elementAt(index);
            if (record.tabType == 1) {
                return;
            }
            tabs.removeElementAt(index);
            wasCurrent = index == currentIndex;
            if (index < currentIndex || (wasCurrent && currentIndex > 0)) {
                currentIndex--;
            }
        }
        if (wasCurrent) {
            show(currentIndex);
        } else {
            canvas.requestRepaint(Integer.MAX_VALUE);
        }
    }

    /** 1 = the tab to the left, 2 = to the right (wrapping); the overlay shows the tabs a moment. */
    public void moveTab(int direction) {
        int next;
        synchronized (tabs) {
            int n = tabs.size();
            if (n < 2) {
                return;
            }
            next = (currentIndex + (direction == 1 ? n - 1 : 1)) % n;
        }
        synchronized (overlayLock) {
            overlayVisible = true;
            overlayClosing = false;
            overlayUntil = System.currentTimeMillis() + OVERLAY_TIME;
            overlayLock.notify();
        }
        show(next);
    }

    /** A line of the app's own (emote, notice) in the chat with chatId, or the shown chat. */
    public void addNotice(String chatId, int tabType, int chatType, String text, int rgb) {
        MenuItem chat = null;
        synchronized (tabs) {
            if (chatId != null) {
                for (int i = 0; i < tabs.size(); i++) {
                    MenuItem view = ((MenuItem) tabs.elementAt(i)).chatView;
                    if (view != null && chatId.equals(view.chatId)) {
                        chat = view;
                        break;
                    }
                }
            } else {
                chat = getChat(currentIndex);
            }
        }
        if (chat != null) {
            chat.addMessage(2, null, text, null, (short) 6, -1, rgb, null);
            canvas.requestRepaint(Integer.MAX_VALUE);
        }
    }

    /** Pointer event (x, y) forwarded by the canvas: on the tab bar it picks the tab under it. */
    public void handleTabBarPointer(int x, int y) {
        int index = -1;
        synchronized (tabs) {
            if (y >= 0 && y < ChatCanvas.tabBarHeight && boxWidth > 0 && x >= boxesX) {
                index = (x - boxesX) / boxWidth;
                if (index >= tabs.size()) {
                    index = -1;
                }
            }
        }
        if (index != -1 && index != currentIndex) {
            show(index);
        }
    }

    /** Something shown on the tabs changed (names, news): repaint them. */
    public void refresh() {
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** Closes every chat and page tab (logout, another user); the single tabs stay. */
    public void clear() {
        int type;
        synchronized (tabs) {
            for (int i = tabs.size() - 1; i >= 0; i--) {
                MenuItem record = (MenuItem) tabs.elementAt(i);
                record.hasNew = false;
                if (record.tabType != 1 && record.tabType != 2 && record.tabType != 8) {
                    tabs.removeElementAt(i);
                }
            }
            currentIndex = indexOf(1);
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            type = getType(currentIndex);
        }
        int screen = ChatCanvas.currentScreen;
        if (screen == 6 || screen == 10 || screen == 48 || screen == 50 || screen == 55) {
            ChatCanvas.currentScreen = screenOf(type);
        }
    }

    /** The tab bar: the shown tab's title, and one box per tab (current dark, news orange). */
    public void paint(Graphics g) {
        int w = ChatCanvas.screenWidth;
        int h = ChatCanvas.tabBarHeight;
        g.setClip(0, 0, w, h);
        Strings.drawPanel(g, 0, 0, 2, w, h, false, false);
        g.setColor(0x808080);
        g.drawLine(0, h - 1, w, h - 1);
        synchronized (tabs) {
            int n = tabs.size();
            int box = Math.max(4, Math.min(h - 10, 10));
            boxWidth = box + 3;
            boxesX = w - 3 - n * boxWidth;
            int boxY = (h - box) / 2;
            for (int i = 0; i < n; i++) {
                MenuItem record = (MenuItem) tabs.elementAt(i);
                int x = boxesX + i * boxWidth + 2;
                int color = 0xFFFFFF;
                if (i == currentIndex) {
                    color = 0x2050A0;
                } else if (record.hasNew) {
                    color = 0xFF8000;
                }
                g.setColor(color);
                g.fillRect(x, boxY, box, box);
                g.setColor(0x404040);
                g.drawRect(x, boxY, box - 1, box - 1);
            }
            MenuItem current = getTab(currentIndex);
            if (current != null) {
                Font font = ChatCanvas.boldFont;
                g.setFont(font);
                g.setColor(0x000000);
                g.drawString(AlertBox.clip(title(current), font, boxesX - 6), 3, (h - font.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** The tab-switch overlay: the tab titles in a framed list, the shown one highlighted. */
    public void paintOverlay(Graphics g) {
        int top = ChatCanvas.tabBarHeight;
        int areaHeight = ChatCanvas.screenHeight - top;
        Font font = ChatCanvas.normalFont;
        int rowHeight = font.getHeight() + 4;
        int x = 10;
        int w = ChatCanvas.screenWidth - 20;
        g.setClip(0, top, ChatCanvas.screenWidth, areaHeight);
        synchronized (tabs) {
            int n = tabs.size();
            int rows = Math.max(1, Math.min(n, (areaHeight - 20) / rowHeight));
            int listHeight = rows * rowHeight + 4;
            int y = top + (areaHeight - listHeight) / 2;
            int first = Math.max(0, Math.min(currentIndex - rows / 2, n - rows));
            Strings.drawPanel(g, x, y, 0, w, listHeight, true, false);
            g.setFont(font);
            for (int i = 0; i < rows; i++) {
                int index = first + i;
                MenuItem record = (MenuItem) tabs.elementAt(index);
                int rowY = y + 2 + i * rowHeight;
                if (index == currentIndex) {
                    g.setColor(0xB0C8E8);
                    g.fillRect(x + 2, rowY, w - 4, rowHeight);
                }
                if (record.hasNew) {
                    g.setColor(0xFF8000);
                    g.fillRect(x + 5, rowY + rowHeight / 2 - 2, 5, 5);
                }
                g.setColor(0x000000);
                g.drawString(AlertBox.clip(title(record), font, w - 20), x + 14, rowY + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ---- internals ----

    private MenuItem newRecord(int type, MenuItem chat, PageView dialog) {
        MenuItem record = new MenuItem(type, "", false);
        record.tabType = type;
        record.chatView = chat;
        record.browserView = dialog;
        return record;
    }

    /** Chat tab of a chat type (1 one-to-one, 2 group chat, 3 room) by partner name or chatId. */
    private int findChat(int chatType, int imType, String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < tabs.size(); i++) {
            MenuItem chat = ((MenuItem) tabs.elementAt(i)).chatView;
            if (chat == null) {
                continue;
            }
            int type = chat.getChatType();
            if (chatType == 1) {
                if (type != 2 && type != 3 && chat.getImType() == imType
                        && (name.equalsIgnoreCase(chat.getContactName()) || name.equalsIgnoreCase(chat.getUserName()))) {
                    return i;
                }
            } else if (type == chatType && name.equals(chat.chatId)) {
                return i;
            }
        }
        return -1;
    }

    /** The contact list's row of the sender, else a new contact with the sender as its handle. */
    private ContactEntry findContact(String sender, int contactId, int imType) {
        int n = contacts.size();
        for (int i = 0; i < n; i++) {
            ContactEntry row = contacts.getContact(i);
            if (row != null && row.type == 1
                    && ((contactId > 0 && row.id == contactId) || (imType == 1 && sender.equalsIgnoreCase(row.username)))) {
                return row;
            }
        }
        ContactEntry contact = new ContactEntry(sender, 1, contactId, 0);
        contact.setField(handleFieldKey(imType), sender);
        return contact;
    }

    /** ContactEntry.setField key of the handle on an IM category. */
    private static int handleFieldKey(int category) {
        switch (category) {
            case 4:
                return 59;
            case 5:
                return 77;
            case 6:
                return 75;
            case 8:
                return 79;
            case 7:
                return 81;
            default:
                return 57;
        }
    }

    private static int screenOf(int type) {
        switch (type) {
            case 1:
                return 10;
            case 2:
                return 50;
            case 7:
                return 48;
            case 8:
                return 55;
            default:
                return 6;
        }
    }

    private static String title(MenuItem record) {
        String title = null;
        switch (record.tabType) {
            case 1:
                title = ChatCanvas.userPrefs != null ? ChatCanvas.userPrefs.getString((short) 1) : null;
                break;
            case 2:
                title = Strings.get(324);
                break;
            case 7:
                if (record.browserView != null) {
                    title = record.browserView.getTitle();
                }
                break;
            case 8:
                title = Strings.get(66);
                break;
            default:
                if (record.chatView != null) {
                    title = record.chatView.getContactName();
                }
                break;
        }
        return title == null ? "" : title;
    }

    private void runOverlay() {
        while (true) {
            boolean closing = false;
            synchronized (overlayLock) {
                try {
                    if (!overlayVisible || overlayClosing) {
                        overlayLock.wait();
                    } else {
                        long left = overlayUntil - System.currentTimeMillis();
                        if (left > 0) {
                            overlayLock.wait(left);
                        } else {
                            overlayClosing = true;
                            closing = true;
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
            if (closing) {
                canvas.requestRepaint(Integer.MAX_VALUE);
            }
        }
    }
}
