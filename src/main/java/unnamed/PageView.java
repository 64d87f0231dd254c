package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.*;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

/*
 * The in-app page view of a type-7 tab (screen 48). open() asks the session for a page
 * (ChatSession.fetchPage(this, url, postBody)) and shows a wait line until the answer comes back
 * through showPage(page); null there means the request failed. pages is the history: one record per
 * page (URL, post body, the page once loaded), newest last; Back (getBackUrl) goes to the one before.
 *
 * Page form: a SettingsStore (packet type not read) with
 *   key 1  String  title (tab title and the title of the page menu)
 *   key 2  int     number of elements n
 *   and, for element i (0 <= i < n), the keys 100 + 10 * i + f:
 *   f 0  int     kind: 1 text, 2 text field, 3 submit button, 4 check box, 5 image, 6 choice,
 *                7 link, 8 action
 *   f 1  String  text: the text, or the label of a field, button, check box, choice, link or action,
 *                or the alternative text of an image
 *   f 2  String  target: URL of a link, of a submit button (where the form is posted) or of an
 *                image that acts as a link; argument of an action. Relative URLs resolve against the
 *                page's own URL; the app's own command links ("scheme:name(arg)") are passed on as
 *                they are and the canvas runs them.
 *   f 3  String  name of a form field (kinds 2, 4, 6)
 *   f 4  String  value: first value of a text field; "1" = check box ticked; the value of the
 *                chosen option of a choice; the code of an action ("2" photo reference in f 2,
 *                "4" URL in f 2 to open in the phone's browser after a question, any other number
 *                asks for a photo and uploads it with that number as its kind, "3" = 1)
 *   f 5  String  post body of a link (absent = plain request)
 *   f 6  String  image URL (kind 5); a path without "http" goes through ChatCanvas.buildImageUrl
 *   f 7  String  options of a choice, one "value=caption" per line ("\n" between them)
 *   f 8  int     maximum length of a text field (default 100)
 *   f 9  int     MIDP TextField constraints of a text field (default 0 = ANY, 0x10000 = PASSWORD)
 * Submitting posts every field of the page as name=value pairs joined by "&" (UTF-8, form
 * encoded; a check box sends "1" or "0"). Links, buttons, fields, check boxes, choices, actions
 * and images with a target take the focus; getFocusedKind() is the kind of the focused element.
 * Selection mode (selecting) is an open choice list: Up/Down pick, Select (acceptSelection) keeps
 * the pick, Back (the canvas only clears selecting) restores the earlier one.
 */
public class PageView {
    public static int width;

    public static int height;

    public boolean selecting;

    /** Nothing to act on: no page shown or no element focused (FIRE then skips the page menu). */
    public boolean nothingFocused = true;

    public Vector pages;

    private static final int MAX_PAGES = 10;
    private static final int ELEMENT_BASE = 100;

    private static final int LINE_TITLE = 0;
    private static final int LINE_TEXT = 1;
    private static final int LINE_LINK = 2;
    private static final int LINE_BOX = 3;
    private static final int LINE_BUTTON = 4;
    private static final int LINE_CHECK = 5;
    private static final int LINE_IMAGE = 6;

    /** Marks an image URL that was fetched without giving an image. */
    private static final Object NO_IMAGE = new Object();

    private ChatCanvas canvas;
    private ChatSession session;

    /** Answers still expected from the session; only the answer to the last request is shown. */
    private int waiting;
    private boolean loading;

    private Vector lines = new Vector();
    private int laidWidth = -1;
    private int contentHeight;
    private int top;
    private int focus = -1;
    /** Text field waiting for the input box (mode 47). */
    private int inputField = -1;
    /** The choice list is open; savedChoice is restored when the canvas ends selection with Back. */
    private boolean listOpen;
    private int savedChoice;

    private Hashtable images = new Hashtable();
    private Vector imageQueue = new Vector();
    private boolean loaderRunning;

    private static class Page {
        String url;
        String body;
        String title;
        Vector elements;
        boolean failed;

        Page(String url, String body) {
            this.url = url;
            this.body = body;
        }
    }

    private static class Element {
        int kind;
        String text;
        String target;
        String name;
        String value;
        String body;
        String src;
        String[] optionValues;
        String[] optionCaptions;
        int choice;
        int maxLength;
        int constraints;
    }

    private static class Line {
        int element;
        int kind;
        String text;
        int y;
        int height;
        boolean first;
    }

    public PageView(ChatCanvas canvas, ChatSession session) {
        this.canvas = canvas;
        this.session = session;
        this.pages = new Vector();
    }

    /**
     * Loads url (postBody null = plain request). Without force, a url equal to the page before the
     * current one is a step back: the current page leaves the history and the earlier one is shown
     * again as it was, fetched only if it never arrived.
     */
    public void open(String url, String postBody, boolean unused, boolean force) {
        Page page;
        synchronized (this) {
            int n = pages.size();
            if (!force && n > 1 && url.equals(((Page) pages.elementAt(n - 2)).url)) {
                pages.removeElementAt(n - 1);
                page = (Page) pages.lastElement();
                resetView();
                if (page.elements != null) {
                    waiting = 0;
                    loading = false;
                    return;
                }
            } else {
                page = new Page(url, postBody);
                pages.addElement(page);
                if (pages.size() > MAX_PAGES) {
                    pages.removeElementAt(0);
                }
                resetView();
            }
            page.failed = false;
            loading = true;
            waiting++;
        }
        session.fetchPage(this, page.url, page.body);
    }

    /** The session's answer to fetchPage; null = the request failed. */
    public void showPage(SettingsStore page) {
        synchronized (this) {
            // no request outstanding (back to a kept page, or reset): a late answer is dropped
            if (waiting == 0) {
                return;
            }
            waiting--;
            if (waiting > 0 || pages.isEmpty()) {
                return;
            }
            loading = false;
            Page current = (Page) pages.lastElement();
            if (page == null) {
                if (current.elements == null) {
                    current.failed = true;
                }
            } else {
                parse(page, current);
            }
            resetView();
        }
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    public void reload() {
        Page page;
        synchronized (this) {
            if (pages.isEmpty()) {
                return;
            }
            page = (Page) pages.lastElement();
            page.failed = false;
            loading = true;
            waiting++;
        }
        session.fetchPage(this, page.url, page.body);
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** The session is gone: no answer will come, so the wait ends (a page never loaded fails). */
    public synchronized void reset() {
        waiting = 0;
        if (loading) {
            loading = false;
            if (!pages.isEmpty()) {
                Page page = (Page) pages.lastElement();
                if (page.elements == null) {
                    page.failed = true;
                }
            }
        }
        closeList(false);
        selecting = false;
    }

    /** Kind of the focused element (2 and 6 edit, 3, 4 and 8 confirm, 7 open), 0 when none. */
    public synchronized int getFocusedKind() {
        Element e = focused();
        if (e == null) {
            return 0;
        }
        if (e.kind == 5) {
            return 7;
        }
        return e.kind;
    }

    /** The page's links as a menu (target, text, checked = focused), titled with the page title. */
    public synchronized MenuItem getMenu() {
        Page page = currentPage();
        if (page == null || page.elements == null) {
            return null;
        }
        MenuItem menu = new MenuItem(38, page.title, false);
        for (int i = 0; i < page.elements.size(); i++) {
            Element e = (Element) page.elements.elementAt(i);
            if (e.kind == 7 || (e.kind == 5 && e.target != null)) {
                String text = e.text;
                if (Strings.isEmpty(text)) {
                    text = e.target;
                }
                menu.addLink(resolve(e.target, page.url), text, i == focus);
            }
        }
        return menu;
    }

    /** The page to go back to, null when there is none. */
    public synchronized String getBackUrl() {
        if (pages.size() > 1) {
            return ((Page) pages.elementAt(pages.size() - 2)).url;
        }
        return null;
    }

    /**
     * {code, argument, post body} of the focused element for the canvas; fields, check boxes and
     * choices are handled here (input box in mode 47, toggle, open list) and give null.
     */
    public String[] getAction() {
        String label = null;
        String value = null;
        int maxLength = 0;
        int constraints = 0;
        synchronized (this) {
            checkSelection();
            Page page = currentPage();
            Element e = focused();
            if (e == null) {
                return null;
            }
            switch (e.kind) {
                case 2:
                    inputField = focus;
                    label = e.text;
                    value = e.value;
                    maxLength = e.maxLength;
                    constraints = e.constraints;
                    break;
                case 3:
                    return new String[] {"1", resolve(e.target, page.url), formBody(page)};
                case 4:
                    e.value = "1".equals(e.value) ? "0" : "1";
                    return null;
                case 6:
                    if (e.optionValues.length > 0) {
                        savedChoice = e.choice;
                        listOpen = true;
                        selecting = true;
                    }
                    return null;
                case 8:
                    return new String[] {e.value == null ? "0" : e.value, e.target, null};
                default:
                    // links and images with a target
                    return new String[] {e.body == null ? "0" : "1", resolve(e.target, page.url), e.body};
            }
        }
        canvas.showInput(label == null ? "" : label, value == null ? "" : value, maxLength, constraints, 47);
        return null;
    }

    /** Leaves selection mode keeping the option now chosen (Select). */
    public synchronized void acceptSelection() {
        closeList(true);
    }

    /** Text from the input box for the field that asked for it. */
    public void submitInput(String text) {
        synchronized (this) {
            Page page = currentPage();
            if (page != null && page.elements != null && inputField >= 0 && inputField < page.elements.size()) {
                ((Element) page.elements.elementAt(inputField)).value = text;
                laidWidth = -1;
            }
            inputField = -1;
        }
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    public synchronized void scrollUp() {
        checkSelection();
        if (listOpen) {
            Element e = focused();
            if (e.choice > 0) {
                e.choice--;
            }
            return;
        }
        if (!laidOut()) {
            return;
        }
        int previous = focus >= 0 ? nextFocusable(focus, -1) : focusableNear(top + viewHeight(), -1);
        if (previous != -1 && elementBottom(previous) > top - lineHeight()) {
            focus = previous;
            nothingFocused = false;
            ensureVisible(previous);
            return;
        }
        if (top > 0) {
            top = Math.max(0, top - lineHeight());
            refocus();
        }
    }

    public synchronized void scrollDown() {
        checkSelection();
        if (listOpen) {
            Element e = focused();
            if (e.choice < e.optionValues.length - 1) {
                e.choice++;
            }
            return;
        }
        if (!laidOut()) {
            return;
        }
        int next = focus >= 0 ? nextFocusable(focus, 1) : focusableNear(top, 1);
        if (next != -1 && elementTop(next) < top + viewHeight() + lineHeight()) {
            focus = next;
            nothingFocused = false;
            ensureVisible(next);
            return;
        }
        int max = Math.max(0, contentHeight - viewHeight());
        if (top < max) {
            top = Math.min(max, top + lineHeight());
            refocus();
        }
    }

    public void pageUp() {
        synchronized (this) {
            checkSelection();
            if (listOpen || !laidOut()) {
                return;
            }
            top = Math.max(0, top - (viewHeight() - lineHeight()));
            refocus();
        }
        canvas.requestRepaint(2);
    }

    public void pageDown() {
        synchronized (this) {
            checkSelection();
            if (listOpen || !laidOut()) {
                return;
            }
            top = Math.min(Math.max(0, contentHeight - viewHeight()), top + (viewHeight() - lineHeight()));
            refocus();
        }
        canvas.requestRepaint(2);
    }

    public void paint(Graphics g) {
        int x0 = 4;
        int y0 = ChatCanvas.tabBarHeight + 2;
        int w = viewWidth();
        int h = viewHeight();
        g.setClip(0, ChatCanvas.tabBarHeight, ChatCanvas.screenWidth, ChatCanvas.screenHeight - ChatCanvas.tabBarHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, ChatCanvas.tabBarHeight, ChatCanvas.screenWidth, ChatCanvas.screenHeight - ChatCanvas.tabBarHeight);
        Font font = ChatCanvas.normalFont;
        synchronized (this) {
            checkSelection();
            Page page = currentPage();
            if (page == null || page.elements == null) {
                String text = "";
                if (loading) {
                    text = Strings.get(238);
                } else if (page != null && page.failed) {
                    text = Strings.get(120);
                }
                g.setFont(font);
                g.setColor(0x000000);
                Vector wrapped = AlertBox.wrap(text, font, w);
                for (int i = 0; i < wrapped.size(); i++) {
                    g.drawString((String) wrapped.elementAt(i), x0, y0 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            if (laidWidth != w) {
                layout(page, w);
            }
            g.setClip(x0 - 2, y0, w + 4, h);
            for (int i = 0; i < lines.size(); i++) {
                Line line = (Line) lines.elementAt(i);
                int y = y0 + line.y - top;
                if (y + line.height < y0 || y > y0 + h) {
                    continue;
                }
                paintLine(g, page, line, x0, y, w);
            }
            if (contentHeight > h) {
                // scroll bar in the right margin
                g.setClip(0, ChatCanvas.tabBarHeight, ChatCanvas.screenWidth, ChatCanvas.screenHeight - ChatCanvas.tabBarHeight);
                int barHeight = Math.max(6, h * h / contentHeight);
                int barY = y0 + (h - barHeight) * top / Math.max(1, contentHeight - h);
                g.setColor(0x808080);
                g.fillRect(x0 + w + 1, barY, 2, barHeight);
            }
            if (listOpen) {
                paintList(g, x0, y0, w, h);
            }
            if (loading) {
                g.setClip(0, ChatCanvas.tabBarHeight, ChatCanvas.screenWidth, ChatCanvas.screenHeight - ChatCanvas.tabBarHeight);
                int lh = font.getHeight() + 2;
                Strings.drawPanel(g, 0, y0 + h + 2 - lh, 1, ChatCanvas.screenWidth, lh, true, false);
                g.setFont(font);
                g.setColor(0x000000);
                g.drawString(Strings.get(238), x0, y0 + h + 3 - lh, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Title for the tab bar: the page title, else its URL. */
    synchronized String getTitle() {
        Page page = currentPage();
        if (page == null) {
            return "";
        }
        if (!Strings.isEmpty(page.title)) {
            return page.title;
        }
        return page.url;
    }

    // ---- internals ----

    private Page currentPage() {
        if (pages.isEmpty()) {
            return null;
        }
        return (Page) pages.lastElement();
    }

    private Element focused() {
        Page page = currentPage();
        if (page == null || page.elements == null || focus < 0 || focus >= page.elements.size()) {
            return null;
        }
        return (Element) page.elements.elementAt(focus);
    }

    private void resetView() {
        top = 0;
        laidWidth = -1;
        inputField = -1;
        listOpen = false;
        selecting = false;
        focus = nextFocusable(-1, 1);
        nothingFocused = focus == -1;
    }

    /** The canvas ended selection with Back (selecting false, list still open): undo the choice. */
    private void checkSelection() {
        if (listOpen && !selecting) {
            closeList(false);
        }
    }

    private void closeList(boolean keep) {
        if (listOpen) {
            Element e = focused();
            if (e != null && !keep) {
                e.choice = savedChoice;
            }
            if (e != null) {
                e.value = e.optionValues[e.choice];
            }
            listOpen = false;
            laidWidth = -1;
        }
        selecting = false;
    }

    private static boolean focusable(Element e) {
        return e.kind == 2 || e.kind == 3 || e.kind == 4 || e.kind == 6 || e.kind == 7 || e.kind == 8
                || (e.kind == 5 && e.target != null);
    }

    /** Next focusable element from index "from" in direction step (1 or -1), -1 when none. */
    private int nextFocusable(int from, int step) {
        Page page = currentPage();
        if (page == null || page.elements == null) {
            return -1;
        }
        int i = from + step;
        if (from < 0 && step < 0) {
            return -1;
        }
        while (i >= 0 && i < page.elements.size()) {
            if (focusable((Element) page.elements.elementAt(i))) {
                return i;
            }
            i += step;
        }
        return -1;
    }

    /** Without a focus: the first focusable ending below y (step 1) or the last starting above y. */
    private int focusableNear(int y, int step) {
        int found = -1;
        int i = nextFocusable(-1, 1);
        while (i != -1) {
            if (step > 0 && elementBottom(i) > y) {
                return i;
            }
            if (step < 0 && elementTop(i) < y) {
                found = i;
            }
            i = nextFocusable(i, 1);
        }
        return found;
    }

    private boolean laidOut() {
        Page page = currentPage();
        if (page == null || page.elements == null) {
            return false;
        }
        if (laidWidth != viewWidth()) {
            layout(page, viewWidth());
        }
        return true;
    }

    private int elementTop(int element) {
        for (int i = 0; i < lines.size(); i++) {
            Line line = (Line) lines.elementAt(i);
            if (line.element == element) {
                return line.y;
            }
        }
        return 0;
    }

    private int elementBottom(int element) {
        int bottom = 0;
        for (int i = 0; i < lines.size(); i++) {
            Line line = (Line) lines.elementAt(i);
            if (line.element == element) {
                bottom = line.y + line.height;
            }
        }
        return bottom;
    }

    private void ensureVisible(int element) {
        int h = viewHeight();
        int elementTop = elementTop(element);
        int elementBottom = elementBottom(element);
        if (elementTop < top) {
            top = elementTop;
        } else if (elementBottom > top + h) {
            top = Math.min(elementBottom - h, elementTop);
        }
        top = Math.max(0, Math.min(top, Math.max(0, contentHeight - h)));
    }

    /** After scrolling: keep the focus if it is still in view, else take the first one in view. */
    private void refocus() {
        int h = viewHeight();
        if (focus >= 0 && elementBottom(focus) > top && elementTop(focus) < top + h) {
            return;
        }
        focus = -1;
        int i = nextFocusable(-1, 1);
        while (i != -1) {
            if (elementBottom(i) > top && elementTop(i) < top + h) {
                focus = i;
                break;
            }
            i = nextFocusable(i, 1);
        }
        nothingFocused = focus == -1;
    }

    private static int lineHeight() {
        return ChatCanvas.normalFont.getHeight();
    }

    private static int viewWidth() {
        if (width > 0) {
            return width;
        }
        return ChatCanvas.screenWidth - 8;
    }

    private static int viewHeight() {
        if (height > 0) {
            return height;
        }
        return ChatCanvas.screenHeight - ChatCanvas.tabBarHeight - 4;
    }

    private static void parse(SettingsStore store, Page page) {
        page.title = store.get((short) 1);
        Integer count = store.getInt((short) 2);
        Vector elements = new Vector();
        int n = count == null ? 0 : count.intValue();
        for (int i = 0; i < n; i++) {
            int base = ELEMENT_BASE + 10 * i;
            Element e = new Element();
            Integer kind = store.getInt((short) base);
            e.kind = kind == null ? 1 : kind.intValue();
            e.text = store.get((short) (base + 1));
            e.target = store.get((short) (base + 2));
            e.name = store.get((short) (base + 3));
            e.value = store.get((short) (base + 4));
            e.body = store.get((short) (base + 5));
            e.src = store.get((short) (base + 6));
            Integer maxLength = store.getInt((short) (base + 8));
            e.maxLength = maxLength == null ? 100 : maxLength.intValue();
            Integer constraints = store.getInt((short) (base + 9));
            e.constraints = constraints == null ? 0 : constraints.intValue();
            if (e.kind == 6) {
                Vector options = split(store.get((short) (base + 7)), '\n');
                e.optionValues = new String[options.size()];
                e.optionCaptions = new String[options.size()];
                for (int j = 0; j < options.size(); j++) {
                    String option = (String) options.elementAt(j);
                    int eq = option.indexOf('=');
                    e.optionValues[j] = eq == -1 ? option : option.substring(0, eq);
                    e.optionCaptions[j] = eq == -1 ? option : option.substring(eq + 1);
                    if (e.optionValues[j].equals(e.value)) {
                        e.choice = j;
                    }
                }
            }
            if ((e.kind == 7 || e.kind == 3) && e.target == null) {
                e.kind = 1;
            }
            elements.addElement(e);
        }
        page.elements = elements;
        page.failed = false;
    }

    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        if (Strings.isEmpty(text)) {
            return parts;
        }
        int start = 0;
        while (true) {
            int end = text.indexOf(separator, start);
            if (end == -1) {
                parts.addElement(text.substring(start));
                return parts;
            }
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
    }

    /** Relative targets resolve against the page's URL; anything with a scheme stays as it is. */
    private static String resolve(String target, String pageUrl) {
        if (target == null || target.indexOf(':') != -1) {
            return target;
        }
        if (target.startsWith("/")) {
            return Strings.resolveUrl(target, pageUrl);
        }
        String base = pageUrl;
        int query = base.indexOf('?');
        if (query != -1) {
            base = base.substring(0, query);
        }
        int slash = base.lastIndexOf('/');
        if (slash > base.indexOf("://") + 2) {
            base = base.substring(0, slash + 1);
        }
        return Strings.resolveUrl(target, base);
    }

    private static String formBody(Page page) {
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < page.elements.size(); i++) {
            Element e = (Element) page.elements.elementAt(i);
            if ((e.kind == 2 || e.kind == 4 || e.kind == 6) && e.name != null) {
                String value = e.value;
                if (e.kind == 4) {
                    value = "1".equals(e.value) ? "1" : "0";
                }
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(formEncode(e.name)).append('=').append(formEncode(value == null ? "" : value));
            }
        }
        return body.toString();
    }

    private static String formEncode(String text) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception ex) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) != -1) {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                out.append('%');
                out.append("0123456789ABCDEF".charAt(c >> 4));
                out.append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return out.toString();
    }

    private void layout(Page page, int w) {
        Font font = ChatCanvas.normalFont;
        int lh = font.getHeight();
        lines = new Vector();
        int y = 0;
        if (!Strings.isEmpty(page.title)) {
            y = addLines(page.title, ChatCanvas.boldFont, w, -1, LINE_TITLE, y) + 2;
        }
        for (int i = 0; i < page.elements.size(); i++) {
            Element e = (Element) page.elements.elementAt(i);
            switch (e.kind) {
                case 2:
                case 6:
                    if (!Strings.isEmpty(e.text)) {
                        y = addLines(e.text, font, w, i, LINE_TEXT, y);
                    }
                    y = addLine(i, LINE_BOX, null, y, lh + 4, Strings.isEmpty(e.text)) + 2;
                    break;
                case 3:
                    y = addLine(i, LINE_BUTTON, e.text, y, lh + 4, true) + 2;
                    break;
                case 4:
                    y = addLines(e.text == null ? "" : e.text, font, w - 12, i, LINE_CHECK, y) + 1;
                    break;
                case 5: {
                    Image image = image(e);
                    if (image != null) {
                        y = addLine(i, LINE_IMAGE, null, y, image.getHeight(), true) + 1;
                    } else {
                        y = addLines(Strings.isEmpty(e.text) ? "[ ]" : e.text, font, w, i, e.target != null ? LINE_LINK : LINE_TEXT, y);
                    }
                    break;
                }
                case 7:
                case 8:
                    y = addLines(Strings.isEmpty(e.text) ? e.target : e.text, font, w, i, LINE_LINK, y) + 1;
                    break;
                default:
                    y = addLines(e.text == null ? "" : e.text, font, w, i, LINE_TEXT, y);
                    break;
            }
        }
        contentHeight = y;
        laidWidth = w;
        top = Math.max(0, Math.min(top, contentHeight - viewHeight()));
    }

    private int addLines(String text, Font font, int w, int element, int kind, int y) {
        Vector wrapped = AlertBox.wrap(text, font, w);
        for (int i = 0; i < wrapped.size(); i++) {
            y = addLine(element, kind, (String) wrapped.elementAt(i), y, font.getHeight(), i == 0);
        }
        return y;
    }

    private int addLine(int element, int kind, String text, int y, int h, boolean first) {
        Line line = new Line();
        line.element = element;
        line.kind = kind;
        line.text = text;
        line.y = y;
        line.height = h;
        line.first = first;
        lines.addElement(line);
        return y + h;
    }

    private void paintLine(Graphics g, Page page, Line line, int x, int y, int w) {
        Font font = ChatCanvas.normalFont;
        Element e = line.element >= 0 ? (Element) page.elements.elementAt(line.element) : null;
        boolean focused = line.element >= 0 && line.element == focus;
        g.setFont(font);
        switch (line.kind) {
            case LINE_TITLE:
                g.setFont(ChatCanvas.boldFont);
                g.setColor(0x000000);
                g.drawString(line.text, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case LINE_LINK:
                if (focused) {
                    g.setColor(0xB0C8E8);
                    g.fillRect(x - 1, y, font.stringWidth(line.text) + 2, line.height);
                }
                g.setColor(0x0000CC);
                g.drawString(line.text, x, y, Graphics.TOP | Graphics.LEFT);
                g.drawLine(x, y + font.getBaselinePosition() + 1, x + font.stringWidth(line.text) - 1,
                        y + font.getBaselinePosition() + 1);
                break;
            case LINE_BOX: {
                Strings.drawPanel(g, x, y + 1, 0, w, line.height - 2, true, focused);
                String text;
                if (e.kind == 6) {
                    text = e.optionCaptions.length > 0 ? e.optionCaptions[e.choice] : "";
                    g.setColor(0x404040);
                    g.drawString("v", x + w - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
                } else {
                    text = e.value == null ? "" : e.value;
                    if ((e.constraints & TextField.PASSWORD) != 0) {
                        StringBuffer masked = new StringBuffer();
                        for (int i = 0; i < text.length(); i++) {
                            masked.append('*');
                        }
                        text = masked.toString();
                    }
                }
                g.setColor(0x000000);
                g.drawString(AlertBox.clip(text, font, w - 14), x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case LINE_BUTTON: {
                String text = AlertBox.clip(line.text == null ? "" : line.text, font, w - 8);
                int bw = font.stringWidth(text) + 8;
                Strings.drawPanel(g, x, y + 1, 1, bw, line.height - 2, true, focused);
                g.setColor(0x000000);
                g.drawString(text, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case LINE_CHECK:
                if (line.first) {
                    int size = Math.min(line.height - 2, 9);
                    Strings.drawPanel(g, x, y + 1, 0, size, size, true, focused);
                    if ("1".equals(e.value)) {
                        g.setColor(0x000000);
                        g.drawLine(x + 2, y + 3, x + size - 3, y + size - 2);
                        g.drawLine(x + size - 3, y + 3, x + 2, y + size - 2);
                    }
                }
                if (focused) {
                    g.setColor(0xB0C8E8);
                    g.fillRect(x + 11, y, font.stringWidth(line.text) + 2, line.height);
                }
                g.setColor(0x000000);
                g.drawString(line.text, x + 12, y, Graphics.TOP | Graphics.LEFT);
                break;
            case LINE_IMAGE: {
                Image image = image(e);
                if (image != null) {
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                    if (focused) {
                        g.setColor(0x0000CC);
                        g.drawRect(x - 1, y - 1, image.getWidth() + 1, image.getHeight() + 1);
                    }
                }
                break;
            }
            default:
                g.setColor(0x000000);
                g.drawString(line.text, x, y, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /** The open option list of the focused choice, below its box (above when there is no room). */
    private void paintList(Graphics g, int x0, int y0, int w, int h) {
        Element e = focused();
        if (e == null) {
            return;
        }
        Font font = ChatCanvas.normalFont;
        int lh = font.getHeight() + 2;
        int rows = Math.min(e.optionCaptions.length, Math.max(1, (h - 4) / lh));
        int listHeight = rows * lh + 4;
        int boxBottom = y0 + elementBottom(focus) - top;
        int boxTop = boxBottom - (font.getHeight() + 4);
        int y = boxBottom;
        if (y + listHeight > y0 + h) {
            y = Math.max(y0, boxTop - listHeight);
        }
        g.setClip(0, ChatCanvas.tabBarHeight, ChatCanvas.screenWidth, ChatCanvas.screenHeight - ChatCanvas.tabBarHeight);
        Strings.drawPanel(g, x0, y, 0, w, listHeight, true, false);
        int first = Math.max(0, Math.min(e.choice - rows + 1, e.optionCaptions.length - rows));
        g.setFont(font);
        for (int i = 0; i < rows; i++) {
            int option = first + i;
            int rowY = y + 2 + i * lh;
            if (option == e.choice) {
                g.setColor(0xB0C8E8);
                g.fillRect(x0 + 2, rowY, w - 4, lh);
            }
            g.setColor(0x000000);
            g.drawString(AlertBox.clip(e.optionCaptions[option], font, w - 8), x0 + 4, rowY + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The element's image: from the canvas's image cache, else fetched once in the background. */
    private Image image(Element e) {
        if (Strings.isEmpty(e.src)) {
            return null;
        }
        String url = ChatCanvas.buildImageUrl(e.src);
        Object known = images.get(url);
        if (known == NO_IMAGE) {
            return null;
        }
        if (known != null) {
            return (Image) known;
        }
        Image image = ChatCanvas.loadCachedImage(url, false);
        if (image != null) {
            images.put(url, image);
            return image;
        }
        fetchImage(url);
        return null;
    }

    private void fetchImage(String url) {
        synchronized (imageQueue) {
            if (imageQueue.contains(url)) {
                return;
            }
            imageQueue.addElement(url);
            if (loaderRunning) {
                return;
            }
            loaderRunning = true;
        }
        new Thread(new Runnable() {
            public void run() {
                loadImages();
            }
        }).start();
    }

    private void loadImages() {
        while (true) {
            String url;
            synchronized (imageQueue) {
                if (imageQueue.isEmpty()) {
                    loaderRunning = false;
                    return;
                }
                url = (String) imageQueue.firstElement();
            }
            byte[] data = download(url);
            canvas.cacheData(url, data);
            Image image = ChatCanvas.loadCachedImage(url, false);
            synchronized (this) {
                images.put(url, image != null && data != null ? (Object) image : NO_IMAGE);
                laidWidth = -1;
            }
            synchronized (imageQueue) {
                imageQueue.removeElement(url);
            }
            canvas.requestRepaint(2);
        }
    }

    private static byte[] download(String url) {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
