package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class ContactList2 {
    public ContactList2(ChatCanvas a0) {
    }

    public void start() {
    }

    public boolean enabled;

    public void setShowOffline(boolean a0) {
    }

    public int size() {
        return 0;
    }

    public int getSelectedIndex() {
        return 0;
    }

    public Contact3 getContact(int a0) {
        return null;
    }

    public int getType(int a0) {
        return 0;
    }

    public Vector getContacts() {
        return null;
    }

    public Vector getCountryList() {
        return null;
    }

    public Vector getNumbers(int a0) {
        return null;
    }

    public void setFavorite(boolean a0, int a1) {
    }

    public void setExpanded(boolean a0, int a1) {
    }

    public void moveUp() {
    }

    public void moveDown(boolean a0) {
    }

    public void handleKey1() {
    }

    public void handleKey3() {
    }

    public void handleKey7() {
    }

    public void handleKey9() {
    }

    public int paintEntries(Graphics a0, boolean a1) {
        return 0;
    }

    public int getQueuedCount() {
        return 0;
    }

    public void flushQueue() {
    }

    public void refresh() {
    }

    public int viewWidth;

    public int viewHeight;

    public boolean isOpen() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public static void clearCache() {
    }

    public static void resetAll() {
    }

    public void reload() {
    }

    public void reset() {
    }
}
