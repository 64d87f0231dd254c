package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class ChatStore {
    public ChatStore(ChatCanvas a0, ContactList2 a1) {
    }

    public void start() {
    }

    public Vector tabs;

    public int currentIndex;

    public int getType(int a0) {
        return 0;
    }

    public MenuItem getChat(int a0) {
        return null;
    }

    public MenuItem getWindow(int a0) {
        return null;
    }

    public ChatDialog getDialog(int a0) {
        return null;
    }

    public MenuItem getRoot() {
        return null;
    }

    public MenuItem getEntry(int a0) {
        return null;
    }

    public void setActive(MenuItem a0) {
    }

    public void setActive(int a0, boolean a1) {
    }

    public int indexOf(int a0) {
        return 0;
    }

    public int indexOf(String a0) {
        return 0;
    }

    public int find(int a0, String a1) {
        return 0;
    }

    public int register(ChatDialog a0) {
        return 0;
    }

    public boolean open(int a0, String a1, ChatDialog a2, boolean a3) {
        return false;
    }

    public void openChat(Contact3 a0, int a1, int a2) {
    }

    public void show(int a0) {
    }

    public void close(int a0) {
    }

    public void moveTab(int a0) {
    }

    public void addNotice(String a0, int a1, int a2, String a3, int a4) {
    }

    public void handleEvent(int a0, int a1) {
    }

    public void refresh() {
    }

    public void clear() {
    }

    public void paint(Graphics a0) {
    }

    public void paintOverlay(Graphics a0) {
    }

    public boolean overlayVisible;

    public boolean overlayClosing;
}
