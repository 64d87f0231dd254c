package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

/**
 * The alerts feed (tab type 2, screen 50). The session hands alerts in with addAlert(text, link)
 * from its own thread; this class's thread moves them into the list (newest on top), vibrates
 * once per batch unless muted, and asks the canvas to repaint. An alert counts as unread until it
 * has been drawn on the screen.
 */
public class AlertManager {
    public int width;
    public int height;
    /** Selected alert, -1 for none. */
    public int selected;
    public boolean hasUnread;

    private ChatCanvas canvas;
    private boolean muted;
    // shown alerts, newest first
    private Vector alerts = new Vector();
    // alerts handed in and not yet shown
    private Vector incoming = new Vector();
    // first alert drawn at the top of the view
    private int top;

    private static class Alert {
        String text;
        String link;
        Vector lines;
        boolean unread = true;
    }

    public AlertManager(ChatCanvas canvas) {
        this.canvas = canvas;
        this.selected = -1;
        this.muted = canvas.muted;
        this.width = ChatCanvas.screenWidth - 4;
        this.height = ChatCanvas.screenHeight - ChatCanvas.tabBarHeight - 4;
    }

    public void start() {
        new Thread(new Runnable() {
            public void run() {
                deliver();
            }
        }).start();
    }

    /** The session adds an incoming alert (link may be null). */
    public void addAlert(String text, String link) {
        Alert alert = new Alert();
        alert.text = text;
        alert.link = link;
        synchronized (incoming) {
            incoming.addElement(alert);
            incoming.notify();
        }
    }

    private void deliver() {
        while (true) {
            Vector batch;
            synchronized (incoming) {
                while (incoming.isEmpty()) {
                    try {
                        incoming.wait();
                    } catch (InterruptedException e) {
                    }
                }
                batch = incoming;
                incoming = new Vector();
            }
            synchronized (alerts) {
                for (int i = 0; i < batch.size(); ++i) {
                    Alert alert = (Alert) batch.elementAt(i);
                    alert.lines = AlertBox.wrap(alert.text, font(), width - 6);
                    alerts.insertElementAt(alert, 0);
                    if (selected >= 0) {
                        ++selected;
                    }
                }
                hasUnread = true;
            }
            if (!muted) {
                canvas.vibrate(500);
            }
            canvas.requestRepaint(3);
        }
    }

    /** Lays the alerts out again for the current width; muted is the canvas's silent setting. */
    public void layout(boolean muted) {
        this.muted = muted;
        synchronized (alerts) {
            for (int i = 0; i < alerts.size(); ++i) {
                Alert alert = (Alert) alerts.elementAt(i);
                alert.lines = AlertBox.wrap(alert.text, font(), width - 6);
            }
            showSelected();
        }
    }

    public void paint(Graphics g) {
        Font font = font();
        int x = 2;
        int y = ChatCanvas.tabBarHeight + 2;
        g.setClip(0, ChatCanvas.tabBarHeight, ChatCanvas.screenWidth, ChatCanvas.screenHeight - ChatCanvas.tabBarHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, ChatCanvas.tabBarHeight, ChatCanvas.screenWidth, ChatCanvas.screenHeight - ChatCanvas.tabBarHeight);
        g.setFont(font);
        synchronized (alerts) {
            showSelected();
            int bottom = y + height;
            boolean unread = false;
            for (int i = 0; i < alerts.size(); ++i) {
                Alert alert = (Alert) alerts.elementAt(i);
                if (i < top || y >= bottom) {
                    unread |= alert.unread;
                    continue;
                }
                int rowHeight = rowHeight(alert);
                if (i == selected) {
                    g.setColor(0xC0D8FF);
                    g.fillRect(x, y, width, rowHeight);
                }
                g.setColor(alert.link != null ? 0x0000C0 : 0x000000);
                int lineY = y + 2;
                for (int j = 0; j < alert.lines.size(); ++j) {
                    g.drawString((String) alert.lines.elementAt(j), x + 3, lineY, Graphics.TOP | Graphics.LEFT);
                    lineY += lineStep(font);
                }
                g.setColor(0xC0C0C0);
                g.drawLine(x, y + rowHeight - 1, x + width - 1, y + rowHeight - 1);
                if (y + rowHeight <= bottom) {
                    alert.unread = false;
                } else {
                    unread |= alert.unread;
                }
                y += rowHeight;
            }
            hasUnread = unread;
        }
    }

    /** Link of the selected alert, null when none is selected or it has none. */
    public String getLink() {
        synchronized (alerts) {
            if (selected < 0 || selected >= alerts.size()) {
                return null;
            }
            return ((Alert) alerts.elementAt(selected)).link;
        }
    }

    public void clear() {
        synchronized (alerts) {
            alerts.removeAllElements();
            selected = -1;
            top = 0;
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean moveUp() {
        synchronized (alerts) {
            if (selected <= 0) {
                return false;
            }
            --selected;
            showSelected();
            return true;
        }
    }

    public boolean moveDown() {
        synchronized (alerts) {
            if (selected >= alerts.size() - 1) {
                return false;
            }
            ++selected;
            showSelected();
            return true;
        }
    }

    /** Key 1: the first (newest) alert. */
    public void handleKey1() {
        select(0);
    }

    /** Key 3: one screen up. */
    public void handleKey3() {
        select(selected - perPage());
    }

    /** Key 7: the last (oldest) alert. */
    public void handleKey7() {
        select(alerts.size() - 1);
    }

    /** Key 9: one screen down. */
    public void handleKey9() {
        select(selected < 0 ? perPage() - 1 : selected + perPage());
    }

    private void select(int index) {
        synchronized (alerts) {
            if (alerts.size() == 0) {
                return;
            }
            if (index >= alerts.size()) {
                index = alerts.size() - 1;
            }
            if (index < 0) {
                index = 0;
            }
            if (index == selected) {
                return;
            }
            selected = index;
            showSelected();
        }
        canvas.requestRepaint(2);
    }

    /** How many alerts of the selected one's height fit into the view, at least one. */
    private int perPage() {
        synchronized (alerts) {
            if (alerts.size() == 0) {
                return 1;
            }
            Alert alert = (Alert) alerts.elementAt(selected < 0 ? 0 : selected);
            int count = height / rowHeight(alert);
            return count > 0 ? count : 1;
        }
    }

    /** Moves the view so the selected alert is fully inside it (or at the top when taller). */
    private void showSelected() {
        if (top >= alerts.size()) {
            top = alerts.size() > 0 ? alerts.size() - 1 : 0;
        }
        if (selected < 0) {
            return;
        }
        if (selected < top) {
            top = selected;
            return;
        }
        int used = 0;
        for (int i = top; i <= selected; ++i) {
            used += rowHeight((Alert) alerts.elementAt(i));
        }
        while (top < selected && used > height) {
            used -= rowHeight((Alert) alerts.elementAt(top));
            ++top;
        }
    }

    private int rowHeight(Alert alert) {
        int lines = alert.lines.size() > 0 ? alert.lines.size() : 1;
        return lines * lineStep(font()) + 4;
    }

    private static Font font() {
        return ChatCanvas.normalFont != null ? ChatCanvas.normalFont : Font.getDefaultFont();
    }

    private static int lineStep(Font font) {
        return font.getHeight() + 1;
    }
}
