package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

/**
 * One class for many roles (DESIGN.md, analysis/members.md): settings and packet entries, menus and
 * popups, form fields, resource entries, notices, audio clips, image-cache purge records (issue 6), and
 * the chat tab, emoticon palette, style chooser and room list (issue 7).
 */
public class MenuItem {
    // ---- public fields read and written by the canvas and the helpers (all roles) ----
    public int icon;
    public Vector items;
    public int cursor;
    public int type;
    public int dialogType;
    public int style;
    public int selection;
    public byte category;
    public String label;
    public String valueText;
    public String caption;
    public int position;
    public int imageIndex;
    public String target;
    public boolean checked;
    public boolean selected;
    public String chatId;
    public int tabType;
    public MenuItem chatView;
    public ChatDialog browserView;
    public boolean pending;
    public boolean active;
    public boolean extended;
    public boolean hasNew;
    public int actionType;
    public int id;
    public String key;
    public String url;
    public boolean isNew;
    public boolean highlighted;
    public boolean expanded;
    public int requestState;
    public int requestType;
    public String requestSender;
    public String requestText;
    public int noticeType;
    public String noticeSender;
    public String noticeText;
    public int kind;
    public String aliases;
    public String resourceId;
    public Image image;
    public Image[] values;
    public String cacheKey;
    public String storeName;
    public long sortKey;

    // ==== issue 6: roles A, B, C, E, I, J, K (settings entry, menu/popup, form field, resource, notice, audio, purge record) ====

    public MenuItem(short a0, String a1) {
    }

    public MenuItem(short a0, int a1) {
    }

    public MenuItem(short a0, long a1) {
    }

    public MenuItem(int a0, String a1, boolean a2) {
    }

    public MenuItem(int a0, String a1, boolean a2, boolean a3) {
    }

    public MenuItem(byte[] a0) {
    }

    public MenuItem(int a0, String a1, String a2, String a3, Image a4, Image[] a5, byte[] a6) {
    }

    public MenuItem(String a0, String a1, long a2) {
    }

    public void addItem(int a0, String a1, byte a2, String a3, int a4, boolean a5, String a6) {
    }

    public void addItem(int a0, String a1, byte a2, String a3, int a4, boolean a5, String a6, boolean a7) {
    }

    public void insertEntry(int a0, int a1, String a2, byte a3, String a4, int a5, boolean a6, String a7, boolean a8) {
    }

    public void addLink(String a0, String a1, boolean a2) {
    }

    public void addLine(String a0) {
    }

    public void setText(String a0) {
    }

    public void finish() {
    }

    public void setTitle(String a0) {
    }

    public String getTitle() {
        return null;
    }

    public void setSubtitle(String a0) {
    }

    public int getItemCount() {
        return 0;
    }

    public String getLabel(int a0) {
        return null;
    }

    public int getId(int a0) {
        return 0;
    }

    public String getUrl(int a0) {
        return null;
    }

    public String getTag(int a0) {
        return null;
    }

    public boolean isDisabled(int a0) {
        return false;
    }

    public boolean scrollUp() {
        return false;
    }

    public boolean scrollDown() {
        return false;
    }

    public void focusPrevious() {
    }

    public void focusNext() {
    }

    public void pageForward() {
    }

    public void pageBack() {
    }

    public boolean closesOnRight() {
        return false;
    }

    public void paintMenu(Graphics a0, int a1) {
    }

    public void paintPopup(Graphics a0, int a1, int a2) {
    }

    public void start() {
    }

    public boolean isFinished() {
        return false;
    }

    // ==== issue 7: roles D, F, G, H (chat tab, emoticon palette, style chooser, room list) ====

    public MenuItem(ChatCanvas a0) {
    }

    public MenuItem(ChatCanvas a0, boolean a1) {
    }

    public MenuItem(int a0) {
    }

    public MenuItem(String a0, String a1, Image a2) {
    }

    public MenuItem(String a0, int a1, int a2, int a3, String a4, String a5) {
    }

    public int getChatType() {
        return 0;
    }

    public int getImType() {
        return 0;
    }

    public int getContactId() {
        return 0;
    }

    public String getContactName() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getEmailAddress() {
        return null;
    }

    public String getMobileNumber() {
        return null;
    }

    public String getScreenName() {
        return null;
    }

    public String getDisplayId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getParticipant(byte a0) {
        return null;
    }

    public void markRead() {
    }

    public void addMessage(int a0, String a1, String a2, String a3, short a4, int a5, int a6, String a7) {
    }

    public boolean lineUp() {
        return false;
    }

    public boolean lineDown() {
        return false;
    }

    public boolean handleKey1() {
        return false;
    }

    public boolean handleKey3() {
        return false;
    }

    public boolean handleKey7() {
        return false;
    }

    public boolean handleKey9() {
        return false;
    }

    public void paintFull(Graphics a0) {
    }

    public void add(String a0, Image a1, String a2) {
    }

    public void add(MenuItem a0) {
    }

    public void clear() {
    }

    public String paint(Graphics a0) {
        return null;
    }

    public String getSelectedText() {
        return null;
    }

    public boolean moveUp() {
        return false;
    }

    public boolean moveDown() {
        return false;
    }

    public boolean moveLeft() {
        return false;
    }

    public boolean moveRight() {
        return false;
    }

    public boolean scrollToEnd() {
        return false;
    }

    public boolean scrollToStart() {
        return false;
    }

    public int getSelectedStyle() {
        return 0;
    }

    public Vector getItems() {
        return null;
    }

    public void clearItems() {
    }

    public int getSelectedIndex() {
        return 0;
    }

    public MenuItem getItem(int a0) {
        return null;
    }

    public MenuItem findItem(int a0) {
        return null;
    }

    public MenuItem findGroup(int a0) {
        return null;
    }

    public void addItem(MenuItem a0, boolean a1) {
    }

    public void remove(MenuItem a0) {
    }

    public void setExpanded(boolean a0, MenuItem a1) {
    }

    public void toggleGroup(int a0) {
    }

    public void setFavorite(boolean a0, MenuItem a1) {
    }

    public void paintList(Graphics a0) {
    }

    public boolean selectPrevious() {
        return false;
    }

    public boolean selectNext(boolean a0) {
        return false;
    }

    public void pageUp() {
    }

    public void pageDown() {
    }

    public boolean jumpToFirst() {
        return false;
    }

    public boolean jumpToLast() {
        return false;
    }

    public int getRowsBelow() {
        return 0;
    }
}
