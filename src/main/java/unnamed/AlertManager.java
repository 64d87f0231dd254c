package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class AlertManager {
    public AlertManager(ChatCanvas a0) {
    }

    public void start() {
    }

    public int width;

    public int height;

    public void layout(boolean a0) {
    }

    public void paint(Graphics a0) {
    }

    public int selected;

    public String getLink() {
        return null;
    }

    public boolean hasUnread;

    public void clear() {
    }

    public void setMuted(boolean a0) {
    }

    public boolean moveUp() {
        return false;
    }

    public boolean moveDown() {
        return false;
    }

    public void handleKey1() {
    }

    public void handleKey3() {
    }

    public void handleKey7() {
    }

    public void handleKey9() {
    }
}
