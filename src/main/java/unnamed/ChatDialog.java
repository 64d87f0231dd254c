package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class ChatDialog {
    public ChatDialog(ChatCanvas a0, ChatSession a1) {
    }

    public static int width;

    public static int height;

    public void open(String a0, String a1, boolean a2, boolean a3) {
    }

    public void reload() {
    }

    public void reset() {
    }

    public int getType() {
        return 0;
    }

    public MenuItem getMenu() {
        return null;
    }

    public String getLink() {
        return null;
    }

    public String[] getAction() {
        return null;
    }

    public boolean selecting;

    public void cancelSelection() {
    }

    public void submitInput(String a0) {
    }

    public boolean closed;

    public Vector pages;

    public void scrollUp() {
    }

    public void scrollDown() {
    }

    public void pageUp() {
    }

    public void pageDown() {
    }

    public void paint(Graphics a0) {
    }
}
