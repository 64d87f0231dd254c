package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

/**
 * One class for many roles: settings and packet entries, menus and popups, form fields, resource
 * entries, notices, audio clips, image-cache purge records, and the chat tab, emoticon palette,
 * style chooser and room list.
 */
public class MenuItem {
    // ---- public fields read and written by the canvas and the helpers (all roles) ----
    /** Popup icon (-1 none); a menu entry's icon index (addItem's first argument). */
    public int icon;
    /** Entries of a menu, choices of a form field, rows of the room list (all MenuItems). */
    public Vector items;
    /** Index of the focused menu entry. */
    public int cursor;
    /** Menu type (ctor), the canvas switches on it; form field: its kind. */
    public int type;
    /** Popup type 1-9, picks the soft keys. */
    public int dialogType;
    /** Entry style 1 normal, 2 greyed; popup style (40 progress); chat: message style. */
    public int style;
    /** Form field: chosen choice (-1 none); popup: -1 or its icon (107 = add-contact prompt). */
    public int selection;
    /** Id of the entry that opened a type-32/45 menu; queued item: 1 notice, 2 request. */
    public byte category;
    /** Menu/popup title; entry, form-field or room-list item text. */
    public String label;
    /** Entry value shown at the right ("*" = current choice); form field or choice value. */
    public String valueText;
    /** Form-field / choice caption. */
    public String caption;
    /** Server menu entry: where it goes in the menu. */
    public int position;
    /** Server menu entry: its icon index (passed in insertEntry's action slot). */
    public int actionId;
    /** Link target; notice / invite URL; room name. */
    public String target;
    /** Link focused on its page; choice list open; check box ticked. */
    public boolean checked;
    public boolean selected;
    public String chatId;
    public int tabType;
    public MenuItem chatView;
    public PageView browserView;
    public boolean pending;
    public boolean favourite;
    public boolean bookmarked;
    public boolean hasNew;
    public int actionType;
    /** Menu entry: its action (getId); room-list item, notice or invite: its id. */
    public int id;
    /** Menu entry: its tag (getTag); room key; resource key. */
    public String key;
    /** Menu entry URL (getUrl); room-list item URL. */
    public String url;
    public boolean isNew;
    public boolean highlighted;
    public boolean expanded;
    /** Queued request (category 2): state 1 = shown as a message; type 0 / 1 picks the default text. */
    public int requestState;
    public int requestType;
    public String requestSender;
    public String requestText;
    /** Queued notice (category 1): type 1 / 2 picks the message icon. */
    public int noticeType;
    public String noticeSender;
    public String noticeText;
    /** Resource kind: 0-2 image, 3 image array, 4 packed image + stream. */
    public int kind;
    /** Resource aliases, space-separated. */
    public String aliases;
    public String resourceId;
    public Image image;
    public Image[] imageArray;
    /** Image-cache purge record: cache key, record store of the image, last-use time. */
    public String cacheKey;
    public String storeName;
    public long sortKey;

    // ==== settings entry, menu/popup, form field, resource, notice, audio, purge record ====

    // Settings / packet entry (read by SettingsStore): value kinds of the byte form.
    static final byte KIND_STRING = 1;
    static final byte KIND_INT = 2;
    static final byte KIND_LONG = 3;
    static final byte KIND_SHORT = 4;
    static final byte KIND_BYTES = 5;

    short settingKey;
    byte settingKind;
    Object settingValue;

    // An entry of a menu (besides its public fields)
    private boolean entryOpensMenu;
    private boolean entryLineBelow;
    private boolean entryIsLink;
    // The menu or popup itself
    private boolean menuIsPopup;
    private boolean menuClosesOnRight;
    private String menuSubtitle;
    private String menuText;
    private Vector menuLines;
    private Vector menuWrapped;
    private int menuWrapWidth = -1;
    // first entry (menu) or body line (popup) shown, and how many fit at the last layout
    private int menuFirst;
    private int menuRows;

    // Resource data, audio clip
    private byte[] clipData;
    private javax.microedition.media.Player clipPlayer;
    private volatile boolean clipDone;

    /** Settings entry with a text value (a null value counts as absent). */
    public MenuItem(short key, String value) {
        settingKey = key;
        settingKind = KIND_STRING;
        settingValue = value;
    }

    /** Settings entry with an int value. */
    public MenuItem(short key, int value) {
        settingKey = key;
        settingKind = KIND_INT;
        settingValue = new Integer(value);
    }

    /** Settings entry with a long value. */
    public MenuItem(short key, long value) {
        settingKey = key;
        settingKind = KIND_LONG;
        settingValue = new Long(value);
    }

    /** Settings entry with binary data (the session's payloads). */
    public MenuItem(short key, byte[] value) {
        settingKey = key;
        settingKind = KIND_BYTES;
        settingValue = value;
    }

    /**
     * Menu of this type (the canvas switches on it) and title; closesOnRight = the right key runs
     * Back on it (the canvas passes false). Entries are MenuItems in items. The same constructor
     * makes AlertBox's form-field records and their choices (type, label, valueText, caption,
     * checked, selection, items), ChatStore's tab records and queued notices.
     */
    public MenuItem(int type, String title, boolean closesOnRight) {
        this.type = type;
        label = title;
        menuClosesOnRight = closesOnRight;
        items = new Vector();
    }

    /**
     * Popup / message box (stack modalStack): dialogType 1-9 picks the soft keys; body from
     * setText and addLine. selection is -1, or the icon when setText runs after icon was set (the
     * canvas acts on a popup with selection 107).
     */
    public MenuItem(int dialogType, String title, boolean closesOnRight, boolean flag) {
        this.dialogType = dialogType;
        label = title;
        menuClosesOnRight = closesOnRight;
        menuIsPopup = true;
        items = new Vector();
        icon = -1;
        selection = -1;
    }

    /** Audio clip: start() plays it, isFinished() tells when it is over. */
    public MenuItem(byte[] data) {
        clipData = data;
    }

    /** Resource entry: kind 0-2 image, 3 image array, 4 packed image + stream; aliases space-separated. */
    public MenuItem(int kind, String key, String aliases, String resourceId, Image image, Image[] images,
            byte[] data) {
        this.kind = kind;
        this.key = key;
        this.aliases = aliases;
        this.resourceId = resourceId;
        this.image = image;
        imageArray = images;
        clipData = data;
    }

    /** Image-cache purge record: cache key, record store holding the image, last-use time. */
    public MenuItem(String cacheKey, String storeName, long sortKey) {
        this.cacheKey = cacheKey;
        this.storeName = storeName;
        this.sortKey = sortKey;
    }

    /** Settings value as text (numbers in decimal, bytes as UTF-8); null for a null value. */
    String settingText() {
        Object value = settingValue;
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            try {
                return new String((byte[]) value, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                return new String((byte[]) value);
            }
        }
        return value.toString();
    }

    /** Settings value as a number, text parsed; null when it is no number. */
    Integer settingInt() {
        Object value = settingValue;
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Long) {
            return new Integer((int) ((Long) value).longValue());
        }
        if (value instanceof Short) {
            return new Integer(((Short) value).shortValue());
        }
        if (value instanceof String) {
            try {
                return new Integer(Integer.parseInt(((String) value).trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Adds an entry: icon (-1 none), label, style (1 normal, 2 greyed: shown but not selectable),
     * value shown at the right ("*" marks the current choice), action (getId), opensMenu (drawn
     * with an arrow: the entry leads to another menu), tag (getTag, shown at the right).
     */
    public void addItem(int icon, String label, byte style, String valueText, int action, boolean opensMenu,
            String tag) {
        addItem(icon, label, style, valueText, action, opensMenu, tag, false);
    }

    /** As above; lineBelow draws a separator under the entry. */
    public synchronized void addItem(int icon, String label, byte style, String valueText, int action,
            boolean opensMenu, String tag, boolean lineBelow) {
        insertEntry(icon, items.size(), label, style, valueText, action, opensMenu, tag, lineBelow);
    }

    /** Inserts an entry at position (server entries; their actionId comes in the action slot). */
    public synchronized void insertEntry(int icon, int position, String label, byte style, String valueText,
            int action, boolean opensMenu, String tag, boolean lineBelow) {
        MenuItem entry = new MenuItem(0, label, false);
        entry.icon = icon;
        entry.position = position;
        entry.style = style;
        entry.valueText = valueText;
        entry.id = action;
        entry.actionId = action;
        entry.entryOpensMenu = opensMenu;
        entry.key = tag;
        entry.entryLineBelow = lineBelow;
        items.insertElementAt(entry, position);
    }

    /** Adds a link entry: text shown, target = url (getUrl), checked marked with "*". */
    public synchronized void addLink(String target, String text, boolean checked) {
        MenuItem entry = new MenuItem(0, text, false);
        entry.valueText = text;
        entry.target = target;
        entry.url = target;
        entry.checked = checked;
        entry.style = 1;
        entry.id = -1;
        entry.icon = -1;
        entry.entryIsLink = true;
        items.addElement(entry);
    }

    /** Adds a line under the popup's body (form errors). */
    public synchronized void addLine(String line) {
        if (menuLines == null) {
            menuLines = new Vector();
        }
        menuLines.addElement(line);
        menuWrapWidth = -1;
    }

    /** Popup body; the popup takes its icon as its selection. */
    public synchronized void setText(String text) {
        menuText = text;
        selection = icon;
        menuWrapWidth = -1;
    }

    /** Ends building: the cursor on the first entry unless it points at one, shown from the top. */
    public synchronized void finish() {
        if (cursor < 0 || cursor >= getItemCount()) {
            cursor = 0;
        }
        menuFirst = 0;
        menuWrapWidth = -1;
    }

    public void setTitle(String title) {
        label = title;
    }

    public String getTitle() {
        return label;
    }

    /** A line under the title. */
    public void setSubtitle(String subtitle) {
        menuSubtitle = subtitle;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    private MenuItem entryAt(int index) {
        Vector list = items;
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return (MenuItem) list.elementAt(index);
    }

    public String getLabel(int index) {
        MenuItem entry = entryAt(index);
        return entry == null ? null : entry.label;
    }

    /** The entry's action (addItem) or -1. */
    public int getId(int index) {
        MenuItem entry = entryAt(index);
        return entry == null ? -1 : entry.id;
    }

    /** The entry's URL (a link's target, or url set by whoever built the entry), or null. */
    public String getUrl(int index) {
        MenuItem entry = entryAt(index);
        return entry == null ? null : entry.url;
    }

    /** The entry's tag (addItem's last String, kept in key), or null. */
    public String getTag(int index) {
        MenuItem entry = entryAt(index);
        return entry == null ? null : entry.key;
    }

    /** Greyed entry, or no entry there (an empty menu): a select does nothing. */
    public boolean isDisabled(int index) {
        MenuItem entry = entryAt(index);
        return entry == null || entry.style == 2;
    }

    /** Popup: body one line up; a menu: cursor up. True = moved. */
    public synchronized boolean scrollUp() {
        if (!menuIsPopup) {
            if (cursor > 0) {
                cursor--;
                return true;
            }
            return false;
        }
        menuPopupLayout(menuScreenWidth(null), menuScreenHeight(null));
        if (menuFirst > 0) {
            menuFirst--;
            return true;
        }
        return false;
    }

    /** Popup: body one line down; a menu: cursor down. True = moved. */
    public synchronized boolean scrollDown() {
        if (!menuIsPopup) {
            if (cursor < getItemCount() - 1) {
                cursor++;
                return true;
            }
            return false;
        }
        menuPopupLayout(menuScreenWidth(null), menuScreenHeight(null));
        if (menuFirst + menuRows < menuWrapped.size()) {
            menuFirst++;
            return true;
        }
        return false;
    }

    /** Cursor to the entry above, from the first to the last. */
    public synchronized void focusPrevious() {
        int count = getItemCount();
        if (count > 0) {
            cursor = cursor <= 0 || cursor >= count ? count - 1 : cursor - 1;
        }
    }

    /** Cursor to the entry below, from the last to the first. */
    public synchronized void focusNext() {
        int count = getItemCount();
        if (count > 0) {
            cursor = cursor < 0 || cursor >= count - 1 ? 0 : cursor + 1;
        }
    }

    /** One page down (key 9). */
    public synchronized void pageForward() {
        int count = getItemCount();
        if (count == 0) {
            return;
        }
        int page = menuPage();
        cursor = Math.min(cursor + page, count - 1);
        menuFirst = Math.max(0, Math.min(menuFirst + page, count - page));
    }

    /** One page up (key 3). */
    public synchronized void pageBack() {
        int count = getItemCount();
        if (count == 0) {
            return;
        }
        int page = menuPage();
        cursor = Math.max(cursor - page, 0);
        menuFirst = Math.max(0, menuFirst - page);
    }

    public boolean closesOnRight() {
        return menuClosesOnRight;
    }

    // entries that fit on the screen (as laid out by the last paint, else from the screen height)
    private int menuPage() {
        if (menuRows > 0) {
            return menuRows;
        }
        Font bold = menuFont(true);
        Font plain = menuFont(false);
        int rows = (menuScreenHeight(null) - 5 - (bold.getHeight() + 4) - 4) / (plain.getHeight() + 4);
        return rows < 1 ? 1 : rows;
    }

    /** Paints this popup (top of the modal stack) in a box in the middle of the screen, moved down by offset. */
    public synchronized void paintAsPopup(Graphics g, int offset) {
        int screenW = menuScreenWidth(g);
        int screenH = menuScreenHeight(g);
        Font bold = menuFont(true);
        Font plain = menuFont(false);
        menuPopupLayout(screenW, screenH);
        int titleH = bold.getHeight() + 4;
        int lineH = plain.getHeight() + 1;
        int total = menuWrapped.size();
        int rows = Math.min(total, menuRows);
        int x = 8;
        int w = screenW - 16;
        int h = titleH + rows * lineH + 8;
        int y = (screenH - h) / 2 + offset;

        menuFrame(g, screenW, screenH, x, y, w, h, titleH, 0xF0F0F0, label, menuFirst > 0, menuFirst + rows < total);
        g.setFont(plain);
        g.setColor(0x000000);
        for (int r = 0; r < rows; r++) {
            g.drawString((String) menuWrapped.elementAt(menuFirst + r), x + 6, y + titleH + 4 + r * lineH,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenW, screenH);
    }

    /**
     * Paints this menu (one of the stacked screens) with its top left corner at x, y, as wide as
     * the screen leaves right of x and no lower than the screen: title, entries (greyed ones in
     * grey), the selection bar and marks when entries lie above or below.
     */
    public synchronized void paintAsMenu(Graphics g, int x, int y) {
        int screenW = menuScreenWidth(g);
        int screenH = menuScreenHeight(g);
        Font bold = menuFont(true);
        Font plain = menuFont(false);
        int titleH = bold.getHeight() + 4;
        int subH = menuSubtitle != null ? plain.getHeight() + 2 : 0;
        int rowH = plain.getHeight() + 4;
        int w = Math.max(screenW - x - 3, 40);
        int fit = Math.max((screenH - y - 3 - titleH - subH - 4) / rowH, 1);
        int count = getItemCount();
        int rows = Math.min(count, fit);
        menuRows = fit;
        if (cursor < menuFirst) {
            menuFirst = cursor;
        }
        if (cursor >= menuFirst + rows) {
            menuFirst = cursor - rows + 1;
        }
        menuFirst = Math.max(0, Math.min(menuFirst, count - rows));
        int h = titleH + subH + Math.max(rows, 1) * rowH + 4;

        menuFrame(g, screenW, screenH, x, y, w, h, titleH, 0xFFFFFF, label, menuFirst > 0, menuFirst + rows < count);
        g.setFont(plain);
        if (menuSubtitle != null) {
            g.setColor(0x404040);
            g.drawString(menuFit(menuSubtitle, plain, w - 8), x + 4, y + titleH + 1, Graphics.TOP | Graphics.LEFT);
        }
        int top = y + titleH + subH + 2;
        for (int r = 0; r < rows; r++) {
            int index = menuFirst + r;
            MenuItem entry = (MenuItem) items.elementAt(index);
            int rowY = top + r * rowH;
            boolean focused = index == cursor;
            boolean greyed = entry.style == 2;
            if (focused) {
                g.setColor(0x204080);
                g.fillRect(x + 2, rowY, w - 4, rowH);
            }
            g.setColor(greyed ? (focused ? 0x98A8C8 : 0x909090) : (focused ? 0xFFFFFF : 0x000000));
            int right = x + w - 5;
            if (entry.entryOpensMenu) {
                int mid = rowY + rowH / 2;
                g.fillTriangle(right - 3, mid - 3, right - 3, mid + 3, right, mid);
                right -= 8;
            }
            String value = entry.entryIsLink ? (entry.checked ? "*" : null) : entry.valueText;
            if (entry.key != null) {
                value = value == null ? entry.key : value + " " + entry.key;
            }
            if (value != null) {
                value = menuFit(value, plain, (w - 10) / 2);
                g.drawString(value, right, rowY + 2, Graphics.TOP | Graphics.RIGHT);
                right -= plain.stringWidth(value) + 6;
            }
            g.drawString(menuFit(entry.label, plain, right - (x + 5)), x + 5, rowY + 2, Graphics.TOP | Graphics.LEFT);
            if (entry.entryLineBelow && index < count - 1) {
                g.setColor(0x808080);
                g.drawLine(x + 3, rowY + rowH - 1, x + w - 4, rowY + rowH - 1);
            }
        }
        g.setClip(0, 0, screenW, screenH);
    }

    // frame of a menu or popup: shadow, body in fill, border, and the title bar with marks at its
    // right when there is more above / below; the clip is left on the body
    private static void menuFrame(Graphics g, int screenW, int screenH, int x, int y, int w, int h, int titleH,
            int fill, String title, boolean above, boolean below) {
        g.setClip(0, 0, screenW, screenH);
        g.setColor(0x404040);
        g.fillRect(x + 3, y + 3, w, h);
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
        g.drawRect(x, y, w - 1, h - 1);
        Font bold = menuFont(true);
        g.setColor(0x204080);
        g.fillRect(x + 1, y + 1, w - 2, titleH - 1);
        g.setColor(0xFFFFFF);
        g.setFont(bold);
        int marks = above || below ? 10 : 0;
        g.drawString(menuFit(title, bold, w - 8 - marks), x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
        int mx = x + w - 9;
        int mid = y + titleH / 2;
        if (above) {
            g.fillTriangle(mx, mid - 1, mx + 6, mid - 1, mx + 3, mid - 5);
        }
        if (below) {
            g.fillTriangle(mx, mid + 1, mx + 6, mid + 1, mx + 3, mid + 5);
        }
        g.setClip(x + 1, y + titleH, w - 2, h - titleH - 1);
    }

    // wraps the popup's body for this screen and works out how many lines fit
    private void menuPopupLayout(int screenW, int screenH) {
        Font plain = menuFont(false);
        int width = screenW - 16 - 12;
        if (menuWrapped == null || width != menuWrapWidth) {
            Vector lines = new Vector();
            menuWrap(menuText, plain, width, lines);
            if (menuLines != null) {
                for (int i = 0; i < menuLines.size(); i++) {
                    menuWrap((String) menuLines.elementAt(i), plain, width, lines);
                }
            }
            menuWrapped = lines;
            menuWrapWidth = width;
        }
        int titleH = menuFont(true).getHeight() + 4;
        menuRows = Math.max((screenH - 16 - titleH - 8) / (plain.getHeight() + 1), 1);
        menuFirst = Math.max(0, Math.min(menuFirst, menuWrapped.size() - menuRows));
    }

    // breaks text into lines no wider than width, at spaces where it can, and at each '\n'
    private static void menuWrap(String text, Font font, int width, Vector out) {
        if (text == null) {
            return;
        }
        int length = text.length();
        int start = 0;
        while (start <= length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            int p = start;
            if (p == end) {
                out.addElement("");
            }
            while (p < end) {
                int q = p;
                int space = -1;
                while (q < end && font.substringWidth(text, p, q - p + 1) <= width) {
                    if (text.charAt(q) == ' ') {
                        space = q;
                    }
                    q++;
                }
                if (q < end) {
                    if (space > p) {
                        q = space;
                    } else if (q == p) {
                        q = p + 1;
                    }
                }
                out.addElement(text.substring(p, q));
                p = q;
                while (p < end && text.charAt(p) == ' ') {
                    p++;
                }
            }
            start = end + 1;
        }
    }

    // text cut to width with ".." at the end when it is wider
    private static String menuFit(String text, Font font, int width) {
        if (text == null) {
            return "";
        }
        if (font.stringWidth(text) <= width) {
            return text;
        }
        int n = text.length();
        int dots = font.stringWidth("..");
        while (n > 0 && font.substringWidth(text, 0, n) + dots > width) {
            n--;
        }
        return text.substring(0, n) + "..";
    }

    private static Font menuFont(boolean bold) {
        return Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    // the canvas's size (ChatCanvas.screenWidth / screenHeight), or the clip's before the canvas has it
    private static int menuScreenWidth(Graphics g) {
        if (ChatCanvas.screenWidth > 0 || g == null) {
            return ChatCanvas.screenWidth > 0 ? ChatCanvas.screenWidth : 240;
        }
        return g.getClipX() + g.getClipWidth();
    }

    private static int menuScreenHeight(Graphics g) {
        if (ChatCanvas.screenHeight > 0 || g == null) {
            return ChatCanvas.screenHeight > 0 ? ChatCanvas.screenHeight : 320;
        }
        return g.getClipY() + g.getClipHeight();
    }

    /** Plays the clip once; a clip that cannot play counts as finished. */
    public void start() {
        try {
            javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(
                    new java.io.ByteArrayInputStream(clipData), clipType(clipData));
            clipPlayer = player;
            player.addPlayerListener(new javax.microedition.media.PlayerListener() {
                public void playerUpdate(javax.microedition.media.Player p, String event, Object data) {
                    if (END_OF_MEDIA.equals(event) || ERROR.equals(event)) {
                        clipDone = true;
                        p.close();
                    } else if (CLOSED.equals(event)) {
                        clipDone = true;
                    }
                }
            });
            player.start();
        } catch (Exception e) {
            clipDone = true;
            if (clipPlayer != null) {
                clipPlayer.close();
            }
        }
    }

    public boolean isFinished() {
        return clipDone;
    }

    // content type from the clip's first bytes (null: the player finds out)
    private static String clipType(byte[] d) {
        if (d.length >= 4 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F') {
            return "audio/x-wav";
        }
        if (d.length >= 5 && d[0] == '#' && d[1] == '!' && d[2] == 'A' && d[3] == 'M' && d[4] == 'R') {
            return "audio/amr";
        }
        if (d.length >= 4 && d[0] == 'M' && d[1] == 'T' && d[2] == 'h' && d[3] == 'd') {
            return "audio/midi";
        }
        if (d.length >= 3 && d[0] == 'I' && d[1] == 'D' && d[2] == '3'
                || d.length >= 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xe0) == 0xe0) {
            return "audio/mpeg";
        }
        return null;
    }

    // ==== chat tab, emoticon palette, style chooser, room list ====

    // Which issue-7 role an object plays (0 = none of them).
    private static final int ROLE_CHAT = 1;
    private static final int ROLE_GRID = 2;
    private static final int ROLE_ROOMS = 3;
    // A conversation keeps its newest lines only.
    private static final int MAX_CHAT_LINES = 50;

    private int role;
    private ChatCanvas viewCanvas;
    // chat view
    private int chatType;
    private int imType;
    private ContactEntry chatContact;
    private Vector chatLines;
    private int chatTop;
    private boolean chatFollow;
    private int chatWidth;
    // style-chooser cell (its value is kept in style)
    private boolean styleCell;
    // first shown row of the palette, chooser or room list
    private int viewFirstRow;

    /** One line of a conversation; rows and heights are its wrapped form for width chatWidth. */
    private static final class ChatLine {
        int direction;
        String sender;
        String text;
        String tokens;
        int kind;
        int contactId;
        int rgb;
        Vector rows;
        int[] heights;
        boolean complete;
    }

    /** A piece of a wrapped row: text in one font and colour, an image, or (both null) a line break. */
    private static final class ChatRun {
        String text;
        Image image;
        boolean bold;
        int color;

        ChatRun(String text, Image image, boolean bold, int color) {
            this.text = text;
            this.image = image;
            this.bold = bold;
            this.color = color;
        }
    }

    /** Room list [roomDirectory]; its items are added with addItem(MenuItem, boolean). */
    public MenuItem(ChatCanvas canvas) {
        viewCanvas = canvas;
        role = ROLE_ROOMS;
        items = new Vector();
    }

    /** Emoticon palette [emoticonPalette] or style chooser [stylePicker]; the flag is always false and unused. */
    public MenuItem(ChatCanvas canvas, boolean flag) {
        viewCanvas = canvas;
        role = ROLE_GRID;
        items = new Vector();
    }

    /** Style-chooser cell: value is an RGB colour, given to chat.style and to the send calls. */
    public MenuItem(int value) {
        style = value;
        styleCell = true;
    }

    /** Palette cell: token key, its resource id and image (null until the resource is known). */
    public MenuItem(String resourceId, String key, Image image) {
        this.resourceId = resourceId;
        this.key = key;
        this.image = image;
    }

    /**
     * Room-list item. actionType 1 group (category), 2 room, 3 notice ("loading"/"more", a URL
     * when url is set), 4 URL. A group's id is its category id; every other item carries the id of
     * the group it belongs to (the canvas acknowledges and toggles by it), so addItem puts it under
     * that group. A room's label is its name (target, used to join it). A new group is isNew
     * (contents not fetched: the first open sends sendAcknowledge(id, 1)); the session clears
     * isNew when it sends the contents along. extended marks a bookmarked room, active a
     * favourite group.
     */
    public MenuItem(String label, int actionType, int id, int icon, String key, String url) {
        this.label = label;
        this.target = label;
        this.actionType = actionType;
        this.id = id;
        this.icon = icon;
        this.key = key;
        this.url = url;
        this.isNew = actionType == 1;
        items = new Vector();
    }

    /**
     * Chat view of a tab (ChatStore creates it). chatType 1 one-to-one, 2 group chat, 3 room;
     * imType the IM category (1 native, 4, 5, 6, 7, 8 other networks); chatId names a group chat
     * or room (null for one-to-one); contact is the partner of a one-to-one chat (may be null for
     * a room or group chat). style starts at -1 (no colour chosen).
     */
    public MenuItem(ChatCanvas canvas, int chatType, int imType, String chatId, ContactEntry contact) {
        viewCanvas = canvas;
        role = ROLE_CHAT;
        this.chatType = chatType;
        this.imType = imType;
        this.chatId = chatId;
        chatContact = contact;
        items = new Vector();
        chatLines = new Vector();
        chatFollow = true;
        style = -1;
        label = getContactName();
    }

    // ---- chat tab / conversation ----

    public int getChatType() {
        return chatType;
    }

    public int getImType() {
        return imType;
    }

    /** The partner's contact id, or -1 when the chat has no contact with an id (> 0). */
    public int getContactId() {
        if (chatContact == null || chatContact.id <= 0) {
            return -1;
        }
        return chatContact.id;
    }

    /** The name the partner is addressed by: the category's handle (user name on the native
     * network), else the user name, handle, display name, and for rooms and group chats chatId. */
    public String getContactName() {
        String name = null;
        if (chatContact != null) {
            if (imType != 1) {
                name = handleFor(imType);
            }
            if (name == null) {
                name = chatContact.username;
            }
            if (name == null) {
                name = handleFor(imType);
            }
            if (name == null) {
                name = chatContact.displayName;
            }
        }
        return name != null ? name : chatId;
    }

    public String getUserName() {
        return chatContact != null ? chatContact.username : null;
    }

    public String getEmailAddress() {
        return chatContact != null ? chatContact.email : null;
    }

    public String getMobileNumber() {
        return chatContact != null ? chatContact.mobile : null;
    }

    /** The partner's handle on this chat's IM category. */
    public String getScreenName() {
        return handleFor(imType);
    }

    public String getDisplayName() {
        return chatContact != null ? chatContact.displayName : null;
    }

    /** Number to call: mobile, else home, office, else the shown number (value). */
    public String getNumber() {
        if (chatContact == null) {
            return null;
        }
        if (chatContact.mobile != null) {
            return chatContact.mobile;
        }
        if (chatContact.homePhone != null) {
            return chatContact.homePhone;
        }
        if (chatContact.officePhone != null) {
            return chatContact.officePhone;
        }
        return chatContact.phoneNumber;
    }

    /** The partner's handle on the given IM category (emote target), else the contact name. */
    public String getParticipant(byte category) {
        String name = handleFor(category);
        return name != null ? name : getContactName();
    }

    // Category -> handle field, in the order the canvas's "chat via" menu offers them.
    private String handleFor(int category) {
        if (chatContact == null) {
            return null;
        }
        switch (category) {
            case 1:
                return chatContact.mainHandle;
            case 4:
                return chatContact.im2Handle;
            case 6:
                return chatContact.im4Handle;
            case 8:
                return chatContact.im6Handle;
            case 5:
                return chatContact.im3Handle;
            case 7:
                return chatContact.im7Handle;
            default:
                return null;
        }
    }

    /** The user has read the chat (own message follows): clears the news flags, shows the end. */
    public synchronized void markRead() {
        hasNew = false;
        isNew = false;
        chatFollow = true;
    }

    /**
     * Appends a line. direction 0 own, 1 incoming, 2 system; sender null for system lines; tokens
     * the space-separated emoticon tokens in text (null: the palette's tokens found in text); kind
     * 1 text, 6 notice (other kinds are shown as text); contactId the sender's id or -1; rgb the
     * text colour or -1 for the default. styleName is not used by the view.
     */
    public void addMessage(int direction, String sender, String text, String tokens, short kind,
            int contactId, int rgb, String styleName) {
        if (tokens == null) {
            tokens = findTokens(text);
        }
        ChatLine line = new ChatLine();
        line.direction = direction;
        line.sender = sender;
        line.text = text != null ? text : "";
        line.tokens = tokens;
        line.kind = kind;
        line.contactId = contactId;
        line.rgb = rgb;
        synchronized (this) {
            if (chatLines == null) {
                chatLines = new Vector();
            }
            chatLines.addElement(line);
            while (chatLines.size() > MAX_CHAT_LINES) {
                ChatLine old = (ChatLine) chatLines.elementAt(0);
                chatLines.removeElementAt(0);
                chatTop -= old.rows != null ? old.rows.size() : 1;
                if (chatTop < 0) {
                    chatTop = 0;
                }
            }
        }
    }

    // The palette's tokens that occur in text, space-separated, or null.
    private String findTokens(String text) {
        if (text == null || viewCanvas == null || viewCanvas.emoticonPalette == null || viewCanvas.emoticonPalette.items == null) {
            return null;
        }
        Object[] cells = viewCanvas.emoticonPalette.gridCells();
        StringBuffer found = new StringBuffer();
        for (int i = 0; i < cells.length; i++) {
            String token = ((MenuItem) cells[i]).key;
            if (token != null && token.length() > 0 && text.indexOf(token) >= 0) {
                if (found.length() > 0) {
                    found.append(' ');
                }
                found.append(token);
            }
        }
        return found.length() > 0 ? found.toString() : null;
    }

    public synchronized boolean lineUp() {
        if (chatLines == null) {
            return false;
        }
        int top = chatTopNow();
        if (top > 0) {
            return setChatTop(top - 1);
        }
        return false;
    }

    public synchronized boolean lineDown() {
        if (chatLines == null) {
            return false;
        }
        return setChatTop(chatTopNow() + 1);
    }

    /** Key 1: to the first line. */
    public synchronized boolean handleKey1() {
        if (chatLines == null) {
            return false;
        }
        return setChatTop(0);
    }

    /** Key 3: one page up. */
    public synchronized boolean handleKey3() {
        if (chatLines == null) {
            return false;
        }
        int[] heights = chatRowHeights();
        int top = chatTopNow();
        int room = chatAreaHeight();
        int used = 0;
        while (top > 0 && used + heights[top - 1] <= room) {
            used += heights[top - 1];
            top--;
        }
        if (used == 0 && top > 0) {
            top--;
        }
        return setChatTop(top);
    }

    /** Key 7: to the newest line. */
    public synchronized boolean handleKey7() {
        if (chatLines == null) {
            return false;
        }
        return setChatTop(Integer.MAX_VALUE);
    }

    /** Key 9: one page down. */
    public synchronized boolean handleKey9() {
        if (chatLines == null) {
            return false;
        }
        int[] heights = chatRowHeights();
        int top = chatTopNow();
        int room = chatAreaHeight();
        int used = 0;
        int next = top;
        while (next < heights.length && used + heights[next] <= room) {
            used += heights[next];
            next++;
        }
        if (next == top) {
            next++;
        }
        return setChatTop(next);
    }

    /** Paints the conversation below the tab bar (y from tabBarHeight to the bottom of the canvas). */
    public synchronized void paintFull(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int areaTop = ChatCanvas.tabBarHeight;
        int width = ChatCanvas.screenWidth;
        g.setClip(0, areaTop, width, ChatCanvas.screenHeight - areaTop);
        g.setColor(0xFFFFFF);
        g.fillRect(0, areaTop, width, ChatCanvas.screenHeight - areaTop);
        if (chatLines != null) {
            int[] heights = chatRowHeights();
            int top = chatTopNow();
            int room = chatAreaHeight();
            int y = areaTop + 2;
            int row = 0;
            for (int i = 0; i < chatLines.size() && y < areaTop + 2 + room; i++) {
                ChatLine line = (ChatLine) chatLines.elementAt(i);
                for (int r = 0; r < line.rows.size() && y < areaTop + 2 + room; r++, row++) {
                    if (row < top) {
                        continue;
                    }
                    drawRow(g, (Vector) line.rows.elementAt(r), 2, y, line.heights[r]);
                    y += line.heights[r];
                }
            }
            int total = 0;
            for (int i = 0; i < heights.length; i++) {
                total += heights[i];
            }
            if (total > room) {
                int above = 0;
                for (int i = 0; i < top; i++) {
                    above += heights[i];
                }
                drawViewScrollBar(g, width - 3, areaTop + 2, room, above, room, total);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawRow(Graphics g, Vector row, int x, int y, int height) {
        Font normal = chatFont(false);
        for (int i = 0; i < row.size(); i++) {
            ChatRun run = (ChatRun) row.elementAt(i);
            if (run.image != null) {
                g.drawImage(run.image, x, y + (height - run.image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                x += run.image.getWidth();
            } else if (run.text != null) {
                Font f = chatFont(run.bold);
                g.setFont(f);
                g.setColor(run.color);
                g.drawString(run.text, x, y + height - normal.getHeight(), Graphics.TOP | Graphics.LEFT);
                x += f.stringWidth(run.text);
            }
        }
    }

    private static void drawViewScrollBar(Graphics g, int x, int y, int height, int offset, int shown, int total) {
        g.setColor(0xD0D0D0);
        g.fillRect(x, y, 2, height);
        int barH = height * shown / total;
        if (barH < 4) {
            barH = 4;
        }
        int barY = y + (height - barH) * offset / Math.max(1, total - shown);
        if (barY + barH > y + height) {
            barY = y + height - barH;
        }
        g.setColor(0x606060);
        g.fillRect(x, barY, 2, barH);
    }

    private static Font chatFont(boolean bold) {
        Font f = bold ? ChatCanvas.boldFont : ChatCanvas.normalFont;
        return f != null ? f : Font.getDefaultFont();
    }

    private static int chatAreaHeight() {
        int h = ChatCanvas.screenHeight - ChatCanvas.tabBarHeight - 4;
        return h > 0 ? h : 1;
    }

    // The first shown row now: the last page while following the newest line.
    private int chatTopNow() {
        int last = chatLastTop(chatRowHeights());
        if (chatFollow || chatTop > last) {
            return last;
        }
        return chatTop;
    }

    private boolean setChatTop(int top) {
        int last = chatLastTop(chatRowHeights());
        if (top > last) {
            top = last;
        }
        if (top < 0) {
            top = 0;
        }
        int before = chatTopNow();
        chatTop = top;
        chatFollow = top >= last;
        return top != before;
    }

    // First row of the last page.
    private static int chatLastTop(int[] heights) {
        int room = chatAreaHeight();
        int used = 0;
        int top = heights.length;
        while (top > 0 && used + heights[top - 1] <= room) {
            used += heights[top - 1];
            top--;
        }
        if (top == heights.length && top > 0) {
            top--;
        }
        return top;
    }

    // Wraps the lines (again when the width changed or an emoticon was still missing) and
    // returns the heights of all rows.
    private int[] chatRowHeights() {
        int width = ChatCanvas.screenWidth - 4 - 3;
        if (width < 20) {
            width = 20;
        }
        boolean resized = width != chatWidth;
        chatWidth = width;
        int count = 0;
        for (int i = 0; i < chatLines.size(); i++) {
            ChatLine line = (ChatLine) chatLines.elementAt(i);
            if (resized || line.rows == null || !line.complete) {
                wrapLine(line, width);
            }
            count += line.rows.size();
        }
        int[] heights = new int[count];
        int k = 0;
        for (int i = 0; i < chatLines.size(); i++) {
            ChatLine line = (ChatLine) chatLines.elementAt(i);
            for (int r = 0; r < line.rows.size(); r++) {
                heights[k++] = line.heights[r];
            }
        }
        return heights;
    }

    // Splits a line into runs (sender, words, emoticon images) and wraps them into rows.
    private void wrapLine(ChatLine line, int width) {
        Vector runs = new Vector();
        boolean notice = line.direction == 2 || line.kind == 6;
        int textColor = line.rgb >= 0 ? line.rgb & 0xFFFFFF : (notice ? 0x808080 : 0x000000);
        if (line.sender != null && !notice) {
            addWords(runs, line.sender + ": ", true, line.direction == 0 ? 0x0000A0 : 0xA00000);
        }
        line.complete = true;
        String text = line.text;
        int start = 0;
        int pos = 0;
        while (pos < text.length()) {
            String token = tokenAt(line.tokens, text, pos);
            if (token != null) {
                Image image = resourceImage(token);
                if (image != null) {
                    addWords(runs, text.substring(start, pos), false, textColor);
                    runs.addElement(new ChatRun(null, image, false, textColor));
                    pos += token.length();
                    start = pos;
                    continue;
                }
                line.complete = false;
                pos += token.length();
                continue;
            }
            pos++;
        }
        addWords(runs, text.substring(start), false, textColor);

        Vector rows = new Vector();
        Vector heights = new Vector();
        Vector row = new Vector();
        int lineH = chatFont(false).getHeight();
        int rowH = lineH;
        int x = 0;
        for (int i = 0; i < runs.size(); i++) {
            ChatRun run = (ChatRun) runs.elementAt(i);
            if (run.text == null && run.image == null) {
                rows.addElement(row);
                heights.addElement(new Integer(rowH));
                row = new Vector();
                rowH = lineH;
                x = 0;
                continue;
            }
            int w = runWidth(run);
            if (x + w > width && x > 0 && !(run.text != null && run.text.trim().length() == 0)) {
                rows.addElement(row);
                heights.addElement(new Integer(rowH));
                row = new Vector();
                rowH = lineH;
                x = 0;
            }
            // A word wider than a row is cut into pieces that fit.
            while (run.text != null && w > width - x && run.text.length() > 1) {
                Font f = chatFont(run.bold);
                int n = 1;
                while (n < run.text.length() && x + f.substringWidth(run.text, 0, n + 1) <= width) {
                    n++;
                }
                row.addElement(new ChatRun(run.text.substring(0, n), null, run.bold, run.color));
                rows.addElement(row);
                heights.addElement(new Integer(rowH));
                row = new Vector();
                rowH = lineH;
                x = 0;
                run = new ChatRun(run.text.substring(n), null, run.bold, run.color);
                w = runWidth(run);
            }
            row.addElement(run);
            x += w;
            if (run.image != null && run.image.getHeight() > rowH) {
                rowH = run.image.getHeight();
            }
        }
        rows.addElement(row);
        heights.addElement(new Integer(rowH));
        line.rows = rows;
        line.heights = new int[heights.size()];
        for (int i = 0; i < line.heights.length; i++) {
            line.heights[i] = ((Integer) heights.elementAt(i)).intValue() + 1;
        }
    }

    // Text runs of one word each (a word keeps its following space); '\n' becomes a break run.
    private static void addWords(Vector runs, String text, boolean bold, int color) {
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                if (i > start) {
                    runs.addElement(new ChatRun(text.substring(start, i), null, bold, color));
                }
                runs.addElement(new ChatRun(null, null, bold, color));
                start = i + 1;
            } else if (c == ' ') {
                runs.addElement(new ChatRun(text.substring(start, i + 1), null, bold, color));
                start = i + 1;
            }
        }
        if (start < text.length()) {
            runs.addElement(new ChatRun(text.substring(start), null, bold, color));
        }
    }

    private static int runWidth(ChatRun run) {
        if (run.image != null) {
            return run.image.getWidth();
        }
        return run.text != null ? chatFont(run.bold).stringWidth(run.text) : 0;
    }

    // The longest of the space-separated tokens that starts at pos, or null.
    private static String tokenAt(String tokens, String text, int pos) {
        if (tokens == null) {
            return null;
        }
        String best = null;
        int start = 0;
        while (start < tokens.length()) {
            int end = tokens.indexOf(' ', start);
            if (end == -1) {
                end = tokens.length();
            }
            if (end > start && text.startsWith(tokens.substring(start, end), pos)
                    && (best == null || end - start > best.length())) {
                best = tokens.substring(start, end);
            }
            start = end + 1;
        }
        return best;
    }

    // Whether resourceIndex holds an entry for name (an alias is followed once).
    private boolean hasResource(String name) {
        if (viewCanvas == null || viewCanvas.resourceIndex == null) {
            return false;
        }
        Object entry = viewCanvas.resourceIndex.get(name);
        if (entry instanceof String) {
            entry = viewCanvas.resourceIndex.get(entry);
        }
        return entry != null;
    }

    // The loaded image of a resource entry in the canvas's resourceIndex (an alias is followed once).
    private Image resourceImage(String name) {
        if (name == null || viewCanvas == null || viewCanvas.resourceIndex == null) {
            return null;
        }
        Object entry = viewCanvas.resourceIndex.get(name);
        if (entry instanceof String) {
            entry = viewCanvas.resourceIndex.get(entry);
        }
        if (entry instanceof MenuItem) {
            MenuItem resource = (MenuItem) entry;
            if (resource.image != null) {
                return resource.image;
            }
            if (resource.imageArray != null && resource.imageArray.length > 0) {
                return resource.imageArray[0];
            }
        }
        return null;
    }

    // ---- emoticon palette (screen 7) and style chooser (screen 59) ----

    /** Gives image (and id) to the palette cells whose token is key; other keys are ignored. */
    public void setTokenImage(String resourceId, Image image, String key) {
        if (key == null || items == null) {
            return;
        }
        Object[] cells = gridCells();
        for (int i = 0; i < cells.length; i++) {
            MenuItem cell = (MenuItem) cells[i];
            if (key.equals(cell.key)) {
                cell.image = image;
                if (resourceId != null) {
                    cell.resourceId = resourceId;
                }
            }
        }
    }

    public void add(MenuItem cell) {
        items.addElement(cell);
    }

    public void clear() {
        if (items != null) {
            items.removeAllElements();
        }
        cursor = 0;
        viewFirstRow = 0;
    }

    // A copy of the cells, so painting and lookups hold no lock while they run.
    private Object[] gridCells() {
        if (items == null) {
            return new Object[0];
        }
        synchronized (items) {
            Object[] copy = new Object[items.size()];
            items.copyInto(copy);
            return copy;
        }
    }

    /**
     * Paints the palette or the chooser over the whole canvas: a header (the selected token, or
     * the selected colour) and a grid of cells. The palette returns the token of the first shown
     * cell whose image is not loaded yet (the canvas asks for that resource), else null.
     */
    public String paint(Graphics g) {
        if (role != ROLE_GRID) {
            return null;
        }
        Object[] cells = gridCells();
        int n = cells.length;
        boolean chooser = n > 0 && ((MenuItem) cells[0]).styleCell;
        int width = ChatCanvas.screenWidth;
        int height = ChatCanvas.screenHeight;
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (cursor >= n) {
            cursor = n > 0 ? n - 1 : 0;
        }
        Font bold = chatFont(true);
        int headH = bold.getHeight() + 4;
        g.setColor(0xE0E0E0);
        g.fillRect(0, 0, width, headH);
        if (n > 0) {
            MenuItem current = (MenuItem) cells[cursor];
            if (chooser) {
                g.setColor(current.style & 0xFFFFFF);
                g.fillRect(4, 2, width - 8, headH - 4);
            } else if (current.key != null) {
                g.setFont(bold);
                g.setColor(0x000000);
                g.drawString(current.key, 4, 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        int cell = cellSize(cells);
        int cols = gridColumns(cell);
        int rows = (n + cols - 1) / cols;
        int shown = (height - headH - 4) / cell;
        if (shown < 1) {
            shown = 1;
        }
        int selRow = cursor / cols;
        if (selRow < viewFirstRow) {
            viewFirstRow = selRow;
        }
        if (selRow >= viewFirstRow + shown) {
            viewFirstRow = selRow - shown + 1;
        }
        if (viewFirstRow > Math.max(0, rows - shown)) {
            viewFirstRow = Math.max(0, rows - shown);
        }
        int x0 = (width - cols * cell) / 2;
        int y0 = headH + 2;
        String missing = null;
        Font normal = chatFont(false);
        for (int r = viewFirstRow; r < rows && r < viewFirstRow + shown; r++) {
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                if (i >= n) {
                    break;
                }
                MenuItem m = (MenuItem) cells[i];
                int x = x0 + c * cell;
                int y = y0 + (r - viewFirstRow) * cell;
                if (chooser) {
                    g.setColor(m.style & 0xFFFFFF);
                    g.fillRect(x + 3, y + 3, cell - 6, cell - 6);
                    g.setColor(0x808080);
                    g.drawRect(x + 3, y + 3, cell - 7, cell - 7);
                } else {
                    if (m.image == null) {
                        m.image = resourceImage(m.key);
                    }
                    if (m.image != null) {
                        g.drawImage(m.image, x + cell / 2, y + cell / 2, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        // Only a token with no resource entry at all is reported: an entry
                        // without an image has nothing more to fetch.
                        if (missing == null && m.key != null && m.key.length() > 0 && !hasResource(m.key)) {
                            missing = m.key;
                        }
                        if (m.key != null) {
                            g.setClip(x + 2, y, cell - 4, cell);
                            g.setFont(normal);
                            g.setColor(0x000000);
                            g.drawString(m.key, x + 3, y + (cell - normal.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, width, height);
                        }
                    }
                }
                if (i == cursor) {
                    g.setColor(0x3060C0);
                    g.drawRect(x, y, cell - 1, cell - 1);
                    g.drawRect(x + 1, y + 1, cell - 3, cell - 3);
                }
            }
        }
        if (rows > shown) {
            drawViewScrollBar(g, width - 3, y0, shown * cell, viewFirstRow, shown, rows);
        }
        return missing;
    }

    // Cell side: the largest cell image (or the font height for the chooser and text cells) + 6.
    private int cellSize(Object[] cells) {
        int size = chatFont(false).getHeight();
        for (int i = 0; i < cells.length; i++) {
            Image img = ((MenuItem) cells[i]).image;
            if (img != null) {
                size = Math.max(size, Math.max(img.getWidth(), img.getHeight()));
            }
        }
        return size + 6;
    }

    private static int gridColumns(int cell) {
        int cols = (ChatCanvas.screenWidth - 6) / cell;
        return cols > 0 ? cols : 1;
    }

    private int gridCount() {
        return items != null ? items.size() : 0;
    }

    /** The selected palette token (null when the palette is empty). */
    public String getSelectedText() {
        Object[] cells = gridCells();
        if (cells.length == 0) {
            return null;
        }
        return ((MenuItem) cells[Math.min(cursor, cells.length - 1)]).key;
    }

    public boolean moveUp() {
        int cols = gridColumns(cellSize(gridCells()));
        if (cursor - cols >= 0) {
            cursor -= cols;
            return true;
        }
        return false;
    }

    public boolean moveDown() {
        int n = gridCount();
        int cols = gridColumns(cellSize(gridCells()));
        if (n > 0 && cursor / cols < (n - 1) / cols) {
            cursor = Math.min(cursor + cols, n - 1);
            return true;
        }
        return false;
    }

    public boolean moveLeft() {
        if (cursor > 0) {
            cursor--;
            return true;
        }
        return false;
    }

    public boolean moveRight() {
        if (cursor < gridCount() - 1) {
            cursor++;
            return true;
        }
        return false;
    }

    /** Key 9: to the last cell. */
    public boolean scrollToEnd() {
        int n = gridCount();
        if (n > 0 && cursor != n - 1) {
            cursor = n - 1;
            return true;
        }
        return false;
    }

    /** Key 3: to the first cell. */
    public boolean scrollToStart() {
        if (cursor != 0) {
            cursor = 0;
            return true;
        }
        return false;
    }

    /** The chosen style (colour) of the chooser, -1 when there is none. */
    public int getSelectedStyle() {
        Object[] cells = gridCells();
        if (cells.length == 0) {
            return -1;
        }
        MenuItem cell = (MenuItem) cells[Math.min(cursor, cells.length - 1)];
        return cell.styleCell ? cell.style : -1;
    }

    // ---- room / group list (tab type 8, screen 55) ----

    /** The top-level items (groups and items outside any group). */
    public Vector getItems() {
        return items;
    }

    public synchronized void clearItems() {
        items.removeAllElements();
        cursor = 0;
        viewFirstRow = 0;
    }

    public synchronized int getSelectedIndex() {
        int n = roomRows().size();
        if (cursor >= n) {
            cursor = n > 0 ? n - 1 : 0;
        }
        return cursor;
    }

    /** The shown row at index (children of open groups follow their group), null if none. */
    public synchronized MenuItem getItem(int index) {
        Vector rows = roomRows();
        if (index < 0 || index >= rows.size()) {
            return null;
        }
        return (MenuItem) rows.elementAt(index);
    }

    /** The item (not a group) with this id, a notice first; null if none. */
    public synchronized MenuItem findItem(int id) {
        MenuItem found = null;
        for (int i = 0; i < items.size(); i++) {
            MenuItem top = (MenuItem) items.elementAt(i);
            if (top.actionType != 1) {
                if (top.id == id && (found == null || top.actionType == 3 && found.actionType != 3)) {
                    found = top;
                }
                continue;
            }
            for (int j = 0; j < top.items.size(); j++) {
                MenuItem child = (MenuItem) top.items.elementAt(j);
                if (child.id == id && (found == null || child.actionType == 3 && found.actionType != 3)) {
                    found = child;
                }
            }
        }
        return found;
    }

    /** The group with this id, null if none. */
    public synchronized MenuItem findGroup(int id) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem top = (MenuItem) items.elementAt(i);
            if (top.actionType == 1 && top.id == id) {
                return top;
            }
        }
        return null;
    }

    /**
     * Adds an item. A group replaces the group of the same id (keeping its children and its
     * open, fetched and favourite state when the new one brings none) or is appended. Any other
     * item goes into the group of its id (top level when there is none), before that group's
     * notice; a notice replaces the notice of the same id. notify marks the item highlighted and,
     * unless the list was checked (the rooms tab was closed once), sets hasNew.
     */
    public synchronized void addItem(MenuItem item, boolean notify) {
        MenuItem selected = selectedRoom();
        if (item.items == null) {
            item.items = new Vector();
        }
        if (item.actionType == 1) {
            MenuItem old = findGroup(item.id);
            if (old != null) {
                if (item.items.size() == 0) {
                    item.items = old.items;
                }
                item.expanded = old.expanded;
                item.selected = old.selected;
                item.favourite = item.favourite || old.favourite;
                if (!old.isNew) {
                    item.isNew = false;
                }
                items.setElementAt(item, items.indexOf(old));
                if (selected == old) {
                    selected = item;
                }
            } else {
                items.addElement(item);
            }
        } else {
            MenuItem group = findGroup(item.id);
            Vector list = group != null ? group.items : items;
            int notice = -1;
            for (int i = 0; i < list.size(); i++) {
                MenuItem other = (MenuItem) list.elementAt(i);
                if (other.actionType == 3 && other.id == item.id) {
                    notice = i;
                }
            }
            if (item.actionType == 3 && notice >= 0) {
                if (selected == list.elementAt(notice)) {
                    selected = item;
                }
                list.setElementAt(item, notice);
            } else if (group != null && notice >= 0) {
                list.insertElementAt(item, notice);
            } else {
                list.addElement(item);
            }
        }
        if (notify) {
            item.highlighted = true;
            if (!checked) {
                hasNew = true;
            }
        }
        reselect(selected);
    }

    /** Removes an item (a group with its children). */
    public synchronized void remove(MenuItem item) {
        if (item == null) {
            return;
        }
        MenuItem selected = selectedRoom();
        int index = cursor;
        if (!items.removeElement(item)) {
            for (int i = 0; i < items.size(); i++) {
                MenuItem top = (MenuItem) items.elementAt(i);
                if (top.actionType == 1 && top.items.removeElement(item)) {
                    break;
                }
            }
        }
        if (selected != item) {
            reselect(selected);
        } else {
            cursor = index;
            getSelectedIndex();
        }
    }

    /** Opens or closes a group; selected follows expanded (the canvas saves the open groups' labels). */
    public synchronized void setExpanded(boolean expand, MenuItem group) {
        if (group == null) {
            return;
        }
        MenuItem selected = selectedRoom();
        group.expanded = expand;
        group.selected = expand;
        if (!expand && selected != null && group.items != null && group.items.contains(selected)) {
            selected = group;
        }
        reselect(selected);
    }

    public synchronized void toggleGroup(int id) {
        MenuItem group = findGroup(id);
        if (group != null) {
            setExpanded(!group.expanded, group);
        }
    }

    /** Marks (or unmarks) a group as favourite: its active flag. */
    public synchronized void setFavorite(boolean favorite, MenuItem item) {
        if (item != null) {
            item.favourite = favorite;
        }
    }

    /** Paints the list below the tab bar; open groups show their items indented. */
    public synchronized void paintList(Graphics g) {
        int areaTop = ChatCanvas.tabBarHeight;
        int width = ChatCanvas.screenWidth;
        int areaH = ChatCanvas.screenHeight - areaTop;
        g.setClip(0, areaTop, width, areaH);
        g.setColor(0xFFFFFF);
        g.fillRect(0, areaTop, width, areaH);
        Vector rows = roomRows();
        int n = rows.size();
        int cur = getSelectedIndex();
        int rowH = chatFont(true).getHeight() + 4;
        int shown = roomPage();
        if (cur < viewFirstRow) {
            viewFirstRow = cur;
        }
        if (cur >= viewFirstRow + shown) {
            viewFirstRow = cur - shown + 1;
        }
        if (viewFirstRow > Math.max(0, n - shown)) {
            viewFirstRow = Math.max(0, n - shown);
        }
        int y = areaTop + 2;
        for (int i = viewFirstRow; i < n && i < viewFirstRow + shown; i++) {
            MenuItem item = (MenuItem) rows.elementAt(i);
            boolean group = item.actionType == 1;
            int x = group || !isChild(item) ? 4 : 16;
            int color = item.actionType == 3 ? 0x808080 : (item.actionType == 4 ? 0x0000C0 : 0x000000);
            if (item.highlighted) {
                color = 0xC00000;
            }
            if (i == cur) {
                g.setColor(0x3060C0);
                g.fillRect(0, y, width - 4, rowH);
                color = 0xFFFFFF;
            }
            Font f = chatFont(group || item.highlighted);
            g.setFont(f);
            g.setColor(color);
            StringBuffer text = new StringBuffer();
            if (group) {
                text.append(item.expanded ? "- " : "+ ");
            }
            text.append(item.label != null ? item.label : "");
            if (item.favourite || item.bookmarked) {
                text.append(" *");
            }
            g.drawString(text.toString(), x, y + 2, Graphics.TOP | Graphics.LEFT);
            y += rowH;
        }
        if (n > shown) {
            drawViewScrollBar(g, width - 3, areaTop + 2, shown * rowH, viewFirstRow, shown, n);
        }
    }

    /** Up; from the first row to the last. */
    public synchronized boolean selectPrevious() {
        int n = roomRows().size();
        int cur = getSelectedIndex();
        if (cur > 0) {
            cursor = cur - 1;
            return true;
        }
        if (n > 1) {
            cursor = n - 1;
            return true;
        }
        return false;
    }

    /** Down; a single press goes from the last row to the first, a held key (repeat) stops there. */
    public synchronized boolean selectNext(boolean repeat) {
        int n = roomRows().size();
        int cur = getSelectedIndex();
        if (cur < n - 1) {
            cursor = cur + 1;
            return true;
        }
        if (!repeat && n > 1) {
            cursor = 0;
            return true;
        }
        return false;
    }

    public synchronized void pageUp() {
        cursor = Math.max(0, getSelectedIndex() - roomPage());
    }

    public synchronized void pageDown() {
        int n = roomRows().size();
        cursor = Math.max(0, Math.min(n - 1, getSelectedIndex() + roomPage()));
    }

    public synchronized boolean jumpToFirst() {
        if (getSelectedIndex() != 0) {
            cursor = 0;
            return true;
        }
        return false;
    }

    public synchronized boolean jumpToLast() {
        int n = roomRows().size();
        if (n > 0 && getSelectedIndex() != n - 1) {
            cursor = n - 1;
            return true;
        }
        return false;
    }

    /** Rows below the selected one. */
    public synchronized int getRowsBelow() {
        int n = roomRows().size();
        return n > 0 ? n - 1 - getSelectedIndex() : 0;
    }

    // The shown rows: top-level items, each open group followed by its items.
    private Vector roomRows() {
        Vector rows = new Vector();
        if (items == null) {
            return rows;
        }
        for (int i = 0; i < items.size(); i++) {
            MenuItem top = (MenuItem) items.elementAt(i);
            rows.addElement(top);
            if (top.actionType == 1 && top.expanded && top.items != null) {
                for (int j = 0; j < top.items.size(); j++) {
                    rows.addElement(top.items.elementAt(j));
                }
            }
        }
        return rows;
    }

    private MenuItem selectedRoom() {
        Vector rows = roomRows();
        return cursor < rows.size() ? (MenuItem) rows.elementAt(cursor) : null;
    }

    // Keeps the selection on the same item after the rows changed (else keeps the index).
    private void reselect(MenuItem selected) {
        int index = selected != null ? roomRows().indexOf(selected) : -1;
        if (index >= 0) {
            cursor = index;
        }
        getSelectedIndex();
    }

    private boolean isChild(MenuItem item) {
        return !items.contains(item);
    }

    private static int roomPage() {
        int rows = (ChatCanvas.screenHeight - ChatCanvas.tabBarHeight - 4) / (chatFont(true).getHeight() + 4);
        return rows > 0 ? rows : 1;
    }
}
