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

    // Which issue-7 role an object plays (0 = none of them).
    private static final int ROLE_CHAT = 1;
    private static final int ROLE_GRID = 2;
    private static final int ROLE_ROOMS = 3;
    // A conversation keeps its newest lines only.
    private static final int MAX_CHAT_LINES = 50;

    private int role7;
    private ChatCanvas viewCanvas;
    // chat view
    private int chatType;
    private int imType;
    private Contact3 chatContact;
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

    /** Room list [statusItem]; its items are added with addItem(MenuItem, boolean). */
    public MenuItem(ChatCanvas canvas) {
        viewCanvas = canvas;
        role7 = ROLE_ROOMS;
        items = new Vector();
    }

    /** Emoticon palette [chatItem] or style chooser [selectedItem]; the flag is always false and unused. */
    public MenuItem(ChatCanvas canvas, boolean flag) {
        viewCanvas = canvas;
        role7 = ROLE_GRID;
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
    public MenuItem(ChatCanvas canvas, int chatType, int imType, String chatId, Contact3 contact) {
        viewCanvas = canvas;
        role7 = ROLE_CHAT;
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

    // ---- role D: chat tab / conversation ----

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

    public String getDisplayId() {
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
        return chatContact.value;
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
                return chatContact.secondHandle;
            case 6:
                return chatContact.thirdHandle;
            case 8:
                return chatContact.fourthHandle;
            case 5:
                return chatContact.fifthHandle;
            case 7:
                return chatContact.sixthHandle;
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
        if (text == null || viewCanvas == null || viewCanvas.chatItem == null || viewCanvas.chatItem.items == null) {
            return null;
        }
        Object[] cells = viewCanvas.chatItem.gridCells();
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

    /** Paints the conversation below the tab bar (y from keyCode to the bottom of the canvas). */
    public synchronized void paintFull(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int areaTop = ChatCanvas.keyCode;
        int width = ChatCanvas.paddingX;
        g.setClip(0, areaTop, width, ChatCanvas.paddingY - areaTop);
        g.setColor(0xFFFFFF);
        g.fillRect(0, areaTop, width, ChatCanvas.paddingY - areaTop);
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
        int h = ChatCanvas.paddingY - ChatCanvas.keyCode - 4;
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
        int width = ChatCanvas.paddingX - 4 - 3;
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

    // Whether storeIndex holds an entry for name (an alias is followed once).
    private boolean hasResource(String name) {
        if (viewCanvas == null || viewCanvas.storeIndex == null) {
            return false;
        }
        Object entry = viewCanvas.storeIndex.get(name);
        if (entry instanceof String) {
            entry = viewCanvas.storeIndex.get(entry);
        }
        return entry != null;
    }

    // The loaded image of a resource entry in the canvas's storeIndex (an alias is followed once).
    private Image resourceImage(String name) {
        if (name == null || viewCanvas == null || viewCanvas.storeIndex == null) {
            return null;
        }
        Object entry = viewCanvas.storeIndex.get(name);
        if (entry instanceof String) {
            entry = viewCanvas.storeIndex.get(entry);
        }
        if (entry instanceof MenuItem) {
            MenuItem resource = (MenuItem) entry;
            if (resource.image != null) {
                return resource.image;
            }
            if (resource.values != null && resource.values.length > 0) {
                return resource.values[0];
            }
        }
        return null;
    }

    // ---- roles F and G: emoticon palette (screen 7) and style chooser (screen 59) ----

    /** Gives image (and id) to the palette cells whose token is key; other keys are ignored. */
    public void add(String resourceId, Image image, String key) {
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
        if (role7 != ROLE_GRID) {
            return null;
        }
        Object[] cells = gridCells();
        int n = cells.length;
        boolean chooser = n > 0 && ((MenuItem) cells[0]).styleCell;
        int width = ChatCanvas.paddingX;
        int height = ChatCanvas.paddingY;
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
        int cols = (ChatCanvas.paddingX - 6) / cell;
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

    // ---- role H: room / group list (tab type 8, screen 55) ----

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
                item.active = item.active || old.active;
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
            item.active = favorite;
        }
    }

    /** Paints the list below the tab bar; open groups show their items indented. */
    public synchronized void paintList(Graphics g) {
        int areaTop = ChatCanvas.keyCode;
        int width = ChatCanvas.paddingX;
        int areaH = ChatCanvas.paddingY - areaTop;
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
            if (item.active || item.extended) {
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
        int rows = (ChatCanvas.paddingY - ChatCanvas.keyCode - 4) / (chatFont(true).getHeight() + 4);
        return rows > 0 ? rows : 1;
    }
}
