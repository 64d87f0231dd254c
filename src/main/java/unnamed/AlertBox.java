package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

/**
 * Form screen, text screen and modal wait/info dialog.
 *
 * Form side, AlertBox(title, screenId, extra, choices): the fields of the numbered form screens are
 * built from the screen id. Each field is a MenuItem record: type = field kind, label = label text,
 * valueText = value, caption = shown text (type 12: the choice caption), checked = box ticked or
 * choice list open, selection = chosen entry of a choice list, items = its entries (caption shown,
 * valueText value). Kinds read by the canvas: 0 text, 1 password, 3 choice menu (the canvas opens
 * it), 5 button, 10 link entry (5 and 10 take OK), 6 check box (value = its text), 9 mobile,
 * 12 choice list; not focusable: 2 caption line, 4 gap. Each edit field comes as caption, field,
 * gap, so screen 13 has its two boxes at 6 and 7 and screen 17 its two number rows at 1 and 4.
 * Screens 18, 36 and 49 are text screens: extra is the body under the title, or the title itself
 * is the body when extra is null.
 *
 * Dialog side, AlertBox(canvas, style, text): 1 connecting, 3 please wait, 4 start-up splash (no
 * cancel key), 5 login/reconnect strip at the top of the screen.
 *
 * registrationReply: the session stores here the server's registration reply; key 2 is the token
 * sent back with register().
 */
public class AlertBox {
    private static final int TEXT = 0;
    private static final int PASSWORD = 1;
    private static final int CAPTION = 2;
    private static final int CHOICE_MENU = 3;
    private static final int GAP = 4;
    private static final int BUTTON = 5;
    private static final int CHECK_BOX = 6;
    private static final int MOBILE = 9;
    private static final int LINK = 10;
    private static final int CHOICE_LIST = 12;

    public static SettingsStore registrationReply = new SettingsStore();

    public int style;
    public int height;
    public int screenId;
    public int returnScreen;
    public Vector fields;

    private ChatCanvas canvas;
    private String title;
    private String text;
    private boolean shown;
    private int focus;
    // first pixel row of the form, or first text line of a text screen, shown at the top
    private int scroll;

    public AlertBox(String title, int screenId, String extra, Vector choices) {
        this.title = title;
        this.screenId = screenId;
        this.returnScreen = screenId;
        this.fields = new Vector();
        switch (screenId) {
            case 1:
                addChoiceList(188, networkChoices());
                addEdit(TEXT, 328, extra);
                addChoiceList(134, groupChoices(choices));
                addButton(BUTTON, 88);
                break;
            case 9:
                addEdit(TEXT, 104, null);
                addEdit(TEXT, 197, null);
                addEdit(TEXT, 199, null);
                addEdit(TEXT, 208, null);
                addEdit(TEXT, 346, null);
                addEdit(TEXT, 20, null);
                addEdit(TEXT, 143, null);
                addEdit(TEXT, 366, null);
                addButton(BUTTON, 88);
                break;
            case 13: {
                boolean proxy = ChatCanvas.connectionType == 2;
                addEdit(TEXT, 285, proxy ? ChatSession.proxyAddress : ChatSession.gatewayUrl);
                addEdit(TEXT, 233, ChatSession.proxyPort);
                addCheckBox(Strings.get(306), Strings.get(306), proxy);
                addCheckBox(Strings.get(148), Strings.get(148), !proxy);
                addButton(BUTTON, 88);
                break;
            }
            case 14:
            case 40:
                addEdit(MOBILE, 199, null);
                addButton(BUTTON, 88);
                break;
            case 15:
                addEdit(TEXT, 328, null);
                addEdit(PASSWORD, 227, null);
                addCheckBox(Strings.get(27), Strings.get(27), userSetting(5) == 1);
                addCheckBox(Strings.get(252), Strings.get(252), userSetting(8) == 1);
                addCheckBox(Strings.get(184), Strings.get(184), userSetting(7) == 1);
                addButton(BUTTON, 183);
                addButton(LINK, 86);
                addButton(LINK, 247);
                addButton(LINK, 127);
                break;
            case 17:
                addEdit(CHOICE_MENU, 200, null);
                addEdit(CHOICE_MENU, 201, null);
                addCheckBox(Strings.get(46), Strings.get(46), ChatCanvas.loadIntSetting(15) == 2);
                addButton(BUTTON, 47);
                addButton(BUTTON, 78);
                addButton(LINK, 145);
                break;
            case 23:
                addEdit(MOBILE, 199, null);
                addEdit(TEXT, 357, null);
                addButton(BUTTON, 88);
                break;
            case 30:
                addEdit(TEXT, 328, null);
                addEdit(PASSWORD, 227, null);
                addEdit(MOBILE, 199, null);
                addEdit(TEXT, 268, null);
                addCheckBox(Strings.get(307), "TC", false);
                addButton(LINK, 307);
                addButton(BUTTON, 248);
                addButton(LINK, 145);
                break;
            case 41:
                addButton(LINK, 262);
                addButton(LINK, 117);
                addButton(LINK, 298);
                break;
            case 43:
                addButton(LINK, 183);
                addButton(LINK, 248);
                addButton(LINK, 56);
                break;
            case 52:
                addEdit(TEXT, 104, null);
                addEdit(MOBILE, 199, null);
                addChoiceList(134, groupChoices(choices));
                addButton(BUTTON, 88);
                break;
            case 53:
                addCheckBox(Strings.get(33), Strings.get(33), false);
                addCheckBox(Strings.get(23), Strings.get(23), false);
                addButton(BUTTON, 4);
                addButton(BUTTON, 88);
                break;
            case 54:
                addButton(LINK, 306);
                addButton(LINK, 148);
                addButton(LINK, 189);
                break;
            case 57:
                addEdit(TEXT, 328, extra);
                addChoiceList(134, groupChoices(choices));
                addCheckBox(Strings.get(289), Strings.get(289), false);
                addButton(BUTTON, 88);
                break;
            default:
                // 18, 36, 49: a text to read
                if (extra != null) {
                    this.text = extra;
                } else {
                    this.text = title;
                    this.title = null;
                }
                break;
        }
        focus = 0;
        while (focus < fields.size() - 1 && !focusable(focus)) {
            ++focus;
        }
    }

    public AlertBox(ChatCanvas canvas, int style, String text) {
        this.canvas = canvas;
        this.style = style;
        this.screenId = -1;
        this.fields = new Vector();
        setText(text);
    }

    // ---- building ----

    private static int userSetting(int key) {
        Integer value = ChatCanvas.userPrefs != null ? ChatCanvas.userPrefs.getInt((short) key) : null;
        return value != null ? value.intValue() : 0;
    }

    private MenuItem newField(int kind, String label) {
        MenuItem field = new MenuItem(kind, label, false);
        field.type = kind;
        field.label = label;
        field.valueText = null;
        field.caption = null;
        field.checked = false;
        field.selection = -1;
        return field;
    }

    private void addEdit(int kind, int labelId, String value) {
        String label = Strings.get(labelId);
        fields.addElement(newField(CAPTION, label));
        MenuItem field = newField(kind, label);
        field.valueText = value;
        fields.addElement(field);
        fields.addElement(newField(GAP, ""));
    }

    private void addChoiceList(int captionId, Vector choices) {
        String caption = Strings.get(captionId);
        fields.addElement(newField(CAPTION, caption));
        MenuItem field = newField(CHOICE_LIST, caption);
        field.caption = caption;
        field.items = choices;
        field.selection = choices.size() > 0 ? 0 : -1;
        field.cursor = field.selection;
        fields.addElement(field);
        fields.addElement(newField(GAP, ""));
    }

    private void addCheckBox(String label, String value, boolean checked) {
        MenuItem field = newField(CHECK_BOX, label);
        field.valueText = value;
        field.checked = checked;
        fields.addElement(field);
    }

    private void addButton(int kind, int labelId) {
        fields.addElement(newField(kind, Strings.get(labelId)));
    }

    private static MenuItem choice(String caption, String value) {
        MenuItem item = new MenuItem(0, caption, false);
        item.caption = caption;
        item.label = caption;
        item.valueText = value;
        return item;
    }

    /**
     * Group choices: "none" (value: text 218, sent as no group), "new group..." (no value, caption
     * 90: picking it opens the new-group box) and then the group rows of the contact list (label
     * shown, id as value). The canvas rejects the form while entry 1 is chosen.
     */
    private static Vector groupChoices(Vector groups) {
        Vector items = new Vector();
        items.addElement(choice(Strings.get(218), Strings.get(218)));
        items.addElement(choice(Strings.get(90), null));
        if (groups != null) {
            for (int i = 0; i < groups.size(); ++i) {
                ContactEntry group = (ContactEntry) groups.elementAt(i);
                items.addElement(choice(group.label, String.valueOf(group.id)));
            }
        }
        return items;
    }

    /** The other IM networks signed in now; the value is the network's IM type (2, 4, 6, 3, 7). */
    private static Vector networkChoices() {
        Vector items = new Vector();
        if (ChatCanvas.im2SignedIn) {
            items.addElement(choice(Strings.get(206), "2"));
        }
        if (ChatCanvas.im4SignedIn) {
            items.addElement(choice(Strings.get(344), "4"));
        }
        if (ChatCanvas.im6SignedIn) {
            items.addElement(choice(Strings.get(141), "6"));
        }
        if (ChatCanvas.im3SignedIn) {
            items.addElement(choice(Strings.get(18), "3"));
        }
        if (ChatCanvas.im7SignedIn) {
            items.addElement(choice(Strings.get(363), "7"));
        }
        return items;
    }

    private MenuItem field(int index) {
        return (MenuItem) fields.elementAt(index);
    }

    private boolean focusable(int index) {
        int kind = field(index).type;
        return kind != CAPTION && kind != GAP;
    }

    // ---- form fields ----

    public int size() {
        return fields.size();
    }

    public int getFieldType(int index) {
        return field(index).type;
    }

    public String getLabel(int index) {
        return field(index).label;
    }

    /** Same as setValue: the value of a field (the canvas puts a contact's number here). */
    public void setLabel(int index, String value) {
        setValue(index, value);
    }

    /** Same as setDisplayValue: the text shown for a field, e.g. "Ann (123)". */
    public void setDetail(int index, String text) {
        setDisplayValue(index, text);
    }

    /** Moves the focus to the field at index. */
    public void removeAt(int index) {
        focus = index;
    }

    public int getSelectedIndex() {
        return focus;
    }

    public String getValue(int index) {
        MenuItem field = field(index);
        if (field.type == CHOICE_LIST) {
            if (field.selection < 0 || field.selection >= field.items.size()) {
                return null;
            }
            return ((MenuItem) field.items.elementAt(field.selection)).valueText;
        }
        return field.valueText;
    }

    /** The text shown in the field (what the number history keeps), else its value. */
    public String getDisplayValue(int index) {
        MenuItem field = field(index);
        return field.caption != null ? field.caption : field.valueText;
    }

    public void setValue(int index, String value) {
        field(index).valueText = value;
    }

    public void setDisplayValue(int index, String text) {
        field(index).caption = text;
    }

    public boolean isChecked(int index) {
        return field(index).checked;
    }

    /** Ticks a box; on a choice list opens (remembering the choice) or closes the list. */
    public void setChecked(int index, boolean checked) {
        MenuItem field = field(index);
        if (field.type == CHOICE_LIST && checked && !field.checked) {
            field.cursor = field.selection;
        }
        field.checked = checked;
    }

    /** Closes a choice list and goes back to the choice it had when it was opened. */
    public void cancelChoice(int index) {
        MenuItem field = field(index);
        field.checked = false;
        field.selection = field.cursor;
    }

    /** Keeps the entry now chosen in an open choice list; the canvas then closes the list. */
    public void acceptChoice(int index) {
        MenuItem field = field(index);
        field.cursor = field.selection;
    }

    /** Chooses, in the network list, the network of this chat category (4, 5, 6, 7, 8). */
    public void selectNetwork(String category) {
        int wanted = Integer.parseInt(category);
        for (int i = 0; i < fields.size(); ++i) {
            MenuItem field = field(i);
            if (field.type == CHOICE_LIST && field.caption != null && field.caption.equals(Strings.get(188))) {
                for (int j = 0; j < field.items.size(); ++j) {
                    String value = ((MenuItem) field.items.elementAt(j)).valueText;
                    if (ChatCanvas.chatTypeFor((byte) Integer.parseInt(value)) == wanted) {
                        field.selection = j;
                        field.cursor = j;
                    }
                }
            }
        }
    }

    /** Fills the login form's user name and password (null leaves a field empty). */
    public void setLoginFields(String user, String password) {
        for (int i = 0; i < fields.size(); ++i) {
            MenuItem field = field(i);
            if (field.type == TEXT && field.label != null && field.label.equals(Strings.get(328))) {
                field.valueText = user;
            } else if (field.type == PASSWORD) {
                field.valueText = password;
            }
        }
    }

    /** Up on a form: inside an open choice list the previous entry, else the previous field. */
    public void selectPrevious() {
        if (fields.size() == 0) {
            return;
        }
        MenuItem field = field(focus);
        if (field.type == CHOICE_LIST && field.checked) {
            if (field.selection > 0) {
                --field.selection;
            }
            return;
        }
        for (int i = focus - 1; i >= 0; --i) {
            if (focusable(i)) {
                focus = i;
                return;
            }
        }
    }

    /** Down on a form: inside an open choice list the next entry, else the next field. */
    public void selectNext() {
        if (fields.size() == 0) {
            return;
        }
        MenuItem field = field(focus);
        if (field.type == CHOICE_LIST && field.checked) {
            if (field.selection < field.items.size() - 1) {
                ++field.selection;
            }
            return;
        }
        for (int i = focus + 1; i < fields.size(); ++i) {
            if (focusable(i)) {
                focus = i;
                return;
            }
        }
    }

    /** Up on a text screen: one line back. */
    public void moveUp() {
        if (scroll > 0) {
            --scroll;
        }
    }

    /** Down on a text screen: one line on, while lines remain below the screen. */
    public void moveDown() {
        Font font = font(false);
        int lines = wrap(text, font, width() - 8).size();
        int top = title != null ? font(true).getHeight() + 6 : 2;
        int visible = (screenHeight() - top - 2) / lineStep(font);
        if (scroll + visible < lines) {
            ++scroll;
        }
    }

    // ---- dialog ----

    public void show() {
        shown = true;
        canvas.requestRepaint(16);
    }

    public void dismiss() {
        shown = false;
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    public void setText(String text) {
        this.text = text;
        Font font = font(false);
        int lines = wrap(text, font, dialogWidth() - 12).size();
        if (style == 5) {
            height = lines * lineStep(font) + 6;
        } else {
            height = lines * lineStep(font) + 12 + (style != 4 ? lineStep(font) : 0);
        }
        if (shown) {
            canvas.requestRepaint(16);
        }
    }

    /**
     * Draws the dialog: style 5 as a strip along the top, the others as a box in the middle. full
     * also draws the box's shadow; the dots of a wait dialog step on at every call.
     */
    public void paintDialog(Graphics g, boolean full) {
        Font font = font(false);
        int w = dialogWidth();
        int x = (width() - w) / 2;
        int y = style == 5 ? 0 : (screenHeight() - height) / 2;
        if (y < 0) {
            y = 0;
        }
        g.setClip(0, 0, width(), screenHeight());
        if (full && style != 5) {
            g.setColor(0x404040);
            g.fillRect(x + 3, y + 3, w, height);
        }
        g.setColor(style == 5 ? 0xFFFFE0 : 0xF0F0F0);
        g.fillRect(x, y, w, height);
        g.setColor(0x000000);
        g.drawRect(x, y, w - 1, height - 1);
        g.setFont(font);
        Vector lines = wrap(text, font, w - 12);
        int lineY = y + (style == 5 ? 3 : 6);
        for (int i = 0; i < lines.size(); ++i) {
            g.drawString((String) lines.elementAt(i), x + w / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += lineStep(font);
        }
        if (style != 4 && style != 5) {
            // four dots, one of them filled, moving on every 750 ms
            int step = (int) ((System.currentTimeMillis() / 750) % 4);
            int dot = 6;
            int dotsX = x + (w - 4 * dot * 2) / 2;
            for (int i = 0; i < 4; ++i) {
                if (i == step) {
                    g.fillRect(dotsX + i * dot * 2, lineY + 2, dot, dot);
                } else {
                    g.drawRect(dotsX + i * dot * 2, lineY + 2, dot - 1, dot - 1);
                }
            }
        }
    }

    // ---- painting the form / text screen ----

    public void paint(Graphics g) {
        int w = width();
        int h = screenHeight();
        Font font = font(false);
        Font bold = font(true);
        g.setClip(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        int top = 0;
        if (title != null) {
            top = bold.getHeight() + 4;
            g.setColor(0x204080);
            g.fillRect(0, 0, w, top);
            g.setColor(0xFFFFFF);
            g.setFont(bold);
            g.drawString(clip(title, bold, w - 4), 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        top += 2;
        if (fields.size() == 0) {
            g.setColor(0x000000);
            g.setFont(font);
            Vector lines = wrap(text, font, w - 8);
            int y = top;
            for (int i = scroll; i < lines.size() && y < h; ++i) {
                g.drawString((String) lines.elementAt(i), 4, y, Graphics.TOP | Graphics.LEFT);
                y += lineStep(font);
            }
            return;
        }
        // keep the focused field (with an open list's chosen entry) inside the screen
        int focusTop = 0;
        int focusBottom = 0;
        int y = 0;
        for (int i = 0; i < fields.size(); ++i) {
            int rowHeight = rowHeight(i, font, w);
            if (i == focus) {
                // the captions above the first field are shown with it
                focusTop = focus == firstFocusable() ? 0 : y;
                focusBottom = y + rowHeight;
                MenuItem field = field(i);
                if (field.type == CHOICE_LIST && field.checked) {
                    focusBottom = y + lineStep(font) + 6 + (field.selection + 1) * (lineStep(font) + 2);
                }
            }
            y += rowHeight;
        }
        int visible = h - top;
        if (focusBottom - scroll > visible) {
            scroll = focusBottom - visible;
        }
        if (focusTop < scroll) {
            scroll = focusTop;
        }
        g.setClip(0, top, w, visible);
        y = top - scroll;
        for (int i = 0; i < fields.size() && y < h; ++i) {
            int rowHeight = rowHeight(i, font, w);
            if (y + rowHeight > top) {
                paintField(g, i, y, w, font);
            }
            y += rowHeight;
        }
    }

    private int firstFocusable() {
        for (int i = 0; i < fields.size(); ++i) {
            if (focusable(i)) {
                return i;
            }
        }
        return -1;
    }

    private int rowHeight(int index, Font font, int w) {
        MenuItem field = field(index);
        int step = lineStep(font);
        switch (field.type) {
            case CAPTION:
                return wrap(field.label, font, w - 8).size() * step + 1;
            case GAP:
                return 4;
            case CHECK_BOX:
            case LINK:
                return step + 4;
            case CHOICE_LIST:
                return step + 6 + (field.checked ? field.items.size() * (step + 2) : 0);
            default:
                return step + 6;
        }
    }

    private void paintField(Graphics g, int index, int y, int w, Font font) {
        MenuItem field = field(index);
        boolean focused = index == focus;
        int step = lineStep(font);
        g.setFont(font);
        switch (field.type) {
            case CAPTION: {
                g.setColor(0x000000);
                Vector lines = wrap(field.label, font, w - 8);
                for (int i = 0; i < lines.size(); ++i) {
                    g.drawString((String) lines.elementAt(i), 4, y + i * step, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case GAP:
                break;
            case CHECK_BOX: {
                if (focused) {
                    g.setColor(0xC0D8FF);
                    g.fillRect(2, y, w - 4, step + 4);
                }
                int box = step - 4;
                g.setColor(0x000000);
                g.drawRect(6, y + 4, box, box);
                if (field.checked) {
                    g.fillRect(8, y + 6, box - 3, box - 3);
                }
                g.drawString(clip(field.label, font, w - box - 16), box + 12, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case BUTTON: {
                int bw = Math.min(w - 8, font.stringWidth(field.label == null ? "" : field.label) + 16);
                int bx = (w - bw) / 2;
                g.setColor(focused ? 0x204080 : 0xE0E0E0);
                g.fillRect(bx, y + 1, bw, step + 4);
                g.setColor(0x000000);
                g.drawRect(bx, y + 1, bw - 1, step + 3);
                g.setColor(focused ? 0xFFFFFF : 0x000000);
                g.drawString(clip(field.label, font, bw - 4), w / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case LINK: {
                if (focused) {
                    g.setColor(0xC0D8FF);
                    g.fillRect(2, y, w - 4, step + 4);
                }
                g.setColor(0x0000C0);
                String label = clip(field.label, font, w - 12);
                g.drawString(label, 6, y + 2, Graphics.TOP | Graphics.LEFT);
                g.drawLine(6, y + step + 1, 6 + font.stringWidth(label), y + step + 1);
                break;
            }
            case CHOICE_LIST: {
                String shown = "";
                if (field.selection >= 0 && field.selection < field.items.size()) {
                    shown = ((MenuItem) field.items.elementAt(field.selection)).caption;
                }
                paintBox(g, y, w, font, shown, focused);
                g.setColor(0x000000);
                int ax = w - 14;
                int ay = y + (step + 6) / 2 - 2;
                g.fillTriangle(ax, ay, ax + 8, ay, ax + 4, ay + 4);
                if (field.checked) {
                    int itemY = y + step + 6;
                    for (int i = 0; i < field.items.size(); ++i) {
                        if (i == field.selection) {
                            g.setColor(0x204080);
                            g.fillRect(10, itemY, w - 20, step + 2);
                            g.setColor(0xFFFFFF);
                        } else {
                            g.setColor(0xF4F4F4);
                            g.fillRect(10, itemY, w - 20, step + 2);
                            g.setColor(0x000000);
                        }
                        g.drawString(clip(((MenuItem) field.items.elementAt(i)).caption, font, w - 28), 14, itemY + 1,
                                Graphics.TOP | Graphics.LEFT);
                        itemY += step + 2;
                    }
                }
                break;
            }
            default: {
                String shown = field.caption != null ? field.caption : field.valueText;
                if (shown == null) {
                    shown = "";
                }
                if (field.type == PASSWORD && screenId != 30) {
                    StringBuffer stars = new StringBuffer();
                    for (int i = 0; i < shown.length(); ++i) {
                        stars.append('*');
                    }
                    shown = stars.toString();
                }
                paintBox(g, y, w, font, shown, focused);
                if (field.type == CHOICE_MENU) {
                    g.setColor(0x000000);
                    int ax = w - 12;
                    int ay = y + (step + 6) / 2 - 4;
                    g.fillTriangle(ax, ay, ax, ay + 8, ax + 4, ay + 4);
                }
                break;
            }
        }
    }

    private void paintBox(Graphics g, int y, int w, Font font, String shown, boolean focused) {
        int step = lineStep(font);
        g.setColor(0xFFFFFF);
        g.fillRect(4, y + 1, w - 8, step + 4);
        g.setColor(focused ? 0x204080 : 0x808080);
        g.drawRect(4, y + 1, w - 9, step + 3);
        if (focused) {
            g.drawRect(5, y + 2, w - 11, step + 1);
        }
        g.setColor(0x000000);
        g.drawString(clip(shown, font, w - 30), 8, y + 3, Graphics.TOP | Graphics.LEFT);
    }

    // ---- text helpers ----

    private static Font font(boolean bold) {
        Font font = bold ? ChatCanvas.boldFont : ChatCanvas.normalFont;
        return font != null ? font : Font.getDefaultFont();
    }

    private static int lineStep(Font font) {
        return font.getHeight() + 1;
    }

    private int width() {
        return canvas != null ? canvas.getWidth() : ChatCanvas.screenWidth;
    }

    private int screenHeight() {
        return canvas != null ? canvas.getHeight() : ChatCanvas.screenHeight;
    }

    private int dialogWidth() {
        return style == 5 ? width() : width() - 20;
    }

    static String clip(String text, Font font, int width) {
        if (text == null) {
            return "";
        }
        if (font.stringWidth(text) <= width) {
            return text;
        }
        int end = text.length();
        while (end > 0 && font.stringWidth(text.substring(0, end)) + font.stringWidth("...") > width) {
            --end;
        }
        return text.substring(0, end) + "...";
    }

    /** Breaks text into lines no wider than width, at line feeds and, where it can, at spaces. */
    static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        int start = 0;
        while (start <= text.length()) {
            int newline = text.indexOf('\n', start);
            int paragraphEnd = newline < 0 ? text.length() : newline;
            if (paragraphEnd == start) {
                if (newline >= 0) {
                    lines.addElement("");
                }
            }
            while (start < paragraphEnd) {
                int end = paragraphEnd;
                while (end > start + 1 && font.substringWidth(text, start, end - start) > width) {
                    int space = text.lastIndexOf(' ', end - 1);
                    end = space > start ? space : end - 1;
                }
                lines.addElement(text.substring(start, end));
                start = end;
                while (start < paragraphEnd && text.charAt(start) == ' ') {
                    ++start;
                }
            }
            start = paragraphEnd + 1;
        }
        return lines;
    }
}
